/*
 * Declares the paired realmGet$/realmSet$ accessors of a Realm-managed photo record. It stores
 * descriptive text, an entry date, a sort position, an active flag and two image links, one
 * full-size and one thumbnail.
 */
package io.realm;

import java.util.Date;

public interface PhotoModelRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$shortDescription();
    public void realmSet$shortDescription(String value);
    public String realmGet$longDescription();
    public void realmSet$longDescription(String value);
    public Date realmGet$enteredDate();
    public void realmSet$enteredDate(Date value);
    public int realmGet$sortOrder();
    public void realmSet$sortOrder(int value);
    public Boolean realmGet$isActive();
    public void realmSet$isActive(Boolean value);
    public String realmGet$imageUrl();
    public void realmSet$imageUrl(String value);
    /**
     * A separate field from imageUrl, so the two links are set and read independently.
     */
    public String realmGet$thumbnailUrl();
    public void realmSet$thumbnailUrl(String value);
}
