/*
 * Defines only a shared MIME type string; no rendering logic.
 */
package de.dorrevia.mtext.tonic.render.html;

public class TonicHTMLRenderer {

    /**
     * The X- prefix marks a nonstandard subtype; MIME types compare case-insensitively.
     */
    public static final String MIME_TONIC_HTML = "application/X-tonic-html";

}
