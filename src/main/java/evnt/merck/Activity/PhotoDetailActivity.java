/*
 * Full-screen pager over the photos from PhotoModel.getList, opening at the "position" extra, or 0
 * when it is absent. Each page downloads its image through ImageDownloaderHelper. Only when the
 * bitmap arrives are the zoom settings applied and the page's download and share buttons wired to
 * that bitmap. Download saves through ConfigHelper.saveImage when storage write permission is
 * already held. Otherwise it parks the bitmap in bitmapImage and requests permission with code
 * 101, and onRequestPermissionsResult then saves it on grant or offers a dialog leading to the
 * app's system settings on denial. Share inserts the bitmap into the media store and sends the
 * resulting URI.
 */
package evnt.merck.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alexvasilkov.gestures.views.GestureImageView;

import evnt.merck.Helpers.ConfigHelper;
import evnt.merck.Helpers.ImageDownloaderHelper;
import evnt.merck.Models.PhotoModel;
import evnt.merck.R;

import java.util.ArrayList;

public class PhotoDetailActivity extends BaseActivity {

    public static final String TAG = "PhotoDetailActivity";

    private int id;
    /**
     * Holds the bitmap waiting on a permission answer. It is shared by all pages, so the last
     * download tap before the answer decides which image is saved.
     */
    private Bitmap bitmapImage = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView; together with the fullscreen flag
        // it hides the title and status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_photo_detail);

        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);

        // showing the selected image
        final int position = getIntent().getIntExtra("position", 0);

        // The page count equals this list's size, and the start position indexes into it.
        final ArrayList<PhotoModel> myList = PhotoModel.getList();
        FullScreenImageAdapter adapter = new FullScreenImageAdapter(this, myList);
        viewPager.setAdapter(adapter);

        // displaying selected image first
        viewPager.setCurrentItem(position);

    }

    @Override
    public void onResume (){
        super.onResume();
        trackScreen("Photo Detail");
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            // 101 matches the request code passed to requestPermissions in the download handler.
            case 101:
                // A cancelled request gives empty grantResults, which takes the denial branch
                // here.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackEvent("Photo Detail", "Storage Permission Granted");
                    // Saves the bitmap stored in bitmapImage just before the permission request.
                    if (ConfigHelper.saveImage(getApplicationContext(), bitmapImage)) {
                        trackEvent("Photo Detail", "Download Photo");
                        Toast.makeText(getApplicationContext(), "Download Complete", Toast.LENGTH_SHORT).show();
                    } else {
                        trackEvent("Photo Detail", "Download Error");
                        Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    trackEvent("Photo Detail", "Storage Permission Denied");
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // Not cancellable, so only the two buttons dismiss it; "Settings" opens this
                    // app's details page and "Maybe Later" only closes the dialog.
                    builder.setMessage(ConfigHelper.EventName +" does not have access to your storage. Please allow the app to access your storage from Settings > Apps > "+ConfigHelper.EventName+" > Permissions.").setTitle("Permission Denied").setCancelable(false).setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent i = new Intent();
                            i.setAction( Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
                            i.addCategory( Intent.CATEGORY_DEFAULT );
                            // The "package:" URI built from this app's own package name selects
                            // its settings page.
                            i.setData( Uri.parse( "package:" + PhotoDetailActivity.this.getPackageName() ) );
                            // Opens settings in a new task that is kept out of history and out of
                            // the recents list.
                            i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                            i.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY );
                            i.addFlags( Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
                            PhotoDetailActivity.this.startActivity( i );
                        }
                    }).setNegativeButton("Maybe Later", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                // Request codes other than 101 are ignored.
                return;
        }
    }

    public class FullScreenImageAdapter extends PagerAdapter {

        private Activity _activity;
        private ArrayList<PhotoModel> _photos;
        private LayoutInflater inflater;

        // constructor
        public FullScreenImageAdapter(Activity activity, ArrayList<PhotoModel> photos) {
            this._activity = activity;
            this._photos = photos;
        }

        @Override
        public int getCount() {
            return this._photos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The object from instantiateItem is the page view itself, so identity decides the
            // match; the cast needs the layout root to be a RelativeLayout.
            return view == ((RelativeLayout) object);
        }

        @Override
        public Object instantiateItem(final ViewGroup container, int position) {
            // The inflater is fetched again for every page created.
            inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View viewLayout = inflater.inflate(R.layout.item_fullscreen_image, container,false);

            final GestureImageView imgDisplay = (GestureImageView) viewLayout.findViewById(R.id.myImage);
            final LinearLayout download = (LinearLayout) viewLayout.findViewById(R.id.download);
            final LinearLayout share = (LinearLayout) viewLayout.findViewById(R.id.share);
            final TextView myLongDescription = (TextView) viewLayout.findViewById(R.id.myLongDescription);
            // Prefers the long description, then the short one, and hides the text view when both
            // are empty. Both values must be non-null because length() is called on them.
            if (_photos.get(position).realmGet$longDescription().length() > 0) {
                myLongDescription.setText(_photos.get(position).realmGet$longDescription());
            }else if (_photos.get(position).realmGet$shortDescription().length() > 0) {
                myLongDescription.setText(_photos.get(position).realmGet$shortDescription());
            }else {
                myLongDescription.setVisibility(View.GONE);
            }

            // Back closes the whole activity, not just the current page.
            viewLayout.findViewById(R.id.backBtn).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            // One downloader per page, so its callbacks reach only this page's views and buttons.
            final ImageDownloaderHelper image = new ImageDownloaderHelper(new ImageDownloaderHelper.OnImageLoaderListener() {
                @Override
                public void onError(ImageDownloaderHelper.ImageError error) {
                    // On error only a toast appears; the image stays empty and the buttons never
                    // get listeners.
                    Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onProgressChange(int percent) {
                    Log.i(TAG, "onProgressChange: " + percent);
                }

                @Override
                public void onComplete(final Bitmap resource) {
                    Log.i(TAG, "onComplete: ");
                    // Allows up to 4x zoom with a 2x overzoom, panning and double tap, no
                    // rotation, no overscroll, centred content.
                    imgDisplay.getController().getSettings()
                            .setMaxZoom(4f)
                            .setPanEnabled(true)
                            .setZoomEnabled(true)
                            .setDoubleTapEnabled(true)
                            .setRotationEnabled(false)
                            .setRestrictRotation(false)
                            .setOverscrollDistance(0f, 0f)
                            .setOverzoomFactor(2f)
                            .setFillViewport(false)
                            .setGravity(Gravity.CENTER);

                    imgDisplay.setImageBitmap(resource);

                    // Listeners are set only here, so taps on download or share before the image
                    // arrives do nothing.
                    download.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // Checks WRITE_EXTERNAL_STORAGE each time, so a permission granted
                            // earlier saves immediately.
                            if (ContextCompat.checkSelfPermission(PhotoDetailActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                // Stored before the request because the answer arrives later in
                                // onRequestPermissionsResult, which has no other way to reach this
                                // bitmap.
                                bitmapImage = resource;
                                ActivityCompat.requestPermissions(PhotoDetailActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                            } else {
                                // Permission already held: save at once and report success or
                                // failure by toast.
                                if (ConfigHelper.saveImage(getApplicationContext(), resource)) {
                                    trackEvent("Photo Detail", "Download Photo");
                                    Toast.makeText(getApplicationContext(), "Download Complete", Toast.LENGTH_SHORT).show();

                                } else {
                                    trackEvent("Photo Detail", "Download Error");
                                    Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                    share.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            try {
                                // The event is tracked before the intent is built, so it is
                                // counted even if sharing then fails.
                                trackEvent("Photo Detail", "Share Photo");
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                // Launched with a new-task flag and directly, not through a
                                // chooser as in the notes share.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                // Sharing writes the bitmap into the media store to get a content
                                // URI; a null path makes Uri.parse throw, which the catch reports.
                                String pathofBmp = MediaStore.Images.Media.insertImage(getContentResolver(), resource, "title", null);
                                Uri bmpUri = Uri.parse(pathofBmp);

                                intent.putExtra(android.content.Intent.EXTRA_STREAM, bmpUri);
                                // The stream extra carries the media-store URI, declared as a PNG
                                // image.
                                intent.setType("image/png");

                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
            // The listener was given in the constructor before this call, so every callback
            // reaches this page's views.
            image.download(_photos.get(position).realmGet$imageUrl(), true);

            // The page is added to the container and returned as its own key, matching
            // isViewFromObject.
            container.addView(viewLayout);
            return viewLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem added; the cast relies on its
            // RelativeLayout root.
            container.removeView((RelativeLayout) object);
        }
    }



}
