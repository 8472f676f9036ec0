// Stands in for the device vendor's window-extension version query. This host has no extension.
package unnamed;

public final class ExtensionVersions {
    /** The device's extension version, or null when there is none. */
    public static Version currentVersion() {
        return null;
    }
}
