package de.dorrevia.mtext.pclbox.paint.raster;

public enum PCLRasterScalingMode {

    // Scaling using resolution:
    RESOLUTION_SCALING,

    // Arbitrary scaling:
    ARBITRARY_SCALING,
}
