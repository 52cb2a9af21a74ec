/*
 * Shows a live question-and-answer screen that talks to a SignalR hub named "qaHub" and keeps
 * pushed questions in a list. onCreate builds the hub connection from the attendee's access key,
 * registers the hub handlers, starts the connection and fills a speaker spinner from Realm. Each
 * "showQuestionList" push replaces the shared myList on the UI thread, and CustomAdapter draws
 * rows from that list. doAsk swaps the list for the input panel. doPost sends the typed question
 * with the chosen speaker id through the hub's "add" method and swaps the panels back. The Realm
 * instance and the connection live as long as the activity and are released in onDestroy.
 */
package evnt.merck.Activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import evnt.merck.Helpers.ConfigHelper;
import evnt.merck.Models.AttendeeQuestionModel;
import evnt.merck.Models.NavigationModel;
import evnt.merck.Models.SpeakerModel;
import evnt.merck.R;

import io.realm.Realm;
import io.realm.Sort;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import microsoft.aspnet.signalr.client.Action;
import microsoft.aspnet.signalr.client.LogLevel;
import microsoft.aspnet.signalr.client.Logger;
import microsoft.aspnet.signalr.client.Platform;
import microsoft.aspnet.signalr.client.SignalRFuture;
import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;
import microsoft.aspnet.signalr.client.hubs.HubConnection;
import microsoft.aspnet.signalr.client.hubs.HubProxy;
import microsoft.aspnet.signalr.client.hubs.SubscriptionHandler1;

public class QAActivity extends BaseAppCompatActivity {

    /**
     * Opened when the activity object is built and closed in onDestroy, so each activity instance
     * holds its own Realm.
     */
    Realm realm = Realm.getDefaultInstance();

    HubConnection myConnection;
    HubProxy myHub;

    EditText myQuestionEditText;
    TextView myEmptyMessage;

    SpinAdapter myAdapter;
    Spinner mySpeakerSpinner;
    /**
     * Speakers in ascending sortOrder; spinner position n maps to index n-1 here, because position
     * 0 is the placeholder row.
     */
    private ArrayList<SpeakerModel> mySpeakerList;

    /**
     * Backs the question ListView; the hub handler clears and refills it, and only does so on the
     * UI thread where the adapter reads it.
     */
    private ArrayList<AttendeeQuestionModel> myList = new ArrayList<AttendeeQuestionModel>();
    private ListView myListView;
    private AttendeeQuestionModel[] myQuestions;

    private int navId;
    /**
     * Speaker id sent with each question; 0 while the placeholder is selected.
     */
    private int mySpeakerID;

