/*
 * Selects the last of three tabs in a scroll-layout SwingTabbedPane, runs the action registered as
 * ctrlTabAction directly from its action map, and expects the selection to wrap to index 0.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.ActionEvent;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;

/**
 * Ctrl+Tab moves to the next tab and wraps from the last tab to the first.
 */
class SwingTabbedPaneTest {

    @Test
    void ctrlTabOnTheLastTabOfAScrollingPaneWrapsToTheFirst() {
        SwingTabbedPane pane = new SwingTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT, null);
        pane.addTab("One", new JPanel());
        pane.addTab("Two", new JPanel());
        pane.addTab("Three", new JPanel());
        pane.setSelectedIndex(2);

        // Calling the action bypasses key dispatch. If the pane registers no action under that
        // name, get returns null and the test fails with NullPointerException.
        pane.getActionMap().get("ctrlTabAction").actionPerformed(new ActionEvent(pane, ActionEvent.ACTION_PERFORMED, null));

        assertEquals(0, pane.getSelectedIndex());
    }
}
