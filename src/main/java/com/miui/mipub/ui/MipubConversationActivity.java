/*
 * Drives a single-account conversation screen on top of ConversationBase. onCreate hands the
 * intent to a worker thread, which resends any pending item for the opened id and records how the
 * screen was opened. It also registers content observers and looks up the account detail by the
 * thread address. Detail lookups feed bindConversationDetail, which builds the bottom menu,
 * recomputes the visible bottom panel and refreshes the header. Block-status lookups write the
 * status to the detail table and recompute the panel. Message changes rebind attachments of
 * visible rows, network file changes re-run the message query, and images arrive through
 * onActivityResult.
 */
package com.miui.mipub.ui;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.miui.mipub.R;
import com.miui.mipub.data.BlockStatusCallback;
import com.miui.mipub.data.ContactCallbackHolder;
import com.miui.mipub.data.ContactLookup;
import com.miui.mipub.data.Conversation;
import com.miui.mipub.model.MipubDetail;
import com.miui.mipub.mixin.forward.MipubSenderManager;
import com.miui.mipub.mixin.forward.MipubSenderService;
import com.miui.mipub.providers.base.MessageDbHelper;
import com.miui.mipub.providers.base.MipubDatabaseUtils;
import com.miui.mipub.providers.base.MipubDetailInfo;
import com.miui.mipub.providers.base.MipubDetailInfo.MessageBlockStatus;
import com.miui.mipub.providers.base.MipubMsgContract;
import com.miui.mipub.providers.base.NetworkFileContract;
import com.miui.mipub.providers.mipub.MipubTempFileProvider;
import com.miui.mipub.service.MipubMessageService;
import com.miui.mipub.ui.loader.MediaLoader;
import com.miui.mipub.util.AccountUtils;
import com.miui.mipub.util.ImageHelper;
import com.miui.mipub.util.ImageUtils;
import com.miui.mipub.util.Logger;
import com.miui.mipub.util.MxMessageUtils;
import com.miui.mipub.util.NotificationHelper;
import com.miui.mipub.util.PermissionHelper;
import com.miui.mipub.util.StatHelper;
import com.xiaomi.smack.packet.g;

import java.io.File;
import java.util.ArrayList;

import miui.app.ProgressDialog;
import miui.yellowpage.MiPubUtils;

public class MipubConversationActivity extends ConversationBase {
    private static final String TAG = "MipubConversationActivity";

    /**
     * Footer text view under the message list; it starts hidden, is made unclickable when the
     * footer row is tapped, and is made clickable again by the delayed step in scheduleRefresh.
     */
    TextView retrieveVipMsgView;
    SingleRecipientConversationHeader conversationHeader;
    private View footerView;
    /**
     * Set from the "extra_is_new_conv" extra in handleIntent and cleared by onCursorChanged once a
     * query returns any row.
     */
    private boolean isNewConversation = false;
    private BottomMenuLayout bottomMenuLayout;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity, the main thread; observer callbacks and scheduleRefresh runnables run
     * there.
     */
    private Handler mHandler = new Handler();
    /**
     * Fires on changes to the message contract URI and rebinds attachments of visible rows;
     * unregisterDetailObserver nulls it so it is unregistered at most once.
     */
    private ContentObserver detailObserver = new ContentObserver(mHandler) {
        public void onChange(boolean selfChange) {
            refreshMessageItems();
        }
    };
    /**
     * Fires on changes to the network file URI and re-runs the message query without scrolling to
     * the bottom.
     */
    private ContentObserver conversationObserver = new ContentObserver(mHandler) {
        public void onChange(boolean selfChange) {
            refreshState(false);
        }
    };
    ProgressDialog blockProgressDialog;
    /**
     * Placeholder shown in place of the menu switch button when no bottom menu exists;
     * updateMenuButtonState keeps exactly one of the two visible.
     */
    private View switchEmptyView;
    private Button switchEditButton;
    private Button switchMenuButton;

    private View editPanel;
    private View menuPanel;

