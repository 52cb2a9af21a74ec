/*
 * Declares the paired realmGet$/realmSet$ accessors that a Realm-managed activity record exposes
 * for each stored field. Callers holding the object through this interface can read or write its
 * id, contact text, descriptions, image link and active flag without the concrete class.
 */
package io.realm;

public interface ActivityModelRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$title();
    public void realmSet$title(String value);
    public String realmGet$company();
    public void realmSet$company(String value);
    public String realmGet$phone();
    public void realmSet$phone(String value);
    public String realmGet$email();
    public void realmSet$email(String value);
    public String realmGet$shortDescription();
    public void realmSet$shortDescription(String value);
    public String realmGet$longDescription();
    public void realmSet$longDescription(String value);
    public String realmGet$imageUrl();
    public void realmSet$imageUrl(String value);
    /**
     * Boxed Boolean, so this flag can be null, unlike the primitive int id.
     */
    public Boolean realmGet$isActive();
    public void realmSet$isActive(Boolean value);
}
