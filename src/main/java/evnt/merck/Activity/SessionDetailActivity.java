/*
 * Shows one session, read from Realm by the "id" extra, with its name, descriptions, date, time
 * range and handouts. onCreate fills the text views and builds a handout list. The list's height
 * is set to the row count times 60dp so every row gets room. Tapping a handout row looks the
 * handout up again by its id tag and opens its URL in a viewer chosen by the system.
 */
package evnt.merck.Activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import evnt.merck.Helpers.ConfigHelper;
import evnt.merck.Models.HandoutModel;
import evnt.merck.Models.SessionModel;
import evnt.merck.R;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Date;

public class SessionDetailActivity extends BaseAppCompatActivity {

    private int id;
    ListView myListView;
    SessionModel mySession;
    ArrayList<HandoutModel> myList;
    /**
     * Opened when the activity object is built and closed in onDestroy.
     */
    Realm realm = Realm.getDefaultInstance();

    private TextView myName;
    private TextView myShortDescription;
    private TextView myLongDescription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_session_detail);

        myListView = (ListView) findViewById(R.id.myListView);

        Bundle extras = getIntent().getExtras();
        id = extras.getInt("id");

        // The first session whose id equals the "id" extra; SessionListActivity puts that extra
        // when a row is tapped.
        mySession = realm.where(SessionModel.class).equalTo("id", id).findFirst();

        // Sessions with an id of 0 or less leave the layout unfilled and the handout list without
        // an adapter.
        if (mySession.realmGet$id() > 0) {

            setTitle(mySession.realmGet$name());

            myName = (TextView) findViewById(R.id.myName);
            myName.setText(mySession.realmGet$name());

            myShortDescription = (TextView) findViewById(R.id.myShortDescription);
            myShortDescription.setText(mySession.realmGet$shortDescription());

            myLongDescription = (TextView) findViewById(R.id.myLongDescription);
            // An empty long description hides its view entirely.
            if (mySession.realmGet$longDescription().length() > 0) {
                myLongDescription.setText(mySession.realmGet$longDescription());
                myLongDescription.setVisibility(View.VISIBLE);
            } else {
                myLongDescription.setVisibility(View.GONE);
            }

            TextView myDate = (TextView) findViewById(R.id.myDate);
            myDate.setText(ConfigHelper.toShortDateString(mySession.realmGet$startDateTime()));

            TextView myTime = (TextView) findViewById(R.id.myTime);
            // An end time equal to the epoch, new Date(0), marks an open-ended session, shown as
            // the start time followed by "onwards".
            if (mySession.realmGet$endDateTime().equals(new Date(0))) {
                myTime.setText(ConfigHelper.getLocalTime(mySession.realmGet$startDateTime()) + " onwards");
            } else {
                myTime.setText(ConfigHelper.getLocalTime(mySession.realmGet$startDateTime()) + " - " + ConfigHelper.getLocalTime(mySession.realmGet$endDateTime()));
            }

            // Handouts of this session only, ordered by sortOrder.
            myList = new ArrayList(realm.where(HandoutModel.class).equalTo("sessionID", id).findAll().sort("sortOrder"));

            myListView.setAdapter(new CustomAdapter(this));
            myListView.setSelected(true);

            // 60dp converted to pixels for this screen. Example: at density 2.0 this is 120 px, so
            // 3 handouts give a list 360 px tall.
            int rowHeightPixels = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));

            myListView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, myList.size() * rowHeightPixels));
        }

    }


    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();
        trackScreen("Session Detail");
        // Logs the session name as the event label; this relies on mySession having been found in
        // onCreate.
        trackEvent("Session Detail", mySession.realmGet$name());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }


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
            return 0;
        }

        // create a row view for each handout referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {

            HandoutModel obj = myList.get(position);

            LayoutInflater myInflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View myView = myInflator.inflate(R.layout.item_session_detail, parent, false);
            // The tag holds the handout id, which the click listener reads back.
            myView.setTag(obj.realmGet$id());

            // Only handouts with a positive id and a non-empty URL get a name and a click
            // listener; other rows stay blank.
            if (obj.realmGet$id() > 0 && obj.realmGet$handoutUrl().length()>0) {

                TextView myTextView = (TextView) myView.findViewById(R.id.myName);
                myTextView.setText(obj.realmGet$name());

                myView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The handout is fetched again from Realm by the tagged id rather than
                        // held by the listener.
                        int myID = (int) v.getTag();
                        HandoutModel my = realm.where(HandoutModel.class).equalTo("id", myID).findFirst();
                        trackEvent("Handout Download", my.realmGet$name(), mySession.realmGet$name());
                        // ACTION_VIEW with the handout URL lets the system pick an app, such as a
                        // browser, to open it.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(my.realmGet$handoutUrl()));
                        startActivity(browserIntent);
                    }
                });
            }

            return myView;
        }

    }

}
