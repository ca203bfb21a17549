/*
 * Static helpers around the message table: moving rows between folders, building and reading the
 * mx_extension JSON kept with each message, turning stored rows into outgoing message or menu IQ
 * packets, and saving, reading and deleting drafts, which are rows of type 3, through the
 * persister classes. The extension from buildMxExtension holds a body and a one-element rich
 * array. updateMxExtension later replaces that entry's filelink, buildAttachment strips its uri
 * before sending, and getFileUriFromMxExtension reads the uri back.
 */
package com.miui.mipub.mixin.forward;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.mipub.MipubApp;
import com.miui.mipub.base.TaskManager;
import com.miui.mipub.data.Conversation;
import com.miui.mipub.mixin.forward.fdata.IQFactory;
import com.miui.mipub.mixin.forward.xmppmsg.PlainTextMessage;
import com.miui.mipub.mixin.forward.xmppmsg.RichMessage;
import com.miui.mipub.model.MediaModel;
import com.miui.mipub.model.SlideModel;
import com.miui.mipub.model.SlideshowModel;
import com.miui.mipub.providers.base.MipubDbInfo;
import com.miui.mipub.util.DraftCache;
import com.miui.mipub.util.Logger;
import com.miui.mipub.utils.Tools;
import com.xiaomi.smack.packet.IQ;
import com.xiaomi.smack.packet.Message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MipubMessageLogicHelper {
    /**
     * Sets type to folder, and for folders 2 and 4 also sets read to 1; folders 1, 3, 5 and 6
     * leave read untouched, and any other folder returns false without updating. The result is
     * true only when exactly one row matched where, so a where that hits several rows still
     * updates them but reports false.
     */
    public static boolean moveHmsToFolder(Context context, int folder, String where) {
        boolean result = false;
        ContentValues values = new ContentValues(2);
        boolean markAsUnread = false;
        boolean markAsRead = false;
        switch (folder) {
        case 1:
        case 3:
            break;
        case 2:
        case 4:
            markAsRead = true;
            break;
        case 5:
        case 6:
            markAsUnread = false;
            break;
        default:
            return result;
        }
        values.put("type", Integer.valueOf(folder));

        if (markAsUnread) {
            values.put("read", Integer.valueOf(0));
        } else if (markAsRead) {
            values.put("read", Integer.valueOf(1));
        }

        result = 1 == SqliteWrapper.update(context, context.getContentResolver(), MipubDbInfo.Msg.CONTENT_URI,
                values, where, null);

        return result;
    }
    
    private static boolean hasExtModel(SlideModel slide){
    	return slide != null && (slide.hasAudio() || slide.hasImage() || slide.hasVideo());
    }
    
    /**
     * Uses the same audio, image, video order as the graphic persister's mx_type, so the type and
     * the extension describe the same file; gives null for a null slide or one without media.
     */
    private static MediaModel getExtMediaModel(SlideModel slide){
    	MediaModel mediaModel = null;
    	if(slide != null){
			if(slide.hasAudio()){
				mediaModel = slide.getAudio();
			}else if(slide.hasImage()){
				mediaModel = slide.getImage();
			}else if(slide.hasVideo()){
				mediaModel = slide.getVideo();
			}
    	}
    	
    	return mediaModel;
    }

    /**
     * Returns null for a null slide, a slide without media, or a failed build. filelink and uri
     * both start as the media's uri; updateMxExtension may later replace filelink alone, and
     * buildAttachment drops uri before sending. body is the slide text or an empty string.
     */
    public static JSONObject buildMxExtension(SlideModel slide) {
    	JSONObject mxExtJsonObject = null;
    	if(slide != null && hasExtModel(slide)){
	    	MediaModel mediaModel = getExtMediaModel(slide);
			try {
				JSONObject typeRich = new JSONObject();
				typeRich.put("filelink"	 , mediaModel.getUri());
				typeRich.put("filesize"	 , mediaModel.getMediaSize());
				typeRich.put("filename"	 , getFileName(mediaModel.getUri()));
				typeRich.put("mime_type" , mediaModel.getContentType());
				typeRich.put("play_time" , mediaModel.getDuration());
				typeRich.put("uri" 		 , mediaModel.getUri());
				
				JSONArray richArray = new JSONArray();
				
				richArray.put(typeRich);
				
				mxExtJsonObject = new JSONObject();
				
				mxExtJsonObject.put("body", slide.hasText() ? slide.getText().getText() : "");
				mxExtJsonObject.put("rich", richArray);
				
			} catch (JSONException e) {
				Logger.e("MipubMessageLogicHelper","some errors happens when slideModel switch to mx_extension : ",e);
			}
    	}
    	return mxExtJsonObject;
    }

    /**
     * Text messages get an extension with only a body and no rich array.
     */
    public static JSONObject buildMxExtension(String body) {
        JSONObject mxExtJsonObject = null;
    	try {
			mxExtJsonObject = new JSONObject();
			mxExtJsonObject.put("body", body);
		} catch (JSONException e) {
			Logger.e("MipubMessageLogicHelper","some errors happens when string swith to mx_extension : ",e);
		}
		return mxExtJsonObject;
    }
    
    /**
     * Loads address, content, type and extension of row id and builds the packet from them; an
     * unknown id yields empty values and therefore a null message.
     */
    public static Message generateMessage(Context context,long id) {
        ContentValues values = getHmsContentValues(context, id);
        Message msg = generateMessage(values);
        return msg;
    }
    
    /**
     * Returns null unless an address is present. The packet id is a fresh one from MipubPersister,
     * not any stored mx_message_id. mx_type 0 gives a plain text message; any other value gives a
     * rich message whose attachment is the first rich entry of mx_extension.
     */
    public static Message generateMessage(ContentValues values) {
        Message msg = null;
        if (values != null && values.containsKey("address")) {
            String address = values.getAsString("address");
            String messageId = String.valueOf(MipubPersister.generateNewId(MipubApp.getApp()));
            String body = values.getAsString("mx_content");
            if (values.getAsInteger("mx_type").intValue() == 0) {
                msg = new PlainTextMessage(address, messageId, body);
            } else {
                String attachment = values.getAsString("mx_extension");
                msg = new RichMessage(address, messageId, body, buildAttachment(attachment));
            }
        }
        return msg;
    }
    
    /**
     * Passes the address, key, origin and type entries straight to the menu IQ factory; null
     * values give a null IQ.
     */
    public static IQ generateIQ(ContentValues values) {
         return values == null ? null : IQFactory.createMenuIQ( 
                                             values.getAsString("address"),
                                             values.getAsString("key"),
                                             values.getAsString("origin"),
                                             values.getAsString("type"));
    }
    
    /**
     * Returns the first rich entry as JSON text without its uri key, so an entry holding filelink,
     * filesize, filename, mime_type, play_time and uri comes back with only the first five; empty
     * input or a parse error gives null.
     */
    public static String buildAttachment(String mxExtension) {
        String filelink = null;
        if (!TextUtils.isEmpty(mxExtension)) {
            try {
                JSONObject mxJson = new JSONObject(mxExtension);
                JSONObject filelinkJson = mxJson.optJSONArray("rich").getJSONObject(0);
                filelinkJson.remove("uri");
                filelink = filelinkJson.toString();
            } catch (JSONException e) {
                Logger.d("MipubMessageLogicHelper", e.toString());
            }
        }
        return filelink;
    }

    /**
     * Reads back the uri kept in the first rich entry; an empty or unreadable extension gives an
     * empty uri.
     */
    public static Uri getFileUriFromMxExtension(String mxExtension) {
        String fileUri = "";
        if (!TextUtils.isEmpty(mxExtension)) {
            try {
                JSONObject mxJson = new JSONObject(mxExtension);
                fileUri = mxJson.optJSONArray("rich").getJSONObject(0).optString("uri");
            } catch (JSONException e) {
                Logger.d("MipubMessageLogicHelper", e.toString());
            }
        }
        return Uri.parse(fileUri);
    }
    
    /**
     * Types 4, 5 and 6 count as outgoing here.
     */
    public static boolean isOutgoingMessage(int type) {
        return type == 5 || type == 4
                || type == 6;
    }

    /**
     * A different set from isOutgoingMessage: only types 2 and 4.
     */
    public static boolean isOutMessage(int type) {
        return (type == 4 || type == 2);
    }
    
    /**
     * Read-modify-write of the stored extension: only the first rich entry's filelink changes, and
     * body and the other fields are kept. Ids of 0 or below and empty links are ignored, and a row
     * with no stored extension is left as it is.
     */
    public static void updateMxExtension(Context context, String filelink, long id) {
        if (id <= 0 || TextUtils.isEmpty(filelink)) {
            Logger.d("MipubMessageLogicHelper", "prepare to use empty fileLink update db");
            return;
        }

        ContentResolver cr = context.getContentResolver();
        String selection = "_id = " + id;
        try {
            JSONObject mxExtensionFromDB = getMxExtensionFromDB(cr, id);
            
            if(mxExtensionFromDB != null){
	            ContentValues values = new ContentValues(1);
	            JSONArray richArray = mxExtensionFromDB.optJSONArray("rich");
	            JSONObject filelinkJson = richArray.getJSONObject(0);
	            filelinkJson.put("filelink", filelink);
	            values.put("mx_extension", mxExtensionFromDB.toString());
	            cr.update(MipubDbInfo.Msg.CONTENT_URI, values, selection, null);
            }
        } catch (JSONException e) {
            Logger.e("MipubMessageLogicHelper", e.toString());
        }
    }

    /**
     * The stored id is what updateHmsTypeByMessageId later matches on.
     */
    public static void updateMessageId(Context context, long id, String messageId) {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues(1);
        values.put("mx_message_id", messageId);
        String selection = "_id = " + id;
        cr.update(MipubDbInfo.Msg.CONTENT_URI, values, selection, null);
    }

    /**
     * Returns null when the row is missing or its extension is empty, and throws when the stored
     * text is not valid JSON; the cursor is closed before parsing.
     */
    public static JSONObject getMxExtensionFromDB(ContentResolver cr, long id) throws JSONException {
        JSONObject mxjsonObj = null;

        String selection = "_id = " + id;
        Cursor cursor = cr.query(MipubDbInfo.Msg.CONTENT_URI, new String[] {
                "mx_extension"
        }, selection, null, null);
        
        String mxExtension = null;
        if (null != cursor && cursor.moveToFirst()) {
            mxExtension = cursor.getString(cursor.getColumnIndex("mx_extension"));
        }
        Tools.closeQuietly(cursor);
        
        if (!TextUtils.isEmpty(mxExtension)) {
            mxjsonObj = new JSONObject(mxExtension);
        }
        return mxjsonObj;
    }

    /**
     * Copies the four columns generateMessage needs from row id; with no such row the values stay
     * empty.
     */
    private static ContentValues getHmsContentValues(Context context, long id) {
        ContentResolver cr = context.getContentResolver();
        String selection = "_id = " + id;

        Cursor cursor = cr.query(MipubDbInfo.Msg.CONTENT_URI, null, selection, null, null);
        ContentValues values = new ContentValues();
        if (cursor != null && cursor.moveToFirst()) {
            values.put("address",
                    cursor.getString(cursor.getColumnIndex("address")));
            values.put("mx_content",
                    cursor.getString(cursor.getColumnIndex("mx_content")));
            values.put("mx_extension",
                    cursor.getString(cursor.getColumnIndex("mx_extension")));
            values.put("mx_type",
                    Integer.valueOf(cursor.getInt(cursor.getColumnIndex("mx_type"))));
        }
        Tools.closeQuietly(cursor);
        return values;
    }
    
    /**
     * Changes the type of every row carrying this message id.
     */
    public static void updateHmsTypeByMessageId(Context context, String messageId, int type) {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues(1);
        values.put("type", Integer.valueOf(type));
        String selection = "mx_message_id = ?";
        String[] selectionArgs = new String[] { messageId };
        cr.update(MipubDbInfo.Msg.CONTENT_URI, values, selection, selectionArgs);
    }

    public static String getFileName(Uri uri) {
        String fileName = null;
        if (uri != null) {
            fileName = uri.getLastPathSegment();
        }
        return fileName;
    }
    
    /**
     * Inserts a new type 3 row. A slideshow takes precedence over text, and with neither nothing
     * is inserted and null is returned.
     */
    public static Uri createHmsDraftMessage(Context context, String address, SlideshowModel slideShow, String message) {
    	MipubMessagePersister<?> messagePersister = null;
        if (slideShow != null) {
        	messagePersister = new MipubGraphicMessagePersister(context,address,slideShow , 3);
        } else if (!TextUtils.isEmpty(message)) {
        	messagePersister = new MipubGeneralMessagePersister(context,address,message , 3);
        }
        Uri uri = messagePersister != null ? messagePersister.persister() : null;
        return uri;
    }
    
    /**
     * Overwrites an existing draft row in place: the text path writes only snippet and mx_content,
     * while the slideshow path rebuilds all columns.
     */
    private static void updateHmsDraftMessage(Context context, Uri uri, String address, SlideshowModel slideShow, String message) {
    	if (slideShow != null) {
    		MipubGraphicMessagePersister messagePersister = new MipubGraphicMessagePersister(context,address , slideShow , 3);
    		messagePersister.update(uri);
        } else if (!TextUtils.isEmpty(message)) {
        	MipubGeneralMessagePersister messagePersister = new MipubGeneralMessagePersister(context,address , message , 3);
        	messagePersister.update(uri);
        }
    }
    
    /**
     * Creates the draft when preUri is null, otherwise updates it, and returns the row uri. The
     * DraftCache saving flag is raised for the duration and lowered in finally even if persisting
     * throws. When stopping with a conversation that has no messages, its thread id is cleared.
     * The draft state is set even when nothing was written.
     */
    public static Uri saveHmsDraftMessage(Context context ,Conversation conv ,SlideshowModel slideShow, String message,Uri preUri, boolean isStopping) {
        Uri uri = preUri;
        try {
            String address = conv.getMipubAddress();
            DraftCache.getInstance().setSavingDraft(true);
            if (uri == null) {
                uri = createHmsDraftMessage(context, address, slideShow, message);
            } else {
                updateHmsDraftMessage(context, uri, address, slideShow, message);
            }

            if (isStopping && conv.getMessageCount() == 0) {
                conv.clearThreadId();
            }
            conv.setDraftState(true);
        } finally {
            DraftCache.getInstance().setSavingDraft(false);
        }
        return uri;
    }
    
    
    /**
     * Deletes all type 3 rows of the conversation's thread in a Runnable handed to TaskManager
     * rather than on the calling thread; with no thread id nothing happens.
     */
    public static void asyncDeleteHmsDraft(Context context,Conversation conv) {
        long threadId = conv.getThreadId();
        if (threadId > 0) {
            final ContentResolver resolver = context.getContentResolver();
            final String where = "thread_id = " + threadId 
                    + " AND type = 3";
            TaskManager.execute(new Runnable() {
                @Override
                public void run() {
                    resolver.delete(MipubDbInfo.Msg.CONTENT_URI, where, null);
                }
            }, 1);
        }
    }
    
    /**
     * Parses the extension of the first type 3 row in the conversation's thread; no thread, no
     * row, empty text or invalid JSON gives null.
     */
    public static JSONObject getMxExtensionFromConv(Context context ,Conversation conversation) {
        JSONObject mxjsonObj = null;
        long threadId = conversation.getThreadId();
        if (threadId > 0) {
            String selection = "thread_id = " + threadId 
                                + " AND type = 3";
            String mx_content = getMxExtension(context, selection);
            if (!TextUtils.isEmpty(mx_content)) {
                try {
                    mxjsonObj = new JSONObject(mx_content);
                } catch (JSONException e) {
                    Logger.e("MipubMessageLogicHelper", e.toString());
                } 
            }
        }

        return mxjsonObj;
    }
    
    
    /**
     * Returns the extension of the first row matching selection, or null when none matches.
     */
    public static String getMxExtension(Context context ,String selection) {
        ContentResolver cr = context.getContentResolver();
        String[] proj = new String[] { "mx_extension" };
        Cursor cur = cr.query(MipubDbInfo.Msg.CONTENT_URI, proj, selection, null, null);
        String mx_content = null;
        if (cur != null && cur.moveToFirst()) {
            mx_content = cur.getString(cur.getColumnIndex("mx_extension"));
        }
        Tools.closeQuietly(cur);
        return mx_content;
    }

    /**
     * True only when exactly one row changed.
     */
    public static boolean moveToMessageBox(Context context, Uri uri,
            int msgBoxType, String where) {
        ContentValues values = new ContentValues();
        values.put("type", Integer.valueOf(msgBoxType));

        int update = SqliteWrapper.update(context, context.getContentResolver(), uri,
                values, where, null);
        return 1 == update;
    }
    
    /**
     * Returns 0 when the cursor is null or no row has this id.
     */
    public static int getHmsMessageType(Context context, long messageId) {
        ContentResolver resolver = context.getContentResolver();
        String[] projection = new String[] { "type" };
        String selection = "_id=?";
        String[] selectionArgs = new String[] { String.valueOf(messageId) };

        Cursor c = resolver.query(MipubDbInfo.Msg.CONTENT_URI, projection, 
                                  selection, selectionArgs, null);
        
        int res = 0; 
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    res = c.getInt(0);
                }
            } finally {
                Tools.closeQuietly(c);
            }
        }
        
        return res;
    }
}
