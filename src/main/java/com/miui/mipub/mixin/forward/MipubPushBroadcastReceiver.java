/*
 * Handles broadcasts from the push service and the system, and keeps static channel state that the
 * rest of the package reads. Connectivity and boot events drive token refreshes, scheduled jobs
 * and channel opening. Incoming packets go to the shared PendingPacketQueue, and IQs go to
 * IqDispatcher. Channel-8 open, close and kick events update channelOpened, which
 * MipubSenderService.isSendReady checks through isChannelOpened. They also drive the token retry
 * counter and notify registered StateListeners. The state is static, so every receiver instance
 * shares it for the life of the process.
 */
package com.miui.mipub.mixin.forward;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.miui.mipub.service.MessageCheckService;
import com.miui.mipub.service.MipubJobService;
import com.miui.mipub.service.MipubMessageService;
import com.miui.mipub.util.Logger;
import com.miui.mipub.util.MessageSync;
import com.miui.mipub.util.MxMessageUtils;
import com.miui.mipub.util.NetworkUtils;
import com.xiaomi.smack.packet.Presence;
import com.xiaomi.smack.packet.a;
import com.xiaomi.smack.packet.g;
import com.xiaomi.smack.packet.h;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * 处理MIPUSH分发的消息，接收推送的IQ消息等
 */
public class MipubPushBroadcastReceiver extends BroadcastReceiver
{
    private static final String TAG = "MipubPushBroadcastReceiver";
    private static final int MAX_TOKEN_TRY_TIME = 3;

    /**
     * Synchronized set of StateListener objects. A listener added twice is kept once, and
     * listeners are never removed here.
     */
    private static Set listeners = Collections.synchronizedSet(new HashSet());

    /**
     * Starts false and changes only on channel_opened (to its ext_succeeded extra) or
     * channel_closed (to false) for channel 8.
     */
    private static boolean channelOpened = false;
    /**
     * Counts consecutive token-related open failures and goes back to 0 on a successful open or
     * when the limit is reached.
     */
    private static int tokenInvalidCount = 0;

    /**
     * Fetched lazily on the first broadcast that is not a service-start, connectivity or boot
     * event, then reused by every later broadcast.
     */
    private static PendingPacketQueue packetQueue;
    private static IqDispatcher iqDispatcher;

    /**
     * Set when an open fails for a token reason and cleared on a successful open, so the next
     * connectivity-up event can retry the refresh even after the retry limit stops immediate
     * retries.
     */
    private static boolean needTokenRefresh = false;

