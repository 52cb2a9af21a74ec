/*
 * Robolectric tests of the photo gallery, its full-screen pager and the selfie upload, run against
 * the test server and Realm. The helpers bind list rows by hand through the RecyclerView adapter,
 * find the page a ViewPager has scrolled to, count files in the event's pictures folder and answer
 * the storage permission prompt. Two tests hold one image download back with a local HttpServer
 * and a latch, then use downloadsEnded to wait for the AsyncTask pool to go idle. This checks that
 * a late image does not land on a row or page that has moved on. The selfie test feeds in a fake
 * camera result and checks the upload, the new Realm photo and the failure alert.
 */
package evnt.merck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import evnt.merck.Activity.HomeActivity;
import evnt.merck.Activity.PhotoDetailActivity;
import evnt.merck.Activity.PhotoListActivity;
import evnt.merck.Activity.SelfieActivity;
import evnt.merck.Helpers.ConfigHelper;
import evnt.merck.Models.PhotoModel;
import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PhotosTest extends AppTestCase {

    /**
     * This is the single permission the download button asks for. Tests deny it, grant it and echo
     * it back in the prompt's result.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** The list's row at that position, bound by its adapter, once its image has arrived. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static View photoRow(PhotoListActivity photos, int position) {
        // Creating and binding a holder directly gives a row for any position without laying the
        // list out. The download button's listener is the sign the wait below uses.
        RecyclerView recycler = (RecyclerView) photos.findViewById(R.id.myRecyclerView);
        RecyclerView.Adapter adapter = recycler.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, 0);
        adapter.bindViewHolder(holder, position);
        View row = holder.itemView;
        waitFor(() -> row.findViewById(R.id.download).hasOnClickListeners());
        return row;
    }

    /** The page the pager has laid out in view, once its image has arrived. */
    private static View shownPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The page in view has been measured (non-zero width) and has its left edge at the
            // pager's scroll offset.
            if (page.getWidth() > 0 && page.getLeft() == pager.getScrollX()) {
                return page;
            }
        }
        // Stays null until such a page is laid out, and callers wait past that.
        return null;
    }

    private static int savedFiles() {
        // Downloads are saved in the public Pictures folder under the event's name. A folder that
        // does not exist yet makes listFiles return null, which counts as zero.
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ConfigHelper.EventName).listFiles();
        return files == null ? 0 : files.length;
    }

    /** Taps download without the storage permission and answers the prompt. */
    private static void downloadAnswering(PhotoListActivity photos, View row, int answer) {
        // Without the permission, the click starts a permission request, which Robolectric records
        // as the next started activity.
        row.findViewById(R.id.download).performClick();
        Intent prompt = shadowOf(photos).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, prompt.getAction());
        // Granting in the shadow application before delivering the result makes the activity's
        // next permission check pass. A denial leaves the permission as the caller set it.
        if (answer == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        }
        // The result carries the permission names and results extras that the platform's
        // permission request returns, so the activity receives exactly this answer.
        shadowOf(photos).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", STORAGE)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {answer}));
    }

    @Test
    public void photosAreDownloadedSavedSharedAndOpened() {
        // Tile 12 opens the photo list.
        PhotoListActivity photos = ScreensTest.openTile(signIn(EMAIL), 12);
        RecyclerView recycler = (RecyclerView) photos.findViewById(R.id.myRecyclerView);
        assertEquals(2, recycler.getAdapter().getItemCount());
        View registration = photoRow(photos, 0);
        assertEquals("Morning registration desk", ScreensTest.text(registration, R.id.myShortDescription));
        View opening = photoRow(photos, 1);
        assertEquals("The opening session in the Main Hall", ScreensTest.text(opening, R.id.myShortDescription));
        assertEquals(ConfigHelper.toShortDateString(ConfigHelper.stringToDate("2026-11-18T09:10:00")), ScreensTest.text(opening, R.id.myTime));
        Bitmap image = ((BitmapDrawable) ((ImageView) opening.findViewById(R.id.myImage)).getDrawable()).getBitmap();
        // A 64-pixel width shows that the bitmap decoded from the server's image is in the row.
        assertEquals(64, image.getWidth());

        // The count is taken before any download, so the checks below compare against whatever the
        // folder already holds.
        int saved = savedFiles();
        // Denying first forces the click through the prompt. A denied answer shows an alert and
        // saves nothing.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        downloadAnswering(photos, opening, PackageManager.PERMISSION_DENIED);
        assertEquals("Permission Denied", alertTitle());
        assertEquals(saved, savedFiles());

        // A granted answer completes the same download, with a toast and exactly one new file.
        downloadAnswering(photos, opening, PackageManager.PERMISSION_GRANTED);
        assertEquals("Download Complete", ShadowToast.getTextOfLatestToast());
        assertEquals(saved + 1, savedFiles());

        // Share sends the image as a PNG stream.
        opening.findViewById(R.id.share).performClick();
        Intent share = shadowOf(photos).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        opening.findViewById(R.id.myImage).performClick();
        Intent big = shadowOf(photos).getNextStartedActivity();
        assertEquals(PhotoDetailActivity.class.getName(), big.getComponent().getClassName());
        // The tapped row's position is passed on, so the pager opens on the same photo.
        assertEquals(1, big.getIntExtra("position", -1));
        ViewPager pager = (ViewPager) launch(big).findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        waitFor(() -> shownPage(pager) != null);
        assertEquals("The opening session in the Main Hall", ScreensTest.text(shownPage(pager), R.id.myLongDescription));

        // With the server stopped, a fresh detail screen cannot fetch the image. An Error toast
        // appears, yet the page is still laid out with its description.
        server.stop();
        ViewPager failed = (ViewPager) launch(big).findViewById(R.id.pager);
        waitFor(() -> "Error".equals(ShadowToast.getTextOfLatestToast()) && shownPage(failed) != null);
        assertEquals("The opening session in the Main Hall", ScreensTest.text(shownPage(failed), R.id.myLongDescription));
    }

    /** Adds a photo, first in the list, whose image is held back until the latch is down. */
    private static void addHeldPhoto(CountDownLatch release) throws IOException {
        // These are the bytes the held server returns once the latch opens.
        byte[] image = Files.readAllBytes(Paths.get("stubs/server/images/photo.png"));
        // Port 0 binds a free loopback port, which is read back below to build the photo's URL.
        HttpServer held = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        held.createContext("/", ex -> {
            try {
                // Each request blocks here, keeping the download open until the test counts the
                // latch down.
                release.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            ex.sendResponseHeaders(200, image.length);
            ex.getResponseBody().write(image);
            ex.close();
        });
        held.start();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Creates photo id 3 with only an image URL that points at the held server.
        realm.createObject(PhotoModel.class, 3).realmSet$imageUrl("http://localhost:" + held.getAddress().getPort() + "/");
        realm.commitTransaction();
    }

    /** Waits until no image download is running and every result has been handed over. */
    private static void downloadsEnded() {
        // The cast exposes the active-thread count of AsyncTask's default pool. The wait ends once
        // no task in it is running.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> pool.getActiveCount() == 0);
    }

    @Test
    public void aPageLeftBeforeItsImageArrivesIsNotAddedLater() throws IOException {
        signIn(EMAIL);
        CountDownLatch release = new CountDownLatch(1);
        addHeldPhoto(release);
        ViewPager pager = (ViewPager) launch(new Intent(RuntimeEnvironment.getApplication(), PhotoDetailActivity.class)).findViewById(R.id.pager);
        // Waits until the pager has laid out its first pages, so the held download has started.
        waitFor(() -> pager.getChildCount() > 0);
        // Jumping straight to page 2 of three leaves page 0 outside the pages the pager keeps
        // before its image is released.
        pager.setCurrentItem(2, false);
        release.countDown();
        downloadsEnded();
        // Only two children remain, so the late image did not bring the left page back.
        assertEquals(2, pager.getChildCount());
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void aRecycledRowShowsOnlyItsOwnPhoto() throws IOException {
        HomeActivity home = signIn(EMAIL);
        CountDownLatch release = new CountDownLatch(1);
        addHeldPhoto(release);
        RecyclerView recycler = (RecyclerView) ScreensTest.openTile(home, 12).findViewById(R.id.myRecyclerView);
        RecyclerView.Adapter adapter = recycler.getAdapter();
        // One holder is bound in turn to a normal photo, to the held one and to the normal one
        // again, as a recycled row would be.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, 0);
        ImageView image = (ImageView) holder.itemView.findViewById(R.id.myImage);
        adapter.bindViewHolder(holder, 1);
        waitFor(() -> image.getDrawable() != null);
        // Rebinding to the held photo must clear the previous image and the download listener
        // while its own image is still pending.
        adapter.bindViewHolder(holder, 0);
        assertFalse(image.getDrawable() != null || holder.itemView.findViewById(R.id.download).hasOnClickListeners());
        adapter.bindViewHolder(holder, 1);
        waitFor(() -> image.getDrawable() != null);
        Drawable shown = image.getDrawable();
        release.countDown();
        downloadsEnded();
        // The held photo's late image must not replace what is now shown: the very same drawable
        // object stays.
        assertSame(shown, image.getDrawable());
    }

    /**
     * Taps the camera button and checks that an image-capture intent was started for a result. It
     * answers with a 32 by 24 bitmap in the data extra, where a capture intent returns its
     * thumbnail.
     */
    private static void takeSelfie(SelfieActivity selfie) {
        selfie.findViewById(R.id.myCameraButton).performClick();
        Intent camera = shadowOf(selfie).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap photo = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        shadowOf(selfie).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
    }

    private static int photoCount() {
        return Realm.getDefaultInstance().where(PhotoModel.class).findAll().size();
    }

    @Test
    public void aSelfieIsUploadedToThePhotos() {
        // Tile 22 opens the selfie screen.
        SelfieActivity selfie = ScreensTest.openTile(signIn(EMAIL), 22);
        assertEquals(2, photoCount());
        takeSelfie(selfie);
        waitFor(() -> photoCount() == 3);
        // The upload adds id 3 beside the two synced photos, with a description built from the
        // attendee's name.
        PhotoModel added = Realm.getDefaultInstance().where(PhotoModel.class).equalTo("id", 3).findFirst();
        assertEquals("Selfie by Ann Baker", added.realmGet$shortDescription());
        waitFor(() -> "Your selfie has been uploaded.".equals(ShadowToast.getTextOfLatestToast()));

        // With the server stopped, a second upload shows an alert and adds no photo.
        server.stop();
        takeSelfie(selfie);
        waitFor(() -> "Upload Failed".equals(alertTitle()));
        assertEquals(3, photoCount());
    }
}
