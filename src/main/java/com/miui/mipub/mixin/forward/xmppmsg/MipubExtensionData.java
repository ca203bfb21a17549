/*
 * Parses the JSON of an incoming message's extension once, at construction, into plain fields that
 * the getters return unchanged. fromString is the only way in. It turns empty text into null, and
 * it turns any JSONException into a logged null, whether from bad syntax or from an "articles"
 * element that is not an object. The raw text is kept in mExtensionString. Some getters are
 * aliases of others: getHmsEntry of getMainEntry, getHmsEntries of getArticleEntries, hasPic of
 * hasImage.
 */
package com.miui.mipub.mixin.forward.xmppmsg;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.miui.mipub.R;
import com.miui.mipub.mixin.forward.MipubPersister;
import com.miui.mipub.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * What an incoming message carries, as stored in mx_extension:
 * {"kind": 1 text | 2 picture | 3, 4 entry with a thumbnail, "type": n, "display": 1 text |
 * 2 picture | other card, "template": bool, "inbox": bool, "entry": {...}, "articles": [{...}]}.
 * An entry is {"id", "url", "title", "content", "pic", "type"}, where "pic" is the picture's
 * {"mimetype", "reallink", "size", "thumbnail"}.
 */
public class MipubExtensionData extends ExtensionData {

    private static final long serialVersionUID = 1L;

    private int kind;
    private int type;
    private int displayType;
    private boolean template;
    private boolean inbox;
    private HmsMessageEntry mainEntry;
    private HmsMessageEntry[] articles;

    public static class HmsMessageEntry implements Serializable {
        private static final long serialVersionUID = 1L;

        public String id;
        public String url;
        public String title;
        public String content;
        public String pic;
        public int type;

        HmsMessageEntry(JSONObject json) {
            id = json.optString("id");
            url = json.optString("url");
            title = json.optString("title");
            content = json.optString("content");
            // "pic" may hold a nested object, which is kept as its JSON text; a missing key leaves
            // pic null.
            Object picture = json.opt("pic");
            pic = picture == null ? null : picture.toString();
            type = json.optInt("type");
        }
    }

    /**
     * Fields missing from the JSON get the opt defaults: 0 for numbers and false for flags.
     */
    private MipubExtensionData(String json) throws JSONException {
        mExtensionString = json;
        JSONObject object = new JSONObject(json);
        kind = object.optInt("kind");
        type = object.optInt("type");
        displayType = object.optInt("display");
        template = object.optBoolean("template");
        inbox = object.optBoolean("inbox");
        // A missing or non-object "entry" becomes an empty JSONObject, so mainEntry is never null
        // and hasImage can read its pic directly.
        JSONObject entry = object.optJSONObject("entry");
        mainEntry = new HmsMessageEntry(entry == null ? new JSONObject() : entry);
        // Without an "articles" array the field stays null, so callers of getArticleEntries must
        // check for null.
        JSONArray list = object.optJSONArray("articles");
        if (list != null) {
            articles = new HmsMessageEntry[list.length()];
            for (int i = 0; i < articles.length; i++) {
                // getJSONObject throws for an element that is not an object, and fromString then
                // returns null for the whole message.
                articles[i] = new HmsMessageEntry(list.getJSONObject(i));
            }
        }
    }

    /**
     * Null for empty or malformed input.
     */
    public static MipubExtensionData fromString(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new MipubExtensionData(json);
        } catch (JSONException e) {
            Logger.error("MipubExtensionData", "the ext is:%s", json, e);
            return null;
        }
    }

    public int getKind() {
        return kind;
    }

    public int getType() {
        return type;
    }

    public int getDisplayType() {
        return displayType;
    }

    public HmsMessageEntry getMainEntry() {
        return mainEntry;
    }

    public HmsMessageEntry getHmsEntry() {
        return mainEntry;
    }

    public HmsMessageEntry[] getArticleEntries() {
        return articles;
    }

    public HmsMessageEntry[] getHmsEntries() {
        return articles;
    }

    public boolean hasImage() {
        return !TextUtils.isEmpty(mainEntry.pic);
    }

    public boolean hasPic() {
        return hasImage();
    }

    /**
     * Only kinds 1 to 4 are supported; a missing "kind" reads as 0 and so is unsupported.
     */
    public boolean isSupport() {
        return kind >= 1 && kind <= 4;
    }

    public boolean isTemplate() {
        return template;
    }

    public boolean isInbox() {
        return inbox;
    }

    public CharSequence getUnsupportedText(int color) {
        SpannableString text = new SpannableString(MipubPersister.getContext().getString(R.string.unsupported_message));
        // The colour span covers the whole localized text.
        text.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }
}
