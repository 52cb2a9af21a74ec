// Stand-in for the real-time hub client library: the library itself cannot be had here; this holds
// only the members the app calls.
package microsoft.aspnet.signalr.client.http.android;

import microsoft.aspnet.signalr.client.PlatformComponent;

/**
 * The Android platform component; the stand-in's transport needs nothing from it.
 */
public class AndroidPlatformComponent implements PlatformComponent {
}
