/*
 * Holds the channel default buffer size, read from a system property with fallback 64.
 */
package unnamed;

public final class ChannelDefaults {

    public static final ChannelDefaults INSTANCE = new ChannelDefaults();
    public static final int DEFAULT_BUFFER_SIZE = (int) SystemProps.readLongProperty("kotlinx.coroutines.channels.defaultBuffer", 64L, 1L, 2147483646L);

}
