// Stand-in for the real-time hub client library: the library itself cannot be had here; this holds
// only the members the app calls.
package microsoft.aspnet.signalr.client.hubs;

/**
 * Handler for a hub event with one argument; runs on the connection's poll thread.
 */
public interface SubscriptionHandler1<E> {
    void run(E p1);
}
