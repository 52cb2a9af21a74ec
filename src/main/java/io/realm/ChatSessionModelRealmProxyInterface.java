/*
 * Declares the paired realmGet$/realmSet$ accessors of a Realm-managed chat session between two
 * parties. Each side, to and from, has an int id plus name, company, title and image link strings,
 * and the session also carries an entry date and an active flag.
 */
package io.realm;

import java.util.Date;

public interface ChatSessionModelRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    /**
     * The to side's id is a primitive int, while its descriptive fields are nullable Strings.
     */
    public int realmGet$to();
    public void realmSet$to(int value);
    public String realmGet$toName();
    public void realmSet$toName(String value);
    public String realmGet$toCompany();
    public void realmSet$toCompany(String value);
    public String realmGet$toTitle();
    public void realmSet$toTitle(String value);
    public String realmGet$toImageUrl();
    public void realmSet$toImageUrl(String value);
    /**
     * The from block mirrors the to block field for field, so a change to one side's fields
     * usually needs the matching change on the other.
     */
    public int realmGet$from();
    public void realmSet$from(int value);
    public String realmGet$fromName();
    public void realmSet$fromName(String value);
    public String realmGet$fromCompany();
    public void realmSet$fromCompany(String value);
    public String realmGet$fromTitle();
    public void realmSet$fromTitle(String value);
    public String realmGet$fromImageUrl();
    public void realmSet$fromImageUrl(String value);
    public Date realmGet$enteredDate();
    public void realmSet$enteredDate(Date value);
    public Boolean realmGet$isActive();
    public void realmSet$isActive(Boolean value);
}
