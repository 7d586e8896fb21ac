package org.apache.fop.render.intermediate;

import java.util.HashMap;
import java.util.Map;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README
 * "Stand-ins"), written from its callers.
 */
/**
 * Holds the segments that an {@link IFCachingPainter} has painted once, by their keys, so that
 * a document handler can repeat them instead of painting them again.
 */
public final class CachingPainterCache {

    private CachingPainterCache() {
    }

    /**
     * The segments of one document handler by their keys.
     * @param <T> the type of the segments that the painter keeps
     */
    public static class Cache<T> {

        private final Map<String, T> segments = new HashMap<String, T>();

        /**
         * @param key the key of the segment
         * @return the segment kept under the key, or null
         */
        public T get(String key) {
            return segments.get(key);
        }

        /**
         * Keeps a segment under its key, in place of any segment kept under it before.
         * @param key the key of the segment
         * @param segment the segment
         */
        public void put(String key, T segment) {
            segments.put(key, segment);
        }

        /** Drops all segments. */
        public void clear() {
            segments.clear();
        }
    }
}
