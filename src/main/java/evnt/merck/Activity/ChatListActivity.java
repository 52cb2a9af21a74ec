/*
 * Lists the locally stored chat sessions newest first and switches between an empty placeholder
 * and the list. onCreate fills the placeholder from a navigation record and chooses the view from
 * the current count. onResume syncs sessions and then messages before querying again and
 * redrawing. Each row shows the other party's details and an unread badge. A tap opens
 * ChatActivity with the session id. A confirmed long press deletes the session locally and asks
 * the server to archive it.
 */
package evnt.merck.Activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import evnt.merck.Helpers.AsyncTaskCallback;
import evnt.merck.Helpers.ConfigHelper;
import evnt.merck.Models.ChatMessageModel;
import evnt.merck.Models.ChatSessionModel;
import evnt.merck.Models.NavigationModel;
import evnt.merck.R;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import org.json.JSONException;

public class ChatListActivity extends BaseAppCompatActivity {
    /**
     * Opened when the activity object is constructed and closed in onDestroy; the adapter, the
     * sync refresh and the delete dialog all use this instance.
     */
    Realm realm = Realm.getDefaultInstance();

    LinearLayout myContentLayout;
    RelativeLayout myEmptyLayout;
    ImageView myEmptyImage;
    TextView myEmptyMessage;

