/*
 * Worker service that dispatches each queued intent by its action, compared case-insensitively, to
 * close the channel, open it, refresh the auth token, persist received message bundles, or
 * acknowledge a received iq. Opening reads the user id from the stored account and takes the token
 * and security either from the intent or from the account, always on channel "8". A token refresh
 * invalidates the cached token, fetches a new one and reopens the channel with it. Static helpers
 * start the service for open and close, and send outgoing messages over the channel or by HTTP
 * POST using the stored account id as sender.
 */
package com.miui.mipub.mixin.forward;

import android.accounts.AccountManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.miui.mipub.util.DeviceInfo;
import com.miui.mipub.util.Logger;
import com.miui.mipub.util.MessageSync;
import com.miui.mipub.util.MxMessageUtils;
import com.miui.mipub.mixin.forward.util.AccountUtils;
import com.miui.mipub.mixin.forward.xmppmsg.SeqIqPacket;
import com.miui.mipub.mixin.forward.xmppmsg.XmppMessage;
import com.xiaomi.accountsdk.account.data.ExtendedAuthToken;
import com.xiaomi.push.service.aQ;
import com.xiaomi.smack.packet.a;
import com.xiaomi.smack.packet.g;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.os.Build;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

/**
 * service to config according to xmpp channel operation
 */
public class MipubChannelService extends IntentService {

    /**
     * Bounds the refresh loop: a null token and a thrown exception each use up one attempt, and
     * after three failures the intent is dropped with nothing reopened.
     */
    private static final Integer maxRetryCount = 3;

    /**
     * Assigned in onCreate, which runs before any onHandleIntent call, so every handler can use
     * it.
     */
    private Context mContext;

    public MipubChannelService() {
        super("MipubChannelService");
    }

