/*
 * Checks that model syncs fed a payload with one faulty row report an error through their callback
 * and keep the rows already stored. It also checks that a failed map sync does not stop the next
 * map sync from succeeding.
 */
package evnt.merck;

import static org.junit.Assert.assertEquals;

import evnt.merck.Helpers.AsyncTaskCallback;
import evnt.merck.Helpers.ConfigHelper;
import evnt.merck.Models.AttendeeModel;
import evnt.merck.Models.HandoutModel;
import evnt.merck.Models.MapModel;
import evnt.merck.Models.SpeakerModel;
import io.realm.Realm;
import io.realm.RealmObject;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.Test;

public class SyncTest extends AppTestCase {

    /** Runs the sync against a server answering with this body; returns "success" or "error". */
    private String sync(String body, Consumer<AsyncTaskCallback> sync) {
        // A null body points the sync at the test server's own address instead of a canned answer.
        ConfigHelper.DataServiceUrl = body == null ? server.url() : serving(body);
        // The callback may run on another thread, so the outcome is held atomically and polled
        // until either method has set it.
        AtomicReference<String> outcome = new AtomicReference<>();
        sync.accept(new AsyncTaskCallback() {
            @Override
            public void onSuccess(Object result) {
                outcome.set("success");
            }

            @Override
            public void onError(Object result) {
                outcome.set("error");
            }
        });
        waitFor(() -> outcome.get() != null);
        return outcome.get();
    }

    private static int rows(Class<? extends RealmObject> type) {
        return Realm.getDefaultInstance().where(type).findAll().size();
    }

    @Test
    public void aBadRowFailsTheSyncAndKeepsTheStoredRows() {
        signIn(EMAIL);
        // Each payload pairs a usable row with a bad one: a repeated id, a non-numeric id, or a
        // missing sortOrder. The counts asserted after each failure are the rows expected to
        // survive from sign-in.
        assertEquals("error", sync("[{\"id\":\"7\"},{\"id\":\"7\"}]", HandoutModel::sync));
        assertEquals(3, rows(HandoutModel.class));
        assertEquals("error", sync("[{\"id\":\"1\"},{\"id\":\"one\"}]", AttendeeModel::sync));
        assertEquals(4, rows(AttendeeModel.class));
        assertEquals("error", sync("[{\"id\":\"1\",\"sortOrder\":1},{\"id\":\"2\"}]", SpeakerModel::sync));
        assertEquals(3, rows(SpeakerModel.class));
    }

    @Test
    public void aFailedMapSyncLeavesNoTransactionOpen() {
        assertEquals("error", sync("[{\"id\":\"1\"},{\"id\":\"1\"}]", MapModel::sync));
        // If the failed sync had left its transaction open, this second sync could not end in
        // success with two maps stored.
        assertEquals("success", sync(null, MapModel::sync));
        assertEquals(2, MapModel.getList().size());
    }
}
