/*
 * Turns each incoming push into one system notification. onReceive reads the message text from the
 * push bundle and makes sure a channel exists on Android 8 and later. It then posts a notification
 * titled with the event name, and tapping it opens the splash screen.
 */
package evnt.merck.Helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.microsoft.windowsazure.notifications.NotificationsHandler;

import evnt.merck.Activity.SplashActivity;

/**
 * Receives the pushes that HomeActivity registers for and shows each as a system notification.
 */
public class MyHandler extends NotificationsHandler {
    /**
     * Every post uses this id, so a new push replaces the notification still showing instead of
     * stacking beside it.
     */
    public static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "event";

    @Override
    public void onReceive(Context context, Bundle bundle) {
        // A bundle without a message key gives null, and the notification is then posted with no
        // body text.
        String message = bundle.getString("message");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, SplashActivity.class), PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This runs on every push; creating a channel whose id already exists adds no second
            // channel, so repeating it is harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, ConfigHelper.EventName, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // BigTextStyle lets a long message expand past the single collapsed line, and auto-cancel
        // removes the notification once it is tapped.
        builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(ConfigHelper.EventName)
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
