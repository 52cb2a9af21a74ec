/*
 * Builds a name-sorted list of every attendee except the signed-in one from the default Realm and
 * shows it, or an empty-state panel when there is nobody else. onCreate reads the navigation item
 * named by the "navId" extra for the title, the empty-state image and the empty-state message. The
 * adapter tags each row with its attendee id, and the row's click handler passes that id to
 * chatWith. chatWith either opens an existing session directly, or creates a session, syncs
 * sessions and then looks the session up again. Every UI step inside the async callbacks is posted
 * through runOnUiThread.
 */
package evnt.merck.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import evnt.merck.Helpers.AsyncTaskCallback;
import evnt.merck.Helpers.ConfigHelper;
import evnt.merck.Models.AttendeeModel;
import evnt.merck.Models.ChatSessionModel;
import evnt.merck.Models.NavigationModel;
import evnt.merck.R;

import io.realm.Realm;
import io.realm.RealmResults;

import org.json.JSONException;

/**
 * Lists the other attendees by name; a tap opens the chat with that attendee, starting one first
 * when there is none.
 */
public class AttendeeListActivity extends BaseAppCompatActivity {
    /**
     * Opened when the activity object is built, so it exists before onCreate runs the attendee
     * query on it.
     */
    Realm realm = Realm.getDefaultInstance();

    LinearLayout myContentLayout;
    RelativeLayout myEmptyLayout;
    ImageView myEmptyImage;
    TextView myEmptyMessage;

    /**
     * Set once in onCreate; the adapter reads it for both the row count and the row data.
     */
    RealmResults<AttendeeModel> myList;
    private ListView myListView;
    private int navId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendee_list);

        myContentLayout = (LinearLayout) findViewById(R.id.myContentView);
        myEmptyLayout = (RelativeLayout) findViewById(R.id.myEmptyView);
        myEmptyImage = (ImageView) findViewById(R.id.myEmptyImage);
        myEmptyMessage = (TextView) findViewById(R.id.myEmptyMessage);

        // Precondition: the starting intent must carry extras, or getExtras() returns null and
        // this line throws; a missing "navId" reads as 0.
        navId = getIntent().getExtras().getInt("navId");
        NavigationModel myNavigation = NavigationModel.getInfo(navId);
        setTitle(myNavigation.realmGet$name());
        Picasso.with(getApplicationContext()).load(myNavigation.realmGet$imageUrl()).into(myEmptyImage);
        // For a navigation item named "Attendees" this reads "No Attendees yet. Check back soon."
        myEmptyMessage.setText("No " + myNavigation.realmGet$name() + " yet. Check back soon.");

        // Precondition: ConfigHelper.myAttendee must already be set, since its id is read here;
        // the result excludes that attendee and is ordered by the "name" field.
        myList = realm.where(AttendeeModel.class).notEqualTo("id", ConfigHelper.myAttendee.realmGet$id()).findAll().sort("name");

        // The choice between the list and the empty panel is made only here, once, from the size
        // at creation.
        if (myList.size() > 0) {
            myEmptyLayout.setVisibility(View.GONE);
            myContentLayout.setVisibility(View.VISIBLE);
        } else {
            myEmptyLayout.setVisibility(View.VISIBLE);
            myContentLayout.setVisibility(View.GONE);
        }

        myListView = (ListView) findViewById(R.id.myListView);
        myListView.setAdapter(new CustomAdapter(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        trackScreen("Attendee List");
    }

    /**
     * ChatActivity receives the session id in the "id" extra.
     */
    private void openChat(int sessionId) {
        Intent myIntent = new Intent(getApplicationContext(), ChatActivity.class);
        myIntent.putExtra("id", sessionId);
        startActivity(myIntent);
    }

    /**
     * Opens the existing session with the attendee, or asks the server for one and syncs the
     * sessions before opening it.
     */
    private void chatWith(final int attendeeId) {
        // An existing session opens at once, with no network call and no progress bar.
        ChatSessionModel mySession = ChatSessionModel.getByAttendeeId(attendeeId);
        if (mySession != null) {
            openChat(mySession.realmGet$id());
            return;
        }
        // The bar stays up until either the success path or chatFailed hides it.
        showProgressBar();
        ChatSessionModel.createSession(attendeeId, new AsyncTaskCallback() {
            @Override
            public void onSuccess(Object result) throws JSONException {
                // The session is not opened from the create reply: the sessions are synced first,
                // and the new one is then read back by attendee id.
                ChatSessionModel.sync(new AsyncTaskCallback() {
                    @Override
                    public void onSuccess(Object result) throws JSONException {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                hideProgressBar();
                                // Relies on the sync having stored a session for attendeeId, which
                                // getByAttendeeId then finds.
                                openChat(ChatSessionModel.getByAttendeeId(attendeeId).realmGet$id());
                            }
                        });
                    }

                    @Override
                    public void onError(Object result) {
                        chatFailed();
                    }
                });
            }

            @Override
            public void onError(Object result) {
                chatFailed();
            }
        });
    }

    /**
     * Shared failure path for both a failed create and a failed sync; it hides the bar and shows a
     * short toast.
     */
    private void chatFailed() {
        runOnUiThread(new Runnable() {
            public void run() {
                hideProgressBar();
                Toast.makeText(getApplicationContext(), "The chat could not be started. Please try again.", Toast.LENGTH_SHORT).show();
            }
        });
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

        public View getView(int position, View convertView, ViewGroup parent) {
            AttendeeModel obj = myList.get(position);
            View myView = LayoutInflater.from(mContext).inflate(R.layout.item_attendee, parent, false);
            // The attendee id rides on the row as its tag; onClick reads it back and unboxes it
            // with the (int) cast.
            myView.setTag(obj.realmGet$id());

            ((TextView) myView.findViewById(R.id.myName)).setText(obj.realmGet$name());
            ((TextView) myView.findViewById(R.id.myTitle)).setText(obj.realmGet$title());
            ((TextView) myView.findViewById(R.id.myCompany)).setText(obj.realmGet$company());
            // An empty image URL skips the load, so the image view keeps whatever its layout gives
            // it; the URL must not be null.
            if (obj.realmGet$imageUrl().length() > 0) {
                Picasso.with(mContext).load(obj.realmGet$imageUrl()).into((ImageView) myView.findViewById(R.id.myImage));
            }

            myView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The event is logged before chatWith, so a tap is tracked even when the chat
                    // then fails.
                    trackEvent("Attendee List", "Chat");
                    chatWith((int) v.getTag());
                }
            });
            return myView;
        }
    }
}
