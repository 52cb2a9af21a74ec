/*
 * Shows the messages of one chat session from the local Realm store and keeps them in step with a
 * SignalR hub called "chatHub". onCreate reads the session from the "id" extra and picks the other
 * party's name. It then queries that session's messages oldest first and binds them to the list.
 * It builds the hub connection with the attendee's access key in the query string, registers the
 * "receive" handler and only then calls start(). Pushed messages are written to Realm, outgoing
 * text goes out through "send", and rows for unread incoming messages call "read" as they are
 * drawn.
 */
package evnt.merck.Activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import evnt.merck.Helpers.ConfigHelper;
import evnt.merck.Models.ChatMessageModel;
import evnt.merck.Models.ChatSessionModel;
import evnt.merck.R;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import microsoft.aspnet.signalr.client.Action;
import microsoft.aspnet.signalr.client.LogLevel;
import microsoft.aspnet.signalr.client.Logger;
import microsoft.aspnet.signalr.client.Platform;
import microsoft.aspnet.signalr.client.SignalRFuture;
import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;
import microsoft.aspnet.signalr.client.hubs.HubConnection;
import microsoft.aspnet.signalr.client.hubs.HubProxy;
import microsoft.aspnet.signalr.client.hubs.SubscriptionHandler1;

public class ChatActivity extends BaseAppCompatActivity {
    /**
     * Opened in onCreate and closed in onDestroy; the receive handler writes through it only
     * inside runOnUiThread, because a Realm instance may only be used on the thread that opened
     * it.
     */
    Realm realm;

    private int id;
    /**
     * The other party's name, used as the title once connected and as the label of the "Chat With"
     * event in onResume.
     */
    private String myRecipient;

    private EditText myMessage;
    private ImageButton mySend;

    private ChatSessionModel myChatSession;
    /**
     * Reassigned after each received message; the adapter reads this field on every getCount and
     * getView, so the new result is what the rows show.
     */
    RealmResults<ChatMessageModel> myList;
    private ListView myListView;

    HubConnection myConnection;
    HubProxy myHub;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // Stays until the start() future completes and replaces it with myRecipient.
        setTitle("Connecting");

        realm = Realm.getDefaultInstance();

        myMessage = (EditText) findViewById(R.id.myMessage);
        mySend = (ImageButton) findViewById(R.id.mySend);

        //Get Chat ID
        id = getIntent().getExtras().getInt("id");
        myChatSession = ChatSessionModel.getInfo(id);

        // A session has a from and a to attendee; if the current attendee started it, the
        // recipient is the "to" side. For example, from 7 and attendee 7 gives toName, while
        // attendee 9 gives fromName.
        if (myChatSession.realmGet$from() == ConfigHelper.myAttendee.realmGet$id()) {
            myRecipient = myChatSession.realmGet$toName();
        } else {
            myRecipient = myChatSession.realmGet$fromName();
        }

        // Only this session's messages, sorted ascending by enteredDate so the oldest is at the
        // top.
        myList = realm.where(ChatMessageModel.class).equalTo("chatSessionID", myChatSession.realmGet$id()).findAll().sort("enteredDate");

        myListView = (ListView) findViewById(R.id.myListView);
        myListView.setAdapter(new CustomAdapter(this));
        myListView.setSelected(true);


        //Chat Hub
        Platform.loadPlatformComponent(new AndroidPlatformComponent());

