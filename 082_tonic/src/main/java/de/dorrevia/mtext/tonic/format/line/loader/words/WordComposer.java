/*
 * Accumulates the chars of one word in a reused buffer; a space is kept in the word and signals
 * that the word is complete.
 */
package de.dorrevia.mtext.tonic.format.line.loader.words;

public class WordComposer {
	final private StringBuilder mWord = new StringBuilder();

	WordComposer() {
	}

	/** Adds the char to the word. */
	WordLoadingStatus addChar(char pChar) {
		mWord.append(pChar);
		if (pChar == ' ') {
			return WordLoadingStatus.WORD_IS_AVAILABLE;
		} else {
			return WordLoadingStatus.CONTINUE;
		}
	}

	/**
	 * Returns the live buffer, so the caller's changes affect the word, and clear empties what
	 * they hold.
	 */
	StringBuilder getWord() {
		return mWord;
	}

	int getWordLength() {
		return mWord.length();
	}

	void clear() {
		mWord.setLength(0);
	}

	public enum WordLoadingStatus {
		CONTINUE, WORD_IS_AVAILABLE, SPECIAL_CHAR_NOT_ADDED
	}
}
