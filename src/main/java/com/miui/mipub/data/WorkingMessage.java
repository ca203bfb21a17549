/*
 * Holds the state of one message being composed and turns it into a saved draft or a send. Text
 * lives in mText and media in a SlideshowModel. Attachment changes go through setAttachment or
 * addHmsAttachment, which edit the slideshow, record an attachment type and then recompute the bit
 * flags in mMmsState through updateState. updateState tells the listener when those flags go from
 * empty to set or back. Drafts are read from a conversation's stored extension JSON, saved on a
 * background task and deleted on discard, so a Conversation must be set before saving, discarding
 * or sending.
 */
package com.miui.mipub.data;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.mipub.MipubApp;
import com.miui.mipub.base.TaskManager;
import com.miui.mipub.exception.ContentRestrictionException;
import com.miui.mipub.exception.ExceedMessageSizeException;
import com.miui.mipub.exception.MipubException;
import com.miui.mipub.exception.ResolutionException;
import com.miui.mipub.exception.UnsupportContentTypeException;
import com.miui.mipub.mixin.forward.MipubGraphicMessagePersister;
import com.miui.mipub.mixin.forward.MipubMessageLogicHelper;
import com.miui.mipub.mixin.forward.MipubSendTask;
import com.miui.mipub.model.ImageModel;
import com.miui.mipub.model.MediaModel;
import com.miui.mipub.model.SlideModel;
import com.miui.mipub.model.SlideshowModel;
import com.miui.mipub.model.TextModel;
import com.miui.mipub.ui.MessageUtils;
import com.miui.mipub.ui.SlideshowEditor;
import com.miui.mipub.util.Manager;
import com.miui.mipub.util.Logger;
import com.miui.mipub.utils.MipubImageManager;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import miui.os.Build;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains all state related to a message being edited by the user.
 */
public class WorkingMessage {
    private static final String TAG = "WorkingMessage";
    /**
     * Cached pool that runs every MipubSendTask, so several sends can be in flight at once.
     */
    private static final Executor sAsyncTaskExecutor = Executors.newCachedThreadPool();

    protected Activity mActivity;
    protected Uri mMessageUri;
    protected SlideshowModel mSlideshow;
    protected Conversation mConversation;
    protected CharSequence mSubject;
    protected CharSequence mText;
    protected int mAttachmentType;
    protected boolean mDiscarded = false;

    protected Context mContext;
    protected ContentResolver mContentResolver;
    protected MessageStatusListener mStatusListener;

    /**
     * Bit flags: 2 is set by setSubject, 4 follows hasAttachment, and 0x10 is the fake-draft flag
     * set by saveAsMms. Any non-zero value makes requiresMms true.
     */
    private int mMmsState;
    /**
     * Volatile because the flag is written by draft loading, saving and discard, and read by
     * loadFromConversation.
     */
    protected volatile boolean mHasHmsDraft;

    /**
     * When true, setAttachment deletes the old image first, changeMedia always clears the slide,
     * and saveDraft actually saves; otherwise saveDraft does nothing.
     */
    private boolean mIsSendingHmsMsg = false;

    /**
     * Callbacks through which the host screen learns about attachment, protocol and send events.
     * getHostedActivity supplies the Activity handed to send tasks.
     */
    public interface MessageStatusListener {
        void onAttachmentError(int error, Uri uri, boolean send);
        void onProtocolChanged(boolean hasMms);
        void onAttachmentChanged();
        void onPreMessageSent();
        void onMessageSent();

        Activity getHostedActivity();
    }

    public void setSendingMsgType(boolean isSending) {
        mIsSendingHmsMsg = isSending;
    }

    public boolean isSendingHms() {
        return mIsSendingHmsMsg;
    }

    public static WorkingMessage createEmpty(MessageStatusListener listener) {
        WorkingMessage newMessage = new WorkingMessage(listener);
        return newMessage;
    }

