package de.dorrevia.mtext.tonic.render.html.config;

/**
 * Configuration of generation of css classes.
 * ALL generates classes for all supported elements.
 * CUSTOM_ONLY generates classes only for tags that have custom class configuration.
 */
public enum ProduceCssClasses {

    /**
     * TonicHTMLRendererConfiguration uses ALL unless setProduceCssClasses changes it.
     */
    ALL,
    CUSTOM_ONLY
}
