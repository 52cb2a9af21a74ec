/*
 * Shows the name and short description of the one map whose id arrives in the int extra "id", as
 * MapListActivity sends it.
 */
package evnt.merck.Activity;

import android.os.Bundle;
import android.widget.TextView;

import evnt.merck.Models.MapModel;
import evnt.merck.R;

public class MapDetailActivity extends BaseAppCompatActivity {

    private int id;

    private TextView myName;
    private TextView myShortDescription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_detail);

        // getExtras() is used directly, so this activity must be started with the "id" extra.
        id = getIntent().getExtras().getInt("id");

        MapModel obj = MapModel.getInfo(id);

        myName = (TextView) findViewById(R.id.myName);
        myName.setText(obj.realmGet$name());

        myShortDescription = (TextView)findViewById(R.id.myShortDescription);
        myShortDescription.setText(obj.realmGet$shortDescription());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Tracked on every resume, not only when the screen is first created.
        trackScreen("Map Detail");
    }
}