    /**
     * Correction call back when a media or a slideShow is set to display.
     * It may need to drop the attachment or change the attachment state.
     */
    private void correctAttachmentState(boolean notify) {
        int fileAttachNum = mSlideshow.sizeOfFilesAttach();
        int slideNum = mSlideshow.size();
        if ((fileAttachNum + slideNum) == 0) {
            removeAttachment(false);
        } else if ((fileAttachNum <= 1) && (slideNum <= 1)) {
            SlideModel model = mSlideshow.get(0);
            if (model.hasImage()) {
                mAttachmentType = 1;
            }
        } else {
            mAttachmentType = 5;
        }
        updateState(4, hasAttachment(), notify);
    }

    /**
     * Returns false and leaves the previous slideshow in place if the message cannot be loaded.
     */
    public boolean loadFromUri(Uri uri, boolean isForward) {
        Logger.d(TAG, "loadFromUri %s", uri.toString());
        try {
            mSlideshow = SlideshowModel.createFromMessageUri(mContext, uri);
        } catch (MipubException e) {
            Logger.e(TAG, "Couldn't load URI %s", uri.toString());
            return false;
        }
        // A forwarded message gets no URI, so a later save creates a new draft instead of
        // overwriting the source message. The model is also marked changed.
        if (isForward) {
            mMessageUri = null;
            mSlideshow.onModelChanged(null, true);
        } else {
            mMessageUri = uri;
        }
        // The text must be pulled out before the attachment state is corrected, because correction
        // can drop the slideshow.
        syncTextFromSlideshow();
        correctAttachmentState(false);
        return true;
    }

    /**
     * Falls back to a fresh empty message when the conversation has no thread or no stored draft.
     * The fallback is a new object, so the partly read one is thrown away.
     */
    public static WorkingMessage loadDraft(MessageStatusListener listener, Conversation conv) {
        WorkingMessage msg = new WorkingMessage(listener);
        if (!msg.loadFromConversation(conv)) {
            msg = createEmpty(listener);
        }
        return msg;
    }

    protected boolean loadFromConversation(Conversation conv) {
        if (conv.getThreadId() <= 0) {
            return false;
        } else {
            readDraftHmsMessage(conv);
            // Only a draft whose JSON parsed counts as loaded; readDraftHmsMessage sets
            // mHasHmsDraft.
            return mHasHmsDraft ? true : false;
        }
    }

    /**
     * Starts with empty text, no attachment and no state flags. The listener may be null, in which
     * case mActivity stays null.
     */
    public WorkingMessage(MessageStatusListener listener) {
        mContext = MipubApp.getApp();
        mContentResolver = mContext.getContentResolver();
        mStatusListener = listener;
        if (listener != null) {
            mActivity = listener.getHostedActivity();
        }
        mAttachmentType = 0;
        mText = "";
    }

    public void setText(CharSequence s) {
        mText = s;
    }

    public CharSequence getText() {
        return mText;
    }

    public boolean hasText() {
        if (mText == null) {
            return false;
        }

        final int length = mText.length();
        int trimmedStart = 0;
        int trimmedEnd = length;

        // skip blanks and 0xFFFF chars at both ends
        while (trimmedStart < length) {
            char c = mText.charAt(trimmedStart);
            if (c > ' ' && c != 0xFFFF) {
                break;
            }
            trimmedStart++;
        }
        // The end pointer stops at trimmedStart, so text made only of blanks ends with an empty
        // range.
        while (trimmedEnd > trimmedStart) {
            char c = mText.charAt(trimmedEnd - 1);
            if (c > ' ' && c != 0xFFFF) {
                break;
            }
            trimmedEnd--;
        }
        return trimmedEnd > trimmedStart;
    }

    /**
     * Forgets the slideshow and deletes any stored message on its own thread. The flag decides
     * both whether the protocol change is reported and whether onAttachmentChanged fires.
     */
    public void removeAttachment(boolean thumbnailDeleted) {
        mAttachmentType = 0;
        mSlideshow = null;
        if (mMessageUri != null) {
            asyncDelete(mMessageUri, null, null);
            mMessageUri = null;
        }
        updateState(4, false, thumbnailDeleted);
        if (mStatusListener != null && thumbnailDeleted) {
            mStatusListener.onAttachmentChanged();
        }
    }

