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
        NsdUpdateDiscovery discovery = this.owner;
        int i = discovery.generation;
        int i2 = this.scanId;
        // A failure from an older scan is dropped. Only the scan matching the current generation
        // stops discovery.
        if (i2 == i) {
            StringBuilder stringBuilder = new StringBuilder("DNS-SD scan failed (");
            stringBuilder.append(this.errorCode);
            stringBuilder.append(')');
            discovery.stopDiscovery(stringBuilder.toString());
        }
    }
}
