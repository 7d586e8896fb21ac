/*
 * Gathers words, markers, compound rules, suggestion mappings, conversions and options into one
 * Storage and one SettingsImpl. build then fixes the suggestion mapping, commits the storage and
 * wraps both in a SpellChecker. Every setter returns the builder for chaining, and the checker
 * shares these same objects.
 */
package de.dorrevia.mtext.tonic.spell;

import de.dorrevia.mtext.tonic.spell.storage.MappingConfigBuilder;
import de.dorrevia.mtext.tonic.spell.storage.Storage;
import de.dorrevia.mtext.tonic.spell.storage.StorageFactories;
import de.dorrevia.mtext.tonic.spell.storage.StorageFactory;

import java.util.Arrays;
import java.util.EnumSet;

public class SpellCheckerBuilder {
	private final Storage mStorage;
	private final Settings mSettings;
	private final MappingConfigBuilder mSuggestingMapping;

	public static SpellCheckerBuilder with(StorageFactory storageFactory) {
		return new SpellCheckerBuilder(storageFactory);
	}

	public static SpellCheckerBuilder withDefault() {
		return new SpellCheckerBuilder(StorageFactories.defaultStorage());
	}

	private SpellCheckerBuilder(StorageFactory storageFactory) {
		mStorage = storageFactory.create();
		mSettings = new SettingsImpl();
		// Starts from the default suggesting mapping, so its ignore-case setting carries over;
		// addSuggestion entries accumulate here until build.
		mSuggestingMapping = MappingConfigBuilder.builder(mSettings.getSuggestingMapping());
	}

	public SpellCheckerBuilder add(String word) {
		mStorage.add(word);
		return this;
	}

	public SpellCheckerBuilder add(String word, Marker... markers) {
		if (markers.length > 0) {
			EnumSet<Marker> set = EnumSet.copyOf(Arrays.asList(markers));
			// Any compound position marker turns on compound splitting in CheckProvider;
			// ONLY_IN_COMPOUND alone does not.
			boolean flag = set.contains(Marker.COMPOUND_BEGIN) || set.contains(Marker.COMPOUND_MIDDLE) || set.contains(Marker.COMPOUND_END);
			if (flag) {
				mSettings.setCompoundFlagUsed(true);
			}
			if (set.isEmpty()) {
				mStorage.add(word);
			} else {
				mStorage.add(word, set);
			}
		} else {
			mStorage.add(word);
		}
		return this;
	}

	/**
	 * Each word is added without markers, so this never turns on the compound flag.
	 */
	public SpellCheckerBuilder addAll(String... words) {
		for (String word : words) {
			mStorage.add(word);
		}
		return this;
	}

	public SpellCheckerBuilder addRule(String pattern) {
		// Anchoring makes CheckProvider's findFirst match the whole word. For example, the rule
		// "ab-c" compiles as ^ab\-c$ once PatternFactory escapes the dash.
		Pattern p = PatternFactory.compile("^" + pattern + "$");
		mSettings.getCompoundRules().add(p);
		return this;
	}

	public SpellCheckerBuilder addSuggestion(String pattern, String replacement) {
		String p = "^" + pattern + "$";
		mSuggestingMapping.map(p, replacement);
		// The replacement is also stored as a plain dictionary word.
		mStorage.add(replacement);
		return this;
	}

	public SpellCheckerBuilder addInputConversion(String string, String replacement) {
		mSettings.getInputConversionTable().put(string, replacement);
		return this;
	}

	public SpellCheckerBuilder addOutputConversion(String string, String replacement) {
		mSettings.getOutputConversionTable().put(string, replacement);
		return this;
	}

	public SpellCheckerBuilder setMaxEditDistanceSuggestions(int count) {
		// The assert only runs when the JVM has assertions enabled; otherwise a negative count is
		// stored as given.
		assert count >= 0;
		mSettings.setMaxEditDistanceSuggestions(count);
		return this;
	}

	public SpellCheckerBuilder setCompoundMin(int compoundMin) {
		mSettings.setCompoundMin(compoundMin);
		return this;
	}

	public SpellCheckerBuilder setCheckCompoundCase(boolean b) {
		mSettings.setCheckCompoundCase(b);
		return this;
	}

	public SpellCheckerBuilder setCheckSharps(boolean b) {
		mSettings.setCheckSharps(b);
		return this;
	}

	public SpellChecker build() {
		mSettings.setSuggestingMapping(mSuggestingMapping.build());
		// Committing happens after all adds, and the suggestion mapping is set just before it.
		mStorage.commit();
		return new SpellChecker(mStorage, mSettings);
	}
}
