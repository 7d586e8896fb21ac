package de.dorrevia.mtext.editor.ui.dialog;

import javax.swing.JComponent;

/**
 * Subclass of ComponentStateUpdater that enables/disables
 * one single JComponent given at constructor time.
 */
class SingleComponentStateUpdater extends ComponentStateUpdater {
	private final JComponent mComponent;

	SingleComponentStateUpdater(JComponent component) {
		mComponent = component;
	}

	/**
	 * Only the component given to the constructor is switched; it must not be null.
	 */
	protected void enableComponent(boolean value) {
		mComponent.setEnabled(value);
	}
}
