package de.dorrevia.mtext.tonic.intobjmap;

/**
 * Helpers for the open addressing hash table of {@link AbstractIntObjMap}: the table size and the
 * mixing of int keys to slot indexes.
 */
public class Tools {

    /** 2^32 divided by the golden ratio, spreads consecutive keys over the table. */
    private static final int INT_PHI = 0x9E3779B9;

    private Tools() {
    }

    /**
     * Returns the capacity of a table that holds the expected number of entries below the fill
     * factor: the smallest power of two of at least expected / fillFactor, and at least 2. For
     * example, 12 entries with fill factor 0.75 give 16.
     */
    static int arraySize(final int expected, final float fillFactor) {
        final long size = Math.max(2, nextPowerOfTwo((long) Math.ceil(expected / fillFactor)));
        if (size > (1 << 30)) {
            throw new IllegalArgumentException(
                    "Too large (" + expected + " expected elements with load factor " + fillFactor + ")");
        }
        return (int) size;
    }

    /**
     * Mixes the bits of a key, so that the low bits used as slot index depend on all key bits.
     */
    public static int phiMix(final int key) {
        final int h = key * INT_PHI;
        return h ^ (h >>> 16);
    }

    /**
     * Returns the smallest power of two that is at least x, with 1 for x up to 1.
     */
    private static long nextPowerOfTwo(long x) {
        if (x <= 1) {
            return 1;
        }
        x--;
        x |= x >> 1;
        x |= x >> 2;
        x |= x >> 4;
        x |= x >> 8;
        x |= x >> 16;
        x |= x >> 32;
        return x + 1;
    }
}
