/*
 * Executor runnable that acts only for kind 1, asking its controller to clear the staged transfer.
 */
package unnamed;

/**
 * Work queued on the transfer executor. Kind 1 runs last at shutdown and deletes the staged APK.
 */
public final class ApkPickerTask implements Runnable {
  public final ApkTransferController host;
  public final int kind;

  public ApkPickerTask(ApkTransferController host, int kind) {
    this.host = host;
    this.kind = kind;
  }

  @Override
  public final void run() {
    // Every other kind runs as a no-op.
    if (kind == 1) {
      host.clearStagedTransfer();
    }
  }
}
