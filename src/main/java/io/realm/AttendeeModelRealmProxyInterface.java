/*
 * Declares the paired realmGet$/realmSet$ accessors of a Realm-managed attendee record. Each
 * stored field (id, profile text, descriptions, image link, active flag and access key) has one
 * getter and one setter, so callers can work with the record through this interface alone.
 */
package io.realm;

public interface AttendeeModelRealmProxyInterface {
    /**
     * Primitive int, so unlike every String and Boolean field here it can never hold null.
     */
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$title();
    public void realmSet$title(String value);
    public String realmGet$company();
    public void realmSet$company(String value);
    public String realmGet$email();
    public void realmSet$email(String value);
    public String realmGet$shortDescription();
    public void realmSet$shortDescription(String value);
    public String realmGet$longDescription();
    public void realmSet$longDescription(String value);
    public String realmGet$imageUrl();
    public void realmSet$imageUrl(String value);
    /**
     * Boxed Boolean, so three states are possible: true, false or null.
     */
    public Boolean realmGet$isActive();
    public void realmSet$isActive(Boolean value);
    public String realmGet$accessKey();
    public void realmSet$accessKey(String value);
}
