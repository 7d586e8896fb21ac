/*
 * Maps between the rich Settings object and the flat SimplifiedSettings bean in both directions,
 * and owns the AutoBean factory that SettingsIO also uses for decoding. On the way out, compiled
 * patterns are written in their toString form and mapping entries become two-key maps. On the way
 * in, each non-null property is copied onto a fresh SettingsImpl, strings are compiled back with
 * PatternFactory, and unusable mapping entries are logged and dropped.
 */
package de.dorrevia.mtext.tonic.spell.io;

import com.google.gwt.core.shared.GWT;
import com.google.web.bindery.autobean.vm.AutoBeanFactorySource;

import de.dorrevia.mtext.tonic.spell.LogManager;
import de.dorrevia.mtext.tonic.spell.Pattern;
import de.dorrevia.mtext.tonic.spell.PatternFactory;
import de.dorrevia.mtext.tonic.spell.Settings;
import de.dorrevia.mtext.tonic.spell.SettingsImpl;
import de.dorrevia.mtext.tonic.spell.storage.MappingConfig;
import de.dorrevia.mtext.tonic.spell.storage.MappingConfigBuilder;
import de.dorrevia.mtext.tonic.spell.storage.MappingEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class SimplifiedSettingsConverter {

    static final CustomAutoBeanFactory FACTORY = init();

    /**
     * GWT.create relies on client-side deferred binding, while AutoBeanFactorySource builds the
     * factory at run time on the JVM; the branch is taken once, when the class loads.
     */
    private static CustomAutoBeanFactory init() {
        if (GWT.isClient()) {
            return GWT.create(CustomAutoBeanFactory.class);
        } else {
            return AutoBeanFactorySource.create(CustomAutoBeanFactory.class);
        }
    }

    static SimplifiedSettings convert(Settings settings) {
        // The bean comes from the factory rather than a hand-written class, so that SettingsIO can
        // get its AutoBean back with AutoBeanUtils.getAutoBean.
        SimplifiedSettings out = FACTORY.settings().as();

        out.setCheckSharps(settings.isCheckSharps());

        // Both tables are already string maps and pass through without conversion.
        out.setInputConversionTable(settings.getInputConversionTable());
        out.setOutputConversionTable(settings.getOutputConversionTable());

        out.setSuggestingMapping(encode(settings.getSuggestingMapping()));

        out.setMaxEditDistanceSuggestions(settings.getMaxEditDistanceSuggestions());

        out.setCompoundMin(settings.getCompoundMin());
        out.setCompoundRules(encode(settings.getCompoundRules()));
        out.setCompoundFlagUsed(settings.isCompoundFlagUsed());

        out.setCheckCompoundCase(settings.isCheckCompoundCase());

        return out;
    }

    private static List<Map<String, String>> encode(MappingConfig config) {
        List<Map<String, String>> entries = new ArrayList<>();
        for (MappingEntry mappingEntry : config.getMappingEntries()) {
            Map<String, String> newEntry = new TreeMap<>();

            // Relies on Pattern.toString giving source that PatternFactory.compile accepts again
            // when decoding.
            newEntry.put("pattern", mappingEntry.getPattern().toString());
            newEntry.put("replacement", mappingEntry.getReplacement());

            entries.add(newEntry);
        }
        return entries;
    }

    private static List<String> encode(List<Pattern> list) {
        List<String> out = new ArrayList<>(list.size());
        for (Pattern pattern : list) {
            out.add(pattern.toString());
        }
        return out;
    }

    /**
     * Starting from a new SettingsImpl means any property the bean leaves null keeps whatever
     * default that class sets.
     */
    static Settings convert(SimplifiedSettings settings) {
        Settings out = new SettingsImpl();

        if (settings.getCheckSharps() != null) {
            out.setCheckSharps(settings.getCheckSharps());
        }

        if (settings.getInputConversionTable() != null) {
            out.setInputConversionTable(settings.getInputConversionTable());
        }

        if (settings.getOutputConversionTable() != null) {
            out.setOutputConversionTable(settings.getOutputConversionTable());
        }

        if (settings.getSuggestingMapping() != null) {
            out.setSuggestingMapping(decodeMappingConfig(settings.getSuggestingMapping()));
        }

        if (settings.getMaxEditDistanceSuggestions() != null) {
            out.setMaxEditDistanceSuggestions(settings.getMaxEditDistanceSuggestions());
        }

        if (settings.getCompoundMin() != null) {
            out.setCompoundMin(settings.getCompoundMin());
        }

        if (settings.getCompoundRules() != null) {
            out.setCompoundRules(decodeListOfPatterns(settings.getCompoundRules()));
        }

        if (settings.getCompoundFlagUsed() != null) {
            out.setCompoundFlagUsed(settings.getCompoundFlagUsed());
        }

        if (settings.getCheckCompoundCase() != null) {
            out.setCheckCompoundCase(settings.getCheckCompoundCase());
        }

        return out;
    }

    private static MappingConfig decodeMappingConfig(List<Map<String, String>> entries) {
        MappingConfigBuilder builder = MappingConfigBuilder.builder();

        // Example: {"pattern":"ss","replacement":""} is kept, because only a null replacement is
        // rejected, while {"replacement":"s"} is logged and skipped.
        for (Map<String, String> entry : entries) {
            String pattern = entry.get("pattern");
            if (pattern == null || pattern.isEmpty()) {
                LogManager.log("Mapping config entry ignored - pattern not set!");
                continue;
            }

            String replacement = entry.get("replacement");
            if (replacement == null) {
                LogManager.log("Mapping config entry ignored - replacement not set!");
                continue;
            }

            builder.map(pattern, replacement);
        }

        // Ignore-case is switched on for every decoded config, because the encoded entries carry
        // no such flag.
        builder.setIgnoreCase(true);

        return builder.build();
    }

    /**
     * Each string is compiled in list order, so rule order survives the round trip.
     */
    private static List<Pattern> decodeListOfPatterns(List<String> list) {
        List<Pattern> out = new ArrayList<>(list.size());
        for (String pattern : list) {
            out.add(PatternFactory.compile(pattern));
        }
        return out;
    }

}
