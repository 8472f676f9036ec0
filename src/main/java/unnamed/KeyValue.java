/*
 * A string key paired with any value, which MapUtils.mapOf collects into a map.
 */
package unnamed;

/**
 * One entry of a map that is sent over a channel.
 */
public final class KeyValue {
    public final String key;
    public final Object value;

    public KeyValue(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