    RelativeLayout myEmptyView;
    RelativeLayout myContentView;
    RelativeLayout myInputView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qa);

        Bundle extras = getIntent().getExtras();
        navId = extras.getInt("navId");

        NavigationModel myNavigation = NavigationModel.getInfo(navId);
        setTitle(myNavigation.realmGet$name());

        myEmptyMessage = (TextView) findViewById(R.id.myEmptyMessage);
        myEmptyView = (RelativeLayout) findViewById(R.id.myEmptyView);
        myContentView = (RelativeLayout) findViewById(R.id.myContentView);
        myInputView = (RelativeLayout) findViewById(R.id.myInputView);
        mySpeakerSpinner = (Spinner) findViewById(R.id.mySpeakerSpinner);
        myQuestionEditText = (EditText) findViewById(R.id.myQuestionEditText);

        // This text is replaced by the waiting message before the view is ever drawn, once the
        // connection is started below.
        myEmptyMessage.setText("Connecting");

        myListView = (ListView) findViewById(R.id.myListView);
        myListView.setAdapter(new CustomAdapter(this));
        myListView.setSelected(true);

        // The Android platform component is loaded before the HubConnection is built, so the
        // client uses Android's HTTP stack.
        Platform.loadPlatformComponent(new AndroidPlatformComponent());

        try {

            // The access key is URL-encoded so characters such as & or = in it cannot split the
            // query string.
            String qs = "&access_key=" + URLEncoder.encode(ConfigHelper.myAttendee.realmGet$accessKey(), "UTF-8");

            // The anonymous Logger drops every message the client logs.
            myConnection = new HubConnection(ConfigHelper.DataServiceUrl, qs, true, new Logger()
            {
                @Override
                public void log(String message, LogLevel level)
                {
                }
            });

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The proxy and its handlers are set up before start() is called further down.
        myHub = myConnection.createHubProxy("qaHub");

        // The payload of "hello" is received but not used.
        myHub.on("hello", new SubscriptionHandler1<Boolean>()
                {
                    @Override
                    public void run(Boolean obj) {
                    }
                }
                , Boolean.class);

        // Each push carries the whole question list, not a delta, so the screen always shows the
        // latest full list.
        myHub.on("showQuestionList", new SubscriptionHandler1<AttendeeQuestionModel[]>()
                {
                    @Override
                    public void run(final AttendeeQuestionModel[] obj) {
                        myQuestions = obj;
                        // Runs on the hub callback thread; only the view work below is moved to
                        // the UI thread.
                        trackEvent("QA", "Show Questions");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                myList.clear();
                                // The list is told of every push, an empty one too; only a
                                // non-empty one toggles the views. The push's own array is copied,
                                // as a later push may replace myQuestions meanwhile.
                                if (obj.length > 0) {
                                    for (int i=0; i<obj.length; i++) {
                                        myList.add(obj[i]);
                                    }

                                    myEmptyView.setVisibility(View.GONE);
                                    myContentView.setVisibility(View.VISIBLE);
                                }
                                ((BaseAdapter) myListView.getAdapter()).notifyDataSetChanged();
                            }
                        });

                    }
                }
                , AttendeeQuestionModel[].class);

        // The UI thread does not wait for the hub; a failed start opens the no-connection screen.
        SignalRFuture<Void> awaitConnection = myConnection.start();
        myEmptyMessage.setText("Waiting for Q&A to start.");
        awaitConnection.done(new Action<Void>() {
            @Override
            public void run(Void obj) {
                trackEvent("QA", "Connected");
            }
        });
        awaitConnection.onError(noConnection);

        myConnection.connected(new Runnable()
        {
            @Override
            public void run()
            {
            }
        });

        // getCount reads mySpeakerList when the spinner asks, so the list must be assigned, as on
        // the next line, before setAdapter.
        myAdapter = new SpinAdapter(this, android.R.layout.simple_spinner_item);
        mySpeakerList = new ArrayList(realm.where(SpeakerModel.class).findAll().sort("sortOrder", Sort.ASCENDING));
        mySpeakerSpinner.setAdapter(myAdapter);
        mySpeakerSpinner.setSelected(true);
        mySpeakerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // position 0 is the "pick a speaker" placeholder
                if (position!=0) {
                    // Example: with speakers [A, B, C], choosing position 2 reads
                    // mySpeakerList.get(1), the id of B.
                    mySpeakerID = mySpeakerList.get(position-1).realmGet$id();
                }
                else {
                    mySpeakerID = 0;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Starting state: only the empty or waiting panel is visible, until the first non-empty
        // question push reveals the list.
        myEmptyView.setVisibility(View.VISIBLE);
        myContentView.setVisibility(View.GONE);
        myInputView.setVisibility(View.GONE);

    }

    @Override
    public void onResume() {
        super.onResume();
        trackScreen("QA");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The connection is stopped before the Realm closes; the hub handlers touch views and
        // trackEvent, not Realm.
        myConnection.stop();
        realm.close();
    }


    /**
     * The action-bar home button closes this screen; every other item is handled by the base
     * class.
     */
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


    /**
     * Hides the question list and shows the input panel. The connection is not checked here.
     */
    public void doAsk(View v) {
        myContentView.setVisibility(View.GONE);
        myInputView.setVisibility(View.VISIBLE);
        trackEvent("QA", "Show Ask Popup");
    }


    public void doPost(View v) {
        trackEvent("QA", "Ask");
        // Sends the access key, the speaker id (0 with no speaker) and the raw text. The call is
        // not awaited, so the fields are reset whether or not the server accepts it.
        myHub.invoke("add", ConfigHelper.myAttendee.realmGet$accessKey(), mySpeakerID, myQuestionEditText.getText().toString());
        myQuestionEditText.setText("");
        // Moving back to position 0 makes the selection listener store 0, so the next question
        // starts with no speaker.
        mySpeakerSpinner.setSelection(0);
        myInputView.setVisibility(View.GONE);
        myContentView.setVisibility(View.VISIBLE);

        hideSoftKeyboard();

    }

    /**
     * Draws rows from myList. It sees a new push only after notifyDataSetChanged in the hub
     * handler.
     */
    public class CustomAdapter extends BaseAdapter {
        private Context mContext;
        private int sel = 0;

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

        /**
         * A fresh row is inflated on every call; convertView is not reused.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            AttendeeQuestionModel obj = myList.get(position);

            LayoutInflater myInflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View myView = myInflator.inflate(R.layout.item_qa, parent, false);
            myView.setTag(obj.ID);

            // Rows whose ID is 0 or less keep the layout's default text.
            if (obj.ID > 0) {

                TextView myQuestion = (TextView) myView.findViewById(R.id.myQuestion);
                if (obj.SpeakerName!=null) {
                    // With a speaker the text reads "@" + speaker name + ": " + question; without
                    // one it is just the question.
                    myQuestion.setText("@" + obj.SpeakerName + ": " + obj.Question);
                }
                else {
                    myQuestion.setText(obj.Question);
                }

                TextView myName = (TextView) myView.findViewById(R.id.myName);
                myName.setText(obj.FromName);

                TextView myDate = (TextView) myView.findViewById(R.id.myDate);
                myDate.setText(ConfigHelper.getLocalDateTime(ConfigHelper.getLocalDateTime(obj.EnteredDate)));

            }

            return myView;
        }
    }

    /**
     * Spinner adapter with one extra leading placeholder row. It reads mySpeakerList directly and
     * does not use ArrayAdapter's own item list.
     */
    public class SpinAdapter extends ArrayAdapter<SpeakerModel> {

        private Context context;

        public SpinAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            this.context = context;
        }

        @Override
        public int getCount(){
            // Example: 3 speakers give 4 rows, positions 0 to 3.
            return mySpeakerList.size()+1;
        }

        @Override
        public SpeakerModel getItem(int position){
            // As in getView, position 0 is the placeholder, which has no speaker.
            return position == 0 ? null : mySpeakerList.get(position-1);
        }

        @Override
        public long getItemId(int position){
            // The row id is the position itself, not the speaker id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new black 15sp label is built on each call. The closed spinner shows "Pick a
            // speaker" at position 0.
            TextView label = new TextView(context);
            label.setTextColor(Color.BLACK);
            label.setTextSize(15);
            label.setPadding(4, 4, 4, 4);

            if (position==0) {
                label.setText("Pick a speaker");
            }
            else {
                label.setText(mySpeakerList.get(position-1).realmGet$name());
            }
            return label;
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            // Same label as getView, except the placeholder reads "Select a speaker" in the open
            // list.
            TextView label = new TextView(context);
            label.setTextColor(Color.BLACK);
            label.setTextSize(15);
            label.setPadding(4, 4, 4, 4);

            if (position==0) {
                label.setText("Select a speaker");
            }
            else {
                label.setText(mySpeakerList.get(position-1).realmGet$name());
            }

            return label;
        }
    }


}
