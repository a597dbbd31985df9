// Stand-in for the app's own server (not available): REST API, web pages, photos, ads and XMPP notices (new and expired messages), all driven by a data file.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zentatia.dto.Attachment;
import com.zentatia.dto.Message;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {
    private static final String[] PHYSICIAN_FIELDS = {"id", "associationId", "lastName", "firstName", "middleName",
            "fullName", "medicalSchool", "medicalYear", "specialtyPrimary", "certificates", "officeAddress",
            "officeAddress2", "officeCity", "officeState", "officeZip", "officePhone", "officeEmail", "secondAddress",
            "secondAddress2", "secondCity", "secondState", "secondZip", "secondPhone", "secondEmail", "website",
            "mobilePhone", "birthDate", "imageUrl", "version", "active"};
    private static final String[] PHARMACY_FIELDS = {"id", "name", "address", "address2", "city", "state", "zip",
            "main_phone", "secondary_phone", "main_fax", "website"};
    private static final String LOGIN_ERROR = "Invalid e-mail or password";
    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    /** One stored message: the DTO plus what the DTO cannot hold. */
    private static final class Msg {
        final Message m;
        String birthday = "";
        final TreeMap<Integer, byte[]> files = new TreeMap<>();
        Msg(Message m) { this.m = m; }
    }

    private record Resp(int code, String type, byte[] body, Map<String, String> headers) {}

    private final int port;
    private final JSONObject data;
    private final List<JSONObject> users = new ArrayList<>();
    private final Map<String, String[]> keys = new HashMap<>();               // consumerKey -> {secret, userId}
    private final Map<Integer, Map<String, Set<Integer>>> favorites = new HashMap<>();
    private final Map<Integer, Msg> messages = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private volatile String minAppVersion;
    private int nextMessageId = 1, adCursor;
    private HttpServer server;
    private ExecutorService pool;
    private final ExecutorService xmppWorker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "stub-xmpp");
        t.setDaemon(true);
        return t;
    });
    private XMPPConnection xmpp;                                                  // used only on xmppWorker
    private final ScheduledExecutorService expiry = Executors.newSingleThreadScheduledExecutor();

    public StubServer(int port, File dataFile) {
        this.port = port;
        try {
            data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
            JSONArray u = data.getJSONArray("users");
            for (int i = 0; i < u.length(); i++) users.add(u.getJSONObject(i));
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot read data file " + dataFile + ": " + e, e);
        }
        minAppVersion = data.optString("minAppVersion", "0");
    }

    public void setMinAppVersion(String v) { minAppVersion = v; }

    /** Adds a record to a list of the data (e.g. "physicians"), as the server publishing new data. */
    public synchronized void publish(String key, JSONObject record) { data.optJSONArray(key).put(record); }

    public void start() {
        System.setProperty("java.awt.headless", "true");
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
        }
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        System.out.println("StubServer listening on http://127.0.0.1:" + port + "/");
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
        expiry.shutdownNow();
        xmppWorker.execute(() -> { if (xmpp != null) try { xmpp.disconnect(); } catch (Exception ignored) { } });
        xmppWorker.shutdown();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File file = new File(args.length > 1 ? args[1] : "stubs/server-data.json");
        StubServer s = new StubServer(port, file);
        s.start();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private void handle(HttpExchange ex) {
        Resp r;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) { r = route(ex, body); }
        } catch (Exception e) {
            e.printStackTrace();
            r = new Resp(500, "application/json", "{\"error\":\"internal error\"}".getBytes(StandardCharsets.UTF_8), Map.of());
        }
        try {
            r.headers().forEach(ex.getResponseHeaders()::set);
            ex.getResponseHeaders().set("Content-Type", r.type());
            ex.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
            // An ad answer comes in two packets, as over a slow network; the rest comes whole.
            int first = ex.getRequestURI().getRawPath().startsWith("/ad/") ? r.body().length / 2 : r.body().length;
            if (first > 0) ex.getResponseBody().write(r.body(), 0, first);
            if (first < r.body().length) {
                ex.getResponseBody().flush();
                Thread.sleep(200);
                ex.getResponseBody().write(r.body(), first, r.body().length - first);
            }
        } catch (Exception e) {
            System.err.println("StubServer: could not answer: " + e);
        } finally {
            ex.close();
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + r.code());
    }

    private Resp route(HttpExchange ex, byte[] body) throws Exception {
        String method = ex.getRequestMethod(), raw = ex.getRequestURI().getRawPath();
        String base = "http://" + Optional.ofNullable(ex.getRequestHeaders().getFirst("Host")).orElse("localhost:" + port);
        if (raw.startsWith("/ad/")) return ad(raw.substring(4), base);
        String path = URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8).replaceAll("/{2,}", "/");
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (path.startsWith("/rest/")) return rest(ex, method, path.substring(5), q, body, base);
        if (path.startsWith("/images/")) return physicianImage(path);
        if (path.startsWith("/ads/")) return adContent(path.substring(5));
        Map<String, String> form = "POST".equals(method) ? query(new String(body, StandardCharsets.UTF_8)) : Map.of();
        switch (path) {
            case "/forgotpassword": return forgotPassword(method, form);
            case "/info": return info();
            case "/registration/iphone/start": return registration(method, form);
            default: return html(404, page("Not found", "<p>Nothing here.</p>"));
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static Resp json(int code, Object o) { return json(code, o, Map.of()); }

    private static Resp json(int code, Object o, Map<String, String> headers) {
        return new Resp(code, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8), headers);
    }

    private static Resp html(int code, String s) {
        return new Resp(code, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8), Map.of());
    }

    private static JSONObject obj(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static Resp error(int code, String text) throws Exception { return json(code, obj("error", text)); }

    // ------------------------------------------------------------------ data look-ups

    private List<JSONObject> list(String key) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        JSONArray a = data.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    private JSONObject find(List<JSONObject> l, String field, Object value) {
        for (JSONObject o : l) if (o.has(field) && String.valueOf(value).equalsIgnoreCase(o.optString(field))) return o;
        return null;
    }

    private JSONObject userByEmail(String email) { return email == null ? null : find(users, "email", email.trim()); }
    private JSONObject userById(int id) { return find(users, "userId", id); }
    private JSONObject userByPhysician(int pid) { return find(users, "physicianId", pid); }
    private JSONObject physician(int id) throws Exception { return find(list("physicians"), "id", id); }

    private String fullName(JSONObject p) {
        if (p == null) return "unknown";
        String n = p.optString("fullName", "");
        if (!n.isEmpty()) return n;
        String mid = p.optString("middleName", "");
        return p.optString("firstName") + (mid.isEmpty() ? "" : " " + mid) + " " + p.optString("lastName") + ", MD";
    }

    private JSONArray physicianRecord(JSONObject p) throws Exception {
        JSONArray a = new JSONArray();
        for (String f : PHYSICIAN_FIELDS) {
            switch (f) {
                case "id", "associationId", "version" -> a.put(p.optInt(f));
                case "active" -> a.put(p.optBoolean(f, true));
                case "fullName" -> a.put(fullName(p));
                default -> a.put(p.optString(f, ""));
            }
        }
        JSONObject extras = new JSONObject(), src = p.optJSONObject("extras");
        if (src != null) for (Iterator<String> it = src.keys(); it.hasNext(); ) {
            String k = it.next();
            extras.put(k, src.optString(k, ""));
        }
        return a.put(extras);
    }

    private int maxVersion(List<JSONObject> l) {
        int v = 0;
        for (JSONObject o : l) v = Math.max(v, o.optInt("version"));
        return v;
    }

    private List<JSONObject> ofAssociation(String key, int assoc) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject o : list(key)) if (!o.has("associationId") || o.optInt("associationId") == assoc) l.add(o);
        return l;
    }

    private static int num(String s, int dflt) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return dflt; }
    }

    /** Compares dotted version numbers ("1.0" vs "1.0.2"); parts are read as leading digits. */
    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int xi = i < x.length ? num(x[i].replaceAll("^(\\d*).*$", "$1"), 0) : 0;
            int yi = i < y.length ? num(y[i].replaceAll("^(\\d*).*$", "$1"), 0) : 0;
            if (xi != yi) return Integer.compare(xi, yi);
        }
        return 0;
    }

    // ------------------------------------------------------------------ REST

    private Resp rest(HttpExchange ex, String method, String p, Map<String, String> q, byte[] body, String base)
            throws Exception {
        var h = ex.getRequestHeaders();
        if (p.equals("/secure/key")) {
            JSONObject u = userByEmail(q.get("username"));
            String pw = h.getFirst("password");
            if (u == null || pw == null || !pw.equals(u.optString("password"))) return json(200, obj("error", LOGIN_ERROR));
            String key = hex(16), secret = hex(16);
            keys.put(key, new String[]{secret, String.valueOf(u.getInt("userId"))});
            return json(200, obj("consumerKey", key, "consumerSecret", secret));
        }
        Map<String, String> oauth = new HashMap<>();
        Matcher mt = OAUTH_PARAM.matcher(Optional.ofNullable(h.getFirst("Authorization")).orElse(""));
        while (mt.find()) oauth.put(mt.group(1), mt.group(2));
        String[] k = keys.get(oauth.getOrDefault("oauth_consumer_key", ""));
        String sig = oauth.getOrDefault("oauth_signature", "");
        if (k == null || !(sig.equals(k[0] + "&") || sig.equals(k[0] + "%26"))) return error(401, "unauthorized");
        JSONObject user = userById(Integer.parseInt(k[1]));
        String appVersion = h.getFirst("appVersion");
        if (appVersion != null && appVersion.matches(".*\\d.*") && compareVersions(appVersion, minAppVersion) < 0)
            return json(403, obj("error", "app version too old"), Map.of("reason", "expired"));
        if (!user.optBoolean("active", true)) return json(403, obj("error", "account inactive"), Map.of("reason", "inactive"));
        int uid = user.getInt("userId"), myPid = user.optInt("physicianId");
        int assoc = num(q.getOrDefault("associationId", ""), 0);

        switch (method + " " + p) {
            case "GET /secure/physician": {
                JSONObject u = userByEmail(q.get("username"));
                JSONObject ph = u == null ? null : physician(u.optInt("physicianId"));
                if (ph == null) return error(404, "unknown user");
                return json(200, obj("aaData", new JSONArray().put(physicianRecord(ph))));
            }
            case "GET /secure/userLookup": {
                JSONObject u = userByEmail(q.get("emailAddress"));
                return u == null ? error(404, "unknown user") : json(200, obj("id", u.getInt("userId")));
            }
            case "GET /secure/adserver": {
                JSONObject a = find(list("associations"), "id", num(q.getOrDefault("association", ""), -1));
                return a == null ? error(404, "unknown association") : json(200, obj("sId", a.optString("adServerId")));
            }
            case "GET /secure/associationgroups": {
                JSONArray a = new JSONArray();
                for (JSONObject o : list("associations")) a.put(obj("id", o.getInt("id"), "name", o.optString("name")));
                return json(200, obj("associations", a));
            }
            case "GET /currentversion":
                return json(200, obj("physician_version", maxVersion(ofAssociation("physicians", assoc)),
                        "pharmacy_version", maxVersion(ofAssociation("pharmacies", assoc)),
                        "specialty_version", maxVersion(list("specialties"))));
            case "GET /all_physicians": {
                int v = num(q.getOrDefault("version", "0"), 0), start = Math.max(0, num(q.getOrDefault("start", "0"), 0));
                int size = num(q.getOrDefault("pageSize", "500"), 500);
                List<JSONObject> l = new ArrayList<>();
                for (JSONObject o : ofAssociation("physicians", assoc)) if (o.optInt("version") >= v) l.add(o);
                l.sort(Comparator.comparingInt(o -> o.optInt("id")));
                JSONArray a = new JSONArray();
                for (int i = start; i < l.size() && i < start + (long) size; i++) a.put(physicianRecord(l.get(i)));
                return json(200, obj("iAssociationRecords", l.size(), "aaData", a));
            }
            case "GET /subscriberstatus": {
                JSONArray ids = new JSONArray();
                for (JSONObject o : list("physicians")) if (o.optBoolean("messaging")) ids.put(o.getInt("id"));
                return json(200, new JSONArray().put(ids));
            }
            case "GET /secure/specialties": {
                int v = num(q.getOrDefault("version", "0"), 0);
                JSONArray a = new JSONArray();
                for (JSONObject o : list("specialties"))
                    if (o.optInt("version") >= v)
                        a.put(new JSONArray().put(o.getInt("id")).put(o.optString("abbreviation")).put(o.optString("description")));
                return json(200, obj("aaData", a));
            }
            case "GET /pharmacies": {
                int v = num(q.getOrDefault("version", "0"), 0);
                JSONArray a = new JSONArray();
                for (JSONObject o : ofAssociation("pharmacies", assoc)) {
                    if (o.optInt("version") < v) continue;
                    JSONObject ph = new JSONObject();
                    for (String f : PHARMACY_FIELDS) ph.put(f, f.equals("id") ? (Object) o.getInt(f) : o.optString(f, ""));
                    a.put(ph);
                }
                return json(200, obj("pharmacies", a));
            }
            case "GET /secure/favorites": {
                Map<String, Set<Integer>> f = favorites.getOrDefault(uid, Map.of());
                return json(200, obj("physician_ids", new JSONArray(f.getOrDefault("physician", Set.of())),
                        "pharmacy_ids", new JSONArray(f.getOrDefault("pharmacy", Set.of()))));
            }
            case "POST /secure/favorites", "DELETE /secure/favorites": {
                String type = q.getOrDefault("type", "");
                int other = num(q.getOrDefault("otherId", ""), -1);
                if (!(type.equals("physician") || type.equals("pharmacy")) || other < 0) return error(400, "need otherId and type");
                Set<Integer> s = favorites.computeIfAbsent(uid, x -> new HashMap<>()).computeIfAbsent(type, x -> new LinkedHashSet<>());
                if (method.equals("POST")) s.add(other); else s.remove(other);
                return json(200, new JSONObject());
            }
            case "GET /secure/unreadMessages":
                return unreadMessages(uid);
            case "GET /messages/inbox", "GET /messages/saved", "GET /messages/sent": {
                String box = p.substring(10);
                JSONArray a = new JSONArray();
                List<Msg> l = new ArrayList<>(messages.values());
                Collections.reverse(l);
                for (Msg x : l) if (inBox(x.m, box, uid)) a.put(messageJson(x, base));
                return json(200, a);
            }
            case "POST /messages/sent/0", "POST /messages/sent":
                return newMessage(uid, myPid, new JSONObject(new String(body, StandardCharsets.UTF_8)));
            default:
        }
        Matcher m;
        if ((m = Pattern.compile("/messages/sent/(\\d+)/attachments/(\\d+)").matcher(p)).matches() && method.equals("POST")) {
            Msg x = messages.get(Integer.parseInt(m.group(1)));
            if (x == null || !Objects.equals(x.m.getFromUserId(), uid)) return error(404, "no such message");
            byte[] file = multipartFile(h.getFirst("Content-Type"), body);
            if (file == null) return error(400, "expected multipart part 'attachmentFile'");
            x.files.put(Integer.parseInt(m.group(2)), file);
            return json(200, new JSONObject());
        }
        if ((m = Pattern.compile("/messages/(\\d+)/attachments/(\\d+)(/file)?").matcher(p)).matches() && method.equals("GET")) {
            Msg x = messages.get(Integer.parseInt(m.group(1)));
            byte[] file = x == null || !participant(x.m, uid) ? null : x.files.get(Integer.parseInt(m.group(2)));
            return file == null ? error(404, "no such attachment") : new Resp(200, "image/jpeg", file, Map.of());
        }
        if ((m = Pattern.compile("/messages/(inbox|saved|sent)/(\\d+)").matcher(p)).matches()) {
            Msg x = messages.get(Integer.parseInt(m.group(2)));
            if (x == null || !participant(x.m, uid)) return error(404, "no such message");
            boolean recipient = Objects.equals(x.m.getToUserId(), uid), sentBox = m.group(1).equals("sent");
            switch (method) {
                case "GET":
                    return json(200, messageJson(x, base));
                case "PUT": {
                    if (!recipient) return error(404, "not your message");
                    JSONObject b = new JSONObject(new String(body, StandardCharsets.UTF_8));
                    if (b.has("unread")) x.m.setTimeRead(b.getBoolean("unread") ? null
                            : Optional.ofNullable(x.m.getTimeRead()).orElse(new Date()));
                    if (b.has("saved")) x.m.setRecipientSaved(b.getBoolean("saved"));
                    return json(200, new JSONObject());
                }
                case "DELETE": {
                    if (sentBox ? !Objects.equals(x.m.getFromUserId(), uid) : !recipient) return error(404, "not your message");
                    if (sentBox) x.m.setSenderDeleted(true); else x.m.setRecipientDeleted(true);
                    return json(200, new JSONObject());
                }
                default:
            }
        }
        return error(404, "no such resource: " + method + " " + p);
    }

    private String hex(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    // ------------------------------------------------------------------ messages

    private static boolean participant(Message m, int uid) {
        return Objects.equals(m.getFromUserId(), uid) || Objects.equals(m.getToUserId(), uid);
    }

    private static boolean inBox(Message m, String box, int uid) {
        return switch (box) {
            case "inbox" -> Objects.equals(m.getToUserId(), uid) && !m.isRecipientDeleted() && !m.isRecipientSaved();
            case "saved" -> Objects.equals(m.getToUserId(), uid) && !m.isRecipientDeleted() && m.isRecipientSaved();
            default -> Objects.equals(m.getFromUserId(), uid) && !m.isSenderDeleted();
        };
    }

    private int unreadInbox(int uid) {
        int n = 0;
        for (Msg x : messages.values()) if (inBox(x.m, "inbox", uid) && x.m.getTimeRead() == null) n++;
        return n;
    }

    private JSONObject messageJson(Msg x, String base) throws Exception {
        Message m = x.m;
        List<Attachment> atts = new ArrayList<>();
        for (int n : x.files.keySet()) {
            Attachment a = new Attachment();
            a.setId(n);
            a.setMessageId(m.getId());
            a.setMimeType("image/jpeg");
            a.setCaption("");
            a.setBaseUrl(base + "/rest/messages/" + m.getId() + "/attachments/" + n);
            atts.add(a);
        }
        m.setAttachments(atts);
        m.setAttachmentCount(atts.size());
        JSONObject o = m.toJsonForRecipient();
        if (!x.birthday.isEmpty()) o.getJSONObject("patientInfo").put("birthday", x.birthday);
        return o;
    }

    private Resp newMessage(int uid, int myPid, JSONObject b) throws Exception {
        JSONObject to = b.optJSONObject("to");
        int toPid = to == null ? -1 : to.optInt("physicianId", -1);
        if (physician(toPid) == null) return error(400, "unknown recipient physician");
        Message m = new Message();
        m.setId(nextMessageId++);
        m.setFromUserId(uid);
        m.setFromPhysicianId(myPid);
        m.setToPhysicianId(toPid);
        JSONObject toUser = userByPhysician(toPid);
        if (toUser != null) m.setToUserId(toUser.getInt("userId"));
        m.setSubject(b.optString("subject", ""));
        m.setBody(b.optString("body", ""));
        String pr = b.optString("priority", "normal");
        m.setPriority(List.of("normal", "urgent", "emergent").contains(pr) ? pr : "normal");
        m.setEncrypted(false);
        m.setTimeCreated(new Date());
        if (b.has("replyingToId") && !b.isNull("replyingToId")) {
            int r = b.optInt("replyingToId", -1);
            m.setReplyingToId(r);
            Msg orig = messages.get(r);
            if (orig != null && participant(orig.m, uid)) orig.m.setHasReply(true);
        }
        Msg x = new Msg(m);
        JSONObject pi = b.optJSONObject("patientInfo");
        if (pi != null) {
            m.setPatientName(pi.optString("name", ""));
            m.setPatientRoom(pi.optString("room", ""));
            m.setPatientMedRec(pi.optString("medRecNum", ""));
            x.birthday = pi.optString("birthday", "");
        }
        messages.put(m.getId(), x);
        if (m.getToUserId() != null)
            announce(m.getToUserId(), m.getSubject(), obj("unreadCount", unreadInbox(m.getToUserId()), "messageId", m.getId()));
        double minutes = Double.parseDouble(data.optString("expiredAfterMinutes", "30"));
        expiry.schedule(() -> expire(m), (long) (minutes * 60_000), TimeUnit.MILLISECONDS);
        return json(202, obj("messageId", m.getId()));
    }

    private Resp unreadMessages(int uid) throws Exception {
        int minutes = data.optInt("expiredAfterMinutes", 30);
        long now = System.currentTimeMillis();
        JSONArray to = new JSONArray(), expired = new JSONArray();
        for (Msg x : messages.values()) {
            Message m = x.m;
            if (m.getTimeRead() != null) continue;
            if (inBox(m, "inbox", uid))
                to.put(obj("id", m.getId(), "subject", m.getSubject(), "fromName", fullName(physician(m.getFromPhysicianId()))));
            if (inBox(m, "sent", uid) && !m.isRecipientDeleted() && now - m.getTimeCreated().getTime() >= minutes * 60_000L)
                expired.put(obj("id", m.getId(), "subject", m.getSubject(), "toName", fullName(physician(m.getToPhysicianId())),
                        "expired", minutes));
        }
        return json(200, obj("to", to, "expired", expired));
    }

    /** Warns the sender, by one XMPP notice, of a message that is still unread after expiredAfterMinutes. */
    private synchronized void expire(Message m) {
        if (m.getTimeRead() != null || m.isRecipientDeleted()) return;
        try {
            m.setErrorStatus("Your message to " + fullName(physician(m.getToPhysicianId())) + " has NOT been viewed within "
                    + data.optString("expiredAfterMinutes", "30") + " minutes");
            announce(m.getFromUserId(), m.getSubject(), obj("errorStatus", m.getErrorStatus(), "messageId", m.getId()));
        } catch (Exception e) {
            System.err.println("StubServer: could not expire message " + m.getId() + ": " + e);
        }
    }

    /** Returns the bytes of the part named attachmentFile (or of the only file part), null if none. */
    static byte[] multipartFile(String contentType, byte[] body) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!bm.find()) return null;
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] found = null;
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || next < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, next);
            if (head.matches("(?is).*name=\"?attachmentFile\"?.*")) return content;
            if (head.toLowerCase().contains("filename=")) found = content;
            pos = next + 2;
        }
        return found;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------ XMPP notices

    private void announce(int toUserId, String subject, JSONObject body) {
        xmppWorker.execute(() -> {
            try {
                if (xmpp == null || !xmpp.isConnected() || !xmpp.isAuthenticated()) {
                    if (xmpp != null) try { xmpp.disconnect(); } catch (Exception ignored) { }
                    xmpp = null;
                    ConnectionConfiguration c = new ConnectionConfiguration("localhost", 5222, "localhost");
                    c.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
                    c.setRosterLoadedAtLogin(false);
                    c.setSendPresence(false);
                    c.setReconnectionAllowed(false);
                    XMPPConnection x = new XMPPConnection(c);
                    x.connect();
                    x.login("notifier", data.optString("notifierPassword"), "stub");
                    xmpp = x;
                }
                org.jivesoftware.smack.packet.Message n = new org.jivesoftware.smack.packet.Message(
                        toUserId + "@localhost", org.jivesoftware.smack.packet.Message.Type.chat);
                n.setSubject(subject);
                n.setBody(body.toString());
                xmpp.sendPacket(n);
            } catch (Throwable e) {
                System.err.println("StubServer: XMPP notice " + body + " not sent: " + e);
                if (xmpp != null) try { xmpp.disconnect(); } catch (Exception ignored) { }
                xmpp = null;
            }
        });
    }

    /** Best effort: gives a newly registered user an XMPP account on the prosody started by stubs/xmpp/start-xmpp.sh. */
    private void registerXmppAccount(int userId, String password) {
        File cfg = new File(Optional.ofNullable(System.getenv("XMPP_STATE")).orElse("/tmp/stub-xmpp"), "prosody.cfg.lua");
        if (!cfg.isFile()) return;
        xmppWorker.execute(() -> {
            try {
                Process pr = new ProcessBuilder("prosodyctl", "--config", cfg.getPath(), "register", String.valueOf(userId),
                        "localhost", password).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                if (!pr.waitFor(30, TimeUnit.SECONDS)) pr.destroyForcibly();
            } catch (Exception e) {
                System.err.println("StubServer: could not register XMPP account " + userId + ": " + e);
            }
        });
    }

    // ------------------------------------------------------------------ images and ads

    private static Resp png(BufferedImage img) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Resp(200, "image/png", out.toByteArray(), Map.of());
    }

    private static Color colorOf(String s) {
        return Color.getHSBColor((s.hashCode() & 0xffff) / 65536f, 0.45f, 0.85f);
    }

    private Resp physicianImage(String path) throws Exception {
        String[] parts = path.split("/");                                 // "", "images", assoc, file
        JSONObject p = null;
        if (parts.length == 4)
            for (JSONObject o : list("physicians"))
                if (String.valueOf(o.optInt("associationId")).equals(parts[2]) && o.optString("imageUrl").equals(parts[3])) p = o;
        if (p == null) return html(404, page("Not found", "<p>No such photo.</p>"));
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(colorOf(fullName(p)));
        g.fillRect(0, 0, 96, 96);
        g.setColor(Color.WHITE);
        g.fillOval(30, 14, 36, 36);
        g.fillOval(14, 56, 68, 60);
        g.dispose();
        return png(img);
    }

    private Resp ad(String encoded, String base) throws Exception {
        JSONObject req;
        try {
            String b64 = URLDecoder.decode(encoded.replace("+", "%2B"), StandardCharsets.UTF_8).replaceAll("\\s", "")
                    .replace('-', '+').replace('_', '/');
            req = new JSONObject(new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return json(200, obj("success", false));
        }
        List<JSONObject> ads = list("ads");
        if (find(list("associations"), "adServerId", req.optString("APPID", "\u0000")) == null || ads.isEmpty())
            return json(200, obj("success", false));
        JSONObject ad = ads.get(adCursor++ % ads.size());
        String k = String.valueOf(ad.optInt("id"));
        return json(200, obj("success", true, "destinationURL", base + "/ads/" + k, "media", base + "/ads/" + k + ".png"));
    }

    private Resp adContent(String name) throws Exception {
        boolean image = name.endsWith(".png");
        JSONObject ad = find(list("ads"), "id", image ? name.substring(0, name.length() - 4) : name);
        if (ad == null) return html(404, page("Not found", "<p>No such ad.</p>"));
        if (!image)
            return html(200, page(ad.optString("title"), "<p>" + esc(ad.optString("text")) + "</p>"));
        BufferedImage img = new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color c = ad.has("color") ? Color.decode(ad.getString("color")) : colorOf(ad.optString("title"));
        g.setColor(c);
        g.fillRect(0, 0, 320, 50);
        g.setColor(c.brighter());
        for (int x = 0; x < 320; x += 40) g.fillRect(x, 0, 20, 50);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 320, 4);
        g.fillRect(0, 46, 320, 4);
        g.dispose();
        return png(img);
    }

    // ------------------------------------------------------------------ web pages

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title><style>body{font-family:sans-serif;margin:1em}.error{color:#b00}"
                + "input{display:block;margin:.3em 0 .8em;width:100%}</style></head><body><h1>" + esc(title) + "</h1>"
                + body + "</body></html>";
    }

    private String associationName() throws Exception {
        List<JSONObject> a = list("associations");
        return a.isEmpty() ? "" : a.get(0).optString("name");
    }

    private Resp forgotPassword(String method, Map<String, String> form) throws Exception {
        String email = form.getOrDefault("email", "").trim(), msg = "";
        if (method.equals("POST")) {
            if (userByEmail(email) != null)
                return html(200, page("Password reset", "<p>A reset link has been sent to " + esc(email) + ".</p>"));
            msg = "<p class=\"error\">No account uses that e-mail address.</p>";
        }
        return html(200, page("Forgot password", msg + "<form method=\"post\" action=\"/forgotpassword\">"
                + "<label>E-mail<input type=\"email\" name=\"email\" value=\"" + esc(email) + "\"></label>"
                + "<button type=\"submit\">Send reset link</button></form>"));
    }

    private Resp info() throws Exception {
        List<JSONObject> a = list("associations");
        JSONObject as = a.isEmpty() ? new JSONObject() : a.get(0);
        return html(200, page("About", "<p>Physician directory and secure messaging for <b>" + esc(associationName())
                + "</b>.</p><p>Support: e-mail <a href=\"mailto:" + esc(as.optString("supportEmail")) + "\">"
                + esc(as.optString("supportEmail")) + "</a> or call <a href=\"tel:" + esc(as.optString("supportPhone")) + "\">"
                + esc(as.optString("supportPhone")) + "</a>.</p>"));
    }

    private Resp registration(String method, Map<String, String> form) throws Exception {
        String email = form.getOrDefault("email", "").trim(), password = form.getOrDefault("password", ""), error = null;
        if (method.equals("POST")) {
            JSONObject p = find(list("physicians"), "officeEmail", email);
            if (email.isEmpty() || password.isEmpty()) error = "Please enter your e-mail address and a password.";
            else if (p == null) error = "That e-mail address is not a physician's office e-mail of " + associationName() + ".";
            else if (userByEmail(email) != null || userByPhysician(p.getInt("id")) != null) error = "That account is already registered.";
            else {
                int id = 0;
                for (JSONObject u : users) id = Math.max(id, u.optInt("userId"));
                users.add(obj("userId", id + 1, "email", email, "password", password, "physicianId", p.getInt("id"), "active", true));
                registerXmppAccount(id + 1, password);
                return html(200, page("Registration complete", "<p>Welcome, " + esc(fullName(p)) + ".</p>"
                        + "<script>if (window.dbapp) window.dbapp.finishRegistration(" + JSONObject.quote(email) + ", "
                        + JSONObject.quote(password) + ");</script>"));
            }
        }
        return html(200, page("Register", (error == null ? "" : "<p class=\"error\">" + esc(error) + "</p>")
                + "<form method=\"post\" action=\"/registration/iphone/start\">"
                + "<label>Office e-mail<input type=\"email\" name=\"email\" value=\"" + esc(email) + "\"></label>"
                + "<label>Password<input type=\"password\" name=\"password\"></label>"
                + "<button type=\"submit\">Register</button></form>"
                + "<p><a href=\"#\" onclick=\"window.dbapp.returnLogin(); return false;\">Back to login</a></p>"));
    }
}
