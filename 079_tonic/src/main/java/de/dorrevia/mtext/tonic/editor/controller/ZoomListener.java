package de.dorrevia.mtext.tonic.editor.controller;

/**
 * Listener interface for other view parts being able to respond to document zoom changes.
 */
public interface ZoomListener {

	/**
	 * Is called when the document zoom changes.
	 *
	 * @param zoom  the new zoom factor
	 */
	void zoomChanged(double zoom);
}
