/*
 * Stand-in for the database library's duplicate key error: the library itself cannot be had here;
 * this holds only the members the app uses.
 */
package io.realm.exceptions;

/**
 * Thrown by Realm.createObject when an object of the same class with the same key is stored.
 */
public class RealmPrimaryKeyConstraintException extends RuntimeException {
    public RealmPrimaryKeyConstraintException(String message) {
        super(message);
    }
}
