/*
 * Defines the flat, JSON-friendly shape of the settings as getter and setter pairs that the
 * AutoBean factory implements, with patterns and mapping configs kept only as strings and string
 * maps. Every property uses a boxed type, so one absent from decoded JSON reads as null, which the
 * converter treats as "keep the default".
 */
package de.dorrevia.mtext.tonic.spell.io;

import java.util.List;
import java.util.Map;

public interface SimplifiedSettings {

    void setCheckSharps(Boolean checkSharps);

    Boolean getCheckSharps();

    void setInputConversionTable(Map<String, String> inputConversionTable);

    Map<String, String> getInputConversionTable();

    void setOutputConversionTable(Map<String, String> outputConversionTable);

    Map<String, String> getOutputConversionTable();

    /**
     * Each map holds a "pattern" key and a "replacement" key.
     */
    void setSuggestingMapping(List<Map<String, String>> suggestingMapping);

    List<Map<String, String>> getSuggestingMapping();

    void setMaxEditDistanceSuggestions(Integer maxEditDistanceSuggestions);

    Integer getMaxEditDistanceSuggestions();

    void setCompoundMin(Integer compoundMin);

    Integer getCompoundMin();

    void setCompoundRules(List<String> compoundRules);

    List<String> getCompoundRules();

    void setCompoundFlagUsed(Boolean compoundFlagUsed);

    Boolean getCompoundFlagUsed();

    void setCheckCompoundCase(Boolean checkCompoundCase);

    Boolean getCheckCompoundCase();

}
