/*
 * Field-backed Settings with fixed starting values: sharp-s checks off, a case-insensitive
 * suggestion mapping, an edit-distance limit of Integer.MAX_VALUE, and compound parts of at least
 * three characters with no rules. Compound markers and part-case checks also start off. Both
 * conversion tables are TreeMaps ordered by CONV_COMPARATOR, which SpellChecker's replacement loop
 * relies on.
 */
package de.dorrevia.mtext.tonic.spell;

import de.dorrevia.mtext.tonic.spell.storage.MappingConfig;
import de.dorrevia.mtext.tonic.spell.storage.MappingConfigBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SettingsImpl implements Settings {
	private boolean mCheckSharps = false;
	
	@Override
	public boolean isCheckSharps() {
		return mCheckSharps;
	}
	
	@Override
	public void setCheckSharps(boolean checkSharps) {
		mCheckSharps = checkSharps;
	}
	
	/**
	 * Orders keys longest first and breaks ties alphabetically, e.g. "sch" comes before "ch",
	 * which comes before "sh". SpellChecker.replaceFirst keeps the first key it finds at the
	 * earliest index, so when two keys match at the same position the longer one wins.
	 */
	private static final Comparator<String> CONV_COMPARATOR = new Comparator<String>() {
		@Override
		public int compare(String o1, String o2) {
			// intentionally descending order so that longer sequences are processed first
			int byLength = -Integer.compare(o1.length(), o2.length());
			return byLength != 0 ? byLength : o1.compareTo(o2);
		}
	};
	
	private Map<String, String> mInputConversionTable = new TreeMap<>(CONV_COMPARATOR);

	@Override
	public Map<String, String> getInputConversionTable() {
		return mInputConversionTable;
	}

	@Override
	public void setInputConversionTable(Map<String, String> table) {
		// The entries are copied into a fresh TreeMap, so any map type gets the length ordering
		// and later changes to the caller's map do not reach the table.
		mInputConversionTable = new TreeMap<>(CONV_COMPARATOR);
		mInputConversionTable.putAll(table);
	}

	private Map<String, String> mOutputConversionTable = new TreeMap<>(CONV_COMPARATOR);
	
	@Override
	public Map<String, String> getOutputConversionTable() {
		return mOutputConversionTable;
	}

	@Override
	public void setOutputConversionTable(Map<String, String> table) {
		mOutputConversionTable = new TreeMap<>(CONV_COMPARATOR);
		mOutputConversionTable.putAll(table);
	}

	/**
	 * Ignores case and starts with no mappings; SpellCheckerBuilder seeds its mapping builder from
	 * this value and replaces it when build runs.
	 */
	private MappingConfig mSuggestingMapping = MappingConfigBuilder.builder().setIgnoreCase(true).build();
	
	@Override
	public void setSuggestingMapping(MappingConfig config) {
		mSuggestingMapping = config;
	}

	@Override
	public MappingConfig getSuggestingMapping() {
		return mSuggestingMapping;
	}

	private int mMaxEditDistanceSuggestions = Integer.MAX_VALUE;
	
	@Override
	public void setMaxEditDistanceSuggestions(int value) {
		mMaxEditDistanceSuggestions = value;
	}

	@Override
	public int getMaxEditDistanceSuggestions() {
		return mMaxEditDistanceSuggestions;
	}

	/**
	 * With 3, CheckProvider tries two-part splits only for words of 6 or more characters and
	 * three-part splits from 9. For a 7-letter word, the split point runs from 3 to 4.
	 */
	private static final int DEFAULT_COMPOUND_MIN = 3;

	private int mCompoundMin = DEFAULT_COMPOUND_MIN;

	@Override
	public void setCompoundMin(int compoundMin) {
		mCompoundMin = compoundMin;
	}

	@Override
	public int getCompoundMin() {
		return mCompoundMin;
	}

	/**
	 * getCompoundRules returns this list itself, so SpellCheckerBuilder.addRule appends to it in
	 * place; setCompoundRules swaps in the caller's list without copying it.
	 */
	private List<Pattern> mCompoundRules = new ArrayList<>();
	/**
	 * SpellCheckerBuilder sets this once a word carries COMPOUND_BEGIN, COMPOUND_MIDDLE or
	 * COMPOUND_END. While it is false, CheckProvider skips two- and three-part splitting.
	 */
	private boolean mCompoundFlagUsed;
	private boolean mCheckCompoundCase;

	@Override
	public List<Pattern> getCompoundRules() {
		return mCompoundRules;
	}

	@Override
	public void setCompoundRules(List<Pattern> compoundRules) {
		this.mCompoundRules = compoundRules;
	}

	@Override
	public void setCompoundFlagUsed(boolean compoundFlagUsed) {
		this.mCompoundFlagUsed = compoundFlagUsed;
	}

	@Override
	public boolean isCompoundFlagUsed() {
		return mCompoundFlagUsed;
	}

	@Override
	public void setCheckCompoundCase(boolean checkCompoundCase) {
		mCheckCompoundCase = checkCompoundCase;
	}

	@Override
	public boolean isCheckCompoundCase() {
		return mCheckCompoundCase;
	}
}
