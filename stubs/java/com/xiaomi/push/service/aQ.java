// Stand-in for the vendor push client. Opening a channel asks the stand-in server (/push/open) and
// answers with the com.xiaomi.push.channel_opened broadcast; a packet sent goes to the server
// (/push/send); what the server answers or holds for the user (acks, queued messages) comes back as the
// new_msg / new_iq broadcasts.
package com.xiaomi.push.service;

import android.content.Context;
import android.content.Intent;

import com.xiaomi.accountsdk.request.SimpleRequest;
import com.xiaomi.accountsdk.utils.EasyMap;
import com.xiaomi.smack.packet.a;
import com.xiaomi.smack.packet.g;
import com.xiaomi.smack.packet.h;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class aQ {

    private static final String SERVER = "http://push.service.example";
    private static aQ instance;

    private final Context context;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile String userId;
    private volatile String token;
    private volatile String channel;

    private aQ(Context context) {
        this.context = context;
    }

    /** The client's settings; the stand-in has none. */
    public static void cP(Object settings) {
    }

    public static synchronized aQ aI(Context context) {
        if (instance == null) {
            instance = new aQ(context.getApplicationContext());
        }
        return instance;
    }

    public void openChannel(String userId, String chid, String token, String authMethod, String security,
            boolean encrypted, Object extra, List params) {
        worker.execute(() -> {
            Intent opened = event("com.xiaomi.push.channel_opened", chid);
            try {
                Map data = call("/push/open", new EasyMap<String, String>().easyPut("user", userId).easyPut("chid", chid).easyPut("token", token));
                this.userId = userId;
                this.token = token;
                this.channel = chid;
                context.sendBroadcast(opened.putExtra("ext_succeeded", true));
                deliver(data);
            } catch (Exception e) {
                context.sendBroadcast(opened.putExtra("ext_succeeded", false).putExtra("ext_reason", 1)
                        .putExtra("ext_reason_msg", e.getMessage()));
            }
        });
    }

    public void closeChannel(String chid) {
        worker.execute(() -> {
            if (channel != null && channel.equals(chid)) {
                channel = null;
                context.sendBroadcast(event("com.xiaomi.push.channel_closed", chid).putExtra("ext_reason", 0));
            }
        });
    }

    /** Sends a message; true when the server took it. */
    public boolean a(a message, boolean encrypted) {
        try {
            deliver(send(message));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Sends an IQ. */
    public void e(g iq) {
        worker.execute(() -> {
            try {
                deliver(send(iq));
            } catch (Exception e) {
                // lost, as on a dropped connection
            }
        });
    }

    private Map send(h packet) throws Exception {
        if (channel == null) {
            throw new IllegalStateException("channel closed");
        }
        return call("/push/send", new EasyMap<String, String>().easyPut("user", userId).easyPut("token", token).easyPut("xml", packet.toXML()));
    }

    private Map call(String path, Map<String, String> params) throws Exception {
        SimpleRequest.MapContent content = SimpleRequest.postAsMap(SERVER + path, params, null, true);
        Object code = content.getFromBody("code");
        if (!Integer.valueOf(0).equals(code)) {
            Map data = (Map) content.getFromBody("data");
            throw new IllegalStateException(data == null ? "error" : String.valueOf(data.get("reason")));
        }
        return (Map) content.getFromBody("data");
    }

    /** Broadcasts the packets the server handed out. */
    private void deliver(Map data) throws Exception {
        List msgs = data == null ? null : (List) data.get("msgs");
        if (msgs == null) {
            return;
        }
        for (Object xml : msgs) {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new StringReader((String) xml));
            parser.nextTag();
            boolean isMessage = "message".equals(parser.getName());
            h packet = isMessage ? com.xiaomi.smack.a.a.a(parser) : com.xiaomi.smack.a.a.a(parser, null);
            context.sendBroadcast(event(isMessage ? "com.xiaomi.push.new_msg" : "com.xiaomi.push.new_iq", "8")
                    .putExtra("ext_packet", packet.toBundle()));
        }
    }

    private Intent event(String action, String chid) {
        return new Intent(action).setPackage(context.getPackageName()).putExtra("ext_chid", chid);
    }
}
