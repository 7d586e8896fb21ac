/*
 * Builds suggestions for a word the check provider rejects, first through a storage lookup with
 * the settings' suggesting mapping, then by an edit-distance search of the storage. Edit-distance
 * candidates pass through a SuggestionsQueue that keeps the lowest weighs. They are then recased
 * to match an upper-cased or capitalized input. Entries marked NO_SUGGEST, ONLY_IN_COMPOUND or
 * FORBIDDEN are left out of both sources.
 */
package de.dorrevia.mtext.tonic.spell;

import de.dorrevia.mtext.tonic.spell.storage.FindResult;
import de.dorrevia.mtext.tonic.spell.storage.MappingConfig;
import de.dorrevia.mtext.tonic.spell.storage.Storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class SuggestProvider {
    private final Storage mStorage;
    private final Settings mSettings;
    private final CheckProvider mCheckProvider;

    SuggestProvider(Storage storage, Settings settings, CheckProvider checkProvider) {
        mStorage = storage;
        mSettings = settings;
        mCheckProvider = checkProvider;
    }
    
    List<String> suggest(String word, int count) {
        // A word that passes the check gets no suggestions at all.
        if (mCheckProvider.check(word)) {
            return Collections.emptyList();
        }

        ArrayList<String> out = new ArrayList<String>(count);
        // Mapping hits come first, in lookup order, and all of them are kept even if there are
        // more than count.
        out.addAll(suggestWithMapping(word));
        
        // Edit-distance slots are what count leaves after mapping, capped by the settings: with
        // count 5, two mapping hits and a cap of 2, this gives min(3, 2) = 2, and it is 0 once
        // mapping has filled count.
        int maxEditDistanceSuggestions = Math.min(Math.max(0, count - out.size()), mSettings.getMaxEditDistanceSuggestions());
        if (maxEditDistanceSuggestions > 0) {
            List<String> nearest = suggestByEditDistance(word, maxEditDistanceSuggestions);
            for (int i = 0; (i < nearest.size()) && (out.size() < count); ++i) {
                String s = nearest.get(i);
                // Skips words the mapping step already added, so no word appears twice.
                if (!out.contains(s)) {
                    out.add(s);
                }
            }            
        }
        
        return out;
    }
    
    private boolean isAllowedInSuggestions(Set<Marker> markers) {
        if ((markers.contains(Marker.NO_SUGGEST)) ||
                markers.contains(Marker.ONLY_IN_COMPOUND) ||
                markers.contains(Marker.FORBIDDEN)) {
            return false;
        }
        
        return true;
    }
    
    private Set<String> suggestWithMapping(String misspelled) {
        Set<String> set = new LinkedHashSet<String>();
        MappingConfig mapping = mSettings.getSuggestingMapping();
        Iterable<FindResult> results = mStorage.findWithMapping(misspelled, mapping);
        for (FindResult result : results) {
            if (isAllowedInSuggestions(result.getMarkers())) {
                set.add(result.getWord());
            }
        }
        
        return set;
    }
    
    private List<String> suggestByEditDistance(String misspelled, int count) {
        assert(count > 0);
        SuggestionsQueue queue = new SuggestionsQueue(count);
        
        int maxEditDistance = maxEditDistance(misspelled.length());
        // Words shorter than two characters get no edit-distance search.
        if (maxEditDistance == 0) {
            return Collections.emptyList();
        }
        
        boolean misspelledStartsWithLowerCase = startsWithLowerCase(misspelled);
        // On equal weighs, the sameCase flag makes the queue prefer words whose first letter
        // matches the input's case.
        mStorage.nearest(misspelled, maxEditDistance, true, (word, markers, weigh) -> {
            if (!isAllowedInSuggestions(markers)) {
                return;
            }

            boolean sameCase = (misspelledStartsWithLowerCase == startsWithLowerCase(word));
            queue.offer(word, weigh, sameCase);
        });

        return mapCase(misspelled, queue.asList());
    }
    
    private boolean startsWithLowerCase(String word) {
        if (word.isEmpty()) {
            return true;
        }
        
        return StringUtils.isLowerCase(word.charAt(0));
    }
    
    // Adapts the case of the suggestions to an upper cased or capitalized misspelled word
    private List<String> mapCase(String misspelled, List<String> suggestions) {
        boolean upperCased = StringUtils.isUpperCased(misspelled);
        boolean capitalized = StringUtils.isCapitalized(misspelled);
        
        if (upperCased || capitalized) {
            for (int i = 0; i < suggestions.size(); ++i) {
                String suggestion = suggestions.get(i);
                String mapped = null;

                // For input "HAUS" a suggestion "haus" becomes "HAUS", and for "Haus" it becomes
                // "Haus"; a capitalized suggestion is upper-cased only for upper-cased input, and
                // mixed-case ones stay as stored.
                if (StringUtils.isLowerCased(suggestion)) {
                    mapped = (upperCased) ? StringUtils.asUpperCased(suggestion) : StringUtils.asCapitalized(suggestion);
                } else if (upperCased && StringUtils.isCapitalized(suggestion)) {
                    mapped = StringUtils.asUpperCased(suggestion);
                }
                
                if (mapped != null) {
                    // The recased form replaces the entry in place only if the check provider
                    // accepts it; otherwise the stored form is kept.
                    if (mCheckProvider.checkDifferentCase(mapped, null)) {
                        suggestions.set(i, mapped);
                    }
                }
            }
            
            return suggestions;
        } else {
            return suggestions;
        }
    }
    
    /**
     * A six-letter word is searched within distance 2, and a three-letter word within 1.
     */
    private static int maxEditDistance(int misspelledWordLength) {
        if (misspelledWordLength < 2) {
            return 0;
        } else if (misspelledWordLength < 5) {
            return 1;
        } else if (misspelledWordLength < 8) {
            return 2;
        } else if (misspelledWordLength < 12) {
            return 3;
        } else {
            return 4;
        }
    }
}
