/*
 * Implements both callback methods as pass-throughs, so subclasses override only what they need.
 */
package de.dorrevia.mtext.editor.model;

public class ConverterReaderCallbackAdapter implements ConverterReaderCallback {
	public String insertString(final String fieldName) {
		return fieldName;
	}

	public Character validateBulletChar(final Character listBulletCharacter) {
		return listBulletCharacter;
	}

}
