package de.dorrevia.mtext.api;

/** Defines an individual field used as a search filter.
*
*  Current available fields:
*   - NAME
*   - DESCRIPTION
*   - DATE_CREATED
*   - DATE_MODIFIED
*   - DATE_PRINTED
*   - DATE_LOCKED
*   - IS_LOCKED
*   - PROPERTY_VALUE
*   - STATE
*   - AUTHOR_GUID
*   - MODIFIER_GUID
*   - PRINTER_GUID
*   - DOCUMENT_TYPE
*   - IS_DELETED
*   - IS_TONIC_WORKING_COPY_DOCUMENT
*   - METADATA_STATE
*   - METADATA_ASSIGNEE
*   - DOCUMENT_IDENT
*   - TITLE
*/
public final class FilterField
{
    /**
     * Base added to the identifier in hashCode, so equal identifiers always give equal hashes.
     */
    protected static final int HASH_PRIME = 31;

    /**
     * Compile-time constants so they can serve as case labels in fromIdent. Each value must stay
     * unique, because equals and hashCode compare nothing but this number.
     */
    public static final int
        NAME_ID = 0,                           // (string) document name
        DESCRIPTION_ID = 1,                    // (string) document description
        DATE_CREATED_ID = 2,
        DATE_MODIFIED_ID = 3,
        DATE_PRINTED_ID = 4,
        DATE_LOCKED_ID = 5,
        IS_LOCKED_ID = 6,
        PROPERTY_VALUE_ID = 7,
        STATE_ID = 8,                          // (boolean) matches documents being "in work" or not
        AUTHOR_GUID_ID = 9,                    // logged-on user who created document
        MODIFIER_GUID_ID = 10,                 // logged-on user who last changed document
        PRINTER_GUID_ID = 11,                  // logged-on user who last printed or generated a graphics file from document
        DOCUMENT_TYPE_ID = 12,
        IS_DELETED_ID = 13,
        IS_TONIC_WORKING_COPY_DOCUMENT_ID = 14,
        METADATA_STATE_ID = 15,
        METADATA_ASSIGNEE_ID = 16,
        DOCUMENT_IDENT_ID = 17,
        TITLE_ID = 18                          // (string) document title
        ;

    /** Search in field 'Name' of documents. */
    public static final FilterField NAME = new FilterField(
        NAME_ID, "NameFilter", "Name", FilterFieldType.STRING_FIELD);

    /** Search in field 'Description' of documents. */
    public static final FilterField DESCRIPTION = new FilterField(
        DESCRIPTION_ID, "DescriptionFilter", "Description", FilterFieldType.STRING_FIELD);

    /** Search in field 'DateCreated' of documents. */
    public static final FilterField DATE_CREATED = new FilterField(
        DATE_CREATED_ID, "DateCreatedFilter", "DateCreated", FilterFieldType.DATE_FIELD);

    /** Search in field 'DateModified' of documents. */
    public static final FilterField DATE_MODIFIED = new FilterField(
        DATE_MODIFIED_ID, "DateModifiedFilter", "DateModified", FilterFieldType.DATE_FIELD);

    /** Search in field 'DatePrinted' of documents. */
    public static final FilterField DATE_PRINTED = new FilterField(
        DATE_PRINTED_ID, "DatePrintedFilter", "DatePrinted", FilterFieldType.DATE_FIELD);

    /** Search in field 'DateLocked' of documents. */
    public static final FilterField DATE_LOCKED = new FilterField(
        DATE_LOCKED_ID, "DateLockedFilter", "DateLocked", FilterFieldType.DATE_FIELD);

    /** Search in field 'IsLocked' of documents. */
    public static final FilterField IS_LOCKED = new FilterField(
        IS_LOCKED_ID, "IsLockedFilter", "IsLocked", FilterFieldType.BOOLEAN_FIELD);

    /** Search for documents containing a property. */
    public static final FilterField PROPERTY_VALUE = new FilterField(
        PROPERTY_VALUE_ID, "PropertyValueFilter", "PropertyValue", FilterFieldType.PROPERTY_FIELD);

    /** Search in field 'State' of documents. */
    public static final FilterField STATE = new FilterField(
        STATE_ID, "StateFilter", "State", FilterFieldType.BOOLEAN_FIELD);

    /** Search in field 'IsDeleted' of documents. */
    public static final FilterField IS_DELETED = new FilterField(
        IS_DELETED_ID, "DeletedStateFilter", "IsDeleted", FilterFieldType.BOOLEAN_FIELD);

    /** Search in field 'AuthorGuid' of documents. */
    public static final FilterField AUTHOR_GUID = new FilterField(
        AUTHOR_GUID_ID, "AuthorGuidFilter", "AuthorGuid", FilterFieldType.STRING_FIELD);

    /** Search in field 'ModifierGuid' of documents. */
    public static final FilterField MODIFIER_GUID = new FilterField(
        MODIFIER_GUID_ID, "ModifierGuidFilter", "ModifierGuid", FilterFieldType.STRING_FIELD);

    /** Search in field 'PrinterGuid' of documents. */
    public static final FilterField PRINTER_GUID = new FilterField(
        PRINTER_GUID_ID, "PrinterGuidFilter", "PrinterGuid", FilterFieldType.STRING_FIELD);

    /** Search in field 'DocumentType' of documents. */
    public static final FilterField DOCUMENT_TYPE = new FilterField(
        DOCUMENT_TYPE_ID, "DocumentTypeFilter", "DocumentType", FilterFieldType.DOCUMENT_TYPE);

