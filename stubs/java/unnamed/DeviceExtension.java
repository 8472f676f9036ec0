// Stands in for the device vendor's window extension. This host has no vendor library to validate.
package unnamed;

import android.content.Context;

public final class DeviceExtension {
    public final Context context;

    public DeviceExtension(Context context) {
        this.context = context;
    }

    public boolean isValid() {
        return false;
    }
}
