package evnt.merck.Activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import microsoft.aspnet.signalr.client.ErrorCallback;

/**
 * Base of the screens with an action bar: the up arrow, screen and event tracking, a progress bar
 * and the soft keyboard.
 */
public class BaseAppCompatActivity extends AppCompatActivity {

    /**
     * This is created on the first showProgressBar and reused after that.
     */
    private ProgressDialog myProgressDialog;

    /**
     * For a hub start that fails: opens the no-connection screen in place of this one.
     */
    final ErrorCallback noConnection = new ErrorCallback() {
        @Override
        public void onError(Throwable error) {
            error.printStackTrace();
            // The error may arrive off the main thread. Starting the error screen and finishing
            // this one happen on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(getApplicationContext(), ErrorActivity.class));
                    // Finishing removes this screen, so going back from the error screen does not
                    // return here.
                    finish();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screens answer android.R.id.home, so the action bar shows the up arrow.
        ActionBar actionBar = getSupportActionBar();
        // This is null under a theme with no action bar; the up arrow is then skipped.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Screens that do not handle the up arrow themselves go back, as the back key does.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves exactly like back here; it does not do parent navigation.
            onBackPressed();
            return true;
        }
        // Every other item is left to the framework.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Analytics is not rebuilt here: screens and events are written to the log.
     */
    public void trackScreen(String name) {
        BaseActivity.track("screen: " + name);
    }

    public void trackEvent(String category, String action) {
        BaseActivity.track("event: " + category + " / " + action);
    }

    public void trackEvent(String category, String action, String label) {
        BaseActivity.track("event: " + category + " / " + action + " / " + label);
    }

    public void showProgressBar() {
        // The returned dialog is kept so that hideProgressBar dismisses the same one.
        myProgressDialog = BaseActivity.showProgress(this, myProgressDialog);
    }

    public void hideProgressBar() {
        BaseActivity.hideProgress(myProgressDialog);
    }

    public void showSoftKeyboard(View view) {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideSoftKeyboard() {
        BaseActivity.hideKeyboard(this);
    }
}
