/*
 * Runs the slow part of a document-picker answer away from the UI thread and hands the answer back
 * on it. For the transfer controller, an import reads the picked APK twice: first to hash and
 * count it, then to copy it into the staged file, which is then verified. An export copies the
 * installed APK out. For the activity, the same object runs twice: first it reads the document
 * into outcome, then on the UI thread it answers the parked result once.
 */
package unnamed;

import android.content.ContentResolver;
import android.net.Uri;

import ir.prisario.pakar.pakarcontroller.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Map;

/**
 * Handles a picked document off the UI thread. For ApkTransferController it imports (3041) or
 * exports (3042) an APK on the transfer executor. For MainActivity it reads an opened document on
 * backgroundExecutor, then runs again on the UI thread to answer.
 */
public final class PickedUriTask implements Runnable {
  public final Object owner;
  public final int code;
  public final Uri uri;
  public final int mode;
  public final MethodResult result;
  /**
   * Null until the background read. Afterwards it holds the bytes, the text or the Exception, and
   * a non-null value marks the second run, on the UI thread.
   */
  public Object outcome;

  public PickedUriTask(ApkTransferController host, int code, Uri uri, MethodResult result) {
    this.owner = host;
    this.code = code;
    this.uri = uri;
    this.mode = 0;
    this.result = result;
  }

  public PickedUriTask(MainActivity activity, Uri uri, int mode, MethodResult result) {
    this.owner = activity;
    this.code = activity.openRequestCode;
    this.uri = uri;
    this.mode = mode;
    this.result = result;
  }

  @Override
  public final void run() {
    if (owner instanceof ApkTransferController) {
      transfer((ApkTransferController) owner);
      return;
    }
    MainActivity activity = (MainActivity) owner;
    if (outcome == null) {
      // Mode 0 answers the bytes, mode 1 the text in UTF-8.
      try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        StreamHelper.copyTo(input, bytes);
        outcome = mode == 1 ? new String(bytes.toByteArray(), Charsets.UTF_8) : bytes.toByteArray();
      } catch (Exception e) {
        outcome = e;
      }
      // The same object is posted, so its next run takes the answering branch below.
      activity.runOnUiThread(this);
      return;
    }
    // pendingResult stayed set during the read, so no second picker opened. After onDestroy, or
    // once the result was answered elsewhere, the late outcome is dropped.
    if (activity.destroyed || activity.pendingResult != result) {
      return;
    }
    activity.pendingResult = null;
    if (outcome instanceof Exception) {
      result.error("document_failed", ((Exception) outcome).getMessage(), null);
    } else {
      result.success(outcome);
    }
  }

  private void transfer(ApkTransferController host) {
    ContentResolver resolver = host.activity.getContentResolver();
    try {
      Map<String, Object> answer;
      if (code == host.importRequestCode) {
        // Pass 1 hashes and counts the document, so the transfer is declared as a peer would.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long count = 0;
        try (InputStream input = resolver.openInputStream(uri)) {
          byte[] buffer = new byte[64 * 1024];
          for (int read; (read = input.read(buffer)) >= 0; count += read) {
            digest.update(buffer, 0, read);
          }
        }
        // beginTransfer sets host.staged, which the next line reads as the transfer being filled.
        host.beginTransfer(MapUtils.mapOf(new KeyValue("bytes", count),
            new KeyValue("sha256", ImmutableLists.joinToString(digest.digest(), "", new HexFormatter(0), 30))),
            true);
        StagedTransfer transfer = host.staged;
        try {
          // Pass 2 copies it into staging; verification then catches a document that changed.
          try (InputStream input = resolver.openInputStream(uri);
              OutputStream output = new FileOutputStream(transfer.file)) {
            transfer.received = StreamHelper.copyTo(input, output);
          }
          answer = host.verifyStagedApk(MapUtils.mapOf(new KeyValue("transfer_id", transfer.transferId)));
        } catch (Exception failure) {
          // Any failure after staging began drops the staged transfer before rethrowing, so no
          // half-written file stays staged.
          host.clearStagedTransfer();
          throw failure;
        }
      } else {
        // Any code other than the import code is treated as an export: the installed APK is copied
        // over the picked document, and mode "wt" truncates what was there.
        try (InputStream input = new FileInputStream(host.installedApkFile());
            OutputStream output = resolver.openOutputStream(uri, "wt")) {
          StreamHelper.copyTo(input, output);
        }
        answer = host.describeInstalledApk();
      }
      // Success and failure both go back through ChannelTask on the UI thread: kind 0 carries the
      // answer map and kind 1 the exception.
      host.activity.runOnUiThread(new ChannelTask(host, result, answer, 0));
    } catch (Exception e) {
      host.activity.runOnUiThread(new ChannelTask(host, result, e, 1));
    } finally {
      // MainActivity counted this task in when it queued it.
      host.pendingTasks.decrementAndGet();
    }
  }
}
