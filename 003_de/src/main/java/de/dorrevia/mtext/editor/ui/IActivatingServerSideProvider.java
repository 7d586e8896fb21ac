package de.dorrevia.mtext.editor.ui;

/**
 * Interface for a data provider with client/server side support.
 */
public interface IActivatingServerSideProvider {
	/**
	 * Resets the currently activated resources.
	 */
	void resetActivatedResources();
}
