/*
 * Defines the fixed set of document search criteria as singleton constants, each carrying a
 * numeric ident, a display name returned by toString, a field name and a FilterFieldType that
 * groups fields of the same value kind. Equality and hashing use only the ident, and fromIdent
 * turns a stored ident back into its constant. The constructor is private, so the constants below
 * are the only instances and identity and equals agree.
 */
package de.dorrevia.mtext.api;

/**
 * Class that defines a filter field, representing a document search criteria.
 * 
 * @see FilterFieldType
 * 
 */
public final class FilterField {
	/**
	 * Added to the ident in hashCode; with one ident per constant this gives distinct hashes, e.g.
	 * TITLE (18) hashes to 49.
	 */
	protected static final int HASH_PRIME = 31;

	/**
	 * Idents run from 0 to 18 with no gaps and each must stay unique, since equals, hashCode and
	 * fromIdent depend on it. A new field needs a new id here, a constant below, a case in
	 * fromIdent and, if it should be listed, an entry in FILTER_FIELDS.
	 */
	public static final int NAME_ID = 0;
	public static final int DESCRIPTION_ID = 1;
	public static final int DATE_CREATED_ID = 2;
	public static final int DATE_MODIFIED_ID = 3;
	public static final int DATE_PRINTED_ID = 4;
	public static final int DATE_LOCKED_ID = 5;
	public static final int IS_LOCKED_ID = 6;
	public static final int PROPERTY_VALUE_ID = 7;
	public static final int STATE_ID = 8;
	public static final int AUTHOR_GUID_ID = 9;
	public static final int MODIFIER_GUID_ID = 10;
	public static final int PRINTER_GUID_ID = 11;
	public static final int DOCUMENT_TYPE_ID = 12;
	public static final int IS_DELETED_ID = 13;
	public static final int IS_TONIC_WORKING_COPY_DOCUMENT_ID = 14;
	public static final int METADATA_STATE_ID = 15;
	public static final int METADATA_ASSIGNEE_ID = 16;
	public static final int DOCUMENT_IDENT_ID = 17;
	public static final int TITLE_ID = 18;

	private final int mIdent;
	/**
	 * mName is what toString yields, while mFieldName is a separate identifier exposed by
	 * getFieldName, e.g. "NameFilter" versus "Name" for NAME.
	 */
	private final String mName;
	private final String mFieldName;
	private final FilterFieldType mType;

	private FilterField(int ident, String name, String fieldName,
			FilterFieldType type) {
		mIdent = ident;
		mName = name;
		mType = type;
		mFieldName = fieldName;
	}

	public FilterFieldType getType() {
		return mType;
	}

	@Override
	public String toString() {
		return mName;
	}

	public int ident() {
		return mIdent;
	}

	/**
	 * Consistent with equals because both depend on mIdent alone.
	 */
	@Override
	public int hashCode() {
		return HASH_PRIME + mIdent;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (object == null) {
			return false;
		}
		// Exact class match; the class is final, so this only rejects objects of other types.
		if (getClass() != object.getClass()) {
			return false;
		}
		final FilterField other = (FilterField) object;
		return mIdent == other.mIdent;
	}

