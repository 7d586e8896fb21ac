package de.dorrevia.mtext.tonic.render.html.config;

/**
 * How an attachment matched by AttachmentMappingConfig is written into the HTML output.
 */
public enum AttachmentHandling {

    PAGE_IMAGES,    // IMG tag with src=mtx:<page>/<key>
    LINK,           // A tag with href: mtx:<page>/<key>
    IGNORE          // Do not create any tag
}
