/*
 * Declares the paired realmGet$/realmSet$ accessors of a Realm-managed map entry. It holds contact
 * and descriptive text, an image link, a coordinate pair, an active flag and an ordering number,
 * all readable and writable through this interface.
 */
package io.realm;

public interface MapModelRealmProxyInterface {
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
     * lat and lng are boxed Doubles, so either can be null on its own. Code that unboxes them must
     * check both before use.
     */
    public Double realmGet$lat();
    public void realmSet$lat(Double value);
    public Double realmGet$lng();
    public void realmSet$lng(Double value);
    public Boolean realmGet$isActive();
    public void realmSet$isActive(Boolean value);
    public int realmGet$sortOrder();
    public void realmSet$sortOrder(int value);
}
