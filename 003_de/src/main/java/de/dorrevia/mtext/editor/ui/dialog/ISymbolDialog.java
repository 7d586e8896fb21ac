/*
 * Modal symbol picker that yields the chosen character and its font name and is reset from font
 * information.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.model.FontInformation;

public interface ISymbolDialog extends IModalDialog {

	public char getCharacter();
	
	public String getFontName();
	
	public void resetDialog(FontInformation usedFontInfo);
}
