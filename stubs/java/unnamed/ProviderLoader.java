// Stands in for the device vendor's window-layout extension loader. This host has no vendor extension.
package unnamed;

import java.util.function.Supplier;

public final class ProviderLoader implements Supplier<WindowBackend> {
    public static final ProviderLoader INSTANCE = new ProviderLoader();

    /** Null: no vendor backend, so callers take the ProviderCache path. */
    @Override
    public WindowBackend get() {
        return null;
    }
}
