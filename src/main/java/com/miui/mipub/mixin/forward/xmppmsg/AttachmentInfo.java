/*
 * Parses an attachment description from a JSON string into four public fields.
 */
package com.miui.mipub.mixin.forward.xmppmsg;

import android.text.TextUtils;

import com.miui.mipub.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentInfo {
    public String mimeType;
    public String realLink;
    public long size;
    public String thumbnail;

    public AttachmentInfo(JSONObject json) {
        // Missing keys give "" for the strings and 0 for size, never null.
        mimeType =json.optString("mimetype");
        realLink = json.optString("reallink");
        size  = json.optLong("size");
        thumbnail = json.optString("thumbnail");
    }

    public static AttachmentInfo parse(String json) {
        AttachmentInfo info = null;
        // Returns null for null or empty input and for malformed JSON; a parse error is logged
        // rather than thrown.
        if (!TextUtils.isEmpty(json)) {
            try {
                info = new AttachmentInfo(new JSONObject(json));
            } catch (JSONException e) {
                Logger.error("MipubExtensionData",e);
            }
        }
        return info;
    }
}
