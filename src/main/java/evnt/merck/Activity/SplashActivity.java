/*
 * Serves as the launch screen and routes the user by the attendee state stored through
 * ConfigHelper. With no stored attendee it waits 1.5 seconds, then opens LoginActivity. With a
 * stored attendee and a connection, it verifies the stored email and code on the server; a failure
 * opens login, and a success starts ten model syncs at once. HomeActivity opens after all ten
 * syncs have reported back, whether they succeeded or failed. Offline, it loads the cached
 * attendee into ConfigHelper.myAttendee and asks the user whether to continue to home.
 */
package evnt.merck.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

import evnt.merck.Helpers.AsyncTaskCallback;
import evnt.merck.Helpers.ConfigHelper;
import evnt.merck.Helpers.TaskCallback;
import evnt.merck.Models.AttendeeModel;
import evnt.merck.Models.AwardModel;
import evnt.merck.Models.ChatMessageModel;
import evnt.merck.Models.ChatSessionModel;
import evnt.merck.Models.HandoutModel;
import evnt.merck.Models.NavigationModel;
import evnt.merck.Models.NotificationModel;
import evnt.merck.Models.PhotoModel;
import evnt.merck.Models.SessionModel;
import evnt.merck.Models.SpeakerModel;
import evnt.merck.R;

import io.realm.Realm;

import org.json.JSONException;

public class SplashActivity extends BaseActivity {

    Realm realm = Realm.getDefaultInstance();
    /**
     * These count completed sync callbacks for goHome; doSyncAll resets both to zero before
     * starting a round.
     */
    private int successCount = 0;
    private int errorCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, which is why the content view is
        // set only after the window flags.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                               WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The routing runs in onResume, so it repeats every time this screen returns to the
        // foreground, not only on first launch.
        trackScreen("Splash");

        // SEE if attendee ID set
        if (ConfigHelper.getAttendeeID(this) > 0 ) {

            // SEE if online then verify on server
            if (ConfigHelper.internetAvailable(this) == 1) {
                AttendeeModel.verifyEmailAsync(ConfigHelper.getAttendeeEmail(this), ConfigHelper.getAttendeeCode(this), new TaskCallback() {
                    @Override
                    public void onSuccess(Object apiResponse) throws JSONException {
                        super.onSuccess(apiResponse);
                        // The syncs start only after the stored credentials have been accepted by
                        // the server.
                        doSyncAll();

                    }
                    @Override
                    public void onError(Object apiResponse) {
                        super.onError(apiResponse);
                        // Posting to the UI thread lets the login screen start correctly, whatever
                        // thread delivered the error.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                            }
                        });
                    }
                });
            } else {
                // The attendee is read from the local Realm by the stored ID, so the rest of the
                // app has an attendee record without contacting the server.
                ConfigHelper.myAttendee = realm.where(AttendeeModel.class).equalTo("id",ConfigHelper.getAttendeeID(this)).findFirst();
                new AlertDialog.Builder(this)
                        .setTitle("Alert!")
                        .setMessage("Looks like you are not connected to the Internet. Some features may not be available.\n")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            // Declining only dismisses the dialog, which leaves the user on the
                            // splash screen.
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();

            }

        } else {
            // PAUSE for 1500
            Handler h = new Handler();
            // The Handler is created on the main thread, so the delayed runnable runs there.
            // finish() removes the splash screen from the back stack once login opens.
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                    finish();
                }
            }, 1500);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    public void goHome() {
        // This checks for an exact match with the ten sync calls in doSyncAll, and errors count
        // the same as successes. For example, 7 successes and 3 errors open home, while 9 reports
        // so far do not. If any callback never fires, home is never opened.
        if ((successCount + errorCount) == 10) {
            startActivity(new Intent(getApplicationContext(), HomeActivity.class));
        }
    }

    /**
     * All ten syncs are started without waiting for one another, so their callbacks can arrive in
     * any order; only the total count matters.
     */
    public void doSyncAll() {
        successCount = 0;
        errorCount = 0;
        AttendeeModel.sync(new AsyncTaskCallback() {
            @Override
            public void onSuccess(Object obj) throws JSONException {
                onSyncSuccess();
            }
            @Override
            public void onError(Object obj) {
                onSyncError();
            }
        });
        AwardModel.sync(new AsyncTaskCallback() {
            @Override
            public void onSuccess(Object obj) throws JSONException {
                onSyncSuccess();
            }
            @Override
            public void onError(Object obj) {
                onSyncError();
            }
        });
        ChatSessionModel.sync(new AsyncTaskCallback() {
            @Override
            public void onSuccess(Object obj) throws JSONException {
                onSyncSuccess();
            }
            @Override
            public void onError(Object obj) {
                onSyncError();
            }
        });
        ChatMessageModel.sync(new AsyncTaskCallback() {
            @Override
            public void onSuccess(Object obj) throws JSONException {
                onSyncSuccess();
            }
            @Override
            public void onError(Object obj) {
                onSyncError();
            }
        });
        NavigationModel.sync(new AsyncTaskCallback() {
            @Override
            public void onSuccess(Object obj) throws JSONException {
                onSyncSuccess();
            }
            @Override
            public void onError(Object obj) {
                onSyncError();
            }
        });
        NotificationModel.sync(new AsyncTaskCallback() {
            @Override
            public void onSuccess(Object obj) throws JSONException {
                onSyncSuccess();
            }
            @Override
            public void onError(Object obj) {
                onSyncError();
            }
        });
        PhotoModel.sync(new AsyncTaskCallback() {
            @Override
            public void onSuccess(Object obj) throws JSONException {
                onSyncSuccess();
            }
            @Override
            public void onError(Object obj) {
                onSyncError();
            }
        });
        SessionModel.sync(new AsyncTaskCallback() {
            @Override
            public void onSuccess(Object obj) throws JSONException {
                onSyncSuccess();
            }
            @Override
            public void onError(Object obj) {
                onSyncError();
            }
        });
        SpeakerModel.sync(new AsyncTaskCallback() {
            @Override
            public void onSuccess(Object obj) throws JSONException {
                onSyncSuccess();
            }
            @Override
            public void onError(Object obj) {
                onSyncError();
            }
        });
        HandoutModel.sync(new AsyncTaskCallback() {
            @Override
            public void onSuccess(Object obj) throws JSONException {
                onSyncSuccess();
            }
            @Override
            public void onError(Object obj) {
                onSyncError();
            }
        });
    }

    public void onSyncSuccess() {
        // Each callback bumps its counter and then re-checks whether the round is complete.
        successCount++;
        goHome();
    }

    public void onSyncError() {
        errorCount++;
        goHome();
    }

    /**
     * Maps the display rotation to degrees and treats both 90 and 270 as 90. Any quarter turn from
     * the natural orientation therefore returns true, while 0 and 180 return false.
     */
    public boolean isLandscape() {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees;
        switch (rotation) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 90; break;
            default: degrees = 0; break;
        }
        return degrees == 90 ? true : false;
    }
}
