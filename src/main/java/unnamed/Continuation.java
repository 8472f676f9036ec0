/*
 * Something that can be resumed with a result. resumeWith returns an outcome object.
 */
package unnamed;

public interface Continuation {
    Object resumeWith(Object result);
}
