// Stand-in for the real-time hub client library: the library itself cannot be had here; this holds
// only the members the app calls.
package microsoft.aspnet.signalr.client;

/**
 * Holds the platform component the app loads before building a connection. The stand-in's
 * transport does not depend on it; it is only kept.
 */
public class Platform {
    private static volatile PlatformComponent component;

    public static void loadPlatformComponent(PlatformComponent platformComponent) {
        component = platformComponent;
    }
}
