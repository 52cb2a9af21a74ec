// Stand-in for the push notification hub client: the library itself cannot be had here; this
// holds only the members the app calls. No network: register() makes a stable registration id.
package com.microsoft.windowsazure.messaging;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class NotificationHub {
    private final String notificationHubPath;

    public NotificationHub(String notificationHubPath, String connectionString, Context context) {
        this.notificationHubPath = notificationHubPath;
    }

    /** The registration id is a name-based UUID of the hub path, the handle and the tags. */
    public Registration register(String pnsHandle, String... tags) throws Exception {
        if (pnsHandle == null || pnsHandle.isEmpty()) {
            throw new IllegalArgumentException("pnsHandle is empty");
        }
        // This makes the id locally, while the real client calls the hub.
        String key = notificationHubPath + "|" + pnsHandle + "|" + String.join(",", tags);
        return new Registration(UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString());
    }
}
