package de.dorrevia.mtext.tonic.serialize.annotations;

/**
 * Selected through the contentType members of Element and ElementText, which both default to TEXT.
 */
public enum ContentType {
    /**
     * The value <b>must not</b> be entity encoded and will be wrapped in CDATA section.
     */
    CDATA,

    /**
     * The value will be serialized as regular text and must be entity encoded.
     */
    TEXT
}
