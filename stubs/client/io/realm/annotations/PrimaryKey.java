/*
 * Stand-in for the database library's primary key annotation: the library itself cannot be had
 * here; this holds only the members the app uses.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the int field that Realm.createObject(Class, Object) fills with the key and checks for
 * duplicates.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
