/*
 * An empty abstract base that declares no state or methods.
 */
package unnamed;

public abstract class BaseClass {
}
