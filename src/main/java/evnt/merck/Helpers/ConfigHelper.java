package evnt.merck.Helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import evnt.merck.Models.AttendeeModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * App-wide settings, the signed-in attendee, the stored login and small shared helpers.
 */
public class ConfigHelper {

    /**
     * Base URL of the event's data service, ending with "/". A setting: the system property
     * evnt.dataServiceUrl points it at a server of this machine.
     */
    public static String DataServiceUrl = System.getProperty("evnt.dataServiceUrl", "http://localhost:8080/");
    public static int EventID = 1;
    public static String EventName = "Annual Meeting";

    public static String SENDER_ID = NotificationSettings.SenderId;
    public static String NotificationHubName = NotificationSettings.HubName;
    public static String NotificationHubConnectionString = NotificationSettings.HubListenConnectionString;

    /**
     * The signed-in attendee, unmanaged; null until sign-in or the offline start sets it.
     */
    public static AttendeeModel myAttendee;
    public static String myAccessKey = "";

    /**
     * This is the file name of the private preferences that hold the stored login.
     */
    private static final String PREFERENCES = "evnt.merck.login";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static int getAttendeeID(Context context) {
        // This returns 0 when no attendee is stored.
        return getPreferences(context).getInt("attendeeID", 0);
    }

    public static void setAttendeeID(int id, Context context) {
        // apply writes in the background, but the new value can be read back at once.
        getPreferences(context).edit().putInt("attendeeID", id).apply();
    }

    public static String getAttendeeEmail(Context context) {
        // This returns an empty string when no email is stored.
        return getPreferences(context).getString("attendeeEmail", "");
    }

    public static void setAttendeeEmail(String email, Context context) {
        getPreferences(context).edit().putString("attendeeEmail", email).apply();
    }

    public static String getAttendeeCode(Context context) {
        return getPreferences(context).getString("attendeeCode", "");
    }

    public static void setAttendeeCode(String code, Context context) {
        getPreferences(context).edit().putString("attendeeCode", code).apply();
    }

    /**
     * 1 when the device has a connected network, else 0.
     */
    public static int internetAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when no network is active.
        NetworkInfo network = manager.getActiveNetworkInfo();
        return (network != null && network.isConnected()) ? 1 : 0;
    }

    public static boolean isValidEmail(String email) {
        // Null or empty text is never valid.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Reads the service's UTC date text, such as "2026-12-14T09:30:00"; null when it is not a date.
     */
    public static Date stringToDate(String value) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Parsing with a ParsePosition returns null instead of throwing. Text after the seconds,
        // such as fractional seconds, is ignored.
        return format.parse(value, new ParsePosition(0));
    }

    /**
     * This is the same as stringToDate. The Date is an instant, and local time only appears when
     * it is formatted.
     */
    public static Date getLocalDateTime(String value) {
        return stringToDate(value);
    }

    public static String getLocalDateTime(Date date) {
        return format("dd MMM yyyy, hh:mm a", date);
    }

    public static String getLocalTime(Date date) {
        return format("hh:mm a", date);
    }

    public static String toShortDateString(Date date) {
        return format("dd MMM yyyy", date);
    }

    /**
     * The day of a session; the text sorts in date order, so the tabs keyed by it do too.
     */
    public static String toShortDateStringSession(Date date) {
        return format("yyyy-MM-dd", date);
    }

    private static String format(String pattern, Date date) {
        // A null date becomes an empty string. No time zone is set, so the device's zone applies:
        // 09:30 UTC shows as "11:30 AM" on a device at UTC+2.
        return date == null ? "" : new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * Writes the image as a JPEG into the pictures folder; false when it cannot be written.
     */
    public static boolean saveImage(Context context, Bitmap image) {
        // The folder is named after EventName under the shared pictures directory. The millisecond
        // timestamp keeps the file names apart.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), EventName);
        File file = new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg");
        // A null image, or a folder that neither exists nor can be created, fails before any file
        // is opened.
        if (image == null || (!folder.isDirectory() && !folder.mkdirs())) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality is 100. compress returns false when the bitmap cannot be encoded.
            return image.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Log.e("APP", "saveImage", e);
            return false;
        }
    }
}
