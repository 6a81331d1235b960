// A stand-in for the Garlador backend, NOT the real server: a small in-memory HTTP service on
// localhost (OkHttp's MockWebServer) that the example app and the tests talk to. It checks Hawk
// signatures and answers /events, /shares, /gifs and /issues from what it was sent.
package co.garlador.stubs;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class BackendStandIn {
    private static final String JSON_TYPE = "application/vnd.garlador.v2+json";
    private static final long MAX_SKEW_SECONDS = 60;
    private static final Pattern HAWK_ATTR = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final SecureRandom random = new SecureRandom();

    private final String appId;
    private final String appSecret;
    private final Gson gson = new Gson();
    private final MockWebServer server = new MockWebServer();
    private String url;
    private long clockOffsetSeconds;
    private int unauthorized;

    private final List<Map<String, Object>> events = new ArrayList<>();
    private final Map<String, Map<String, Object>> shares = new LinkedHashMap<>();
    private final Map<String, byte[]> gifs = new HashMap<>();
    private final List<Map<String, Object>> issues = new ArrayList<>();
    /** Hawk ext (the device id) to the 8-character user id given to that device. */
    private final Map<String, String> userIds = new HashMap<>();
    /** Notifications for the next POST /events answer. */
    private final List<Map<String, Object>> queued = new ArrayList<>();
    /** "sent-share-opened" notifications by share id, for the sender's next GET /shares. */
    private final Map<String, List<Map<String, Object>>> forSenders = new HashMap<>();

    public BackendStandIn(String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    /** Starts on 127.0.0.1 at a free port; returns the base URL, without a trailing slash. */
    public String start() throws IOException {
        return start(0);
    }

    /** Starts on 127.0.0.1 at the given port, e.g. that of a stand-in shut down before. */
    public String start(int port) throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return handle(request);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
        url = "http://127.0.0.1:" + server.getPort();
        return url;
    }

    public String url() { return url; }

    public void shutdown() throws IOException { server.shutdown(); }

    /** Moves this stand-in's clock, to make the client's timestamps look stale. */
    public synchronized void setClockOffsetSeconds(long seconds) { clockOffsetSeconds = seconds; }

    public synchronized List<Map<String, Object>> events() { return new ArrayList<>(events); }
    public synchronized List<Map<String, Object>> shares() { return new ArrayList<>(shares.values()); }
    public synchronized byte[] gif(String shareId) { return gifs.get(shareId); }
    public synchronized List<Map<String, Object>> issues() { return new ArrayList<>(issues); }
    public synchronized int issuesCount() { return issues.size(); }
    public synchronized int unauthorizedCount() { return unauthorized; }

    /** The event (type, data, isFirstSession, createdAt, share) goes out with the next /events answer. */
    public synchronized void queueNotification(Map<String, Object> event) { queued.add(event); }

    private synchronized MockResponse handle(RecordedRequest request) {
        byte[] body = request.getBody().readByteArray();
        String denied = checkHawk(request, body);
        if (denied != null) {
            unauthorized++;
            return new MockResponse().setResponseCode(401).setHeader("WWW-Authenticate", denied);
        }
        String target = request.getPath();
        String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
        String method = request.getMethod();
        String device = hawkAttributes(request.getHeader("Authorization")).get("ext");
        try {
            if ("POST".equals(method) && path.equals("/events")) {
                return json(syncResponse(parse(body), device));
            } else if ("POST".equals(method) && path.equals("/shares")) {
                return json(postShare(parse(body), device));
            } else if ("GET".equals(method) && path.equals("/shares")) {
                return json(getShares(query(target, "ids")));
            } else if ("POST".equals(method) && path.equals("/gifs") && query(target, "shareId") != null) {
                gifs.put(query(target, "shareId"), body);
                return json(Map.of());
            } else if ("POST".equals(method) && path.equals("/issues")) {
                issues.add(parse(body));
                return json(Map.of());
            }
            return new MockResponse().setResponseCode(404);
        } catch (RuntimeException e) { // a body that is not the JSON expected
            return new MockResponse().setResponseCode(400);
        }
    }

    /** The SyncResponse: notifications for links that carried a referral code, and a new device's user id. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> syncResponse(Map<String, Object> body, String device) {
        Map<String, Object> answer = new LinkedHashMap<>();
        boolean newDevice = !userIds.containsKey(device);
        String userId = userIdOf(device);
        if (newDevice) answer.put("referralCode", userId);

        List<Map<String, Object>> notifications = new ArrayList<>(queued);
        queued.clear();
        List<Map<String, Object>> sent = (List<Map<String, Object>>) body.get("data");
        for (Map<String, Object> event : sent != null ? sent : List.<Map<String, Object>>of()) {
            events.add(event);
            Map<String, Object> payload = (Map<String, Object>) event.get("payload");
            String link = payload != null ? (String) payload.get("deeplink") : null;
            String code = link != null ? query(link, "_m") : null;
            if (!"session-started".equals(event.get("type")) || code == null || code.length() < 8) continue;

            Map<String, Object> share = shares.get(code);
            if (share != null) {
                share.put("state", "opened");
                share.put("updatedAt", now());
            } else {
                share = new LinkedHashMap<>();
                share.put("id", code);
                share.put("url", cleanUrl(link));
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("url", share.get("url"));
            data.put("senderUserId", code.substring(0, 8));
            data.put("receiverUserId", userId);
            notifications.add(notification("received-share-opened", data, newDevice, share));
            if (shares.containsKey(code)) {
                forSenders.computeIfAbsent(code, k -> new ArrayList<>()).add(notification("sent-share-opened", data, newDevice, share));
            }
        }
        if (!notifications.isEmpty()) answer.put("notifications", notifications);
        return answer;
    }

    /** Keeps the posted share; one without an id gets the sender's user id plus its share id. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> postShare(Map<String, Object> body, String device) {
        Map<String, Object> share = (Map<String, Object>) body.get("data");
        if (share == null) share = new LinkedHashMap<>();
        String id = (String) share.get("id");
        if (id == null || id.length() < 8) {
            String shareId = (String) share.remove("shareId");
            id = userIdOf(device) + (shareId == null || shareId.isEmpty() ? randomId(4) : shareId);
            share.put("id", id);
        }
        share.put("isSubmitted", true);
        shares.put(id, share);
        return Map.of("data", Map.of("id", id));
    }

    /** The known shares among the ids, and what happened to them since the sender last asked. */
    private Map<String, Object> getShares(String ids) {
        List<Map<String, Object>> found = new ArrayList<>();
        List<Map<String, Object>> notifications = new ArrayList<>();
        for (String id : ids != null ? ids.split(",") : new String[0]) {
            if (shares.containsKey(id)) found.add(shares.get(id));
            List<Map<String, Object>> pending = forSenders.remove(id);
            if (pending != null) notifications.addAll(pending);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("data", found);
        if (!notifications.isEmpty()) answer.put("notifications", notifications);
        return answer;
    }

    /** Null when the request is signed right; else the WWW-Authenticate value of the 401. */
    private String checkHawk(RecordedRequest request, byte[] body) {
        String header = request.getHeader("Authorization");
        if (header == null || !header.startsWith("Hawk ")) return "Hawk";
        Map<String, String> a = hawkAttributes(header);
        if (!appId.equals(a.get("id")) || !a.getOrDefault("ts", "").matches("[0-9]{1,18}")
                || a.get("nonce") == null || a.get("mac") == null) {
            return "Hawk error=\"Unknown credentials\"";
        }
        String host = request.getHeader("Host") != null ? request.getHeader("Host") : "";
        int colon = host.lastIndexOf(':');
        String port = colon >= 0 ? host.substring(colon + 1) : "80";
        host = (colon >= 0 ? host.substring(0, colon) : host).toLowerCase(Locale.ENGLISH);
        String hash = a.get("hash") != null ? a.get("hash") : "";
        String ext = a.get("ext") != null ? a.get("ext") : "";
        String normalized = "hawk.1.header\n" + a.get("ts") + "\n" + a.get("nonce") + "\n"
                + request.getMethod() + "\n" + request.getPath() + "\n" + host + "\n" + port + "\n"
                + hash + "\n" + ext + "\n";
        if (!same(hmac(normalized), a.get("mac"))) return "Hawk error=\"Bad mac\"";
        if (!hash.isEmpty()) {
            String type = request.getHeader("Content-Type");
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ENGLISH);
            if (!same(payloadHash(type, body), hash)) return "Hawk error=\"Bad payload hash\"";
        }
        long now = System.currentTimeMillis() / 1000 + clockOffsetSeconds;
        if (Math.abs(Long.parseLong(a.get("ts")) - now) > MAX_SKEW_SECONDS) {
            return "Hawk ts=\"" + now + "\", tsm=\"" + hmac("hawk.1.ts\n" + now + "\n")
                    + "\", error=\"Stale timestamp\"";
        }
        return null;
    }

    private static Map<String, String> hawkAttributes(String header) {
        Map<String, String> attributes = new HashMap<>();
        Matcher m = HAWK_ATTR.matcher(header);
        while (m.find()) attributes.put(m.group(1), m.group(2));
        return attributes;
    }

    private String hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** base64(SHA-256("hawk.1.payload\n{content type}\n{body}\n")) */
    private static String payloadHash(String type, byte[] body) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(("hawk.1.payload\n" + type + "\n").getBytes(StandardCharsets.UTF_8));
            digest.update(body);
            digest.update((byte) '\n');
            return Base64.getEncoder().encodeToString(digest.digest());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean same(String a, String b) {
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    private String userIdOf(String device) {
        return userIds.computeIfAbsent(device, k -> randomId(8));
    }

    private static String randomId(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < length; i++) id.append(chars.charAt(random.nextInt(chars.length())));
        return id.toString();
    }

    private Map<String, Object> notification(String type, Map<String, Object> data, boolean first,
                                             Map<String, Object> share) {
        return Map.of("type", type, "data", data, "isFirstSession", first, "createdAt", now(), "share", share);
    }

    /** The link's path (without the sharing path's first segment on https) and query without _m. */
    private static String cleanUrl(String link) {
        URI uri = URI.create(link);
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        if ("https".equals(uri.getScheme())) path = path.replaceFirst("^/[^/]*", "");
        StringBuilder query = new StringBuilder();
        for (String part : uri.getRawQuery() == null ? new String[0] : uri.getRawQuery().split("&")) {
            if (!part.startsWith("_m=")) query.append(query.length() == 0 ? "?" : "&").append(part);
        }
        return (path.isEmpty() ? "/" : path) + query;
    }

    /** A query parameter of a URL or request target, decoded; null when absent. */
    private static String query(String target, String name) {
        int start = target.indexOf('?');
        if (start < 0) return null;
        String q = target.substring(start + 1).split("#")[0];
        for (String part : q.split("&")) {
            if (part.startsWith(name + "=")) return URLDecoder.decode(part.substring(name.length() + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private static String now() {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.now());
    }

    private Map<String, Object> parse(byte[] body) {
        Map<String, Object> map = gson.fromJson(new String(body, StandardCharsets.UTF_8),
                new TypeToken<Map<String, Object>>() {}.getType());
        return map != null ? map : new LinkedHashMap<String, Object>();
    }

    private MockResponse json(Map<String, ?> body) {
        return new MockResponse().setResponseCode(200)
                .setHeader("Content-Type", JSON_TYPE).setBody(gson.toJson(body));
    }
}
