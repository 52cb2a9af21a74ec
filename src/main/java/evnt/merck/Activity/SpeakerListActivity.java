/*
 * Lists every speaker from the default Realm, sorted by sortOrder. The title and empty-state image
 * come from the NavigationModel whose id arrives as the "navId" extra. Depending on whether the
 * list is empty, either the content layout or the empty layout is shown. CustomAdapter builds each
 * row straight from the activity's RealmResults. Rows for speakers with a long description open
 * SpeakerDetailActivity, passing the speaker id that is stored in the row's tag.
 */
package evnt.merck.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

import evnt.merck.Models.NavigationModel;
import evnt.merck.Models.SpeakerModel;
import evnt.merck.R;

import io.realm.Realm;
import io.realm.RealmResults;

public class SpeakerListActivity extends BaseAppCompatActivity {

    /**
     * The Realm stays open for the whole life of the activity because myList is a live result set
     * of it; onDestroy closes it.
     */
    Realm realm = Realm.getDefaultInstance();

    LinearLayout myContentLayout;
    RelativeLayout myEmptyLayout;
    ImageView myEmptyImage;
    TextView myEmptyMessage;

    /**
     * The adapter reads this by position for its count, its items and its rows, so the row order
     * is the sortOrder order.
     */
    RealmResults<SpeakerModel> myList;

    private ListView myListView;
    private int navId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speaker_list);

        // SETUP views
        myContentLayout = (LinearLayout)findViewById(R.id.myContentView);
        myEmptyLayout = (RelativeLayout)findViewById(R.id.myEmptyView);
        myEmptyImage = (ImageView)findViewById(R.id.myEmptyImage);
        myEmptyMessage = (TextView)findViewById(R.id.myEmptyMessage);

        // GET id of item
        navId = getIntent().getExtras().getInt("navId");

        // GET NavigationModel
        NavigationModel myNavigation = NavigationModel.getInfo(navId);

        // SET title
        setTitle(myNavigation.realmGet$name());

        // SETUP empty view
        Picasso.with(getApplicationContext()).load(myNavigation.realmGet$imageUrl()).into(myEmptyImage);
        // With a navigation name such as "Speakers", this reads "No Speakers yet. Check back
        // soon."
        myEmptyMessage.setText("No " + myNavigation.realmGet$name() + " yet. Check back soon.");

        // SETUP array adapter
        myList = realm.where(SpeakerModel.class).findAll().sort("sortOrder");

        // SETUP views
        if (myList.size() > 0) {
            // Which layout is visible is decided once here from the initial size; later changes to
            // the results do not toggle it.
            myEmptyLayout.setVisibility(View.GONE);
            myContentLayout.setVisibility(View.VISIBLE);
        } else {
            myEmptyLayout.setVisibility(View.VISIBLE);
            myContentLayout.setVisibility(View.GONE);
        }

        myListView = (ListView)findViewById(R.id.myListView);
        // The adapter is an inner class, so it reads the outer activity's myList directly instead
        // of receiving its own copy of the data.
        myListView.setAdapter(new CustomAdapter(this));
        myListView.setSelected(true);

    }

    @Override
    public void onResume() {
        super.onResume();
        trackScreen("Speaker List");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Adapts the outer myList to ListView rows, with one inflated item_speaker view for each
     * speaker.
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

        /**
         * Every row reports id 0; the speaker id needed for navigation is carried in the view tag
         * instead.
         */
        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            SpeakerModel obj = myList.get(position);

            // SETUP view
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call, and convertView is ignored, so each row
            // starts from the layout's default visibility.
            View myView = vi.inflate(R.layout.item_speaker, parent, false);
            // The id is stored as a boxed Integer, which the click handler unboxes with its (int)
            // cast.
            myView.setTag(obj.realmGet$id());

            // SETUP cell details
            if (obj.realmGet$id() > 0) {

                // SET name
                TextView myName = (TextView) myView.findViewById(R.id.myName);
                myName.setText(obj.realmGet$name());

                // SET title
                TextView myTitle = (TextView) myView.findViewById(R.id.myTitle);
                myTitle.setText(obj.realmGet$title());

                // SET company
                TextView myCompany = (TextView) myView.findViewById(R.id.myCompany);
                myCompany.setText(obj.realmGet$company());

                // SHOW image
                if (obj.realmGet$imageUrl().length() > 0) {
                    ImageView myImageView = (ImageView) myView.findViewById(R.id.myImage);
                    myImageView.setVisibility(View.VISIBLE);
                    Picasso.with(mContext).load(obj.realmGet$imageUrl()).into(myImageView);
                }

                ImageView myArrow = (ImageView) myView.findViewById(R.id.myArrow);
                // Only speakers with a non-empty long description get the arrow and a click
                // listener, so other rows do nothing when tapped.
                if (obj.realmGet$longDescription().length()>0) {
                    myArrow.setVisibility(View.VISIBLE);
                    myView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // For a row tagged 7, the detail activity starts with extra "id" = 7
                            // and looks that speaker up in Realm.
                            int id = (int)v.getTag();
                            Intent myIntent = new Intent(getApplicationContext(), SpeakerDetailActivity.class);
                            myIntent.putExtra("id",id);
                            startActivity(myIntent);
                        }
                    });
                } else {
                    myArrow.setVisibility(View.GONE);
                }
            }

            return myView;
        }
    }
}
