/*
 * An end-to-end Robolectric test of notes. After sign-in it opens NoteListActivity for the
 * navigation entry with typeID 23, then drives NoteDetailActivity screens through the list's menu
 * and rows. It checks both Realm and the rows shown. The list controller is kept in a field, so
 * the helpers can click its menu, read its next started intent and pause and resume it. The
 * asserted orders put the most recently saved note first, and short sleeps separate the steps that
 * change that order.
 */
package evnt.merck;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import evnt.merck.Activity.HomeActivity;
import evnt.merck.Activity.NoteDetailActivity;
import evnt.merck.Activity.NoteListActivity;
import evnt.merck.Models.NavigationModel;
import evnt.merck.Models.NoteModel;
import io.realm.Realm;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class NotesTest extends AppTestCase {

    /**
     * Set by the test before any helper runs, because add, openRow and shownNotes all read it.
     */
    private ActivityController<NoteListActivity> list;

    /**
     * Launches the detail screen from the intent and replaces the note text without saving it.
     */
    private NoteDetailActivity openNote(Intent intent, String text) {
        NoteDetailActivity detail = launch(intent);
        type(detail, R.id.myEditNote, text);
        return detail;
    }

    private NoteDetailActivity add(String text) {
        shadowOf(list.get()).clickMenuItem(R.id.action_add_note);
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        // A new note is opened with NoteID 0. Reading -1 here would mean the extra was never set.
        assertEquals(0, intent.getIntExtra("NoteID", -1));
        return openNote(intent, text);
    }

    private NoteDetailActivity openRow(int position, String text) {
        ListView rows = (ListView) list.get().findViewById(R.id.myListView);
        // Clicking a row built by the adapter starts the detail screen for the note at that
        // position in the current order.
        rows.getAdapter().getView(position, null, rows).performClick();
        return openNote(shadowOf(list.get()).getNextStartedActivity(), text);
    }

    private String[] shownNotes() {
        // A pause and resume cycle runs before the rows are read.
        list.pause().resume();
        ListView rows = (ListView) list.get().findViewById(R.id.myListView);
        String[] notes = new String[rows.getAdapter().getCount()];
        for (int i = 0; i < notes.length; i++) {
            notes[i] = ((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.myNote)).getText().toString();
        }
        return notes;
    }

    private static void later() {
        try {
            // Waiting five milliseconds keeps consecutive changes from sharing the same moment,
            // which the newest-first order checked below relies on.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            // An interrupt becomes a test failure instead of being ignored.
            throw new AssertionError(e);
        }
    }

    @Test
    public void notesAreAddedEditedDeletedAndShared() {
        HomeActivity home = signIn(EMAIL);
        // The list is opened through the navigation entry with typeID 23, and that entry's id is
        // passed as navId.
        int navId = Realm.getDefaultInstance().where(NavigationModel.class).equalTo("typeID", 23).findFirst().realmGet$id();
        list = Robolectric.buildActivity(NoteListActivity.class, new Intent(home, NoteListActivity.class).putExtra("navId", navId)).setup();
        // Before any note exists, only the empty view is expected.
        assertEquals(View.VISIBLE, list.get().findViewById(R.id.myEmptyView).getVisibility());

        NoteDetailActivity first = add("Bring the slides");
        shadowOf(first).clickMenuItem(R.id.action_save_note);
        assertTrue(first.isFinishing());
        later();
        NoteDetailActivity second = add("Ask about the panel");
        // Going back without clicking save still leaves the second note stored, with id 2.
        second.onBackPressed();
        assertEquals(2, Realm.getDefaultInstance().where(NoteModel.class).equalTo("id", 2).findFirst().realmGet$id());
        assertArrayEquals(new String[] {"Ask about the panel", "Bring the slides"}, shownNotes());
        assertEquals(View.VISIBLE, list.get().findViewById(R.id.myContentView).getVisibility());

        later();
        // Row 1 holds the older note. Editing it moves it to the top.
        NoteDetailActivity edit = openRow(1, "Bring the slides and a charger");
        shadowOf(edit).clickMenuItem(R.id.action_save_note);
        assertArrayEquals(new String[] {"Bring the slides and a charger", "Ask about the panel"}, shownNotes());

        // After the edit, the other note is at row 1. Its text is typed unchanged before it is
        // deleted.
        NoteDetailActivity delete = openRow(1, "Ask about the panel");
        shadowOf(delete).clickMenuItem(R.id.action_detele_note);
        assertEquals("Delete", alertTitle());
        // Confirming the Delete alert removes the note from the list.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new String[] {"Bring the slides and a charger"}, shownNotes());

        later();
        add("Visit the posters").onBackPressed();
        // Sharing wraps a plain-text send in a chooser. A dashed line follows each note checked
        // here except the last one added, and the text ends with the attendee's name between blank
        // lines.
        shadowOf(list.get()).clickMenuItem(R.id.action_share_note);
        Intent chooser = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Bring the slides and a charger\n---------- \n"));
        assertTrue(text, text.contains("Visit the posters\n"));
        assertTrue(text, text.endsWith("\n\nAnn Baker\n\n"));
    }
}