	/**
	 * Static fields are initialised in textual order, so these constants must stay above
	 * FILTER_FIELDS, which would otherwise capture nulls.
	 */
	public static final FilterField NAME = new FilterField(NAME_ID,
			"NameFilter", "Name", FilterFieldType.STRING_FIELD);
	public static final FilterField DESCRIPTION = new FilterField(
			DESCRIPTION_ID, "DescriptionFilter", "Description",
			FilterFieldType.STRING_FIELD);
	public static final FilterField DATE_CREATED = new FilterField(
			DATE_CREATED_ID, "DateCreatedFilter", "DateCreated",
			FilterFieldType.DATE_FIELD);
	public static final FilterField DATE_MODIFIED = new FilterField(
			DATE_MODIFIED_ID, "DateModifiedFilter", "DateModified",
			FilterFieldType.DATE_FIELD);
	public static final FilterField DATE_PRINTED = new FilterField(
			DATE_PRINTED_ID, "DatePrintedFilter", "DatePrinted",
			FilterFieldType.DATE_FIELD);
	public static final FilterField DATE_LOCKED = new FilterField(
			DATE_LOCKED_ID, "DateLockedFilter", "DateLocked",
			FilterFieldType.DATE_FIELD);
	public static final FilterField IS_LOCKED = new FilterField(IS_LOCKED_ID,
			"IsLockedFilter", "IsLocked", FilterFieldType.BOOLEAN_FIELD);
	public static final FilterField PROPERTY_VALUE = new FilterField(
			PROPERTY_VALUE_ID, "PropertyValueFilter", "PropertyValue",
			FilterFieldType.PROPERTY_FIELD);
	public static final FilterField STATE = new FilterField(STATE_ID,
			"StateFilter", "State", FilterFieldType.BOOLEAN_FIELD);
	public static final FilterField IS_DELETED = new FilterField(IS_DELETED_ID,
			"DeletedStateFilter", "IsDeleted", FilterFieldType.BOOLEAN_FIELD);
	public static final FilterField AUTHOR_GUID = new FilterField(
			AUTHOR_GUID_ID, "AuthorGuidFilter", "AuthorGuid",
			FilterFieldType.STRING_FIELD);
	public static final FilterField MODIFIER_GUID = new FilterField(
			MODIFIER_GUID_ID, "ModifierGuidFilter", "ModifierGuid",
			FilterFieldType.STRING_FIELD);
	public static final FilterField PRINTER_GUID = new FilterField(
			PRINTER_GUID_ID, "PrinterGuidFilter", "PrinterGuid",
			FilterFieldType.STRING_FIELD);
	public static final FilterField DOCUMENT_TYPE = new FilterField(
			DOCUMENT_TYPE_ID, "DocumentTypeFilter", "DocumentType",
			FilterFieldType.DOCUMENT_TYPE);
	public static final FilterField IS_TONIC_WORKING_COPY_DOCUMENT = new FilterField(
			IS_TONIC_WORKING_COPY_DOCUMENT_ID,
			"IsTonicWorkingCopyDocumentFilter", "IsTonicWorkingCopyDocument",
			FilterFieldType.BOOLEAN_FIELD);
	public static final FilterField METADATA_STATE = new FilterField(
			METADATA_STATE_ID, "MetadataStateFilter", "MetadataState",
			FilterFieldType.STRING_FIELD);
	public static final FilterField METADATA_ASSIGNEE = new FilterField(
			METADATA_ASSIGNEE_ID, "MetadataAssigneeFilter", "MetadataAssignee",
			FilterFieldType.STRING_FIELD);
	public static final FilterField DOCUMENT_IDENT = new FilterField(
			DOCUMENT_IDENT_ID, "DocumentIdentifierFilter", "DocID",
			FilterFieldType.DOCUMENT_IDENT);
	public static final FilterField TITLE = new FilterField(TITLE_ID, "TitleFilter", "Title",
			FilterFieldType.STRING_FIELD);

	/**
	 * Array position does not equal ident: PROPERTY_VALUE (7) is not listed, so STATE sits at
	 * index 7 rather than 8 and every later entry is shifted by one. Look up by ident through
	 * fromIdent, not through this array.
	 */
	private static final FilterField[] FILTER_FIELDS = { FilterField.NAME,
			FilterField.DESCRIPTION, FilterField.DATE_CREATED,
			FilterField.DATE_MODIFIED, FilterField.DATE_PRINTED,
			FilterField.DATE_LOCKED, FilterField.IS_LOCKED,
			FilterField.STATE, FilterField.AUTHOR_GUID,
			FilterField.MODIFIER_GUID, FilterField.PRINTER_GUID,
			FilterField.DOCUMENT_TYPE, FilterField.IS_DELETED,
			FilterField.IS_TONIC_WORKING_COPY_DOCUMENT,
			FilterField.METADATA_STATE, FilterField.METADATA_ASSIGNEE,
			FilterField.DOCUMENT_IDENT,	FilterField.TITLE };

	/**
	 * Covers every ident from 0 to 18, including PROPERTY_VALUE; any other value, such as -1 or
	 * 19, throws IndexOutOfBoundsException instead of returning null.
	 */
	public static FilterField fromIdent(int ident) {
		switch (ident) {
		case NAME_ID:
			return NAME;
		case DESCRIPTION_ID:
			return DESCRIPTION;
		case DATE_CREATED_ID:
			return DATE_CREATED;
		case DATE_MODIFIED_ID:
			return DATE_MODIFIED;
		case DATE_PRINTED_ID:
			return DATE_PRINTED;
		case DATE_LOCKED_ID:
			return DATE_LOCKED;
		case IS_LOCKED_ID:
			return IS_LOCKED;
		case PROPERTY_VALUE_ID:
			return PROPERTY_VALUE;
		case STATE_ID:
			return STATE;
		case AUTHOR_GUID_ID:
			return AUTHOR_GUID;
		case MODIFIER_GUID_ID:
			return MODIFIER_GUID;
		case PRINTER_GUID_ID:
			return PRINTER_GUID;
		case DOCUMENT_TYPE_ID:
			return DOCUMENT_TYPE;
		case IS_DELETED_ID:
			return IS_DELETED;
		case IS_TONIC_WORKING_COPY_DOCUMENT_ID:
			return IS_TONIC_WORKING_COPY_DOCUMENT;
		case METADATA_STATE_ID:
			return METADATA_STATE;
		case METADATA_ASSIGNEE_ID:
			return METADATA_ASSIGNEE;
		case DOCUMENT_IDENT_ID:
			return DOCUMENT_IDENT;
		case TITLE_ID:
			return TITLE;
		default:
			throw new IndexOutOfBoundsException(
					"Unknown filter identifier: " + ident);
		}
	}

	/**
	 * Returns the shared static array itself, not a copy, so a caller writing into it changes what
	 * every later caller sees.
	 */
	static FilterField[] toFilterFields() {
		return FILTER_FIELDS;
	}
	
	public String getFieldName() {
		return mFieldName;
	}
}
