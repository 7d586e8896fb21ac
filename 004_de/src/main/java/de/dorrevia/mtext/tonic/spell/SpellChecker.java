/*
 * Entry point for checking and suggesting, holding one CheckProvider and one SuggestProvider built
 * over the same Storage and Settings. check rejects overlong words, rewrites the word through the
 * input conversion table and delegates. suggest rejects overlong words, delegates, then rewrites
 * each suggestion in place through the output conversion table.
 */
package de.dorrevia.mtext.tonic.spell;

import de.dorrevia.mtext.tonic.spell.storage.Storage;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Spell checker for case-aware check and suggest.
 */
public class SpellChecker {
	/** The maximum length of words that we will even try to check. */
	public static final int MAX_WORD_LENGTH = 80;

	private final Storage mStorage;
	private final Settings mSettings;
	private final CheckProvider mCheckProvider;
	private final SuggestProvider mSuggestProvider;

	public SpellChecker(Storage storage) {
		this(storage, new SettingsImpl());
	}

	public SpellChecker(Storage storage, Settings settings) {
		mStorage = storage;
		mSettings = settings;
		mCheckProvider = new CheckProvider(storage, settings);
		mSuggestProvider = new SuggestProvider(storage, settings, mCheckProvider);
	}

	public boolean check(String word) {
		// Words longer than 80 characters count as misspelled without any lookup.
		if (word.length() > MAX_WORD_LENGTH) {
			return false;
		}
		if (!mSettings.getInputConversionTable().isEmpty()) {
			word = replace(word, mSettings.getInputConversionTable());
		}

		return mCheckProvider.check(word);
	}

	public List<String> suggest(String word, int count) {
		if (word.length() > MAX_WORD_LENGTH) {
			return Collections.emptyList();
		}

		List<String> suggestions = mSuggestProvider.suggest(word, count);
		// The rewrite uses List.set, so with an output table present, the list from
		// SuggestProvider has to accept set.
		if (!mSettings.getOutputConversionTable().isEmpty() && !suggestions.isEmpty()) {
			for (int i = 0; i < suggestions.size(); i++) {
				String w = suggestions.get(i);
				suggestions.set(i, replace(w, mSettings.getOutputConversionTable()));
			}
			return suggestions;
		} else {
			return suggestions;
		}
	}

	public Storage getStorage() {
		return mStorage;
	}

	public Settings getSettings() {
		return mSettings;
	}

	private String replace(String word, Map<String, String> table) {
		StringBuilder buffer = new StringBuilder(word);
		
		// Scans left to right and resumes just past each inserted replacement, so replaced text is
		// not rescanned. For example, with the table {ss→ß}, "Strasse" becomes "Straße", the next
		// search starts at index 5, finds nothing and returns -1.
		for (int lastIndex = 0; lastIndex >= 0 && lastIndex < buffer.length(); ) {
			lastIndex = replaceFirst(buffer, table, lastIndex);
		}
		
		return buffer.toString();
	}

	// replaces the earliest match of any table key at or after fromIndex; returns the index after the replacement or -1
	private int replaceFirst(StringBuilder word, Map<String, String> table, int fromIndex) {
		int minIndex = Integer.MAX_VALUE;
		String minPattern = "";
		String minReplacement = "";
		
		for (Map.Entry<String, String> e : table.entrySet()) {
			String pattern = e.getKey();
			int index = word.indexOf(pattern, fromIndex);
			// Strict less-than keeps the first key seen at an index; with SettingsImpl's
			// longest-first order, that is the longest key matching there.
			if (index >= 0 && index < minIndex) {
				minIndex = index;
				minPattern = pattern;
				minReplacement = e.getValue();
			}
		}

		if (minIndex != Integer.MAX_VALUE) {
			 word.replace(minIndex, minIndex + minPattern.length(), minReplacement);
			 return minIndex + minReplacement.length();
		}
		
		return -1;
	}
}
