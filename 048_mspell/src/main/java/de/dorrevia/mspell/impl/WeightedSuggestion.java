package de.dorrevia.mspell.impl;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Value class pairing a suggestion with a similarity information to the corresponding original value.
 */
public final class WeightedSuggestion {
	
	private final float similarity;
	private final String word;
	
	WeightedSuggestion(final float similarity, final String word) {
		this.similarity = similarity;
		this.word = word;
	}

	/**
	 * Gets the similarity of the original word to this suggestion.
	 * 
	 * @return		Similarity value.
	 */
	public float getSimilarity() {
		return similarity;
	}

	/**
	 * Gets the suggested word.
	 * 
	 * @return		The suggested word.
	 */
	public String getWord() {
		return word;
	}

	@Override
	public String toString() {
		StringBuilder rc = new StringBuilder("(");
		rc.append(this.word).append(", ").append(this.similarity).append(')');
		return rc.toString();
	}
	
	/**
	 * Gets a new comparator sorting {@link WeightedSuggestion} instances ordered by similarity. The higher the similarity
	 * value is the higher that word in overall sort order.
	 * 
	 * @param locale		The locale that String comparisons must follow.
	 * @return				The new {@link Comparator} properly initialized.
	 */
	public static Comparator<WeightedSuggestion> getComparator(Locale locale) {
		Collator collator = Collator.getInstance(locale);
		return new SuggestionComparator(collator);
	}
	
	private static class SuggestionComparator implements Comparator<WeightedSuggestion> {
		private final Collator collator;

		SuggestionComparator(Collator collator) {
			this.collator = collator;
		}
		
		@Override
		public int compare(WeightedSuggestion ws1, WeightedSuggestion ws2) {
			if (ws1.similarity < ws2.similarity) {
				return 1;	// ws1 is a worse match than ws2, it must be sorted behind it.
			} else if (ws1.similarity > ws2.similarity) {
				return -1;
			} else {
				return collator.compare(ws1.word, ws2.word);
			}
		}
	}
}
