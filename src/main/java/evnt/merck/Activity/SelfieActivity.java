/*
 * Starts the camera app through ACTION_IMAGE_CAPTURE and, when it returns a photo, shows that
 * Bitmap and uploads it with a POST through BitmapApiHelper to the data service's
 * "api/photo/upload". A successful upload logs an event, starts a PhotoModel sync and shows a
 * toast. A failed upload logs an event and shows a dialog. The progress bar covers the upload and
 * is hidden on the UI thread in both outcomes.
 */
package evnt.merck.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import evnt.merck.Helpers.BitmapApiHelper;
import evnt.merck.Helpers.ConfigHelper;
import evnt.merck.Helpers.TaskCallback;
import evnt.merck.Models.NavigationModel;
import evnt.merck.Models.PhotoModel;
import evnt.merck.R;

import org.json.JSONException;

/**
 * Takes a photo with the camera app and uploads it; the server adds it to the event's photos.
 */
public class SelfieActivity extends BaseAppCompatActivity {
    /**
     * Matches the camera result in onActivityResult, setting it apart from any other request this
     * activity might start.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;

    private ImageView myImage;
    private int navId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selfie);

        // Precondition: the intent must carry extras; only the item's name is used, as the title.
        navId = getIntent().getExtras().getInt("navId");
        NavigationModel myNavigation = NavigationModel.getInfo(navId);
        setTitle(myNavigation.realmGet$name());

        myImage = (ImageView) findViewById(R.id.myImage);
    }

    @Override
    public void onResume() {
        super.onResume();
        trackScreen("Selfie");
    }

    public void doTakeSelfie(View v) {
        trackEvent("Selfie", "Take Photo");
        // No output file is passed, so the result arrives in onActivityResult under
        // REQUEST_IMAGE_CAPTURE.
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_IMAGE_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture, another request code or a missing intent is ignored, so nothing is
        // shown or uploaded.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK && data != null) {
            // The camera app returns a small Bitmap in the "data" extra.
            Bitmap photo = (Bitmap) data.getExtras().get("data");
            // The photo is previewed before the upload starts and stays shown even if the upload
            // fails.
            myImage.setImageBitmap(photo);
            upload(photo);
        }
    }

    private void upload(Bitmap photo) {
        showProgressBar();
        // The callback receives the server reply; execute is given the URL, the HTTP method and
        // the Bitmap, in that order.
        new BitmapApiHelper(new TaskCallback() {
            @Override
            public void onSuccess(Object apiResponse) throws JSONException {
                super.onSuccess(apiResponse);
                // Logged from the callback before the UI work is posted.
                trackEvent("Selfie", "Upload");
                // The new photo shows in the photo list once the list is synced again.
                PhotoModel.sync(new TaskCallback());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressBar();
                        Toast.makeText(getApplicationContext(), "Your selfie has been uploaded.", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onError(Object apiResponse) {
                // After an error nothing is retried automatically; the user takes a new photo to
                // try again.
                super.onError(apiResponse);
                trackEvent("Selfie", "Upload Error");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressBar();
                        new AlertDialog.Builder(SelfieActivity.this)
                                .setTitle("Upload Failed")
                                .setMessage("Your selfie could not be uploaded. Please try again.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                })
                                .show();
                    }
                });
            }
        }).execute(ConfigHelper.DataServiceUrl + "api/photo/upload", "POST", photo);
    }
}
