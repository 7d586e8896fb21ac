/*
 * Process-wide registry that hands out one layered cache per name. It closes all of them on
 * request or from a JVM shutdown hook, which is registered when the class loads.
 */
package de.dorrevia.mtext.cache;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;

import java.io.Closeable;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Factory to create and manage the cache instances.
 */
public final class MTextCaches {

    private static final Log log = LogFactory.getLog(MTextCaches.class);

    private MTextCaches() {

    }

    private static final Map<String, MTextCache<?, ?>> mCachesInstances = new HashMap<>();

    static {
        // Ensure the caches are closed when the JVM shuts down.
        Runtime.getRuntime().addShutdownHook(new Thread(new MTextCachesShutdownHook()));
    }

    private static class MTextCachesShutdownHook implements Runnable {
        @Override
        public void run() {
            MTextCaches.close();
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized static <K extends Serializable, V extends Serializable> MTextCache<K, V> getCache(String name,
            MTextCacheConfig config) throws IOException {
        // The cast is unchecked, so reusing a name with different type arguments returns the same
        // instance, and the config is ignored for an existing name.
        MTextCache<K, V> result = (MTextCache<K, V>)mCachesInstances.get(name);
        if (result == null) {
            // If construction throws IOException, nothing is registered for the name.
            result = new MTextCacheLayered<K, V>(config);
            mCachesInstances.put(name, result);
        }
        return result;
    }

    public synchronized static void close() {
        for (MTextCache<?, ?> cache : mCachesInstances.values()) {
            if (cache instanceof Closeable) {
                try {
                    ((Closeable) cache).close();
                } catch (IOException e) {
                    // A failing close is logged and the loop moves on to the remaining caches.
                    log.warn(e);
                }
            }
        }
        // Clearing the map lets a later getCache build a fresh instance for a name.
        mCachesInstances.clear();
    }

}
