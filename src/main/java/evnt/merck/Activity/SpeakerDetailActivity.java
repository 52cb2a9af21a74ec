/*
 * Shows the details of one speaker, looked up in the default Realm by the int "id" extra of the
 * launching intent. It fills the name, title, company and long description views, and loads an
 * optional image with Picasso. The record loaded in onCreate is reused in onResume to label an
 * analytics event with the speaker's name.
 */
package evnt.merck.Activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import evnt.merck.Models.SpeakerModel;
import evnt.merck.R;

import io.realm.Realm;

public class SpeakerDetailActivity extends BaseAppCompatActivity {

    /**
     * Each activity instance opens its own Realm instance, and mySpeaker is read from it for as
     * long as the activity lives; onDestroy closes it.
     */
    Realm realm = Realm.getDefaultInstance();

    private int id;
    SpeakerModel mySpeaker;

    public SpeakerDetailActivity() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speaker_detail);

        // GET id of item
        id = getIntent().getExtras().getInt("id");

        // LOAD item
        mySpeaker = realm.where(SpeakerModel.class).equalTo("id",id).findFirst();
        // The views are filled only for a positive id; otherwise the layout keeps whatever its XML
        // defines.
        if (mySpeaker.realmGet$id() > 0) {

            // SET title
            setTitle(mySpeaker.realmGet$name());

            // SET name
            TextView myName = (TextView) findViewById(R.id.myName);
            myName.setText(mySpeaker.realmGet$name());

            // SET title
            TextView myTitle = (TextView) findViewById(R.id.myTitle);
            myTitle.setText(mySpeaker.realmGet$title());

            // SET company
            TextView myCompany = (TextView) findViewById(R.id.myCompany);
            myCompany.setText(mySpeaker.realmGet$company());

            // SET longDescription
            TextView myLongDescription = (TextView) findViewById(R.id.myLongDescription);
            myLongDescription.setText(mySpeaker.realmGet$longDescription());

            // SHOW image
            if (mySpeaker.realmGet$imageUrl().length() > 0) {
                ImageView myImageView = (ImageView) findViewById(R.id.myImage);
                myImageView.setVisibility(View.VISIBLE);
                Picasso.with(getApplicationContext()).load(mySpeaker.realmGet$imageUrl()).into(myImageView);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        trackScreen("Speaker Detail");
        // This relies on mySpeaker already being loaded, which holds because Android always runs
        // onCreate before the first onResume.
        trackEvent("Speaker Detail",mySpeaker.realmGet$name());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the Realm also ends access to the managed mySpeaker object, so nothing may read
        // it after this point.
        realm.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up/home button is consumed here and finishes the activity; any other item goes to
        // the superclass, whose result is returned.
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
}
