/*
 * A plain value holder. GattWriteTimeout matches it to the manager's pending write by identity,
 * not by content.
 */
package unnamed;

/**
 * One queued GATT write: the session it was made for, the bytes and the caller to answer.
 */
public final class BleWriteRequest {
    public final int session;
    public final byte[] payload;
    public final MethodResult result;

    public BleWriteRequest(int session, byte[] payload, MethodResult result) {
        this.session = session;
        this.payload = payload;
        this.result = result;
    }
}
