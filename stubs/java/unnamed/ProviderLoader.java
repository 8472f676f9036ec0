// Stands in for the device vendor's window-layout extension loader. This host has no vendor extension.
package unnamed;

import java.util.function.Supplier;

public final class ProviderLoader implements Supplier<ContextProbe> {
    public static final ProviderLoader INSTANCE = new ProviderLoader();

    /** Null: no vendor provider, so callers take the ProviderCache path. */
    @Override
    public ContextProbe get() {
        return null;
    }
}
