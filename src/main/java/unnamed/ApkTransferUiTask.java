/*
 * Main-thread runnable that, for kind 0, sends the user to the system screen for allowing this app
 * to install packages.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Work posted to the UI thread. Kind 0 opens the settings screen where the user lets this app
 * install packages.
 */
public final class ApkTransferUiTask implements Runnable {
  public final ApkTransferController host;
  public final int kind;

  public ApkTransferUiTask(ApkTransferController host, int kind) {
    this.host = host;
    this.kind = kind;
  }

  @Override
  public final void run() {
    // Once the controller is retired, a task posted earlier launches nothing.
    if (kind == 0 && !host.retired) {
      try {
        // The package URI opens this app's own entry, and a failed launch is swallowed.
        host.activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + host.activity.getPackageName())));
      } catch (Exception ignored) {
      }
    }
  }
}
