package de.dorrevia.mtext.editor.model;

/**
 * Constants are ordered from most to least supported. ordinal() and compareTo follow that order.
 */
public enum MTextCommandSupportLevel {
    /** Fully supported. */
    SUPPORTED,
    /** Still supported, but discouraged. */
    DEPRECATED,
    /** MText command is not supported. */
    UNSUPPORTED;
}
