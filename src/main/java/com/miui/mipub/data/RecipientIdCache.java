/*
 * Maps recipient ids to addresses from the address content provider and loads the whole table on a
 * cache miss. init creates the single instance once with the application context, and getAddress
 * needs it to have run because it locks on that instance. Lookups and fills hold the instance's
 * monitor, so a fill never interleaves with a read.
 */
package com.miui.mipub.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.mipub.providers.base.MessageDbHelper;
import com.miui.mipub.providers.base.MipubAddressContract;
import com.miui.mipub.util.CommonTools;
import com.miui.mipub.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class RecipientIdCache {
    private static Uri contentUri;
    private static RecipientIdCache instance;
    private final Map cache;
    private final Context mContext;

    static void init(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (instance == null) {
            instance = new RecipientIdCache(applicationContext);
        }
    }

    static {
        instance = null;
        contentUri = MipubAddressContract.CONTENT_URI;
    }

    RecipientIdCache(Context context) {
        this.cache = new HashMap();
        this.mContext = context;
    }

    /**
     * Reads every _id and address row into the map, replacing entries with the same id; a null
     * cursor is logged and leaves the cache as it was.
     */
    private static void fill() {
        Logger.d("RecipientIdCache", "[RecipientIdCache] fill: begin");
        Context context = instance.mContext;
        String[] projection = new String[]{"_id", "address"};
        Cursor c = MessageDbHelper.query(context, context.getContentResolver(), contentUri, projection, null, null, null);
        if (c == null) {
            Logger.w("RecipientIdCache", "null Cursor in fill()");
            return;
        }
        try {
            synchronized (instance) {
                while (c.moveToNext()) {
                    long id = c.getLong(0);
                    String number = c.getString(1);
                    instance.cache.put(id, number);
                }
            }
        } finally {
            CommonTools.closeQuietly(c);
        }
    }

    /**
     * Non-numeric text returns "". A miss triggers one full fill and a second lookup; an id still
     * absent, or mapped to an empty address, also yields "", so callers never get null.
     */
    public static String getAddress(String recipientIdText) {
        synchronized (instance) {
            long recipientId;
            try {
                recipientId = Long.parseLong(recipientIdText);
            } catch (NumberFormatException e) {
                Logger.d("RecipientIdCache", "Invalid recipientId: %s", recipientIdText);
                return "";
            }
            String number = (String) instance.cache.get(recipientId);
            if (number == null) {
                fill();
                number = (String) instance.cache.get(recipientId);
            }
            if (TextUtils.isEmpty(number)) {
                Logger.error("RecipientIdCache", "RecipientId %d has empty number!", recipientIdText);
                number = "";
            }
            return number;
        }
    }
}
