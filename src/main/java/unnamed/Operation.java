/*
 * One fold step that combines an accumulated value with one context element.
 */
package unnamed;

public interface Operation {
    Object apply(Object accumulated, Element element);
}