    /**
     * Returns 0 on success, -1 for a general or content-restriction failure, -2 for a size
     * overflow, -3 for an unsupported type and -4 for a resolution failure.
     */
    public int setAttachment(int type, Uri dataUri, boolean append) {
        // Clearing the attachment of a slideshow drops all of its slides.
        if (type == 0
                && mAttachmentType == 5
                && mSlideshow != null && dataUri == null && !append) {
            SlideshowEditor slideShowEditor = new SlideshowEditor(mContext, mSlideshow);
            slideShowEditor.removeAllSlides();
        }
        int result = 0;
        ensureSlideshow();
        // Only one image is kept while sending, so the stored file of the image being replaced is
        // deleted before the slide changes.
        if (mIsSendingHmsMsg) {
            // only support one image now
            SlideModel slide = mSlideshow.get(0);
            if (slide != null && slide.hasImage()) {
                ImageModel imageModel = slide.getImage();
                final Uri uri = imageModel.getUri();
                if (uri != null) {
                    MipubImageManager.asyncDeleteImage(mContext, uri, null);
                }
            }
        }
        try {
            if (append) {
                appendMedia(type, dataUri);
            } else {
                changeMedia(type, dataUri);
            }
        } catch (MipubException e) {
            result = -1;
        } catch (UnsupportContentTypeException e) {
            result = -3;
        } catch (ExceedMessageSizeException e) {
            result = -2;
        } catch (ResolutionException e) {
            result = -4;
        } catch (ContentRestrictionException e) {
            result = -1;
        }
        if (result == 0) {
            // The type is recorded only on success; a failed change keeps the old type.
            mAttachmentType = type;
        } else {
            // A failed append removes the last slide so a half-built slide is not left behind.
            if (append && type != 4) {
                SlideshowEditor slideShowEditor = new SlideshowEditor(mContext, mSlideshow);
                slideShowEditor.removeSlide(mSlideshow.size() - 1);
            }
        }
        if (mStatusListener != null) {
            mStatusListener.onAttachmentChanged();
        }
        // Sets or clears flag 4 with notification before correctAttachmentState refines the type
        // without notification.
        updateState(4, hasAttachment(), true);
        correctAttachmentState(false);
        return result;
    }

    /**
     * True when the message has non-blank text, a non-blank subject, any attachment or slideshow,
     * or the fake-draft flag.
     */
    public boolean isWorthSaving() {
        if (hasText() || hasSubject(true) || hasAttachment() ||
                hasSlideshow() || isFakeMmsForDraft()) {
            return true;
        }
        return false;
    }

    public boolean isFakeMmsForDraft() {
        return ((mMmsState & 0x10) > 0 ? true : false);
    }

    private void ensureSlideshow() {
        if (mSlideshow != null) {
            return;
        }
        SlideshowModel slideshow = SlideshowModel.createNew(mContext);
        SlideModel slide = new SlideModel(slideshow);
        slideshow.add(slide);
        mSlideshow = slideshow;
    }

    /**
     * Checks the size growth of replacing the image of the given {@link SlideModel}.
     */
    private void checkMessageSize(SlideModel slide, MediaModel media) {
        MediaModel old = null;
        if (slide.hasImage()) {
            old = slide.getImage();
        }
        if (old != null) {
            int growth = (media.getMediaResizable() ? 0 : media.getMediaSize())
                    - (old.getMediaResizable() ? 0 : old.getMediaSize());
            // only count in message remaining size when growth is greater than 0.
            if (growth > 0) {
                mSlideshow.checkMessageSize(growth);
            }
        }
    }

    /**
     * Drops all file attachments and replaces the first slide's image. Only type 1 passes the
     * check, and the new ImageModel is sized to the layout's image region.
     */
    private void changeMedia(int type, Uri uri) throws MipubException {
        mSlideshow.removeAllAttachFiles();
        SlideModel slide = mSlideshow.get(0);
        if (slide == null) {
            Logger.w(TAG, "changeMedia: no slides!");
            return;
        }
        if (type != 1) {
            throw new IllegalArgumentException("changeMedia type=" + type + ", uri=" + uri);
        }
        MediaModel media = new ImageModel(mContext, uri, mSlideshow.getLayout().getImageRegion());
        // The size is checked before the old image is removed, so an overflow leaves the slide
        // untouched.
        checkMessageSize(slide, media);

        // Change the attachment to a new type. Then append the refer media
        if (!Build.IS_CM_CUSTOMIZATION_TEST
                || type == 2
                || mIsSendingHmsMsg) {
            // if we are just adding extension, make sure we remove existing media.
            // if we are dealing with an HMS mix-in message, make sure we remove
            // existing media
            slide.removeImage();
            mAttachmentType = 0;
        } else {
            if (type == 1) {
                slide.removeImage();
            }
        }

        if (type != 0) {
            slide.add(media);
        }
    }