    public void onCreate() {
        super.onCreate();
        mContext = getBaseContext();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent == null) {
            return;
        }
        if (intent.getAction().equalsIgnoreCase("com.miui.mipub.action_close_channel")) {
            closeChannel();
        } else if (intent.getAction().equalsIgnoreCase("com.miui.mipub.action_open_channel")) {
            String authToken = intent.getStringExtra("auth_token");
            String security = intent.getStringExtra("auth_security");
            // If either extra is missing or empty, both values come from the stored account
            // instead, so a token is never paired with a security value from another source.
            if (TextUtils.isEmpty(authToken) || TextUtils.isEmpty(security)) {
                openChannelWithAccount();
            } else {
                openChannelWithToken(authToken, security);
            }
        } else if (intent.getAction().equalsIgnoreCase("com.miui.mipub.action_refresh_token")) {
            // For example, if the first attempt returns null and the second throws, a token from
            // the third attempt still reopens the channel.
            for (int i = 0; i < maxRetryCount; i++) {
                try {
                    ExtendedAuthToken token = refreshAuthToken(mContext);
                    if (token == null) {
                        continue;
                    }
                    Logger.d(MipubChannelService.class.getSimpleName(), "the new auth token ..... obtained");
                    openChannelWithToken(token.authToken, token.security);
                    // Leaves after the first success, so a token is used once and no further
                    // refresh is tried.
                    return;
                } catch (Exception e) {
                    Logger.e(MipubChannelService.class.getSimpleName(), e);
                }
            }
        } else if (intent.getAction().equalsIgnoreCase("com.miui.mipub.action_receive_message")) {
            ArrayList<Bundle> pktExtras = intent
                    .getParcelableArrayListExtra("MESSAGES");
            // Every bundle becomes one packet, and the whole batch goes to the persister in a
            // single call.
            List<a> pkts = new ArrayList<a>(pktExtras.size());
            for (Bundle pktExtra : pktExtras) {
                pkts.add(new a(pktExtra));
            }
            MipubPersister.getInstance().persistPackets(pkts);
        } else if (intent.getAction().equalsIgnoreCase("com.miui.mipub.action_receive_iq")) {
            Bundle bundle = intent.getExtras();
            g iq = new g(bundle);
            // The contacts trigger runs before the receipt is sent.
            MxMessageUtils.triggerAddMipubToContacts(mContext);
            Logger.d("MipubChannelService", "received SyncFollowListEvent iq.");

            String seqVal = MxMessageUtils.getSeqAttribute(iq);
            // The receipt goes back to the iq's sender, echoing its seq attribute and packet id
            // with status "received".
            sendReceipt(iq.getFrom(), seqVal, "received", iq.getPacketID());
        }
    }

    private ExtendedAuthToken refreshAuthToken(Context context) {
        Logger.d(MipubChannelService.class.getSimpleName(), "start invalidating auth token .....");

        // The token cached for the "mipub" service is removed from the AccountManager cache before
        // a new extended token is requested for the same service.
        AccountManager manager = AccountManager.get(context);
        manager.invalidateAuthToken("com.xiaomi",
                AccountUtils.getCachedAuthToken(context, "mipub"));
        return AccountUtils.getExtendedAuthToken(context, "mipub");
    }

    private void openChannelWithAccount() {
        // The build check comes before the account check; either failing only logs and returns,
        // without opening anything.
        if (!isDomesticBuild()) {
            Logger.v("MipubChannelService", "hms not available");
            return;
        }

        if (!AccountUtils.hasAccount(mContext)) {
            Logger.v("MipubChannelService",
                    "trying start channel while no account, return");
            return;
        }

        String userId = AccountUtils.getUserId(mContext);
        String authToken = AccountUtils.getAuthToken(mContext, "mipub");
        String security = AccountUtils.getSecurity(mContext, "mipub");
        aQ.cP(null);
        // Channel id "8" must match the one closed in closeChannel, or open and close act on
        // different channels.
        aQ.aI(mContext).openChannel(userId,
                "8", authToken, "XIAOMI-PASS",
                security, true, null, buildChannelParams());
    }

    /**
     * Same checks and channel call as openChannelWithAccount, but the token and security come from
     * the caller; only the user id is read from the account.
     */
    private void openChannelWithToken(String authToken, String security) {
        if (!isDomesticBuild()) {
            Logger.v("MipubChannelService", "hms not available");
            return;
        }
        if (!AccountUtils.hasAccount(mContext)) {
            Logger.v("MipubChannelService",
                    "trying start channel while no account, return");
            return;
        }
        
        String userId = AccountUtils.getUserId(mContext);
        aQ.cP(null);
        aQ.aI(mContext).openChannel(userId,
                "8", authToken, "XIAOMI-PASS",
                security, true, null, buildChannelParams());
    }

    /**
     * Builds two pairs: "v" is fixed at "3", and "cv" is the app version code as text, so version
     * code 120 gives cv "120".
     */
    private List buildChannelParams() {
        List params = new ArrayList();
        params.add(new BasicNameValuePair("v", "3"));
        int cv = DeviceInfo.getAppVersionCode(this);
        params.add(new BasicNameValuePair("cv", String.valueOf(cv)));
        return params;
    }

    /**
     * Closes channel "8", the same id both open paths use.
     */
    private void closeChannel() {
        aQ.aI(getApplicationContext()).closeChannel(
                "8");
    }

    /**
     * The stored account id is turned into a string and given as the packet's second argument; the
     * packet is then sent with false.
     */
    public static void sendXmppMessage(Context context, String from,
            String to, String type, String content, boolean isGroup) {
        long sender = MipubPersister.getAccountId(context);
        String accountId = String.valueOf(sender);
        XmppMessage pkt = new XmppMessage(from, accountId, to, type, content,
                isGroup);
        pkt.send(false);
    }

    /**
     * Arguments reach the packet in the order to, from, account id, unlike sendXmppMessage, and an
     * extra string is included. The packet's XML becomes a one-element JSON array posted under
     * "msgs", so one packet gives msgs = ["<xml>"].
     */
    public static void sendHttpMessage(Context context, String to, String from,
            String type, String content, String extra, boolean isGroup) {
        long sender = MipubPersister.getAccountId(context);
        String accountId = String.valueOf(sender);
        XmppMessage pkt = new XmppMessage(to, from, accountId,
                type, content, extra, isGroup);
        JSONArray packets = new JSONArray();
        packets.put(pkt.toXML());
        Map<String, String> params = new HashMap<String, String>();
        params.put("msgs", packets.toString());
        MessageSync.sendPostRequest(context, "https://mp.directory.example/mapi/general/mixin/send",
                params);
    }

    /**
     * The packet id is passed both as the second and the fifth constructor argument.
     */
    private void sendReceipt(String to, String seqVal, String status,
            String packetId) {
        new SeqIqPacket(to, packetId, seqVal, status,
                packetId).send();
    }

    // start and close channel with MipubChannelService
    public static void startOpenChannel(Context context) {
        // Setting the package keeps the implicit action intent inside this app.
        Intent intent = new Intent("com.miui.mipub.action_open_channel");
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

    public static void startCloseChannel(Context context) {
        Intent intent = new Intent("com.miui.mipub.action_close_channel");
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

    /**
     * True only when neither flag is set; an international build, for example, gives false, and
     * both open paths then skip opening.
     */
    public static boolean isDomesticBuild() {
        if (!Build.IS_INTERNATIONAL_BUILD && !Build.IS_MIONE) {
            return true;
        }
        return false;
    }

}
