/*
 * Serves an app-update protocol over a message channel. It describes the installed APK and streams
 * it out in bounded chunks, and it receives a peer's APK into a private cache file, verifies it
 * and hands it to the platform package installer. An inbound transfer goes through beginTransfer,
 * then writeChunk calls in strict byte order, then verifyStagedApk, then commitInstall. Each step
 * after the first names the transfer by its id through requireStaged. The shared state is the
 * single staged transfer, the cached manifest of the installed APK and the "peer-upgrades"
 * preferences; transferStatus reports either the active transfer or, when none exists, the last
 * stored install receipt.
 */
package unnamed;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.SystemClock;

import ir.prisario.pakar.pakarcontroller.AppUpdateResultReceiver;
import ir.prisario.pakar.pakarcontroller.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApkTransferController {
  /**
   * Static handle to the channel of the most recently constructed controller; each construction
   * overwrites it.
   */
  public static MessageChannel instance;
  public final Activity activity;
  public final MessageChannel channel;
  public final ExecutorService executor = Executors.newSingleThreadExecutor();
  public final AtomicInteger pendingTasks = new AtomicInteger();
  public final File stagingDir;
  public final int importRequestCode = 3041;
  /**
   * Request code for the export picker, 3042.
   */
  public final int exportRequestCode = importRequestCode + 1;
  /**
   * Upper bound of 128 MiB. It limits one incoming APK, the installed APK that can be exported,
   * and the total of leftover staged files.
   */
  public final long maxApkBytes = 128L * 1024 * 1024;
  /**
   * Largest chunk, 16 KiB, for both writeChunk input and readInstalledChunk output; it is also
   * advertised to peers as chunk_bytes.
   */
  public final int chunkBytes = 16 * 1024;
  /**
   * The one inbound transfer at a time, or null when idle; beginTransfer refuses to start while it
   * is set.
   */
  public volatile StagedTransfer staged;
  /**
   * commitInstall checks this and foreground both before starting and again just before committing
   * the session; an install is refused unless foreground is true and retired is false.
   */
  public volatile boolean retired;
  public volatile boolean foreground;
  /**
   * While non-null, cleanStaging refuses to run, and beginTransfer refuses unless access is
   * granted.
   */
  public MethodResult picker;
  /**
   * Pairs a key built from the installed APK's path, size and modification time with the manifest
   * map computed for that key.
   */
  public KeyValue cachedManifest;

  public ApkTransferController(MainActivity activity, BinaryMessenger host) {
    this.activity = activity;
    channel = new MessageChannel(host, "ir.prisario.pakar/app-updates", 1);
    // Staging lives in the app's cache directory; cleanStaging checks that its canonical parent is
    // still that cache directory.
    this.stagingDir = new File(activity.getCacheDir(), "peer-upgrades");
    instance = channel;
    // The handler is given this controller, so incoming calls reach the methods below.
    channel.setMethodCallHandler(new PakarMethodHandler(0, this));
  }

  /**
   * Deletes the staged file before dropping the reference, so an aborted or failed transfer does
   * not keep its partial file; a file whose delete fails is left for cleanStaging once it is older
   * than 30 minutes.
   */
  public final void clearStagedTransfer() {
    StagedTransfer transfer = staged;
    if (transfer != null) {
      transfer.file.delete();
    }
    staged = null;
  }

  /**
   * Builds the installed app's self-description sent to peers: identity, size, SHA-256, signer
   * hashes, native ABIs and SDK levels. Hashing the whole APK is costly, so the result is reused
   * while the cache key stays unchanged.
   */
  public final Map<String, Object> describeInstalledApk() throws IOException, NoSuchAlgorithmException {
    File file = installedApkFile();
    // An update that replaces the file changes its length or modification time, so the key differs
    // and the manifest is rebuilt.
    String key = file.getPath() + ':' + file.length() + ':' + file.lastModified();
    if (cachedManifest != null && Equality.areEqual(cachedManifest.key, key)) {
      return (Map<String, Object>) cachedManifest.value;
    }
    PackageInfo info = packageInfoOf(null);
    Map<String, Object> value = MapUtils.mapOf(new KeyValue("package", activity.getPackageName()),
        new KeyValue("version_code", versionCodeOf(info)),
        new KeyValue("version_name", info.versionName == null ? "" : info.versionName),
        new KeyValue("bytes", file.length()), new KeyValue("sha256", sha256Hex(file)),
        new KeyValue("signers", signerHashes(info)), new KeyValue("chunk_bytes", chunkBytes),
        new KeyValue("abis", ImmutableLists.toList(collectNativeAbis(file))),
        new KeyValue("device_abis", Arrays.asList(Build.SUPPORTED_ABIS)),
        new KeyValue("minimum_sdk", activity.getApplicationInfo().minSdkVersion),
        new KeyValue("sdk", Build.VERSION.SDK_INT));
    cachedManifest = new KeyValue(key, value);
    return value;
  }

  /**
   * Streams the file through SHA-256 in 64 KiB reads, so memory use does not grow with APK size,
   * then joins the digest bytes as text. verifyStagedApk compares this text by exact string
   * equality with the manifest digest, which beginTransfer restricted to 64 lowercase hex
   * characters.
   */
  public static String sha256Hex(File file) throws IOException, NoSuchAlgorithmException {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[64 * 1024];
      int count;
      while ((count = input.read(buffer)) >= 0) {
        digest.update(buffer, 0, count);
      }
    }
    return ImmutableLists.joinToString(digest.digest(), "", new HexFormatter(0), 30);
  }

  /**
   * Reads an integer field from a decoded message map. An absent key gives the fallback. A present
   * value that is neither Integer nor Long, such as a Double or a String, raises
   * IllegalArgumentException instead of being coerced. Callers pass -1 as the fallback where a
   * missing value must then fail a range check.
   */
  public static long longOrDefault(Map<?, ?> map, String key, long fallback) {
    Object value = map.get(key);
    if (value == null) {
      return fallback;
    }
    if (!(value instanceof Integer) && !(value instanceof Long)) {
      throw new IllegalArgumentException("Expected an integer ".concat(key));
    }
    return ((Number) value).longValue();
  }

  /**
   * Returns the SHA-256 text of each signing certificate, taken from signatures before API 28 and
   * from the APK content signers on 28 and later. A package with no signer information is
   * rejected, so later equality checks never compare two empty lists.
   */
  public static List<String> signerHashes(PackageInfo info)
      throws IOException, NoSuchAlgorithmException {
    Signature[] signatures =
        Build.VERSION.SDK_INT < 28
            ? info.signatures
            : info.signingInfo != null
                ? info.signingInfo.getApkContentsSigners()
                : null;
    ArrayList<String> values = new ArrayList<>(signatures == null ? 0 : signatures.length);
    for (Signature signature : signatures != null ? signatures : new Signature[0]) {
      values.add(ImmutableLists.joinToString(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()),
          "", new HexFormatter(1), 30));
    }
    List<String> unique = ImmutableLists.toList(values);
    if (unique.isEmpty()) {
      throw new IllegalArgumentException("Package has no verified signer");
    }
    return unique;
  }

  /**
   * Lists the ABI directory names that hold .so files, in first-seen order; for example,
   * lib/arm64-v8a/libx.so contributes arm64-v8a. It rejects archives with more than 20000 entries,
   * any entry of unknown size (getSize -1), or declared uncompressed sizes that sum past 512 MiB.
   */
  public static LinkedHashSet<String> collectNativeAbis(File file) throws IOException {
    LinkedHashSet<String> abis = new LinkedHashSet<>();
    try (ZipFile archive = new ZipFile(file)) {
      Enumeration<? extends ZipEntry> entries = archive.entries();
      int checked = 0;
      long inflated = 0;
      for (ZipEntry entry : SequenceHelper.asIterable(new EnumerationIterator(entries))) {
        // The size test subtracts before comparing, so the running total cannot overflow: with 500
        // MiB already counted, any entry over 12 MiB fails.
        if (++checked > 20_000 || entry.getSize() < 0 || entry.getSize() > 512L * 1024 * 1024 - inflated) {
          throw new IllegalArgumentException("Invalid or oversized APK archive");
        }
        inflated += entry.getSize();
        if (entry.getName().startsWith("lib/") && entry.getName().endsWith(".so")) {
          List<String> parts = StringSplitter.split(entry.getName(), new char[]{'/'});
          abis.add(1 < parts.size() ? parts.get(1) : "");
        }
      }
    }
    return abis;
  }

  /**
   * Returns the full long version code on API 28 and later and the int code before that; every
   * version comparison here goes through it.
   */
  public static long versionCodeOf(PackageInfo info) {
    return Build.VERSION.SDK_INT < 28 ? info.versionCode : info.getLongVersionCode();
  }

  /**
   * Starts a new inbound transfer from a peer's manifest. It checks the declared size (1 byte to
   * 128 MiB) and digest format, then free space and the leftover-file budget, and finally creates
   * an empty, randomly named file. The returned status carries the transfer_id that later calls
   * must echo.
   */
  public final Map<String, Object> beginTransfer(Map<?, ?> manifest, boolean accessGranted)
      throws IOException, NoSuchAlgorithmException, JSONException {
    if (picker != null && !accessGranted) {
      throw new IllegalArgumentException("Finish the open APK document picker first");
    }
    if (staged != null) {
      throw new IllegalArgumentException("Finish or abort the existing transfer");
    }
    long bytes = longOrDefault(manifest, "bytes", -1);
    Object digest = manifest.get("sha256");
    String sha256 = digest instanceof String ? (String) digest : "";
    if (bytes < 1 || bytes > maxApkBytes || !sha256.matches("[a-f0-9]{64}")) {
      throw new IllegalArgumentException("Invalid APK manifest");
    }
    // Requires room for the staged copy, the installer's own copy and 64 MiB of slack; for
    // example, a 50 MiB APK needs 164 MiB usable.
    if (activity.getCacheDir().getUsableSpace() < 2 * bytes + 64L * 1024 * 1024) {
      throw new IllegalArgumentException("Insufficient space for APK and Android installation");
    }
    long stagedBytes = 0;
    if (!stagingDir.exists() && !stagingDir.mkdirs()) {
      throw new IllegalArgumentException("Cannot create private staging");
    }
    // Only files named like a UUID plus .apk count toward the budget; other files in the directory
    // are ignored.
    File[] items = stagingDir.listFiles();
    if (items != null) {
      for (File item : items) {
        if (Pattern.compile("[a-f0-9-]{36}\\.apk").matcher(item.getName()).matches()) {
          stagedBytes += item.length();
        }
      }
    }
    // Example: 100 MiB of interrupted transfers plus a 40 MiB new APK is 140 MiB, which is over
    // the 128 MiB limit, so the caller must clean up first.
    if (stagedBytes + bytes > maxApkBytes) {
      throw new IllegalArgumentException(
          "Interrupted APK cache reaches its 128 MiB budget; clear this app's cache or wait for expiry");
    }
    String id = UUID.randomUUID().toString();
    File file = new File(stagingDir, id + ".apk");
    // createNewFile fails if the name already exists, so a colliding id never reuses an old file.
    if (!file.createNewFile()) {
      throw new IllegalArgumentException("Cannot create private transfer");
    }
    // The transfer starts with 0 bytes received, unverified, with the current elapsed time as its
    // last activity.
    staged = new StagedTransfer(id, file, bytes, sha256, 0L, false, SystemClock.elapsedRealtime());
    return transferStatus();
  }

  /**
   * Deletes leftover staged APKs older than 30 minutes and reports counts. It first confirms that
   * the canonical staging directory is still the cache child named peer-upgrades. It then examines
   * at most the first 128 entries listed, so a large backlog needs repeated calls.
   */
  public final Map<String, Object> cleanStaging() throws IOException {
    if (picker != null) {
      throw new IllegalStateException("Finish the document operation before cleanup");
    }
    File root = stagingDir.getCanonicalFile();
    if (!Equality.areEqual(root.getParentFile(), activity.getCacheDir().getCanonicalFile())
        || !Equality.areEqual(root.getName(), "peer-upgrades")) {
      throw new IllegalArgumentException("Private staging owner mismatch");
    }
    long now = System.currentTimeMillis();
    File[] files = stagingDir.listFiles();
    int batch = 128;
    if (files == null) {
      files = new File[0];
    }
    List<File> limited =
        batch >= files.length ? Arrays.asList(files) : Arrays.asList(Arrays.copyOfRange(files, 0, batch));
    int removedFiles = 0;
    long removedBytes = 0;
    int failures = 0;
    for (File item : limited) {
      // Skips anything that is not a UUID-named regular file directly in the canonical root,
      // anything whose canonical path differs from its plain path under the root, the active
      // staged file, and files modified within the last 30 minutes.
      if (!Pattern.compile("[a-f0-9-]{36}\\.apk").matcher(item.getName()).matches()
          || !item.isFile()
          || !Equality.areEqual(item.getCanonicalFile().getParentFile(), root)
          || !item.getCanonicalFile().equals(new File(root, item.getName()).getAbsoluteFile())
          || (staged != null && item.equals(staged.file))
          || now - item.lastModified() <= 30 * 60 * 1000) {
        continue;
      }
      long bytes = item.length();
      // Caps the bytes removed per call at 128 MiB. Subtracting first keeps the sum from
      // overflowing, and a file that would pass the cap is left for a later call.
      if (bytes < 0 || bytes > maxApkBytes - removedBytes) {
        continue;
      }
      // A failed delete is counted, not thrown, so one stuck file does not stop the batch.
      if (item.delete()) {
        removedFiles++;
        removedBytes += bytes;
      } else {
        failures++;
      }
    }
    return MapUtils.mapOf(new KeyValue("removed_files", removedFiles),
        new KeyValue("removed_bytes", removedBytes),
        new KeyValue("failed_files", failures),
        new KeyValue("active_preserved", staged != null));
  }

  /**
   * Checks a fully received staged APK before install: exact size, digest, package name, a signer
   * list equal to the installed app's, a strictly higher version code, the minimum SDK, and, when
   * it has native code, at least one ABI this device supports. On success it marks the transfer
   * verified and returns its status merged with the candidate's package identity.
   */
  public final LinkedHashMap<String, Object> verifyStagedApk(Map<?, ?> reference)
      throws IOException, NoSuchAlgorithmException, JSONException {
    StagedTransfer transfer = requireStaged(reference);
    File file = transfer.file;
    // This check runs before the try, so an incomplete file is reported without discarding the
    // transfer and the peer can still send the rest.
    if (transfer.received != transfer.bytes || file.length() != transfer.bytes) {
      throw new IllegalArgumentException("Incomplete APK");
    }
    try {
      if (!sha256Hex(file).equals(transfer.sha256)) {
        throw new IllegalArgumentException("APK digest mismatch");
      }
      PackageInfo candidate = packageInfoOf(file.getPath());
      PackageInfo installed = packageInfoOf(null);
      if (!activity.getPackageName().equals(candidate.packageName)) {
        throw new IllegalArgumentException("Wrong application package");
      }
      // List equality is order-sensitive, so both sides must list the same signers in the same
      // order.
      if (!signerHashes(candidate).equals(signerHashes(installed))) {
        throw new IllegalArgumentException("APK signer differs from installed app");
      }
      if (versionCodeOf(candidate) <= versionCodeOf(installed)) {
        throw new IllegalArgumentException("APK is not newer than installed app");
      }
      ApplicationInfo applicationInfo = candidate.applicationInfo;
      if (applicationInfo == null) {
        throw new IllegalStateException("APK missing application manifest");
      }
      if (applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) {
        throw new IllegalArgumentException("APK requires a newer Android version");
      }
      Set<String> abis = collectNativeAbis(file);
      if (!abis.isEmpty()) {
        boolean supported = false;
        for (String abi : Build.SUPPORTED_ABIS) {
          if (abis.contains(abi)) {
            supported = true;
            break;
          }
        }
        if (!supported) {
          throw new IllegalArgumentException("APK does not support this CPU");
        }
      }
      transfer.verified = true;
      Map<String, Object> status = transferStatus();
      Map<String, Object> identity = MapUtils.mapOf(new KeyValue("package", candidate.packageName),
          new KeyValue("version_code", versionCodeOf(candidate)),
          new KeyValue("version_name", candidate.versionName == null ? "" : candidate.versionName));
      LinkedHashMap<String, Object> merged = new LinkedHashMap<>(status);
      merged.putAll(identity);
      return merged;
    } catch (Exception failure) {
      clearStagedTransfer();
      throw failure;
    }
  }

  /**
   * Loads package info with signing data: the installed app's own entry when path is null,
   * otherwise the archive at that path. A missing installed package is rethrown unchecked. A null
   * result, which getPackageArchiveInfo gives for an unreadable archive, becomes
   * IllegalStateException.
   */
  public final PackageInfo packageInfoOf(String path) {
    int flags =
        Build.VERSION.SDK_INT < 28
            ? PackageManager.GET_SIGNATURES
            : PackageManager.GET_SIGNING_CERTIFICATES;
    PackageInfo info;
    try {
      info =
          path == null
              ? activity.getPackageManager().getPackageInfo(activity.getPackageName(), flags)
              : activity.getPackageManager().getPackageArchiveInfo(path, flags);
    } catch (PackageManager.NameNotFoundException failure) {
      throw sneakyThrow(failure);
    }
    if (info == null) {
      throw new IllegalStateException("Invalid APK");
    }
    return info;
  }

  /**
   * Hands a verified staged APK to PackageInstaller. It re-runs verifyStagedApk first, since the
   * file could change after the earlier check. If the app may not request installs, it returns a
   * permission_required status and keeps the transfer. Otherwise it copies the file into a new
   * session, records the expected result in preferences and commits; the returned state is
   * awaiting_android.
   */
  public final Map<String, Object> commitInstall(Map<?, ?> reference)
      throws IOException, NoSuchAlgorithmException, JSONException {
    if (!foreground || retired) {
      throw new IllegalStateException("Android installation requires this app in the foreground");
    }
    StagedTransfer transfer = requireStaged(reference);
    if (!transfer.verified) {
      throw new IllegalArgumentException("APK has not been verified");
    }
    verifyStagedApk(reference);
    if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
      Map<String, Object> status = transferStatus();
      Map<String, Object> permissionState = Collections.singletonMap("state", "permission_required");
      Map<String, Object> merged =
          new LinkedHashMap<>(status);
      merged.putAll(permissionState);
      return merged;
    }
    PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
    PackageInstaller.SessionParams parameters =
        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    parameters.setAppPackageName(activity.getPackageName());
    parameters.setSize(transfer.bytes);
    if (Build.VERSION.SDK_INT >= 31) {
      PermissionHelper.configureSession(parameters);
    }
    // From here on, any failure abandons the session so no half-written session remains, while the
    // staged transfer is kept so the install can be tried again.
    int sessionId = installer.createSession(parameters);
    try {
      try (PackageInstaller.Session session = installer.openSession(sessionId)) {
        try (OutputStream output = session.openWrite("base.apk", 0, transfer.bytes)) {
          try (InputStream input = new FileInputStream(transfer.file)) {
            StreamHelper.copyTo(input, output);
          }
          // fsync makes the written bytes durable before the session is committed.
          session.fsync(output);
        }
        Intent intent = new Intent(activity, AppUpdateResultReceiver.class)
                .putExtra("session_id", sessionId);
        // Using the session id as the request code gives each session its own PendingIntent; on
        // API 31 and later it is mutable so the installer can add its status extras to the intent.
        PendingIntent status =
            PendingIntent.getBroadcast(
                activity,
                sessionId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT < 31 ? 0 : PendingIntent.FLAG_MUTABLE));
        JSONObject expected =
            new JSONObject()
                .put("session_id", sessionId)
                .put("sha256", transfer.sha256)
                .put("version_code", versionCodeOf(packageInfoOf(transfer.file.getPath())));
        // Saved with commit(), which writes synchronously before Android is asked to install.
        // Removing the old receipt stops transferStatus from reporting a previous install's
        // outcome for this one.
        boolean stored =
            activity
                .getSharedPreferences("peer-upgrades", Context.MODE_PRIVATE)
                .edit()
                .putString("expected", expected.toString())
                .remove("receipt")
                .commit();
        if (!stored) {
          throw new IllegalArgumentException("Cannot persist installation identity");
        }
        // Copying can take a while, so foreground state is checked again right before the session
        // is committed.
        if (!foreground || retired) {
          throw new IllegalStateException("Installation request retired before Android commit");
        }
        session.commit(status.getIntentSender());
      }
    } catch (Exception failure) {
      installer.abandonSession(sessionId);
      throw failure;
    }
    // Once committed, the staged copy is no longer needed, because the session holds its own
    // written bytes.
    clearStagedTransfer();
    return MapUtils.mapOf(new KeyValue("state", "awaiting_android"), new KeyValue("session_id", sessionId));
  }

  /**
   * Returns the installed base APK for export. Split installs are refused because the base file
   * alone would not hold the whole app, and the file must be 1 byte to 128 MiB.
   */
  public final File installedApkFile() {
    if (activity.getApplicationInfo().splitSourceDirs != null
        && activity.getApplicationInfo().splitSourceDirs.length != 0) {
      throw new IllegalArgumentException("Split installs cannot be exported as one APK");
    }
    File apk = new File(activity.getApplicationInfo().sourceDir);
    if (apk.length() < 1 || apk.length() > maxApkBytes) {
      throw new IllegalArgumentException("APK exceeds transfer bound");
    }
    return apk;
  }

  /**
   * Reports the app version and build, device model, manufacturer, primary ABI, Android release,
   * SDK level and total RAM in MiB (totalMem divided by 1048576).
   */
  public final Map<String, Object> deviceInfo() throws PackageManager.NameNotFoundException {
    PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
    ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
    ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
    return MapUtils.mapOf(new KeyValue("version", info.versionName == null ? "" : info.versionName),
        new KeyValue("build", versionCodeOf(info)), new KeyValue("model", Build.MODEL),
        new KeyValue("manufacturer", Build.MANUFACTURER),
        new KeyValue("architecture", Build.SUPPORTED_ABIS.length == 0 ? "" : Build.SUPPORTED_ABIS[0]),
        new KeyValue("os_version", Build.VERSION.RELEASE), new KeyValue("sdk", Build.VERSION.SDK_INT),
        new KeyValue("memory_mb", memory.totalMem / (1024 * 1024)));
  }

  /**
   * Serves one chunk of the installed APK to a peer. The request must repeat the SHA-256 from
   * describeInstalledApk, so chunks from two different installed versions cannot be mixed.
   */
  public final Map<String, Object> readInstalledChunk(Map<?, ?> request)
      throws IOException, NoSuchAlgorithmException {
    File file = installedApkFile();
    long offset = longOrDefault(request, "offset", -1);
    if (!Equality.areEqual(request.get("sha256"), describeInstalledApk().get("sha256"))) {
      throw new IllegalArgumentException("Installed APK identity changed");
    }
    long length = longOrDefault(request, "length", chunkBytes);
    // offset may equal the file length; that read returns an empty chunk with eof true.
    if (offset < 0 || offset > file.length() || length < 1 || length > chunkBytes) {
      throw new IllegalArgumentException("Invalid APK read range");
    }
    // Reads at most up to the end of the file: for a 40000-byte APK, offset 32768 and length 16384
    // give 7232 bytes and eof true.
    byte[] bytes = new byte[(int) Math.min((int) length, file.length() - offset)];
    try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
      raf.seek(offset);
      raf.readFully(bytes);
    }
    return MapUtils.mapOf(new KeyValue("offset", offset), new KeyValue("bytes", bytes),
        new KeyValue("eof", offset + bytes.length == file.length()));
  }

  /**
   * Returns the active transfer only if the caller's transfer_id matches it, and refreshes
   * lastActivity so the transfer counts as recently used.
   */
  public final StagedTransfer requireStaged(Map<?, ?> reference) {
    StagedTransfer transfer = staged;
    if (transfer == null) {
      throw new IllegalStateException("No staged APK");
    }
    if (!Equality.areEqual(reference.get("transfer_id"), transfer.transferId)) {
      throw new IllegalArgumentException("Transfer identity changed");
    }
    transfer.lastActivity = SystemClock.elapsedRealtime();
    return transfer;
  }

  /**
   * With an active transfer, reports its progress, its verification state and whether installs are
   * currently permitted. Otherwise it reports idle together with the stored install receipt.
   */
  public final Map<String, Object> transferStatus()
      throws IOException, NoSuchAlgorithmException, JSONException {
    StagedTransfer transfer = staged;
    Map<String, Object> base = transfer == null ? null : MapUtils.mapOf(new KeyValue("state", transfer.verified ? "verified" : "receiving"),
        new KeyValue("transfer_id", transfer.transferId), new KeyValue("bytes", transfer.bytes), new KeyValue("received", transfer.received),
        new KeyValue("sha256", transfer.sha256), new KeyValue("install_permission", Build.VERSION.SDK_INT < 26 || activity.getPackageManager().canRequestPackageInstalls()));
    if (base != null) return base;
    String value = activity.getSharedPreferences("peer-upgrades", Context.MODE_PRIVATE).getString("receipt", "");
    String storedReceipt = value == null ? "" : value;
    JSONObject receipt = null;
    try {
      receipt = new JSONObject(storedReceipt);
    } catch (Exception ignored) {
    }
    // A receipt counts as success only with an explicit status equal to STATUS_SUCCESS; a missing
    // status reads as -99 and never matches.
    if (receipt != null
        && receipt.optInt("status", -99) == PackageInstaller.STATUS_SUCCESS) {
      Map<String, Object> manifest = describeInstalledApk();
      // running_verified is true only when the currently installed APK has the receipt's digest
      // and version code.
      receipt.put("running_verified",
          Equality.areEqual(receipt.optString("sha256"), manifest.get("sha256"))
              && (manifest.get("version_code") instanceof Long
                  && receipt.optLong("version_code", -1) == ((Long) manifest.get("version_code")).longValue()));
    }
    // An unparsable receipt is reported as stored.
    return MapUtils.mapOf(new KeyValue("state", "idle"),
        new KeyValue("install_status", receipt == null ? storedReceipt : receipt.toString()));
  }

  /**
   * Writes one chunk into the staged file. Chunks must arrive strictly in order, because the
   * offset must equal the bytes received so far; with 32768 received, a resend at offset 16384 is
   * rejected as a replay. Each chunk is 1 to 16384 bytes and may not pass the declared size, and a
   * verified transfer accepts no more data.
   */
  public final Map<String, Object> writeChunk(Map<?, ?> request)
      throws IOException, NoSuchAlgorithmException, JSONException {
    StagedTransfer transfer = requireStaged(request);
    long offset = longOrDefault(request, "offset", -1);
    Object bytes = request.get("bytes");
    byte[] data = bytes instanceof byte[] ? (byte[]) bytes : null;
    if (data == null) {
      throw new IllegalStateException("Missing APK bytes");
    }
    if (transfer.verified
        || offset != transfer.received
        || data.length < 1
        || data.length > chunkBytes
        || offset + data.length > transfer.bytes) {
      throw new IllegalArgumentException("Invalid or replayed APK chunk; query status, do not retry blindly");
    }
    try (RandomAccessFile file = new RandomAccessFile(transfer.file, "rw")) {
      file.seek(offset);
      file.write(data);
    }
    // received advances only after the write succeeded, so after a failed write the peer resends
    // at the same offset.
    transfer.received += data.length;
    return transferStatus();
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The unchecked cast lets the throwable propagate as itself; the RuntimeException return type
    // only lets callers write throw sneakyThrow(...).
    throw (T) thrown;
  }
}
