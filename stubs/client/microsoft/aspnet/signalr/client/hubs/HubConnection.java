// Stand-in for the real-time hub client library: the library itself cannot be had here; this holds
// only the members the app calls. It speaks the simple HTTP protocol of the back-end stand-in
// (connect, long poll, invoke, stop; JSON through Gson).
package microsoft.aspnet.signalr.client.hubs;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import microsoft.aspnet.signalr.client.LogLevel;
import microsoft.aspnet.signalr.client.Logger;
import microsoft.aspnet.signalr.client.SignalRFuture;

/**
 * A connection to the server's hubs. start() connects on a background thread, then a daemon
 * thread long-polls for pushed events and hands each to its hub proxy until stop().
 */
public class HubConnection {
    /**
     * Shared Gson. Dates are written as ISO-8601 UTC strings (Gson's default reader parses
     * those); fields declared by the database stand-in's own classes are left out.
     */
    static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) -> {
                SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                iso.setTimeZone(TimeZone.getTimeZone("UTC"));
                return new JsonPrimitive(iso.format(date));
            })
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    return f.getDeclaringClass().getName().startsWith("io.realm.");
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    return false;
                }
            })
            .create();

    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final long RETRY_DELAY_MS = 500;

    private final String baseUrl;
    private final String queryString;
    private final Logger logger;
    private final Map<String, HubProxy> proxies = new ConcurrentHashMap<>();
    private final List<Runnable> connectedCallbacks = new CopyOnWriteArrayList<>();
    private final ExecutorService sender;

    private volatile String connectionId;
    /** Set by stop(); a start still connecting then ends its connection instead of using it. */
    private boolean stopped;
    private volatile HttpURLConnection currentPoll;

    public HubConnection(String url, String queryString, boolean useDefaultUrl, Logger logger) {
        String base = url;
        if (useDefaultUrl) {
            base = (base.endsWith("/") ? base : base + "/") + "signalr";
        } else if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        this.baseUrl = base;
        this.queryString = queryString == null ? "" : queryString;
        this.logger = logger;

        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), r -> {
                    Thread t = new Thread(r, "hub-invoke");
                    t.setDaemon(true);
                    return t;
                });
        executor.allowCoreThreadTimeOut(true);
        this.sender = executor;
    }

    /** Returns the proxy of the named hub; hubs must be asked for before start(). */
    public HubProxy createHubProxy(String hubName) {
        // A proxy asked for after start() is still made and kept here, but its hub name goes out
        // with the connect request only if it was present when start() ran. The library instead
        // throws an invalid-state error when a proxy is created on a connection that is not
        // disconnected.
        return proxies.computeIfAbsent(hubName, name -> new HubProxy(this, name));
    }

    /**
     * Connects on a background thread. The future fails (ExecutionException from get()) when the
     * server cannot be reached or does not answer 200.
     */
    public SignalRFuture<Void> start() {
        final SignalRFuture<Void> future = new SignalRFuture<>();
        synchronized (this) {
            stopped = false;
        }
        Thread starter = new Thread(() -> {
            try {
                String hubs = URLEncoder.encode(String.join(",", proxies.keySet()), "UTF-8");
                // A single POST to /connect, carrying the hub names in the query string, and then
                // long polling, rather than the library's negotiate step and transport choice
                // among WebSockets, server-sent events and long polling.
                Response r = request("POST", baseUrl + "/connect?hubs=" + hubs + queryString, "", READ_TIMEOUT_MS);
                if (r.code != 200) {
                    throw new IOException("connect answered " + r.code + ": " + r.body);
                }
                String id = JsonParser.parseString(r.body).getAsJsonObject().get("connectionId").getAsString();
                List<Runnable> callbacks = null;
                synchronized (this) {
                    if (!stopped) {
                        connectionId = id;
                        callbacks = new ArrayList<>(connectedCallbacks);
                    }
                }
                if (callbacks == null) {
                    request("POST", baseUrl + "/stop?connectionId=" + enc(id), "", READ_TIMEOUT_MS);
                    future.cancel(false);
                    return;
                }
                log("Connected, id " + id);
                for (Runnable callback : callbacks) {
                    runCallback(callback);
                }
                future.complete(null);
                Thread poller = new Thread(() -> pollLoop(id), "hub-poll");
                poller.setDaemon(true);
                poller.start();
            } catch (Throwable t) {
                log("Connect failed: " + t);
                synchronized (this) {
                    if (stopped) {
                        future.cancel(false);
                    }
                }
                future.fail(t);
            }
        }, "hub-start");
        starter.setDaemon(true);
        starter.start();
        return future;
    }

    /** Runs the callback after each successful start, and right away when already connected. */
    public void connected(Runnable callback) {
        // Every callback is kept, and each runs after every connect; one added while connected
        // also runs at once. The library's connection holds a single connected handler, so a later
        // call replaces the earlier one, and it is not run when it is registered.
        boolean now;
        synchronized (this) {
            connectedCallbacks.add(callback);
            now = connectionId != null;
        }
        if (now) {
            runCallback(callback);
        }
    }

    private void runCallback(Runnable callback) {
        try {
            callback.run();
        } catch (RuntimeException e) {
            log("Connected callback failed: " + e);
        }
    }

    /**
     * Ends polling and tells the server to forget the connection (after pending invokes); a start
     * still connecting is cancelled.
     */
    public void stop() {
        final String id;
        synchronized (this) {
            id = connectionId;
            connectionId = null;
            stopped = true;
        }
        if (id == null) {
            return;
        }
        HttpURLConnection poll = currentPoll;
        if (poll != null) {
            poll.disconnect();
        }
        sender.execute(() -> {
            try {
                request("POST", baseUrl + "/stop?connectionId=" + enc(id), "", READ_TIMEOUT_MS);
                log("Stopped " + id);
            } catch (IOException e) {
                log("Stop failed: " + e);
            }
        });
    }

    SignalRFuture<Void> invoke(final String hub, final String method, final Object[] args) {
        final SignalRFuture<Void> future = new SignalRFuture<>();
        JsonArray jsonArgs = new JsonArray();
        if (args != null) {
            for (Object arg : args) {
                jsonArgs.add(GSON.toJsonTree(arg));
            }
        }
        final JsonObject body = new JsonObject();
        body.addProperty("hub", hub);
        body.addProperty("method", method);
        body.add("args", jsonArgs);
        final String id = connectionId;
        sender.execute(() -> {
            try {
                if (id == null) {
                    throw new IllegalStateException("not connected");
                }
                log("Invoke " + body);
                Response r = request("POST", baseUrl + "/invoke?connectionId=" + enc(id), body.toString(), READ_TIMEOUT_MS);
                if (r.code != 200) {
                    throw new IOException("invoke " + hub + "." + method + " answered " + r.code + ": " + r.body);
                }
                future.complete(null);
            } catch (Throwable t) {
                log("Invoke failed: " + t);
                future.fail(t);
            }
        });
        return future;
    }

    private void pollLoop(String id) {
        while (id.equals(connectionId)) {
            try {
                Response r = request("GET", baseUrl + "/poll?connectionId=" + enc(id), null, READ_TIMEOUT_MS);
                // Polling ends quietly here, with no reconnect and no closed or error notice. The
                // library's connection instead tries to reconnect and reports through its
                // reconnecting and closed handlers.
                if (r.code == 404) {
                    log("Connection " + id + " is gone, polling ends");
                    break;
                }
                if (r.code != 200) {
                    throw new IOException("poll answered " + r.code);
                }
                for (JsonElement e : JsonParser.parseString(r.body).getAsJsonArray()) {
                    if (!id.equals(connectionId)) {
                        break;
                    }
                    JsonObject event = e.getAsJsonObject();
                    String hub = event.get("hub").getAsString();
                    String method = event.get("method").getAsString();
                    JsonElement args = event.get("args");
                    log("Event " + hub + "." + method);
                    HubProxy proxy = proxies.get(hub);
                    if (proxy != null) {
                        proxy.dispatch(method, args != null && args.isJsonArray() ? args.getAsJsonArray() : null);
                    }
                }
            } catch (Exception ex) {
                if (!id.equals(connectionId)) {
                    break;
                }
                log("Poll failed: " + ex + ", retrying");
                try {
                    Thread.sleep(RETRY_DELAY_MS);
                } catch (InterruptedException ie) {
                    break;
                }
            }
        }
    }

    void log(String message) {
        if (logger != null) {
            logger.log(message, LogLevel.Verbose);
        }
    }

    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    private static class Response {
        final int code;
        final String body;

        Response(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    /** One HTTP exchange; body null means no request body. */
    private Response request(String method, String url, String body, int readTimeout) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        boolean isPoll = body == null;
        if (isPoll) {
            currentPoll = c;
        }
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(CONNECT_TIMEOUT_MS);
            c.setReadTimeout(readTimeout);
            c.setUseCaches(false);
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                c.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int code = c.getResponseCode();
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            String text = "";
            if (in != null) {
                try (InputStream stream = in) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] chunk = new byte[4096];
                    int n;
                    while ((n = stream.read(chunk)) > 0) {
                        buf.write(chunk, 0, n);
                    }
                    text = buf.toString("UTF-8");
                }
            }
            return new Response(code, text);
        } finally {
            if (isPoll) {
                currentPoll = null;
            }
            c.disconnect();
        }
    }
}
