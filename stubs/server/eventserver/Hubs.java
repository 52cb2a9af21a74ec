/*
 * Part of the stand-in for the event's data service, which cannot be had here: its three real-time
 * hubs (chatHub, pollHub, qaHub) over the simple HTTP protocol the hub client stand-in speaks
 * (connect, long poll, invoke, stop; JSON bodies), and the operator calls that run the poll.
 * It shares the stores of EventServer.
 */
package eventserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntPredicate;

import static eventserver.EventServer.Fail;
import static eventserver.EventServer.failIf;
import static eventserver.EventServer.intOf;
import static eventserver.EventServer.member;
import static eventserver.EventServer.num;
import static eventserver.EventServer.obj;
import static eventserver.EventServer.str;

final class Hubs {
    private static final String[] NAMES = {"chatHub", "pollHub", "qaHub"};
    private static final long POLL_MILLIS = 5_000;
    private static final long IDLE_MILLIS = 120_000;

    private final EventServer server;
    private final Map<String, Conn> conns = new ConcurrentHashMap<>();
    /** Question id -> attendee id -> option id; guarded by the server's lock, as is shown. */
    private final Map<Integer, Map<Integer, Integer>> votes = new HashMap<>();
    /** The poll question on show, 0 for none. */
    private int shown;

    /** One client connection: its attendee, its hubs and the events waiting for its next poll. */
    private static final class Conn {
        final String id = UUID.randomUUID().toString();
        final int attendee;
        final Set<String> hubs;
        final List<JsonObject> queue = new ArrayList<>();
        boolean stopped;
        volatile long seen = System.currentTimeMillis();

        Conn(int attendee, Set<String> hubs) {
            this.attendee = attendee;
            this.hubs = hubs;
        }
    }

    Hubs(EventServer server) {
        this.server = server;
    }

    /** BASE/connect, BASE/poll, BASE/invoke and BASE/stop, BASE being /signalr/. */
    void handle(HttpExchange ex, String route, Map<String, String> q) throws IOException, InterruptedException {
        if (route.equals("poll")) {
            poll(ex, conn(q));
            return;
        }
        failIf(!ex.getRequestMethod().equalsIgnoreCase("POST"), 405, "use POST");
        switch (route) {
            case "connect":
                connect(ex, q);
                break;
            case "invoke":
                invoke(ex, conn(q));
                break;
            case "stop": {
                Conn c = conns.remove(String.valueOf(q.get("connectionid")));
                if (c != null) {
                    stop(c);
                }
                EventServer.json(ex, 200, new JsonObject());
                break;
            }
            default:
                throw new Fail(404, "no such hub call");
        }
    }

    private Conn conn(Map<String, String> q) {
        Conn c = conns.get(String.valueOf(q.get("connectionid")));
        failIf(c == null, 404, "unknown connection");
        return c;
    }

    private static String hubName(String name) {
        for (String known : NAMES) {
            if (known.equalsIgnoreCase(name.trim())) {
                return known;
            }
        }
        throw new Fail(400, "unknown hub " + name);
    }

    private void connect(HttpExchange ex, Map<String, String> q) throws IOException {
        JsonObject attendee = server.attendeeByKey(q.get("access_key"));
        failIf(attendee == null, 403, "the access_key names no attendee");
        Set<String> hubs = new LinkedHashSet<>();
        for (String name : q.getOrDefault("hubs", "").split(",")) {
            if (!name.trim().isEmpty()) {
                hubs.add(hubName(name));
            }
        }
        long now = System.currentTimeMillis();
        conns.values().removeIf(c -> now - c.seen > IDLE_MILLIS);
        Conn c = new Conn(num(attendee, "id"), hubs);
        synchronized (server) {
            if (hubs.contains("qaHub")) {
                push(c, "qaHub", "hello", new JsonPrimitive(true));
                push(c, "qaHub", "showQuestionList", questionList());
            }
            if (hubs.contains("pollHub") && shown != 0) {
                showQuestion(c, server.find("poll", "ID", shown));
            }
            conns.put(c.id, c);
        }
        EventServer.json(ex, 200, obj("connectionId", c.id));
    }

