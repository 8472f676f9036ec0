/*
 * Marker type for callable references, and it declares no methods.
 */
package unnamed;

public interface KCallable {
}
