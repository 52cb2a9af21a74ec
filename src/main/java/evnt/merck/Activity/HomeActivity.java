/*
 * Runs the app's home screen: the signed-in attendee is shown in the navigation drawer header, and
 * a grid of navigation tiles read from Realm opens the screen chosen by each tile's type ID.
 * onCreate sets up the toolbar, drawer and push-notification registration, and keeps the header
 * views for later. Each onResume fills those views from ConfigHelper.myAttendee, reloads myList
 * and attaches a new adapter. The inner CustomAdapter reads both myList and this activity's realm,
 * so the list must be loaded before the grid draws and realm must stay open until onDestroy.
 * Drawer items lead to profile editing, a rate dialog or a logout that clears the whole database
 * and the saved login.
 */
package evnt.merck.Activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.microsoft.windowsazure.messaging.NotificationHub;
import com.microsoft.windowsazure.notifications.NotificationsManager;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import evnt.merck.Helpers.ConfigHelper;
import evnt.merck.Helpers.MyHandler;
import evnt.merck.Helpers.NotificationSettings;
import evnt.merck.Helpers.RegistrationIntentService;
import evnt.merck.Models.ChatMessageModel;
import evnt.merck.Models.NavigationModel;
import evnt.merck.R;

import io.realm.Realm;
import io.realm.RealmResults;

