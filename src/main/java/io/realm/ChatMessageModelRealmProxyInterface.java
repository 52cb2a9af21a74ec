/*
 * Declares the paired realmGet$/realmSet$ accessors of a Realm-managed chat message. Alongside the
 * text, image link, entry date and active flag, it keeps its own id, session id, sender and status
 * as plain ints.
 */
package io.realm;

import java.util.Date;

public interface ChatMessageModelRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    /**
     * These four int fields cannot be null, unlike the Date, String and Boolean ones.
     */
    public int realmGet$chatSessionID();
    public void realmSet$chatSessionID(int value);
    public int realmGet$from();
    public void realmSet$from(int value);
    public String realmGet$message();
    public void realmSet$message(String value);
    public int realmGet$statusID();
    public void realmSet$statusID(int value);
    public Date realmGet$enteredDate();
    public void realmSet$enteredDate(Date value);
    public String realmGet$imageUrl();
    public void realmSet$imageUrl(String value);
    public Boolean realmGet$isActive();
    public void realmSet$isActive(Boolean value);
}
