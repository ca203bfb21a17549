/*
 * Holds the state of one message being composed and turns it into a saved draft or a send. Text
 * lives in mText and media in an AttachmentList. Attachment changes go through setAttachment,
 * which edits the list and records an attachment type. Drafts are read from a conversation's
 * stored extension JSON, saved on a background task and deleted on discard, so a Conversation must
 * be set before saving, discarding or sending.
 */
package com.miui.mipub.data;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.mipub.MipubApp;
import com.miui.mipub.MipubConfig;
import com.miui.mipub.mixin.forward.MipubMessageHelper;
import com.miui.mipub.mixin.forward.SendMessageTask;
import com.miui.mipub.model.AttachmentItem;
import com.miui.mipub.model.AttachmentList;
import com.miui.mipub.model.MediaModel;
import com.miui.mipub.model.TextItem;
import com.miui.mipub.task.TaskManager;
import com.miui.mipub.util.Logger;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains all state related to a message being edited by the user.
 */
public class AttachmentInfo {
    private static final String TAG = "AttachmentInfo";
    /**
     * Cached pool that runs every SendMessageTask, so several sends can be in flight at once.
     */
    private static final Executor sAsyncTaskExecutor = Executors.newCachedThreadPool();

    protected Activity mActivity;
    protected Uri mMessageUri;
    protected AttachmentList mAttachments;
    protected Conversation mConversation;
    protected CharSequence mText;
    protected int mAttachmentType;
    protected boolean mDiscarded = false;

    protected Context mContext;
    protected ContentResolver mContentResolver;
    protected MessageEventListener mStatusListener;

    /**
     * Volatile because the flag is written by draft loading, saving and discard, and read by
     * loadFromConversation.
     */
    protected volatile boolean mHasHmsDraft;

    /**
     * When true, saveDraft actually saves; otherwise saveDraft does nothing.
     */
    private boolean mActive = false;
    private boolean mDraftSaved;
    private boolean mSent;
    private boolean mLoading;
    /** A picture too large to attach, waiting for its smaller copy. */
    private MediaModel mOversizedImage;

    public void setActive(boolean active) {
        mActive = active;
    }

    public static AttachmentInfo create(MessageEventListener listener) {
        return new AttachmentInfo(listener);
    }

    /**
     * Falls back to a fresh empty message when the conversation has no thread or no stored draft.
     * The fallback is a new object, so the partly read one is thrown away.
     */
    public static AttachmentInfo create(MessageEventListener listener, Conversation conv) {
        AttachmentInfo msg = new AttachmentInfo(listener);
        if (!msg.loadFromConversation(conv)) {
            msg = create(listener);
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
            return mHasHmsDraft;
        }
    }

