/*
 * Fetches an image over HTTP on AsyncTask's thread pool, so several downloads can run at once, and
 * decodes it into a Bitmap. The background step reads the whole body into memory, optionally
 * publishing percentages, and records any failure in a per-task error field instead of throwing.
 * onPostExecute then calls exactly one of onError or onComplete. onProgressChange and the final
 * callback run on the main thread, as AsyncTask's update and post-execute steps do.
 */
package evnt.merck.Helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one image off the main thread and reports progress, the Bitmap or the error on the
 * main thread.
 */
public class ImageDownloaderHelper {

    public interface OnImageLoaderListener {
        void onError(ImageError error);

        void onProgressChange(int percent);

        void onComplete(Bitmap result);
    }

    public static final class ImageError extends Exception {
        public ImageError(String message) {
            super(message);
        }
    }

    /**
     * Shared by every download started from this helper, so one listener hears all of them.
     */
    private final OnImageLoaderListener listener;

    public ImageDownloaderHelper(OnImageLoaderListener listener) {
        this.listener = listener;
    }

    /**
     * Fetches imageUrl; with displayProgress, onProgressChange reports the percentage read.
     */
    public void download(final String imageUrl, final boolean displayProgress) {
        new AsyncTask<Void, Integer, Bitmap>() {
            // Null means success; written in the background step and read in onPostExecute to
            // choose which listener method is called.
            private ImageError error;

            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
                    // Any status other than 200, a 404 or a 304 for example, ends the task with an
                    // error naming that code.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        error = new ImageError("Image download failed with status " + connection.getResponseCode());
                        return null;
                    }
                    // -1 when the server sends no length; progress is then never published.
                    int length = connection.getContentLength();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try (InputStream in = connection.getInputStream()) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            bytes.write(buffer, 0, read);
                            if (displayProgress && length > 0) {
                                // For example, 4096 bytes read of a 16384-byte image publishes
                                // 4096 * 100 / 16384 = 25.
                                publishProgress(bytes.size() * 100 / length);
                            }
                        }
                    }
                    connection.disconnect();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
                    // decodeByteArray gives null for bytes that are not an image; the null is
                    // still returned, but the error is set, so onError is called instead of
                    // onComplete.
                    if (bitmap == null) {
                        error = new ImageError("Not an image: " + imageUrl);
                    }
                    return bitmap;
                } catch (Exception e) {
                    // Any failure, such as a bad URL or a broken read, becomes an ImageError
                    // carrying the exception's text.
                    error = new ImageError(e.toString());
                    return null;
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                listener.onProgressChange(values[0]);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // The error is checked first, so onComplete is reached only with a decoded Bitmap.
                if (error != null) {
                    listener.onError(error);
                } else {
                    listener.onComplete(result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
