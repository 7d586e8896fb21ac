package de.dorrevia.mtext.tonic.dom.part;

/**
 * Specifies the scope of a for-each marker.
 */
public enum ForEachMarkerScope
{
    /**
     * The converter writes these names in lower case, so renaming a constant changes the
     * serialized form.
     */
    DOCUMENT,
    LOOP,
    SECTION,
    TABLE,
    LOGICALDOCUMENT
}
