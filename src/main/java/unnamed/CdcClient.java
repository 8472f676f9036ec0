package unnamed;

/** The client type CdcClientFactory hands out. */
public interface CdcClient {
}
