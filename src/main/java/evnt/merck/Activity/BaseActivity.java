/*
 * Gives plain Activity screens the same helpers as BaseAppCompatActivity, which calls the static
 * track, showProgress, hideProgress and hideKeyboard methods here. Tracking writes to the log
 * under the tag "Analytics". A single progress dialog is created on first use and reused after
 * that. Hiding the dialog before it was ever shown does nothing.
 */
package evnt.merck.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Base of the full-screen activities: screen and event tracking, a progress bar and the soft
 * keyboard.
 */
public class BaseActivity extends Activity {

    /**
     * Null until the first showProgressBar; after that the same dialog is reused on every show.
     */
    private ProgressDialog myProgressDialog;

    /**
     * Analytics is not rebuilt here: screens and events are written to the log.
     */
    public void trackScreen(String name) {
        track("screen: " + name);
    }

    public void trackEvent(String category, String action) {
        track("event: " + category + " / " + action);
    }

    public void trackEvent(String category, String action, String label) {
        track("event: " + category + " / " + action + " / " + label);
    }

    /**
     * Package-visible and static so the AppCompat base writes the same log lines.
     */
    static void track(String what) {
        Log.i("Analytics", what);
    }

    public void showProgressBar() {
        myProgressDialog = showProgress(this, myProgressDialog);
    }

    public void hideProgressBar() {
        hideProgress(myProgressDialog);
    }

    public void showSoftKeyboard(View view) {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideSoftKeyboard() {
        hideKeyboard(this);
    }

    /**
     * Builds a non-cancelable "Please wait..." dialog only when none is passed in, then shows it;
     * the caller must store the returned dialog so later shows reuse it.
     */
    static ProgressDialog showProgress(Activity activity, ProgressDialog dialog) {
        if (dialog == null) {
            dialog = new ProgressDialog(activity);
            dialog.setMessage("Please wait...");
            dialog.setCancelable(false);
        }
        dialog.show();
        return dialog;
    }

    /**
     * A null dialog, meaning it was never shown, is a no-op.
     */
    static void hideProgress(ProgressDialog dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    static void hideKeyboard(Activity activity) {
        // With nothing focused there is no window token to use, so the keyboard is left as it is.
        View view = activity.getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
