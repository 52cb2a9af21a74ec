/*
 * Declares the paired realmGet$/realmSet$ accessors of a Realm-managed navigation entry: a type
 * id, name, value string, image link, active flag and sort position.
 */
package io.realm;

public interface NavigationModelRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    /**
     * typeID is a primitive int and cannot be null, unlike the String value.
     */
    public int realmGet$typeID();
    public void realmSet$typeID(int value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$value();
    public void realmSet$value(String value);
    public String realmGet$imageUrl();
    public void realmSet$imageUrl(String value);
    public Boolean realmGet$isActive();
    public void realmSet$isActive(Boolean value);
    public int realmGet$sortOrder();
    public void realmSet$sortOrder(int value);
}
