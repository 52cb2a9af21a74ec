/*
 * Lists maps under a title taken from the navigation entry named by the int extra "navId", and
 * opens MapDetailActivity with the tapped map's id. The list comes from MapModel.getList() once in
 * onCreate; each resume starts MapModel.sync and, on success, redraws the rows on the UI thread,
 * while a sync error leaves the current rows as they are. A Realm instance opened with the
 * activity object is closed in onDestroy.
 */
package evnt.merck.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import evnt.merck.Helpers.AsyncTaskCallback;
import evnt.merck.Models.MapModel;
import evnt.merck.Models.NavigationModel;
import evnt.merck.R;

import io.realm.Realm;
import io.realm.RealmResults;

import org.json.JSONException;

public class MapListActivity extends BaseAppCompatActivity {

    private int navId;

    private ListView myListView;
    /**
     * Read by the adapter on every getCount and getView call, so the adapter holds no copy of its
     * own.
     */
    RealmResults<MapModel> myList;

    Realm realm = Realm.getDefaultInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map_list);

        // getExtras() is used directly, so the activity must be started with a "navId" extra
        // naming an existing navigation entry.
        navId = getIntent().getExtras().getInt("navId");

        // load your object
        NavigationModel myNavigation = NavigationModel.getInfo(navId);
        setTitle(myNavigation.realmGet$name());

        myList = MapModel.getList();

        myListView = (ListView) findViewById(R.id.myListView);
        myListView.setAdapter(new CustomAdapter(this));

        // Redraws happen on each resume after a successful sync, not only at creation.
        myListView.setSelected(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        trackScreen("Map List");

        // The maps are fetched here; myList is live, so the adapter only has to redraw.
        MapModel.sync(new AsyncTaskCallback() {
            @Override
            public void onSuccess(Object result) throws JSONException {
                runOnUiThread(new Runnable() {
                    public void run() {
                        ((BaseAdapter) myListView.getAdapter()).notifyDataSetChanged();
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

        public CustomAdapter(Context context) {
            this.mContext = context;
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
            // Every row reports id 0; the click handler reads the map id from the view tag
            // instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Each call inflates a fresh row from item_map rather than reusing convertView.
            MapModel obj = myList.get(position);

            LayoutInflater myInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View myView = myInflater.inflate(R.layout.item_map, parent, false);

            // The map id is stored as the row's tag so the shared click listener can read it back,
            // unboxing it as an Integer.
            myView.setTag(obj.realmGet$id());

            myView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int myID = (Integer) v.getTag();

                    Intent myIntent = new Intent(MapListActivity.this, MapDetailActivity.class);
                    myIntent.putExtra("id", myID);
                    startActivity(myIntent);
                }
            });

            // The name is filled in only for ids above 0; a row with id 0 or less keeps the
            // layout's default text but still opens the detail screen with its id.
            if (obj.realmGet$id() > 0) {

                TextView myName = (TextView) myView.findViewById(R.id.myName);
                myName.setText(obj.realmGet$name());

            }

            return myView;
        }
    }
}
