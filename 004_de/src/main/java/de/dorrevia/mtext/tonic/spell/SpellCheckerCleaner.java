package de.dorrevia.mtext.tonic.spell;

import de.dorrevia.mtext.tonic.spell.storage.FindResult;
import de.dorrevia.mtext.tonic.spell.storage.Storage;
import de.dorrevia.mtext.tonic.spell.storage.StorageFactories;
import de.dorrevia.mtext.tonic.spell.storage.StorageFactory;

import java.util.Set;

/**
 * Removes words from the spell checker's dictionary storage depending on the given filter(s).
 */
public class SpellCheckerCleaner {
    private final StorageFactory mStorageFactory;
    
    /**
     * @param storageFactory the storage factory creating the storage of the cleaned spell checker
     * @return the SpellCheckerCleaner instance
     */
    public static SpellCheckerCleaner with(StorageFactory storageFactory) {
        return new SpellCheckerCleaner(storageFactory);
    }

    /**
     * Returns an instance with the default storage (see {@link de.dorrevia.mtext.tonic.spell.storage.StorageFactories}).
     * 
     * @return the SpellCheckerCleaner instance
     */
    public static SpellCheckerCleaner withDefault() {
        return new SpellCheckerCleaner(StorageFactories.defaultStorage());
    }

    public SpellCheckerCleaner(StorageFactory storageFactory) {
        mStorageFactory = storageFactory;
    }
    
    /**
     * Cleans (recreates) the given spell checker instance by removing words filtered by the given filter(s).
     * 
     * @param spellChecker the spell checker instance to clean
     * @param filters filters deciding if a word is to be removed
     * @return the new spell checker instance contained underlying cleaned storage
     */
    public SpellChecker clean(SpellChecker spellChecker, Filter... filters) {
        return clean(spellChecker, null, filters);
    }
    
    /**
     * Recreates the storage removing words filtered by the given filter(s).
     * 
     * @param spellChecker the spell checker instance to clean
     * @param removedWordsConsumer an optional consumer that will be called for removed words
     * @param filters filters deciding if a word is to be removed
     * @return the new spell checker instance contained underlying cleaned storage
     */
    public SpellChecker clean(SpellChecker spellChecker, Consumer removedWordsConsumer, Filter... filters) {
        // The original storage is only read. Kept words are copied into a fresh storage from the
        // factory, and a new checker is returned.
        Storage originalStorage = spellChecker.getStorage();
        Storage newStorage = mStorageFactory.create();
        AccumulatedFilter filter = accFilters(filters);
        
        for (FindResult findResult : originalStorage) {
            String word = findResult.getWord();
            Set<Marker> markers = findResult.getMarkers();
            // Null means no filter matched and the word is kept. Otherwise the matching filter is
            // passed on to the consumer.
            Filter test = filter.test(word, markers, spellChecker);
            if (test == null) {
                newStorage.add(word, markers);
            } else if (removedWordsConsumer != null){
                removedWordsConsumer.accept(word, markers, test);
            }            
        }
        
        // The new checker takes the settings of the given one, so only the word list changes.
        return new SpellChecker(newStorage, spellChecker.getSettings());
    }
    
    private AccumulatedFilter accFilters(Filter... filters) {
        // With no filters, every word is kept.
        if (filters.length ==  0) {
            return (word, markers, sc) -> null;
        }
        
        // A single filter gives the same result as the general loop below, just without iterating.
        if (filters.length == 1) {
            Filter filter = filters[0];
            return (word, markers, sc) -> {
                if (filter.test(word, markers, sc)) {
                    return filter;
                } else {
                    return null;
                }
            };
        }
        
        return (word, markers, sc) -> {
            // Filters are tried in the given order and the first match wins. Later filters are
            // neither evaluated nor reported for that word.
            for (Filter filter : filters) {
                if (filter.test(word, markers, sc)) {
                    return filter;
                }
            }
            return null;
        };
    }
    
    /**
     * Removes words from storage if a filter test is passed.
     */
    public interface Filter {
        /**
         * 
         * @param word the word
         * @param markers the markers
         * @param spellChecker the spell checker
         * @return <code>true</code> if word is to be removed
         */
        boolean test(String word, Set<Marker> markers, SpellChecker spellChecker);        
    }
    
    /**
     * Receives each removed word with its markers and the filter that removed it.
     */
    public interface Consumer {
        void accept(String word, Set<Marker> markers, Filter filter);
    }

    private interface AccumulatedFilter {
        Filter test(String word, Set<Marker> markers, SpellChecker spellChecker);
    }
}
