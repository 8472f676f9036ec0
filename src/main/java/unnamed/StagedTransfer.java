/*
 * received, verified and lastActivity are the only mutable fields, so an entry is updated in place
 * while its id, file, declared size and digest stay fixed.
 */
package unnamed;

import java.io.File;

/**
 * One APK being received into private staging: the declared size and digest, the bytes received so
 * far, whether it passed verification, and when it was last used.
 */
public final class StagedTransfer {
  public final String transferId;
  public final File file;
  /**
   * The declared size, as opposed to received, which counts the bytes actually written.
   */
  public final long bytes;
  public final String sha256;
  public long received;
  public boolean verified;
  public long lastActivity;

  public StagedTransfer(String transferId, File file, long bytes, String sha256, long received,
      boolean verified, long lastActivity) {
    this.transferId = transferId;
    this.file = file;
    this.bytes = bytes;
    this.sha256 = sha256;
    this.received = received;
    this.verified = verified;
    this.lastActivity = lastActivity;
  }
}
