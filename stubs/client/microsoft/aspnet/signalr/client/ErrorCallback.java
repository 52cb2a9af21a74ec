// Stand-in for the real-time hub client library: the library itself cannot be had here; this holds
// only the members the app calls.
package microsoft.aspnet.signalr.client;

/** Told the error of a failed future. */
public interface ErrorCallback {
    void onError(Throwable error);
}
