// Stand-in for the real-time hub client library: the library itself cannot be had here; this holds
// only the members the app calls.
package microsoft.aspnet.signalr.client.hubs;

import com.google.gson.JsonArray;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import microsoft.aspnet.signalr.client.SignalRFuture;

/**
 * One hub of a {@link HubConnection}: event handlers registered with on() and method calls
 * sent with invoke().
 */
public class HubProxy {
    private final HubConnection connection;
    private final String hubName;
    private final Map<String, List<Subscription<?>>> handlers = new ConcurrentHashMap<>();

    HubProxy(HubConnection connection, String hubName) {
        this.connection = connection;
        this.hubName = hubName;
    }

    /**
     * Registers a handler for the event; its first argument is read from JSON as parameter1
     * (null when the event has no argument).
     */
    public <E> void on(String event, SubscriptionHandler1<E> handler, Class<E> parameter1) {
        handlers.computeIfAbsent(event, k -> new CopyOnWriteArrayList<>())
                .add(new Subscription<>(handler, parameter1));
    }

    /**
     * Calls the hub method on the server. Calls of one connection go out in call order; the
     * future completes when the server has answered.
     */
    public SignalRFuture<Void> invoke(String method, Object... args) {
        return connection.invoke(hubName, method, args);
    }

    /** Hands one pushed event to the handlers of its name; a failing handler is only logged. */
    void dispatch(String event, JsonArray args) {
        // Event names match exactly here, case included; the library lower-cases event names, so
        // it matches them ignoring case.
        List<Subscription<?>> list = handlers.get(event);
        if (list == null || list.isEmpty()) {
            connection.log("No handler for " + hubName + "." + event);
            return;
        }
        for (Subscription<?> s : list) {
            try {
                s.deliver(args);
            } catch (Throwable t) {
                connection.log("Handler for " + hubName + "." + event + " failed: " + t);
                t.printStackTrace();
            }
        }
    }

    private static class Subscription<E> {
        final SubscriptionHandler1<E> handler;
        final Class<E> type;

        Subscription(SubscriptionHandler1<E> handler, Class<E> type) {
            this.handler = handler;
            this.type = type;
        }

        void deliver(JsonArray args) {
            E arg = null;
            if (args != null && args.size() > 0) {
                arg = HubConnection.GSON.fromJson(args.get(0), type);
            }
            handler.run(arg);
        }
    }
}
