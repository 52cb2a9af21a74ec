/*
 * Lists a navigation section's photos in a vertical RecyclerView, downloads each row's image, and
 * adds save, share and open-detail actions to a row once its image has loaded. onCreate reads the
 * "navId" extra, uses the stored navigation entry to set the title, loads the photos once, picks
 * the empty or content layout, and binds MyCustomRecycler. If storage permission is missing when a
 * save or share is tapped, the row's bitmap goes into bitmapImage and permission is requested with
 * code 101 or 102. onRequestPermissionsResult then finishes that action on the stored bitmap or
 * shows the settings dialog.
 */
package evnt.merck.Activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import evnt.merck.Helpers.ConfigHelper;
import evnt.merck.Helpers.ImageDownloaderHelper;
import evnt.merck.Models.NavigationModel;
import evnt.merck.Models.PhotoModel;
import evnt.merck.R;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * trackScreen and trackEvent are not defined in this class, so they come from
 * BaseAppCompatActivity.
 */
public class PhotoListActivity extends BaseAppCompatActivity {
    public static final String TAG = "PhotoListActivity";
    /**
     * After onCreate exactly one of these two layouts is visible, chosen by whether the photo list
     * has any entries.
     */
    RelativeLayout myContentLayout, myEmptyLayout;
    TextView myEmptyMessage;
    private GridView myGridView;
    private RecyclerView myRecycler;
    /**
     * Opened when the activity is constructed, before onCreate, and closed in onDestroy.
     */
    Realm realm = Realm.getDefaultInstance();
    /**
     * The id of the navigation entry passed in by the launching intent. It is used only to look up
     * the screen title.
     */
    private int navId;
    /**
     * Loaded once in onCreate and not reloaded in onResume, so photos added later appear only when
     * the activity is created again. MyCustomRecycler gets this same list object.
     */
    ArrayList<PhotoModel> myList;
    /**
     * The image waiting on a permission prompt. A download or share click sets it just before
     * requesting permission, and onRequestPermissionsResult reads it. Only the bitmap from the
     * most recent such click is kept, and it stays null until a click happens without permission.
     */
    private Bitmap bitmapImage = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo_list);

        myContentLayout = (RelativeLayout) findViewById(R.id.myContentView);
        myEmptyLayout = (RelativeLayout) findViewById(R.id.myEmptyView);
        myEmptyMessage = (TextView) findViewById(R.id.myEmptyMessage);
        myGridView = (GridView) findViewById(R.id.myGridView);
        myRecycler = (RecyclerView) findViewById(R.id.myRecyclerView);

        // getExtras returns null when the intent carries no extras, so callers must supply
        // "navId". If the bundle lacks that key, getInt yields 0.
        navId = getIntent().getExtras().getInt("navId");

        NavigationModel myNavigation = NavigationModel.getInfo(navId);

        setTitle(myNavigation.realmGet$name());

        myEmptyMessage.setText("No photos yet. Check back soon.");

        myList = PhotoModel.getList();

        // With zero photos the adapter below is still attached, but it produces no rows.
        if (myList.size() > 0) {
            myEmptyLayout.setVisibility(View.GONE);
            myContentLayout.setVisibility(View.VISIBLE);
        } else {
            myEmptyLayout.setVisibility(View.VISIBLE);
            myContentLayout.setVisibility(View.GONE);
        }


        // LinearLayoutManager with its default orientation stacks the rows vertically, one per
        // photo.
        MyCustomRecycler adapter = new MyCustomRecycler(this, myList);
        myRecycler.setAdapter(adapter);
        myRecycler.setLayoutManager(new LinearLayoutManager(this));


    }

    /**
     * A BaseAdapter over the activity's myList. It reads that field directly rather than keeping
     * its own copy.
     */
    public class CustomAdapter extends BaseAdapter {

        private Context mContext;

        public CustomAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return myList.size();
        }

        public Object getItem(int position) {
            return myList.get(position);
        }

        public long getItemId(int position) {
            // Every row reports id 0. The photo id is carried in the row's view tag instead.
            return 0;
        }

        // builds a row view for each photo in the list
        public View getView(final int position, View convertView, ViewGroup parent) {
            final PhotoModel obj = myList.get(position);

            // convertView is not reused, so a new row is inflated on every call.
            View myView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_photo, parent, false);
            // The tag stores the photo id so the click handler can read it back from the clicked
            // view.
            myView.setTag(obj.realmGet$id());

            Point mySize = new Point();
            // Screen size in pixels. Its width sets the image height below.
            getWindowManager().getDefaultDisplay().getSize(mySize);

            myView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int myID = (int) v.getTag();

                    Bundle arguments = new Bundle();
                    arguments.getInt("id", myID);


                    Intent myIntent = new Intent(PhotoListActivity.this, PhotoDetailActivity.class);
                    // PhotoDetailActivity receives the photo id under the "id" extra.
                    myIntent.putExtra("id", myID);
                    startActivity(myIntent);
                }
            });

            // An image is shown only for a positive id with a non-empty URL. It spans the full
            // width and is half the screen width tall; for example, a 1080 px wide screen gives a
            // 540 px tall image.
            if (obj.realmGet$id() > 0) {
                if (obj.realmGet$imageUrl().length() > 0) {
                    ImageView myImageView = myView.findViewById(R.id.myImageView);
                    myImageView.setVisibility(View.VISIBLE);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mySize.x / 2);
                    myImageView.setLayoutParams(layoutParams);
                    // Picasso loads the image asynchronously and sets it on the view when it is
                    // ready.
                    Picasso.with(getApplicationContext()).load(obj.realmGet$imageUrl()).into(myImageView);
                }
            }
            return myView;
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // This runs on every resume, so coming back from the detail screen records the screen
        // again.
        trackScreen("Photo List");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the instance opened in the field initializer. Realm objects read through it must
        // not be touched after this point.
        realm.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // The action bar's up arrow only finishes this activity, which returns to the previous
            // screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // 101 is the code the download click passes to requestPermission. Only one permission
            // is requested, so only grantResults[0] is checked. An empty result array counts as a
            // denial.
            case 101: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted, save the pending image
                    trackEvent("Photo List", "Storage Permission Granted");
                    // bitmapImage holds the bitmap from the row whose download click triggered
                    // this request.
                    if (ConfigHelper.saveImage(getApplicationContext(), bitmapImage)) {
                        trackEvent("Photo List", "Download Photo");
                        Toast.makeText(getApplicationContext(), "Download Complete", Toast.LENGTH_SHORT).show();
                    } else {
                        trackEvent("Photo List", "Download Error");
                        Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    trackEvent("Photo List", "Storage Permission Denied");
                    permissionDenied();
                }
                break;
            }

            // 102 is the code the share click passes to requestPermission.
            case 102: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted, share the pending image
                    trackEvent("Photo List", "Storage Permission Granted");
                    try {
                        trackEvent("Photo List", "Share Photo");

                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The bitmap is first inserted into MediaStore, and the returned URI
                        // string becomes the shared stream. Any exception from that insert or from
                        // starting the share shows an "Error" toast.
                        String pathofBmp = MediaStore.Images.Media.insertImage(getContentResolver(), bitmapImage, "title", null);
                        Uri bmpUri = Uri.parse(pathofBmp);

                        //Share
                        share.putExtra(Intent.EXTRA_STREAM, bmpUri);
                        share.setType("image/png");
                        startActivity(share);

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    trackEvent("Photo List", "Storage Permission Denied");
                    permissionDenied();
                }
                break;
            }
        }
    }

    /**
     * Requests only WRITE_EXTERNAL_STORAGE. The code comes back to onRequestPermissionsResult,
     * where 101 means save and 102 means share.
     */
    private void requestPermission(int code) {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                code);
    }

    /**
     * setCancelable(false) means the dialog can close only through one of its two buttons.
     * "Settings" opens this app's details page and "Maybe Later" simply dismisses the dialog.
     */
    private void permissionDenied() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(ConfigHelper.EventName + " does not have access to your storage. Please allow the app to access your storage from Settings > Apps > " + ConfigHelper.EventName + " > Permissions.")
                .setTitle("Permission Denied")
                .setCancelable(false)
                .setPositiveButton("Settings",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent i = new Intent();
                                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The "package:" URI points the settings screen at this app.
                                i.setData(Uri.parse("package:" + getPackageName()));
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings screen out
                                // of this task's back stack and out of the recent-apps list.
                                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                startActivity(i);
                            }
                        })
                .setNegativeButton("Maybe Later",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //User cancelled the dialog
                    }
                });
        //Creating dialog box
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Binds each PhotoModel to a row with a description, a date, an image and download and share
     * buttons. Images come through ImageDownloaderHelper, and the buttons become active only after
     * the image has arrived.
     */
    public class MyCustomRecycler extends RecyclerView.Adapter<MyCustomRecycler.MyViewHolder> {
        /**
         * The empty default is always replaced by the list passed to the constructor.
         */
        List<PhotoModel> data = Collections.emptyList();
        private Context context;
        private LayoutInflater inflater;

        public MyCustomRecycler(Context context, List<PhotoModel> data) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.data = data;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_photo, parent, false);
            return new MyViewHolder(view);
        }

        /**
         * Looks up the row's child views once per inflated row, so binding does not search the
         * view tree again.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView shortDescription, imageTime;
            ImageView myImage;
            LinearLayout download, share;

            public MyViewHolder(View itemView) {
                super(itemView);

                shortDescription = (TextView) itemView.findViewById(R.id.myShortDescription);
                imageTime = (TextView) itemView.findViewById(R.id.myTime);
                myImage = itemView.findViewById(R.id.myImage);
                download = itemView.findViewById(R.id.download);
                share = itemView.findViewById(R.id.share);
            }
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            final PhotoModel current = data.get(position);
            // The row remembers the photo it shows, so a download that ends after the row was
            // bound to another photo is dropped; a recycled row drops the last photo's image and
            // actions until its own image arrives.
            holder.itemView.setTag(current);
            holder.myImage.setImageDrawable(null);
            holder.download.setOnClickListener(null);
            holder.share.setOnClickListener(null);
            holder.myImage.setOnClickListener(null);


            // GONE rather than INVISIBLE, so a photo with no description leaves no blank space in
            // its row.
            if (current.realmGet$shortDescription().length() > 0) {
                holder.shortDescription.setVisibility(View.VISIBLE);
                holder.shortDescription.setText(current.realmGet$shortDescription());
            } else {
                holder.shortDescription.setVisibility(View.GONE);
            }


            // enteredDate is formatted by ConfigHelper for the row's time label.
            holder.imageTime.setText(ConfigHelper.toShortDateString(current.realmGet$enteredDate()));

            // Each bind creates a new downloader and listener. The listener captures this holder
            // and this photo for the check in onComplete.
            ImageDownloaderHelper image = new ImageDownloaderHelper(new ImageDownloaderHelper.OnImageLoaderListener() {
                @Override
                public void onError(ImageDownloaderHelper.ImageError error) {

                }

                @Override
                public void onProgressChange(int percent) {
                    // Progress is only logged; the row shows no progress indicator.
                    Log.i(TAG, "onProgressChange: " + percent);
                }

                @Override
                public void onComplete(final Bitmap resource) {
                    Log.i(TAG, "onComplete: ");
                    // The comparison is by reference, so the tag must be the same PhotoModel
                    // object bound above, not just an equal one.
                    if (holder.itemView.getTag() != current) {
                        return;
                    }
                    holder.myImage.setImageBitmap(resource);

                    // With permission already granted, the button saves the captured bitmap
                    // immediately. Without it, the bitmap waits in bitmapImage for the permission
                    // result.
                    holder.download.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (ContextCompat.checkSelfPermission(context,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                // Stored before asking, because the result arrives later in
                                // onRequestPermissionsResult, which no longer has access to this
                                // row.
                                bitmapImage = resource;
                                requestPermission(101);
                            } else {
                                if (ConfigHelper.saveImage(context, resource)) {
                                    trackEvent("Photo List", "Download Photo");
                                    Toast.makeText(context, "Download Complete", Toast.LENGTH_SHORT).show();
                                } else {
                                    trackEvent("Photo List", "Download Error");
                                    Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                    holder.share.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (ContextCompat.checkSelfPermission(context,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                bitmapImage = resource;
                                requestPermission(102);
                            } else {
                                try {
                                    trackEvent("Photo List", "Share Photo");

                                    Intent share = new Intent(Intent.ACTION_SEND);
                                    share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // Same MediaStore insert and share flow as the code-102
                                    // branch, but it uses this row's bitmap directly.
                                    String pathofBmp = MediaStore.Images.Media.insertImage(getContentResolver(), resource, "title", null);
                                    Uri bmpUri = Uri.parse(pathofBmp);

                                    //Share
                                    share.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                    share.setType("image/png");
                                    startActivity(share);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });

                    holder.myImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent bigImageIntent = new Intent(context, PhotoDetailActivity.class);
                            // The detail screen receives the adapter position under "position".
                            // CustomAdapter's rows send the photo id under "id" instead.
                            bigImageIntent.putExtra("position", position);
                            startActivity(bigImageIntent);
                        }
                    });

                }
            });
            // The listener above receives the result of this call.
            image.download(current.realmGet$imageUrl(), true);
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }
}
