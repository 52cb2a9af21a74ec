/*
 * Lists all sessions from Realm in tabs, one tab per start date. onCreate loads sessions by
 * ascending start time and stores each one's handout count back into Realm. It switches between
 * the empty panel and the content panel. setupViewPager groups the sessions by formatted date into
 * myDateList and adds one MyListFragment per date to the pager. Each fragment reads its day's list
 * from its host's myDateList. Its rows open SessionDetailActivity when the session has a long
 * description or handouts.
 */
package evnt.merck.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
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

import evnt.merck.Helpers.ConfigHelper;
import evnt.merck.Models.HandoutModel;
import evnt.merck.Models.NavigationModel;
import evnt.merck.Models.SessionModel;
import evnt.merck.R;

import io.realm.Realm;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class SessionListActivity extends BaseAppCompatActivity {

    Realm realm = Realm.getDefaultInstance();

    TextView myEmptyMessage;
    ImageView myEmptyImage;
    LinearLayout myContentLayout;
    RelativeLayout myEmptyLayout;

    private int navId;

    private ArrayList<SessionModel> mySessionList = new ArrayList<SessionModel>();
    /**
     * Maps a formatted date string to that day's sessions. TreeMap keeps the keys in string order,
     * and fragments read their lists from here by key.
     */
    private TreeMap myDateList = new TreeMap<String, ArrayList<SessionModel>>();
    MyFragmentPagerAdapter adapter;

    private ViewPager viewPager;
    private TabLayout tabLayout;

    @Override

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_session_list);

        myContentLayout = (LinearLayout) findViewById(R.id.myContentView);
        myEmptyLayout = (RelativeLayout) findViewById(R.id.myEmptyView);
        myEmptyImage = (ImageView) findViewById(R.id.myEmptyImage);
        myEmptyMessage = (TextView) findViewById(R.id.myEmptyMessage);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);

        Bundle extras = getIntent().getExtras();
        navId = extras.getInt("navId");

        NavigationModel myNavigation = NavigationModel.getInfo(navId);

        setTitle(myNavigation.realmGet$name());

        // Picasso loads the navigation item's image into the empty panel in the background.
        Picasso.with(getApplicationContext()).load(myNavigation.realmGet$imageUrl()).into(myEmptyImage);
        myEmptyMessage.setText("No " + myNavigation.realmGet$name() + " yet. Check back soon.");

        // Sorting by start time here also orders the sessions within each date group, since
        // grouping keeps insertion order.
        mySessionList = new ArrayList(realm.where(SessionModel.class).findAll().sort("startDateTime", Sort.ASCENDING));

        // handoutCount is a Realm field, so it is written inside a write transaction and the
        // counts are stored in Realm, where row rendering later reads them.
        realm.beginTransaction();
        for (int i = 0; i < mySessionList.size(); i++) {
            int numHandouts = realm.where(HandoutModel.class).equalTo("sessionID", mySessionList.get(i).realmGet$id()).findAll().size();
            mySessionList.get(i).realmSet$handoutCount(numHandouts);
        }
        realm.commitTransaction();

        if (mySessionList.size()>0) {
            myEmptyLayout.setVisibility(View.GONE);
            myContentLayout.setVisibility(View.VISIBLE);
        }
        else {
            myEmptyLayout.setVisibility(View.VISIBLE);
            myContentLayout.setVisibility(View.GONE);
        }

        // The pager gets its adapter first; setupWithViewPager then builds the tabs from the
        // adapter's page titles.
        setupViewPager();
        tabLayout.setupWithViewPager(viewPager);

    }

    @Override
    public void onResume() {
        super.onResume();
        trackScreen("Session List");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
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

    private void setupViewPager() {
        // Cleared first so a second call does not append the same sessions twice.
        myDateList.clear();
        // loop through to create treemap out of sessions grouped by date
        for (SessionModel session : mySessionList) {
            // The date key is the session's start time formatted by toShortDateStringSession;
            // sessions with equal strings share a tab.
            if(!myDateList.containsKey(ConfigHelper.toShortDateStringSession(session.realmGet$startDateTime()))) {
                myDateList.put(ConfigHelper.toShortDateStringSession(session.realmGet$startDateTime()), new ArrayList<SessionModel>());
            }
            ArrayList<SessionModel>myList = (ArrayList)myDateList.get(ConfigHelper.toShortDateStringSession(session.realmGet$startDateTime()));
            myList.add(session);
            myDateList.put(ConfigHelper.toShortDateStringSession(session.realmGet$startDateTime()), myList);
        }

        // Keys come back in ascending string order, which sets the order of the tabs.
        Set keys = myDateList.keySet();
        Iterator i = keys.iterator();

        adapter = new MyFragmentPagerAdapter(getSupportFragmentManager());

        // loop through each day sesions and create tab with content
        while (i.hasNext()) {
            String key = (String) i.next();

            MyListFragment myFragment = new MyListFragment();
            // The fragment gets its date key through arguments and reads its list when it makes
            // its view, so a fragment the system recreates finds its sessions too.
            Bundle arguments = new Bundle();
            arguments.putString("key", key);
            myFragment.setArguments(arguments);
            adapter.addFragment(myFragment, key);
        }

        viewPager.setAdapter(adapter);

    }

    /**
     * Holds prebuilt fragments and their titles in two parallel lists, so index i of each belongs
     * to the same page.
     */
    public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public MyFragmentPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        /**
         * Returns the prebuilt fragment for the page; the same instance is returned for a position
         * each time.
         */
        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The tab title is the date key itself.
            return mFragmentTitleList.get(position);
        }
    }


    /**
     * A static class needs no outer instance, so the system can recreate it. It still reads data
     * through getActivity(), so it only works hosted in SessionListActivity.
     */
    public static class MyListFragment extends Fragment {

        ListView myListView;
        public ArrayList<SessionModel> myList = new ArrayList<SessionModel>();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View myView = inflater.inflate(R.layout.fragment_session_list, container, false);
            // Looks up this tab's sessions by the date key in its arguments; the host must already
            // have built myDateList.
            myList = (ArrayList) ((SessionListActivity) getActivity()).myDateList.get(getArguments().getString("key"));

            myListView = (ListView) myView.findViewById(R.id.myListView);
            myListView.setAdapter(new CustomAdapter(getContext()));

            return myView;
        }

        public class CustomAdapter extends BaseAdapter {

            private Context mContext;

            public CustomAdapter(Context c) {
                mContext = c;
            }

            @Override
            public int getCount() {
                return myList.size();
            }

            @Override
            public Object getItem(int position) {
                return myList.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The row id is the session's Realm id.
                return myList.get(position).realmGet$id();
            }

            public View getView(int position, View convertView, ViewGroup parent) {

                SessionModel obj = myList.get(position);

                LayoutInflater myInflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View myView = myInflator.inflate(R.layout.item_session, parent, false);
                myView.setTag(obj.realmGet$id());

                // Rows for sessions with an id of 0 or less stay blank and cannot be tapped.
                if (obj.realmGet$id() > 0) {

                    TextView myName = (TextView) myView.findViewById(R.id.myName);
                    myName.setText(obj.realmGet$name());

                    TextView myStartTime = (TextView) myView.findViewById(R.id.myStartTime);
                    myStartTime.setText(ConfigHelper.getLocalTime(obj.realmGet$startDateTime()));

                    TextView myEndTime = (TextView) myView.findViewById(R.id.myEndTime);
                    // The epoch, new Date(0), as end time marks an open-ended session, shown as
                    // "onwards".
                    if (obj.realmGet$endDateTime().equals(new Date(0))) {
                        myEndTime.setText("onwards");
                    } else {
                        myEndTime.setText(ConfigHelper.getLocalTime(obj.realmGet$endDateTime()));
                    }

                    TextView myShortDescription = (TextView) myView.findViewById(R.id.myShortDescription);
                    myShortDescription.setText(obj.realmGet$shortDescription());

                    ImageView myArrow = (ImageView) myView.findViewById(R.id.myArrow);
                    // The arrow and the tap action appear only when the detail screen has more to
                    // show: a long description or at least one handout.
                    if (obj.realmGet$longDescription().length() > 0 || obj.realmGet$handoutCount() > 0) {
                        myArrow.setVisibility(View.VISIBLE);
                        myView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The session id comes from the row's tag and is passed as the
                                // "id" extra that SessionDetailActivity reads.
                                int id = (int) v.getTag();
                                Intent myIntent = new Intent(getContext(), SessionDetailActivity.class);
                                myIntent.putExtra("id", id);
                                startActivity(myIntent);
                            }
                        });
                    } else {
                        myArrow.setVisibility(View.GONE);
                    }

                    ImageView myHandoutIcon = (ImageView) myView.findViewById(R.id.myHandoutIcon);
                    // Uses the handoutCount stored in onCreate to show the handout icon.
                    if (obj.realmGet$handoutCount() > 0) {
                        myHandoutIcon.setVisibility(View.VISIBLE);
                    } else {
                        myHandoutIcon.setVisibility(View.GONE);
                    }

                }

                return myView;
            }

        }
    }
}
