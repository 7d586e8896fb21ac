package de.dorrevia.mtext.editor.ui;

/**
 * Interface for listeners that will be notified whenever
 * the caption of an AbstractWindow changes.
 */
public interface IAbstractWindowCaptionListener {
	/**
	 * Called when the caption of an AbstractWindow changed.
	 * 
	 * @param caption the new caption of the window
	 */
	void captionChanged(String caption);
}
