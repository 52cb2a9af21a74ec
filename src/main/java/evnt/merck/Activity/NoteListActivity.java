/*
 * Shows the active notes stored in Realm, newest first, and lets the user open one, add one, or
 * share them all as plain text. The activity holds one Realm instance for its whole life and
 * closes it in onDestroy. Each onResume re-queries that instance into myList, which the inner
 * adapter reads for its row count and row contents. Tapping a row or the add action starts
 * NoteDetailActivity with a "NoteID" extra. The share action joins the active notes into one
 * string and hands it to a chooser.
 */
package evnt.merck.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import evnt.merck.Helpers.ConfigHelper;
import evnt.merck.Models.NavigationModel;
import evnt.merck.Models.NoteModel;
import evnt.merck.R;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;

public class NoteListActivity extends BaseAppCompatActivity {

    private ListView myListView;
    RealmResults<NoteModel> myList;
    /**
     * Opened when the activity object is constructed and closed in onDestroy; every query in this
     * class runs on this instance.
     */
    Realm realm = Realm.getDefaultInstance();
    private int navId;
    RelativeLayout myContentLayout,myEmptyLayout;
    TextView myEmptyMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes);
        myContentLayout = (RelativeLayout) findViewById(R.id.myContentView);
        myEmptyLayout = (RelativeLayout) findViewById(R.id.myEmptyView);
        myEmptyMessage = (TextView) findViewById(R.id.myEmptyMessage);
        myListView = (ListView) findViewById(R.id.myListView);
        // getExtras() must be non-null and carry "navId"; the navigation entry it names supplies
        // only the screen title.
        navId = getIntent().getExtras().getInt("navId");
        NavigationModel myNavigation = NavigationModel.getInfo(navId);
        setTitle(myNavigation.realmGet$name());
        myEmptyMessage.setText("Save paper and take all your notes here.");
    }

    @Override
    protected void onResume() {
    super.onResume();
        trackScreen("Note List");
        // Querying in onResume rather than onCreate means notes added or edited in
        // NoteDetailActivity appear on return. Notes whose isActive flag is false are left out,
        // and sorting enteredDate descending puts the newest first.
        myList = realm.where(NoteModel.class).equalTo("isActive", true).findAllSorted("enteredDate", Sort.DESCENDING);
        // With no matching notes the list stays hidden and the empty message set in onCreate shows
        // instead; the adapter is attached only when at least one note exists.
        if (myList.size() > 0) {
            myEmptyLayout.setVisibility(View.GONE);
            myContentLayout.setVisibility(View.VISIBLE);
            // A new adapter on every resume, reading the freshly assigned myList.
            myListView.setAdapter(new NoteListActivity.CustomAdapter(this));
            myListView.setSelected(true);
        } else {
            myEmptyLayout.setVisibility(View.VISIBLE);
            myContentLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_note, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_add_note) {
            trackEvent("Note List", "Add");
            Intent myIntent = new Intent(NoteListActivity.this, NoteDetailActivity.class);
            // The add action always sends NoteID 0, whereas tapped rows send their stored id.
            myIntent.putExtra("NoteID", 0);
            startActivity(myIntent);
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_share_note) {
            trackEvent("Note List", "Share");
            String allNotes = "";
            // The count and the list come from two separate queries with the same filter, and
            // neither is sorted, unlike the on-screen list.
            int noteCount = realm.where(NoteModel.class).equalTo("isActive",true).findAll().size();
            ArrayList<NoteModel> myNotes = new ArrayList<>(realm.where(NoteModel.class).equalTo("isActive",true).findAll());
            // Each note adds three lines: short date, note text, dashed separator. So two notes
            // give six lines before the attendee name.
            for (int i=0; i<noteCount; i++ )
            {
                NoteModel obj = myNotes.get(i);
                allNotes = allNotes + ConfigHelper.toShortDateString(obj.realmGet$enteredDate()) + "\n";
                allNotes = allNotes + obj.realmGet$note() + "\n";
                allNotes = allNotes + "---------- \n";
            }
            try {
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_SUBJECT,ConfigHelper.EventName);
                String shareText = allNotes;
                // The attendee's name is appended after two blank lines; ConfigHelper.myAttendee
                // must already be set.
                shareText = shareText + "\n\n" +  ConfigHelper.myAttendee.realmGet$name() + "\n\n";
                i.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(Intent.createChooser(i, "Share via :"));
            } catch(Exception e) {
                // Any exception while building or launching the share intent shows only a generic
                // toast.
                Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
            }
        }
        // Share falls through to the superclass after launching, while add and home return true
        // directly.
        return super.onOptionsItemSelected(item);
    }


    /*** CustomList ***/
    public class CustomAdapter extends BaseAdapter {

        private Context mContext;

        public CustomAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            // Reads the outer myList, so the count follows the latest onResume query.
            return myList.size();
        }

        public Object getItem(int position) {
            return myList.get(position);
        }

        public long getItemId(int position) {
            // Every row reports id 0; the note id travels in the view's tag instead.
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            NoteModel obj = myList.get(position);
            LayoutInflater inflater =
                    (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on each call; convertView is never reused.
            View myView = inflater.inflate(R.layout.item_note,parent,false);
            //set the data on the view
            //storing id for later
            myView.setTag(obj.realmGet$id());
            myView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trackEvent("Note List", "Select");
                    // Casts the tag set from realmGet$id back to int, so the tag must hold an
                    // Integer.
                    int myID = (int) v.getTag();
                    Intent myIntent = new Intent(NoteListActivity.this, NoteDetailActivity.class);
                    myIntent.putExtra("NoteID", myID);
                    startActivity(myIntent);
                }
            });
            myView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int myID = (int) v.getTag();
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
            // Text is filled only for ids above 0; any other row keeps the layout's default
            // content.
            if (obj.realmGet$id() > 0){
                TextView myNote = (TextView) myView.findViewById(R.id.myNote);
                myNote.setText(obj.realmGet$note());

                TextView myNoteDate = (TextView) myView.findViewById(R.id.myNoteDate);
                // The list shows getLocalTime, while the share text uses toShortDateString.
                myNoteDate.setText(ConfigHelper.getLocalTime(obj.realmGet$enteredDate()));
            }
            return myView;
        }

    }




}
