package de.dorrevia.mtext.tonic.spell.storage;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A builder to create mapping configurations.
 */
public class MappingConfigBuilder {

    /**
     * Creates a mapping configuration from the given mapping entries and ignore case as parameter.
     *
     * @param set a set with mapping entries
     * @param ignoreCase if the created mapping configuration should ignore case
     * @return a <b>new</b> instance
     */
    public static MappingConfig from(Set<MappingEntry> set, boolean ignoreCase) {
        return new MappingConfigImpl(set, ignoreCase);
    }

    /**
     * Merges two given mapping configurations into a <b>new</b> mapping configuration. Both given
     * configurations won't be changed. 
     * 
     * @param c1 a mapping configuration
     * @param c2 a mapping configuration
     * @return a <b>new</b> mapping configuration
     */
    public static MappingConfig merge(MappingConfig c1, MappingConfig c2) {
        MappingConfigBuilder builder;

        // True exactly when the two configs differ in ignoreCase. Lowering both sides makes the
        // case-sensitive entries fit the merged ignore-case config and collapses entries that
        // differ only in case.
        final boolean mapCase = (c1.ignoreCase() && !c2.ignoreCase())
                || (!c1.ignoreCase() && c2.ignoreCase());

        if (mapCase) {
            // add the entries of both configs in lower case
            builder = new MappingConfigBuilder();
            for (MappingEntry entry : c1.getMappingEntries()) {
                builder.entry(entry.toLowerCase());
            }
            for (MappingEntry entry : c2.getMappingEntries()) {
                builder.entry(entry.toLowerCase());
            }

        } else {
            // create builder from first config and add the entries from second
            builder = new MappingConfigBuilder(c1);
            for (MappingEntry entry : c2.getMappingEntries()) {
                builder.entry(entry);
            }
        }

        // ignore case if at least one config ignores case
        builder.setIgnoreCase(c1.ignoreCase() || c2.ignoreCase());

        return builder.build();
    }

    /**
     * Creates a new builder and sets the mapping entries from the given mapping configuration. The
     * mapping configuration is only read.
     *
     * @param config a mapping configuration
     * @return a new builder instance
     */
    public static MappingConfigBuilder builder(MappingConfig config) {
        return new MappingConfigBuilder(config);
    }

    /**
     * Creates a new builder instance.
     *
     * @return a new builder instance
     */
    public static MappingConfigBuilder builder() {
        return new MappingConfigBuilder();
    }

    private final Set<MappingEntry> mSet;
    private boolean mIgnoreCase;

    private MappingConfigBuilder() {
        // LinkedHashSet keeps insertion order and drops equal entries, so repeating a pattern and
        // replacement has no effect.
        mSet = new LinkedHashSet<>();
    }

    private MappingConfigBuilder(MappingConfig config) {
        mSet = new LinkedHashSet<>(config.getMappingEntries());
        // Copies the entries and the case flag; the given config is only read.
        mIgnoreCase = config.ignoreCase();
    }

    /**
     * Maps the given pattern as single string to any of the given replacements strings.
     *
     * @param pattern the text to find
     * @param replacements the replacements
     * @return this instance
     */
    public MappingConfigBuilder map(String pattern, String... replacements) {
        put(pattern, replacements);
        return this;
    }

    /**
     * Maps the given pattern strings each to all others.
     *
     * @param patterns array with strings
     * @return this instance
     */
    public MappingConfigBuilder equivalents(String... patterns) {
        // n patterns give n*(n-1) entries, e.g. "a", "b", "c" give six: a to b, a to c, b to a, b
        // to c, c to a, c to b.
        for (int i = 0; i < patterns.length; i++) {
            for (int j = 0; j < patterns.length; j++) {
                if (i != j) {
                    put(patterns[i], patterns[j]);
                }
            }
        }

        return this;
    }

    /**
     * Adds a mapping for the given pattern strings each to an empty string.
     *
     * @param patterns array with strings
     * @return this instance
     */
    public MappingConfigBuilder ignore(String... patterns) {
        for (String pattern : patterns) {
            put(pattern, "");
        }
        return this;
    }

    /**
     * Set to {@code true} factor out any differences between uppercase and lowercase letters.
     *
     * @param b ignore case
     * @return this instance
     */
    public MappingConfigBuilder setIgnoreCase(boolean b) {
        mIgnoreCase = b;
        return this;
    }

    public MappingConfigBuilder entry(MappingEntry entry) {
        mSet.add(entry);
        return this;
    }

    private void put(String pattern, String... replacements) {
        // Rejected before any entry is added, so a failing call leaves the builder unchanged.
        if (pattern == null || pattern.isEmpty()) {
            throw new IllegalArgumentException("Pattern not set!");
        }

        // With no replacements nothing is added, though the pattern is still checked.
        for (String replacement : replacements) {
            put(pattern, replacement);
        }
    }

    private void put(String pattern, String replacement) {
        if (pattern == null || pattern.isEmpty()) {
            throw new IllegalArgumentException("Pattern not set!");
        }
        // compile strips the ^ and $ anchors; an entry equal to one already present is dropped.
        mSet.add(new MappingEntry(MappingPattern.compile(pattern), replacement));
    }

    /**
     * Creates a new <b>immutable</b> mapping configuration.
     *
     * @return new instance
     */
    public MappingConfig build() {
        // The new config copies the set, so later builder calls do not change a config already
        // built.
        return from(mSet, mIgnoreCase);
    }
}
