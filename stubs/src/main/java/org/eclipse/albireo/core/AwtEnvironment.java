package org.eclipse.albireo.core;

import java.awt.EventQueue;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Display;

/**
 * STAND-IN for AwtEnvironment of the Albireo SWT/AWT bridge, which no registry serves (see
 * shared/DEPENDENCIES.md). Only the members the workbench calls: invokeAndBlockSwt runs a task on
 * the AWT event thread, e.g. a modal Swing dialog, and keeps the SWT event loop of the display
 * running until the task has ended.
 */
public final class AwtEnvironment {

    private static final Map<Display, AwtEnvironment> INSTANCES = new HashMap<Display, AwtEnvironment>();

    private final Display mDisplay;

    private AwtEnvironment(Display display) {
        mDisplay = display;
    }

    /**
     * Returns the environment of the display; call it on the display's thread.
     */
    public static synchronized AwtEnvironment getInstance(Display display) {
        AwtEnvironment result = INSTANCES.get(display);
        if (result == null) {
            result = new AwtEnvironment(display);
            INSTANCES.put(display, result);
        }
        return result;
    }

    /**
     * Runs the task on the AWT event thread and returns when it has ended. Meanwhile the SWT
     * events of the display are dispatched, so its windows keep painting. A RuntimeException or
     * Error of the task is thrown here.
     */
    public void invokeAndBlockSwt(final Runnable task) {
        final Throwable[] failure = new Throwable[1];
        final boolean[] done = new boolean[1];
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    failure[0] = t;
                } finally {
                    synchronized (done) {
                        done[0] = true;
                    }
                    mDisplay.wake();
                }
            }
        });
        while (true) {
            synchronized (done) {
                if (done[0]) {
                    break;
                }
            }
            if (!mDisplay.readAndDispatch()) {
                mDisplay.sleep();
            }
        }
        if (failure[0] instanceof RuntimeException) {
            throw (RuntimeException) failure[0];
        }
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        }
    }
}
