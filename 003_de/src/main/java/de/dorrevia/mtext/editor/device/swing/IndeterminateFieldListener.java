/*
 * Callback receiving the component whose indeterminate flag changed, and the flag's new value.
 */
package de.dorrevia.mtext.editor.device.swing;

import javax.swing.JComponent;

public interface IndeterminateFieldListener {
	public void indeterminateChanged(JComponent component, boolean indeterminate);
}
