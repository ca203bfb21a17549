// Stand-in for the app's servers: the public-account directory and message servers (/mapi/..., /spbook/...),
// the yellow-page directory (/yellowpage/...), file storage (PUT and GET /<bucket>/<name>), media
// (/media/<name>, scaled for thumbnail parameters) and the push exchange (/push/...). State is in memory;
// the accounts, the user and the first messages come from stubs/data/server.json. It listens on 127.0.0.1.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.xiaomi.smack.packet.a;
import com.xiaomi.smack.packet.b;
import com.xiaomi.smack.packet.d;
import com.xiaomi.smack.packet.g;
import com.xiaomi.smack.packet.h;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

public class StubServer {

    public static final String DOMAIN = "@xiaomi.com";

    private final HttpServer http;
    private final JSONObject user;
    private final Map<Long, JSONObject> accounts = new LinkedHashMap<>();
    /** What the user follows and blocks, by account id. */
    public final Set<Long> follows = Collections.synchronizedSet(new LinkedHashSet<>());
    public final Set<Long> blocked = Collections.synchronizedSet(new LinkedHashSet<>());
    /** Messages held for the user, by packet id, until the app acks them. */
    public final Map<String, String> queue = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Every packet the app sent (push or HTTP), as XML, and the events it posted. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /** Stored files, by path. */
    public final Map<String, byte[]> files = Collections.synchronizedMap(new HashMap<>());
    private final AtomicLong seq = new AtomicLong(1000);
    /** Makes this server's tokens its own, so a token of an earlier server is not taken. */
    private final String nonce = Long.toString(System.nanoTime(), 36);
    private volatile boolean channelOpen;
    /** While set, the server cannot be reached: every request fails. */
    public volatile boolean unreachable;

