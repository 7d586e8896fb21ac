package de.dorrevia.mtext.tonic.spell.storage;

import java.util.Collection;

/**
 * A mapping configuration to map multiple input characters into a other result. The result
 * characters can be a single character or a string.
 *
 * This configuration is used for example to ignore some different strings and treat them as equal
 * like "č" and "c".
 */
public interface MappingConfig {

    /**
     * Gets all mapping entries.
     *
     * @return collection with mapping entries
     */
    Collection<MappingEntry> getMappingEntries();

    /**
     * Returns the mapping entries whose pattern starts with the given character. If ignore case is
     * set, the character is compared in lower case.
     *
     * @param c the first char of the source word
     * @return array if there are mapping entries or {@code null}
     */
    MappingEntry[] apply(char c);

    /**
     * Check if during search / find operations upper cases and lower cases should be treated as
     * same.
     *
     * @return {@code true} upper cases and lower cases are considered equal
     */
    boolean ignoreCase();
}
