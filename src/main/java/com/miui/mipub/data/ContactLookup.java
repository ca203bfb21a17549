/*
 * Runs lookups for account details, phone numbers and block status on a fixed pool of six threads
 * and delivers the results on the main thread. Each public query hands its arguments to a task on
 * the executor. The package-level post methods do the blocking content provider work and then post
 * a result Runnable to a Handler bound to the main looper, so callbacks run on the main thread.
 * One instance is shared through getInstance, and every query goes through the application context
 * captured when the class loads.
 */
package com.miui.mipub.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.miui.mipub.MipubApp;
import com.miui.mipub.model.MipubDetail;
import com.miui.mipub.providers.base.MipubDatabaseUtils;
import com.miui.mipub.providers.base.MipubDetailInfo;
import com.miui.mipub.providers.base.MipubDetailInfo.MenuStatus;
import com.miui.mipub.providers.base.MipubDetailInfo.MessageBlockStatus;
import com.miui.mipub.providers.mipub.MipubDetailProvider;
import com.miui.mipub.util.CommonTools;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContactLookup {
    private static ContactLookup instance = null;
    private static Context mContext = MipubApp.getAppContext();
    /**
     * Bound to the main looper, so every Runnable posted here runs on the UI thread.
     */
    private Handler handler = new Handler(mContext.getMainLooper());
    private ExecutorService executor = Executors.newFixedThreadPool(6);

    /**
     * Creates the single instance lazily; the method locks the class, so only one instance is ever
     * built.
     */
    public static synchronized ContactLookup getInstance() {
        if (instance == null) {
            instance = new ContactLookup();
        }
        return instance;
    }

    private ContactLookup() {
    }

    public void queryContact(String condition, ContactCallbackHolder listener) {
        this.executor.execute(new ContactQueryTask(this, condition, listener));
    }

    public void queryNumber(String mipubId, NumberCallback numberCallback) {
        this.executor.execute(new NumberQueryTask(this, mipubId, numberCallback));
    }

    public void queryBlockStatus(String address, BlockStatusCallback blockStatusCallback) {
        this.executor.execute(new BlockStatusQueryTask(this, address, blockStatusCallback));
    }

    /**
     * Fetches a fresh detail over the network only when the address parses to a positive id, then
     * reads the stored row; without a positive id nothing is posted. A missing row or a null
     * listener also posts nothing, so the listener may never hear back.
     */
    void postContact(String condition, ContactCallbackHolder listener) {
        MipubDetail contact = null;
        if (refreshContact(condition)) {
            contact = loadContact(condition);
        }
        if (contact != null && listener != null) {
            this.handler.post(new ContactPostTask(this, listener, contact));
        }
    }

    /**
     * Posts only a non-empty number to a non-null callback; a null or empty result produces no
     * callback.
     */
    void postNumber(String mipubId, NumberCallback numberCallback) {
        String phoneNumber = MipubDetailProvider.uploadSearchFeedback(mContext, mipubId);
        if (!TextUtils.isEmpty(phoneNumber) && numberCallback != null) {
            this.handler.post(new NumberResultTask(this, numberCallback, phoneNumber));
        }
    }

    /**
     * Unlike the other post methods, this passes on whatever status the provider returned,
     * including null.
     */
    void postBlockStatus(String address, BlockStatusCallback blockStatusCallback) {
        MessageBlockStatus messageBlockStatus = MipubDetailProvider.queryBlockStatus(mContext, address);
        if (blockStatusCallback != null) {
            this.handler.post(new BlockStatusPostTask(this, blockStatusCallback, messageBlockStatus));
        }
    }

    /**
     * Reads only the first row whose address equals the argument and returns null when there is
     * none. The stored messageBlock and menuStatus integers are used as enum ordinals, so each
     * must lie within its enum's values() or indexing throws. The finally block closes the cursor
     * on every path.
     */
    public static MipubDetail loadContact(String condition) {
        Cursor cursor = null;
        Uri uri = MipubDetailInfo.DETAIL_ITEM_URI;
        String[] whereArgs = new String[]{condition};
        ContentResolver contentResolver = mContext.getContentResolver();
        MipubDetail contact;
        try {
            cursor = contentResolver.query(uri, null, "address = ?", whereArgs, null);
            if (cursor == null || !cursor.moveToFirst()) {
                contact = null;
            } else {
                int blockIndex = cursor.getColumnIndex("messageBlock");
                int yellowpageIdIndex = cursor.getColumnIndex("yellowpageId");
                int nameIndex = cursor.getColumnIndex("name");
                int iconUrlIndex = cursor.getColumnIndex("iconUrl");
                int menuIndex = cursor.getColumnIndex("menu");
                int mipubIdIndex = cursor.getColumnIndex("mipubId");
                int menuStatusIndex = cursor.getColumnIndex("menuStatus");
                MessageBlockStatus blockStatus = MessageBlockStatus.values()[cursor.getInt(blockIndex)];
                MenuStatus menuStatus = MenuStatus.values()[cursor.getInt(menuStatusIndex)];
                long yellowpageId = cursor.getLong(yellowpageIdIndex);
                long mipubId = cursor.getLong(mipubIdIndex);
                String name = cursor.getString(nameIndex);
                String menu = cursor.getString(menuIndex);
                String iconUrl = cursor.getString(iconUrlIndex);
                // The fourth constructor argument is left null here; the address comes from the
                // query argument rather than from a column.
                contact = new MipubDetail(mipubId, name, iconUrl, null, menu);
                contact.setMessageBlockStatus(blockStatus);
                contact.setYellowpageId(yellowpageId);
                contact.setMenuStatus(menuStatus);
                contact.setAddress(condition);
            }
            return contact;
        } finally {
            CommonTools.closeQuietly(cursor);
        }
    }

    // Querying the network detail URI refreshes the stored detail for this address
    private boolean refreshContact(String condition) {
        boolean result;
        // Returns true once the network query has run, whatever the cursor holds; a non-positive
        // parsed id skips the query and returns false. Any exception from the query propagates
        // after the cursor is closed.
        long mipubId = MipubDatabaseUtils.parseMipubId(condition);
        if (mipubId <= 0) {
            result = false;
        } else {
            Uri uri = buildUri(mipubId, MipubDatabaseUtils.getAddressPath(condition), MipubDetailInfo.DETAIL_ITEM_NET_URI);
            ContentResolver contentResolver = mContext.getContentResolver();
            Cursor cursor = null;
            try {
                cursor = contentResolver.query(uri, null, null, null, null);
                result = true;
            } finally {
                CommonTools.closeQuietly(cursor);
            }
        }
        return result;
    }

    /**
     * Example: id 42 and address path "/a" give base/42?subId=a; an empty or null path gives
     * base/42.
     */
    private Uri buildUri(long mipubId, String address, Uri baseUri) {
        Uri uri = Uri.withAppendedPath(baseUri, String.valueOf(mipubId));
        if (!TextUtils.isEmpty(address)) {
            // Only one leading slash is stripped: "/a" becomes "a", while "a" stays as is.
            uri = uri.buildUpon().appendQueryParameter("subId", address.substring(address.startsWith("/") ? 1 : 0)).build();
        }
        return uri;
    }
}
