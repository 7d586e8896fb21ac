package de.dorrevia.mtext.tonic.render.html.config;

/**
 * Mapping of external CSS to inline/embedded.
 * INLINE will copy the CSS into the HTML element
 * EMBED will put the CSS into a <style> element
 * REFERENCE will keep the <link> or @import with a link only
 */
public enum ExternalCSSHandling {

    /**
     * getContent loads text for EMBED and INLINE; REFERENCE never loads.
     */
    EMBED,
    REFERENCE,
    INLINE
}
