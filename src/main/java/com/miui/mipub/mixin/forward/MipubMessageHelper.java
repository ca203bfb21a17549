/*
 * Static helpers around the message provider at MipubMsgContract.CONTENT_URI. They change a row's
 * type and read flag, and rebuild a row as an a packet or a g packet from IqFactory. They build
 * and parse the mx_extension JSON: a body plus a rich array whose first item holds file link,
 * size, name, MIME type, play time and uri. They also save and delete type 3 rows for a
 * Conversation. Rows are picked by _id, mx_message_id or thread_id selections, and cursors are
 * closed through CommonTools.closeQuietly.
 */
package com.miui.mipub.mixin.forward;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.mipub.MipubApp;
import com.miui.mipub.data.Conversation;
import com.miui.mipub.mixin.forward.message.IqFactory;
import com.miui.mipub.mixin.forward.xmppmsg.RichMessagePacket;
import com.miui.mipub.mixin.forward.xmppmsg.SimpleMipubPacket;
import com.miui.mipub.model.AttachmentItem;
import com.miui.mipub.model.AttachmentList;
import com.miui.mipub.model.MediaModel;
import com.miui.mipub.providers.base.MessageDbHelper;
import com.miui.mipub.providers.base.MipubMsgContract;
import com.miui.mipub.task.TaskManager;
import com.miui.mipub.util.CommonTools;
import com.miui.mipub.util.Logger;
import com.miui.mipub.util.DraftCache;
import com.xiaomi.smack.packet.a;
import com.xiaomi.smack.packet.g;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MipubMessageHelper {

    /**
     * Accepts only types 1 to 6; any other value returns false before touching the database. Types
     * 2 and 4 also set read to 1, the others change only the type, so type 4 with clause "_id = 7"
     * writes type=4, read=1. The result is true only when exactly one row was updated, so a clause
     * matching zero or several rows reports false.
     */
    public static boolean updateMessageState(Context context, int type, String clause) {
        boolean hasRead;
                switch (type) {
            case 1:
            case 3:
                hasRead = false;
                break;
            case 2:
            case 4:
                hasRead = true;
                break;
            case 5:
            case 6:
                hasRead = false;
                break;
            default:
                return false;
        }

        ContentValues values = new ContentValues(2);
        values.put("type", type);
        if (hasRead) {
            values.put("read", 1);
        }

        int rows = MessageDbHelper.update(context, context.getContentResolver(),
                MipubMsgContract.CONTENT_URI, values, clause, null);

        return 1 == rows;
    }

    /**
     * True when the item has audio, image or video; text alone does not count.
     */
    private static boolean hasMediaModel(AttachmentItem slide) {
        if (slide == null) {
            return false;
        }
        return slide.hasAudio() || slide.hasImage() || slide.hasVideo();
    }

    /**
     * Checks audio first, then image, then video, so an item holding both audio and an image
     * yields the audio model.
     */
    private static MediaModel getMediaModel(AttachmentItem slide) {
        if (slide == null) {
            return null;
        }

        MediaModel model = null;
        if (slide.hasAudio()) {
            model = slide.getAudio();
        } else if (slide.hasImage()) {
            model = slide.getImage();
        } else if (slide.hasVideo()) {
            model = slide.getVideo();
        }
        return model;
    }

    /**
     * Builds {"body": text or "", "rich": [item]} from the item's single media model. Returns null
     * for a null item, an item without media, or a JSONException part way. The media uri is
     * written as both filelink and uri; stripRichUri removes uri later and updateFileLink replaces
     * filelink.
     */
    public static JSONObject toRichExtension(AttachmentItem slide) {
        if (slide == null) {
            return null;
        }

        JSONObject mxExtension = null;
        if (hasMediaModel(slide)) {
            MediaModel model = getMediaModel(slide);
            try {
                JSONObject richItem = new JSONObject();
                richItem.put("filelink", model.getUri());
                richItem.put("filesize", model.getMediaSize());
                richItem.put("filename", getFileName(model.getUri()));
                richItem.put("mime_type", model.getContentType());
                richItem.put("play_time", model.getDuration());
                richItem.put("uri", model.getUri());

                JSONArray richList = new JSONArray();
                richList.put(richItem);
                mxExtension = new JSONObject();
                mxExtension.put("body", (slide.hasText()) ? slide.getText().getText() : "");
                mxExtension.put("rich", richList);
            } catch (JSONException e) {
                Logger.d(
                        "MipubMessageLogicHelper",
                        "some errors happens when slideModel switch to mx_extension : ", e);
            }
        }
        return mxExtension;
    }

    /**
     * Wraps text as {"body": text}; with a null text, JSONObject.put drops the key and the object
     * stays empty.
     */
    public static JSONObject textToExtension(String text) {
        JSONObject mxExtension = null;
        try {
            mxExtension = new JSONObject();
            mxExtension.put("body", text);
        } catch (JSONException e) {
            Logger.d("MipubMessageLogicHelper",
                    "some errors happens when string swith to mx_extension : ", e);
        }
        return mxExtension;
    }

    /**
     * Loads the row with this _id and converts it through fromValues, so a missing row gives null.
     */
    public static a getMessage(Context context, long msgId) {
        ContentValues values = queryMessageValues(context, msgId);
        return fromValues(values);
    }

    /**
     * Needs an "address" key. The empty values that queryMessageValues returns for a missing row
     * therefore give null here. The row address goes first and a new message id second, the same
     * order loadSentMessages uses.
     */
    public static a fromValues(ContentValues values) {
        a msg = null;
        if (values != null && values.containsKey("address")) {
            String address = values.getAsString("address");
            // A fresh packet id is drawn on each call instead of reusing the stored mx_message_id,
            // so rebuilding the same row twice gives two ids.
            String msgId = String.valueOf(MipubPersister.generateNewId(MipubApp.getAppContext()));
            String body = values.getAsString("mx_content");
            int messageType = values.getAsInteger("mx_type");
            // mx_type 0 gives a plain text packet; any other value builds a RichMessagePacket
            // whose extension has its uri stripped.
            if (messageType == 0) {
                msg = new SimpleMipubPacket(address, msgId, body);
            } else {
                String extension = values.getAsString("mx_extension");
                msg = new RichMessagePacket(address, msgId, body, stripRichUri(extension));
            }
        }

        return msg;
    }

    /**
     * Fields that are absent are passed on as null. Any non-null values reach IqFactory.createMenuPacket.
     */
    public static g toIq(ContentValues values) {
        g iq = null;
        if (values != null) {
            String address = values.getAsString("address");
            String id = values.getAsString("key");
            String type = values.getAsString("type");
            String origin = values.getAsString("origin");
            // The factory takes origin before type, the reverse of the order the values are read
            // in.
            iq = IqFactory.createMenuPacket(address, id, origin, type);
        }
        return iq;
    }

    /**
     * Returns only the first rich item, minus its uri key, as a JSON string rather than the whole
     * extension: {"body":"hi","rich":[{"filelink":"f","uri":"u"}]} gives {"filelink":"f"}. An
     * empty extension or a JSONException gives null.
     */
    public static String stripRichUri(String extension) {
        String strippedJson = null;
        if (!TextUtils.isEmpty(extension)) {
            try {
                JSONObject json = new JSONObject(extension);
                JSONArray richlist = json.optJSONArray("rich");
                JSONObject richItem = richlist.getJSONObject(0);
                richItem.remove("uri");
                strippedJson = richItem.toString();
            } catch (JSONException e) {
                Logger.d("MipubMessageLogicHelper", e.toString());
            }
        }
        return strippedJson;
    }

    /**
     * Reads "uri" from the first rich item. optString yields "" when the key is absent, and an
     * empty or unreadable extension gives the same empty uri.
     */
    public static Uri parseRichUri(String extension) {
        String uriString = "";
        if (!TextUtils.isEmpty(extension)) {
            try {
                JSONObject json = new JSONObject(extension);
                JSONArray richlist = json.optJSONArray("rich");
                JSONObject richItem = richlist.getJSONObject(0);
                uriString = richItem.optString("uri");
            } catch (JSONException e) {
                Logger.d("MipubMessageLogicHelper", e.toString());
            }
        }
        // Uri.parse of the empty string still returns a Uri object, not null.
        return Uri.parse(uriString);
    }

    /**
     * Only 4, 5 and 6 count as rich.
     */
    public static boolean isRichType(int type) {
        return type == 5
                || type == 4
                || type == 6;
    }

    /**
     * Only 2 and 4 count as outgoing; 4 is also in the rich set above.
     */
    public static boolean isOutgoingType(int type) {
        return type == 4
                || type == 2;
    }

    /**
     * Rewrites filelink in the first rich item of the stored extension and saves the whole JSON
     * back. It is skipped with a log for a non-positive id or an empty link. A row without an
     * extension is left alone, and JSON errors are logged, not thrown.
     */
    public static void updateFileLink(Context context, String fileLink, long msgId) {
        boolean emptyFileLink = TextUtils.isEmpty(fileLink);
        if (msgId <= 0 || emptyFileLink) {
            Logger.d("MipubMessageLogicHelper", "prepare to use empty fileLink update db");
            return;
        }

        ContentResolver contentResolver = context.getContentResolver();
        String where = "_id = " + msgId;
        try {
            JSONObject extension = queryExtension(contentResolver, msgId);
            if (extension != null) {
                ContentValues values = new ContentValues(1);
                extension.optJSONArray("rich").getJSONObject(0).put("filelink", fileLink);
                values.put("mx_extension", extension.toString());
                contentResolver.update(MipubMsgContract.CONTENT_URI, values, where, null);
            }
        } catch (JSONException e) {
            Logger.e("MipubMessageLogicHelper", e.toString());
        }
    }

    /**
     * Stores mid in mx_message_id, the column updateTypeByMessageId selects on.
     */
    public static void updateMessageId(Context context, long msgId, String mid) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = new ContentValues(1);
        values.put("mx_message_id", mid);
        String where = "_id = " + msgId;
        contentResolver.update(MipubMsgContract.CONTENT_URI, values, where, null);
    }

    /**
     * Parses the mx_extension of the row with this _id, or returns null when the row is missing or
     * the column is empty. A malformed stored string throws JSONException to the caller after the
     * cursor is already closed.
     */
    public static JSONObject queryExtension(ContentResolver contentResolver, long msgId)
            throws JSONException {
        String extension = null;
        JSONObject json = null;
        String where = "_id = " + msgId;
        Cursor c = contentResolver.query(MipubMsgContract.CONTENT_URI,
                new String[] {
                    "mx_extension"
                },
                where, null, null);

        if (c != null && c.moveToFirst()) {
            extension = c.getString(c.getColumnIndex("mx_extension"));
        }
        CommonTools.closeQuietly(c);

        if (!TextUtils.isEmpty(extension)) {
            json = new JSONObject(extension);
        }
        return json;
    }

    /**
     * Copies from the first matching row the four columns fromValues reads; with no row the
     * returned values are empty, never null.
     */
    private static ContentValues queryMessageValues(Context context, long msgId) {
        ContentResolver contentResolver = context.getContentResolver();
        String where = "_id = " + msgId;
        Cursor c = contentResolver.query(MipubMsgContract.CONTENT_URI, null, where, null, null);

        ContentValues values = new ContentValues();
        if (c != null && c.moveToFirst()) {
            values.put("address",
                    c.getString(c.getColumnIndex("address")));
            values.put("mx_content",
                    c.getString(c.getColumnIndex("mx_content")));
            values.put("mx_extension",
                    c.getString(c.getColumnIndex("mx_extension")));
            values.put("mx_type",
                    c.getInt(c.getColumnIndex("mx_type")));
        }
        CommonTools.closeQuietly(c);
        return values;
    }

    /**
     * Binds the message id as an argument, unlike the _id selections here that concatenate a long.
     * A null id does nothing, and a match of no rows passes silently.
     */
    public static void updateTypeByMessageId(Context context, String messageId, int newType) {
        if (messageId == null) {
            return;
        }
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = new ContentValues(1);
        values.put("type", newType);
        String where = "mx_message_id = ?";
        String[] whereArgs = new String[] {
                messageId
        };
        contentResolver.update(MipubMsgContract.CONTENT_URI, values, where, whereArgs);
    }

    /**
     * Gives the last path segment, such as "pic.jpg" for a path ending in /pic.jpg, or null for a
     * null uri.
     */
    public static String getFileName(Uri uri) {
        if (null == uri) {
            return null;
        }
        return uri.getLastPathSegment();
    }

    /**
     * Inserts a new type 3 row for the recipient. Attachments take precedence over text, and text
     * is used only when non-empty. With neither, nothing is written and null is returned.
     */
    public static Uri createMessageUri(Context context, String recipent, AttachmentList slides,
            String text) {
        Uri uri = null;
        MessagePersister outbox = null;
        if (slides != null) {
            outbox = new GraphicMessagePersister(context, recipent, slides, 3);
        } else if (!TextUtils.isEmpty(text)) {
            outbox = new TextMessagePersister(context, recipent, text, 3);
        }

        if (outbox != null) {
            uri = outbox.persist();
        }
        return uri;
    }

    /**
     * Makes the same attachment-or-text choice as createMessageUri but rewrites the existing row
     * at uri instead of inserting one.
     */
    private static void bindMessageUri(Context context, Uri uri, String recipent,
            AttachmentList slides, String text) {
        if (slides != null) {
            new GraphicMessagePersister(context, recipent, slides, 3)
                    .updateUri(uri);
        } else if (!TextUtils.isEmpty(text)) {
            new TextMessagePersister(context, recipent, text, 3)
                    .updateUri(uri);
        }
    }

    /**
     * Keeps the DraftCache saving flag set for the whole operation and clears it in finally, so an
     * exception while persisting cannot leave it set. An existing uri is updated in place and
     * returned; otherwise a new row is created, and its uri may be null. When appending to a
     * conversation with no messages, its thread id is cleared. The conversation is then marked as
     * having a draft.
     */
    public static Uri persistMessage(Context context, Conversation conv, AttachmentList slides,
            String text, Uri existingUri, boolean appendToConv) {
        Uri uri = null;
        try {
            String recipent = conv.getAddress();
            DraftCache.getInstance().setSavingDraft(true);
            if (existingUri == null) {
                uri = createMessageUri(context, recipent, slides, text);
            } else {
                bindMessageUri(context, existingUri, recipent, slides, text);
                uri = existingUri;
            }

            if (appendToConv && (conv.getMessageCount() == 0)) {
                conv.clearThreadId();
            }

            conv.setDraftState(true);
        } finally {
            DraftCache.getInstance().setSavingDraft(false);
        }
        return uri;
    }

    /**
     * Removes the conversation's type 3 rows on a high-priority task, and skips a thread without a
     * positive id. The call returns before the delete runs.
     */
    public static void deleteThreadMessages(Context context, Conversation conv) {
        long threadId = conv.getThreadId();
        if (threadId > 0) {
            ContentResolver contentResolver = context.getContentResolver();
            String where = "thread_id = " + threadId + " AND type = 3";
            DeleteMessagesTask task = new DeleteMessagesTask(contentResolver, where);
            TaskManager.execute(task, TaskManager.TASK_LEVEL_HIGH);
        }
    }

    /**
     * Parses the mx_extension of the first type 3 row in the thread; returns null for no thread,
     * no row, empty text or unparsable JSON.
     */
    public static JSONObject getThreadExtension(Context context, Conversation conv) {
        JSONObject extension = null;
        long threadId = conv.getThreadId();
        if (threadId > 0) {
            String where = "thread_id = " + threadId + " AND type = 3";
            String json = queryFirstExtension(context, where);
            if (!TextUtils.isEmpty(json)) {
                try {
                    extension = new JSONObject(json);
                } catch (JSONException e) {
                    Logger.e("MipubMessageLogicHelper", e.toString());
                }
            }
        }

        return extension;
    }

    /**
     * Returns the raw mx_extension of the first row matched by where, or null. The where string
     * reaches the provider as is, with no bound arguments.
     */
    public static String queryFirstExtension(Context context, String where) {
        String extension = null;
        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = {
                "mx_extension"
        };
        Cursor c = contentResolver.query(MipubMsgContract.CONTENT_URI, projection, where, null,
                null);

        if (c != null && c.moveToFirst()) {
            extension = c.getString(c.getColumnIndex("mx_extension"));
        }
        CommonTools.closeQuietly(c);
        return extension;
    }

    /**
     * True only when exactly one row changed.
     */
    public static boolean updateTypeByUri(Context context, Uri uri, int newType, String where) {
        ContentValues values = new ContentValues();
        values.put("type", newType);
        return 1 == MessageDbHelper.update(context, context.getContentResolver(), uri, values,
                where, null);
    }

    /**
     * Returns the type column of the row with this _id, or 0 when the cursor is null or empty. The
     * finally block closes the cursor even on the early return.
     */
    public static int getMessageType(Context ctx, long id) {
        ContentResolver contentResolver = ctx.getContentResolver();
        String[] projection = new String[] {
                "type"
        };
        String selection = "_id=?";
        String[] args = new String[] {
                String.valueOf(id)
        };
        Cursor cursor = contentResolver.query(MipubMsgContract.CONTENT_URI, projection, selection,
                args, null);
        int type = 0;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getInt(0);
                }
            } finally {
                CommonTools.closeQuietly(cursor);
            }
        }
        return type;
    }
}
