/*
 * Describes a note record kept in the default Realm. It is keyed by id, linked to a session and an
 * exhibitor by plain integer ids, and carries a sync flag and an entry timestamp. Unlike the other
 * Realm models here, it has no network sync or query helpers. It only holds its fields and the
 * realmGet$/realmSet$ accessors of its proxy interface.
 */
package evnt.merck.Models;

import io.realm.NoteModelRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class NoteModel extends RealmObject implements NoteModelRealmProxyInterface {
    /**
     * Primary key; Realm rejects a second stored note with the same id, so any code that creates
     * notes must pick distinct values.
     */
    @PrimaryKey
    public int id ;
    public int sessionId ;
    public int exhibitorId ;
    public String note ;
    public Date enteredDate ;
    public Boolean isActive ;
    /**
     * A Boolean flag beside the content fields, starting false for a new instance.
     */
    public Boolean sync ;
    /**
     * enteredDate starts at the moment of construction, and both Boolean flags start false rather
     * than null.
     */
    public NoteModel()
    {
        this.id = 0;
        this.sessionId = 0;
        this.exhibitorId = 0;
        this.note = "";
        this.enteredDate = new Date();
        this.isActive = false;
        this.sync = false;
    }

    /**
     * Plain field accessors required by the proxy interface.
     */
    @Override
    public Date realmGet$enteredDate() {
        return enteredDate;
    }

    @Override
    public int realmGet$exhibitorId() {
        return exhibitorId;
    }

    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public Boolean realmGet$isActive() {
        return isActive;
    }

    @Override
    public String realmGet$note() {
        return note;
    }

    @Override
    public int realmGet$sessionId() {
        return sessionId;
    }

    @Override
    public Boolean realmGet$sync() {
        return sync;
    }

    @Override
    public void realmSet$enteredDate(Date enteredDate) {
        this.enteredDate = enteredDate;
    }

    @Override
    public void realmSet$exhibitorId(int exhibitorId) {
        this.exhibitorId = exhibitorId;
    }

    @Override
    public void realmSet$id(int id) {
        this.id = id;
    }

    @Override
    public void realmSet$isActive(Boolean isActive) {
        this.isActive = isActive;
    }

    @Override
    public void realmSet$note(String note) {
        this.note = note;
    }

    @Override
    public void realmSet$sessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public void realmSet$sync(Boolean sync) {
        this.sync = sync;
    }
}
