package evnt.merck.Activity;

import android.os.Bundle;

import evnt.merck.R;

/**
 * The "no connection" screen, opened where a job needs the network and there is none.
 */
public class ErrorActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
        setTitle("No Connection");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is tracked on every resume, not only on first display.
        trackScreen("Error");
    }
}
