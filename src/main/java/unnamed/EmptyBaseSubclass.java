/*
 * Final subclass of BaseClass that adds no members of its own.
 */
package unnamed;

public final class EmptyBaseSubclass extends BaseClass {
}
