/*
 * Sends a message in the background. If the first attachment holds an image, video or audio, the
 * message is stored through GraphicMessagePersister and handed to MipubRichMessageSenderService.
 * Anything else is stored through TextMessagePersister and handed to MipubSenderService. The
 * listener gets onMessageStateChanged before the work, onAttachmentReady on a size or validation
 * error, and onMessageLoaded on the UI thread once a rich message is queued. Either way the
 * conversation's draft state is cleared at the end.
 */
package com.miui.mipub.mixin.forward;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;

import com.miui.mipub.MipubApp;
import com.miui.mipub.data.Conversation;
import com.miui.mipub.data.MessageEventListener;
import com.miui.mipub.exception.ExceedMessageSizeException;
import com.miui.mipub.exception.MipubException;
import com.miui.mipub.model.AttachmentItem;
import com.miui.mipub.model.AttachmentList;
import com.miui.mipub.util.Logger;

public final class SendMessageTask extends AsyncTask<Void, Void, Void> {
    private Activity mActivity;
    private AttachmentList parts;
    private MessageEventListener callback;
    private Conversation session;
    private String text;
    private Uri contentUri;
    /**
     * Set only by the media path once the send is queued; the text path never sets it, so
     * onMessageLoaded is not called for text.
     */
    private boolean sent;

    public SendMessageTask(Activity activity, Conversation session, Uri contentUri,
            AttachmentList parts, MessageEventListener callback) {
        this.session = session;
        mActivity = activity;
        this.contentUri = contentUri;
        this.parts = parts;
        this.callback = callback;
        // The first item's text is kept so that, if it holds no media, the message goes out as
        // plain text.
        if (this.parts != null && this.parts.size() > 0) {
            AttachmentItem data = this.parts.get(0);
            if (data.hasText()) {
                text = data.getTextItem().getText();
            }
        }
    }

    /**
     * This constructor leaves parts and contentUri null, so containsMedia returns false and
     * doInBackground sends the text.
     */
    public SendMessageTask(Activity activity, Conversation session, String text,
            MessageEventListener callback) {
        this.session = session;
        mActivity = activity;
        this.text = text;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (sent) {
            callback.onMessageLoaded();
        }
    }

    @Override
    protected void onPreExecute() {
        callback.onMessageStateChanged();
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (containsMedia()) {
            sendMms(session, contentUri, parts);
        } else {
            sendText(session, text);
        }
        session.setDraftState(false);
        return null;
    }

    /**
     * True only when parts has a first item holding an image, video or audio. A first item with
     * only text goes to sendText.
     */
    private boolean containsMedia() {
        boolean containsMedia = false;
        if (parts != null && !parts.isEmpty()) {
            containsMedia = true;
        }
        if (containsMedia) {
            AttachmentItem data = parts.get(0);
            if (data.hasImage() || data.hasVideo() || data.hasAudio()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private void sendMms(Conversation session, Uri contentUri, AttachmentList parts) {
        // The address is what the persister resolves the thread from.
        session.ensureThreadId();
        String address = session.getAddress();

        GraphicMessagePersister persister = new GraphicMessagePersister(MipubApp.getAppContext(),
                address, parts, 4);
        // A given contentUri means the row already exists and is updated in place; otherwise a new
        // row is inserted.
        Uri mmsUri = contentUri;
        if (mmsUri == null) {
            mmsUri = persister.persist();
        } else {
            persister.updateUri(mmsUri);
        }
        if (mmsUri == null) {
            Logger.warn("MipubSendTask", "mmsUri is null");
        } else {
            int errorCode = 0;
            try {
                // ExceedMessageSizeException maps to -2 and any other MipubException to -1. Either
                // code is reported through onAttachmentReady, and nothing is sent.
                parts.validateSize(mmsUri);
            } catch (ExceedMessageSizeException ex) {
                errorCode = -2;
            } catch (MipubException ex) {
                errorCode = -1;
            }
            if (errorCode != 0) {
                callback.onAttachmentReady(errorCode, mmsUri, true);
            } else {
                String extension = persister.getValues().getAsString("mx_extension");
                // The image uri is read back from the mx_extension JSON that fillContent put into
                // the persister's values.
                Uri uri = MipubMessageHelper.parseRichUri(extension);
                // The row id is the last path segment of the row uri; for example, a uri ending in
                // /42 gives id 42.
                long id = Long.parseLong(mmsUri.getLastPathSegment());
                MipubRichMessageSenderService.sendImageMessage(mActivity, id, uri.toString());
                sent = true;
            }
        }
    }

    private void sendText(Conversation session, String text) {
        session.ensureThreadId();
        String address = session.getAddress();

        TextMessagePersister persister = new TextMessagePersister(MipubApp.getAppContext(), address,
                text, 4);

        Uri resultUri = persister.persist();

        if (resultUri != null) {
            ContentValues values = persister.getValues();
            long id = Long.parseLong(resultUri.getLastPathSegment());
            // The filled values and the new row id are handed to MipubSenderService to send the
            // stored text.
            MipubSenderService.sendValues(MipubApp.getAppContext(), values, id);
        }
    }
}
