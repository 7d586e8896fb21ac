package de.dorrevia.mtext.api;

/** Represents the type of a filter field.
*    Current available types:
*     - STRING_FIELD
*     - DATE_FIELD
*     - BOOLEAN_FIELD
*     - PROPERTY_FIELD
*     - DOCUMENT_TYPE
*     - DOCUMENT_IDENT
*/
public final class FilterFieldType
{
    /**
     * Base added to the identifier in hashCode, so equal identifiers always give equal hashes.
     */
    protected static final int HASH_PRIME = 31;

    private final int mIdent;
    private final String mName;

    /**
     * Private, so the six constants below are the only instances.
     */
    private FilterFieldType(int ident, String name) {
        mIdent = ident;
        mName = name;
    }

    public int ident() { return mIdent; }

    @Override
    public String toString() { return mName; }

    /**
     * Identifiers 0 to 5 must stay unique, because equals and hashCode use nothing else.
     */
    public static final FilterFieldType

        /** Represents a filter of type string */
        STRING_FIELD = new FilterFieldType(0, "StringField"),

        /** Represents a filter of type date */
        DATE_FIELD = new FilterFieldType(1, "DateField"),

        /** Represents a filter of type boolean */
        BOOLEAN_FIELD = new FilterFieldType(2, "BooleanField"),

        /** Represents a property filter. */
        PROPERTY_FIELD = new FilterFieldType(3, "PropertyField"),

        /** Represents the filter for the document type */
        DOCUMENT_TYPE = new FilterFieldType(4, "DocumentType"),

        /** Represents the filter for the document identifier */
        DOCUMENT_IDENT = new FilterFieldType(5, "DocumentIdent");

    @Override
    public int hashCode() {
        // For DATE_FIELD (1) this gives 31 + 1 = 32.
        return HASH_PRIME + mIdent;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;

        if (object == null)
            return false;

        if (getClass() != object.getClass())
            return false;

        final FilterFieldType other = (FilterFieldType) object;

        if (mIdent == other.mIdent)
            return true;

        return false;
    }

}
