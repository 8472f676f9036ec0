/*
 * Deferred handler for a failed DNS-SD scan: when run, it stops the owner's discovery with the
 * error code, but only if the owner's generation still equals the failed scan's id.
 */
package unnamed;

public final class DnsSdScanFailure implements Runnable {
    public final int scanId;

    public final NsdUpdateDiscovery owner;

    public final int errorCode;

    public DnsSdScanFailure(int scanId, NsdUpdateDiscovery owner, int errorCode) {
        this.scanId = scanId;
        this.owner = owner;
        this.errorCode = errorCode;
    }
    @Override
    public final void run() {
        if (scanId == owner.generation) {
            owner.stopDiscovery("DNS-SD scan failed (" + errorCode + ")");
        }
    }
}
