/*
 * Declares an empty model class with no fields, methods or Realm mapping.
 */
package evnt.merck.Models;

public class NewsModel {
}