    /**
     * Reuses the single slide while it holds no audio, video or image; otherwise the editor adds a
     * slide and the image goes on the last one. If the editor refuses to add a slide, the method
     * returns with nothing added and no error.
     */
    private void appendMedia(int type, Uri uri) throws MipubException {
        if (type == 0) {
            return;
        }

        // Reuse the only slide while it holds no media, otherwise add a new slide.
        boolean addNewSlide = true;
        if (mSlideshow.size() != 1 || mSlideshow.get(0).hasAudio() ||
                mSlideshow.get(0).hasVideo() || mSlideshow.get(0).hasImage()) {
            addNewSlide = true;
        } else {
            addNewSlide = false;
        }
        if (addNewSlide) {
            SlideshowEditor slideShowEditor = new SlideshowEditor(mContext, mSlideshow);
            if (!slideShowEditor.addNewSlide()) {
                return;
            }
        }
        SlideModel slide = mSlideshow.get(mSlideshow.size() - 1);
        if (type != 1) {
            throw new IllegalArgumentException("changeMedia type=" + type + ", uri=" + uri);
        }
        MediaModel media = new ImageModel(mContext, uri, mSlideshow.getLayout().getImageRegion());
        slide.add(media);
    }

    /**
     * Any type from 1 to 31 counts as an attachment; 0 means none.
     */
    public boolean hasAttachment() {
        return (mAttachmentType < 32
                && mAttachmentType > 0) ? true : false;
    }

    public SlideshowModel getSlideshow() {
        return mSlideshow;
    }

    public boolean hasSlideshow() {
        return (mAttachmentType == 5);
    }

    /**
     * A null subject clears flag 2. A non-null one sets it even if blank, which hasSubject(true)
     * filters out.
     */
    public void setSubject(CharSequence s, boolean notify) {
        mSubject = s;
        updateState(2, s != null, notify);
    }

    public boolean hasSubject(boolean checkEmpty) {
        boolean hasSubject = (mMmsState & 2) != 0;
        if (checkEmpty && hasSubject && (mSubject == null
                || TextUtils.getTrimmedLength(mSubject) <= 0)) {
            hasSubject = false;
        }
        return hasSubject;
    }

    /**
     * Copies mText as UTF-8 into a fresh TextModel on the single slide. A slideshow with several
     * slides is left without the text.
     */
    private void syncTextToSlideshow() {
        if (mSlideshow == null || mSlideshow.size() != 1) {
            return;
        }
        SlideModel slide = mSlideshow.get(0);
        byte[] data = MessageUtils.charSequence2Byte(mText, "utf-8");
        TextModel text = new TextModel(mContext, "text/plain", "text_0.txt",
                106, data, mSlideshow.getLayout().getTextRegion());
        slide.add(text);
    }

    /**
     * Used after loading so that mText shows the single slide's text; it is left unchanged when
     * that slide has none.
     */
    private void syncTextFromSlideshow() {
        if (mSlideshow == null || mSlideshow.size() != 1) {
            return;
        }
        SlideModel slide = mSlideshow.get(0);
        if (slide != null && slide.hasText()) {
            mText = slide.getText().getText();
        }
    }

    private void removeSubjectIfEmpty(boolean notify) {
        if (!hasSubject(true)) {
            setSubject(null, notify);
        }
    }

    /**
     * Copies text into the slideshow only when a state flag is set, creating a one-slide slideshow
     * if needed.
     */
    private void prepareForSave(boolean notify) {
        if (requiresMms()) {
            ensureSlideshow();
            syncTextToSlideshow();
        }
    }

    public void removeFakeMmsForDraft() {
        updateState(16, false, false);
    }

