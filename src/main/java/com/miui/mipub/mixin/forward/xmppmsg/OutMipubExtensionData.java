/*
 * Wraps a raw JSON extension string. It keeps the string itself and parses out a plain body and
 * the first entry of an optional "rich" array into an inner entry with file details. Parsing
 * happens once, in the constructor; the getters only return the parsed fields.
 */
package com.miui.mipub.mixin.forward.xmppmsg;

import android.net.Uri;
import android.text.TextUtils;

import com.miui.mipub.util.Logger;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OutMipubExtensionData extends ExtensionData {

    private String mBody;
    private String mRichString;

    /**
     * 仅保存rich数组中的第一项
     */
    private OutHmsMessageEntry mOutHmsMessageEntry = null;

    private OutMipubExtensionData(String json) {
        // The raw string is kept even when parsing fails; a JSONException is logged and leaves
        // whatever fields were parsed before it.
        mExtensionString = json;
        try {
            parseFields(new JSONObject(json));
        } catch (JSONException e) {
            Logger.error("OutMipubExtensionData","the ext is:%s", json, e);
        }
    }

    public static OutMipubExtensionData fromString(String json) {
        // Null or empty input yields null rather than an empty object.
        if (!TextUtils.isEmpty(json)) {
            return new OutMipubExtensionData(json);
        }
        return null;
    }



    private void parseFields(JSONObject json) throws JSONException {


        // An absent body gives "".
        mBody = json.optString("body");
        if (json.has("rich")) {
            // rich is stored as text before getJSONArray runs, so if rich is not an array this
            // string is kept but the exception ends parsing with no entry.
            mRichString = json.getString("rich");
            JSONArray richArray = json.getJSONArray("rich");
            if (richArray != null && richArray.length()> 0 ){
                // Only index 0 is parsed; e.g. a three-item array leaves items 1 and 2 unread.
                mOutHmsMessageEntry = new OutHmsMessageEntry(richArray.getJSONObject(0));
            }
        }
    }

    public String getBody() {
        return mBody;
    }

    public OutHmsMessageEntry getRichEntry() {
        return mOutHmsMessageEntry;
    }

    public boolean hasUri() {
        // False when there is no entry or its uri is "".
        return mOutHmsMessageEntry != null && !TextUtils.isEmpty(mOutHmsMessageEntry.uri);
    }

    public class OutHmsMessageEntry  implements Serializable {

        /**
         * filename 文件名
         * filelink 文件的link
         * content 描述的内容
         * mime_type 文件的类型
         * filesize 文件的大小
         * uri  文件的地址
         */
        public String filename;
        public String filesize;
        public String mimeType;
        public String fileLink;
        public String content;
        public String uri;

        public OutHmsMessageEntry(JSONObject json) {
            // A null object leaves every field null; otherwise absent keys give "".
            if (json != null){
                filename = json.optString("filename");
                filesize = json.optString("filesize");
                mimeType = json.optString("mime_type");
                fileLink = json.optString("filelink");
                content = json.optString("content");
                uri = json.optString("uri");
            }
        }

        public Uri getUri() {
            return !TextUtils.isEmpty(uri) ? Uri.parse(uri): null;
        }
    }
}
