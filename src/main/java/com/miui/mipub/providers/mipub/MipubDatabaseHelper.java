/*
 * Creates and versions the SQLite database "mipub.db" at schema version 6. It holds public-account
 * info, messages, threads, addresses, downloadable files and pending stat packages. getInstance
 * hands out one shared helper, and the framework then calls onCreate on a fresh file or onUpgrade
 * when the stored version is lower. Both paths use the same private table builders, so a fresh
 * install and a fully upgraded database end up with the same tables and columns. If any upgrade
 * step throws, every table is dropped and the schema is rebuilt from scratch, and the stored data
 * is lost.
 */
package com.miui.mipub.providers.mipub;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miui.mipub.util.Logger;
import com.miui.mipub.providers.base.MipubDetailInfo;

public class MipubDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Process-wide instance, created lazily under the class lock in getInstance.
     */
    private static MipubDatabaseHelper sInstance = null;
    private final Context mContext;

    /**
     * Private, so instances only come from getInstance. The version passed to the superclass is
     * what triggers onUpgrade when it exceeds the version stored in the file.
     */
    private MipubDatabaseHelper(Context context) {
        super(context, "mipub.db", null, 6);
        mContext = context;
        initialize();
    }

    /**
     * Only the context given on the first call is kept; later calls return the same helper
     * whatever context they pass. The method is synchronized so that two threads racing on the
     * first call cannot build two helpers over the same file.
     */
    public static synchronized MipubDatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MipubDatabaseHelper(context);
        }

        return sInstance;
    }

    /**
     * Runs for a database file that has no tables yet. The two ALTER steps must come after the
     * tables they change (mipubstat and mipubmsg) exist. This order gives a new install the same
     * columns as a database upgraded from version 5.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createMipubInfoTable(db);
        createNetworkFileTable(db);
        createMsgTable(db);
        createThreadsTable(db);
        createAddressTable(db);
        createMipubDetailTable(db);
        createMipubEntityTable(db);
        createMipubStatTable(db);
        addMessageTypeColumn(db);
        addMixinIdColumn(db);
    }

    /**
     * Removes all eight tables. IF EXISTS lets it run on a partially built schema, such as one
     * left by a failed upgrade, without throwing.
     */
    public void dropAllTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS mipub_info");
        db.execSQL("DROP TABLE IF EXISTS network_file");
        db.execSQL("DROP TABLE IF EXISTS mipubmsg");
        db.execSQL("DROP TABLE IF EXISTS threads");
        db.execSQL("DROP TABLE IF EXISTS address");
        db.execSQL("DROP TABLE IF EXISTS mipub_detail");
        db.execSQL("DROP TABLE IF EXISTS mipub_entity");
        db.execSQL("DROP TABLE IF EXISTS mipubstat");
    }

    /**
     * Called by the framework when the stored version is below the one passed to the constructor.
     * Any exception from the chained steps is caught here rather than propagated, and the fallback
     * below wipes and rebuilds the schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.warnFormat("MipubDatabaseHelper", "Upgrading database from version %d to %d.", oldVersion, newVersion);

        // Downgrades fail this check, so neither the upgrade chain nor the rebuild runs for them
        // here.
        if (newVersion > oldVersion) {
            boolean reCreateDatabase = false;
            try {
                upgradeToVersion(db, oldVersion);
            } catch (Exception e) {
                Logger.error("MipubDatabaseHelper", "onUpgrade failed!", e);
                reCreateDatabase = true;
            }

            // Drops the tables before recreating them because the builders use CREATE TABLE IF NOT
            // EXISTS and would otherwise keep a half-migrated table. The ALTER steps in onCreate
            // also need tables that do not yet have those columns.
            if (reCreateDatabase) {
                Logger.warn("MipubDatabaseHelper", "Destroying all old data and create new database...");
                dropAllTables(db);
                onCreate(db);
            }
        }
    }

    private void initialize() {
    }

    /**
     * Upgrade to new version.
     */
    private void upgradeToVersion(SQLiteDatabase db, int oldVersion) {
        // The cases have no break on purpose: each one falls through to every later step, so an
        // old database gets all migrations in order. For example, oldVersion 3 runs the version 3,
        // 4 and 5 steps, creating mipub_entity and mipubstat and then adding the two columns.
        // oldVersion 1 runs all five steps.
        switch(oldVersion) {
            case 1:
                upgradeFromVersion1(db);
            case 2:
                upgradeFromVersion2(db);
            case 3:
                upgradeFromVersion3(db);
            case 4:
                upgradeFromVersion4(db);
            case 5:
                upgradeFromVersion5(db);
            default:
                break;
        }
    }

    /**
     * Adds the message-related tables; onCreate builds these alongside mipub_info, which this step
     * does not create.
     */
    private void upgradeFromVersion1(SQLiteDatabase db)  {
        createNetworkFileTable(db);
        createMsgTable(db);
        createThreadsTable(db);
        createAddressTable(db);
    }

    private void upgradeFromVersion2(SQLiteDatabase db)  {
        createMipubDetailTable(db);
    }

    private void upgradeFromVersion3(SQLiteDatabase db)  {
        createMipubEntityTable(db);
    }

    private void upgradeFromVersion4(SQLiteDatabase db) {
        createMipubStatTable(db);
    }

    /**
     * ADD COLUMN has no IF NOT EXISTS form, so these two statements throw if the column is already
     * present. Inside onUpgrade that exception leads to the drop-and-recreate path.
     */
    private void upgradeFromVersion5(SQLiteDatabase db) {
        addMessageTypeColumn(db);
        addMixinIdColumn(db);
    }

    /**
     * mipubId is UNIQUE, so a second row with the same id fails to insert. The messageBlock
     * default is the ordinal of RECEIVE, so it follows the enum's declaration order at the moment
     * the table is created.
     */
    private void createMipubDetailTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        sql.append("mipub_detail").append(" (")
        .append("_id").append(" INTEGER PRIMARY KEY,")
        .append("mipubId").append(" INTEGER UNIQUE,")
        .append("name").append(" TEXT, ")
        .append("iconUrl").append(" TEXT, ")
        .append("vipIconUrl").append(" TEXT, ")
        .append("menu").append(" TEXT, ")
        .append("messageBlock").append(" INTEGER DEFAULT "
                + MipubDetailInfo.MessageBlockStatus.RECEIVE.ordinal())
        .append(");");
        String CREATE_COMMAND = sql.toString();
        db.execSQL(CREATE_COMMAND);
        Logger.debug("MipubDatabaseHelper", CREATE_COMMAND);
    }

    /**
     * Rows are unique by address rather than by mipubId, so several rows may share one mipubId.
     * The menuStatus and messageBlock defaults are enum ordinals taken when the table is built.
     */
    private void createMipubEntityTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        sql.append("mipub_entity").append(" (")
                .append("_id").append(" INTEGER PRIMARY KEY,")
                .append("mipubId").append(" INTEGER,")
                .append("isMain").append(" INTEGER DEFAULT 1,")
                .append("address").append(" TEXT UNIQUE,")
                .append("yellowpageId").append(" INTEGER,")
                .append("name").append(" TEXT,")
                .append("iconUrl").append(" TEXT,")
                .append("vipIconUrl").append(" TEXT,")
                .append("menu").append(" TEXT,")
                .append("sortKey").append(" TEXT,")
                .append("menuStatus").append(" INTEGER DEFAULT " + MipubDetailInfo.MenuStatus.SIMPLE.ordinal() + ",")
                .append("messageBlock").append(" INTEGER DEFAULT " + MipubDetailInfo.MessageBlockStatus.RECEIVE.ordinal())
                .append(");");

        String CREATE_COMMAND = sql.toString();
        db.execSQL(CREATE_COMMAND);
        Logger.debug("MipubDatabaseHelper", CREATE_COMMAND);
    }

    /**
     * follow defaults to -1 and follow_time to 0 for rows inserted without them; mipub_id is
     * UNIQUE.
     */
    private void createMipubInfoTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        sql.append("mipub_info").append(" (")
        .append("_id").append(" INTEGER PRIMARY KEY,")
        .append("mipub_id").append(" INTEGER UNIQUE,")
        .append("follow").append(" INTEGER DEFAULT -1,")
        .append("follow_time").append(" INTEGER DEFAULT 0")
        .append(");");
        String CREATE_COMMAND = sql.toString();
        db.execSQL(CREATE_COMMAND);
        Logger.debug("MipubDatabaseHelper", CREATE_COMMAND);
    }

    /**
     * total_length, used_length and is_download all start at 0 when an insert does not supply
     * them.
     */
    private void createNetworkFileTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        sql.append("network_file").append(" (")
        .append("_id").append(" INTEGER PRIMARY KEY, ")
        .append("msg_id").append(" INTEGER DEFAULT 0, ")
        .append("file_url").append(" TEXT, ")
        .append("total_length").append(" INTEGER DEFAULT 0, ")
        .append("used_length").append(" INTEGER DEFAULT 0, ")
        .append("is_download").append(" INTEGER DEFAULT 0")
        .append(");");
        String CREATE_COMMAND = sql.toString();
        db.execSQL(CREATE_COMMAND);
        Logger.debug("MipubDatabaseHelper", CREATE_COMMAND);
    }

    /**
     * Message rows. thread_id links each row to threads._id. MipubMsgHelper counts rows with type
     * 3 as drafts and read=0 as unread, and uses seen=0 for the MMS summary.
     */
    private void createMsgTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        sql.append("mipubmsg").append(" (")
        .append("_id").append(" INTEGER PRIMARY KEY, ")
        .append("thread_id").append(" INTEGER, ")
        .append("type").append(" INTEGER DEFAULT 0, ")
        .append("date").append(" INTEGER, ")
        .append("address").append(" TEXT, ")
        .append("read").append(" INTEGER DEFAULT 0, ")
        .append("seen").append(" INTEGER DEFAULT 0, ")
        .append("snippet").append(" TEXT, ")
        .append("mx_type").append(" INTEGER, ")
        .append("mx_extension").append(" TEXT, ")
        .append("mx_content").append(" TEXT, ")
        .append("advanced_seen").append(" INTEGER DEFAULT 0, ")
        .append("mx_message_id").append(" TEXT, ")
        .append("mx_seq").append(" INTEGER")
        .append(");");

        String CREATE_COMMAND = sql.toString();
        db.execSQL(CREATE_COMMAND);
        Logger.debug("MipubDatabaseHelper", CREATE_COMMAND);
    }

    /**
     * package_id is UNIQUE, so each package id can be stored once. message_type is added
     * afterwards by addMessageTypeColumn, both on create and on upgrade.
     */
    private void createMipubStatTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        sql.append("mipubstat").append(" (")
                .append("_id").append(" INTEGER PRIMARY KEY, ")
                .append("package_id").append(" TEXT UNIQUE,")
                .append("package_xml").append(" TEXT, ")
                .append("retry_times").append(" INTEGER, ")
                .append("modify_time").append(" INTEGER DEFAULT 0, ")
                .append("create_time").append(" INTEGER DEFAULT 0")
                .append(");");

        String CREATE_COMMAND = sql.toString();
        db.execSQL(CREATE_COMMAND);
        Logger.debug("MipubDatabaseHelper", CREATE_COMMAND);
    }

    /**
     * Appends message_type to mipubstat with default 0, which rows already in the table also read.
     */
    private void addMessageTypeColumn(SQLiteDatabase db) {
        String sql = "ALTER TABLE mipubstat"
                + " ADD COLUMN message_type INTEGER DEFAULT "
                + 0;
        db.execSQL(sql);
        Logger.debug("MipubDatabaseHelper", sql);
    }

    /**
     * mixin_id is added without a default, so rows already in mipubmsg read it as NULL.
     */
    private void addMixinIdColumn(SQLiteDatabase db) {
        String sql = "ALTER TABLE mipubmsg"
                + " ADD COLUMN mixin_id TEXT";
        db.execSQL(sql);
        Logger.debug("MipubDatabaseHelper", sql);
    }

    /**
     * AUTOINCREMENT stops _id values of deleted threads from being handed out again, and
     * mipubmsg.thread_id refers to these ids. read starts at 1 and the counters at 0 for a new
     * thread.
     */
    private void createThreadsTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        sql.append("threads").append(" (")
        .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
        .append("date").append(" INTEGER DEFAULT 0, ")
        .append("message_count").append(" INTEGER DEFAULT 0,")
        .append("unread_count").append(" INTEGER DEFAULT 0,")
        .append("recipient_ids").append(" TEXT,")
        .append("snippet").append(" TEXT,")
        .append("snippet_cs").append(" INTEGER DEFAULT 0,")
        .append("read").append(" INTEGER DEFAULT 1,")
        .append("has_attachment").append(" INTEGER DEFAULT 0,")
        .append("has_draft").append(" INTEGER DEFAULT 0,")
        .append("stick_time").append(" INTEGER DEFAULT 0,")
        .append("sync_state").append(" INTEGER DEFAULT 0,")
        .append("marker").append(" INTEGER DEFAULT 0,")
        .append("source").append(" TEXT,")
        .append("mx_seq").append(" TEXT")
        .append(");");

        String CREATE_COMMAND = sql.toString();
        db.execSQL(CREATE_COMMAND);
        Logger.debug("MipubDatabaseHelper", CREATE_COMMAND);
    }

    /**
     * Public, unlike the other builders. MipubMsgHelper looks up a thread's recipient_ids against
     * this table's _id. address is UNIQUE.
     */
    public void createAddressTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        sql.append("address").append(" (")
        .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
        .append("address").append(" TEXT UNIQUE, ")
        .append("is_main").append(" INTEGER DEFAULT 1, ")
        .append("mipub_id").append(" INTEGER DEFAULT 0, ")
        .append("yellowpage_id").append(" INTEGER DEFAULT 1, ")
        .append("create_time").append(" INTEGER DEFAULT 0, ")
        .append("update_time").append(" INTEGER DEFAULT 0, ")
        .append("name").append(" TEXT, ")
        .append("icon_url").append(" TEXT, ")
        .append("desc").append(" TEXT, ")
        .append("content").append(" TEXT")
        .append(");");
        String CREATE_COMMAND = sql.toString();
        db.execSQL(CREATE_COMMAND);
        Logger.debug("MipubDatabaseHelper", CREATE_COMMAND);
    }
}
