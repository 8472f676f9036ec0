/*
 * Abstract subclass of Equality that adds no members and only inherits.
 */
package unnamed;

public abstract class EqualitySubclass extends Equality {
}
