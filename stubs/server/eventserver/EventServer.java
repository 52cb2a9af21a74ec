/*
 * Stand-in for the event's data service (its JSON web API under /api/ and its three real-time
 * hubs under /signalr/), which cannot be had here. A small server on the JDK's HttpServer and Gson
 * that serves what the app calls from the seed file stubs/server/seed.json and the placeholder
 * images in stubs/server/images, keeping every change in memory. Run main (port argument, default
 * 8080) or, in tests, start(0).
 */
package eventserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class EventServer {
    static final String SEED = "stubs/server/seed.json";
    static final String IMAGES = "stubs/server/images";
    /** Nulls are written (e.g. "endDateTime": null); HTML characters stay as they are. */
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    private static final Pattern SAFE_HOST = Pattern.compile("[A-Za-z0-9.:\\-\\[\\]]+");
    private static final Pattern SAFE_FILE = Pattern.compile("[A-Za-z0-9_\\-]+\\.[A-Za-z0-9]+");
    private static final Pattern PART_NAME = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");

    /** The seed document, changed in place; every read and write holds the lock of this server. */
    private final JsonObject data;
    /** Lower-case email -> the last code "mailed" to it. */
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Hubs hubs = new Hubs(this);
    private HttpServer http;
    private ExecutorService pool;

    private EventServer(JsonObject data) {
        this.data = data;
    }

    public static void main(String[] args) throws InterruptedException {
        EventServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Event back-end stand-in on " + server.url());
        Thread.currentThread().join();
    }

    /** Loads a fresh copy of the seed and listens on localhost (port 0 takes any free port). */
    public static EventServer start(int port) {
        try (Reader reader = Files.newBufferedReader(Paths.get(SEED), StandardCharsets.UTF_8)) {
            EventServer server = new EventServer(JsonParser.parseReader(reader).getAsJsonObject());
            server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            // Long polls wait up to 5 s each, so every request gets a thread of its own.
            server.pool = Executors.newCachedThreadPool();
            server.http.setExecutor(server.pool);
            server.http.createContext("/", server::handle);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException("cannot start the event back-end stand-in", e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://localhost:" + port() + "/";
    }

    public void stop() {
        hubs.stopAll();
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last login code "mailed" to this address, or null. */
    public synchronized String lastCode(String email) {
        return email == null ? null : codes.get(email.trim().toLowerCase(Locale.ROOT));
    }

    /** An error reply: the handler stops and the client gets this status and message. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static void failIf(boolean failed, int status, String message) {
        if (failed) {
            throw new Fail(status, message);
        }
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String route = path.toLowerCase(Locale.ROOT);
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (route.equals("/")) {
                send(ex, 200, "text/html; charset=UTF-8", ("<!DOCTYPE html><html><head><title>Annual Meeting</title>"
                        + "</head><body><h1>Annual Meeting</h1><p>The event's web page (served by the back-end "
                        + "stand-in).</p></body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (route.startsWith("/images/")) {
                image(ex, path.substring("/images/".length()));
            } else if (route.startsWith("/signalr/")) {
                hubs.handle(ex, route.substring("/signalr/".length()), query);
            } else if (route.startsWith("/operator/poll/")) {
                hubs.operator(ex, route.substring("/operator/poll/".length()), query);
            } else if (route.startsWith("/api/")) {
                json(ex, 200, api(ex, route.substring("/api/".length()), query));
            } else {
                throw new Fail(404, "not found");
            }
        } catch (Fail f) {
            text(ex, f.status, f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            text(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    // ---- web API ----

    private JsonElement api(HttpExchange ex, String route, Map<String, String> q) throws IOException {
        String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        if (route.endsWith("/getlist")) {
            failIf(!method.equals("GET") && !method.equals("POST"), 405, "use GET");
            return getList(ex, route.substring(0, route.length() - "/getlist".length()), q.get("eventid"));
        }
        failIf(!method.equals("POST"), 405, "use POST");
        switch (route) {
            case "attendee/emaillogincode":
                return emailLoginCode(q.get("eventid"), q.get("email"));
            case "attendee/verifyemail":
                return verifyEmail(q.get("eventid"), q.get("email"), q.get("code"));
            case "attendee/save":
                return saveAttendee(me(ex), body(ex));
            case "chatsession/create": {
                JsonObject me = me(ex);
                Integer to = intOf(member(body(ex), "to"));
                failIf(to == null, 400, "\"to\" must be an attendee id");
                return createSession(me, to);
            }
            case "chatsession/archive": {
                JsonObject me = me(ex);
                Integer id = intOf(q.get("id"));
                failIf(id == null, 400, "ID is missing");
                return archiveSession(me, id);
            }
            case "chatmessage/send": {
                JsonObject me = me(ex);
                JsonObject body = body(ex);
                Integer sessionId = intOf(member(body, "chatSessionId"));
                JsonElement text = member(body, "message");
                failIf(sessionId == null || text == null || !text.isJsonPrimitive(), 400, "chatSessionId and message are needed");
                return sendMessage(me, sessionId, text.getAsString());
            }
            case "photo/upload":
                return upload(ex);
            default:
                throw new Fail(404, "no such endpoint");
        }
    }

    private synchronized JsonArray getList(HttpExchange ex, String kind, String eventId) {
        switch (kind) {
            case "attendee": {
                JsonObject me = attendeeByKey(header(ex, "access_key"));
                return array(byEvent("attendees", eventId), a -> attendeeView(a, me));
            }
            case "session": return array(byEvent("sessions", eventId), JsonObject::deepCopy);
            case "speaker": return array(byEvent("speakers", eventId), JsonObject::deepCopy);
            case "map": return array(byEvent("maps", eventId), JsonObject::deepCopy);
            case "mobilenavigation": return array(byEvent("navigation", eventId), JsonObject::deepCopy);
            case "mobilenotification": return array(byEvent("notifications", eventId), JsonObject::deepCopy);
            case "activity": return array(byEvent("activities", eventId), JsonObject::deepCopy);
            case "photo": return array(byEvent("photos", null), JsonObject::deepCopy);
            case "sessionhandout": return array(byEvent("handouts", null), JsonObject::deepCopy);
            case "award":
                return array(byEvent("awards", null), award -> {
                    JsonObject copy = award.deepCopy();
                    if (!bool(award, "isPublic")) {
                        // An award that is not public yet keeps its winner to itself.
                        copy.addProperty("winnerName", "");
                        copy.addProperty("winnerImageUrl", "");
                    }
                    return copy;
                });
            case "chatsession":
                return array(sessionsOf(num(me(ex), "id")), this::sessionView);
            case "chatmessage": {
                Set<Integer> mine = sessionsOf(num(me(ex), "id")).stream().map(s -> num(s, "id")).collect(Collectors.toSet());
                return array(where("chatMessages", m -> mine.contains(num(m, "chatSessionID"))), JsonObject::deepCopy);
            }
            default:
                throw new Fail(404, "no such list");
        }
    }

    private synchronized JsonElement emailLoginCode(String eventId, String email) {
        JsonObject attendee = attendeeByEmail(eventId, email);
        failIf(attendee == null, 404, "email not registered");
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(str(attendee, "email").toLowerCase(Locale.ROOT), code);
        System.out.println("[mail] login code for " + str(attendee, "email") + ": " + code);
        System.out.flush();
        return new JsonPrimitive(true);
    }

    /** The code stays valid after use: the app re-verifies its stored email and code at each start. */
    private synchronized JsonObject verifyEmail(String eventId, String email, String code) {
        JsonObject attendee = attendeeByEmail(eventId, email);
        failIf(attendee == null || code == null
                || !code.trim().equals(codes.get(str(attendee, "email").toLowerCase(Locale.ROOT))), 401, "wrong code");
        return attendeeView(attendee, attendee);
    }

    private synchronized JsonObject saveAttendee(JsonObject me, JsonObject body) {
        Integer id = intOf(member(body, "ID"));
        failIf(id == null || id != num(me, "id"), 403, "an attendee may only save itself");
        for (String key : new String[] {"Name", "Title", "Company", "LongDescription"}) {
            JsonElement value = member(body, key);
            if (value != null && value.isJsonPrimitive()) {
                me.addProperty(Character.toLowerCase(key.charAt(0)) + key.substring(1), value.getAsString());
            }
        }
        return attendeeView(me, me);
    }

    /** The open session between the caller and "to", made when there is none. */
    private synchronized JsonObject createSession(JsonObject me, int to) {
        int myId = num(me, "id");
        failIf(find("attendees", "id", to) == null, 404, "no such attendee");
        failIf(to == myId, 400, "cannot chat with oneself");
        for (JsonObject s : sessionsOf(myId)) {
            if (isSide(s, to)) {
                return sessionView(s);
            }
        }
        JsonObject s = obj("id", nextId("chatSessions", "id"), "from", myId, "to", to, "enteredDate", now(),
                "IsActive", true, "archived", false);
        items("chatSessions").add(s);
        return sessionView(s);
    }

    private synchronized JsonElement archiveSession(JsonObject me, int id) {
        JsonObject s = find("chatSessions", "id", id);
        failIf(s == null || bool(s, "archived"), 404, "no such chat session");
        failIf(!isSide(s, num(me, "id")), 403, "not your chat session");
        s.addProperty("archived", true);
        return new JsonPrimitive(true);
    }

    /** Stores a message from a side of the session and pushes "receive" to both sides' chat hubs. */
    synchronized JsonObject sendMessage(JsonObject sender, int sessionId, String text) {
        JsonObject s = find("chatSessions", "id", sessionId);
        failIf(s == null || bool(s, "archived"), 404, "no such chat session");
        failIf(!isSide(s, num(sender, "id")), 403, "not your chat session");
        failIf(text.trim().isEmpty(), 400, "empty message");
        JsonObject m = obj("id", nextId("chatMessages", "id"), "chatSessionID", sessionId, "from", num(sender, "id"),
                "message", text, "imageUrl", "", "statusID", 0, "IsActive", true, "enteredDate", now());
        items("chatMessages").add(m);
        hubs.receive(m, num(s, "from"), num(s, "to"));
        return m.deepCopy();
    }

    /** Marks a message read when the reader is a side of its session and not its sender. */
    synchronized boolean markRead(JsonObject reader, int messageId) {
        JsonObject m = find("chatMessages", "id", messageId);
        failIf(m == null, 404, "no such message");
        JsonObject s = find("chatSessions", "id", num(m, "chatSessionID"));
        int me = num(reader, "id");
        if (s == null || !isSide(s, me) || num(m, "from") == me) {
            return false;
        }
        m.addProperty("statusID", 1);
        return true;
    }

    /** A selfie: the multipart part "bitmap" becomes a new photo served from /images/. */
    private JsonObject upload(HttpExchange ex) throws IOException {
        JsonObject me = me(ex);
        byte[] image = filePart(ex.getRequestBody().readAllBytes(), header(ex, "Content-Type"), "bitmap");
        failIf(image == null || image.length == 0, 400, "no image part named \"bitmap\"");
        synchronized (this) {
            int id = nextId("photos", "id");
            boolean png = image.length > 3 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G';
            String file = "upload-" + id + (png ? ".png" : ".jpg");
            uploads.put(file, image);
            JsonObject photo = obj("id", id, "name", "Selfie", "shortDescription", "Selfie by " + str(me, "name"),
                    "longDescription", "", "imageUrl", "{server}images/" + file, "thumbnailUrl", "{server}images/" + file,
                    "sortOrder", nextId("photos", "sortOrder"), "IsActive", true, "enteredDate", now());
            items("photos").add(photo);
            return photo.deepCopy();
        }
    }

    /** The bytes of the multipart/form-data part with this name, or null. */
    static byte[] filePart(byte[] body, String contentType, String name) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!m.find()) {
            return null;
        }
        // ISO-8859-1 maps each byte to one char, so string offsets are byte offsets.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "\r\n--" + m.group(1).trim();
        int pos = text.indexOf(delimiter.substring(2));
        while (pos >= 0) {
            int start = pos + delimiter.length() - 2;
            int headersEnd = text.indexOf("\r\n\r\n", start);
            int next = headersEnd < 0 ? -1 : text.indexOf(delimiter, headersEnd + 4);
            if (text.startsWith("--", start) || next < 0) {
                return null;
            }
            Matcher n = PART_NAME.matcher(text.substring(start, headersEnd));
            if (n.find() && n.group(1).equals(name)) {
                return Arrays.copyOfRange(body, headersEnd + 4, next);
            }
            pos = next + 2;
        }
        return null;
    }

    private void image(HttpExchange ex, String file) throws IOException {
        failIf(!SAFE_FILE.matcher(file).matches(), 404, "no such image");
        byte[] bytes = uploads.get(file);
        Path path = Paths.get(IMAGES, file);
        if (bytes == null && Files.isRegularFile(path)) {
            bytes = Files.readAllBytes(path);
        }
        failIf(bytes == null, 404, "no such image");
        String lower = file.toLowerCase(Locale.ROOT);
        send(ex, 200, lower.endsWith(".png") ? "image/png" : lower.endsWith(".gif") ? "image/gif"
                : lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream", bytes);
    }

    // ---- the store ----

    synchronized JsonArray items(String list) {
        if (!data.has(list)) {
            data.add(list, new JsonArray());
        }
        return data.getAsJsonArray(list);
    }

    /** The stored objects of a list that pass the test (live, not copies). */
    synchronized List<JsonObject> where(String list, Predicate<JsonObject> test) {
        List<JsonObject> out = new ArrayList<>();
        items(list).forEach(e -> {
            if (test.test(e.getAsJsonObject())) {
                out.add(e.getAsJsonObject());
            }
        });
        return out;
    }

    synchronized JsonObject find(String list, String key, int value) {
        List<JsonObject> found = where(list, o -> num(o, key) == value);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The list's items of that event: all when eventId is null, none when it names no event. */
    private List<JsonObject> byEvent(String list, String eventId) {
        Integer event = intOf(eventId);
        return where(list, o -> eventId == null || event != null && Objects.equals(event, intOf(o.get("eventID"))));
    }

    private static JsonArray array(List<JsonObject> items, Function<JsonObject, JsonElement> view) {
        JsonArray out = new JsonArray();
        items.forEach(o -> out.add(view.apply(o)));
        return out;
    }

    private int nextId(String list, String key) {
        return where(list, o -> true).stream().mapToInt(o -> num(o, key)).max().orElse(0) + 1;
    }

    synchronized JsonObject attendeeByKey(String key) {
        List<JsonObject> found = where("attendees", a -> key != null && !key.isEmpty() && key.equals(str(a, "accessKey")));
        return found.isEmpty() ? null : found.get(0);
    }

    private JsonObject attendeeByEmail(String eventId, String email) {
        List<JsonObject> found = byEvent("attendees", eventId);
        found.removeIf(a -> email == null || !email.trim().equalsIgnoreCase(str(a, "email")));
        return found.isEmpty() ? null : found.get(0);
    }

    /** The attendee as lists show it: the access key only on the caller's own record. */
    private static JsonObject attendeeView(JsonObject attendee, JsonObject me) {
        JsonObject view = attendee.deepCopy();
        if (me == null || num(me, "id") != num(attendee, "id")) {
            view.remove("accessKey");
        }
        return view;
    }

    /** The attendee's chat sessions that are not archived. */
    private List<JsonObject> sessionsOf(int attendeeId) {
        return where("chatSessions", s -> !bool(s, "archived") && isSide(s, attendeeId));
    }

    private static boolean isSide(JsonObject session, int attendeeId) {
        return num(session, "from") == attendeeId || num(session, "to") == attendeeId;
    }

    private JsonObject sessionView(JsonObject s) {
        JsonObject view = obj("id", num(s, "id"));
        for (String side : new String[] {"from", "to"}) {
            JsonObject a = find("attendees", "id", num(s, side));
            a = a == null ? new JsonObject() : a;
            view.addProperty(side, num(s, side));
            view.addProperty(side + "Name", str(a, "name"));
            view.addProperty(side + "Title", str(a, "title"));
            view.addProperty(side + "Company", str(a, "company"));
            view.addProperty(side + "ImageUrl", str(a, "imageUrl"));
        }
        view.add("enteredDate", s.get("enteredDate"));
        view.addProperty("IsActive", bool(s, "IsActive"));
        return view;
    }

    // ---- small helpers ----

    /** The attendee named by the access_key header; 401 without one. */
    private JsonObject me(HttpExchange ex) {
        JsonObject me = attendeeByKey(header(ex, "access_key"));
        failIf(me == null, 401, "a valid access_key header is needed");
        return me;
    }

    static String now() {
        return DATE.format(Instant.now());
    }

    /** A JSON object from names and values given in turn (strings, numbers, booleans, JSON, null). */
    static JsonObject obj(Object... namesAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            o.add((String) namesAndValues[i], GSON.toJsonTree(namesAndValues[i + 1]));
        }
        return o;
    }

    static int num(JsonObject o, String key) {
        Integer value = intOf(o.get(key));
        return value == null ? 0 : value;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && Boolean.parseBoolean(e.getAsString());
    }

    /** An int from a JSON number or numeric string (ids may come either way); null otherwise. */
    static Integer intOf(Object value) {
        if (value instanceof JsonElement) {
            value = ((JsonElement) value).isJsonPrimitive() ? ((JsonElement) value).getAsString() : null;
        }
        try {
            return value == null ? null : (int) Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A member of a JSON object, its name matched ignoring case; null when absent or null. */
    static JsonElement member(JsonObject o, String name) {
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isJsonNull()) {
                return e.getValue();
            }
        }
        return null;
    }

    static JsonObject body(HttpExchange ex) throws IOException {
        JsonElement e;
        try {
            e = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (RuntimeException bad) {
            throw new Fail(400, "the body is not JSON");
        }
        failIf(!e.isJsonObject(), 400, "the body must be a JSON object");
        return e.getAsJsonObject();
    }

    static String header(HttpExchange ex, String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    /** Query parameters, their names in lower case. */
    static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            out.put(key.toLowerCase(Locale.ROOT), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    /**
     * Writes JSON, replacing the token "{server}" with this server's address as the client named
     * it in the Host header, so seeded URLs work on any port.
     */
    static void json(HttpExchange ex, int status, JsonElement value) throws IOException {
        String host = header(ex, "Host");
        if (host == null || !SAFE_HOST.matcher(host).matches()) {
            host = "localhost:" + ex.getLocalAddress().getPort();
        }
        String text = GSON.toJson(value).replace("{server}", "http://" + host + "/");
        send(ex, status, "application/json; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static void text(HttpExchange ex, int status, String message) {
        try {
            send(ex, status, "text/plain; charset=UTF-8", String.valueOf(message).getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            // the client has gone, or a reply was already under way
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
