package de.dorrevia.mtext.tonic.render.html.config;

/**
 * TonicHTMLRendererConfiguration uses PRODUCE_EMBEDDED unless setStyleLocation changes it.
 */
public enum StyleLocation {

    /**
     * Put CSS style information into style attribute; this is when referencing CSS files cannot be used.
     */
    PRODUCE_INLINE,
    /**
     * Put CSS style information into style element.
     */
    PRODUCE_EMBEDDED,
    /**
     * Assume style information is already included in the HTML by external style or link. This should be used to improve performance.
     */
    IGNORE
}
