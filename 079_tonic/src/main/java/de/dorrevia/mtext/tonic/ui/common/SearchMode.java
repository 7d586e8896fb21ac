package de.dorrevia.mtext.tonic.ui.common;

/**
 * Search modes.
 */
public enum SearchMode {
    /** The whole text is interpreted as a phrase */
    EXACT,

    /** The text is interpreted as multiple terms combined with and */
    AND,

    /** The text is interpreted as multiple terms combined with the OR operator */
    OR,
}
