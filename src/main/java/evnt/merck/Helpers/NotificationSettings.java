/*
 * Static, mutable settings for the notification hub: the sender ID, the hub name and the listen
 * connection string.
 */
package evnt.merck.Helpers;

public class NotificationSettings {
    public static String SenderId = "YOUR_SENDER_ID";
    public static String HubName = "hub-sample";
    public static String HubListenConnectionString = "Endpoint=sb://notify-ns.example/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=YOUR_SHARED_ACCESS_KEY\n";

}
