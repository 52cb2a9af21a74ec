/*
 * An empty class with no fields or methods; unlike the other models, it is not a RealmObject.
 */
package evnt.merck.Models;

public class SponsorModel {
}
