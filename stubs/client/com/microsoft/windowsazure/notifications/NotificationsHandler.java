// Stand-in for the push notifications helper library: the library itself cannot be had here;
// this holds only the members the app calls.
package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.os.Bundle;

/**
 * Base of the app's push handler; onReceive gets each push's bundle.
 */
public class NotificationsHandler {

    public void onReceive(Context context, Bundle bundle) {
    }
}
