/*
 * Declares the paired realmGet$/realmSet$ accessors of a Realm-managed speaker record. It covers
 * profile text, descriptions, image link, active flag, phone, email and a sort position, so
 * callers can read and update a speaker through this interface.
 */
package io.realm;

public interface SpeakerModelRealmProxyInterface {
    /**
     * id and sortOrder are the only primitive fields here; every other getter can return null.
     */
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$title();
    public void realmSet$title(String value);
    public String realmGet$company();
    public void realmSet$company(String value);
    public String realmGet$shortDescription();
    public void realmSet$shortDescription(String value);
    public String realmGet$longDescription();
    public void realmSet$longDescription(String value);
    public String realmGet$imageUrl();
    public void realmSet$imageUrl(String value);
    public Boolean realmGet$isActive();
    public void realmSet$isActive(Boolean value);
    public String realmGet$phone();
    public void realmSet$phone(String value);
    public String realmGet$email();
    public void realmSet$email(String value);
    public int realmGet$sortOrder();
    public void realmSet$sortOrder(int value);
}
