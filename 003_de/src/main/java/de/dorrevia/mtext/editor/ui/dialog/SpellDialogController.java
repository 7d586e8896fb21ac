/*
 * Drives a spellcheck dialog over a document by walking words forward or backward from the caret,
 * checking each against the engine and a case-insensitive ignore list, and handing each misspelled
 * or blacklisted word to the dialog UI while selecting it through the caret. The Word in mPosition
 * is the shared cursor for all searches. setCurrentWord records the range of the shown word and
 * the caret position, and later calls compare against that position to notice that the user moved
 * the caret. setDocument and setCaret must be called before a search, since findNextWord and
 * findPreviousWord read both without a null check. Replace, ignore and replace-all act on the
 * stored range and then move on to the next error, closing the dialog once none is left.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.model.Drift;
import de.dorrevia.mtext.editor.model.Paragraph;
import de.dorrevia.mtext.editor.model.SpellcheckerEngine;
import de.dorrevia.mtext.editor.model.SpellcheckerResult;
import de.dorrevia.mtext.editor.model.Word;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Controller class for performing the search and replace method of a spellchecker.
 */
public class SpellDialogController {
	private SpellcheckerEngine mSpell;
	private final ISpellDialogUI mDialog;
	private ISpellCaret mCaret;
	/**
	 * Current search position: a forward search resumes at its next-word start, a backward one at
	 * its word start.
	 */
	private Word mPosition;
	/**
	 * Sentence-start flag captured when a word is shown and passed to the engine when suggestions
	 * are requested.
	 */
	private boolean mSentenceStart;
	private int mWordStart;
	private int mWordLength;
	/**
	 * Caret position right after the shown word was selected; a different caret position later
	 * means the user moved the caret.
	 */
	private int mLastCaretPos;
	/**
	 * Suggestions taken from a blacklist error; when non-empty they are shown instead of the
	 * engine's.
	 */
	private List<String> mSuggestions;
	/**
	 * Maps each ignored word in upper case to its original form; only the keys are consulted,
	 * which makes ignore-all case-insensitive.
	 */
	private HashMap mIgnored = new HashMap();
	/**
	 * Check result of the shown word, null when the word came from a blacklist error.
	 */
	private SpellcheckerResult mCheckResut;

	private ISpellDocument mDocument;

	public SpellDialogController(ISpellDialogUI dialog, SpellcheckerEngine spell) {
		mSpell = spell;
		mDialog = dialog;
	}

/**
 * Returns true if the current word should be considered to be a sentence start.
 */
	private boolean isCurrentSentenceStart() {

		return mPosition == null ? false : mPosition.isSentenceStart();
	}

	/**
	 * Notifies the dialog only when the new position's locale differs from the old one.
	 */
	private void setPosition(Word position) {

		Locale locale = getWordLocale();
		mPosition = position;

		if (!locale.equals(getWordLocale()))
			mDialog.currentLanguageChanged();
	}

/**
 * Sets the current word to be shown and corrected.
 */
	private void setCurrentWord(String word, int wordStart, int wordLength, SpellcheckerResult checkResult) {

		mDialog.setCurrentWord(word);
		mDialog.setEditCorrection(word, wordLength);

		mWordStart = wordStart;
		mWordLength = wordLength;
		mSentenceStart = isCurrentSentenceStart();

		mCheckResut = checkResult;

		// The selection is made before mLastCaretPos is read, so the recorded value is the caret
		// position after selecting the word.
		if (mCaret != null) {
			mCaret.setDocumentPosition(wordStart, Drift.BOTTOM);
			mCaret.setSelection(wordStart, wordStart + wordLength, true);
			mLastCaretPos = mCaret.getDocumentPosition();
			mCaret.show();
			mCaret.scrollToView(true);
		}
		int start = wordStart;
		int end = start + wordLength;

		// Replace-all is disabled for protected or signed documents, while single replace depends
		// only on whether the word's range may be deleted.
		mDialog.setEnableReplaceAll(!(mDocument.isProtected() || mDocument.isSigned()));
		mDialog.setEnableReplace(mDocument.isDeletionAllowed(start, end));

		if (isAutoSuggestions()) {

			performSuggestions();
		} else {

			mDialog.setSuggestions(Collections.EMPTY_LIST);
		}
	}

/**
 * Replaces the current word with the current correction.
 */
	public void performReplace() {

		mDocument.replaceWord(mWordStart, mWordLength, getCorrectedWord(), true);

		String corrected = getCorrectedWord();
		// Moves the position onto the corrected text, with a second value one past its end, so the
		// next search resumes after the replacement; for example, correcting to "house" at 10
		// gives 10 and 16.
		setPosition(new Word(mWordStart, mWordStart + corrected.length() + 1, corrected, corrected.length(),
				isCurrentSentenceStart(), getCurrentLocale()));

		performNext();
	}

