/*
 * Exercises the "app-updates" channel, using the app's own installed APK as the update payload. A
 * peer stages an APK through begin, write and finish into the cache's peer-upgrades folder, where
 * each transfer is a file named by its id. The test fakes the package manager's parse of that file
 * to pick the package, version, signer and minSdk that finish checks. Other tests cover reading
 * the installed APK out, installing with the unknown-sources permission and its receipts, document
 * import and export, chunk and size rules, and cleanup of leftover files.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;

import ir.prisario.pakar.pakarcontroller.AppUpdateResultReceiver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdateTest {
  final AppHarness h = new AppHarness();
  final PickerConsole device = new PickerConsole();
  final String pkg = h.activity.getPackageName();
  /**
   * The installed APK serves both as the bytes a peer sends and as the export payload.
   */
  final File apk = new File(h.activity.getApplicationInfo().sourceDir);
  /**
   * Staged transfers land here as <transfer_id>.apk; tests count and age its files directly.
   */
  final File staging = new File(h.activity.getCacheDir(), "peer-upgrades");

  /**
   * Keys and values alternate; an odd count throws ArrayIndexOutOfBoundsException on the last key.
   */
  static Map<String, Object> map(Object... kv) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
    return m;
  }

  /**
   * Waits up to 10 s, so answers produced off the main thread are also seen.
   */
  AppHarness.Reply call(String method, Object... kv) throws Exception {
    return h.call("app-updates", method, map(kv)).await();
  }

  Map<?, ?> ok(String method, Object... kv) throws Exception {
    AppHarness.Reply r = call(method, kv);
    // The server's error message becomes the assertion message, so a failing step shows why it was
    // refused.
    assertEquals(r.message, null, r.code);
    return (Map<?, ?>) r.value;
  }

  void refused(String message, String method, Object... kv) throws Exception {
    AppHarness.Reply r = call(method, kv);
    // Every refusal of this channel shares one code; only the message tells the cases apart.
    assertEquals("upgrade_rejected", r.code);
    assertEquals(message, r.message);
  }

  static String sha(byte[] b) throws Exception {
    StringBuilder s = new StringBuilder();
    // Produces 64 lowercase hex characters; begin refuses the uppercase form.
    for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02x", x));
    return s.toString();
  }

  /** The package manager's parse of the staged candidate. */
  void candidate(String id, String name, long version, Signature signer, int minSdk) {
    PackageInfo info = new PackageInfo();
    info.packageName = name;
    info.setLongVersionCode(version);
    info.signingInfo = PickerConsole.signing(signer);
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.minSdkVersion = minSdk;
    // Keyed by the staged file's path, so it must run after the transfer id is known and before
    // finish parses the file.
    shadowOf(h.activity.getPackageManager()).setPackageArchiveInfo(new File(staging, id + ".apk").getPath(), info);
  }

  /** Begins and writes the installed APK as a peer would send it; answers the transfer id. */
  String stage() throws Exception {
    byte[] data = Files.readAllBytes(apk.toPath());
    String id = (String) ok("begin", "bytes", data.length, "sha256", sha(data)).get("transfer_id");
    // Sends 16384-byte chunks at rising offsets: a 40000-byte APK goes as offsets 0, 16384 and
    // 32768, the last chunk 7232 bytes long.
    for (int at = 0; at < data.length; at += 16384) {
      ok("write", "transfer_id", id, "offset", at, "bytes", Arrays.copyOfRange(data, at, Math.min(data.length, at + 16384)));
    }
    return id;
  }

  @Test
  public void senderSide() throws Exception {
    byte[] data = Files.readAllBytes(apk.toPath());
    Map<?, ?> info = ok("info");
    assertEquals(pkg, info.get("package"));
    // The test app is version 1, so candidates at version 2 count as newer.
    assertEquals(1L, info.get("version_code"));
    assertEquals((long) data.length, info.get("bytes"));
    assertEquals(sha(data), info.get("sha256"));
    // Signers are listed as SHA-256 digests of each signature's bytes.
    assertEquals(Collections.singletonList(sha(PickerConsole.SIGNER.toByteArray())), info.get("signers"));
    assertEquals(Collections.emptyList(), info.get("abis"));
    // Offset 10 with length 100 returns bytes 10 to 109; eof stays false because more data
    // follows.
    Map<?, ?> chunk = ok("read", "sha256", sha(data), "offset", 10, "length", 100);
    assertArrayEquals(Arrays.copyOfRange(data, 10, 110), (byte[]) chunk.get("bytes"));
    assertEquals(false, chunk.get("eof"));
    // A read at the offset equal to the size, with no length given, reports eof true.
    assertEquals(true, ok("read", "sha256", sha(data), "offset", data.length).get("eof"));
    // Reads name the APK by its digest, so a digest that does not match is refused.
    refused("Installed APK identity changed", "read", "sha256", sha(new byte[1]), "offset", 0);
    // A length of 16385, one more than stage's chunk size, is refused.
    refused("Invalid APK read range", "read", "sha256", sha(data), "offset", 0, "length", 16385);
    // Reports the emulated API level, 35; finishRefusals' minSdk 36 exceeds it.
    assertEquals(35, ok("peerInfo").get("sdk"));
  }

  @Test
  public void receiverSide() throws Exception {
    String id = stage();
    // All bytes are written but finish has not run yet, so the state is still receiving.
    assertEquals("receiving", ok("status").get("state"));
    candidate(id, pkg, 2, PickerConsole.SIGNER, 26);
    Map<?, ?> done = ok("finish", "transfer_id", id);
    assertEquals("verified", done.get("state"));
    assertEquals(2L, done.get("version_code"));
    // An abort naming another transfer is refused and leaves this one staged.
    refused("Transfer identity changed", "abort", "transfer_id", "other");
    assertEquals(true, ok("abort", "transfer_id", id).get("aborted"));
    assertEquals("idle", ok("status").get("state"));
    // Abort also deletes the staged file.
    assertEquals(0, staging.list().length);
  }

  @Test
  public void installAndReceipt() throws Exception {
    String id = stage();
    candidate(id, pkg, 2, PickerConsole.SIGNER, 26);
    ok("finish", "transfer_id", id);
    // Without permission to request installs, install stops at permission_required.
    assertEquals("permission_required", ok("install", "transfer_id", id).get("state"));
    // Opens the system's unknown-sources screen, aimed at this package.
    assertEquals(true, ok("permission").get("requested"));
    Intent settings = shadowOf(h.activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:" + pkg, settings.getDataString());
    // Granted here as the user would grant it on that screen.
    shadowOf(h.activity.getPackageManager()).setCanRequestPackageInstalls(true);
    h.controller.pause();
    refused("Android installation requires this app in the foreground", "install", "transfer_id", id);
    h.controller.resume();
    Map<?, ?> install = ok("install", "transfer_id", id);
    // Answers awaiting_android together with the session id that later receipts must match.
    assertEquals("awaiting_android", install.get("state"));
    int session = (Integer) install.get("session_id");
    // The update now runs. A receipt for another session carries no identity, so it is not verified.
    shadowOf(h.activity.getPackageManager()).getInternalMutablePackageInfo(pkg).setLongVersionCode(2);
    receive(session + 1);
    assertTrue(((String) ok("status").get("install_status")).contains("\"running_verified\":false"));
    receive(session);
    // The matching receipt reaches the UI as installResult with the session id and status 0
    // (STATUS_SUCCESS), the same two keys TimeoutTask of kind 0 sends.
    Object[] last = h.invokes.get(h.invokes.size() - 1);
    assertEquals("installResult", last[1]);
    assertEquals(map("session_id", session, "status", 0), last[2]);
    String receipt = (String) ok("status").get("install_status");
    // With the installed version set to 2 above, the stored receipt names the session and reports
    // running_verified true.
    assertTrue(receipt, receipt.contains("\"session_id\":" + session) && receipt.contains("\"running_verified\":true"));
  }

  void receive(int session) {
    // Delivers the installer's broadcast straight to the receiver, then idles so work it posts to
    // the main looper runs.
    new AppUpdateResultReceiver().onReceive(h.activity, new Intent().putExtra("session_id", session)
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
    AppHarness.idle();
  }

  @Test
  public void importExportAndCancel() throws Exception {
    byte[] data = Files.readAllBytes(apk.toPath());
    Uri picked = Uri.parse("content://docs/app.apk");
    // Created first, so staging.list() inside the supplier returns an array rather than null.
    staging.mkdirs();
    // The transfer id is not known in advance, so the parse is faked for every file staged at the
    // moment the picker's stream is opened.
    shadowOf(h.activity.getContentResolver()).registerInputStreamSupplier(picked, () -> {
      for (String name : staging.list()) candidate(name.replace(".apk", ""), pkg, 2, PickerConsole.SIGNER, 26);
      return new ByteArrayInputStream(data);
    });
    // Left unawaited, because import answers only after the picker returns.
    AppHarness.Reply imported = h.call("app-updates", "import", null);
    // While the import picker is open, export is refused.
    refused("Finish the open APK document picker first", "export");
    Intent open = shadowOf(h.activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
    // 3041 is the request code import uses; 3042 below is export's.
    h.activity.onActivityResult(3041, Activity.RESULT_OK, new Intent().setData(picked));
    Map<?, ?> staged = (Map<?, ?>) imported.await().value;
    assertEquals("verified", staged.get("state"));
    assertEquals((long) data.length, staged.get("bytes"));

    ByteArrayOutputStream target = new ByteArrayOutputStream();
    shadowOf(h.activity.getContentResolver()).registerOutputStream(Uri.parse("content://docs/out.apk"), target);
    AppHarness.Reply exported = h.call("app-updates", "export", null);
    // The create-document picker suggests <package>.apk as the title.
    assertEquals(pkg + ".apk", shadowOf(h.activity).getNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE));
    h.activity.onActivityResult(3042, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/out.apk")));
    // Export copies the installed APK byte for byte and answers with its digest.
    assertEquals(sha(data), ((Map<?, ?>) exported.await().value).get("sha256"));
    assertArrayEquals(data, target.toByteArray());

    // A cancelled picker answers the import exactly once, with null.
    AppHarness.Reply cancelled = h.call("app-updates", "import", null);
    h.activity.onActivityResult(3041, Activity.RESULT_CANCELED, null);
    assertEquals(1, cancelled.count);
    assertEquals(null, cancelled.value);
  }

  @Test
  public void chunkRulesAndBounds() throws Exception {
    String digest = sha(new byte[4]);
    // A size of 0, one byte over 128 MiB (134217729), and an uppercase digest are each refused as
    // invalid manifests.
    refused("Invalid APK manifest", "begin", "bytes", 0, "sha256", digest);
    refused("Invalid APK manifest", "begin", "bytes", 128 * 1024 * 1024 + 1, "sha256", digest);
    refused("Invalid APK manifest", "begin", "bytes", 4, "sha256", digest.toUpperCase());
    String id = (String) ok("begin", "bytes", 4, "sha256", digest).get("transfer_id");
    // Only one transfer may be open at a time.
    refused("Finish or abort the existing transfer", "begin", "bytes", 4, "sha256", digest);
    String bad = "Invalid or replayed APK chunk; query status, do not retry blindly";
    // A chunk must start exactly at the bytes received so far; offset 2 before offset 0 is a gap.
    refused(bad, "write", "transfer_id", id, "offset", 2, "bytes", new byte[2]);
    ok("write", "transfer_id", id, "offset", 0, "bytes", new byte[2]);
    // Replaying offset 0 is refused, and so are 3 bytes at offset 2, which would end at 5 of 4.
    refused(bad, "write", "transfer_id", id, "offset", 0, "bytes", new byte[2]);
    refused(bad, "write", "transfer_id", id, "offset", 2, "bytes", new byte[3]);
    // With two of four bytes received, finish refuses.
    refused("Incomplete APK", "finish", "transfer_id", id);
    ok("write", "transfer_id", id, "offset", 2, "bytes", new byte[] {0, 1});
    // The bytes 0,0,0,1 differ from the four zero bytes the digest was taken of; the mismatch
    // drops the transfer, so status is idle.
    refused("APK digest mismatch", "finish", "transfer_id", id);
    assertEquals("idle", ok("status").get("state"));
    // Leftovers of interrupted transfers count against the 128 MiB budget.
    try (RandomAccessFile leftover = new RandomAccessFile(new File(staging, UUID.randomUUID() + ".apk"), "rw")) {
      leftover.setLength(100L * 1024 * 1024);
    }
    // 100 MiB left over plus 29 MiB is 129 MiB, over the budget.
    refused("Interrupted APK cache reaches its 128 MiB budget; clear this app's cache or wait for expiry",
        "begin", "bytes", 29 * 1024 * 1024, "sha256", digest);
    // 100 plus 28 is exactly 128 MiB and is accepted, so reaching the budget is allowed.
    ok("begin", "bytes", 28 * 1024 * 1024, "sha256", digest);
    // A transfer idle for more than ten minutes is dropped by the next call.
    ShadowSystemClock.advanceBy(Duration.ofMinutes(10).plusMillis(1));
    assertEquals("idle", ok("status").get("state"));
  }

  @Test
  public void finishRefusals() throws Exception {
    Signature other = new Signature(new byte[] {1, 2, 3});
    // Each row changes one field of the passing candidate (pkg, 2, SIGNER, 26) and names the
    // refusal that change must cause.
    Object[][] cases = {
        {"other.app", 2L, PickerConsole.SIGNER, 26, "Wrong application package"},
        {pkg, 2L, other, 26, "APK signer differs from installed app"},
        {pkg, 1L, PickerConsole.SIGNER, 26, "APK is not newer than installed app"},
        {pkg, 2L, PickerConsole.SIGNER, 36, "APK requires a newer Android version"}};
    for (Object[] c : cases) {
      // stage() asserts that begin succeeds, so this also shows each refusal closed the previous
      // transfer.
      String id = stage();
      candidate(id, (String) c[0], (Long) c[1], (Signature) c[2], (Integer) c[3]);
      refused((String) c[4], "finish", "transfer_id", id);
      // Each refusal drops the staged APK.
      assertEquals(0, staging.list().length);
    }
  }

  @Test
  public void cleanupAgeAndBatch() throws Exception {
    String active = stage();
    // Files are dated 31 minutes back, older than the fresh file made below.
    long old = System.currentTimeMillis() - 31 * 60 * 1000;
    for (int i = 0; i < 130; i++) {
      File f = new File(staging, UUID.randomUUID() + ".apk");
      f.createNewFile();
      f.setLastModified(old);
    }
    // A fresh UUID-named file and a file not named by a UUID; cleanup keeps both.
    new File(staging, UUID.randomUUID() + ".apk").createNewFile();
    new File(staging, "notes.apk").createNewFile();
    // The active transfer's file is aged as well, yet it is kept and reported as active_preserved.
    new File(staging, active + ".apk").setLastModified(old);
    Map<?, ?> first = ok("cleanup");
    assertEquals(true, first.get("active_preserved"));
    int removed = (Integer) first.get("removed_files");
    // One pass removes at most 128 files here; the second pass removes the rest, 130 in all.
    assertTrue(removed <= 128 && removed >= 125);
    assertEquals(130, removed + (Integer) ok("cleanup").get("removed_files"));
    // What is left is the active transfer, the fresh file and notes.apk.
    assertEquals(3, staging.list().length);
    // An open import picker blocks cleanup.
    h.call("app-updates", "import", null);
    refused("Finish the document operation before cleanup", "cleanup");
  }
}
