package de.dorrevia.mtext.tonic.view.proptypes;

/**
 * Enum to store types of elements.
 */
public enum ElementType {
    /**
     * Element belongs to the header.
     */
    HEADER,
    /**
     * Element belongs to the footer.
     */
    FOOTER,
    /**
     * Repeating elements from the header/footer parts of the result
     * document.
     */
    REPEATED_CONTAINER,
    /**
     * Element belongs to the footnotes container of the result document.
     */
    FOOTNOTES_CONTAINER,
    /**
     * Element belongs to the endnotes container of the result document.
     */
    ENDNOTES_CONTAINER,
    /**
     * Element belongs to the attachment container of the result document.
     */
    ATTACHMENT,
    /**
     * Element belongs to body part of the document.
     */
    MAIN_CONTENT_FLOW
}
