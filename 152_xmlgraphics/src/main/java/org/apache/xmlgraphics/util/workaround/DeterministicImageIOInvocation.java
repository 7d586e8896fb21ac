package org.apache.xmlgraphics.util.workaround;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.spi.ImageWriterSpi;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlgraphics.image.loader.cache.ImageCache;

/** Can be used for ensuring that a a set of ImageIO invocations is done with
 * a deterministically sorted ImageIO service registry. */
public final class DeterministicImageIOInvocation implements AutoCloseable {

    /**
     * Static state below is shared by all instances and guarded by mReadWriteLock: written only
     * under the write lock, read under the read lock.
     */
    private static final Log mLog = LogFactory.getLog(ImageCache.class);

    /** An ordering comparator for Java internal Image I/O plugins. */
    private enum ProviderPriorityComparator implements Comparator<Object> {
        INSTANCE;

        private static final String[] PACKAGE_ORDER = new String[] {"de.dorrevia.mtext.", "com.sun.media.imageioimpl.plugins.", "com.sun.imageio.plugins."};

        @Override
        public int compare(Object provider1, Object provider2) {
            String className1 = provider1.getClass().getName();
            String className2 = provider2.getClass().getName();

            int priority1 = calculatePriority(className1);
            int priority2 = calculatePriority(className2);

            int priorityComparison = Integer.compare(priority1, priority2);
            if (priorityComparison != 0) {
                return priorityComparison;
            }

            // if the above method doesn't order by specifying priorities for certain packages,
            // fall back to a simple alphabetical sorting.
            return className1.compareTo(className2);
        }

        /**
         * Returns the index of the first matching package prefix. A class in none of them gets
         * PACKAGE_ORDER.length (3) and ranks after all listed ones. A class under
         * "com.sun.imageio.plugins." gets 2.
         */
        private static int calculatePriority(String className) {
            for (int i = 0; i < PACKAGE_ORDER.length; i++) {
                if (className.startsWith(PACKAGE_ORDER[i])) {
                    return i;
                }
            }
            return PACKAGE_ORDER.length;
        }

    }

    private static final IIORegistry mImageIORegistry = IIORegistry.getDefaultInstance();

    private static final Map<Class<?>, Set<Class<?>>> mLastImageIOServiceProviders = new HashMap<>();
    private static final Map<Class<?>, Set<Class<?>>> mLastDirectServiceProviders = new HashMap<>();
    /**
     * Fair mode lets waiting writers get the lock ahead of later readers.
     */
    private static final ReadWriteLock mReadWriteLock = new ReentrantReadWriteLock(true);

    /** Number of ImageIO registry updates for monitoring purposes. */
    static volatile int mNumUpdates = 0;

    /** Currently held lock of this instance. */
    private Lock mCurrentLock = null;

    /** Instantiates a new invocation locked for read access. Make sure to call close() afterwards. */
    public DeterministicImageIOInvocation() {
        // Leaves the read lock held when it returns, so the instance must be closed to release it.
        ensureUpToDate();
        lockForRead();
    }

    @Override
    public void close() {
        unlock();
    }

    private void ensureUpToDate() {
        mLog.debug("Invoked ImageIORegistrySorter.ensureUpToDate().");
        // A category counts as changed if either the registry's provider classes or those found by
        // ServiceLoader differ from the last snapshot.
        if (!isCategoryUpToDate(ImageReaderSpi.class) || !isCategoryUpToDate(ImageWriterSpi.class)) {
            updateAndSortAll();
        }
    }

    private boolean isCategoryUpToDate(Class<?> category) {
        // before retrieving the service providers for this category, we need to acquire the read lock, to ensure that someone else isn't currently modifying the registry
        lockForRead();
        Set<Class<?>> classes1 = getClasses(getServiceProvidersFromImageIO(category));
        Set<Class<?>> classes2 = getClasses(getServiceProvidersDirectly(category));
        // On first use the maps hold no entry, so get returns null and the check fails, forcing an
        // update.
        return Objects.equals(classes1, mLastImageIOServiceProviders.get(category)) && Objects.equals(classes2, mLastDirectServiceProviders.get(category));
    }

