package de.dorrevia.mtext.tonic.editor.speech.semantics;

import de.dorrevia.mtext.tonic.editor.speech.AbstractTextAnalysis;
import de.dorrevia.mtext.tonic.editor.speech.Score;
import de.dorrevia.mtext.tonic.editor.speech.Suggestion;

import java.util.List;
import java.util.Map;

/**
 * Analysis of text data for semantics.
 */
public class SemanticsAnalysis extends AbstractTextAnalysis {

	/**
	 * Categories which are handled by spell checking (in contrast to semantics analysis).
	 */
	private static final String[] CATEGORIES_SPELLCHECKING = new String[] {
		"TYPOS", "CASING"
 	};

	/**
	 * Category which represents a typo (e.g. wrong word/inflection in a context).
	 */
	private static final String CATEGORY_ERROR = "error";

	/**
	 * Both lists are stored as passed and not copied, so later changes by the caller show through.
	 */
	private final List<Suggestion> mSuggestions;
	private final List<Score> mScores;

	public SemanticsAnalysis(String text, Map<String, Object> parameters, List<Suggestion> suggestions, List<Score> scores) {
		super(text, parameters);
		mSuggestions = suggestions;
		mScores = scores;
	}

	/**
	 * Retrieves the issue suggestions.
	 * 
	 * @return the suggestions (or null if none).
	 */
	public List<Suggestion> getSuggestions() {
		return mSuggestions;
	}

	/**
	 * Retrieves the scores.
	 * 
	 * @return the scores (or null if not available).
	 */
	public List<Score> getScores() {
		return mScores;
	}

	/***
	 * Determines if a category belongs to spellchecking.
	 * 
	 * @param category the category (or null).
	 * @return true if category is spell checking related, false otherwise.
	 */
	public static boolean isSpellchecking(String category) {
		// The match is exact and case-sensitive, so "typos" does not count, and null returns
		// false.
		for (String item : CATEGORIES_SPELLCHECKING) {
			if (item.equals(category)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Lower-case "error", unlike the upper-case spell-checking categories; the comparison is
	 * case-sensitive and null returns false.
	 */
	public static boolean isError(String category) {
		return CATEGORY_ERROR.equals(category);
	}
}