	private void setAutoSuggestions(boolean value) {

		mDialog.setAutoSuggestions(value);
	}

/**
 * Replaces all occurences of the current with the current correction.
 */
	public void performReplaceAll() {

		final String oldWord = getCurrentWord();
		final String correctedWord = getCorrectedWord();

		Word position = mPosition;
		int caretPos = mLastCaretPos;

		boolean autoSuggestions = isAutoSuggestions();
		// Auto suggestions are switched off during the loop so that showing each replaced word
		// does not query the engine; the finally block restores the old setting.
		setAutoSuggestions(false);

		Object cursor = mDialog.showWaitCursor();

		try {
			boolean restarted = false;

			// Each pass replaces the shown word if it still equals the original and replacing is
			// allowed, then moves to the next error. The first pass handles the word that is
			// already shown.
			do {
				if (oldWord.equals(getCurrentWord()) && isReplaceEnabled()) {
					// After a wrap to the document start, replacements lie before the saved caret,
					// so each one shifts it by the length difference; for example, "colour" to
					// "color" moves it back by 1.
					if (restarted) {
						caretPos = caretPos + (correctedWord.length() - mWordLength);
					}

					mDocument.replaceWord(mWordStart, mWordLength, correctedWord, true);
					setPosition(new Word(mWordStart, mWordStart + correctedWord.length() + 1, correctedWord, correctedWord
							.length(), isCurrentSentenceStart(), getCurrentLocale()));
				}

				// A caret position lower than before means the search wrapped. The first wrap sets
				// restarted, which also stops further restart prompts, and a second wrap ends the
				// loop.
				int current = mLastCaretPos;
				if (!findNextWord(false, !restarted)) {
					break;
				}
				if (mLastCaretPos > current) {
					continue;
				} else if (restarted) {
					break;
				} else {
					restarted = true;
				}
			} while (true);

			// Restores the position and caret saved before the loop, so performNext continues from
			// where replace-all started.
			setPosition(position);
			mLastCaretPos = caretPos;
			if (mCaret != null) {
				mCaret.setDocumentPosition(mLastCaretPos, Drift.BOTTOM);
			}
		} finally {
			setAutoSuggestions(autoSuggestions);
			mDialog.restoreCursor(cursor);
		}
		performNext();
	}

	private boolean isReplaceEnabled() {

		return mDialog.isReplaceEnabled();
	}

/**
 * Returns the current word.
 */
	private String getCurrentWord() {

		return mDialog.getCurrentWord();
	}

/**
 * Searches forward starting from the current position.
 */
	public void performNext() {

		// A restart may be offered here; a false result means no error is left, which closes the
		// dialog.
		if (!findNextWord(false, true)) {

			performClose();
		}
	}

/**
 * Closes the dialog.
 */
	public void performClose() {

		mDialog.hide();
	}

	private boolean isAutoSuggestions() {

		return mDialog.isAutoSuggestions();
	}

	private boolean isSentenceStart() {
		return mSentenceStart;
	}

