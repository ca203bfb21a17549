/*
 * Sends one outgoing message on a background thread, choosing between a rich path and a plain text
 * path. The constructor that takes a slideshow copies the first slide's text into mMsgText, so a
 * slideshow whose first slide has no audio, image or video is sent as plain text. onPreExecute
 * notifies the listener. doInBackground stores the message, hands it to a sender service and then
 * clears the conversation's draft state. onPostExecute reports success only when mWasSent was set
 * on the background thread.
 */
package com.miui.mipub.mixin.forward;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;

import com.miui.mipub.MipubApp;
import com.miui.mipub.data.Conversation;
import com.miui.mipub.data.WorkingMessage;
import com.miui.mipub.exception.ExceedMessageSizeException;
import com.miui.mipub.exception.MipubException;
import com.miui.mipub.model.SlideModel;
import com.miui.mipub.model.SlideshowModel;
import com.miui.mipub.util.Logger;

/** Persists and sends a message off the UI thread */
public final class MipubSendTask extends AsyncTask<Void, Void, Void> {
    private Conversation mConv;

    private Activity mActivity;

    /**
     * Existing message row to update on the rich path; when it is null, a new row is stored
     * instead.
     */
    private Uri mMesssageUri;

    /**
     * Written on the background thread and read in onPostExecute; only sendRichHms sets it, after
     * the upload service has been started.
     */
    private boolean mWasSent;

    private WorkingMessage.MessageStatusListener mStatusListener;

    private SlideshowModel mSlideshow;

    private String mMsgText;

    public MipubSendTask(Activity activity, Conversation conv, Uri msg,
            SlideshowModel slideshow, WorkingMessage.MessageStatusListener listener) {
        mConv = conv;
        mActivity = activity;
        mMesssageUri = msg;
        mSlideshow = slideshow;
        mStatusListener = listener;
        // Only the first slide is consulted; an empty slideshow leaves mMsgText null.
        if (mSlideshow != null && mSlideshow.size() > 0) {
            SlideModel sm = mSlideshow.get(0);
            if (sm.hasText()) {
                mMsgText = sm.getText().getText();
            }
        }
    }

    /**
     * Text-only constructor: mSlideshow stays null, so isRichHms returns false and doInBackground
     * takes the text path.
     */
    public MipubSendTask(Activity activity, Conversation conv, String msg, WorkingMessage.MessageStatusListener listener) {
        mConv = conv;
        mActivity = activity;
        mMsgText = msg;
        mStatusListener = listener;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (mWasSent) {
            mStatusListener.onMessageSent();
        }
    }

    @Override
    protected void onPreExecute() {
        mStatusListener.onPreMessageSent();
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (isRichHms()) {
            sendRichHms(mConv, mMesssageUri, mSlideshow);
        } else {
            sendTextHms(mConv, mMsgText);
        }
        mConv.setDraftState(false);
        return null;
    }

    /**
     * A message counts as rich when its first slide carries audio, image or video; a text-only
     * slide, a null slideshow and an empty slideshow all give false.
     */
    private boolean isRichHms() {
        boolean hasSlideModel = mSlideshow != null && !mSlideshow.isEmpty();
        boolean isRichHms = false;
        if (hasSlideModel) {
            SlideModel sm = mSlideshow.get(0);
            isRichHms = sm.hasAudio() || sm.hasImage() || sm.hasVideo();
        }
        return isRichHms;
    }

    private void sendRichHms(Conversation conv, Uri msgUri, SlideshowModel slideshow) {
        conv.ensureThreadId();
        String destination = conv.getMipubAddress();
        MipubGraphicMessagePersister persister = new MipubGraphicMessagePersister(MipubApp.getApp(),
                destination, slideshow, 4);
        // A new row is inserted when no uri was given, otherwise the existing row is rewritten
        // from the slideshow; a null uri after this ends the send with only a warning.
        if (msgUri == null) {
            msgUri = persister.persister();
        } else {
            persister.update(msgUri);
        }
        if (msgUri == null) {
            Logger.w("MipubSendTask", "mmsUri is null");
            return;
        }
        // finalResize may reject the attachment: an oversized message maps to -2 and any other
        // MipubException to -1, and either code goes to onAttachmentError with the message uri
        // instead of being sent.
        int error = 0;
        try {
            slideshow.finalResize(msgUri);
        } catch (ExceedMessageSizeException e) {
            error = -2;
        } catch (MipubException e) {
            error = -1;
        }
        if (error != 0) {
            mStatusListener.onAttachmentError(error, msgUri, true);
            return;
        }
        // The file to upload comes from the mx_extension value the persister stored, and the
        // message id is the uri's last path segment, e.g. a uri ending in /17 gives 17.
        Uri fileUri = MipubMessageLogicHelper.getFileUriFromMxExtension(persister.getContentValues().getAsString(
                "mx_extension"));
        long msgId = Long.valueOf(msgUri.getLastPathSegment());
        MipubRichMessageSenderService.sendImageMessage(mActivity, msgId, fileUri.toString());
        mWasSent = true;
    }

    private void sendTextHms(Conversation conv, String msgText) {
        conv.ensureThreadId();
        String recipient = conv.getMipubAddress();
        // create general HMS
        MipubGeneralMessagePersister persister = new MipubGeneralMessagePersister(MipubApp.getApp(),
                recipient, msgText, 4);
        // Nothing is sent when storing returns null; otherwise the stored content values and the
        // new row id go to MipubSenderService.
        Uri hmsUri = persister.persister();
        if (hmsUri != null) {
            ContentValues mxValues = persister.getContentValues();
            MipubSenderService.sendMessage(MipubApp.getApp(), mxValues,
                    Long.valueOf(hmsUri.getLastPathSegment()).longValue());
            mWasSent = true;
        }
    }
}
