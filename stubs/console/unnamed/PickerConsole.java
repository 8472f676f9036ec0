// Stands in for the phone around the update channel: the package manager's record of the installed app
// (its APK file, version and signer), the system document picker, the "install unknown apps" grant and
// the package installer's status broadcast.
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;

import ir.prisario.pakar.pakarcontroller.AppUpdateResultReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

public final class PickerConsole implements HostConsole.Commands {
    /** The certificate this app and its updates are signed with; a made-up value (no real key here). */
    public static final Signature SIGNER = new Signature("pakar-release-certificate".getBytes());
    public static final String DOCUMENTS = "content://documents.standin/";

    /** The installed app: sourceDir is the APK the aapt2 build makes, version 1 as its manifest says. */
    public PickerConsole() {
        Context app = RuntimeEnvironment.getApplication();
        if (!new File(app.getApplicationInfo().sourceDir).isFile()) {
            app.getApplicationInfo().sourceDir =
                    new File("target/generated-resources/android/resources.apk").getAbsolutePath();
        }
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo =
                signing(SIGNER);
    }

    public static SigningInfo signing(Signature... signers) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(signers);
        return info;
    }

    /**
     * The package manager's parse of a candidate APK. Robolectric parses package, version and manifest
     * for real, but cannot check APK signatures (its v4 lookup fails), so the installed signer is added
     * and the result is registered for the staged path.
     */
    public static void registerCandidate(Context context, File apk, String stagedPath) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        if (info == null) return;
        // Every candidate is thus reported as signed by SIGNER, whatever certificate is actually
        // in the file, while a real package manager reports the APK's own signers.
        info.signingInfo = signing(SIGNER);
        shadowOf(context.getPackageManager()).setPackageArchiveInfo(stagedPath, info);
    }

    static void registerStaged(Context context, File apk) {
        File[] staged = new File(context.getCacheDir(), "peer-upgrades").listFiles();
        for (File item : staged == null ? new File[0] : staged) {
            registerCandidate(context, apk, item.getPath());
        }
    }

    static java.io.Closeable open(File file, boolean write) {
        try {
            return write ? new FileOutputStream(file) : new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean run(HostConsole console, String[] words) throws Exception {
        switch (words[0]) {
            case "pick": {
                // pick <request_code> <path>: the user picks the file at path in the open document picker.
                File file = new File(words[2]).getAbsoluteFile();
                Uri uri = Uri.parse(DOCUMENTS + Uri.encode(file.getPath()));
                Context context = console.activity;
                // Each read of the picked document first lets the package manager parse it for every APK
                // then in staging (an import stages the document before it verifies it).
                ShadowContentResolver resolver = shadowOf(context.getContentResolver());
                resolver.registerInputStreamSupplier(uri, () -> {
                    registerStaged(context, file);
                    return (java.io.InputStream) open(file, false);
                });
                resolver.registerOutputStreamSupplier(uri, () -> (java.io.OutputStream) open(file, true));
                console.activity.onActivityResult(
                        Integer.parseInt(words[1]), Activity.RESULT_OK, new Intent().setData(uri));
                return true;
            }
            case "apk-parse":
                // apk-parse <path>: the package manager's parse of <path> stands for each APK now in staging
                // (for "finish" after "begin" and "write").
                registerStaged(console.activity, new File(words[1]).getAbsoluteFile());
                return true;
            case "pick-cancel":
                // pick-cancel <request_code>: the user backs out of the document picker.
                console.activity.onActivityResult(Integer.parseInt(words[1]), Activity.RESULT_CANCELED, null);
                return true;
            case "install-allow":
                // The user allows this app to install packages in the system settings.
                shadowOf(console.activity.getPackageManager()).setCanRequestPackageInstalls(true);
                return true;
            // The system delivers installer status through the IntentSender given to the session's
            // commit, but here a new AppUpdateResultReceiver gets onReceive directly, with only
            // the session id and status extras.
            case "install-status":
                // install-status <session_id> <status>: the installer's status broadcast for a session.
                new AppUpdateResultReceiver().onReceive(console.activity, new Intent()
                        .putExtra("session_id", Integer.parseInt(words[1]))
                        .putExtra(PackageInstaller.EXTRA_STATUS, Integer.parseInt(words[2])));
                return true;
            default:
                return false;
        }
    }
}
