/*
 * View side of the spell check dialog. It receives the current word, suggestions, correction text
 * and the replace-button states, and it gives back the corrected word, the option flags and the
 * current locale. The object returned by showWaitCursor is an opaque token that is passed back to
 * restoreCursor.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import java.util.List;
import java.util.Locale;

public interface ISpellDialogUI {

	public void currentLanguageChanged();
	
	public void setCurrentWord(String word);
	
	public void setEditCorrection(String correction, int newCaretPos);

	public void setEnableReplaceAll(boolean b);

	public void setEnableReplace(boolean replaceEnabled);
	
	public void setSuggestions(List<String> words);

	public void setAutoSuggestions(boolean autoSuggestions);
	
	public Object showWaitCursor();
	
	public void restoreCursor(Object cursor);
	
	public boolean isReplaceEnabled();
	
	public String getCurrentWord();
	
	public void hide();

	public boolean isAutoSuggestions();

	public boolean isBlacklistErrorsOnly();
	
	public String getCorrectedWord();

	public boolean showRestartConfirmation();

	public Locale getCurrentLocale();
}
