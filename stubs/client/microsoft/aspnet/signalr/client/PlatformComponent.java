// Stand-in for the real-time hub client library: the library itself cannot be had here; this holds
// only the members the app calls.
package microsoft.aspnet.signalr.client;

/**
 * Marker for a platform component passed to {@link Platform#loadPlatformComponent}.
 */
public interface PlatformComponent {
}
