package de.dorrevia.mtext.editor.model;

/**
 * This interface defines a location with a <b>caret position</b> and
 * a <b>selection</b>.
 * 
 * @see #getCaretPosition()
 * 
 */
public interface CaretPosition
{
	/**
	 * Returns the {@link CaretPositionData} of the implementor.
	 * 
	 * @return this object's caret position data.
	 */
	public abstract CaretPositionData getCaretPosition();

	
	
	/**
	 * Sets the caret and selection position.
	 * Caret positions must be collected <b>before</b> view modifications 
	 * that can affect the numbering are made. 
	 * 
	 * @param data
	 * 
	 */
	public void setCaretPosition(CaretPositionData data);

}
