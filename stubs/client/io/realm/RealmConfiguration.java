/*
 * Stand-in for the database library's configuration: the library itself cannot be had here; the
 * one store of the stand-in has the default configuration only.
 */
package io.realm;

public final class RealmConfiguration {
    static final RealmConfiguration DEFAULT = new RealmConfiguration();

    private RealmConfiguration() {
    }
}
