package de.dorrevia.mtext.tonic.spell.storage;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Default mapping configuration. The mapping entries are indexed by the first character of their
 * pattern text; with ignore case the index key and the entries are stored in lower case.
 */
public class MappingConfigImpl implements MappingConfig {

    private final Set<MappingEntry> mSet;
    private final boolean mIgnoreCase;

    private final Map<Character, MappingEntry[]> mMap;

    public MappingConfigImpl(Set<MappingEntry> set, boolean ignoreCase) {
        // Copied so that changes to the caller's set after construction do not reach this config.
        mSet = new LinkedHashSet<>(set);
        mIgnoreCase = ignoreCase;
        mMap = asMap();
    }

    private Map<Character, MappingEntry[]> asMap() {
        Map<Character, MappingEntry[]> map = new LinkedHashMap<>();
        for (MappingEntry mappingEntry : mSet) {
            MappingPattern pattern = mappingEntry.getPattern();

            // Keyed by the first char of the anchor-free text; an empty text throws
            // StringIndexOutOfBoundsException here.
            char c = pattern.getText().charAt(0);
            if (mIgnoreCase) {
                c = Character.toLowerCase(c); // lower case because it is the search key
            }

            // The array is rebuilt through a set for each entry, so lowercased entries that become
            // equal collapse. With ignore case, "A" to "x" and "a" to "x" leave one entry under
            // 'a'.
            MappingEntry[] entries = map.get(c);
            Set<MappingEntry> temp = new LinkedHashSet<>(entries == null ? 1 : entries.length);
            if (entries != null) {
                temp.addAll(Arrays.asList(entries));
            }

            if (mIgnoreCase) {
                temp.add(mappingEntry.toLowerCase());
            } else {
                temp.add(mappingEntry);
            }

            map.put(c, temp.toArray(new MappingEntry[temp.size()]));
        }
        return map;
    }

    @Override
    public MappingEntry[] apply(char c) {
        // Lowered the same way as the keys; gives null, not an empty array, when no entry starts
        // with c.
        return mMap.get(mIgnoreCase ? Character.toLowerCase(c) : c);
    }

    @Override
    public boolean ignoreCase() {
        return mIgnoreCase;
    }

    @Override
    public Collection<MappingEntry> getMappingEntries() {
        // Returns the entries as given, not lowercased, even with ignore case.
        return Collections.unmodifiableCollection(mSet);
    }
}
