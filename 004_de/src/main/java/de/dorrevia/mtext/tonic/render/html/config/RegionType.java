package de.dorrevia.mtext.tonic.render.html.config;

/**
 * Chosen per region through RegionConfig.getRegionType().
 */
public enum RegionType {

    /**
     * Surrounds the content with a main element.
     */
    MAIN,
    /**
     * Surrounds the content with a div element.
     */
    DIV,
    /**
     * Just ignores the region
     */
    IGNORE
}
