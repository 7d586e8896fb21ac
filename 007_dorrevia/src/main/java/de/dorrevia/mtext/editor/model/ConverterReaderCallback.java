package de.dorrevia.mtext.editor.model;

/**
 * Interface for callbacks during the conversion of documents.
 * The callback object can be used to perform modifications
 * during the conversion.
 */
public interface ConverterReaderCallback {
	/**
	 * In this method you can modify an inserted string
	 * on the fly.
	 * 
	 * @param fieldName		the original value
	 * @return the value to use
	 */
	String insertString(String fieldName);
	
	/**
	 * This method can be used to modify the used character
	 * for a bullet in a list. The implementation can
	 * return a different bullet character.
	 * 
	 * @param listBulletCharacter	character used for the bullet of a list paragraph
	 * @return the new bullet character (or the passed in value)
	 */
	Character validateBulletChar(Character listBulletCharacter);
}
