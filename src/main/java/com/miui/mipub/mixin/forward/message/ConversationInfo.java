/*
 * Holds a conversation's sequence counters, a verification string and a notification flag, and
 * round-trips them through JSON: the string constructor or parseJson fills the fields, and toJson
 * writes the same four keys back.
 */
package com.miui.mipub.mixin.forward.message;

import android.text.TextUtils;

import com.miui.mipub.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversationInfo {
    private long maxSeq = 0;
    private long readSeq = 0;
    private String verifyInfo = "";
    private boolean notifyDisabled = false;

    public ConversationInfo() {
    }

    public ConversationInfo(String info) {
        parseJson(info);
    }

    public long getReadSeq() {
        return readSeq;
    }

    public void setReadSeq(long readSeq) {
        this.readSeq = readSeq;
    }

    public void parseJson(String info) {
        // Missing keys fall back to 0, false or an empty string. Malformed JSON is only logged and
        // leaves every field at its previous value, whereas empty input resets all four.
        if (!TextUtils.isEmpty(info)) {
            try {
                JSONObject object = new JSONObject(info);
                maxSeq = object.optLong("maxSeq");
                readSeq = object.optLong("readSeq");
                verifyInfo = object.optString("verifyInfo");
                notifyDisabled = object.optBoolean("notifyDisabled");
            } catch (JSONException e) {
                Logger.error("MipubConversationInfo", e);
            }
        } else {
            maxSeq = 0;
            readSeq = 0;
            notifyDisabled = false;
            verifyInfo = "";
        }
    }

    public String toJson() {
        // Returns an empty string if building the object fails.
        String json = "";
        try {
            JSONObject o = new JSONObject();
            o.put("maxSeq", maxSeq);
            o.put("readSeq", readSeq);
            o.put("verifyInfo", verifyInfo);
            o.put("notifyDisabled", notifyDisabled);
            json = o.toString();
        } catch (JSONException e) {
            Logger.error("MipubConversationInfo", e);
        }
        return json;
    }
}
