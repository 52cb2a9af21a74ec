/*
 * Shows a navigation item's stored HTML in a WebView. It uses the item from the "navId" extra and
 * reports a screen view under that item's name.
 */
package evnt.merck.Activity;

import android.os.Bundle;
import android.webkit.WebView;

import evnt.merck.Models.NavigationModel;
import evnt.merck.R;

import io.realm.Realm;

public class ContentActivity extends BaseAppCompatActivity {
    /**
     * Opened when the activity object is created and closed in onDestroy.
     */
    Realm realm = Realm.getDefaultInstance();

    private int navId;
    private NavigationModel myValue = new NavigationModel();
    final String mimeType = "text/html";
    final String encoding = "UTF-8";

    private WebView myWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);
        navId = getIntent().getExtras().getInt("navId");

        NavigationModel myNavigation = NavigationModel.getInfo(navId);

        trackScreen(myNavigation.realmGet$name());

        myWebView = (WebView) findViewById(R.id.myWebView);
        // The MIME type carries the UTF-8 charset itself, so null is passed as the encoding.
        myWebView.loadData(myNavigation.realmGet$value(), "text/html; charset=UTF-8", null);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }
}
