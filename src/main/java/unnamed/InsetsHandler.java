package unnamed;

/** Type of InsetsListener's handler argument. */
public interface InsetsHandler {
}
