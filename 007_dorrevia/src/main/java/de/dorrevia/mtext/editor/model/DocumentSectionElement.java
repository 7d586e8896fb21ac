package de.dorrevia.mtext.editor.model;

/**
 * Element of the document model that carries break information.
 *
 */
public interface DocumentSectionElement {

	/**
	 * Returns whether to break a page or section before the given
	 * element.
	 */
	public BreakType getBreakBefore();

	/**
	 * Returns whether to break a page or section after the given
	 * element.
	 */
	public BreakType getBreakAfter();

	/**
	 * Returns whether the value provided by getBreakBefore() originates from the input data.
	 * 
	 * @return True iff value provided by getBreakBefore() originates from the input data.
	 */
	public boolean isBreakBeforeSetFromModel();

	/**
	 * Returns whether the value provided by getBreakAfter() originates from the input data.
	 * 
	 * @return True iff value provided by getBreakAfter() originates from the input data.
	 */
	public boolean isBreakAfterSetFromModel();

}
