/*
 * Declares the paired realmGet$/realmSet$ accessors of a Realm-managed session record. It holds a
 * code, name, descriptions, an image link, start and end times, an active flag and a handout
 * count.
 */
package io.realm;

import java.util.Date;

public interface SessionModelRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$code();
    public void realmSet$code(String value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$shortDescription();
    public void realmSet$shortDescription(String value);
    public String realmGet$longDescription();
    public void realmSet$longDescription(String value);
    public String realmGet$imageUrl();
    public void realmSet$imageUrl(String value);
    /**
     * Start and end are separate nullable Dates, and nothing in this interface ties one to the
     * other.
     */
    public Date realmGet$startDateTime();
    public void realmSet$startDateTime(Date value);
    public Date realmGet$endDateTime();
    public void realmSet$endDateTime(Date value);
    public Boolean realmGet$isActive();
    public void realmSet$isActive(Boolean value);
    /**
     * A primitive int count stored on the session itself, so it cannot be null.
     */
    public int realmGet$handoutCount();
    public void realmSet$handoutCount(int value);
}