    /** Holds the request up to 5 s until an event is queued, then hands over the whole queue. */
    private void poll(HttpExchange ex, Conn c) throws IOException, InterruptedException {
        JsonArray events = new JsonArray();
        c.seen = System.currentTimeMillis();
        synchronized (c) {
            long end = c.seen + POLL_MILLIS;
            for (long left = POLL_MILLIS; c.queue.isEmpty() && !c.stopped && left > 0; left = end - System.currentTimeMillis()) {
                c.wait(left);
            }
            failIf(c.stopped, 404, "connection stopped");
            c.queue.forEach(events::add);
            c.queue.clear();
        }
        c.seen = System.currentTimeMillis();
        EventServer.json(ex, 200, events);
    }

    private void invoke(HttpExchange ex, Conn c) throws IOException {
        JsonObject call = EventServer.body(ex);
        String hub = hubName(str(call, "hub"));
        JsonElement args = call.get("args");
        JsonElement result;
        try {
            result = call(hub, str(call, "method").toLowerCase(Locale.ROOT),
                    args != null && args.isJsonArray() ? args.getAsJsonArray() : new JsonArray());
        } catch (Fail f) {
            throw new Fail(400, f.getMessage());
        }
        EventServer.json(ex, 200, obj("result", result));
    }

    /** Runs a hub method; every method takes the caller's access key first. Failures become 400. */
    private JsonElement call(String hub, String method, JsonArray args) {
        JsonObject who = server.attendeeByKey(args.size() > 0 && args.get(0).isJsonPrimitive() ? args.get(0).getAsString() : null);
        failIf(who == null, 400, "the first argument must be a valid access key");
        switch (hub + "." + method) {
            case "chatHub.send": {
                JsonObject m = object(args, 1);
                Integer sessionId = intOf(member(m, "chatSessionID"));
                JsonElement text = member(m, "message");
                failIf(sessionId == null || text == null || !text.isJsonPrimitive(), 400, "chatSessionID and message are needed");
                return server.sendMessage(who, sessionId, text.getAsString()).get("id");
            }
            case "chatHub.read": {
                Integer id = intOf(member(object(args, 1), "ID"));
                failIf(id == null, 400, "ID is needed");
                return new JsonPrimitive(server.markRead(who, id));
            }
            case "pollHub.vote":
                return vote(who, object(args, 1));
            case "qaHub.add":
                return add(who, args.size() > 1 ? intOf(args.get(1)) : null, args.size() > 2 ? args.get(2) : null);
            default:
                throw new Fail(400, "unknown hub method " + hub + "." + method);
        }
    }

    private static JsonObject object(JsonArray args, int i) {
        failIf(args.size() <= i || !args.get(i).isJsonObject(), 400, "argument " + i + " must be an object");
        return args.get(i).getAsJsonObject();
    }

    // ---- chatHub ----

    /** Pushes a stored message as "receive" to the chat hubs of both sides of its session. */
    void receive(JsonObject m, int from, int to) {
        JsonObject arg = obj("ID", m.get("id"), "ChatSessionID", m.get("chatSessionID"), "StatusID", m.get("statusID"),
                "From", m.get("from"), "Message", m.get("message"), "ImageUrl", m.get("imageUrl"),
                "EnteredDate", m.get("enteredDate"), "IsActive", m.get("IsActive"));
        broadcast("chatHub", "receive", arg, a -> a == from || a == to);
    }

    // ---- pollHub ----

    /** One vote per attendee and question; a later vote replaces the earlier one. */
    private JsonElement vote(JsonObject who, JsonObject answer) {
        synchronized (server) {
            Integer questionId = intOf(member(answer, "QuestionID"));
            Integer optionId = intOf(member(answer, "OptionID"));
            JsonObject question = questionId == null ? null : server.find("poll", "ID", questionId);
            failIf(question == null || optionId == null || !options(question).containsKey(optionId), 400, "unknown question or option");
            votes.computeIfAbsent(questionId, k -> new HashMap<>()).put(num(who, "id"), optionId);
            return new JsonPrimitive(true);
        }
    }

    /** A question's options, option id -> its text, in order. */
    private static Map<Integer, JsonElement> options(JsonObject question) {
        Map<Integer, JsonElement> out = new LinkedHashMap<>();
        question.getAsJsonArray("options").forEach(o -> out.put(num(o.getAsJsonObject(), "ID"), o.getAsJsonObject().get("Option")));
        return out;
    }