    public StubServer(File data) throws IOException, JSONException {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        user = json.getJSONObject("user");
        JSONArray list = json.getJSONArray("accounts");
        for (int k = 0; k < list.length(); k++) {
            accounts.put(list.getJSONObject(k).getLong("mipubId"), list.getJSONObject(k));
        }
        JSONArray follow = json.getJSONArray("follows");
        for (int k = 0; k < follow.length(); k++) {
            follows.add(follow.getLong(k));
        }
        File[] media = new File(data.getParentFile(), "media").listFiles();
        for (File f : media == null ? new File[0] : media) {
            files.put("/media/" + f.getName(), Files.readAllBytes(f.toPath()));
        }
        JSONArray messages = json.getJSONArray("messages");
        for (int k = 0; k < messages.length(); k++) {
            JSONObject m = messages.getJSONObject(k);
            queueMessage(m.getLong("from"), m.optString("body"), m.optJSONObject("ext"));
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
    }

    /** Starts the default server on stubs/data/server.json and points stubs.server at it. */
    public static StubServer startDefault() throws IOException, JSONException {
        StubServer server = new StubServer(new File("stubs/data/server.json"));
        server.start();
        System.setProperty("stubs.server", server.url());
        return server;
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String userId() {
        return user.optString("id");
    }

    public String encryptedUserId() {
        return user.optString("encryptedId");
    }

    /** The "authToken,security" tokens the account manager hands out for the user. */
    public String spbookToken() {
        return user.optString("token") + nonce + "," + user.optString("security");
    }

    public String pushToken() {
        return user.optString("pushToken") + nonce + "," + user.optString("security");
    }

    public String mediaUrl(String name) {
        return url() + "/media/" + name;
    }

    /** Holds a message from an account for the user; it goes out when the channel opens or on pull. */
    public synchronized String queueMessage(long fromMipubId, String body, JSONObject ext) {
        a message = new a();
        message.setPacketID("srv" + seq.incrementAndGet());
        message.setFrom(fromMipubId + DOMAIN);
        message.setTo(user.optString("id") + DOMAIN);
        message.setChannelId("8");
        message.setType("mipub");
        message.setSeq(String.valueOf(seq.get()));
        message.setBody(body);
        if (ext != null) {
            b msg = new b("msg", null, (List<String>) null, null);
            msg.setText(ext.toString());
            b extension = new b("ext", "xm:mipub", (List<String>) null, null);
            extension.a(msg);
            message.c(extension);
        }
        queue.put(message.getPacketID(), message.toXML());
        return message.getPacketID();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (unreachable) {
                reply(exchange, 503, "text/plain", "unreachable".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            if ("PUT".equals(exchange.getRequestMethod())) {
                files.put(path, body);
                reply(exchange, 200, "application/json", ok(new JSONObject().put("objectName", path)).toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            if ("POST".equals(exchange.getRequestMethod())) {
                params.putAll(form(new String(body, StandardCharsets.UTF_8)));
            }
            if (files.containsKey(path)) {
                reply(exchange, 200, "image/png", scaled(files.get(path), params));
                return;
            }
            JSONObject answer = answer(path, params, exchange.getRequestHeaders().getFirst("Cookie"));
            if (answer == null) {
                reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else if (answer.optInt("code") == 401) {
                reply(exchange, 401, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject answer(String path, Map<String, String> p, String cookie) throws Exception {
        if (path.startsWith("/yellowpage/")) {
            return yellowPage(path, p);
        }
        if (path.startsWith("/push/")) {
            return push(path, p);
        }
        if (path.equals("/mapi/general/mipub/info")) {
            JSONObject account = accounts.get(parseId(p.get("mipubId")));
            return account == null ? error(404, "no such account") : ok(describe(account));
        }
        if (path.startsWith("/spbook/yellowpage/multimodule/mipubmodule")) {
            JSONObject account = accounts.get(parseId(p.get("miid")));
            return ok(account == null ? new JSONArray() : account.optJSONArray("menu"));
        }
        if (path.equals("/mapi/general/mixin/send")) {
            take(new JSONArray(p.get("msgs")));
            return ok(new JSONObject());
        }
        if (path.startsWith("/spbook/event/push")) {
            events.add(p.get("data"));
            return ok(new JSONObject());
        }
        if (path.equals("/mapi/mipub/info")) {
            JSONObject account = accounts.get(parseId(p.get("mipubId")));
            return account == null ? error(404, "no such account") : ok(describe(account));
        }
        if (!signedIn(cookie)) {
            return error(401, "invalid-token");
        }
        long id = parseId(p.get("mipubId"));
        switch (path) {
            case "/mapi/user/followlist":
                return ok(new JSONObject().put("list", new JSONArray(follows)));
            case "/mapi/mipub/infolist": {
                JSONArray list = new JSONArray();
                for (String each : String.valueOf(p.get("mipubIds")).split(",")) {
                    JSONObject account = accounts.get(parseId(each));
                    if (account != null) {
                        // The list gives the yellow-page id as a number; the single account's info as a string.
                        list.put(describe(account).put("yellowpageId", account.getLong("yellowpageId")));
                    }
                }
                return ok(new JSONObject().put("mipubList", list));
            }
            case "/mapi/user/followstatus":
                return ok(new JSONObject().put("status", !accounts.containsKey(id) ? "none" : follows.contains(id) ? "followed" : "notfollow"));
            case "/mapi/user/follow":
                if (!accounts.containsKey(id)) {
                    return error(404, "no such account");
                }
                follows.add(id);
                return ok(new JSONObject());
            case "/mapi/user/unfollow":
                follows.remove(id);
                return ok(new JSONObject());
            case "/mapi/user/block":
                if (!accounts.containsKey(id)) {
                    return error(404, "no such account");
                }
                blocked.add(id);
                return ok(new JSONObject());
            case "/mapi/user/unblock":
                blocked.remove(id);
                return ok(new JSONObject());
            case "/mapi/user/blockstatus":
                return ok(new JSONObject().put("status", blocked.contains(id) ? "blocked" : "unblocked"));
            case "/mapi/message/pull":
                return ok(new JSONObject().put("period", 2 * 3600 * 1000L).put("msgs", pending()));
            case "/mapi/message/send":
                take(new JSONArray(p.get("msgs")));
                return ok(new JSONObject());
            default:
                return null;
        }
    }

    private JSONObject yellowPage(String path, Map<String, String> p) throws JSONException {
        JSONObject account = accounts.get(parseId(p.get("id")));
        if (account == null) {
            return ok(null);
        }
        if (path.equals("/yellowpage/info")) {
            return ok(new JSONObject().put("name", account.getString("name")).put("thumbnail", account.getString("icon")));
        }
        return path.equals("/yellowpage/menu") ? ok(account.optJSONArray("menu")) : null;
    }

    private JSONObject push(String path, Map<String, String> p) throws Exception {
        boolean user = userId().equals(p.get("user")) && (this.user.optString("pushToken") + nonce).equals(p.get("token"));
        switch (path) {
            case "/push/open":
                if (!user) {
                    return error(401, "invalid-token");
                }
                channelOpen = true;
                // What goes out over the channel is delivered: it leaves the queue.
                JSONArray delivered = pending();
                queue.clear();
                return ok(new JSONObject().put("msgs", delivered));
            case "/push/close":
                channelOpen = false;
                return ok(new JSONObject());
            case "/push/send":
                if (!user || !channelOpen) {
                    return error(401, "not-bind");
                }
                return ok(new JSONObject().put("msgs", take(new JSONArray().put(p.get("xml")))));
            default:
                return null;
        }
    }

    private JSONArray pending() {
        synchronized (queue) {
            return new JSONArray(queue.values());
        }
    }

    /** Takes packets the app sent and gives the server's answers: acks for chat messages, results for receipts. */
    private JSONArray take(JSONArray xmls) throws Exception {
        JSONArray answers = new JSONArray();
        for (int k = 0; k < xmls.length(); k++) {
            String xml = xmls.getString(k);
            received.add(xml);
            h packet = parse(xml);
            if (packet instanceof a) {
                a message = (a) packet;
                b receipt = message.cQ("received");
                if ("ack".equals(message.getType()) && receipt != null) {
                    queue.remove(receipt.getAttributeValue("id"));
                } else if (!"ack".equals(message.getType())) {
                    a ack = new a();
                    ack.setPacketID("srv" + seq.incrementAndGet());
                    ack.setFrom(message.getTo());
                    ack.setTo(message.getFrom());
                    ack.setChannelId("8");
                    ack.setType("ack");
                    ack.c(new b("received", "xm:chat", new String[]{"id"}, new String[]{message.getPacketID()}));
                    answers.put(ack.toXML());
                }
            } else if (packet instanceof g && ((g) packet).ne() == d.CS) {
                g iq = (g) packet;
                g result = new g();
                result.setPacketID(iq.getPacketID());
                result.setFrom(iq.getTo());
                result.setTo(iq.getFrom());
                result.setChannelId("8");
                result.a(d.CT);
                for (b ext : iq.getExtensions()) {
                    result.c(new b(ext.getElementName(), "xm", (List<String>) null, null));
                }
                answers.put(result.toXML());
            }
        }
        return answers;
    }

    private static h parse(String xml) throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(xml));
        parser.nextTag();
        return "message".equals(parser.getName()) ? com.xiaomi.smack.a.a.a(parser) : com.xiaomi.smack.a.a.a(parser, null);
    }

    private JSONObject describe(JSONObject account) throws JSONException {
        return new JSONObject().put("mipubId", account.getLong("mipubId")).put("name", account.getString("name"))
                .put("iconUrl", mediaUrl(account.getString("icon"))).put("vipIconUrl", "")
                .put("yellowpageId", String.valueOf(account.getLong("yellowpageId")))
                .put("desc", account.optString("desc"));
    }

    private boolean signedIn(String cookie) {
        return cookie != null && cookie.contains("serviceToken=" + user.optString("token") + nonce);
    }

    private static long parseId(String value) {
        if (value == null) {
            return -1;
        }
        String digits = value.replaceAll("[@/].*", "");
        try {
            return Long.parseLong(digits);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("code", 0).put("data", data == null ? JSONObject.NULL : data);
    }

    private static JSONObject error(int code, String reason) throws JSONException {
        return new JSONObject().put("code", code).put("data", new JSONObject().put("reason", reason));
    }

    private static Map<String, String> form(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    /** The picture, scaled to w x h when the thumbnail parameters ask for it. */
    private static byte[] scaled(byte[] picture, Map<String, String> p) throws IOException {
        if (!"1".equals(p.get("thumb")) || p.get("w") == null || p.get("h") == null) {
            return picture;
        }
        BufferedImage source = ImageIO.read(new ByteArrayInputStream(picture));
        if (source == null) {
            return picture;
        }
        int w = Integer.parseInt(p.get("w"));
        int h = Integer.parseInt(p.get("h"));
        BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        thumb.getGraphics().drawImage(source.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumb, "png", out);
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
