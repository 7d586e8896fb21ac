package de.dorrevia.mtext.tonic.charts.style.proptypes;

/**
 * Enumeration for plot marker types.
 */
public enum PlotMarkerType {

    /**
     * PlotMarkerTypeConverter stores these names lower-cased, so renaming one breaks reading
     * stored values.
     */
    NONE,
    CIRCLE,
    CROSS,
    DIAMOND,
    OVAL,
    PLUS,
    RECTANGLE,
    SQUARE,
    TRAPEZOID,
    TRIANGLEDOWN,
    TRIANGLEUP
}
