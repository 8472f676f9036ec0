/*
 * Callback pair: onBegin gets context, config and result, and onResult gets the result.
 */
package unnamed;

import android.content.Context;

public interface ResultCallback {
    void onBegin(Context context, Config config, CallResult result);

    void onResult(CallResult result);
}
