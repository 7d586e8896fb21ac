/*
 * Callbacks through which the view updates its dirty flag and refreshes properties.
 */
package de.dorrevia.mtext.workbench.styles.views;

public interface IStylesStateListener {

	public void dirtyStateChanged(boolean dirty);

	public void refreshProperties();
}