        try {
            // The key is URL-encoded so reserved characters in it, such as & or =, stay inside
            // this one parameter value.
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

        // The proxy name has to match the hub name on the server for "receive", "send" and "read"
        // to reach it.
        myHub = myConnection.createHubProxy("chatHub");

        //Handles the receive event on the server
        myHub.on("receive", new SubscriptionHandler1<Message>() {
            @Override
            public void run(final Message myMsg) {
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            realm.beginTransaction();
                            // The server's ID becomes the local primary key, so local rows share
                            // the server's identifiers.
                            ChatMessageModel msg = realm.createObject(ChatMessageModel.class, myMsg.ID);
                            msg.realmSet$chatSessionID(myMsg.ChatSessionID);
                            msg.realmSet$from(myMsg.From);
                            msg.realmSet$message(myMsg.Message);
                            msg.realmSet$imageUrl(myMsg.ImageUrl);
                            msg.realmSet$statusID(myMsg.StatusID);
                            msg.realmSet$enteredDate(myMsg.EnteredDate);
                            msg.realmSet$isActive(myMsg.IsActive);
                            realm.commitTransaction();

                            // The query is run again and the adapter notified so that the new row
                            // is drawn in enteredDate order.
                            myList = realm.where(ChatMessageModel.class).equalTo("chatSessionID", myChatSession.realmGet$id()).findAll().sort("enteredDate");
                            ((BaseAdapter) myListView.getAdapter()).notifyDataSetChanged();
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, Message.class);

        //Start connection
        SignalRFuture<Void> awaitConnection = myConnection.start();
        // The UI thread does not wait for the connection: once it starts, the title changes from
        // "Connecting" and the rows are drawn again to report what is read; a failed start opens
        // the no-connection screen.
        awaitConnection.done(new Action<Void>() {
            @Override
            public void run(Void obj) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setTitle(myRecipient);
                        ((BaseAdapter) myListView.getAdapter()).notifyDataSetChanged();
                    }
                });
            }
        });
        awaitConnection.onError(noConnection);

        myConnection.connected(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        trackScreen("Chat");
        trackEvent("Chat With", myRecipient);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Every getDefaultInstance needs a matching close; the connection is stopped first so no
        // receive callback is left to post work that uses this Realm.
        myConnection.stop();
        realm.close();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The connection is stopped before finishing; onDestroy calls stop again
                // afterwards.
                myConnection.stop();
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onBackPressed() {
        super.onBackPressed();
        myConnection.stop();
        finish();
    }

    /**
     * Only the session id and text are filled. Nothing is written to Realm here, so the list grows
     * only when the receive handler stores a message.
     */
    public void doSendMessage(View v) {
        ChatMessageModel myChatMessage = new ChatMessageModel();
        myChatMessage.realmSet$chatSessionID(myChatSession.realmGet$id());
        myChatMessage.realmSet$message(myMessage.getText().toString());

        // The attendee's access key goes as the first argument, then the message object.
        myHub.invoke("send", ConfigHelper.myAttendee.realmGet$accessKey(), myChatMessage);
        myMessage.setText("");
    }

    /**
     * Shape of the hub payload: field names and types follow the data the hub sends, since SignalR
     * fills them from it for "receive" and reads them for "read".
     */
    public class Message {
        @PrimaryKey

        public int ID = 0;
        public int ChatSessionID = 0;
        public int StatusID;
        public int From = 0;
        public String Message = "";
        public String ImageUrl = "";
        public Date EnteredDate = new Date();
        public Boolean IsActive = false;
    }

    /**
     * Each call inflates a fresh row; convertView is not reused, and the layout depends on who
     * sent the message.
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
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ChatMessageModel obj = myList.get(position);
            View myView;

            LayoutInflater myInflator = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Messages whose from matches the current attendee use the self layout, and all others
            // use the guest layout.
            if (ConfigHelper.myAttendee.realmGet$id() == obj.realmGet$from()) {
                myView = myInflator.inflate(R.layout.item_chat_self, parent, false);
            } else {
                myView = myInflator.inflate(R.layout.item_chat_guest, parent, false);
            }

            myView.setTag(obj.realmGet$id());

            // Text is set only for rows with a positive id.
            if (obj.realmGet$id() > 0) {
                TextView myMessage = (TextView) myView.findViewById(R.id.myMessage);
                myMessage.setText(obj.realmGet$message());
            }

            // For an incoming message with statusID 0, only the ID is filled before "read" is
            // invoked. Its local statusID is not changed here, so each redraw of that row invokes
            // "read" again until the stored status changes.
            if (obj.realmGet$statusID() == 0 && obj.realmGet$from() != ConfigHelper.myAttendee.realmGet$id()) {
                //Mark message as read
                Message msg = new Message();
                msg.ID = obj.realmGet$id();
                myHub.invoke("read", ConfigHelper.myAttendee.realmGet$accessKey(), msg);
            }

            return myView;
        }
    }
}
