// Stand-in for the cloud messaging client: the library itself cannot be had here; this holds only
// the members the app calls. No network: register() makes the registration id from its input.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {
    private final String packageName;

    private GoogleCloudMessaging(Context context) {
        this.packageName = context.getPackageName();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** Returns "gcm-" + package name + "-" + the sender ids joined by commas. */
    public String register(String... senderIds) throws IOException {
        // This makes the id locally, while the real client asks the server.
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("no sender id");
        }
        return "gcm-" + packageName + "-" + String.join(",", senderIds);
    }
}
