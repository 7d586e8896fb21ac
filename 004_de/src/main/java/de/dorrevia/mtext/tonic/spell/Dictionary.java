/*
 * Thin wrapper over a SpellChecker. check passes the word straight through, while suggest turns
 * the result list into an array and keeps it in a map keyed by the word alone, so every later call
 * for that word returns the first array it produced.
 */
package de.dorrevia.mtext.tonic.spell;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Dictionary {
	private final SpellChecker mSpellChecker;
	private final Map<String,String[]> mPreviousSuggestions = new HashMap<>();
	
	public Dictionary(SpellChecker spellChecker) {
		mSpellChecker = spellChecker;
	}
	
	public boolean check(String word) {
		return mSpellChecker.check(word);
	}
	
	public String[] suggest(String word, int numberOfSuggestions) {
		// TODO must not have an upper limit and cache by different parameters!
		String[] cached = mPreviousSuggestions.get(word);
		if (cached != null) {
			return cached;
		}
		
		List<String> list = mSpellChecker.suggest(word, numberOfSuggestions);
		String[] suggestions = list.toArray(new String[0]);
		mPreviousSuggestions.put(word, suggestions);
		return suggestions;
	}


}
