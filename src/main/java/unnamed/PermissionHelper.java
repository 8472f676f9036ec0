/*
 * Holds one static call that marks a PackageInstaller session as needing no user action; the class
 * has no state.
 */
package unnamed;

import android.content.pm.PackageInstaller;

/** API 31 calls, kept apart so older devices never load them. */
public final class PermissionHelper {
  /** An update of this app's own package may then install without a confirmation screen. */
  public static void configureSession(PackageInstaller.SessionParams parameters) {
    parameters.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
  }
}
