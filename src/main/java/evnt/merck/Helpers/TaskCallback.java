/*
 * Base callback that only logs each outcome; the model classes subclass it and call super first,
 * so every response is logged.
 */
package evnt.merck.Helpers;

import android.util.Log;

import org.json.JSONException;

public class TaskCallback implements AsyncTaskCallback{

    @Override
    public void onSuccess(Object apiResponse) throws JSONException {
        Log.d("APP","success" + apiResponse.toString());
    }

    @Override
    public void onError(Object apiResponse) {
        Log.e("APP","error" + apiResponse.toString());
    }
}