    /**
     * Returns null without saving once the message is discarded. The fake-draft flag is set first
     * so the message counts as worth saving. The draft is created if there is no message URI yet
     * and updated in place otherwise. The finally block clears the cache's saving flag even if
     * persisting throws.
     */
    public Uri saveAsMms(boolean notify) {
        if (mDiscarded) {
            Logger.w(TAG, "saveAsMms mDiscarded: true mConversation: returning NULL uri and bailing");
            return null;
        }
        updateState(16, true, notify);
        Uri resultUri = null;
        try {
            Manager.getInstance().setUpdating(true);
            mConversation.ensureThreadId();
            mConversation.setDraftState(true);

            if (mMessageUri == null) {
                mMessageUri = MipubMessageLogicHelper.createHmsDraftMessage(mContext,
                        mConversation.getMipubAddress(), mSlideshow, null);
            } else {
                // update the mms
                MipubGraphicMessagePersister hmsPersister =
                        new MipubGraphicMessagePersister(mContext, mConversation.getMipubAddress(),
                                mSlideshow, 4);
                hmsPersister.update(mMessageUri);
            }
            mHasHmsDraft = true;
        } finally {
            Manager.getInstance().setUpdating(false);
            resultUri = mMessageUri;
        }
        return resultUri;
    }

    /**
     * Throws without a conversation, and saves nothing unless an HMS message is being composed.
     * The draft flags are set at once, before the background save finishes.
     */
    public void saveDraft(boolean isStopping) {
        if (mDiscarded) {
            Logger.w(TAG, "saveDraft mDiscarded: true mConversation: skipping saving draft and bailing");
            return;
        }
        if (mConversation == null) {
            throw new IllegalStateException("saveDraft() called with no conversation");
        }
        if (mIsSendingHmsMsg) {
            prepareForSave(true /* notify */);
            asyncSaveHmsDraft(isStopping);
            mHasHmsDraft = true;
            mConversation.setDraftState(true);
        }
    }

    /**
     * Synchronized and returns early if already discarded, so the stored draft is deleted at most
     * once until unDiscard. When no draft was recorded, only the flag changes.
     */
    public synchronized void discard() {
        Logger.d(TAG, "[WorkingMessage] discard");
        if (mDiscarded) {
            return;
        }
        mDiscarded = true;
        if (mHasHmsDraft) {
            MipubMessageLogicHelper.asyncDeleteHmsDraft(mContext, mConversation);
            clearConversation(mConversation, true);
            mHasHmsDraft = false;
        }
    }

    public void unDiscard() {
        mDiscarded = false;
    }

    public boolean isDiscarded() {
        return mDiscarded;
    }

    public void setConversation(Conversation conv) {
        mConversation = conv;
    }

    public boolean requiresMms() {
        return (mMmsState > 0);
    }

    /**
     * Sets or clears the given bits. If clearing leaves only the fake-draft bit after other bits
     * had been set, everything is cleared. For example, 0x14 with bit 4 cleared becomes 0. Going
     * from 0 to 0x10 keeps 0x10, and with notify it reports onProtocolChanged(true).
     */
    protected void updateState(int state, boolean on, boolean notify) {
        int oldState = mMmsState;
        if (on) {
            mMmsState |= state;
        } else {
            mMmsState &= ~state;
        }
        // Once all other state is cleared, the fake draft flag alone is dropped too.
        if ((mMmsState == 0x10) &&
                ((oldState & ~0x10) > 0)) {
               mMmsState = 0;
        }
        if (notify) {
            if (oldState == 0 && mMmsState != 0 && mStatusListener != null) {
                mStatusListener.onProtocolChanged(true);
            } else if (oldState != 0 && mMmsState == 0 && mStatusListener != null) {
                mStatusListener.onProtocolChanged(false);
            }
        }
    }

    /**
     * Drops a blank subject and syncs text into any slideshow first. A message with a slideshow is
     * sent as media with its URI, and one without is sent as plain text.
     */
    public void sendHmsMessage() {
        removeSubjectIfEmpty(true);
        prepareForSave(true);
        MipubSendTask runningTask;
        if (mSlideshow != null) {
            runningTask = new MipubSendTask(mActivity, mConversation, mMessageUri, mSlideshow,
                    mStatusListener);
        } else {
            runningTask = new MipubSendTask(mActivity, mConversation, mText.toString(),
                    mStatusListener);
        }
        runningTask.executeOnExecutor(sAsyncTaskExecutor);
    }

