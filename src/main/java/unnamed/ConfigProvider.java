/*
 * Supplies a Config object through a single getter.
 */
package unnamed;

public interface ConfigProvider {
  Config getConfig();
}
