package de.dorrevia.mtext.tonic.render.html.config;

/**
 * Key for CSS content used to import CSS file into the rendered HTML.
 *
 * USE_ALWAYS is used to import the style when no other style is imported.
 * For the following values, the MimePart name is matched, in this sequence, and used if at least one matches.
 * DOCUMENT_NAME is used to import the style sheet for a specific document.
 * TEMPLATE_ID matches the templateID of the applied template.
 * TEMPLATE_NAME matches the template name.
 * TEMPLATE_TITLE matches the template title.
 * TEMPLATE_DESCRIPTION matches the template description.
 */
public enum CSSKey {

    USE_ALWAYS,
    /**
     * The declaration order below follows the documented matching sequence; reordering constants
     * changes ordinal() and values() order.
     */
    DOCUMENT_NAME,
    TEMPLATE_ID,
    TEMPLATE_NAME,
    TEMPLATE_TITLE,
    TEMPLATE_DESCRIPTION
}
