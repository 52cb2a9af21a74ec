/*
 * Declares the paired realmGet$/realmSet$ accessors of a Realm-managed notification: a navigation
 * type id, title, body, entry date and active flag.
 */
package io.realm;

import java.util.Date;

public interface NotificationModelRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    /**
     * A primitive int, so it always has a value.
     */
    public int realmGet$navTypeID();
    public void realmSet$navTypeID(int value);
    public String realmGet$title();
    public void realmSet$title(String value);
    public String realmGet$body();
    public void realmSet$body(String value);
    public Date realmGet$enteredDate();
    public void realmSet$enteredDate(Date value);
    public Boolean realmGet$isActive();
    public void realmSet$isActive(Boolean value);
}
