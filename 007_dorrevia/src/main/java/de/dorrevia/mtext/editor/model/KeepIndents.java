package de.dorrevia.mtext.editor.model;

/**
 * The different approaches on how existing paragraph indents will be kept.
 * <p> - {@code NONE} does not keep existing indents.
 * <p> - {@code BASIC} keeps some of the indent information.
 * <p> - {@code ALL} keeps all indentation.
 * 
 */
public enum KeepIndents {
    /**
     * Levels run from keeping no indents to keeping all of them, in ordinal order.
     */
    NONE, BASIC, ALL;
}
