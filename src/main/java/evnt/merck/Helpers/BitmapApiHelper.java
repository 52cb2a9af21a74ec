/*
 * Uploads a Bitmap as a JPEG in a single-part multipart/form-data request on a background thread
 * and reports the result through an AsyncTaskCallback. execute must be given the URL, the HTTP
 * method and the Bitmap, in that order. When ConfigHelper.myAttendee has a non-empty access key,
 * it is sent as a header. Both callback methods run on the worker thread inside doInBackground,
 * not on the UI thread.
 */
package evnt.merck.Helpers;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapApiHelper extends AsyncTask {
    private AsyncTaskCallback callback;

    /**
     * Accepts a TaskCallback, so callers pass the logging base class or a subclass of it, held
     * through the interface.
     */
    public BitmapApiHelper(TaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // These casts run before the try, so a missing or mistyped argument throws out of
        // doInBackground without reaching the callback.
        String apiUrl = (String) objects[0];
        String httpMethod = (String) objects[1];
        Bitmap img = (Bitmap) objects[2];

        String attachmentName = "bitmap";
        String attachmentFileName = "bitmap.jpg";
        String crlf = "\r\n";
        String twoHyphens = "--";
        HttpURLConnection objHttpCon = null;
        boolean succeeded = false;

        try {
            // The boundary must match both the Content-Type header and the delimiter lines written
            // below; changing only one breaks the body.
            String boundary = "*****";

            URL objURL = new URL(apiUrl);
            objHttpCon = (HttpURLConnection) objURL.openConnection();

            objHttpCon.setDoOutput(true);
            objHttpCon.setUseCaches(false);
            objHttpCon.setRequestMethod(httpMethod);
            objHttpCon.setRequestProperty("Connection", "Keep-Alive");
            objHttpCon.setRequestProperty("Cache-Control", "no-cache");
            objHttpCon.setRequestProperty("Content-Type","multipart/form-data;boundary="+boundary);
            if (ConfigHelper.myAttendee.realmGet$accessKey().length() > 0) {
                objHttpCon.setRequestProperty("access_key", ConfigHelper.myAttendee.realmGet$accessKey());
            }

            DataOutputStream request = new DataOutputStream(objHttpCon.getOutputStream());

            request.writeBytes(twoHyphens + boundary + crlf);
            request.writeBytes("Content-Disposition: form-data; name=\"" + attachmentName + "\";filename=\"" + attachmentFileName + "\"" + crlf);
            request.writeBytes("Content-Type: text/plain; charset=UTF-8" + crlf);
            request.writeBytes(crlf);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // JPEG quality 30 of 100 gives a smaller upload, and the whole image is buffered in
            // memory before it is written.
            img.compress(Bitmap.CompressFormat.JPEG,30,stream);
            byte[] byteArray = stream.toByteArray();
            Log.d("VS","byte array" + byteArray);

            request.write(byteArray);
            request.writeBytes(crlf);
            request.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
            // getResponseCode sends the body and waits; any status other than 200, such as 201 or
            // 404, goes to onError as the Integer code.
            if (objHttpCon.getResponseCode() != HttpURLConnection.HTTP_OK) {
                callback.onError(objHttpCon.getResponseCode());
            } else {
                BufferedReader objBufferReader = new BufferedReader(new InputStreamReader(objHttpCon.getInputStream()));
                // Only the first line of the response body is read and passed on.
                String response = objBufferReader.readLine();
                objBufferReader.close();
                // From here the upload has succeeded: an error in the handler is not reported
                // as a failed upload.
                succeeded = true;
                callback.onSuccess(response);
            }
            objHttpCon.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            if (objHttpCon != null) {
                objHttpCon.disconnect();
            }
            if (!succeeded) {
                callback.onError(e);
            }
        }
        // The same value is returned on every path, so results reach callers only through the
        // callback.
        return true;
    }
}
