package de.dorrevia.mtext.tonic.charts.style.proptypes;

/**
 * Enumeration for axis types.
 */
public enum Axis {

    /**
     * Constant names are written in lower case by AxisConverter, so renaming one makes stored
     * values fail to read.
     */
    NONE,
    X,
    Y,
    BOTH;

}