    /**
     * Only rows currently attached to the list are walked, since getChildCount counts views, not
     * adapter items. A row is rebound only when it is a MessageListItem whose message has outgoing
     * extension data with a URI, and rows off screen are not touched here.
     */
    final void refreshMessageItems() {
        if (messageAdapter != null && pullListView != null) {
            for (int i = 0; i < pullListView.getChildCount(); i++) {
                View item = pullListView.getChildAt(i);
                if (item instanceof MessageListItem) {
                    MessageListItem messageItem = (MessageListItem) item;
                    if (messageItem.getMessageItem() != null) {
                        com.miui.mipub.ui.MessageItem updatedMessage = messageItem.getMessageItem();
                        if (updatedMessage.getOutExtensionData() != null) {
                            if (updatedMessage.getOutExtensionData().hasUri()) {
                                messageItem.bindAttachment(updatedMessage);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ConversationBase finishes at once without a thread to show.
        if (dataSource == null) {
            return;
        }
        PermissionHelper.requestDefaultPermissions(this);
        initMoreButton();
        ImageUtils.checkAndRequestPermissions(this);
        // handleIntent hands the intent to a worker thread and returns at once, so the rest of
        // onCreate does not wait for resending or stats.
        handleIntent(getIntent());

        if (workingMessage != null) {
            workingMessage.setActive(true);
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Both observers are registered with notifyForDescendants false, so only changes to
        // exactly these URIs fire them; onDestroy unregisters both.
        getContentResolver().registerContentObserver(NetworkFileContract.CONTENT_URI, false, conversationObserver);
        getContentResolver().registerContentObserver(MipubMsgContract.CONTENT_URI, false, detailObserver);
        String address = dataSource.getAddress();
        // Without an address the header id and the detail lookup are skipped.
        if (!TextUtils.isEmpty(address)) {
            conversationHeader.setMipubId(MipubDatabaseUtils.parseMipubId(address));
            loadConversation(address);
        }
    }

    /**
     * If the layout has no more view nothing is set up. Otherwise each tap builds a fresh
     * PopupMenu anchored to parent_region, filled and handled by the header exactly like the
     * action-bar menu.
     */
    private void initMoreButton() {
        ImageView moreView = (ImageView) findViewById(R.id.more);
        if (moreView != null) {
            final FrameLayout parentRegion = (FrameLayout) findViewById(R.id.parent_region);
            moreView.setVisibility(View.VISIBLE);
            moreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popupMenu = new PopupMenu(MipubConversationActivity.this, parentRegion);
                    conversationHeader.onCreateOptionsMenu(popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            return conversationHeader.onOptionsItemSelected(item);
                        }
                    });
                    popupMenu.show();
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        applyIntentMessage();
    }

    /**
     * Runs from onStart. A "message" extra refills the editor, puts the cursor at its end and
     * forces the edit panel visible once, and is then removed; without it only focus is requested.
     */
    private void applyIntentMessage() {
        Intent intent = getIntent();
        if (intent != null) {
            String message = intent.getStringExtra("message");
            EditText editText = getEditText();
            if (editText != null) {
                if (TextUtils.isEmpty(message)) {
                    editText.requestFocus();
                } else {
                    editText.setText(message);
                    editText.setSelection(message.length());
                    // Dropping the extra keeps a later onStart, such as on return from the camera,
                    // from overwriting what the user has typed since.
                    intent.removeExtra("message");
                    editPanel.setVisibility(View.VISIBLE);
                    menuPanel.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * A null intent leaves isNewConversation false and starts no background work.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            isNewConversation = intent.getBooleanExtra("extra_is_new_conv", false);
            loadConversationInBackground(intent);
        }
    }

    /**
     * A plain thread is used, not the handler, so the block check and send in handleOpenIntent
     * stay off the main thread; UI refreshes it triggers go back through mHandler.
     */
    private void loadConversationInBackground(final Intent intent) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                handleOpenIntent(intent);
            }
        }).start();
    }

    /**
     * Runs on the worker thread. An id without "@" is normalized only for the block check, while
     * resendMessage gets the id as passed: "abc" is checked as normalizeAccount("abc"), and
     * "abc@x" is checked as is. An empty id or a blocked sender skips the resend, but
     * statOpenEvent runs in every case.
     */
    final void handleOpenIntent(Intent intent) {
        String mipubId = intent.getStringExtra("mi_id");
        String from = mipubId;
        if (!TextUtils.isEmpty(mipubId) && !mipubId.contains("@")) {
            from = com.miui.mipub.mixin.forward.account.AccountUtils.normalizeAccount(mipubId);
        }
        if (!TextUtils.isEmpty(mipubId) && !MxMessageUtils.isAddressBlocked(from, MipubConversationActivity.this)) {
            resendMessage(mipubId);
        }
        statOpenEvent(intent);
    }

    /**
     * Each open counts "open_conversation" plus exactly one source event. "open_cv_from" is
     * matched ignoring case, so "CVList" counts as cvlist, and a missing or unknown value counts
     * as others.
     */
    private void statOpenEvent(Intent intent) {
        StatHelper.recordCountEvent("category_click", "open_conversation");
        String openFrom = intent.getStringExtra("open_cv_from");
        if ("cvlist".equalsIgnoreCase(openFrom)) {
            StatHelper.recordCountEvent("category_click", "open_cv_from_cvlist");
        } else if ("notification".equalsIgnoreCase(openFrom)) {
            StatHelper.recordCountEvent("category_click", "open_cv_from_notification");
        } else if ("yellowpage".equalsIgnoreCase(openFrom)) {
            StatHelper.recordCountEvent("category_click", "open_cv_from_yellowpage");
        } else if ("webview".equalsIgnoreCase(openFrom)) {
            StatHelper.recordCountEvent("category_click", "open_cv_from_webview");
        } else {
            StatHelper.recordCountEvent("category_click", "open_cv_from_others");
        }
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own buttons first; the ids below are the ones this screen
        // adds.
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.switch_edit_btn) {
            switchPanels(menuPanel, editPanel);
            EditText editText = getEditText();
            if (editText != null) {
                editText.requestFocus();
            }
        } else if (id == R.id.switch_menu_btn) {
            // The keyboard is hidden before the edit panel goes away, since the editor loses its
            // panel.
            hideInputMethod();
            switchPanels(editPanel, menuPanel);
        } else if (id == R.id.attach_button) {
            showAttachDialog();
        }
    }

    private void switchPanels(View hide, View show) {
        hide.setVisibility(View.GONE);
        show.setVisibility(View.VISIBLE);
    }

    /**
     * With no pending item for this id nothing happens. Otherwise a scrolling refresh is posted to
     * the handler's thread and the item is sent again from the calling thread.
     */
    private void resendMessage(String mid) {
        g msg = MipubSenderManager.getInstance().takePending(mid);
        if (msg != null) {
            scheduleRefresh();
            MipubSenderService.sendIq(MipubConversationActivity.this, msg);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed if one was created, so no window stays attached to the destroyed
        // activity.
        if (blockProgressDialog != null) {
            blockProgressDialog.dismiss();
        }
        unregisterDetailObserver();
        getContentResolver().unregisterContentObserver(conversationObserver);
        // dataSource is null when onCreate returned early, so 0 is passed as the thread id then.
        MipubMessageService.requestDeleteEmptyThread(this, dataSource != null ? dataSource.getThreadId() : 0L);
    }

    @Override
    protected void initViews() {
        super.initViews();

        // The footer is inflated with no parent and added as a list footer. ListView reports
        // footer rows with id -1, which the item click listener in createAdapter uses to tell it
        // apart.
        footerView = this.getLayoutInflater().inflate(R.layout.message_list_hms_footer, null);
        retrieveVipMsgView = (TextView) footerView.findViewById(R.id.retrive_vip_msg_id);
        pullListView.addFooterView(footerView);
        retrieveVipMsgView.setVisibility(View.GONE);
        conversationHeader = (SingleRecipientConversationHeader) findViewById(R.id.contact_panel);
        // Bottom panel setup runs here, after the base views exist, and ends with an initial
        // updateBottomPanel.
        initBottomViews();
    }

    private void initBottomViews() {
        findViewById(R.id.send_button).setBackgroundResource(R.drawable.hms_send_btn);
        editPanel = findViewById(R.id.bottom_edit_panel);
        menuPanel = findViewById(R.id.bottom_menu_panel);
        bottomMenuLayout = (BottomMenuLayout) findViewById(R.id.bottom_menu_layout);
        switchEmptyView = findViewById(R.id.switch_empty_view);
        switchEditButton = ((Button) findViewById(R.id.switch_edit_btn));
        switchEditButton.setOnClickListener(this);
        switchMenuButton = ((Button) findViewById(R.id.switch_menu_btn));
        switchMenuButton.setOnClickListener(this);
        findViewById(R.id.attach_button).setOnClickListener(this);

        updateBottomPanel();
    }

    /**
     * All three panels are hidden, then exactly one is made visible, and a blocked status wins.
     * Otherwise the menu panel shows when the draft has no text or attachment and a menu has been
     * created; the edit panel shows in every other case. Example: not blocked, empty draft and a
     * built menu give the menu panel with its switch button. The same with typed text gives the
     * edit panel, with the switch button still shown.
     */
    final void updateBottomPanel() {
        boolean isBlocked = (blockStatus == MipubDetailInfo.MessageBlockStatus.BLOCK);
        boolean hasInput = false;
        // A null working message counts as no input.
        if (workingMessage != null && (workingMessage.hasAttachment() || workingMessage.hasText())) {
            hasInput = true;
        }

        editPanel.setVisibility(View.GONE);
        menuPanel.setVisibility(View.GONE);
        blockedBottomPanel.setVisibility(View.GONE);

        MipubConversationActivity$BottomPanelState state = MipubConversationActivity$BottomPanelState.STATE_MENU;

        boolean isMenuCreated = MipubConversationActivity.this.bottomMenuLayout != null
                && MipubConversationActivity.this.bottomMenuLayout.isMenuCreated();

        if (isBlocked) {
            blockedBottomPanel.setVisibility(View.VISIBLE);
        } else if (!hasInput && state != MipubConversationActivity$BottomPanelState.STATE_EDIT && isMenuCreated) {
            menuPanel.setVisibility(View.VISIBLE);
            updateMenuButtonState(true);
        } else {
            editPanel.setVisibility(View.VISIBLE);
            updateMenuButtonState(isMenuCreated);
        }
        // The action bar's menu offers Block or Receive by the status, so it is built again.
        invalidateOptionsMenu();
    }

    /**
     * With a menu the switch button shows; without one switchEmptyView takes its place.
     */
    private void updateMenuButtonState(boolean hasMenu) {
        if (hasMenu) {
            switchMenuButton.setVisibility(View.VISIBLE);
            switchEmptyView.setVisibility(View.GONE);
        } else {
            switchMenuButton.setVisibility(View.GONE);
            switchEmptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void createAdapter(String userName, String contactPhotoUri) {
        super.createAdapter(userName, contactPhotoUri);
        // Each tap on a message row gets a new BodyClickListener; the footer row is handled here
        // instead.
        enableLoadMore();
        pullListView.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Footer tap: further taps are blocked and a refresh is posted;
                    // scheduleRefresh makes the footer clickable again 5000 ms later.
                    if (id == -1L) {
                        retrieveVipMsgView.setClickable(false);
                        scheduleRefresh();
                    } else {
                        new BodyClickListener(MipubConversationActivity.this).onItemClick(parent, view, position, id);
                    }
                }
            }
        );
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.hms_conversation_activity;
    }

    @Override
    protected void loadConversation(long threadId) {
        // Replaces dataSource with the conversation that Conversation.getConversationWithFlag
        // returns for this thread id.
        dataSource = Conversation.getConversationWithFlag(this, threadId, true);
    }

    @Override
    protected void setBlockStatus(MipubDetailInfo.MessageBlockStatus st) {
        // The task goes on the shared thread pool, so it does not queue behind other AsyncTasks on
        // the default serial executor.
        new MessageBlockTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new MipubDetailInfo.MessageBlockStatus[]{st});
    }

    /**
     * Binds the account detail in two steps. A cached detail with a name is bound at once along
     * with its block status. A fresh query then rebinds only when getYellowpageId or the address
     * differs: cached 5 and fresh 5 with the same address skip the rebind, while fresh 6 rebinds.
     * A missing or nameless cache waits for the query instead. The block status is queried
     * separately, only when the account check passes.
     */
    private void loadConversation(final String mipubAddress) {
        ContactLookup contactLookup = ContactLookup.getInstance();
        MipubDetail detail = ContactLookup.loadContact(mipubAddress);
        if (detail == null || TextUtils.isEmpty(detail.getName())) {
            contactLookup.queryContact(mipubAddress, new ContactCallbackHolder() {
                public void onDetailLoaded(MipubDetail result) {
                    if (result != null) {
                        bindConversationDetail(result);
                    }
                }
            });
        } else {
            blockStatus = detail.getMessageBlockStatus();
            bindConversationDetail(detail);
            final String formattedAddress = detail.getAddress();
            // Kept as modifiedDate and compared to the fresh result in the callback below.
            final long modifiedDate = detail.getYellowpageId();
            contactLookup.queryContact(mipubAddress, new ContactCallbackHolder() {
                public void onDetailLoaded(MipubDetail result) {
                    if (result != null && (result.getYellowpageId() != modifiedDate
                            || !TextUtils.equals(result.getAddress(), formattedAddress))) {
                        bindConversationDetail(result);
                    }
                }
            });
        }
        if (AccountUtils.hasXiaomiAccount(this)) {
            contactLookup.queryBlockStatus(mipubAddress, new BlockStatusCallback() {
                // The new status is kept in the field, written to the detail row, and then drives
                // updateBottomPanel.
                public void onBlockStatusChanged(MipubDetailInfo.MessageBlockStatus result) {
                    blockStatus = result;
                    updateBlockStatus(mipubAddress, result);
                    updateBottomPanel();
                }
            });
        }
    }

    /**
     * Writes the menu string into the detail row matched by address; a count other than 1, whether
     * none or several, only logs a warning.
     */
    final void updateMenu(String address, String menuStr) {
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put("menu", menuStr);
        String[] selectionArgs = {address};
        if (resolver.update(
            MipubDetailInfo.DETAIL_ITEM_URI,
            values,
            "address = ?",
            selectionArgs
        ) != 1) {
            Logger.w(TAG, "failed to update menu, the mipubAddress is %s, and the menu value is %s", address, menuStr);
        }
    }

    /**
     * The status is stored as its ordinal, so reordering the MessageBlockStatus constants changes
     * how stored rows read. A count other than 1 only logs.
     */
    void updateBlockStatus(String address, MipubDetailInfo.MessageBlockStatus blockStatus) {
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put("messageBlock", blockStatus.ordinal());
        String[] selectionArgs = {address};
        int items = resolver.update(
            MipubDetailInfo.DETAIL_ITEM_URI,
            values,
            "address = ?",
            selectionArgs
        );
        if (items != 1) {
            Logger.w(TAG, "failed to update blockStatus, the mipubAddress is %s, and the blockStatus value is %s", address, blockStatus);
        }
    }

    /**
     * The menu is built before updateBottomPanel, so the panel check sees whether a menu now
     * exists. The header is then bound, redrawn and given getYellowpageId as its modified date. A
     * null detail only logs.
     */
    void bindConversationDetail(MipubDetail detail) {
        if (detail != null) {
            String address = detail.getAddress();
            long modifiedDate = detail.getYellowpageId();
            loadYellowPageMenu(address, modifiedDate);
            updateBottomPanel();
            conversationHeader.bindDetail(detail);
            conversationHeader.updateViews();
            conversationHeader.setModifiedDate(detail.getYellowpageId());
        } else {
            Logger.d(TAG, "failed to load mipub detail");
        }
    }

    @Override
    protected void refreshState(boolean scrollToBottom) {
        Logger.v(TAG, "querying message list");
        // A new conversation has no URI yet, so no query runs until it gets one.
        Uri uri = dataSource.getUri();
        if (uri == null) {
            Logger.i(TAG, "conversation uri is null, it is a new conv");
            return;
        }
        Logger.e(TAG, "startMsgListQuery for %s", uri);
        // The previous query with the same token is cancelled first, so only the latest result
        // reaches the cursor callback.
        queryHandler.cancelOperation(9527);
        try {
            // Builds the selection "type != 3", which leaves out rows of type 3.
            String limitParam = "type" + " != " + 3;
            // The row limit rides on the URI as a "limit" query parameter. Results are sorted by
            // date, and scrollToBottom travels as the query cookie.
            uri = uri.buildUpon().appendQueryParameter("limit", getQueryLimit()).build();
            queryHandler.startQuery(9527, scrollToBottom, uri, MessageListAdapter.PROJECTION, limitParam, null, "date");
        } catch (SQLiteException e) {
            MessageDbHelper.checkSQLiteException(this, e);
        }
    }

    @Override
    protected void onCursorChanged(Cursor cursor) {
        // Any row means the thread exists; an empty cursor leaves the flag as it was.
        if (cursor.getCount() > 0) {
            isNewConversation = false;
        }
    }

    /**
     * Posts instead of calling, so callers on the worker thread still run the query on the
     * handler's thread; the delayed step re-enables the footer disabled by its tap.
     */
    private void scheduleRefresh() {
        mHandler.post(new Runnable() {
            public void run() {
                refreshState(true);
            }
        });
        mHandler.postDelayed(new Runnable() {
            public void run() {
                retrieveVipMsgView.setClickable(true);
            }
        }, 5000L);
    }

    private void unregisterDetailObserver() {
        // Nulling after unregistering makes later calls no-ops.
        if (detailObserver != null) {
            getContentResolver().unregisterContentObserver(detailObserver);
            detailObserver = null;
        }
    }

    /**
     * Public entry point for a scrolling refresh plus the delayed footer re-enable.
     */
    public void requestRefresh() {
        scheduleRefresh();
    }

    /**
     * Item 0 opens a content picker for images with request code 116 and item 1 starts the camera
     * with 115; onActivityResult handles both codes.
     */
    public void showAttachDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String fromImageText = getString(R.string.attach_image);
        String takePhotoText = getString(R.string.attach_take_photo);
        builder.setItems(
            new CharSequence[]{ fromImageText, takePhotoText },
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    switch (item) {
                        case 0: {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType("image/*");
                            startActivityForResult(intent, 116);
                            break;
                        }
                        case 1:
                            launchCamera();
                            break;
                        default:
                            break;
                    }
                }
            }
        );
        builder.show();
    }

    final void launchCamera() {
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        // "output" is the extra under which the camera app writes the full image; onActivityResult
        // reads the photo back from MipubTempFileProvider.getTempFilePath.
        intent.putExtra("output", MipubTempFileProvider.SCRAP_SPACE_URI);
        startActivityForResult(intent, 115);
    }

    /**
     * Only RESULT_OK is acted on for the three codes handled here, and other codes go to the base
     * class. Camera and picker images both go through ImageHelper.prepareImageAsync, with a toast
     * first when compression is needed, but with different callbacks.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 115:
                if (resultCode == RESULT_OK) {
                    File file = new File(MipubTempFileProvider.getTempFilePath(this));
                    // A missing file means nothing is attached and no message is shown.
                    if (file.exists()) {
                        if (ImageHelper.needsCompression(this, Uri.fromFile(file))) {
                            Toast.makeText(this, getString(R.string.hms_add_image_progress_message), Toast.LENGTH_SHORT).show();
                        }
                        ImageHelper.prepareImageAsync(this, Uri.fromFile(file), new ActivityUriCallback(this));
                    }
                }
                break;
            case 116:
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        addImageAsync(uri);
                    }
                }
                break;
            case 117:
                Logger.d(TAG, "request code login");
                // A successful result clicks the send button again, so the send runs through its
                // normal handler.
                if (resultCode == RESULT_OK) {
                    ((View) findViewById(R.id.send_button)).performClick();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void addImageAsync(final Uri uri) {
        // A URI that is not an image shows an error dialog naming the picture type instead of
        // attaching.
        if (ImageHelper.isImageUri(this, uri)) {
            if (ImageHelper.needsCompression(MipubConversationActivity.this, uri)) {
                Toast.makeText(this, getString(R.string.hms_add_image_progress_message), Toast.LENGTH_SHORT).show();
            }
            ImageHelper.prepareImageAsync(MipubConversationActivity.this,
                uri,
                new AttachmentUriCallback(MipubConversationActivity.this)
            );
        } else {
            ActivityUtils.showErrorDialog(this,
                formatMediaString(R.string.unsupported_media_format),
                formatMediaString(R.string.select_different_media));
        }
    }

    private String formatMediaString(int resId) {
        Resources resources = getResources();
        // The outer string takes the picture type name as its format argument.
        return resources.getString(resId, resources.getString(R.string.type_picture));
    }

    @Override
    protected void handleScrollState(AbsListView view, int scrollState) {
        super.handleScrollState(view, scrollState);
        MediaLoader.getInstance(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The cached detail is rebound on each resume; with no cached entry the header keeps what
        // it showed.
        String address = dataSource.getAddress();
        if (!TextUtils.isEmpty(address)) {
            MipubDetail detail = ContactLookup.loadContact(address);
            if (detail != null) {
                conversationHeader.bindDetail(detail);
                conversationHeader.updateViews();
            }
        }
        StatHelper.recordPageStart(MipubConversationActivity.this, "MipubConversationActivity");
        // NotificationHelper gets this thread id as current while the screen is in front; onPause
        // resets it to 0.
        NotificationHelper.setCurrentId(dataSource.getThreadId());
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatHelper.recordPageEnd();
        NotificationHelper.setCurrentId(0L);
    }

    /**
     * Both menu hooks defer to the header, which also serves the popup menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return conversationHeader.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return conversationHeader.onCreateOptionsMenu(menu);
    }

    private void loadYellowPageMenu(String mipubAddress, long modifiedDate) {
        // The menu items and modifiedDate go to bottomMenuLayout.createMenu; updateBottomPanel
        // reads isMenuCreated afterwards.
        ArrayList iMenus = MiPubUtils.getYellowPageMenu(this, mipubAddress, modifiedDate);
        bottomMenuLayout.createMenu(iMenus, modifiedDate);
    }

}
