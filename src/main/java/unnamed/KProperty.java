/*
 * Marker for a callable reference to a property, with no added members.
 */
package unnamed;

public interface KProperty extends KCallable {
}
