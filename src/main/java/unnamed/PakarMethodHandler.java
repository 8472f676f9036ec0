package unnamed;

/**
 * One method-call handler for three channels, chosen by kind: 0 serves the app-update channel
 * (ApkTransferController), 1 the update-peer discovery channel (NsdUpdateDiscovery) and 2 the BLE
 * channel (BleConnectionManager).
 */
public final class PakarMethodHandler implements MethodCallHandler {
    public final int kind;
    public final Object owner;

    public PakarMethodHandler(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodResult result) {
        switch (kind) {
            case 0: {
                ApkTransferController host = (ApkTransferController) owner;
                // KIND 0 BODY
                return;
            }
            case 1: {
                NsdUpdateDiscovery discovery = (NsdUpdateDiscovery) owner;
                // KIND 1 BODY
                return;
            }
            default: {
                BleConnectionManager manager = (BleConnectionManager) owner;
                // KIND 2 BODY
                return;
            }
        }
    }
}
