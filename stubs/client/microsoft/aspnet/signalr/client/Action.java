// Stand-in for the real-time hub client library: the library itself cannot be had here; this holds
// only the members the app calls.
package microsoft.aspnet.signalr.client;

/** Work run with the value of a completed future. */
public interface Action<E> {
    void run(E obj) throws Exception;
}
