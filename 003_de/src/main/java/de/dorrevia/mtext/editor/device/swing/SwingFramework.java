/*
 * Shows a device window by unwrapping its Swing component, making frames and dialogs dispose on
 * close, packing any AWT window to its preferred size and then making the component visible. The
 * work runs either on the calling thread or on a newly started thread.
 */
package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.IFramework;
import de.dorrevia.mtext.editor.device.IWindow;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class SwingFramework implements IFramework{

    public void run(IWindow window) {
        run(window, false);
    }

    public void run(IWindow window, boolean async) {
        // The cast requires every IWindow passed here to be a SwingControl; any other
        // implementation fails with a ClassCastException.
        final Component component = ((SwingControl) window).getSwingComponent();
        Runnable r = new Runnable(){
            public void run() {
                if (component instanceof JFrame) {
                    ((JFrame) component).setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                }
                if (component instanceof JDialog) {
                    ((JDialog) component).setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                }
                if (component instanceof Window) {
                    ((Window) component).pack();
                }
                component.setVisible(true);
            }             
        };
        if (async) {
            // With async the caller returns at once, and the window is shown from a plain new
            // Thread rather than the caller's thread.
            new Thread(r).start();
        }
        else {
            r.run();
        }
    }
}
