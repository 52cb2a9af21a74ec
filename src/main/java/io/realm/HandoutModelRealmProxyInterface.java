/*
 * Declares the paired realmGet$/realmSet$ accessors of a Realm-managed handout record: its name,
 * file type, link, owning session id, sort position and active flag.
 */
package io.realm;

public interface HandoutModelRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$name();
    public void realmSet$name(String value);
    /**
     * fileTypeID, sessionID and sortOrder are primitive ints and so never null.
     */
    public int realmGet$fileTypeID();
    public void realmSet$fileTypeID(int value);
    public String realmGet$handoutUrl();
    public void realmSet$handoutUrl(String value);
    public int realmGet$sessionID();
    public void realmSet$sessionID(int value);
    public int realmGet$sortOrder();
    public void realmSet$sortOrder(int value);
    public Boolean realmGet$isActive();
    public void realmSet$isActive(Boolean value);
}
