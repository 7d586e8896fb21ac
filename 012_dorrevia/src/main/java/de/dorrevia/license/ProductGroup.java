package de.dorrevia.license;

/**
 * Groups of products.
 *
 */
public enum ProductGroup {

    /**
     * The main product.
     */
    MAIN,

    /**
     * The renderers.
     */
    RENDERER,

    /**
     * Groups the output channels.
     */
    OUTPUT_CHANNEL;

}
