/*
 * Stand-in for the database library's sort order: the library itself cannot be had here; this
 * holds only the members the app uses.
 */
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
