/*
 * Keeps the Context and Config it was built with. It adds no behaviour beyond what MethodHandler
 * declares.
 */
package unnamed;

import android.content.Context;

public final class DefaultHandler implements MethodHandler {
    public final Context context;
    public final Config params;

    public DefaultHandler(Context context, Config params) {
        this.context = context;
        this.params = params;
    }
}
