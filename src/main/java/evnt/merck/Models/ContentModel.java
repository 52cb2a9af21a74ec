/*
 * Declares an empty class with no fields and no methods.
 */
package evnt.merck.Models;

public class ContentModel {

}
