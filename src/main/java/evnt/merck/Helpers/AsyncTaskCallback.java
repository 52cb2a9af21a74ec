/*
 * Result contract for background calls: onSuccess may throw JSONException, and onError takes any
 * failure object.
 */
package evnt.merck.Helpers;

import org.json.JSONException;

public interface AsyncTaskCallback {
    void onSuccess(Object apiResponse) throws JSONException;
    void onError(Object apiResponse);
}