	private void showSuggestions(Locale locale, String word, boolean sentenceStart, SpellcheckerResult checkResult) {

		List suggestions;

		// Blacklist suggestions loaded by a search take precedence; the engine is asked only when
		// none are present.
		if (mSuggestions != null && mSuggestions.size() > 0) {
			suggestions = mSuggestions;
		} else {

			suggestions = mSpell.getSuggestions(locale, word, sentenceStart, checkResult);
		}

		mDialog.setSuggestions(suggestions);
	}

/**
 * Returns the current correction.
 */
	private String getCorrectedWord() {

		return mDialog.getCorrectedWord();
	}

/**
 * Shows the suggestions for the current word in the suggestion table.
 */
	public void performSuggestions() {

		showSuggestions(getCurrentLocale(), getCurrentWord(), isSentenceStart(), getCheckResut());
	}

/**
 * Ignores the current word.
 */
	public void performIgnore() {

		// Clears the error mark of this single occurrence only; the ignore list is left unchanged.
		mDocument.removeSpellingError(mPosition.getWordStart(), mPosition.length());

		performNext();
	}

/**
 * Ignores all occurences of the current word.
 */
	public void performIgnoreAll() {

		// The upper-case key makes later checks of any casing count as correct; the engine also
		// ignores the word for the current locale, and the document's spelling is updated.
		mIgnored.put(getCurrentWord().toUpperCase(), getCurrentWord());

		mSpell.addLocalyIgnored(getCurrentLocale(), getCurrentWord());

		mDocument.updateSpelling();

		performNext();
	}

/**
 * Searches for the next spelling error.
 */
	public boolean findNextWord(boolean initial, boolean mayRestart) {

		// Clears suggestions left by a previous blacklist hit so they are not shown for the next
		// word.
		mSuggestions = null;

		// The first search starts from the caret's active position, later searches from its
		// document position.
		int caretPos = initial ? mCaret.getActivePosition() : mCaret.getDocumentPosition();
		// If the caret moved since the last word was shown, the next-word start becomes the caret
		// position, so the search resumes there.
		if (mLastCaretPos != caretPos) {

			setPosition(new Word(mPosition.getWordStart(), caretPos, mPosition.getText(), mPosition.length(),
					isCurrentSentenceStart(), getCurrentLocale()));
		}

		boolean confirmRestart = true;

		boolean terminate;

		do {
			terminate = false;
			// Reaching the document end offers a restart at most once per call, and only when
			// mayRestart is set and the document's first word lies before the starting caret.
			// Otherwise the loop ends and false is returned.
			if (mPosition.getNextWordStart() >= mDocument.getLength()) {

				terminate = true;

				Word firstWord = mDocument.getNextWord(0, mSpell);

				if (confirmRestart && firstWord.getWordStart() < caretPos) {
					confirmRestart = false;
					if (mayRestart && showRestartConfirmation()) {
						// last word was reached, restart from document beginning
						setPosition(new Word(0, 0, "", 0, true, getCurrentLocale()));
						terminate = false;
					}
				}
			}
			if (terminate) {
				break;
			}

			setPosition(mDocument.getNextWord(mPosition.getNextWordStart(), mSpell));

			// Zero-length words are skipped.
			if (mPosition.length() > 0) {

				// A blacklist error at the word start wins over the engine: the position is
				// widened to the error's range, its suggestions are preloaded, and the word is
				// shown without a check result.
				Paragraph.SpellingError spellingError = mDocument.getSpellingErrorAt(mPosition.getWordStart());

				if (spellingError != null && spellingError.isRepresentsBlacklistError()) {
					int from = spellingError.getDocumentPosition();
					int length = spellingError.getLength();
					setPosition(new Word(from, from + length + 1, mDocument.getAsText(from, from + length), length,
							isCurrentSentenceStart(), getCurrentLocale()));

					mSuggestions = spellingError.getSuggestions();

					setCurrentWord(mPosition.getText(), mPosition.getWordStart(), mPosition.length(), null);

					return true;
				}

				// In blacklist-only mode every other word is skipped without asking the engine.
				if (mDialog.isBlacklistErrorsOnly()) {

					continue;
				}

				String wordStr = mPosition.getText();

				SpellcheckerResult checkResult = checkWord(wordStr, mPosition.isSentenceStart(), mPosition.isURI());

				if (!SpellcheckerResult.CORRECT.equals(checkResult)) {
					setCurrentWord(wordStr, mPosition.getWordStart(), mPosition.length(), checkResult);

					return true;
				}
			}
		} while (true);

		return false;
	}

