/*
 * Unchecked exception for a lookup that failed, with constructors for a built message, a plain
 * message, a cause, or both.
 */
package unnamed;

public final class ResourceNotFoundException extends RuntimeException {
  public ResourceNotFoundException(String identifier, String[] searchedPaths, String[] foundPaths) {
    // For example, identifier "x", searched {"a","b"} and found {"c"} give: Could not find 'x'.
    // Looked for: [a, b], but only found: [c].
    super(
        "Could not find '"
            + identifier
            + "'. Looked for: "
            + java.util.Arrays.toString(searchedPaths)
            + ", but only found: "
            + java.util.Arrays.toString(foundPaths)
            + ".");
  }

  public ResourceNotFoundException() {}

  public ResourceNotFoundException(String message) {
    super(message);
  }

  public ResourceNotFoundException(String message, Throwable cause) {
    super(message, cause);
  }

  public ResourceNotFoundException(Throwable cause) {
    super(cause);
  }
}
