/*
 * Shows the awards returned by AwardModel.getList, or an empty-state panel when there are none,
 * titled by the navigation item passed as the "navId" extra. onCreate takes the list once and
 * hands it to the adapter. The adapter inflates one row per award, binding its name, short
 * description and image, and a winner section whose visibility depends on the award's isPublic
 * flag. Rows carry no click handling.
 */
package evnt.merck.Activity;

import android.content.Context;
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

import com.squareup.picasso.Picasso;

import evnt.merck.Models.AwardModel;
import evnt.merck.Models.NavigationModel;
import evnt.merck.R;

import java.util.ArrayList;

/**
 * Lists the awards in sortOrder; the winner's name and photo show only for a public award.
 */
public class AwardListActivity extends BaseAppCompatActivity {

    LinearLayout myContentLayout;
    RelativeLayout myEmptyLayout;
    ImageView myEmptyImage;
    TextView myEmptyMessage;

    /**
     * Taken once in onCreate; the adapter reads it for the count and for each row.
     */
    ArrayList<AwardModel> myList;
    private ListView myListView;
    private int navId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_award_list);

        myContentLayout = (LinearLayout) findViewById(R.id.myContentView);
        myEmptyLayout = (RelativeLayout) findViewById(R.id.myEmptyView);
        myEmptyImage = (ImageView) findViewById(R.id.myEmptyImage);
        myEmptyMessage = (TextView) findViewById(R.id.myEmptyMessage);

        // Precondition: the intent must carry extras, or getExtras() returns null and this line
        // throws; a missing "navId" reads as 0.
        navId = getIntent().getExtras().getInt("navId");
        NavigationModel myNavigation = NavigationModel.getInfo(navId);
        setTitle(myNavigation.realmGet$name());
        Picasso.with(getApplicationContext()).load(myNavigation.realmGet$imageUrl()).into(myEmptyImage);
        myEmptyMessage.setText("No " + myNavigation.realmGet$name() + " yet. Check back soon.");

        myList = AwardModel.getList();

        // Chosen only at creation from the list size, so an empty list shows the message and image
        // set above.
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
        trackScreen("Award List");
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
            AwardModel obj = myList.get(position);
            View myView = LayoutInflater.from(mContext).inflate(R.layout.item_award, parent, false);
            myView.setTag(obj.realmGet$id());

            ((TextView) myView.findViewById(R.id.myName)).setText(obj.realmGet$name());
            ((TextView) myView.findViewById(R.id.myShortDescription)).setText(obj.realmGet$shortDescription());
            // An empty image URL skips the load; the URL must not be null.
            if (obj.realmGet$imageUrl().length() > 0) {
                Picasso.with(mContext).load(obj.realmGet$imageUrl()).into((ImageView) myView.findViewById(R.id.myImage));
            }

            // The winner is announced only once the award is public.
            View myWinnerLayout = myView.findViewById(R.id.myWinnerLayout);
            if (obj.realmGet$isPublic()) {
                myWinnerLayout.setVisibility(View.VISIBLE);
                ((TextView) myView.findViewById(R.id.myWinnerName)).setText(obj.realmGet$winnerName());
                // A public award with no winner image shows the name alone.
                if (obj.realmGet$winnerImageUrl().length() > 0) {
                    Picasso.with(mContext).load(obj.realmGet$winnerImageUrl()).into((ImageView) myView.findViewById(R.id.myWinnerImage));
                }
            } else {
                // GONE rather than INVISIBLE, so rows for awards that are not public take no space
                // for the winner section.
                myWinnerLayout.setVisibility(View.GONE);
            }
            return myView;
        }
    }
}
