package unnamed;

/**
 * What a Factory builds.
 */
public interface MethodHandler {
}
