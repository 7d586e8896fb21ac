/*
 * Enables or disables a fixed group of Swing components together on behalf of
 * ComponentStateUpdater.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import javax.swing.JComponent;

public class MultipleComponentStateUpdater extends ComponentStateUpdater {

	private final JComponent mComponents[];

	public MultipleComponentStateUpdater(JComponent[] components) {
		// The array is stored as passed, so later changes to its elements affect which components
		// are updated.
		mComponents = components;
	}

	@Override
	protected void enableComponent(boolean value) {
		for (int i = 0; i < mComponents.length; i++) {
			mComponents[i].setEnabled(value);
		}
	}
}
