package unnamed;

/** The client CdcClientFactory builds around a window-info provider. */
public final class CdcClientExchange implements CdcClient {
    public final ContextProbe probe;

    public CdcClientExchange(ContextProbe probe) {
        this.probe = probe;
    }
}
