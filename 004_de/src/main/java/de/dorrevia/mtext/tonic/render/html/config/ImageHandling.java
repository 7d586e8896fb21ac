package de.dorrevia.mtext.tonic.render.html.config;

/**
 * How an image matched by ImageMappingConfig is written into the HTML output.
 */
public enum ImageHandling {

    DATA_URI,       // the mime part is embedded using data: URL
    MIME_PART,      // the URL is used to replace the original one and presumably resolved during HTML MIME part generation
    REFERENCE,      // the URL of the original image is retained
    IGNORE          // remove any images
}
