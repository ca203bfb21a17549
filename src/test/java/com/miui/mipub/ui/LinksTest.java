package com.miui.mipub.ui;

import static com.miui.mipub.ui.ConversationListTest.settle;
import static com.miui.mipub.ui.ConversationListTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.widget.EditText;
import android.widget.TextView;

import com.miui.mipub.R;
import com.miui.mipub.host.Host;
import com.miui.mipub.mixin.forward.MipubChannelService;
import com.miui.mipub.mixin.forward.MipubMessageRouterActivity;
import com.miui.mipub.mixin.forward.MipubPushBroadcastReceiver;
import com.miui.mipub.providers.base.HmsThreadContract;
import com.miui.mipub.providers.base.MipubDbInfo;
import com.miui.mipub.providers.base.MipubMsgContract;
import com.miui.mipub.ui.cvlist.ConversationListActivity;
import com.miui.mipub.util.QrScanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class LinksTest {

    private Context context;
    private ContentResolver resolver;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
    }

    @Test
    public void aMessageLinkOpensItsThreadMadeWhenNewAndAnEmptyIdOnlyWarns() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mipub://message?id=104&msg=Hello%20there"));
        Activity router = Robolectric.buildActivity(MipubMessageRouterActivity.class, link).setup().get();
        Intent opened = shadowOf(router).getNextStartedActivity();
        assertEquals(MipubConversationActivity.class.getName(), opened.getComponent().getClassName());
        long made = opened.getLongExtra("thread_id", 0);
        // Exactly one conversation has the new id, and getOrCreateThreadId now returns that id
        // rather than making a second thread.
        assertEquals(1, count(MipubDbInfo.CONVERSATIONS_URI, "_id = " + made));
        assertEquals(made, MipubDbInfo.getOrCreateThreadId(context, "104@xiaomi.com"));
        assertEquals("Hello there", opened.getStringExtra("message"));
        assertTrue(router.isFinishing());

        // %20 decodes to one space; the router is expected to treat that id as empty, start
        // nothing, show the hms_uri_param_err toast and finish.
        Intent empty = new Intent(Intent.ACTION_VIEW, Uri.parse("mipub://message?id=%20"));
        Activity warned = Robolectric.buildActivity(MipubMessageRouterActivity.class, empty).setup().get();
        assertNull(shadowOf(warned).getNextStartedActivity());
        assertEquals(context.getString(R.string.hms_uri_param_err), ShadowToast.getTextOfLatestToast());
        assertTrue(warned.isFinishing());

        // With no data at all, the router is expected only to finish.
        Activity bare = Robolectric.buildActivity(MipubMessageRouterActivity.class, new Intent(Intent.ACTION_VIEW)).setup().get();
        assertTrue(bare.isFinishing());

        // The thread starts with the link's text, and what the user types then stays on a return.
        ActivityController<MipubConversationActivity> thread = Robolectric.buildActivity(MipubConversationActivity.class, opened).setup();
        EditText editor = (EditText) thread.get().findViewById(R.id.embedded_text_editor);
        assertEquals("Hello there", editor.getText().toString());
        editor.setText("Hello there, and more");
        // A full pause, stop, restart, start and resume cycle on the same controller; the typed
        // text must remain, not be replaced by the link's message again.
        thread.pause().stop().restart().start().resume();
        settle();
        assertEquals("Hello there, and more", editor.getText().toString());
    }

    @Test
    public void theRouterServiceKeepsTheMenuUntilTheThreadOpensOrSendsItFromAMenu() throws Exception {
        // The menu is a click item as JSON, Base64-encoded with NO_WRAP so the extra holds no line
        // breaks.
        String menu = Base64.encodeToString("{\"type\":\"click\",\"name\":\"Today\",\"key\":\"news_today\"}".getBytes("UTF-8"), Base64.NO_WRAP);
        Intent route = new Intent("com.miui.mipub.action.VIEW_MIPUB_MSG").setPackage(context.getPackageName())
                .putExtra("mi_id", "101").putExtra("menu", menu).putExtra("menu_origin", "reader");
        context.startService(route);
        Host.runServices(10000);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("yellowpage", opened.getStringExtra("open_cv_from"));
        // The service starts the thread screen, marked as opened from "yellowpage", but must not
        // have sent the menu key yet.
        assertFalse(server.received.stream().anyMatch(xml -> xml.contains("news_today")));

        Robolectric.buildActivity(MipubConversationActivity.class, opened).setup();
        settle();
        Host.runServices(10000);
        assertTrue(server.received.stream().anyMatch(xml -> xml.contains("news_today") && xml.contains("to=\"101@xiaomi.com\"")));

        String other = Base64.encodeToString("{\"type\":\"view\",\"name\":\"Rates\",\"url\":\"rates_now\"}".getBytes("UTF-8"), Base64.NO_WRAP);
        context.startService(new Intent("com.miui.mipub.action.VIEW_MIPUB_MSG").setPackage(context.getPackageName()).putExtra("mi_id", "101")
                .putExtra("menu", other).putExtra("menu_origin", "reader").putExtra("mipub_multi_module_from_menu", true));
        Host.runServices(10000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(server.received.stream().anyMatch(xml -> xml.contains("rates_now")));
    }

    @Test
    public void aScannedTextShowsOnTheResultScreen() {
        ConversationListActivity list = Robolectric.buildActivity(ConversationListActivity.class).setup().get();
        // Clears the intents the list started during its own setup, so the next one read comes
        // from the QR handling.
        shadowOf(list).clearNextStartedActivities();
        // The scanned text arrives in the intent's "result" extra.
        QrScanner.handleQrResult(list, new Intent().putExtra("result", "Table 12, Cafe Lumen"));
        Intent show = shadowOf(list).getNextStartedActivity();
        assertEquals("com.miui.mipub.action_view_qr_result", show.getAction());
        Activity result = Robolectric.buildActivity(QrScannerResultActivity.class, show).setup().get();
        assertEquals("Table 12, Cafe Lumen", ((TextView) result.findViewById(R.id.qr_result)).getText().toString());
    }

    @Test
    public void aThirdAppLinkStartsTheAppOrLooksItUpInTheStore() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.reader");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.reader";
        info.activityInfo.name = "com.example.reader.Main";
        // Registers a launcher activity for com.example.reader so the package manager can resolve
        // one.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(launcher, info);

        Activity open = Robolectric.buildActivity(OpenThirdApp.class,
                new Intent().setData(Uri.parse("thirdapp://open?package=com.example.reader"))).setup().get();
        assertEquals("com.example.reader.Main", shadowOf(open).getNextStartedActivity().getComponent().getClassName());
        assertTrue(open.isFinishing());

        Activity store = Robolectric.buildActivity(OpenThirdApp.class,
                new Intent().setData(Uri.parse("thirdapp://com.example.maps?_mp_startDownload=true")).putExtra("accessAppStore", true)).setup().get();
        assertEquals("market://details?id=com.example.maps&startDownload=true", shadowOf(store).getNextStartedActivity().getDataString());
    }

    /**
     * An old-store row: no thread_id, type 1, unread, and the extension stored as given, which may
     * be null.
     */
    private static ContentValues oldMessage(String address, String snippet, String extension) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("type", 1);
        values.put("date", System.currentTimeMillis());
        values.put("read", 0);
        values.put("snippet", snippet);
        values.put("mx_content", snippet);
        values.put("mx_extension", extension);
        return values;
    }

    @Test
    public void theOldStoresMessagesMoveIntoTheirThreadsAndItIsEmptied() throws Exception {
        resolver.insert(HmsThreadContract.CONTENT_URI, oldMessage("105@xiaomi.com", "Sunny tomorrow", null));
        // 105's row has no extension and 106's has a rich one; after the move, 105's row must
        // still have a null mx_extension.
        resolver.insert(HmsThreadContract.CONTENT_URI, oldMessage("106@xiaomi.com", "Statement ready", "{\"rich\":[]}"));
        // The list checks for migration only while the channel is closed, as on a first start.
        if (MipubPushBroadcastReceiver.isChannelOpened()) {
            MipubChannelService.startCloseChannel(context);
            Host.runServices(10000);
        }

        // The list is expected to start DbMigrationActivity while the old store holds rows.
        ConversationListActivity list = Robolectric.buildActivity(ConversationListActivity.class).setup().get();
        Intent migrate = shadowOf(list).getNextStartedActivity();
        assertEquals(DbMigrationActivity.class.getName(), migrate.getComponent().getClassName());
        Activity migration = Robolectric.buildActivity(DbMigrationActivity.class, migrate).setup().get();
        settle();

        assertEquals(1, count(MipubMsgContract.CONTENT_URI, "address = '105@xiaomi.com' AND mx_extension IS NULL"));
        assertEquals(1, count(MipubMsgContract.CONTENT_URI, "address = '106@xiaomi.com'"));
        // Each moved message makes one thread with one unread row and its text as the snippet.
        assertEquals(2, count(MipubDbInfo.CONVERSATIONS_URI, "unread_count = 1 AND snippet IN ('Sunny tomorrow', 'Statement ready')"));
        // The old store must be left with no rows.
        assertEquals(0, count(HmsThreadContract.CONTENT_URI, null));
        // The settings flag, read with a default of 0, must be 1 to mark the move done.
        assertEquals(1, Settings.System.getInt(resolver, "com.miui.mipub.has_updated_message_db", 0));
        assertTrue(migration.isFinishing());
        // A freshly built list must show both moved threads.
        List<String> shown = ConversationListTest.texts(ConversationListTest.showList().getWindow().getDecorView(), new ArrayList<String>());
        assertTrue(shown.toString(), shown.contains("Sunny tomorrow") && shown.contains("Statement ready"));
    }

    @Test
    public void logoutClearsEveryThreadAndLoginOpensTheChannelAgain() throws Exception {
        // Opening the channel is expected to bring messages into the store, so the later clearing
        // has rows to remove.
        MipubChannelService.startOpenChannel(context);
        Host.runServices(10000);
        assertTrue(MipubPushBroadcastReceiver.isChannelOpened());
        assertTrue(count(MipubMsgContract.CONTENT_URI, null) > 0);

        // The account carries the server's user id with type "com.xiaomi".
        Account account = new Account(server.userId(), "com.xiaomi");
        // extra_update_type 1 is expected to act as logout: the channel closes and both messages
        // and conversations end up empty.
        context.sendBroadcast(new Intent("android.accounts.LOGIN_ACCOUNTS_PRE_CHANGED")
                .putExtra("extra_account", account).putExtra("extra_update_type", 1));
        // The broadcast is delivered on the main looper, so it is idled before services run.
        shadowOf(Looper.getMainLooper()).idle();
        Host.runServices(10000);
        assertFalse(MipubPushBroadcastReceiver.isChannelOpened());
        assertEquals(0, count(MipubMsgContract.CONTENT_URI, null));
        assertEquals(0, count(MipubDbInfo.CONVERSATIONS_URI, null));

        // extra_update_type 2 for the same account is expected to open the channel again.
        context.sendBroadcast(new Intent("android.accounts.LOGIN_ACCOUNTS_PRE_CHANGED")
                .putExtra("extra_account", account).putExtra("extra_update_type", 2));
        shadowOf(Looper.getMainLooper()).idle();
        Host.runServices(10000);
        assertTrue(MipubPushBroadcastReceiver.isChannelOpened());
    }
}
