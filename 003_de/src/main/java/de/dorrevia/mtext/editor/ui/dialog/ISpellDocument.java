/*
 * Document access needed for spell checking: walking words forward and backward from a position
 * with a given engine, and reading text and spelling errors at positions. It can also replace a
 * word range, clear recorded errors and refresh spelling, and it reports signed and protected
 * state and whether a range may be deleted.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.model.Paragraph;
import de.dorrevia.mtext.editor.model.SpellcheckerEngine;
import de.dorrevia.mtext.editor.model.Word;

import java.util.Locale;

public interface ISpellDocument {

	public boolean isSigned();
	
	public boolean isProtected();
	
	public boolean isDeletionAllowed(int pos1, int pos2);
	
	public int replaceWord(int startPos, int endPos, String newWord, boolean checked);
	
	public int getLength();
	
	public Word getNextWord(int pos, SpellcheckerEngine engine);
	
	public Word getPreviousWord(int pos, SpellcheckerEngine engine);

	public Paragraph.SpellingError getSpellingErrorAt(int pos);
	
	public String getAsText(int startPos, int endPos);

	public Locale getLocale();

	public void updateSpelling();

	public void removeSpellingError(int startPos, int endPos);
}
