/*
 * Abstract base activity that runs a message composer screen, built around one shared working
 * message (an AttachmentInfo bound to the Conversation in dataSource). onCreate inflates the
 * subclass layout, makes it the content view, creates the attachment processor and input method
 * manager, and then calls initViews to wire the editor, send button, attachment view and click
 * listeners. initialize builds the working message and copies its text into the editor. The send
 * click sends the message and clears the editor, onStop saves the draft or discards it, and
 * onRestart revives a discarded message. Listener callbacks are posted onto the UI thread before
 * they touch views.
 */
package com.miui.mipub.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.miui.mipub.R;
import com.miui.mipub.data.AttachmentInfo;
import com.miui.mipub.data.Conversation;
import com.miui.mipub.data.MessageEventListener;
import com.miui.mipub.mixin.forward.LoginIntents;
import com.miui.mipub.providers.base.MipubDetailInfo.MessageBlockStatus;
import com.miui.mipub.ui.base.BaseActivity;
import com.miui.mipub.util.AccountUtils;
import com.miui.mipub.util.Logger;

/**
 * Base activity for screens with a message editor: text input, attachments,
 * send button and draft handling.
 */

public abstract class MessageEditableActivityBase extends BaseActivity
        implements View.OnClickListener, MessageEventListener, ActivityProvider {

    private static final String TAG = "MessageEditableActivityBase";

    protected FrameLayout rootPanel;
    protected LinearLayout msgContent;

    protected View contactPanel;
    protected FrameLayout history;

    protected View bottomPanel;
    protected View blockedBottomPanel;
    protected AttachmentView attachmentView;
    protected EditText embeddedTextEditor;
    protected View sendButton;
    protected View cancelBlockButton;
    protected View messageContentPanel;

    protected Conversation dataSource;
    protected int minPanelHeight;
    /**
     * Working draft shared by the send, draft and reset paths. onClick, onRestart, onStop and exit
     * use it without a null check, so initialize must run before those paths are reached.
     */
    protected AttachmentInfo workingMessage;
    /**
     * Set only by exit, from hasContent. saveDraft shows the "saved as draft" toast only when it
     * is true, so a back-press exit with text shows the toast and other stops do not.
     */
    protected boolean draftSaved;
    protected InputMethodManager inputMethodManager;
    protected AttachmentProcessor attachmentHandler;
    protected int statusBarHeight = 0;
    /**
     * Set from shouldAnimate in onStart. startDisappearAnimation reads it to choose a normal or
     * zero-length animation.
     */
    protected boolean animated = false;
    /**
     * Volatile, so a status written on one thread is visible to reads on other threads.
     */
    protected volatile MessageBlockStatus blockStatus = MessageBlockStatus.RECEIVE;
    /**
     * Final so that resetMessage can remove and re-add this exact instance around clearing the
     * editor.
     */
    protected final TextWatcher textWatcher = new MessageTextWatcher(this);
    
    /**
     * Created when the activity is constructed, so it uses that thread's Looper and the delayed
     * runnables run on the UI thread.
     */
    protected Handler mHandler = new Handler();
    
    /**
     * Invoked with RECEIVE when the cancel-block button is clicked.
     */
    protected abstract void setBlockStatus(MessageBlockStatus status);
    /**
     * Gates both the send button's enabled state in updateSendButton and the send action in
     * onClick.
     */
    public abstract boolean isSendable();
    
    @Override
    public Activity getActivity() {
        return getBaseActivity();
    }
    
    public EditText getEditText() {
        return this.embeddedTextEditor;
    }

    public AttachmentInfo getWorkingMessage() {
        return workingMessage;
    }

    public Handler getHandler() {
        return mHandler;
    }
    
    /**
     * Order matters here: setContentView must run before initViews, because initViews looks views
     * up through the activity rather than through rootPanel.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        minPanelHeight = getResources().getDimensionPixelSize(
                R.dimen.message_content_panel_min_height);
        // Inflated without a parent because rootPanel itself becomes the content view on the next
        // steps.
        rootPanel = (FrameLayout) getLayoutInflater().inflate(getLayoutResId(),
                null);
        msgContent = (LinearLayout) rootPanel.findViewById(R.id.msg_content);

        setContentView(rootPanel);
        attachmentHandler = new AttachmentProcessor(this);
        inputMethodManager = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);

        contactPanel = rootPanel.findViewById(R.id.contact_panel);
        initViews();

        setOnStatusBarChangeListener(new StatusBarHeightListener(this));
    }

    /**
     * The layout's root must be a FrameLayout with a msg_content LinearLayout. initViews also
     * dereferences cancel_block_button, embedded_text_editor, send_button, attachment_view and
     * text_focuser without null checks; only home is optional.
     */
    protected abstract int getLayoutResId();

    @Override
    protected void onStart() {
        super.onStart();

        animated = shouldAnimate();
        // The started screen gets the message text size until onStop releases it.
        TextSizeHolder.getInstance().activityProvider = this;
        // Applies the current size at once, through setTextSize below, since this activity is now
        // the registered provider.
        TextSizeHolder.getInstance().updateTextSize();
    }

    /**
     * Every id looked up here except home is dereferenced directly, so a layout that lacks one
     * fails with a NullPointerException during onCreate.
     */
    protected void initViews() {
        history = (FrameLayout) findViewById(R.id.history);
        bottomPanel = findViewById(R.id.bottom_panel);
        blockedBottomPanel = findViewById(R.id.blocked_bottom_panel);
        cancelBlockButton = findViewById(R.id.cancel_block_button);
        cancelBlockButton.setOnClickListener(this);

        embeddedTextEditor = (EditText) findViewById(R.id.embedded_text_editor);
        embeddedTextEditor.addTextChangedListener(textWatcher);
        embeddedTextEditor.setOnEditorActionListener(
                new SendEditorActionListener(this));
        embeddedTextEditor.setTextColor(getResources().getColor(
                R.color.edit_text_color_light));
        embeddedTextEditor.setHintTextColor(getResources().getColor(
                R.color.hint_edit_text_color_light));

        sendButton = findViewById(R.id.send_button);
        sendButton.setOnClickListener(this);

        attachmentView = (AttachmentView) findViewById(R.id.attachment_view);
        attachmentView.setHandler(new MessageEventHandler(this));

        View textFocuser = findViewById(R.id.text_focuser);
        textFocuser.setOnClickListener(new FocusOnClickListener(this));

        messageContentPanel = findViewById(R.id.message_content_panel);

        Button homeButton = (Button) findViewById(R.id.home);
        if (homeButton != null)
            homeButton.setOnClickListener(new ExitClickListener(this));
    }

    /**
     * Creates the working message and binds it to the conversation.
     */
    protected void initWorkingMessage(Intent intent) {
        workingMessage = AttachmentInfo.create(this);
        createWorkingMessage();
        workingMessage.bindConversation(dataSource);
    }

    /**
     * The working message is created first because updateEditorText and bindAttachment both read
     * it.
     */
    protected void initialize() {
        initWorkingMessage(getIntent());

        updateEditorText();
        attachmentView.bindAttachment(workingMessage);
    }

    protected void createWorkingMessage() {
        workingMessage = AttachmentInfo.create(this, dataSource);
    }

    /**
     * Covers every launch through this activity, including the login intent in onClick. When no
     * activity can handle the intent, a short toast replaces the crash.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(this, getString(R.string.activity_not_found_uri),
                    Toast.LENGTH_SHORT).show();
        }
    }

    protected void addAttachment(Uri uri) {
        attachmentHandler.addImage(uri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug(TAG, "onActivityResult: requestCode=%d, resultCode=%d, " +
                "data=%d", requestCode, resultCode, data);

        // All request codes are forwarded, so the attachment processor decides which results it
        // handles.
        attachmentHandler.onActivityResult(requestCode, resultCode, data);
    }

    // =================================================================
    // MessageEventListener interface
    // =================================================================

    @Override
    public void onKeyboardStateChanged(boolean keyboardVisible) {
    }

    @Override
    public void onMessageLoaded() {
        // The callback may arrive off the UI thread. runOnUiThread runs the task at once when
        // already on the UI thread and otherwise posts it.
        runOnUiThread(new ActivityUpdateTask(this));
    }

    @Override
    public void onMessageStateChanged() {
        runOnUiThread(new ActivityRefreshTask(this));
    }

    @Override
    public void onAttachmentRemoved() {
    }

    /**
     * Does nothing when the enabled state already matches isSendable, so repeated calls cause no
     * view churn. Focusability always follows the enabled state.
     */
    public void updateSendButton() {
        boolean buttonEnabled = isSendable();

        if (sendButton != null
                && sendButton.isEnabled() != buttonEnabled) {
            sendButton.setEnabled(buttonEnabled);
            sendButton.setFocusable(buttonEnabled);
        }
    }

    @Override
    public void onAttachmentReady(int result, Uri dataUri, boolean slideshow) {
        runOnUiThread(new AttachmentResultTask(this, result, slideshow, dataUri));
    }

    public miui.app.Activity getBaseActivity() {
        return this;
    }
    
    // =================================================================
    // OnClickListener interface
    // =================================================================

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_block_button:
                setBlockStatus(MessageBlockStatus.RECEIVE);
                break;
            case R.id.send_button:
                if (isSendable()) {
                    // With no account, the login screen is launched with request code 117 and
                    // nothing is sent; the editor text stays as it was.
                    if (!AccountUtils.hasXiaomiAccount(this)) {
                        startActivityForResult(LoginIntents.createLoginIntent(
                                "account"),
                                117);
                    } else {
                        sendMessage();
                        // Clearing the editor fires textWatcher, since the watcher stays attached
                        // here, unlike in resetMessage.
                        embeddedTextEditor.setText("");
                        workingMessage.setSent(false);
                    }
                }
                break;
            default:
                break;
        }
    }

    public void sendMessage() {
        workingMessage.send();
    }

    @Override
    protected void onRestart() {
        // A message discarded by the previous onStop is brought back: the thread id is ensured
        // again and the discard flag is cleared, so later saveDraft calls do not return early.
        super.onRestart();

        if (workingMessage.isDiscarded()) {
            dataSource.ensureThreadId();
            workingMessage.resetDiscarded();
        }

    }

    @Override
    protected void onStop() {
        // The draft is saved before the text-size provider is released and before super.onStop.
        saveDraft(true);
        TextSizeHolder.release(this);
        super.onStop();
    }

    /**
     * An already discarded message returns at once, so it is never saved or discarded twice. If a
     * result is still pending or the message has no content, it is discarded; otherwise it is
     * saved with force passed through. Example: after a back press with text, exit has set
     * draftSaved, so this saves and shows the toast.
     */
    protected void saveDraft(boolean force) {
        if (workingMessage.isDiscarded()) {
            return;
        }

        // If we're going away and there's nothing to save, drop it
        if (!isAwaitingResult() &&
                workingMessage.hasContent()) {
            Logger.verbose(TAG, "saveDraft: call WorkingMessage.saveDraft");
            workingMessage.saveDraft(force);

            // Notify the user that the message has been saved as a draft.
            if (draftSaved) {
                Toast.makeText(this, R.string.message_saved_as_draft,
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Logger.verbose(TAG, "saveDraft: not worth saving, " +
                    "discard WorkingMessage and bail");
            workingMessage.discard();
        }
    }

    @Override
    public void onBackPressed() {
        // A showing popup takes the back press first, and nothing else happens on that press.
        boolean dismissed = attachmentView.dismissPopupIfShowing();
        if (!dismissed) {
            // Exit when the attachment switcher is hidden; otherwise flip it
            // back to its first view.
            if (!isAttachmentMode()) {
                exit();
            } else if (!attachmentHandler.isFirstChildDisplayed()) {
                attachmentHandler.showNextView(true);
            }
        }
    }

    protected void exit() {
        // Captured before finish so that the saveDraft in onStop knows whether to show the draft
        // toast.
        draftSaved = workingMessage.hasContent();
        finishWithTransition();
    }

    protected void finishWithTransition() {
        finish();
        overridePendingTransition(R.anim.activity_close_enter,
                R.anim.activity_close_exit);
    }

    /**
     * A hidden text part hides the editor and leaves its contents untouched. When the text is
     * equal, the early return still leaves the visibility and hint already applied.
     */
    protected void updateEditorText() {
        if (workingMessage.isTextHidden()) {
            embeddedTextEditor.setVisibility(View.GONE);
        } else {
            embeddedTextEditor.setVisibility(View.VISIBLE);

            if (workingMessage.shouldClearHint()) {
                embeddedTextEditor.setHint("");
            }

            CharSequence editText = workingMessage.getText();
            if (editText != null) {
                if (TextUtils.equals(embeddedTextEditor.getText(), editText)) {
                    // Avoid set the same CharSequence to trigger onTextChanged
                    return;
                }
                // setTextKeepState keeps the cursor and selection where possible, unlike setText.
                embeddedTextEditor.setTextKeepState(editText);
            } else {
                embeddedTextEditor.setText("");
            }
        }
    }

    /**
     * View Helper Method
     */
    protected boolean isVisible(View view) {
        // Only GONE counts as not visible, so INVISIBLE views return true; null returns false.
        return (view != null && view.getVisibility() != View.GONE);
    }

    protected boolean isAttachmentMode() {
        return attachmentHandler.isSwitcherVisible();
    }

    public void setPanelVisibleDelayed(final boolean visible) {
        // The toggle runs 200 ms later on mHandler's thread.
        mHandler.postDelayed(new ToggleBarRunnable(this, visible), 200);
    }

    /**
     * Input Method Helper
     */
    protected boolean showInputMethod() {
        boolean imeShown = false;
        View focusedView = rootPanel.findFocus();
        // Delegate to embeddedTextEditor if there is no focused View.
        if (focusedView == null && isVisible(embeddedTextEditor)) {
            embeddedTextEditor.requestFocus();
            focusedView = embeddedTextEditor;
        }
        if (focusedView != null) {
            inputMethodManager.showSoftInput(focusedView, 0);
            imeShown = true;
        }
        return imeShown;
    }

    protected void hideInputMethod() {
        // Focus is searched in msgContent; rootPanel is the fallback, and its window token serves
        // because it is the content view.
        View v = msgContent.findFocus();
        if (v == null) {
            v = rootPanel;
        }
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    protected void onPreDisappear() {
    }

    protected void onPostDisappear() {
    }

    public void startDisappearAnimation() {
        onPreDisappear();
        Animation disappearAnim = AnimationUtils.loadAnimation(getBaseContext(),
                R.anim.disappear);
        // A zero duration still runs the listener's start and end callbacks, so the end handling
        // also happens when animation is off.
        if (!animated) {
            // In order to notify listener
            disappearAnim.setDuration(0);
        }

        disappearAnim.setAnimationListener(
                new HeightAnimationListener(this));
        findViewById(R.id.message_content_panel).startAnimation(disappearAnim);
    }

    /**
     * Message Content Helper
     */
    final void resetMessage() {
        Logger.verbose(TAG, "resetMessage");

        // Hide the attachment view and leave the text editor ready to edit.
        attachmentView.setVisibility(View.GONE);

        embeddedTextEditor.requestFocus();
        embeddedTextEditor.removeTextChangedListener(textWatcher);
        // Clears the editable text together with its key meta states.
        TextKeyListener.clear(embeddedTextEditor.getText());

        // Clean up the AttachmentInfo.
        boolean isSaved = (workingMessage != null)
                && workingMessage.isDraftSaved();
        workingMessage = AttachmentInfo.create(this);
        workingMessage.bindConversation(dataSource);
        workingMessage.setDraftSaved(isSaved);

        updateEditorText();
        updateSendButton();
        attachmentHandler.updateButtonsEnabled();

        embeddedTextEditor.addTextChangedListener(textWatcher);
    }

    /**
     * Always true, so animated is true after every onStart.
     */
    private boolean shouldAnimate() {
        return true;
    }

    public void setContentTopMargin(int topMargin) {
        // The cast needs msgContent's parent to give it MarginLayoutParams; other parameter types
        // throw ClassCastException.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) msgContent
                .getLayoutParams();
        params.topMargin = topMargin;
        msgContent.requestLayout();
    }

    @Override
    public void setTextSize(float textSize) {
        if (embeddedTextEditor != null) {
            embeddedTextEditor.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }
}
