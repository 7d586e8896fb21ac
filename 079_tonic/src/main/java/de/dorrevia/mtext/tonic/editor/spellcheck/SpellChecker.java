package de.dorrevia.mtext.tonic.editor.spellcheck;

import de.dorrevia.mtext.tonic.data.Language;

/**
 * Service to retrieve corrections for misspellings.
 */
public interface SpellChecker {

	/**
	 * Checks whether the passed word is correctly spelt.
	 *
	 * @param language whose dictionary to use.
	 * @param word     the string to be checked.
	 * @return the result of the check.
	 * @throws SpellCheckException if the word could not be checked.
	 */
	SpellCheckResult checkWord(Language language, String word) throws SpellCheckException;

	/**
	 * Fetches suggested corrections for given mis-spelt word.
	 *
	 * @param language whose dictionary to use.
	 * @param word     the word to retrieve substitutes for.
	 * @return the suggestions as an array.
	 * @throws SpellCheckException if corrections could not be retrieved.
	 */
	String[] suggestCorrections(Language language, String word) throws SpellCheckException;

	/**
	 * Listener interface which gets notified when a pending requests has been processed.
	 */
	interface SpellCheckPendingRequestListener {

		/**
		 * Called when spell check request for given word has been completed.
		 *
		 * @param language  language of the word for which spell check was requested.
		 * @param word      word for which spell check was requested.
		 * @param isCorrect true if word was posted as correct, otherwise false.
		 */
		void wordChecked(Language language, String word, boolean isCorrect);

		/**
		 * Called when correction request for given word has been completed.
		 *
		 * @param language    language of the word for which spell check was requested.
		 * @param word        word for which correction was requested.
		 * @param corrections corrections posted as result.
		 */
		void correctionsSuggested(Language language, String word, String[] corrections);

		/**
		 * Called when spell check request for given word cannot be sent or has not successfully completed.
		 *
		 * @param language the language.
		 * @param word     the word which has been checked.
		 */
		void wordCheckFailed(Language language, String word);

		/**
		 * Called when correction request cannot be sent or has not successfully completed.
		 *
		 * @param language the language.
		 * @param word     the word which has been checked.
		 */
		void correctionsSuggestingFailed(Language language, String word);
	}

	/**
	 * Adds listener for notifications about pending requests (after answer was posted).
	 *
	 * @param l the listener to add.
	 */
	public void addListener(SpellCheckPendingRequestListener l);

	/**
	 * Removes registered listener for notifications about pending requests (after answer was posted).
	 *
	 * @param l the listener to remove.
	 */
	public void removeListener(SpellCheckPendingRequestListener l);
}
