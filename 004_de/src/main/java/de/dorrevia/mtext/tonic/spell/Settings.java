/*
 * Mutable options that SpellCheckerBuilder fills in and that SpellChecker and CheckProvider read
 * on each call. They cover text conversion before checking and after suggesting, the suggestion
 * mapping and its limit, sharp-s case handling, and the rules for splitting a word into compound
 * parts.
 */
package de.dorrevia.mtext.tonic.spell;

import de.dorrevia.mtext.tonic.spell.storage.MappingConfig;

import java.util.List;
import java.util.Map;

public interface Settings {
	boolean isCheckSharps();

	void setCheckSharps(boolean checkSharps);

	Map<String, String> getInputConversionTable();

	void setInputConversionTable(Map<String, String> table);

	Map<String, String> getOutputConversionTable();

	void setOutputConversionTable(Map<String, String> table);

	void setSuggestingMapping(MappingConfig config);
	MappingConfig getSuggestingMapping();

	void setMaxEditDistanceSuggestions(int value);

	int getMaxEditDistanceSuggestions();

	void setCompoundMin(int compoundMin);

	int getCompoundMin();

	List<Pattern> getCompoundRules();

	void setCompoundRules(List<Pattern> compoundRules);

	void setCompoundFlagUsed(boolean compoundFlagUsed);

	boolean isCompoundFlagUsed();

	void setCheckCompoundCase(boolean checkCompoundCase);

	boolean isCheckCompoundCase();
}
