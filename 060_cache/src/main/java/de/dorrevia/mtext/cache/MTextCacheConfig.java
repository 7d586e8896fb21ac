/*
 * Mutable settings read by the layered cache constructor to size its heap, disk and
 * background-writer parts.
 */
package de.dorrevia.mtext.cache;

import java.io.File;

public final class MTextCacheConfig {

    /**
     * If left null, the disk layer constructor throws IllegalArgumentException.
     */
    public File mRootDir = null;

    public int mMaxHeapNumEntries = 4;

    public int mMaxDiskNumEntries = 4096;

    public long mMaxDiskDataSize = 2147483648L;

    public int mMaxQueueLength = 4;

    public int mNumBackgroundThreads = 2;

}