public class HomeActivity extends BaseAppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Default Realm instance opened when the activity object is built. The adapter's badge queries
     * use it, and onDestroy closes it, so it lives exactly as long as the activity.
     */
    Realm realm = Realm.getDefaultInstance();
    /**
     * Request code given to the Play Services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Tiles backing the grid, replaced on every resume. CustomAdapter reads it by index, so a grid
     * position is always the same position in this list.
     */
    RealmResults<NavigationModel> myList;

    private CircleImageView myImageView;
    private TextView myName;
    private TextView myCompany;
    private TextView myTitle;

    private GridView myGridView;

    public static Boolean isVisible = false;

    private GoogleCloudMessaging gcm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        setTitle(ConfigHelper.EventName);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Routes incoming pushes for the sender id to MyHandler before the hub registration below
        // starts.
        NotificationsManager.handleNotifications(this, NotificationSettings.SenderId, MyHandler.class);
        // Called from onCreate, so registration runs again whenever the activity is recreated, not
        // just once per install.
        registerWithNotificationHubs();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // Matches the toolbar's drawer icon to the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // A null tint list keeps each menu icon in its own colours instead of the drawer's default
        // tint.
        navigationView.setItemIconTintList(null);

        // Header views are found once here from the first header view; onResume fills them with
        // the attendee's details.
        myImageView = (CircleImageView) navigationView.getHeaderView(0).findViewById(R.id.myNavigationImage1);
        myName = (TextView) navigationView.getHeaderView(0).findViewById(R.id.myNavigationName);
        myCompany = (TextView) navigationView.getHeaderView(0).findViewById(R.id.myNavigationCompany);
        myTitle = (TextView) navigationView.getHeaderView(0).findViewById(R.id.myNavigationTitle);

        myGridView = (GridView)findViewById(R.id.myGridView);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reported on every resume, so returning from any child screen counts as another visit to
        // Home.
        trackScreen("Home");

        // ConfigHelper.myAttendee and its image URL must be non-null here, because length() is
        // called on the URL. An empty URL skips the Picasso load and leaves the layout's own
        // image.
        if (ConfigHelper.myAttendee.realmGet$imageUrl().length() > 0) {
            Picasso.with(this).load(ConfigHelper.myAttendee.realmGet$imageUrl()).into(myImageView);
        }
        myName.setText(ConfigHelper.myAttendee.realmGet$name());
        myCompany.setText(ConfigHelper.myAttendee.realmGet$company());
        myTitle.setText(ConfigHelper.myAttendee.realmGet$title());

        // Reloaded on each resume so that tiles and the chat badge reflect changes made on other
        // screens, for example messages read in the chat list before pressing Back.
        myList = NavigationModel.getList();

        // A new adapter rather than a refresh of the old one, so getView runs again for every tile
        // and recounts the badge.
        myGridView.setAdapter(new CustomAdapter(this));
        myGridView.setSelected(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the instance opened at field initialisation; after this point the adapter must
        // not run another badge query.
        realm.close();
    }

    // Back only closes the drawer; the home screen itself is never left this way.
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.LEFT)) {
            drawer.closeDrawer(Gravity.LEFT);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        // Returning true shows the inflated home menu; item taps go straight to the superclass
        // below.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Whichever branch runs, control then reaches the drawer close at the end of the method.
        int id = item.getItemId();
        if (id == R.id.nav_home) {
            startActivity(new Intent(getApplicationContext(), HomeActivity.class));
        } else if (id == R.id.nav_edit_profile) {
            trackEvent("Left Navigation", "Edit Profile");
            startActivity(new Intent(getApplicationContext(), EditProfileActivity.class));
        } else if (id == R.id.nav_rate) {
            trackEvent("Left Navigation", "Show Rate Alert");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // setCancelable(false) means the dialog closes only through one of its two buttons, so
            // every dialog shown ends in either a Rate Now or a Rate Later event.
            builder.setMessage("Thanks for using " + ConfigHelper.EventName).setTitle("Rate Us").setCancelable(false).setPositiveButton("Rate Now", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    trackEvent("Left Navigation", "Rate Now");
                    // The market URI points at this app's own package listing in the store.
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(myAppLinkToMarket);
                    } catch (ActivityNotFoundException e) {
                        // With no app able to open the market URI, the exception is only logged
                        // and the dialog closes as normal.
                        e.printStackTrace();
                    }
                }
            });
            builder.setNegativeButton("Maybe Later", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    trackEvent("Left Navigation", "Rate Later");
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else if (id == R.id.nav_logout) {
            trackEvent("Left Navigation", "Show Logout Alert");
            new AlertDialog.Builder(this)
                    .setTitle("Confirm Logout")
                    .setMessage("Are you sure you want to logout?")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            trackScreen("Logout");
                            trackEvent("Left Navigation", "Logout User");
                            // Wipe all locally stored data and the saved login before returning to login
                            Realm realm = Realm.getDefaultInstance();
                            realm.beginTransaction();
                            realm.deleteAll();
                            realm.commitTransaction();
                            realm.close();
                            // ID 0 and an empty email and code replace the saved login values.
                            ConfigHelper.setAttendeeID(0, getApplicationContext());
                            ConfigHelper.setAttendeeEmail("", getApplicationContext());
                            ConfigHelper.setAttendeeCode("", getApplicationContext());
                            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                            // Home is closed: its attendee is gone, so Back must not return here.
                            finish();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            trackEvent("Left Navigation", "Cancel Logout");
                        }
                    }).show();
        }

        // Runs for every item, including those that open a dialog, so any dialog appears over the
        // grid rather than over the drawer.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.LEFT);

        // Returning true marks the tapped item as handled.
        return true;
    }

    /**
     * Returns true only when Play Services reports SUCCESS. For an error the user can resolve, for
     * example a required update, it shows the Play Services dialog and returns false. For any
     * other error it shows a toast, finishes the activity and returns false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                Log.i("APP", "This device is not supported by Google Play Services.");
                ToastNotify(ConfigHelper.EventName, "This device is not supported by Google Play Services.");
                finish();
            }
            return false;
        }
        return true;
    }

    public void registerWithNotificationHubs() {
        // Registers with GCM and then with the Azure notification hub, tagged with the attendee id
        AsyncTask myTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                    NotificationHub hub = new NotificationHub(ConfigHelper.NotificationHubName,
                            ConfigHelper.NotificationHubConnectionString, getApplicationContext());
                    String regid = gcm.register(ConfigHelper.SENDER_ID);
                    // The tag is built from the attendee's ID, so attendee 42 is registered as
                    // "attendee_42" and pushes can be addressed to that one attendee.
                    String azureId = hub.register(regid, "attendee_" + Integer.toString(ConfigHelper.myAttendee.realmGet$id())).getRegistrationId();
                    Log.d("APP", "regid : " + regid);
                    Log.d("APP", "azureId : " + azureId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
        // The three null parameters are never read by doInBackground.
        myTask.execute(null, null, null);

        // This check runs on the UI thread straight after the task starts and does not wait for
        // its result. RegistrationIntentService is started only when Play Services is available.
        if (checkPlayServices()) {
            Intent intent = new Intent(getApplicationContext(), RegistrationIntentService.class);
            startService(intent);
        }
    }

    /**
     * runOnUiThread lets background code show the toast safely; the text reads "title: message".
     */
    public void ToastNotify(final String title, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(HomeActivity.this, title + ": " + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * A non-static inner class, so it reads the activity's myList and realm fields directly.
     */
    public class CustomAdapter extends BaseAdapter {

        private Context mContext;

        public CustomAdapter(Context c) {
            mContext = c;
        }

        @Override
        public int getCount() {
            // myList must already be loaded, as onResume does before attaching the adapter, or
            // this call has no list to read.
            return myList.size();
        }

        @Override
        public Object getItem(int position) {
            return myList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports ID 0; clicks use the navigation ID stored in the view tag
            // instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final NavigationModel obj = myList.get(position);
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each call inflates a new tile, so the badge and image start from the layout defaults
            // every time.
            View myView = inflater.inflate(R.layout.item_home, parent, false);
            // The tag holds the navigation ID, which the click listener reads back to fetch the
            // tile's model again.
            myView.setTag(obj.realmGet$id());

            ImageView myImageView = (ImageView) myView.findViewById(R.id.myImageView);
            if(obj.realmGet$imageUrl().length() > 0){
                Picasso.with(mContext).load(obj.realmGet$imageUrl()).fit().into(myImageView);
            }

            TextView myName = (TextView) myView.findViewById(R.id.myNameTextView);
            myName.setText(obj.realmGet$name());

            TextView myBadge = (TextView) myView.findViewById(R.id.myBadge);
            // Hidden by default; only the chat tile can show it again below.
            myBadge.setVisibility(View.GONE);

            // Chat tile shows the number of unread messages from other attendees
            if(obj.realmGet$typeID() == 10) {
                // Counts messages with statusID 0 whose sender is not the current attendee. For
                // example, three such messages from others plus two from this attendee give a
                // badge of 3.
                int badgeCount = realm.where(ChatMessageModel.class)
                        .equalTo("statusID", 0)
                        .notEqualTo("from", ConfigHelper.myAttendee.realmGet$id())
                        .findAll()
                        .size();

                if(badgeCount > 0){
                    myBadge.setText(String.valueOf(badgeCount));
                    myBadge.setVisibility(View.VISIBLE);
                }else{
                    myBadge.setVisibility(View.GONE);
                }
            }

            myView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unboxes the ID stored by setTag in getView.
                    int id = (int) v.getTag();
                    // The model is fetched again by ID at tap time rather than taken from the
                    // adapter's list.
                    NavigationModel myNavigation = NavigationModel.getInfo(id);

                    // typeID selects the target screen, and every branch passes the tile's ID as
                    // the "navId" extra. A type with no case does nothing when tapped.
                    switch (myNavigation.realmGet$typeID()) {
                        case 2:
                            Intent mySessionList = new Intent(getApplicationContext(), SessionListActivity.class);
                            mySessionList.putExtra("navId", id);
                            startActivity(mySessionList);
                            break;
                        case 4:
                            Intent mySpeakerList = new Intent(getApplicationContext(), SpeakerListActivity.class);
                            mySpeakerList.putExtra("navId", id);
                            startActivity(mySpeakerList);
                            break;
                        case 6:
                            Intent myAttendeeList = new Intent(getApplicationContext(), AttendeeListActivity.class);
                            myAttendeeList.putExtra("navId", id);
                            startActivity(myAttendeeList);
                            break;
                        case 8:
                            Intent myMapList = new Intent(getApplicationContext(), MapListActivity.class);
                            myMapList.putExtra("navId", id);
                            startActivity(myMapList);
                            break;
                        case 10:
                            Intent myChatList = new Intent(getApplicationContext(), ChatListActivity.class);
                            myChatList.putExtra("navId", id);
                            startActivity(myChatList);
                            break;
                        case 12:
                            Intent myPhotoList = new Intent(getApplicationContext(), PhotoListActivity.class);
                            myPhotoList.putExtra("navId", id);
                            startActivity(myPhotoList);
                            break;
                        case 14:
                            Intent myNavigationContent = new Intent(getApplicationContext(), ContentActivity.class);
                            myNavigationContent.putExtra("navId", id);
                            startActivity(myNavigationContent);
                            break;
                        case 15:
                            // Types 15, 24 and 25 need internetAvailable to return 1 first;
                            // otherwise ErrorActivity opens instead. The other types open without
                            // this check.
                            if (ConfigHelper.internetAvailable(getApplicationContext()) == 1) {
                                Intent myWeb = new Intent(getApplicationContext(), WebViewActivity.class);
                                myWeb.putExtra("navId", id);
                                // A web tile's value field is used as the page URL and its name as
                                // the title.
                                myWeb.putExtra("url", myNavigation.realmGet$value());
                                myWeb.putExtra("title", myNavigation.realmGet$name());
                                startActivity(myWeb);
                            } else {
                                startActivity(new Intent(HomeActivity.this, ErrorActivity.class));
                            }
                            break;
                        case 16:
                            Intent myNotification = new Intent(getApplicationContext(), NotificationListActivity.class);
                            myNotification.putExtra("navId", id);
                            startActivity(myNotification);
                            break;
                        case 20:
                            Intent myAward = new Intent(getApplicationContext(), AwardListActivity.class);
                            myAward.putExtra("navId", id);
                            startActivity(myAward);
                            break;
                        case 22:
                            Intent mySelfieList = new Intent(getApplicationContext(), SelfieActivity.class);
                            mySelfieList.putExtra("navId", id);
                            startActivity(mySelfieList);
                            break;
                        case 23:
                            Intent myNotes = new Intent(getApplicationContext(), NoteListActivity.class);
                            myNotes.putExtra("navId", id);
                            startActivity(myNotes);
                            break;
                        case 24:
                            if (ConfigHelper.internetAvailable(getApplicationContext()) == 1) {
                                Intent myPoll = new Intent(getApplicationContext(), PollActivity.class);
                                myPoll.putExtra("navId", id);
                                startActivity(myPoll);
                            } else {
                                startActivity(new Intent(HomeActivity.this, ErrorActivity.class));
                            }
                            break;
                        case 25:
                            if (ConfigHelper.internetAvailable(getApplicationContext()) == 1) {
                                Intent myQA = new Intent(getApplicationContext(), QAActivity.class);
                                myQA.putExtra("navId", id);
                                startActivity(myQA);
                            } else {
                                startActivity(new Intent(HomeActivity.this, ErrorActivity.class));
                            }
                            break;
                        default:
                            break;
                    }
                }
            });

            return myView;
        }
    }
}
