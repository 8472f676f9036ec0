/*
 * Builds a MethodHandler from a Context and a Config, and building may throw.
 */
package unnamed;

import android.content.Context;

public interface Factory {
    MethodHandler createHandler(Context context, Config params) throws Exception;
}
