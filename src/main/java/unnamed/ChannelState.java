package unnamed;

/**
 * Base of the channel result states.
 */
public abstract class ChannelState {
}
