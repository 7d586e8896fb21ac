package de.dorrevia.mtext.tonic.view;

/**
 * Enumeration describing layout and reading direction of BoxView elements
 *
 * @see BoxView
 */
public enum Direction {
    /**
     * Enum element indicating that the view contains elements from left to right.
     */
    LEFT_TO_RIGHT,
    /**
     * Enum element indicating that the view contains elements from right to left.
     */
    RIGHT_TO_LEFT,
    /**
     * Enum element indicating that the view contains elements from top to bottom.
     */
    TOP_TO_BOTTOM,
    /**
     * Enum element indicating that the view contains elements from bottom to top.
     */
    BOTTOM_TO_TOP;
}
