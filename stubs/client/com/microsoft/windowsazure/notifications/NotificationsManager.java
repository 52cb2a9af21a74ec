// Stand-in for the push notifications helper library: the library itself cannot be had here;
// this holds only the members the app calls, plus deliver(), which is how a push arrives here.
package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.os.Bundle;

public class NotificationsManager {
    private static volatile Class<? extends NotificationsHandler> handlerClass;

    /** Remembers the handler class that receives later pushes. */
    public static void handleNotifications(Context context, String senderId,
                                           Class<? extends NotificationsHandler> notificationsHandler) {
        // This ignores senderId, while the real library also registers with the push service.
        handlerClass = notificationsHandler;
    }

    /**
     * Delivers a push: makes a new instance of the registered handler class and calls its
     * onReceive. Does nothing when no handler was registered.
     */
    public static void deliver(Context context, Bundle bundle) {
        Class<? extends NotificationsHandler> type = handlerClass;
        if (type == null) {
            return;
        }
        NotificationsHandler handler;
        try {
            handler = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + type.getName(), e);
        }
        handler.onReceive(context, bundle);
    }
}
