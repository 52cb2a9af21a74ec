/*
 * Declares the paired realmGet$/realmSet$ accessors of a Realm-managed note. Its text and entry
 * date sit beside int exhibitor and session ids, plus two boxed flags.
 */
package io.realm;

import java.util.Date;

public interface NoteModelRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public int realmGet$exhibitorId();
    public void realmSet$exhibitorId(int value);
    public int realmGet$sessionId();
    public void realmSet$sessionId(int value);
    public String realmGet$note();
    public void realmSet$note(String value);
    public Date realmGet$enteredDate();
    public void realmSet$enteredDate(Date value);
    public Boolean realmGet$isActive();
    public void realmSet$isActive(Boolean value);
    /**
     * sync is a boxed Boolean like isActive, so it may be null as well as true or false.
     */
    public Boolean realmGet$sync();
    public void realmSet$sync(Boolean value);
}
