package de.dorrevia.mtext.tonic.dom.part.selector;

/**
 * The enumeration of possible settings for a {@link PartSelectorChild}.
 *
 */
public enum  PartSelectorDefault {
    /** Constant for <tt>default</tt> setting <tt>active</tt>. */
    TRUE,
    /** Constant for <tt>default</tt> setting <tt>inactive</tt>. */
    FALSE,
    /** Constant for <tt>default</tt> setting <tt>forced</tt>. */
    MANDATORY,
}
