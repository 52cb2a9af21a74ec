package evnt.merck.Activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import evnt.merck.R;

/**
 * Shows the web page of a navigation item: loads the "url" extra under the "title" extra.
 */
public class WebViewActivity extends BaseAppCompatActivity {

    private WebView myWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        // The intent must carry extras with both "title" and "url".
        Bundle extras = getIntent().getExtras();
        setTitle(extras.getString("title"));

        myWebView = (WebView) findViewById(R.id.myWebView);
        // Links open inside this screen rather than in a browser.
        myWebView.setWebViewClient(new WebViewClient());
        myWebView.loadUrl(extras.getString("url"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        trackScreen("Web View");
    }
}
