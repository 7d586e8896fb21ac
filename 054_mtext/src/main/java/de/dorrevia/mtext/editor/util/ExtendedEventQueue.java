/*
 * Creates SecondaryLoop objects whose enter blocks until exit is called. On the event dispatch
 * thread it wraps a java.awt.SecondaryLoop from the system event queue, so events keep being
 * dispatched while enter waits. On any other thread it returns a plain loop that waits on its own
 * monitor. The private constructor leaves the static factory as the only entry point.
 */
package de.dorrevia.mtext.editor.util;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Toolkit;

@SuppressWarnings("restriction")
public class ExtendedEventQueue extends EventQueue {
    private ExtendedEventQueue() {
    }

    public static SecondaryLoop createSecondaryLoop(final Component c) {
        if (!EventQueue.isDispatchThread()) {
            // outside the event dispatch thread a plain blocking loop is used
            return createBlockingSecondaryLoop();
        } else {
            return createJava7SecondaryLoop();
        }
    }

    /**
     * exit wakes every thread waiting in enter on this object, and an exit before enter is kept;
     * an interrupt also ends enter and the interrupt status is restored.
     */
    private static SecondaryLoop createBlockingSecondaryLoop() {
        return new SecondaryLoop() {
            // Guarded by the anonymous object's monitor, which enter and exit both hold.
            private boolean exited;

            @Override
            public void exit() {
                synchronized (this) {
                    exited = true;
                    notifyAll();
                }
            }

            @Override
            public void enter() {
                synchronized (this) {
                    try {
                        // Waiting in a loop repeats the check after every wakeup, including
                        // spurious ones.
                        while (!exited) {
                            wait();
                        }
                        // Resetting lets the same loop be entered again; a woken thread that finds
                        // the flag already reset goes back to waiting.
                        exited = false;
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        };
    }

    private static SecondaryLoop createJava7SecondaryLoop() {
        // The AWT loop is taken from the default toolkit's system event queue, which enter then
        // pumps.
        final EventQueue eventQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
        final java.awt.SecondaryLoop secondaryLoop = eventQueue.createSecondaryLoop();

        return new SecondaryLoop() {

            @Override
            public void exit() {
                Runnable r = new Runnable() {

                    @Override
                    public void run() {
                        secondaryLoop.exit();
                    }
                };
                // Posting exit with invokeLater runs it on the dispatch thread after events
                // already queued, so any thread may call exit.
                EventQueue.invokeLater(r);
            }

            @Override
            public void enter() {
                secondaryLoop.enter();
            }
        };
    }
}
