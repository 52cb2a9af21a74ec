/*
 * Stand-in for the database library's model base class: the library itself cannot be had here;
 * this holds only the members the app calls.
 */
package io.realm;

/**
 * Base class of the stored models. It has no instance fields, so Gson sees only the model's own
 * fields; the store finds an object by identity.
 */
public abstract class RealmObject {

    /**
     * Removes this object from the store. Throws IllegalStateException when it is not stored
     * (never created through createObject, or already deleted).
     */
    public void deleteFromRealm() {
        Realm.remove(this);
    }
}
