/*
 * Declares the paired realmGet$/realmSet$ accessors of a Realm-managed award record. These cover
 * its descriptive text, the winner's name and image, two visibility flags and an ordering number,
 * so callers can read and update an award through this interface.
 */
package io.realm;

public interface AwardModelRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$shortDescription();
    public void realmSet$shortDescription(String value);
    public String realmGet$longDescription();
    public void realmSet$longDescription(String value);
    public String realmGet$imageUrl();
    public void realmSet$imageUrl(String value);
    public String realmGet$winnerName();
    public void realmSet$winnerName(String value);
    public String realmGet$winnerImageUrl();
    public void realmSet$winnerImageUrl(String value);
    /**
     * Both flags are boxed Booleans and may be null independently of each other.
     */
    public Boolean realmGet$isPublic();
    public void realmSet$isPublic(Boolean value);
    public Boolean realmGet$isActive();
    public void realmSet$isActive(Boolean value);
    /**
     * Primitive int, so a sort position is always present and cannot be null.
     */
    public int realmGet$sortOrder();
    public void realmSet$sortOrder(int value);
}
