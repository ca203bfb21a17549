/*
 * Stores a plain text message. After the common columns, it puts the text as both snippet and
 * content, sets mx_type to 0, and adds the JSON built by textToExtension, then inserts the row.
 * persist returns null when no thread could be resolved.
 */
package com.miui.mipub.mixin.forward;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

public class TextMessagePersister extends MessagePersister {
    
    public TextMessagePersister(Context context, String address, String text, int type) {
        super();
        mContext = context;
        this.address = address;
        data = text;
        this.mType = type;
    }

    @Override
    public Uri persist() {
        fillValues();
        if (values.size() <= 0) {
            return null;
        }
        return insertValues();
    }


    @Override
    public void fillValues() {
        super.fillValues();
        if (values.size() > 0) {
            values.put("snippet", (String) data);
            values.put("mx_content", (String) data);
            values.put("mx_type", 0);
            JSONObject json = MipubMessageHelper.textToExtension((String) data);
            values.put("mx_extension", json != null ? json.toString() : "");
        }
    }

        /**
         * Puts only the snippet and content onto whatever values already holds, without refilling
         * the other columns, then updates the row at uri.
         */
        public void updateUri(Uri uri) {
            values.put("snippet", (String) data);
            values.put("mx_content", (String) data);
            mContext.getContentResolver().update(uri, values, null, null);
        }
}
