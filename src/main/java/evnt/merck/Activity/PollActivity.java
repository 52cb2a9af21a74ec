/*
 * Shows a live poll run through a SignalR hub: the server pushes a question, its options, and
 * pause, hide or stop signals, and the attendee taps one option to vote. onCreate builds a
 * HubConnection whose query string carries the attendee's URL-encoded access key. It registers
 * handlers on the "pollHub" proxy, then starts the connection. Each handler updates myQuestion or
 * myList and posts its view changes through runOnUiThread. A vote sends the current question id
 * and the chosen option id through invoke("vote"), then shows the waiting screen. onDestroy stops
 * the connection and closes Realm.
 */
package evnt.merck.Activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import evnt.merck.Helpers.ConfigHelper;
import evnt.merck.Models.NavigationModel;
import evnt.merck.R;

import io.realm.Realm;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import microsoft.aspnet.signalr.client.LogLevel;
import microsoft.aspnet.signalr.client.Logger;
import microsoft.aspnet.signalr.client.Platform;
import microsoft.aspnet.signalr.client.SignalRFuture;
import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;
import microsoft.aspnet.signalr.client.hubs.HubConnection;
import microsoft.aspnet.signalr.client.hubs.HubProxy;
import microsoft.aspnet.signalr.client.hubs.SubscriptionHandler1;

public class PollActivity extends BaseAppCompatActivity {
    LinearLayout myContentView;
    RelativeLayout myEmptyView;
    TextView myEmptyMessage;
    /**
     * Set by each showQuestion push. The vote click reads its ID.
     */
    Question myQuestion;
    /**
     * Opened when the activity is constructed and closed in onDestroy.
     */
    Realm realm = Realm.getDefaultInstance();
    /**
     * The option id from the row tapped most recently. It is sent with the vote.
     */
    int myOptionID;
    private ListView myListView;
    private int navId;
    private TextView myQuestionLabel;
    /**
     * Backs the list adapter. It is cleared and refilled on the UI thread each time showOptions
     * arrives.
     */
    private ArrayList<Option> myList = new ArrayList<Option>();
    private Option[] myOptions;

