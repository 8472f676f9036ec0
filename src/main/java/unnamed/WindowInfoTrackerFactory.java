/*
 * Builds a new WindowInfoTrackerImpl on every call, around a backend taken from the lazy provider.
 * When the provider yields null, the backend is one process-wide ProviderCache instead. That cache
 * is built with double-checked locking on ProviderCache.lock. It holds a DeviceExtension only if
 * the device reports a version at least BASELINE and the extension checks valid.
 */
package unnamed;

import android.content.Context;

import java.math.BigInteger;
import java.util.concurrent.locks.ReentrantLock;

public final class WindowInfoTrackerFactory {
   public static final WindowInfoTrackerFactory INSTANCE = new WindowInfoTrackerFactory();
   public static final LazyHolder lazyProvider;
   public static final Status status;

   static {
      lazyProvider = new LazyHolder(ProviderLoader.INSTANCE);
      status = Status.DEFAULT;
   }

   /**
    * Builds a client from the lazy provider. If that is null, it falls back to a shared
    * ProviderCache that is created at most once.
    */
   public static WindowInfoTrackerImpl getOrCreate(Context context) {
      // Whatever LazyHolder yields must be a WindowBackend or null; any other type fails this
      // cast.
      WindowBackend backend = (WindowBackend)WindowInfoTrackerFactory.lazyProvider.getValue();
      if (backend == null) {
         // lazily create the shared fallback provider under its lock
         if (ProviderCache.instance == null) {
            // Taken only while the cache is missing; after it is built, callers skip the lock
            // entirely.
            ReentrantLock lock = ProviderCache.lock;
            lock.lock();
            try {
               // Checked again under the lock, because another thread may have built the cache
               // between the first check and lock().
               if (ProviderCache.instance == null) {
                  DeviceExtension extension = null;
                  try {
                     Version version = ExtensionVersions.currentVersion();
                     if (version != null) {
                        Version baseline = Version.BASELINE;
                        BigInteger current = (BigInteger)version.numericValue.getValue();
                        // The extension is used only if the current version is at least the
                        // baseline and the candidate reports valid. Any exception leaves it null,
                        // and the cache is still built with null.
                        if (current.compareTo((BigInteger)baseline.numericValue.getValue()) >= 0) {
                           DeviceExtension candidate = new DeviceExtension(context);
                           if (candidate.isValid()) {
                              extension = candidate;
                           }
                        }
                     }
                  } catch (Throwable ignored) {
                  }

                  // Assigned even when extension is null, so a too-old or failing extension is not
                  // probed again on later calls.
                  ProviderCache.instance = new ProviderCache(extension);
               }
            } finally {
               // Released in finally, so an exception from the ProviderCache constructor cannot
               // leave the lock held.
               lock.unlock();
            }
         }

         backend = ProviderCache.instance;
      }

      // Only the backend is shared between calls; each caller gets its own tracker.
      return new WindowInfoTrackerImpl(backend);
   }
}
