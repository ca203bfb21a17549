/*
 * Handles only the VIEW_MIPUB_MSG action for a mipub address given in "mi_id". It asks for the
 * channel to be opened if it is closed. It then retargets the incoming intent itself at the
 * conversation screen with a thread id for the address, and stores a packet built from the
 * intent's forward menu as pending for that address. Intents marked as coming from a menu then
 * take that pending packet and send it. Any other intent launches the conversation with a custom
 * animation.
 */
package com.miui.mipub.mixin.forward;

import android.app.ActivityOptions;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.miui.mipub.R;
import com.miui.mipub.util.Logger;
import com.miui.mipub.mixin.forward.message.ForwardMenu;
import com.miui.mipub.mixin.forward.account.AccountUtils;
import com.miui.mipub.providers.base.MipubDbInfo;
import com.miui.mipub.ui.MipubConversationActivity;
import com.xiaomi.smack.packet.g;

import org.json.JSONException;

/**
 * routes a view request for a mipub address to its conversation, or forwards
 * the stored message when it comes from a menu.
 */
public class MipubMessageRouterService extends IntentService {

    private Context mContext;

    public MipubMessageRouterService() {
        super("MipubMessageRouterService");
    }

    public void onCreate() {
        super.onCreate();
        mContext = getBaseContext();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions, compared case-insensitively, are ignored.
        if (!"com.miui.mipub.action.VIEW_MIPUB_MSG".equalsIgnoreCase(intent
                .getAction())) {
            return;
        }

        // The open request only starts the channel service; routing continues without waiting for
        // the channel.
        if (!MipubPushBroadcastReceiver.isChannelOpened()) {
            Logger.d("MipubMessageRouterService",
                    "channel disconnect! try to open channel");
            MipubChannelService.startOpenChannel(mContext);
        }

        // A missing mi_id makes prepareConversationIntent throw, and the catch then skips both
        // saving and launching.
        try {
            // Runs first so that an intent without an address is rejected before anything is
            // stored as pending.
            prepareConversationIntent(intent);

            //save routed message in service instance
            saveRoutedMessage(intent);
            
            //transfer the menu item.
            if (intent.getBooleanExtra("mipub_multi_module_from_menu", false)) {
                // Takes back the packet saveRoutedMessage just stored under the same address and
                // sends it instead of opening the screen.
                forwardStoredMessage(intent);
            } else {
                // FLAG_ACTIVITY_NEW_TASK, added in prepareConversationIntent, is required because
                // the activity is started from a service context rather than an activity.
                ActivityOptions opts = ActivityOptions.makeCustomAnimation(this,
                        R.anim.activity_open_enter, R.anim.activity_open_exit);
                intent.putExtra("open_cv_from", "yellowpage");
                mContext.startActivity(intent, opts.toBundle());
            }
        } catch (IllegalArgumentException e) {
            Logger.e(MipubMessageRouterService.class.getSimpleName(), e);
        }
    }

    /**
     * Changes the given intent in place: it adds thread id, new-conversation flag and new-task
     * flag, sets the target class and clears the action.
     */
    private void prepareConversationIntent(Intent intent) {
        // check param
        String address = intent.getStringExtra("mi_id");
        if (TextUtils.isEmpty(address)) {
            throw new IllegalArgumentException(
                    "hms message router service have some error beause address is null");
        }
        // sets thread id while start activity
        long threadId = MipubDbInfo.getOrCreateThreadId(mContext,
                AccountUtils.normalizeAccount(address));
        intent.putExtra("thread_id", threadId);
        intent.putExtra("extra_is_new_conv", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(this, MipubConversationActivity.class);
        // The conversation screen receives the intent with no action, only its extras and explicit
        // class.
        intent.setAction(null);
    }

    /**
     * A JSON error while reading the menu is logged as a warning and swallowed, so routing goes on
     * with nothing stored.
     */
    private void saveRoutedMessage(Intent intent) {
        try {
            ForwardMenu m = ForwardMenu.fromIntent(intent);
            String address = intent.getStringExtra("mi_id");
            if (!TextUtils.isEmpty(address) && m != null) {
                g iq = m.toPacket();
                // put the routed message in the sender manager
                MipubSenderManager.getInstance().putPending(address, iq);
            }
        } catch (JSONException e) {
            Logger.w(MipubMessageRouterService.class.getSimpleName(), e);
        }
    }

    /**
     * An empty address, or no pending packet for it, sends nothing.
     */
    private void forwardStoredMessage(Intent intent) {
        String address = intent.getStringExtra("mi_id");
        if (!TextUtils.isEmpty(address)) {
            g iq = MipubSenderManager.getInstance()
                    .takePending(address);
            if (iq != null) {
                MipubSenderService.sendIq(this, iq);
            }
        }
    }
}