    private int navId;
    /**
     * Reassigned after each sync; the adapter reads it through the field, so it shows whichever
     * result was assigned last.
     */
    RealmResults<ChatSessionModel> myList;
    private ListView myListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_list);

        myContentLayout = (LinearLayout) findViewById(R.id.myContentView);
        myEmptyLayout = (RelativeLayout) findViewById(R.id.myEmptyView);
        myEmptyImage = (ImageView) findViewById(R.id.myEmptyImage);
        myEmptyMessage = (TextView) findViewById(R.id.myEmptyMessage);

        //Get Navigation Id
        navId = getIntent().getExtras().getInt("navId");
        // The navigation record from the "navId" extra supplies the title and the image shown in
        // the empty view.
        NavigationModel myNavigation = NavigationModel.getInfo(navId);

        setTitle(myNavigation.realmGet$name());
        Picasso.with(getApplicationContext()).load(myNavigation.realmGet$imageUrl()).into(myEmptyImage);
        myEmptyMessage.setText("No messages yet. Check back soon.");

        // Sorted by enteredDate descending, so the newest session is first.
        myList = realm.where(ChatSessionModel.class).findAll().sort("enteredDate", Sort.DESCENDING);

        // The empty or content view is chosen here, and again once a sync brings sessions.
        if (myList.size() > 0) {
            myEmptyLayout.setVisibility(View.GONE);
            myContentLayout.setVisibility(View.VISIBLE);
        } else {
            myEmptyLayout.setVisibility(View.VISIBLE);
            myContentLayout.setVisibility(View.GONE);
        }

        myListView = (ListView) findViewById(R.id.myListView);
        myListView.setAdapter(new CustomAdapter(this));
        myListView.setSelected(true);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        trackScreen("Chat List");

        // Messages are synced only after the session sync succeeds. Both onError callbacks do
        // nothing, so a failed sync leaves the list as it was.
        ChatSessionModel.sync(new AsyncTaskCallback() {
            @Override
            public void onSuccess(Object result) throws JSONException {
                //Sync message after list has completed
                ChatMessageModel.sync(new AsyncTaskCallback() {
                    @Override
                    public void onSuccess(Object result) throws JSONException {
                        // Posted to the UI thread because it touches views and the realm opened on
                        // that thread.
                        runOnUiThread(
                                new Runnable() {
                                    public void run() {
                                        myList = realm.where(ChatSessionModel.class).findAll().sort("enteredDate", Sort.DESCENDING);
                                        ((BaseAdapter) myListView.getAdapter()).notifyDataSetChanged();
                                        // This only switches from empty to content; a list that
                                        // becomes empty after a sync keeps showing the content
                                        // view.
                                        if (myList.size() > 0) {
                                            myEmptyLayout.setVisibility(View.GONE);
                                            myContentLayout.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                        );
                    }

                    @Override
                    public void onError(Object result) {

                    }
                });
            }

            @Override
            public void onError(Object result) {

            }
        });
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

        public View getView(int position, View convertView, ViewGroup parent) {
            ChatSessionModel obj = myList.get(position);
            View myView;

            LayoutInflater myInflator = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call, and convertView is not reused.
            myView = myInflator.inflate(R.layout.item_chat, parent, false);
            // The session id is stored as the tag so both listeners can read it without holding
            // the row's object.
            myView.setTag(obj.realmGet$id());
            myView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The tag is set from realmGet$id(), which the cast here treats as an int. It
                    // is passed as the "id" extra that ChatActivity reads.
                    int id = (int) v.getTag();

                    Intent myIntent = new Intent(getApplicationContext(), ChatActivity.class);
                    myIntent.putExtra("id", id);
                    startActivity(myIntent);
                }
            });

            myView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    final int id = (int) v.getTag();
                    AlertDialog.Builder builder = new AlertDialog.Builder(ChatListActivity.this);
                    builder.setMessage("Do you want to delete this chat?")
                            .setTitle("Delete")
                            .setCancelable(false)
                            .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The local delete and commit happen first and the adapter is
                                    // redrawn. Only then is the server asked to archive; its
                                    // callbacks are empty, so a failed archive is not reported and
                                    // the row stays deleted locally.
                                    realm.beginTransaction();
                                    ChatSessionModel obj = realm.where(ChatSessionModel.class).equalTo("id", id).findFirst();
                                    obj.deleteFromRealm();
                                    realm.commitTransaction();
                                    ((BaseAdapter) myListView.getAdapter()).notifyDataSetChanged();

                                    ChatSessionModel.archiveAsync(id, new AsyncTaskCallback() {
                                        @Override
                                        public void onSuccess(Object result) throws JSONException {

                                        }

                                        @Override
                                        public void onError(Object result) {

                                        }
                                    });
                                }
                            });
                    builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                    // The long press is consumed, so releasing it does not also open the chat.
                    return true;
                }
            });

            // Only sessions with a positive id get their details filled in.
            if (obj.realmGet$id() > 0) {
                ImageView myImageView = (ImageView) myView.findViewById(R.id.myImage);
                TextView myName = (TextView) myView.findViewById(R.id.myName);
                TextView myTitle = (TextView) myView.findViewById(R.id.myTitle);
                TextView myCompany = (TextView) myView.findViewById(R.id.myCompany);
                TextView myDateTime = (TextView) myView.findViewById(R.id.myDateTime);
                TextView myBadge = (TextView) myView.findViewById(R.id.myBadge);

                //Count unread messages from the other party
                Realm realm = Realm.getDefaultInstance();
                int badgeCount = realm.where(ChatMessageModel.class).equalTo("chatSessionID", obj.realmGet$id()).equalTo("statusID", 0).notEqualTo("from", ConfigHelper.myAttendee.realmGet$id()).findAll().size();
                realm.close();
                if (badgeCount > 0) {
                    myBadge.setText(String.valueOf(badgeCount));
                    myBadge.setVisibility(View.VISIBLE);
                } else {
                    myBadge.setVisibility(View.GONE);
                }

                // If the attendee is the "to" side, the sender's details are shown, and if the
                // attendee is the "from" side, the recipient's are shown. If neither matches, the
                // name fields are not filled. In each case the image is shown only when its URL is
                // non-empty.
                if (ConfigHelper.myAttendee.realmGet$id() == obj.realmGet$to()) {
                    myName.setText(obj.realmGet$fromName());
                    myTitle.setText(obj.realmGet$fromTitle());
                    myCompany.setText(obj.realmGet$fromCompany());

                    if (obj.realmGet$fromImageUrl().length() > 0) {
                        myImageView.setVisibility(View.VISIBLE);
                        Picasso.with(mContext).load(obj.realmGet$fromImageUrl()).into(myImageView);
                    }
                } else if (ConfigHelper.myAttendee.realmGet$id() == obj.realmGet$from()) {
                    myName.setText(obj.realmGet$toName());
                    myTitle.setText(obj.realmGet$toTitle());
                    myCompany.setText(obj.realmGet$toCompany());

                    if (obj.realmGet$toImageUrl().length() > 0) {
                        myImageView.setVisibility(View.VISIBLE);
                        Picasso.with(mContext).load(obj.realmGet$toImageUrl()).into(myImageView);
                    }
                }

                myDateTime.setText(ConfigHelper.getLocalDateTime(obj.realmGet$enteredDate()));
            }

            return myView;
        }
    }
}
