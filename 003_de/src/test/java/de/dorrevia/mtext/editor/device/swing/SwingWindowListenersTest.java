/*
 * Checks that SwingWindow.notifyListeners still reaches every listener when one of them removes
 * itself from the list during its close callback. The list is a raw ArrayList, passed as it is.
 */
package de.dorrevia.mtext.editor.device.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.editor.device.IWindow;
import de.dorrevia.mtext.editor.device.IWindowListener;

import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Window listeners as the window and dialog notify them, one of them removing itself on close.
 */
class SwingWindowListenersTest {

    @Test
    void aListenerRemovingItselfOnCloseLeavesTheOthersNotified() {
        // Raw type, as the notifyListeners parameter accepts it.
        ArrayList listeners = new ArrayList();
        List<String> closed = new ArrayList<>();
        listeners.add(new ClosedListener("first", closed) {
            @Override
            public void windowClosed(IWindow e) {
                super.windowClosed(e);
                // The listener removes itself from the very list being notified.
                listeners.remove(this);
            }
        });
        listeners.add(new ClosedListener("second", closed));

        // If the loop walked the live list by index, the removal would shift "second" into the
        // slot just done, and a live iterator would throw ConcurrentModificationException; the
        // assertion fails in both cases.
        SwingWindow.notifyListeners(null, listeners, WindowEvent.WINDOW_CLOSED);

        assertEquals(List.of("first", "second"), closed);
    }

    /**
     * Records its name only on windowClosed; every other callback does nothing, so only close
     * notifications show up in the list.
     */
    private static class ClosedListener implements IWindowListener {
        private final String mName;
        private final List<String> mClosed;

        ClosedListener(String name, List<String> closed) {
            mName = name;
            mClosed = closed;
        }

        public void windowClosed(IWindow e) {
            mClosed.add(mName);
        }

        public void windowActivated(IWindow e) {
        }

        public void windowClosing(IWindow e) {
        }

        public void windowDeactivated(IWindow e) {
        }

        public void windowRestored(IWindow e) {
        }

        public void windowMinimized(IWindow e) {
        }

        public void windowOpened(IWindow e) {
        }
    }
}
