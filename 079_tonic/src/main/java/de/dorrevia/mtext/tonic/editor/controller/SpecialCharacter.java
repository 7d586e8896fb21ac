package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.view.symbols.Symbol;

/**
 * An object stored by the {@link SpecialCharacterVisitor} which refers to special characters.
 * 
 */
public class SpecialCharacter
{
	/**
	 * equals and hashCode are not overridden. The visitor's HashSet therefore keeps equal-looking
	 * entries as separate elements.
	 */
	private final Symbol mCharacter;
	private final CaretPosition mViewPosition;
	/**
	 * Constructor
	 * 
	 * @param character
	 *            The symbol of the special character
	 * @param viewPosition
	 *            The position of the character in its view
	 */
	public SpecialCharacter(final Symbol character, final CaretPosition viewPosition)
	{
		mCharacter = character;
		mViewPosition = viewPosition;
	}

	public Symbol getCharacter()
	{
		return mCharacter;
	}
	
	public CaretPosition getViewPosition()
	{
		return mViewPosition;
	}
}