    /**
     * Created in onCreate and stopped in onDestroy.
     */
    HubConnection myConnection;
    HubProxy myHub;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_poll);

        myContentView = (LinearLayout) findViewById(R.id.myContentView);
        myEmptyView = (RelativeLayout) findViewById(R.id.myEmptyView);
        myEmptyMessage = (TextView) findViewById(R.id.myEmptyMessage);
        myListView = (ListView) findViewById(R.id.myListView);
        myQuestionLabel = (TextView) findViewById(R.id.myQuestion);

        navId = getIntent().getExtras().getInt("navId");

        NavigationModel myNavigation = NavigationModel.getInfo(navId);

        setTitle(myNavigation.realmGet$name());

        // Shown only until the connection is started further down, where the message is replaced.
        myEmptyMessage.setText("Connecting");

        // The adapter reads myList, so it shows no rows until the first showOptions push.
        myListView.setAdapter(new CustomAdapter(this));
        myListView.setSelected(true);


        // The SignalR client needs its Android platform component loaded before a HubConnection is
        // created.
        Platform.loadPlatformComponent(new AndroidPlatformComponent());

        try {
            // URL-encoding keeps characters such as & or = in the key from splitting the query
            // parameter; for example, "a b&c" becomes "a+b%26c".
            String qs = "&access_key=" + URLEncoder.encode(ConfigHelper.myAttendee.realmGet$accessKey(), "UTF-8");
            myConnection = new HubConnection(ConfigHelper.DataServiceUrl, qs, true, new Logger() {

                @Override
                public void log(String message, LogLevel level) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });

                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The proxy name must match the hub name the server exposes.
        myHub = myConnection.createHubProxy("pollHub");

        // This handler changes only the question label. Options arrive separately through
        // showOptions, and that push is what reveals the content view.
        myHub.on("showQuestion",
                new SubscriptionHandler1<Question>() {
                    @Override
                    public void run(final Question msg) {
                        myQuestion = msg;
                        trackEvent("Poll", "Show Question", myQuestion.Question);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                myQuestionLabel.setText(myQuestion.Question.toString());
                            }
                        });
                    }
                }
                ,Question.class);

        myHub.on("showOptions",
                new SubscriptionHandler1<Option[]>() {
                    @Override
                    public void run(final Option[] obj) {
                        // The array is copied into myList inside the UI-thread task, so the
                        // adapter's list changes only on that thread. notifyDataSetChanged then
                        // rebuilds every row.
                        myOptions = obj;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                myList.clear();
                                for (int i=0;i<myOptions.length;i++ ) {
                                    myList.add(myOptions[i]);
                                }
                                ((BaseAdapter)myListView.getAdapter()).notifyDataSetChanged();
                                myEmptyView.setVisibility(View.GONE);
                                myContentView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
                ,Option[].class);

        // hideQuestion and pausePoll show the same waiting screen and differ only in the event
        // they track.
        myHub.on("hideQuestion",
                new SubscriptionHandler1<Object>() {
                    @Override
                    public void run(Object obj) {
                        trackEvent("Poll", "Hide Question");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                myEmptyMessage.setText("Waiting for poll to resume.");
                                myContentView.setVisibility(View.GONE);
                                myEmptyView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
                ,Object.class);

        myHub.on("pausePoll",
                new SubscriptionHandler1<Object>() {
                    @Override
                    public void run(Object obj) {
                        trackEvent("Poll", "Pause");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                myEmptyMessage.setText("Waiting for poll to resume.");
                                myContentView.setVisibility(View.GONE);
                                myEmptyView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
                ,Object.class);

        // Ends on a fixed message. Only a later showOptions push brings the content view back.
        myHub.on("stopPoll",
                new SubscriptionHandler1<Object>() {
                    @Override
                    public void run(Object obj) {
                        trackEvent("Poll", "Stop");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                myContentView.setVisibility(View.GONE);
                                myEmptyView.setVisibility(View.VISIBLE);
                                myEmptyMessage.setText("The poll has ended");
                            }
                        });
                    }
                }
                ,Object.class);


        // The proxy and all handlers are registered before start, as the SignalR client requires
        // for hub proxies.
        SignalRFuture<Void> awaitConnection = myConnection.start();
        myEmptyMessage.setText("Waiting for Poll to start.");
        // The UI thread does not wait for the hub; a failed start opens the no-connection screen.
        awaitConnection.onError(noConnection);

        // On connect, this callback only records an event; the waiting message set above stays on
        // screen.
        myConnection.connected( new Runnable()
        {
            @Override
            public void run()
            {
                trackEvent("Poll", "Connected");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });

            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        trackScreen("Poll");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the connection ends the hub callbacks along with this screen.
        myConnection.stop();
        realm.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }



    /**
     * Renders myList as tappable option rows, inflating a new row on every call.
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

        // builds a row view for each poll option
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Option obj = myList.get(position);

            View myView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_poll, parent, false);
            // The tag holds the option id, which the click handler reads back.
            myView.setTag(obj.ID);

            myView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int myID = (int) v.getTag();

                    myOptionID = (int)v.getTag();
                    // Highlights the tapped row, although the screen switches to the waiting view
                    // straight after.
                    myView.setBackgroundColor(getResources().getColor(R.color.myLightGray));

                    // send to signalr
                    Response obj = new Response();
                    obj.QuestionID = myQuestion.ID;
                    obj.OptionID = myOptionID;
                    // invoke passes two arguments to the server's vote method: the access key and
                    // the Response.
                    myHub.invoke("vote", new Object[] { ConfigHelper.myAttendee.realmGet$accessKey(), obj });
                    // set screen back to empty state for next question

                    trackEvent("Poll", "Vote");

                    // After a vote the options are hidden until the next showOptions push, so each
                    // set of options accepts one tap.
                    myEmptyMessage.setText("Waiting for the next question.");
                    myContentView.setVisibility(View.GONE);
                    myEmptyView.setVisibility(View.VISIBLE);

                    AlertDialog.Builder builder = new AlertDialog.Builder(PollActivity.this);
                    builder.setMessage("Your response has been submitted. Thank you for your participation.")
                            .setTitle("Thank You")
                            .setCancelable(false)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            //Okay response
                                        }
                                    });
                    //Creating dialog box
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });

            // The option text is set only for rows with a positive ID.
            if (obj.ID > 0) {
                TextView myAnswer = (TextView) myView.findViewById(R.id.myAnswer);
                myAnswer.setText(obj.Option.toString());
            }
            return myView;
        }
    }


    /**
     * The vote payload: the current question's ID paired with the tapped option's ID.
     */
    class Response {
        int QuestionID = 0;
        int OptionID = 0;
    }

    /**
     * Built from the showOptions payload. ID becomes the row tag and Option is the label the row
     * shows.
     */
    class Option {
        int ID = 0;
        String Option = "";
    }

    /**
     * Built from the showQuestion payload. Question fills the question label and ID goes into each
     * vote.
     */
    class Question {
        public int ID = 0;
        public String Question = "";
    }

}
