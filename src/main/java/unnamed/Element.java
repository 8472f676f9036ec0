/*
 * An element is itself a one-entry context, so elements compose through plus.
 */
package unnamed;

/**
 * A context holding only itself, under its key.
 */
public interface Element extends CoroutineContext {
    Key getKey();
}
