/*
 * Fills four text fields from ConfigHelper.myAttendee and, on doSave, sends a new AttendeeModel
 * built from the trimmed field text through saveAsync. On success the screen toasts and closes. On
 * error it shows a dialog and stays open with the edits still in the fields, so the user can try
 * again. Both outcomes hide the progress bar on the UI thread.
 */
package evnt.merck.Activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import evnt.merck.Helpers.ConfigHelper;
import evnt.merck.Helpers.TaskCallback;
import evnt.merck.Models.AttendeeModel;
import evnt.merck.R;

import org.json.JSONException;

/**
 * Edits the signed-in attendee's name, title, company and long description and saves them on the
 * server; the saved reply becomes ConfigHelper.myAttendee.
 */
public class EditProfileActivity extends BaseAppCompatActivity {

    private EditText myName;
    private EditText myTitle;
    private EditText myCompany;
    private EditText myLongDescription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        setTitle("Edit Profile");

        myName = (EditText) findViewById(R.id.myName);
        myTitle = (EditText) findViewById(R.id.myTitle);
        myCompany = (EditText) findViewById(R.id.myCompany);
        myLongDescription = (EditText) findViewById(R.id.myLongDescription);

        // Precondition: ConfigHelper.myAttendee must be set before this screen opens, or these
        // reads throw.
        myName.setText(ConfigHelper.myAttendee.realmGet$name());
        myTitle.setText(ConfigHelper.myAttendee.realmGet$title());
        myCompany.setText(ConfigHelper.myAttendee.realmGet$company());
        myLongDescription.setText(ConfigHelper.myAttendee.realmGet$longDescription());
    }

    @Override
    public void onResume() {
        super.onResume();
        trackScreen("Edit Profile");
    }

    /**
     * Takes a View, as a click handler does; the keyboard is hidden and the progress bar shown
     * before the async save starts.
     */
    public void doSave(View v) {
        trackEvent("Edit Profile", "Save");
        hideSoftKeyboard();
        showProgressBar();

        // The edits go out on a copy, so the current attendee changes only when the server
        // accepts them.
        AttendeeModel myEdit = new AttendeeModel();
        // Only name, title, company and long description come from the form; id and isActive are
        // copied unchanged from the current attendee.
        myEdit.realmSet$id(ConfigHelper.myAttendee.realmGet$id());
        myEdit.realmSet$isActive(ConfigHelper.myAttendee.realmGet$isActive());
        // Trimmed, so "  Ann " is sent as "Ann" and a field of spaces is sent as "".
        myEdit.realmSet$name(myName.getText().toString().trim());
        myEdit.realmSet$title(myTitle.getText().toString().trim());
        myEdit.realmSet$company(myCompany.getText().toString().trim());
        myEdit.realmSet$longDescription(myLongDescription.getText().toString().trim());

        myEdit.saveAsync(new TaskCallback() {
            @Override
            public void onSuccess(Object apiResponse) throws JSONException {
                // The base callback runs first, then the UI work is posted to the main thread.
                super.onSuccess(apiResponse);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressBar();
                        Toast.makeText(getApplicationContext(), "Your profile has been saved.", Toast.LENGTH_SHORT).show();
                        // The screen closes only after a successful save.
                        finish();
                    }
                });
            }

            @Override
            public void onError(Object apiResponse) {
                super.onError(apiResponse);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressBar();
                        new AlertDialog.Builder(EditProfileActivity.this)
                                .setTitle("Save Failed")
                                .setMessage("Your profile could not be saved. Please try again.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    // OK only closes the dialog; the form keeps its text for
                                    // another try.
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                })
                                .show();
                    }
                });
            }
        });
    }
}