    public void send() {
        sendHmsMessage();
    }

    /**
     * The thread id is cleared only when asked and the conversation has no messages; the draft
     * state is always cleared.
     */
    public void clearConversation(Conversation conv, boolean resetThreadId) {
        if (resetThreadId && conv.getMessageCount() == 0) {
            // No actual messages are associated with this thread, so clear the thread id.
            Logger.d(TAG, "clearConversation calling clearThreadId");
            conv.clearThreadId();
        }
        conv.setDraftState(false);
    }

    /**
     * Runs the content-provider delete on a new thread, so callers never wait for it and never see
     * a result.
     */
    private void asyncDelete(final Uri uri, final String selection,
            final String[] selectionArgs) {

        new Thread(new Runnable(){
            @Override
            public void run() {
                SqliteWrapper.delete(mContext, mContentResolver,
                        uri, selection, selectionArgs);
            }
        }).start();
    }

    /**
     * The saved draft's URI is written back from the background task, so mMessageUri changes later
     * than the call returns.
     */
    private void asyncSaveHmsDraft(final boolean isStopping) {
        TaskManager.execute(new Runnable() {
            public void run() {
                mMessageUri = MipubMessageLogicHelper.saveHmsDraftMessage(mContext, mConversation,
                        mSlideshow, mText.toString(), mMessageUri, isStopping);
            }
        }, 1);
    }

    /**
     * Only the first rich entry's "uri" is used, and always as an image attachment.
     */
    private void createNewSlideShowByMxExtension(JSONObject slide) {
        Uri attachUri = Uri.parse(slide.optString("uri"));
        if (attachUri != null) {
            addHmsAttachment(1, attachUri);
        }
    }

    /**
     * Works like setAttachment without appending, the HMS image cleanup or the rollback, and it
     * never notifies about protocol changes.
     */
    private int addHmsAttachment(int type, Uri uri) {
        int result = 0;
        if (type == 0
                && mAttachmentType == 5
                && mSlideshow != null && uri == null) {
            SlideshowEditor slideShowEditor = new SlideshowEditor(mContext, mSlideshow);
            slideShowEditor.removeAllSlides();
        }
        ensureSlideshow();
        try {
            changeMedia(type, uri);
        } catch (MipubException e) {
            result = -1;
        } catch (UnsupportContentTypeException e) {
            result = -3;
        } catch (ExceedMessageSizeException e) {
            result = -2;
        } catch (ResolutionException e) {
            result = -4;
        } catch (ContentRestrictionException e) {
            result = -1;
        }
        if (result == 0){
            mAttachmentType = type;
        }
        if (mStatusListener != null) {
            mStatusListener.onAttachmentChanged();
        }
        updateState(4, hasAttachment(), false);
        correctAttachmentState(false);
        return result;
    }

    /**
     * Reads "body" as the text and, when "rich" is present, rebuilds the image from its first
     * entry before copying the text onto that slide. A JSON error leaves mHasHmsDraft unset, so
     * loading falls back to an empty message.
     */
    private void readDraftHmsMessage(Conversation conv) {
        if (conv.getThreadId() > 0 && conv.hasDraft()) {
            mText = "";
            JSONObject object = MipubMessageLogicHelper.getMxExtensionFromConv(mContext, conv);
            if (object != null) {
                try {
                    mText = object.getString("body");
                    if (!object.isNull("rich")) {
                        JSONArray slides = object.getJSONArray("rich");
                        createNewSlideShowByMxExtension(slides.getJSONObject(0));
                        syncTextToSlideshow();
                    }
                    mHasHmsDraft = true;
                } catch (JSONException e) {
                    Logger.d(TAG, e);
                }
                // A conversation that held only this draft gets its thread id cleared.
                if (mHasHmsDraft && conv.getMessageCount() == 0) {
                    clearConversation(conv, true);
                }
            }
            // The stored draft is deleted once read, whether or not parsing worked; it comes back
            // only when the message is saved again.
            MipubMessageLogicHelper.asyncDeleteHmsDraft(mContext, conv);
        } else {
            mText = "";
        }
    }
}
