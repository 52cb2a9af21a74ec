/*
 * Performs one blocking HTTP call to the data service off the main thread and hands the outcome to
 * the callback. doInBackground opens the connection and adds JSON headers, plus the access key
 * when one is set, and writes the body for POST. It then calls onSuccess with the whole response
 * text for a 200, or onError with the status code or the thrown exception. Both callbacks run on
 * the background thread, not the UI thread.
 */
package evnt.merck.Helpers;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Calls the data service with a JSON body and reports the outcome through the callback.
 */
public class WebApiHelper extends AsyncTask {
    private AsyncTaskCallback callback;

    public WebApiHelper(TaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // Expects params in order: URL string, HTTP method, JSONObject body (sent for POST only).
        String apiUrl = (String) objects[0];
        String httpMethod = (String) objects[1];
        // All three parameters must be passed even for GET, because index 2 is read before the
        // try; for GET the body may be null since only POST uses it.
        JSONObject body = (JSONObject) objects[2];

        try {
            HttpURLConnection objHttpCon = (HttpURLConnection) new URL(apiUrl).openConnection();
            objHttpCon.setUseCaches(false);
            objHttpCon.setRequestMethod(httpMethod);
            objHttpCon.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            objHttpCon.setRequestProperty("Accept", "application/json");
            // A null or empty key sends no access_key header at all.
            if (ConfigHelper.myAccessKey != null && ConfigHelper.myAccessKey.length() > 0) {
                objHttpCon.setRequestProperty("access_key", ConfigHelper.myAccessKey);
            }
            if ("POST".equals(httpMethod)) {
                objHttpCon.setDoOutput(true);
                try (OutputStream request = objHttpCon.getOutputStream()) {
                    request.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status other than 200, including other 2xx codes such as 201 or 204, goes to
            // onError with that code.
            if (objHttpCon.getResponseCode() != HttpURLConnection.HTTP_OK) {
                callback.onError(objHttpCon.getResponseCode());
            } else {
                StringBuilder response = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(objHttpCon.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine drops line endings, so one newline is added back per line and
                        // the text passed on always ends with a newline.
                        response.append(line).append('\n');
                    }
                }
                callback.onSuccess(response.toString());
            }
            objHttpCon.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(e);
        }
        // The return value carries no outcome; results reach the caller only through the callback.
        return true;
    }
}
