/*
 * Shows the notifications returned by NotificationModel.getList, under a title taken from the
 * navigation entry named by the "navId" extra. Unlike the notes screen, the list is loaded and the
 * adapter attached once in onCreate, so onResume only records the screen view and returning to the
 * screen does not refresh it. When there are no notifications, the empty layout replaces the list,
 * with a message built from the navigation name. Rows are display-only and have no click handlers.
 */
package evnt.merck.Activity;

import android.content.Context;
import android.os.Bundle;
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
import evnt.merck.Models.NotificationModel;
import evnt.merck.R;

import io.realm.Realm;
import io.realm.RealmResults;

public class NotificationListActivity extends BaseAppCompatActivity {

    private ListView myListView;
    RealmResults<NotificationModel> myList;
    /**
     * Opened when the activity object is constructed and closed in onDestroy.
     */
    Realm realm = Realm.getDefaultInstance();
    private int navId;
    LinearLayout myContentLayout;
    RelativeLayout myEmptyLayout;
    TextView myEmptyMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_list);
        myContentLayout = (LinearLayout) findViewById(R.id.myContentView);
        myEmptyLayout = (RelativeLayout) findViewById(R.id.myEmptyView);
        myEmptyMessage = (TextView) findViewById(R.id.myEmptyMessage);
        // getExtras() must be non-null and contain "navId".
        navId = getIntent().getExtras().getInt("navId");
        NavigationModel myNavigation = NavigationModel.getInfo(navId);
        setTitle(myNavigation.realmGet$name());
        // For example, a navigation name of "Alerts" gives "No Alerts yet. Check back soon."
        myEmptyMessage.setText("No "+myNavigation.realmGet$name()+" yet. Check back soon.");
        // Loaded once here; the adapter reads this same result for counts and rows.
        myList = NotificationModel.getList();
        // Only one of the two layouts is visible, chosen by whether the list has any entries.
        if (myList.size()>0){
            myEmptyLayout.setVisibility(View.GONE);
            myContentLayout.setVisibility(View.VISIBLE);
        }else{
            myEmptyLayout.setVisibility(View.VISIBLE);
            myContentLayout.setVisibility(View.GONE);
        }
        myListView = (ListView) findViewById(R.id.myListView);
        // Attached even when the list is empty; getCount then returns 0 and no rows are drawn.
        myListView.setAdapter(new NotificationListActivity.CustomAdapter(this));
        myListView.setSelected(true);
    }

    @Override
    public void onResume (){
        super.onResume();
        trackScreen("Notification List");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true so the home case reports the item as handled; every other item takes the
        // superclass's answer.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /*** CustomList ***/
    public class CustomAdapter extends BaseAdapter {

        private Context mContext;

        public CustomAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            // Reads the outer myList, assigned once in onCreate.
            return myList.size();
        }

        public Object getItem(int position) {
            return myList.get(position);
        }

        public long getItemId(int position) {
            // Every row reports id 0; the notification id is kept in the view's tag.
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            NotificationModel obj = myList.get(position);
            LayoutInflater inflater =
                    (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call; convertView is not reused.
            View myView = inflater.inflate(R.layout.item_notification,parent,false);
            //set the data on the view
            //storing id for later
            myView.setTag(obj.realmGet$id());
            // Title, body and date are filled only for ids above 0; other rows keep the layout
            // defaults.
            if (obj.realmGet$id() > 0){
                TextView myTitle = (TextView) myView.findViewById(R.id.myName);
                myTitle.setText(obj.realmGet$title());

                TextView myBody = (TextView) myView.findViewById(R.id.myBody);
                myBody.setText(obj.realmGet$body());

                TextView myDate = (TextView) myView.findViewById(R.id.myDate);
                // Shows both date and time, through getLocalDateTime.
                myDate.setText(ConfigHelper.getLocalDateTime(obj.realmGet$enteredDate()));
            }
            return myView;
        }

    }

}
