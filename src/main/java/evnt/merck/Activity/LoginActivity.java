/*
 * Runs a two-step sign-in: an email is sent to the server, and on success the screen switches to a
 * six-character code field whose value is verified with the same email. Text watchers enable each
 * step's button only while its input passes a check. doVerifyEmail and doVerifyCode each check
 * connectivity first and open ErrorActivity instead when the check fails. A verified code starts
 * ten model syncs through doSyncAll; onSyncSuccess, onSyncError and goHome share successCount and
 * errorCount so that home opens once every sync has reported back, whether it succeeded or failed.
 */
package evnt.merck.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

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

public class LoginActivity extends BaseActivity {

    private LinearLayout myEmailLayout;
    private LinearLayout myCodeLayout;
    private Button myEmailButton;
    private Button myCodeButton;
    private EditText myEmailEditText;
    private EditText myCodeEditText;

    /**
     * One Realm instance per activity object, opened when the field is initialised and closed in
     * onDestroy.
     */
    Realm realm = Realm.getDefaultInstance();

    /**
     * Tally of sync callbacks in the current round; goHome compares their sum with 10, one for
     * each sync started in doSyncAll.
     */
    private int successCount = 0;
    private int errorCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, because Android rejects feature
        // requests once content has been added, so the order of these three calls matters.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_login);

        trackScreen("Login");

        // Both step layouts are looked up here; onCreate does not change their visibility, and
        // doVerifyEmail later hides the email layout and shows the code layout.
        myEmailLayout = (LinearLayout) findViewById(R.id.myEmailLayout);
        myCodeLayout = (LinearLayout) findViewById(R.id.myCodeLayout);

        myEmailButton = (Button) findViewById(R.id.myEmailButton);
        myCodeButton = (Button) findViewById(R.id.myCodeButton);

        myEmailEditText = (EditText) findViewById(R.id.myEmailEditText);
        myCodeEditText = (EditText) findViewById(R.id.myCodeEditText);

        myEmailEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                // Runs after every edit on the trimmed text, so the button state always follows
                // the current content; an alpha of 0.2 dims the button while it is disabled.
                if (ConfigHelper.isValidEmail(myEmailEditText.getText().toString().trim())) {
                    myEmailButton.setEnabled(true);
                    myEmailButton.setAlpha(1f);
                } else {
                    myEmailButton.setEnabled(false);
                    myEmailButton.setAlpha(0.2f);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        myCodeEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                // The code button enables only at exactly six characters, so "12345" or "1234567"
                // both leave it disabled.
                if (myCodeEditText.getText().toString().length() == 6) {
                    myCodeButton.setEnabled(true);
                    myCodeButton.setAlpha(1f);
                } else {
                    myCodeButton.setEnabled(false);
                    myCodeButton.setAlpha(0.2f);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
    }

    public void doVerifyEmail(View v) {

        // internetAvailable returns an int, and only 1 counts as online; any other value skips the
        // request and opens ErrorActivity.
        if (ConfigHelper.internetAvailable(LoginActivity.this) == 1) {

            // The keyboard is hidden and the progress bar shown before the request; both callbacks
            // hide the progress bar again on the UI thread.
            hideSoftKeyboard();
            showProgressBar();

            // The trimmed email is sent; the outcome is known only through the callback, which
            // either moves to the code step or shows a failure dialog.
            AttendeeModel.sendEmailAsync(myEmailEditText.getText().toString().trim(), new TaskCallback() {

                @Override
                public void onSuccess(Object apiResponse) throws JSONException {
                    super.onSuccess(apiResponse);

                    trackEvent("Login", "Valid Email");

                    LoginActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            hideProgressBar();

                            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                            // The message uses the field text as typed, untrimmed, while the
                            // request used the trimmed value.
                            builder.setMessage("A 6 digit OTP has been sent to " + myEmailEditText.getText().toString() + " Please check your email and use the code to verify your account.")

                                    .setTitle("OTP Sent")
                                    .setCancelable(false)
                                    .setPositiveButton("OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                }
                                            });
                            AlertDialog alert = builder.create();
                            alert.show();

                            // Swapping layouts moves the user to step two; the email field keeps
                            // its text, because doVerifyCode reads it again.
                            myEmailLayout.setVisibility(View.GONE);
                            myCodeLayout.setVisibility(View.VISIBLE);

                            // The keyboard is shown only when the code field actually took focus.
                            if (myCodeEditText.requestFocus()) {
                                showSoftKeyboard(myCodeEditText);
                            }
                        }
                    });
                }

                @Override
                public void onError(Object apiResponse) {
                    super.onError(apiResponse);

                    // On an unregistered email the email layout stays visible, so the user can
                    // edit the address and try again.
                    trackEvent("Login", "Invalid Email");

                    LoginActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            hideProgressBar();

                            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                            builder.setMessage("This email is not registered, please try another email.")

                                    .setTitle("Login Failed")
                                    .setCancelable(false)
                                    .setPositiveButton("OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                }
                                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    });
                }
            });
        } else {

            Intent intent = new Intent(getApplicationContext(), ErrorActivity.class);
            startActivity(intent);
        }
    }

    public void doVerifyCode(View v) {

        if (ConfigHelper.internetAvailable(LoginActivity.this) == 1) {

            hideSoftKeyboard();
            showProgressBar();

            // Sends the trimmed email from step one together with the trimmed code; both fields
            // must still hold the values the OTP was issued for.
            AttendeeModel.verifyEmailAsync(myEmailEditText.getText().toString().trim(), myCodeEditText.getText().toString().trim(), new TaskCallback() {

                @Override
                public void onSuccess(Object apiResponse) throws JSONException {
                    super.onSuccess(apiResponse);

                    trackEvent("Login", "Valid Code");

                    LoginActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // The progress bar stays up on this path: doSyncAll starts the syncs,
                            // and goHome hides the bar once all ten have reported.
                            doSyncAll();

                            // Reads the id from ConfigHelper.myAttendee, so this relies on that
                            // attendee being set before this runnable runs; id, email and code are
                            // then stored through ConfigHelper.
                            ConfigHelper.setAttendeeID(ConfigHelper.myAttendee.realmGet$id(), getApplicationContext());
                            ConfigHelper.setAttendeeEmail(myEmailEditText.getText().toString().trim(), getApplicationContext());
                            ConfigHelper.setAttendeeCode(myCodeEditText.getText().toString().trim(), getApplicationContext());
                        }
                    });
                }

                @Override
                public void onError(Object apiResponse) {
                    super.onError(apiResponse);

                    trackEvent("Login", "Invalid Code");

                    LoginActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // On a wrong code both fields keep their text, so the user can correct
                            // the code and press the button again.
                            hideProgressBar();

                            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                            builder.setMessage("This is an invalid code, please try again.")

                                    .setTitle("Verification Failed")
                                    .setCancelable(false)
                                    .setPositiveButton("OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                }
                                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    });

                }
            });
        } else {

            Intent intent = new Intent(getApplicationContext(), ErrorActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Runs after every sync callback and proceeds only on the tenth. Errors count toward the
     * total, so home still opens when some syncs fail. doSyncAll resets the counters, so each
     * round of syncs can open home again.
     */
    public void goHome() {

        // proceeds once all ten sync calls have reported back
        if (successCount + errorCount == 10) {

            hideProgressBar();

            // HomeActivity is started without finishing this activity.
            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            startActivity(intent);
        }

    }

    /**
     * Resets the tally, then starts ten syncs one after another without waiting; each callback
     * only counts its outcome and reads nothing from the result. Because goHome checks just the
     * sum, the order in which syncs finish does not matter: for example 7 successes and 3 errors
     * still reach 10 and open home.
     */
    public void doSyncAll() {

        // The reset must come before the first sync call; otherwise counts from an earlier round
        // would add to this one, e.g. a full earlier round of 10 plus one new callback gives 11
        // and home never opens.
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

        // Tenth and last sync; adding or removing a sync here means changing the 10 checked in
        // goHome, or home opens too early or never.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the Realm opened at field initialisation.
        realm.close();
    }

    /**
     * Each success adds one and then lets goHome check whether all ten callbacks are in.
     */
    public void onSyncSuccess() {
        successCount += 1;

        goHome();
    }

    /**
     * Errors are counted rather than dropped, so a failed sync still moves the round toward
     * completion.
     */
    public void onSyncError() {
        errorCount += 1;

        goHome();
    }
}