    public static boolean isChannelOpened() {
        return channelOpened;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        int reason;
        // The action compare ignores case here, while every other action compare is exact.
        if ("com.xiaomi.push.service_started".equalsIgnoreCase(action)) {
            Logger.d(TAG, "Open channel through push.service_started.");
            MipubChannelService.startOpenChannel(context);
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            // Nothing at all is done when connectivity changes to disconnected.
            if (NetworkUtils.isNetworkConnected(context)) {
                if (needTokenRefresh) {
                    Logger.d(TAG, "Refresh token through connectivity changed.");
                    refreshTokens(context);
                }
                MipubMessageService.requestHandleExistStatPackages(context, 1);

                // 判断蜜蜂是否已经加到通讯录
                if (!MxMessageUtils.isAddMipubTriggered(context)) {
                    Logger.d(TAG, "Have never triggered adding mipub to contact before, trigger now.");
                    MxMessageUtils.triggerAddMipubToContacts(context);
                }
            }
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // Reschedule check job.
            MipubJobService.schedulePeriodicJob(context);
            MessageCheckService.scheduleSyncJob(context);
            Logger.d(TAG, "Open channel through boot complete.");
            MipubChannelService.startOpenChannel(context);
        } else {
            // Create the packet queue and the IQ dispatcher if none exist.
            if (packetQueue == null) {
                // Both singletons are fetched before any action below uses them, so later branches
                // can assume they are non-null.
                packetQueue = PendingPacketQueue.getInstance();
            }
            if (iqDispatcher == null) {
                iqDispatcher = IqDispatcher.getInstance();
            }
            // Handle different actions.
            if ("com.xiaomi.mixin.mipub_msg".equals(action)) {
                Logger.d(TAG, "Receive mixin message");
                byte[] message = intent.getByteArrayExtra("message");
                String xmlMsg = null;
                // A missing "message" extra makes the String constructor throw, and the same catch
                // logs it and drops the broadcast.
                try {
                    xmlMsg = new String(message, "UTF-8");
                } catch (Exception e) {
                    Logger.d(TAG, "Failed to decode message byte array!", e);
                    return;
                }
                Logger.e(TAG, "RECV: %s", xmlMsg);
                h receivedPacket = MessageSync.parseXmlPacket(xmlMsg);
                // Only packets whose runtime class is a are queued, after setting their type to
                // "mixin". A parse that returns null logs the raw XML instead of calling toXML.
                if (receivedPacket instanceof a) {
                    a msg = (a) receivedPacket;
                    msg.setType("mixin");
                    packetQueue.offer(msg);
                } else {
                    Logger.error(TAG, "Invalid packet: %s", receivedPacket == null ? xmlMsg : receivedPacket.toXML());
                }
            } else if (TextUtils.equals(intent.getStringExtra("ext_chid"), "8")) {
                // Only events of push channel 8 are handled below.
                if ("com.xiaomi.push.channel_closed".equals(action)) {
                    channelOpened = false;
                    // ext_reason defaults to 0 when absent, and the same value is passed on to
                    // listeners.
                    reason = intent.getIntExtra("ext_reason", 0);
                    Logger.info(TAG, "MipubPushBroadcastReceiver channel disconnected! %s", reason);
                    notifyListeners(false, reason);
                } else if ("com.xiaomi.push.new_iq".equals(action)) {
                    g iqPacket = new g(intent.getBundleExtra("ext_packet"));
                    iqDispatcher.dispatch(iqPacket);
                } else if ("com.xiaomi.push.new_msg".equals(action)) {
                    a message = new a(intent.getBundleExtra
                            ("ext_packet"));
                    Logger.e(TAG, "RECV: %s", message.toXML());
                    packetQueue.offer(message);
                } else if ("com.xiaomi.push.new_pres".equals(action)) {
                    Presence presence = new Presence(intent.getBundleExtra
                            ("ext_packet"));
                    Logger.e(TAG, "RECV: %s", presence.toXML());
                    packetQueue.offer(presence);
                } else if ("com.xiaomi.push.kicked".equals(action)) {
                    String type = intent.getStringExtra
                            ("ext_kick_type");
                    String kickReason = intent.getStringExtra
                            ("ext_kick_reason");
                    Logger.notice(TAG, "MipubPushBroadcastReceiver kick by server, type: %s, reason: %s", type, kickReason);
                    // Stays true for handled type/reason pairs and for type "wait", which takes no
                    // action. Any other pair only gets the log line below.
                    boolean disposed = true;
                    if ("cancel".equals(type)) {
                        if ("multi-login".equals
                                (kickReason)) {
                            // For "cancel"/"multi-login", a close-channel service intent is sent
                            // within this package and listeners get reason 6.
                            Intent closeChannel = new Intent("com.miui.mipub.action_close_channel");
                            closeChannel.setPackage(context.getPackageName());
                            context.startService(closeChannel);

                            notifyListeners(false, 6);
                        } else {
                            disposed = false;
                        }
                    } else if ("auth".equals(type)) {
                        // Both token reasons go through the same refresh service intent as
                        // "modify"/"invalid-pid" below.
                        if ("token-expired".equals(kickReason) || "invalid-token".equals(kickReason)) {
                            Logger.info(TAG, "refresh tokens, the reason is:%s", kickReason);
                            refreshTokens(context);
                        } else if ("not-bind".equals(kickReason)) {
                            Logger.d(TAG, "reopen channel receive not-bind message");
                            // Only "not-bind" reaches reopenChannel in the code shown here.
                            reopenChannel(context);
                        } else {
                            disposed = false;
                        }
                    } else if ("modify".equals(type)) {
                        if ("invalid-pid".equals(kickReason)) {
                            Logger.info(TAG, "refresh tokens, the reason is:%s", kickReason);
                            refreshTokens(context);
                        } else {
                            disposed = false;
                        }
                    } else if (!"wait".equals(type)) {
                        disposed = false;
                    }
                    if(!disposed) {
                        Logger.d(TAG, "MipubPushBroadcastReceiver kick by server, but not be disposed........");
                    }
                } else if ("com.xiaomi.push.channel_opened".equals(action)) {
                    // A missing ext_succeeded extra counts as a failed open.
                    channelOpened = intent.getBooleanExtra("ext_succeeded", false);
                    if (channelOpened) {
                        needTokenRefresh = false;
                        Logger.d(TAG, "MipubPushBroadcastReceiver channel connected!");
                        // A successful open clears both needTokenRefresh and the retry count
                        // before listeners hear of it.
                        MipubMessageService.requestHandleExistStatPackages(context, 0);
                        tokenInvalidCount = 0;
                        notifyListeners(true, 0);
                    } else {
                        String errMsg = intent.getStringExtra("ext_reason_msg");
                        Logger.info(TAG, "channel connect failed, reason=%s", errMsg);
                        // Listeners are told about every failed open, whatever the reason, before
                        // the token check.
                        notifyListeners(false, intent.getIntExtra("ext_reason", 0));
                        // Only these three reason messages count toward the retry limit, and other
                        // failures leave tokenInvalidCount unchanged.
                        if ("invalid-sig".equals(errMsg) || "invalid-token".equals(errMsg) || "token-expired".equals(errMsg)) {
                            tokenInvalidCount += 1;
                            needTokenRefresh = true;
                            // With MAX_TOKEN_TRY_TIME = 3, the first two failures (counts 1 and 2)
                            // each refresh. The third (count 3) resets the count to 0 and does not
                            // refresh, leaving needTokenRefresh true for the next connectivity-up
                            // event.
                            if (tokenInvalidCount < MAX_TOKEN_TRY_TIME) {
                                Logger.w(TAG, "mTokenInvalidCount < MAX_TOKEN_TRY_TIME, start refreshTokens");
                                refreshTokens(context);
                            } else {
                                tokenInvalidCount = 0;
                                Logger.w(TAG, "max token refresh time reaches.");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks MipubChannelService to close and then open. Both are only requests started one after
     * the other.
     */
    private void reopenChannel(Context context) {
        Logger.d(TAG, "MipubPushBroadcastReceiver , close channel and open the channel, because receive 'wait' or 'not-bind' message");
        MipubChannelService.startCloseChannel(context);
        MipubChannelService.startOpenChannel(context);
    }

    private void refreshTokens(Context context) {
        // Sent as a service intent restricted to this app's own package, so only a service in this
        // app can handle the refresh.
        Intent intent = new Intent("com.miui.mipub.action_refresh_token");
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

    public static void addListener(StateListener listener) {
        // The explicit lock matches the one notifyListeners holds, so adding a listener waits
        // until any notification in progress has finished.
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    private void notifyListeners(boolean succeeded, int reason) {
        // Iterating a synchronizedSet needs a manual lock on the set. Each callback runs on the
        // broadcast thread while that lock is held.
        synchronized (listeners) {
            Iterator iterator = listeners.iterator();
            while (iterator.hasNext()) {
                StateListener listener = (StateListener) iterator.next();
                listener.onStateChanged(succeeded, reason);
            }
        }
    }

}
