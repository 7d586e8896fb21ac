package de.dorrevia.mtext.editor.device;

import de.dorrevia.mtext.editor.model.FontData;

/**
 * getChars can hold more than one char, while getCharacter returns a single char.
 */
public interface RenderableLetter
{
	/**
	 * Returns the letter.
	 */
	char getCharacter();

	/**
	 * Returns all characters the renderable letter consists of.
	 * 
	 * @return all characters of the letter.
	 */
	String getChars();
	
	/**
	 * Returns the font of the letter.
	 * 
	 * @return the font.
	 */
	FontData getFont();
	
	/**
	 * Checks if the letter is printable or not.
	 * 
	 * @return Returns <code>true</code> if this letter
	 * 				 and all its decompositon is printable,
	 * 				 i.e. markers or fonts used are printable.
	 */
	boolean isPrintable();
}
