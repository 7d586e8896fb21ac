/*
 * Raster origin: x is zero or the cursor's x; y is the cursor's y in both cases.
 */
package de.dorrevia.mtext.pclbox.paint.raster;

public enum PCLRasterPositioningMode {
    LEFT_BOUNDARY,
    CURRENT_POSITION,
    ;
}