	private boolean showRestartConfirmation() {
		return mDialog.showRestartConfirmation();
	}

	/**
	 * Ignored words count as correct in any casing. Otherwise the engine checks with the current
	 * locale, where the dialog's language choice overrides the word's locale.
	 */
	private SpellcheckerResult checkWord(String word, boolean sentenceStart, boolean uri) {

		if (mIgnored.containsKey(word.toUpperCase()))
			return SpellcheckerResult.CORRECT;

		return mSpell.checkWord(getCurrentLocale(), word, sentenceStart, uri);
	}

/**
 * Searches backwards starting from the current position.
 */
	public void performPrevious() {

		if (!findPreviousWord()) {

			performClose();
		}
	}

	/**
	 * Walks backwards word by word until position 0, with no restart, and returns false when the
	 * start is reached without an error.
	 */
	private boolean findPreviousWord() {

		mSuggestions = null;

		// A moved caret becomes the word start, so the backward walk begins at the caret.
		if (mLastCaretPos != mCaret.getDocumentPosition()) {

			setPosition(new Word(mCaret.getDocumentPosition(), mPosition.getNextWordStart(), mPosition.getText(),
					mPosition.length(), isCurrentSentenceStart(), getCurrentLocale()));
		}

		boolean result = false;

		while (mPosition.getWordStart() != 0) {
			setPosition(mDocument.getPreviousWord(mPosition.getWordStart(), mSpell));

			if (mPosition.length() > 0) {
				// The error is looked up at the next-word start minus the word length, whereas the
				// forward search uses the word start.
				Paragraph.SpellingError spellingError = mDocument.getSpellingErrorAt(mPosition.getNextWordStart()
						- mPosition.length());

				if (spellingError != null && spellingError.isRepresentsBlacklistError()) {
					int from = spellingError.getDocumentPosition();
					int length = spellingError.getLength();
					setPosition(new Word(from, from + length, mDocument.getAsText(from, from + length), length,
							isCurrentSentenceStart(), getCurrentLocale()));

					mSuggestions = spellingError.getSuggestions();

					setCurrentWord(mPosition.getText(), mPosition.getNextWordStart() - mPosition.length(), mPosition
							.length(), null);

					return true;
				}

				if (mDialog.isBlacklistErrorsOnly()) {

					continue;
				}

				SpellcheckerResult checkResult = checkWord(mPosition.getText(), mPosition.isSentenceStart(), mPosition
						.isURI());

				if (!SpellcheckerResult.CORRECT.equals(checkResult)) {
					setCurrentWord(mPosition.getText(), mPosition.getNextWordStart() - mPosition.length(), mPosition
							.length(), checkResult);

					result = true;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Falls back from the word's locale to the document's locale, and to Locale.GERMANY when there
	 * is neither a position nor a document.
	 */
	public Locale getWordLocale() {
		return mPosition == null ? (mDocument == null ? Locale.GERMANY : mDocument.getLocale()) : mPosition.getLocale();
	}

	private Locale getCurrentLocale() {
		Locale result = mDialog.getCurrentLocale();

		return result == null ? getWordLocale() : result;
	}

	public ISpellDocument getDocument() {
		return mDocument;
	}

	/**
	 * Resets the position to the document start with the document's locale; document must be
	 * non-null.
	 */
	public void setDocument(ISpellDocument document) {

		mDocument = document;

		setPosition(new Word(0, 0, "", 0, false, document.getLocale()));
	}

	public Locale[] getInstalledLanguages() {
		return mSpell.getInstalledLanguages();
	}

	/**
	 * Drops the references to caret, document, engine and ignore list; methods that reach these
	 * fields afterwards find null.
	 */
	public void dispose() {

		mCaret = null;
		mDocument = null;
		mSpell = null;
		mIgnored = null;
	}

	public ISpellCaret getCaret() {

		return mCaret;
	}

	public void setCaret(ISpellCaret caret) {
		mCaret = caret;
	}

	/**
	 * Returns null after a blacklist hit, since such words are shown without a check.
	 */
	public SpellcheckerResult getCheckResut() {

		return mCheckResut;
	}
}