    /** Search in field 'IsTonicWorkingCopyDocument' of documents. */
    public static final FilterField IS_TONIC_WORKING_COPY_DOCUMENT = new FilterField(
        IS_TONIC_WORKING_COPY_DOCUMENT_ID, "IsTonicWorkingCopyDocumentFilter", "IsTonicWorkingCopyDocument", FilterFieldType.BOOLEAN_FIELD);

    /** Search in field 'MetadataState' of documents. */
    public static final FilterField METADATA_STATE = new FilterField(
        METADATA_STATE_ID, "MetadataStateFilter", "MetadataState", FilterFieldType.STRING_FIELD);

    /** Search in field 'MetadataAssignee' of documents. */
    public static final FilterField METADATA_ASSIGNEE = new FilterField(
        METADATA_ASSIGNEE_ID, "MetadataAssigneeFilter", "MetadataAssignee", FilterFieldType.STRING_FIELD);

    /** Search in field 'DocID' of documents. */
    public static final FilterField DOCUMENT_IDENT = new FilterField(
        DOCUMENT_IDENT_ID, "DocumentIdentifierFilter", "DocID", FilterFieldType.DOCUMENT_IDENT);

    /** Search in field 'Title' of documents. */
    public static final FilterField TITLE = new FilterField(
        TITLE_ID, "TitleFilter", "Title", FilterFieldType.STRING_FIELD);

    private final int mIdent;
    private final String mName;
    private final String mFieldName;
    private final FilterFieldType mType;

    /**
     * Private, so the static instances below are the only ones that exist. The name is what
     * toString returns; the field name is the separate server-side name.
     */
    private FilterField(int ident, String name, String fieldName, FilterFieldType type) {
        mIdent = ident;
        mName  = name;
        mType  = type;
        mFieldName = fieldName;
    }

    public FilterFieldType getType() { return mType; }

    /**
     * Returns the filter name, such as "TitleFilter", not the server-side field name "Title".
     */
    @Override
    public String toString() { return mName; }

    public int ident() { return mIdent; }

    /**
     * Uses only the identifier, matching equals. For TITLE (18) this gives 31 + 18 = 49; distinct
     * identifiers never collide.
     */
    @Override
    public int hashCode() {
        return HASH_PRIME + mIdent;
    }

    /**
     * Two fields are equal exactly when their identifiers match; name, field name and type are not
     * compared.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (object == null)
            return false;

        // The class is final, so this only rejects objects of other classes.
        if (getClass() != object.getClass())
            return false;

        final FilterField other = (FilterField) object;

        if (mIdent == other.mIdent)
            return true;

        return false;
    }

    /**
     * Maps a numeric identifier back to its shared instance, so callers get the same object the
     * constants hold.
     */
    public static FilterField fromIdent(int ident) {
        switch (ident) {
        case DESCRIPTION_ID:                    return DESCRIPTION;
        case NAME_ID:                           return NAME;
        case DATE_CREATED_ID:                   return DATE_CREATED;
        case DATE_MODIFIED_ID:                  return DATE_MODIFIED;
        case DATE_PRINTED_ID:                   return DATE_PRINTED;
        case DATE_LOCKED_ID:                    return DATE_LOCKED;
        case IS_LOCKED_ID:                      return IS_LOCKED;
        case PROPERTY_VALUE_ID:                 return PROPERTY_VALUE;
        case STATE_ID:                          return STATE;
        case AUTHOR_GUID_ID:                    return AUTHOR_GUID;
        case MODIFIER_GUID_ID:                  return MODIFIER_GUID;
        case PRINTER_GUID_ID:                   return PRINTER_GUID;
        case DOCUMENT_TYPE_ID:                  return DOCUMENT_TYPE;
        case IS_DELETED_ID:                     return IS_DELETED;
        case IS_TONIC_WORKING_COPY_DOCUMENT_ID: return IS_TONIC_WORKING_COPY_DOCUMENT;
        case METADATA_STATE_ID:                 return METADATA_STATE;
        case METADATA_ASSIGNEE_ID:              return METADATA_ASSIGNEE;
        case DOCUMENT_IDENT_ID:                 return DOCUMENT_IDENT;
        case TITLE_ID:                          return TITLE;
        default:
            // Any value with no case here, such as 19 or a negative number, ends in this exception
            // rather than a null result.
            throw new IndexOutOfBoundsException("Unknown filter identifier: " + ident);
        }
    }

    /**
     * Must stay below the constants: static initializers run in textual order, and placed earlier
     * every element would still be null.
     */
    private static final FilterField FILTER_FIELDS[] = {
        NAME,
        DESCRIPTION,
        DATE_CREATED,
        DATE_MODIFIED,
        DATE_PRINTED,
        DATE_LOCKED,
        IS_LOCKED,
        STATE,
        AUTHOR_GUID,
        MODIFIER_GUID,
        PRINTER_GUID,
        DOCUMENT_TYPE,
        IS_DELETED,
        IS_TONIC_WORKING_COPY_DOCUMENT,
        METADATA_STATE,
        METADATA_ASSIGNEE,
        DOCUMENT_IDENT,
        TITLE
    };

    /**
     * Returns the shared array itself, so callers must not change its elements.
     */
    static FilterField[] toFilterFields() {
        return FILTER_FIELDS;
    }

    // returns the server side field name
    public String getFieldName()
    {
        return mFieldName;
    }
}
