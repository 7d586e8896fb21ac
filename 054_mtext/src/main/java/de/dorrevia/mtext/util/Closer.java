package de.dorrevia.mtext.util;

import de.dorrevia.mtext.util.debug.Debug;

import java.io.Closeable;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility to close streams, readers, etc. when the referenced object (e.g. a JavaScriptEngine)
 * will be garbage collected. The use case is to ensure that you close communication channels when
 * ScriptEngines are no longer used.
 * The Closer maintains a ReferenceQueue and runs a daemon thread that will wait for objects to be ready for collection.
 *
 */
public class Closer
    implements Runnable
{
    /**
     * The map holds each closeable strongly. If a closeable refers back to its target, the target
     * never becomes weakly reachable and is never closed.
     */
    private final ReferenceQueue mReferenceQueue = new ReferenceQueue<>();
    private final Map<Reference<?>, Closeable> mCloseables = Collections.synchronizedMap(new HashMap<>());
    private static Closer mInstance;

    /**
     * Returns null until the first add.
     */
    public static Closer getInstance()
    {
        return mInstance;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance and one closer thread.
     */
    public synchronized static void add(Object target, Closeable closeable)
    {
        if (mInstance == null)
            createInstance();
        mInstance.addCloseable(target, closeable);
    }

    /**
     * Does not block: it closes only closeables whose targets are already queued. The queue hands
     * each reference to either this method or the thread, never both, so each entry is closed once
     * through the queue.
     */
    public static void close()
    {
        if (mInstance != null)
            mInstance.poll();
    }

    /**
     * @note Only called in a synchronized context.
     */
    private static void createInstance()
    {
        mInstance = new Closer();

        // Create the closer
        ThreadGroup tg;
        // Climbs to the root thread group so the thread belongs to the top-level group rather than
        // to the caller's group.
        for (tg = Thread.currentThread().getThreadGroup(); tg.getParent() != null; tg = tg.getParent());
        Thread t = new Thread(tg, mInstance, "Closer Thread");
        // Daemon, so a blocked closer thread never keeps the JVM alive.
        t.setDaemon(true);
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    private void addCloseable(Object target, Closeable closeable)
    {
        Reference<?> ref = new WeakReference<>(target, mReferenceQueue);
        mCloseables.put(ref, closeable);
    }

    /**
     * Blocks on the queue forever. An interrupt is reported and the loop keeps waiting.
     */
    public void run()
    {
        while (true)
        {
            try
            {
                Reference<?> ref = mReferenceQueue.remove();

                Closeable closeable = mCloseables.remove(ref);
                try
                {
                    closeable.close();
                }
                catch (IOException e)
                {
                    Debug.reportException("I/O error while closing closeable.", e);
                }

                closeable = null;
                ref.clear();
                ref = null;
            }
            catch (InterruptedException e)
            {
                Debug.reportException("Interrupted while removing reference from the queue.", e);
            }
        }
    }

    private void poll()
    {
        Reference<?> ref;
        while ((ref = mReferenceQueue.poll()) != null)
        {
            Closeable closeable = mCloseables.remove(ref);
            try
            {
                closeable.close();
            }
            catch (IOException e)
            {
                Debug.reportException("I/O error while closing closeable.", e);
            }

            closeable = null;
            ref.clear();
            ref = null;
        }
    }
}
