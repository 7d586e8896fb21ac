/*
 * Lists legend placements: none, two outside the plot and six inside it.
 */
package de.dorrevia.mtext.tonic.charts.style.proptypes;

/**
 * Enumeration for legend position.
 */
public enum LegendPosition {

    NONE,
    OUTSIDE_RIGHT,
    OUTSIDE_BOTTOM,
    INSIDE_TOP,
    INSIDE_TOP_LEFT,
    INSIDE_TOP_RIGHT,
    INSIDE_BOTTOM,
    INSIDE_BOTTOM_LEFT,
    INSIDE_BOTTOM_RIGHT
}