    private void updateAndSortAll() {
        mLog.debug("Invoked ImageIORegistrySorter.updateAndSortAll().");
        // A ReentrantReadWriteLock read lock cannot be upgraded, so switchToLock releases it
        // before taking the write lock.
        lockForWrite();
        mNumUpdates++;
        updateLastServiceProviders(ImageReaderSpi.class);
        updateLastServiceProviders(ImageWriterSpi.class);

        mLog.debug("Updating ImageIO registry.");
        ImageIO.scanForPlugins();
        sortCategory(ImageReaderSpi.class);
        sortCategory(ImageWriterSpi.class);
    }

    /** Be sure to call {@link #close()} afterwards. */
    public void lockForWrite() {
        switchToLock(mReadWriteLock.writeLock());
    }

    /** Be sure to call {@link #close()} afterwards. */
    public void lockForRead() {
        switchToLock(mReadWriteLock.readLock());
    }

    /** Switches to the specified lock. */
    private void switchToLock(Lock newLock) {
        // Locks are tracked per instance, so each instance holds at most one of the two locks at a
        // time.
        if (mCurrentLock == newLock) {
            // don't do anything if we're already holding this kind of lock.
            return;
        }
        // Releasing first is required: asking for the write lock while holding the read lock would
        // block forever.
        unlock();
        newLock.lock(); // blocks the calling thread until the new lock can be acquired.
        mCurrentLock = newLock;
    }

    /**
     * Sets an ordering for every pair, so n providers take n*(n-1)/2 setOrdering calls. Equal
     * pairs keep the current list order.
     */
    private static <T> void sortCategory(Class<T> category) {
        mLog.debug(String.format("Sorting ImageIO category %s.", category));
        List<T> serviceProviders = getServiceProvidersFromImageIO(category);

        for (int i = 0; i < serviceProviders.size(); i++) {
            for (int j = i + 1; j < serviceProviders.size(); j++) {
                T providerI = serviceProviders.get(i);
                T providerJ = serviceProviders.get(j);

                if (ProviderPriorityComparator.INSTANCE.compare(providerI, providerJ) <= 0) {
                    mImageIORegistry.setOrdering(category, providerI, providerJ);
                } else {
                    mImageIORegistry.setOrdering(category, providerJ, providerI);
                }

            }
        }
    }

    private static void updateLastServiceProviders(Class<?> category) {
        Set<Class<?>> classes1 = getClasses(getServiceProvidersFromImageIO(category));
        mLastImageIOServiceProviders.put(category, classes1);

        Set<Class<?>> classes2 = getClasses(getServiceProvidersDirectly(category));
        mLastDirectServiceProviders.put(category, classes2);
    }

    /**
     * Sets ignore order and duplicates, so a change in provider order alone does not trigger an
     * update.
     */
    private static Set<Class<?>> getClasses(List<?> objects) {
        return objects.stream().map(o -> o.getClass()).collect(Collectors.toSet());
    }

    private static <T> List<T> getServiceProvidersFromImageIO(Class<T> category) {
        Iterator<T> it = mImageIORegistry.getServiceProviders(category, true);
        return iteratorToList(it);
    }

    private static <T> List<T> getServiceProvidersDirectly(Class<T> category) {
        // Creates new provider instances on each call, using the thread context class loader.
        ServiceLoader<T> serviceLoader = ServiceLoader.load(category);
        return iteratorToList(serviceLoader.iterator());
    }

    private static <T> List<T> iteratorToList(Iterator<T> it) {
        List<T> result = new ArrayList<>();
        while (it.hasNext()) {
            T element = it.next();
            result.add(element);
        }
        return result;
    }

    /** Unlocks the currently held lock of this instance. */
    private void unlock() {
        // Does nothing when no lock is held, so close() can be called safely more than once.
        if (mCurrentLock != null) {
            mCurrentLock.unlock();
            mCurrentLock = null;
        }
    }

}
