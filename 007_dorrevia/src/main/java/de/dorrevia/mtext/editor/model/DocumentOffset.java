package de.dorrevia.mtext.editor.model;

/**
 * This interface represents an offset in the document.
 *
 */
public interface DocumentOffset {

	/**
	 * Returns the character offset for this position in the document.
	 * 
	 * @return offset of this position in the document.
	 */
	public int value();
}
