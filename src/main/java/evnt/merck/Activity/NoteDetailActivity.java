/*
 * Edits one note stored in Realm: the int extra "NoteID" picks an existing note when above 0, and
 * when it is 0 a new NoteModel is created at once with the next free primary key. The back button
 * and the save action both write the editor text, the current date and an active flag into that
 * note inside a transaction. Delete asks for confirmation before removing the record, and share
 * sends the text plus the attendee's name through a chooser. The Realm opened in onCreate is used
 * by every handler and closed in onDestroy.
 */
package evnt.merck.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import evnt.merck.Helpers.ConfigHelper;
import evnt.merck.Models.NoteModel;
import evnt.merck.R;

import io.realm.Realm;
import io.realm.Sort;

import java.util.Date;

public class NoteDetailActivity extends BaseAppCompatActivity {
    Realm realm;

    private EditText myEditNote;

    private NoteModel myNote;

    private int noteId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_detail);
        setTitle("My Note");

        myEditNote = (EditText)findViewById(R.id.myEditNote);

        noteId = getIntent().getExtras().getInt("NoteID");

        realm = Realm.getDefaultInstance();

        // The lookup and any createObject share one transaction, since Realm only creates objects
        // inside a write transaction.
        realm.beginTransaction();

        if (noteId > 0) {

            // The existing note is located by primary key and its text loaded into the editor.
            myNote = realm.where(NoteModel.class).equalTo("id", noteId).findFirst();
            myEditNote.setText(myNote.realmGet$note());

        } else if (noteId == 0) {

            // new note: primary key is one past the current highest id
            int noteSize = realm.where(NoteModel.class).findAll().size();

            // Worked example: with no notes the new key is 1; with ids 1, 2 and 5 the descending
            // sort puts 5 first, so the new note gets 6.
            if (noteSize == 0) {
                myNote = realm.createObject(NoteModel.class, 1);
            } else {

                NoteModel lastNote = realm.where(NoteModel.class).findAll().sort("id", Sort.DESCENDING).first();
                myNote = realm.createObject(NoteModel.class, lastNote.realmGet$id() + 1);
            }
        }

        // A new note is committed here with no text yet; its text, date and active flag are filled
        // in only when it is saved or the user goes back.
        realm.commitTransaction();
    }

    @Override
    public void onResume() {
        super.onResume();

        trackScreen("Note Detail");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Going back saves exactly as the save action does, so leaving by back never discards
        // edits.
        realm.beginTransaction();
        myNote.realmSet$note(myEditNote.getText().toString());
        myNote.realmSet$enteredDate(new Date());
        myNote.realmSet$isActive(true);
        realm.commitTransaction();

        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_note, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Save and a confirmed-delete request return this value directly; the other paths replace
        // it with the superclass result.
        boolean result = true;

        if (id == R.id.action_save_note) {

            trackEvent("Note Detail", "Save");

            // Writes text, timestamp and active flag in one transaction, then closes the screen.
            realm.beginTransaction();
            myNote.realmSet$note(myEditNote.getText().toString());
            myNote.realmSet$enteredDate(new Date());
            myNote.realmSet$isActive(true);
            realm.commitTransaction();

            finish();

            return result;

        } else if (id == R.id.action_detele_note) {

            trackEvent("Note Detail", "Delete");

            // Delete only asks for confirmation when noteId is above 0. For a new note it falls
            // through to the super call, and the note is not deleted.
            if (noteId > 0) {

                // The dialog is shown and the method returns at once; the record is deleted only
                // later, if the positive button is pressed.
                new AlertDialog.Builder(this)
                        .setTitle("Delete")
                        .setMessage("Are you sure you want to delete this note?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                realm.beginTransaction();
                                // The managed note is removed inside its own transaction, and the
                                // screen closes afterwards.
                                myNote.deleteFromRealm();
                                realm.commitTransaction();

                                finish();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        })
                        .show();

                return result;
            }


        } else if (id == R.id.action_share_note) {

            trackEvent("Note Detail", "Share");

            // Any exception while building or starting the share intent is caught and shown only
            // as an "Error" toast.
            try {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_SUBJECT, ConfigHelper.EventName);
                String shareText = myEditNote.getText().toString();
                // The attendee's name is appended after a blank line, so "Buy milk" becomes "Buy
                // milk", a blank line, the name, and two line breaks.
                shareText = shareText + "\n\n" + ConfigHelper.myAttendee.realmGet$name() + "\n\n";
                i.putExtra(Intent.EXTRA_TEXT, shareText);
                // The chooser lets the user pick the receiving app; the note itself is not changed
                // by sharing.
                startActivity(Intent.createChooser(i, "Share via :"));
            } catch(Exception e) {
                Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
            }

        }

        // Delete with noteId 0 and share both reach this call; save and a confirmed delete return
        // before it.
        result = super.onOptionsItemSelected(item);

        return result;
    }
}
