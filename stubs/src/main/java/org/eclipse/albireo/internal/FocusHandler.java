package org.eclipse.albireo.internal;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * STAND-IN for FocusHandler of the Albireo SWT/AWT bridge, which no registry serves (see
 * shared/DEPENDENCIES.md), written from the workbench's callers. SwingControl installs one on its
 * embedded composite: when that composite gains SWT focus, focus is passed on to the frame's
 * Swing component on the AWT event thread. A caller that opens another editor sets
 * IGNORE_WORKAROUND377104_EVENT first, so the next such hand-over is skipped (and the flag reset)
 * and focus is not pulled back into this Swing component.
 */
public final class FocusHandler {

    public static volatile boolean IGNORE_WORKAROUND377104_EVENT = false;

    /**
     * Call on the SWT thread.
     */
    public FocusHandler(Composite embedded, final Frame frame) {
        embedded.addListener(SWT.FocusIn, new Listener() {
            public void handleEvent(Event event) {
                if (IGNORE_WORKAROUND377104_EVENT) {
                    IGNORE_WORKAROUND377104_EVENT = false;
                    return;
                }
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        Component target = frame.getMostRecentFocusOwner();
                        if (target == null && frame.getComponentCount() > 0) {
                            target = frame.getComponent(0);
                        }
                        if (target != null) {
                            target.requestFocusInWindow();
                        }
                    }
                });
            }
        });
    }
}
