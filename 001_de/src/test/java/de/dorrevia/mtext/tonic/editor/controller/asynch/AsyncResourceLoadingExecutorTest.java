/*
 * Drives AsyncResourceLoadingExecutor with a ResourceLoader proxy that only records pending-load
 * listeners. Each promise body throws ResourceLoadPendingException on its first run, so the
 * executor registers a listener and waits. The tests then call that listener's callbacks by hand
 * to stand for a failed load and the end of loading. Counters and flags sit in arrays so the
 * lambdas can change them.
 */
package de.dorrevia.mtext.tonic.editor.controller.asynch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.tonic.resource.loader.ResourceLoadPendingException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Promises whose bodies wait for resources run again once the resources have loaded.
 */
class AsyncResourceLoadingExecutorTest {

    /** A handled failed load of one promise does not fail a later promise whose loads succeed. */
    @Test
    void handledFailedLoadDoesNotFailLaterPromise() throws Exception {
        List<ResourceLoader.PendingLoadListener> listeners = new ArrayList<>();
        ResourceLoader loader = loaderKeepingListeners(listeners);
        AsyncResourceLoadingExecutor executor = new AsyncResourceLoadingExecutor(loader);
        // runs[i] counts the runs of inner promise i. At 0 the body throws a pending load; on the
        // run after the loads finish it passes.
        int[] runs = new int[2];
        boolean[] secondThenRan = { false };
        // The executor is initialised before any promise is added.
        executor.init();
        // The outer promise adds both inner promises while it runs.
        executor.addPromise(() -> {
            executor.addPromise(() -> {
                // The first inner promise's exception handler returns true, so its failed load
                // counts as handled.
                if (runs[0]++ == 0) throw new ResourceLoadPendingException(null, null, null);
            }).onException((e, state) -> true);
            executor.addPromise(() -> {
                if (runs[1]++ == 0) throw new ResourceLoadPendingException(null, null, null);
            }).then(() -> secondThenRan[0] = true);
        });
        // Both inner promises stop on a pending load here, which leaves a listener registered with
        // the proxy.
        executor.execute();

        ResourceLoader.PendingLoadListener first = listeners.get(0);
        // Reports the failed load to the first listener, then reports that all loads have
        // finished.
        first.afterLoadFailed(null, null, null, new ResourceLoaderException("not found"));
        first.afterAllLoadsFinished();
        // Reads index 0 afresh rather than reusing first, so whichever listener is registered now
        // gets the end of loading.
        listeners.get(0).afterAllLoadsFinished();

        // The second promise's then step ran even though another promise's load had failed.
        assertTrue(secondThenRan[0]);
    }

    /** A failed load reaches the error handler once when the handler leaves it unhandled. */
    @Test
    void failedLoadReachesErrorHandlerOnce() throws Exception {
        List<ResourceLoader.PendingLoadListener> listeners = new ArrayList<>();
        ResourceLoader loader = loaderKeepingListeners(listeners);
        AsyncResourceLoadingExecutor executor = new AsyncResourceLoadingExecutor(loader);
        int[] runs = new int[1];
        int[] handled = new int[1];
        executor.init();
        executor.addPromise(() -> {
            if (runs[0]++ == 0) throw new ResourceLoadPendingException(null, null, null);
        }).onException((e, state) -> {
            handled[0]++;
            // Returning false leaves the failure unhandled.
            return false;
        });
        executor.execute();

        ResourceLoader.PendingLoadListener listener = listeners.get(0);
        listener.afterLoadFailed(null, null, null, new ResourceLoaderException("not found"));
        listener.afterAllLoadsFinished();

        // The handler was called exactly once, although the load failed and the loading then
        // ended.
        assertEquals(1, handled[0]);
    }

    /** A loader that only keeps its pending load listeners in the given list. */
    private static ResourceLoader loaderKeepingListeners(List<ResourceLoader.PendingLoadListener> listeners) {
        return (ResourceLoader) Proxy.newProxyInstance(AsyncResourceLoadingExecutorTest.class.getClassLoader(),
                new Class<?>[] { ResourceLoader.class }, (proxy, method, args) -> {
                    if (method.getName().equals("addPendingLoadListener"))
                        listeners.add((ResourceLoader.PendingLoadListener) args[0]);
                    else if (method.getName().equals("removePendingLoadListener"))
                        listeners.remove(args[0]);
                    return null;
                });
    }
}
