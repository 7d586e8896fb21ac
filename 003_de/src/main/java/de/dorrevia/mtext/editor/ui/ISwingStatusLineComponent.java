/*
 * Gives access to a Swing JComponent for a status line entry.
 */
package de.dorrevia.mtext.editor.ui;

import javax.swing.JComponent;

public interface ISwingStatusLineComponent {
	JComponent getSwingComponent();
}