    private void showQuestion(Conn c, JsonObject question) {
        push(c, "pollHub", "showQuestion", obj("ID", question.get("ID"), "Question", question.get("Question")));
        push(c, "pollHub", "showOptions", question.getAsJsonArray("options").deepCopy());
    }

    /** POST show?questionId=N, hide, pause, stop; GET results?questionId=N. */
    void operator(HttpExchange ex, String route, Map<String, String> q) throws IOException {
        boolean post = ex.getRequestMethod().equalsIgnoreCase("POST");
        JsonElement reply = new JsonPrimitive(true);
        synchronized (server) {
            if (route.equals("results") || route.equals("show")) {
                failIf(post != route.equals("show"), 405, post ? "use GET" : "use POST");
                Integer id = intOf(q.get("questionid"));
                JsonObject question = id == null ? null : server.find("poll", "ID", id);
                failIf(question == null, 404, "no such question");
                if (route.equals("show")) {
                    shown = id;
                    conns.values().stream().filter(c -> c.hubs.contains("pollHub")).forEach(c -> showQuestion(c, question));
                } else {
                    Map<Integer, Integer> cast = votes.getOrDefault(id, Map.of());
                    JsonArray rows = new JsonArray();
                    options(question).forEach((option, text) -> rows.add(obj("OptionID", option, "Option", text,
                            "Votes", cast.values().stream().filter(v -> v.equals(option)).count())));
                    reply = rows;
                }
            } else {
                String event = Map.of("hide", "hideQuestion", "pause", "pausePoll", "stop", "stopPoll").get(route);
                failIf(event == null, 404, "no such operator call");
                failIf(!post, 405, "use POST");
                shown = 0;
                broadcast("pollHub", event, JsonNull.INSTANCE, a -> true);
            }
        }
        EventServer.json(ex, 200, reply);
    }

    // ---- qaHub ----

    private JsonElement add(JsonObject who, Integer speakerId, JsonElement text) {
        synchronized (server) {
            failIf(speakerId == null || text == null || !text.isJsonPrimitive() || text.getAsString().trim().isEmpty(),
                    400, "add takes (accessKey, speakerId, text)");
            JsonObject speaker = speakerId == 0 ? null : server.find("speakers", "id", speakerId);
            failIf(speakerId != 0 && speaker == null, 400, "no such speaker");
            int id = server.items("questions").size() == 0 ? 1 : num(questionList().get(0).getAsJsonObject(), "ID") + 1;
            server.items("questions").add(obj("ID", id, "FromName", str(who, "name"), "FromImageUrl", str(who, "imageUrl"),
                    "Question", text.getAsString(), "LikeCount", 0,
                    "SpeakerName", speaker == null ? null : str(speaker, "name"),
                    "SpeakerImageUrl", speaker == null ? null : str(speaker, "imageUrl"),
                    "EnteredDate", EventServer.now(), "IsAnonymous", false));
            broadcast("qaHub", "showQuestionList", questionList(), a -> true);
            return new JsonPrimitive(id);
        }
    }

    /** Every question, newest (highest ID) first. */
    private JsonArray questionList() {
        List<JsonObject> list = server.where("questions", o -> true);
        list.sort((a, b) -> Integer.compare(num(b, "ID"), num(a, "ID")));
        JsonArray out = new JsonArray();
        list.forEach(o -> out.add(o.deepCopy()));
        return out;
    }

    // ---- pushing ----

    private void broadcast(String hub, String method, JsonElement arg, IntPredicate attendee) {
        for (Conn c : conns.values()) {
            if (c.hubs.contains(hub) && attendee.test(c.attendee)) {
                push(c, hub, method, arg.deepCopy());
            }
        }
    }

    private static void push(Conn c, String hub, String method, JsonElement arg) {
        JsonArray args = new JsonArray();
        args.add(arg);
        synchronized (c) {
            c.queue.add(obj("hub", hub, "method", method, "args", args));
            c.notifyAll();
        }
    }

    private static void stop(Conn c) {
        synchronized (c) {
            c.stopped = true;
            c.notifyAll();
        }
    }

    void stopAll() {
        conns.values().forEach(Hubs::stop);
        conns.clear();
    }
}
