package de.dorrevia.mtext.tonic.spell;

import de.dorrevia.mtext.tonic.spell.storage.FindResult;
import de.dorrevia.mtext.tonic.spell.storage.MappingConfigBuilder;
import de.dorrevia.mtext.tonic.spell.storage.Storage;
import de.dorrevia.mtext.tonic.spell.storage.StorageFactories;
import de.dorrevia.mtext.tonic.spell.storage.StorageFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Merge multiple spell checker instances into one big spell checker instance (for example, from main dictionaries and
 * from user dictionary).
 */
public class SpellCheckerMerger {
    /**
     * Storage and settings of the target checker. Merging changes both in place.
     */
    private final Storage mStorage;
    private final Settings mSettings;

    /**
     * Creates a spell checker instance merged from the passed ones. The storage of the new spell checker will be created with
     * the given {@link StorageFactory}.
     *  
     * @param storageFactory factory to create the storage for the result spell checker
     * @param spellCheckers spell checkers that should be merged
     * @return new spell checker instance
     */
    public static SpellChecker merge(StorageFactory storageFactory, SpellChecker... spellCheckers) {
        // The result starts from an empty storage from the factory, and every given checker is
        // then joined into it in order.
        SpellChecker spellChecker = new SpellChecker(storageFactory.create());
        join(spellChecker, spellCheckers);
        return spellChecker;
    }
    
    /**
     * Creates a spell checker instance merged from the passed ones. The storage of the new spell checker will be the
     * {@link de.dorrevia.mtext.tonic.spell.storage.StorageFactories#defaultStorage() default storage}.
     *  
     * @param spellCheckers spell checkers that should be merged
     * @return new spell checker instance
     */
    public static SpellChecker merge(SpellChecker... spellCheckers) {
        return merge(StorageFactories.defaultStorage(), spellCheckers);
    }

    /**
     * Joins the other spell checker instances into the first one. The first
     * will be modified.
     * 
     * @param spellChecker spell checker instance that will be modified
     * @param spellCheckers spell checkers that should be merged into the first
     */
    public static void join(SpellChecker spellChecker, SpellChecker... spellCheckers) {
        SpellCheckerMerger merger = new SpellCheckerMerger(spellChecker);
        // Order matters: for a setting that a later checker moves away from its default, that
        // checker overrides earlier ones.
        for (SpellChecker other : spellCheckers) {
            merger.merge(other);
        }        
    }
    
    private SpellCheckerMerger(SpellChecker spellChecker) {
        this(spellChecker.getStorage(), spellChecker.getSettings());
    }
    
    private SpellCheckerMerger(Storage storage, Settings settings) {
        mStorage = storage;
        mSettings = settings;
    }

    private void merge(SpellChecker spellChecker) {
        mergeStorage(spellChecker.getStorage());
        mergeSettings(spellChecker.getSettings());        
    }

    private void mergeStorage(Storage storage) {
        for (FindResult findResult : storage) {
            mStorage.add(findResult.getWord(), findResult.getMarkers());
        }
    }

    private void mergeSettings(Settings settings) {
        // Scalar settings are taken only when they differ from a fresh SettingsImpl. A checker
        // left at defaults therefore never resets a value set by an earlier one.
        SettingsImpl defaultSettings = new SettingsImpl();
        
        if (settings.isCheckSharps() != defaultSettings.isCheckSharps()) {
            mSettings.setCheckSharps(settings.isCheckSharps());
        }
    
        // Conversion tables are unioned, and for the same key the entry of the checker being
        // merged in wins.
        mSettings.setInputConversionTable(mergeMaps(mSettings.getInputConversionTable(), settings.getInputConversionTable()));
        mSettings.setOutputConversionTable(mergeMaps(mSettings.getOutputConversionTable(), settings.getOutputConversionTable()));

        if (settings.getMaxEditDistanceSuggestions() != defaultSettings.getMaxEditDistanceSuggestions()) {
            mSettings.setMaxEditDistanceSuggestions(settings.getMaxEditDistanceSuggestions());
        }
        
        mSettings.setSuggestingMapping(MappingConfigBuilder.merge(mSettings.getSuggestingMapping(), settings.getSuggestingMapping()));
        
        if (settings.getCompoundMin() != defaultSettings.getCompoundMin()) {
            mSettings.setCompoundMin(settings.getCompoundMin());
        }
        
        mSettings.setCompoundRules(mergeLists(mSettings.getCompoundRules(), settings.getCompoundRules()));
        // The compound flag stays set once any merged checker uses it.
        mSettings.setCompoundFlagUsed(mSettings.isCompoundFlagUsed() || settings.isCompoundFlagUsed());
        
        if (settings.isCheckCompoundCase() != defaultSettings.isCheckCompoundCase()) {
            mSettings.setCheckCompoundCase(settings.isCheckCompoundCase());
        }        
    }

    private <T> List<T> mergeLists(List<T> l1, List<T> l2) {
        // A linked set drops duplicates while keeping first-seen order, so [a, b] plus [b, c]
        // gives [a, b, c].
        Set<T> set = new LinkedHashSet<T>();
        set.addAll(l1);
        set.addAll(l2);
    
        return new ArrayList<T>(set);
    }

    private <K, V> Map<K, V> mergeMaps(Map<K, V> m1, Map<K, V> m2) {
        Map<K, V> map = new LinkedHashMap<K, V>();
        // Keys of m1 keep their position, but values from m2 replace theirs, so {x=1} plus {x=2,
        // y=3} gives {x=2, y=3}.
        map.putAll(m1);
        map.putAll(m2);
        return map;
    }    
}