    /**
     * Starts with empty text and no attachment. The listener may be null, in which case
     * mActivity stays null.
     */
    public AttachmentInfo(MessageEventListener listener) {
        mContext = MipubApp.getAppContext();
        mContentResolver = mContext.getContentResolver();
        mStatusListener = listener;
        if (listener != null) {
            mActivity = listener.getActivity();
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
     * Forgets the attachment. The flag decides whether onAttachmentRemoved fires.
     */
    public void removeAttachment(boolean thumbnailDeleted) {
        mAttachmentType = 0;
        mAttachments = null;
        if (mStatusListener != null && thumbnailDeleted) {
            mStatusListener.onAttachmentRemoved();
            mStatusListener.onMessageLoaded();
        }
    }

    /**
     * Only one picture is kept: type 1 puts the picture at dataUri in place of any earlier one.
     * Returns 0 on success, -1 when the uri cannot be read, -2 when the picture is larger than the
     * limit and -3 for a type that is not a picture.
     */
    public int setAttachment(int type, Uri dataUri, boolean append) {
        int result = 0;
        if (type != 1 || dataUri == null) {
            result = -3;
        } else {
            String contentType = mContentResolver.getType(dataUri);
            if (contentType == null) {
                contentType = "image/jpeg";
            }
            MediaModel media = new MediaModel(mContext, "img", contentType, dataUri.getLastPathSegment(), dataUri);
            if (!contentType.startsWith("image/")) {
                result = -3;
            } else if (media.getMediaSize() <= 0) {
                result = -1;
            } else if (media.getMediaSize() > MipubConfig.getMaxImageSize()) {
                mOversizedImage = media;
                result = -2;
            } else {
                mOversizedImage = null;
                mAttachments = new AttachmentList();
                mAttachments.add(new AttachmentItem(null, media));
                // The type is recorded only on success; a failed change keeps the old type.
                mAttachmentType = type;
            }
        }
        if (mStatusListener != null) {
            mStatusListener.onMessageLoaded();
        }
        return result;
    }

    public int setAttachment(Uri dataUri, boolean append) {
        return setAttachment(1, dataUri, append);
    }

    /**
     * True when the message has non-blank text or any attachment.
     */
    public boolean hasContent() {
        return hasText() || hasAttachment();
    }

    /**
     * Any type from 1 to 31 counts as an attachment; 0 means none.
     */
    public boolean hasAttachment() {
        return mAttachmentType < 32
                && mAttachmentType > 0;
    }

    public boolean hasAttachmentFlag() {
        return hasAttachment();
    }

    public boolean isAvailable() {
        return mAttachments != null && !mAttachments.isEmpty();
    }

    public AttachmentList getAttachments() {
        return mAttachments;
    }

    public AttachmentList getAttachmentList() {
        return mAttachments;
    }

    /**
     * The attached picture; with includeOversized, else the picture waiting to be made smaller.
     */
    public MediaModel getImageItem(boolean includeOversized) {
        MediaModel image = mAttachments == null ? null : mAttachments.get(0).getImage();
        return image == null && includeOversized ? mOversizedImage : image;
    }

    public boolean hasSlideshow() {
        return (mAttachmentType == 5);
    }

    public boolean isSlideshow() {
        return hasSlideshow();
    }

    /** The text is always shown in the editor. */
    public boolean isTextHidden() {
        return false;
    }

    /** The editor keeps its hint. */
    public boolean shouldClearHint() {
        return false;
    }

    public void setSent(boolean sent) {
        mSent = sent;
    }

    public boolean isDraftSaved() {
        return mDraftSaved;
    }

    public void setDraftSaved(boolean saved) {
        mDraftSaved = saved;
    }

    public void setLoading(boolean loading) {
        mLoading = loading;
    }

    public boolean isDownloading() {
        return mLoading;
    }

    /** An attachment still loading is a change not yet shown. */
    public boolean hasPendingChange() {
        return mLoading;
    }

    public void applyPendingChange() {
        mLoading = false;
        if (mStatusListener != null) {
            mStatusListener.onMessageLoaded();
        }
    }

    /**
     * Throws without a conversation, and saves nothing unless the message is active. The draft
     * flags are set at once, before the background save finishes.
     */
    public void saveDraft(boolean isStopping) {
        if (mDiscarded) {
            Logger.w(TAG, "saveDraft mDiscarded: true mConversation: skipping saving draft and bailing");
            return;
        }
        if (mConversation == null) {
            throw new IllegalStateException("saveDraft() called with no conversation");
        }
        if (mActive) {
            asyncSaveHmsDraft();
            mHasHmsDraft = true;
            mDraftSaved = true;
            mConversation.setDraftState(true);
        }
    }

    /**
     * Synchronized and returns early if already discarded, so the stored draft is deleted at most
     * once until resetDiscarded. When no draft was recorded, only the flag changes.
     */
    public synchronized void discard() {
        Logger.d(TAG, "[AttachmentInfo] discard");
        if (mDiscarded) {
            return;
        }
        mDiscarded = true;
        if (mHasHmsDraft) {
            MipubMessageHelper.deleteThreadMessages(mContext, mConversation);
            clearConversation(mConversation, true);
            mHasHmsDraft = false;
        }
    }

    public void resetDiscarded() {
        mDiscarded = false;
    }

    public boolean isDiscarded() {
        return mDiscarded;
    }

    public void bindConversation(Conversation conv) {
        mConversation = conv;
    }

    /**
     * A message with an attachment is sent as media with its URI, and one without is sent as
     * plain text. A draft of the message is deleted first.
     */
    public void send() {
        if (mHasHmsDraft) {
            MipubMessageHelper.deleteThreadMessages(mContext, mConversation);
            mHasHmsDraft = false;
            mMessageUri = null;
        }
        SendMessageTask runningTask;
        if (mAttachments != null) {
            if (hasText()) {
                AttachmentList parts = new AttachmentList();
                parts.add(new AttachmentItem(new TextItem(mText.toString()), mAttachments.get(0).getMediaModel()));
                mAttachments = parts;
            }
            runningTask = new SendMessageTask(mActivity, mConversation, mMessageUri, mAttachments,
                    mStatusListener);
        } else {
            runningTask = new SendMessageTask(mActivity, mConversation, mText.toString(),
                    mStatusListener);
        }
        runningTask.executeOnExecutor(sAsyncTaskExecutor);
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
     * The saved draft's URI is written back from the background task, so mMessageUri changes later
     * than the call returns.
     */
    private void asyncSaveHmsDraft() {
        final String text = mText.toString();
        final AttachmentList attachments = mAttachments;
        TaskManager.execute(new Runnable() {
            public void run() {
                mMessageUri = MipubMessageHelper.persistMessage(mContext, mConversation,
                        attachments, text, mMessageUri, false);
            }
        }, TaskManager.TASK_LEVEL_HIGH);
    }

    /**
     * Reads "body" as the text and, when "rich" is present, the picture from its first entry's
     * "uri". A JSON error leaves mHasHmsDraft unset, so loading falls back to an empty message.
     */
    private void readDraftHmsMessage(Conversation conv) {
        if (conv.getThreadId() > 0 && conv.hasDraft()) {
            mText = "";
            JSONObject object = MipubMessageHelper.getThreadExtension(mContext, conv);
            if (object != null) {
                try {
                    mText = object.getString("body");
                    if (!object.isNull("rich")) {
                        JSONArray slides = object.getJSONArray("rich");
                        String uri = slides.getJSONObject(0).optString("uri");
                        if (!TextUtils.isEmpty(uri)) {
                            setAttachment(1, Uri.parse(uri), false);
                        }
                    }
                    mHasHmsDraft = true;
                } catch (JSONException e) {
                    Logger.d(TAG, "the draft is not readable", e);
                }
                // A conversation that held only this draft gets its thread id cleared.
                if (mHasHmsDraft && conv.getMessageCount() == 0) {
                    clearConversation(conv, true);
                }
            }
            // The stored draft is deleted once read, whether or not parsing worked; it comes back
            // only when the message is saved again.
            MipubMessageHelper.deleteThreadMessages(mContext, conv);
        } else {
            mText = "";
        }
    }
}
