package de.dorrevia.mtext.editor.model;

/**
 * The position within its paragraph that an element (for example a model mark) requires.
 */
public enum ElementPosition
{
    /** The element may stand anywhere. */
    ANY,
    /** The element must be the first one. */
    FIRST,
    /** The element must be the last one. */
    LAST
}
