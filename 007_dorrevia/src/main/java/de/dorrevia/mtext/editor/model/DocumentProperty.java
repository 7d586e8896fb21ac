/*
 * Declares the fixed set of document-level properties as singleton constants of the Property type,
 * each in PropertyCategory.DOCUMENT with String as its value class. Every constant is built from a
 * package-visible name string, so package code can refer to the same names as plain strings.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.model.prop.Property;
import de.dorrevia.mtext.editor.model.prop.PropertyCategory;

/**
 * Property that is associated with the document.
 *
 */
public class DocumentProperty extends Property {

	/**
	 * Private, so only the constants below exist; each passes DOCUMENT as category and
	 * String.class as value type, including entries such as Copies and CreatedOn.
	 */
	private DocumentProperty(String name) {
		super(PropertyCategory.DOCUMENT, name, String.class);
	}

    /**
     * Each property follows the same two-line pattern, a package-visible name string and then the
     * public constant built from it, so adding a property means adding both.
     */
    static final String DESCRIPTION_NAME = "Description";
	public static final DocumentProperty DESCRIPTION = new DocumentProperty(DESCRIPTION_NAME);

    static final String PASSWORD_NAME = "Password";
    public static final DocumentProperty PASSWORD = new DocumentProperty(PASSWORD_NAME);

    static final String COPIES_NAME = "Copies";
    public static final DocumentProperty COPIES = new DocumentProperty(COPIES_NAME);

    static final String DUPLICATES_NAME = "Duplicates";
    public static final DocumentProperty DUPLICATES = new DocumentProperty(DUPLICATES_NAME);

    static final String DEFAULT_LEFT_INSET_NAME = "DefaultLeftInset";
    public static final DocumentProperty DEFAULT_LEFT_INSET = new DocumentProperty(DEFAULT_LEFT_INSET_NAME);

    static final String DEFAULT_TOP_INSET_NAME = "DefaultTopInset";
    public static final DocumentProperty DEFAULT_TOP_INSET = new DocumentProperty(DEFAULT_TOP_INSET_NAME);

    static final String CREATED_ON_NAME = "CreatedOn";
    public static final DocumentProperty CREATED_ON = new DocumentProperty(CREATED_ON_NAME);

    static final String CREATED_BY_NAME = "CreatedBy";
    public static final DocumentProperty CREATED_BY = new DocumentProperty(CREATED_BY_NAME);

    static final String CHANGED_ON_NAME = "ChangedOn";
    public static final DocumentProperty CHANGED_ON = new DocumentProperty(CHANGED_ON_NAME);

    static final String CHANGED_BY_NAME = "ChangedBy";
    public static final DocumentProperty CHANGED_BY = new DocumentProperty(CHANGED_BY_NAME);

    static final String PRINTED_ON_NAME = "PrintedOn";
    public static final DocumentProperty PRINTED_ON = new DocumentProperty(PRINTED_ON_NAME);

    static final String PRINTED_BY_NAME = "PrintedBy";
    public static final DocumentProperty PRINTED_BY = new DocumentProperty(PRINTED_BY_NAME);

    static final String LOCKED_ON_NAME = "LockedOn";
    public static final DocumentProperty LOCKED_ON = new DocumentProperty(LOCKED_ON_NAME);

    static final String LOCKED_BY_NAME = "LockedBy";
    public static final DocumentProperty LOCKED_BY = new DocumentProperty(LOCKED_BY_NAME);

    /**
     * Matching by name must use this exact string, which is spelled differently from the
     * constant's identifier.
     */
    static final String BLANK_LINE_POSITION_NAME = "BlankLinePositon";
    public static final DocumentProperty BLANK_LINE_POSITION = new DocumentProperty(BLANK_LINE_POSITION_NAME);

    static final String FORMATTED_VIEW_NAME = "FormattedView";
	public static final DocumentProperty FORMATTED_VIEW = new DocumentProperty(FORMATTED_VIEW_NAME); 

    static final String IGNORE_GENERATED_DESCRIPTION_NAME = "IgnoreGeneratedDescription";
	public static final DocumentProperty IGNORE_GENERATED_DESCRIPTION = new DocumentProperty(IGNORE_GENERATED_DESCRIPTION_NAME);

    static final String USER_DEFINED_PROPERTIES_NAME = "UserDefinedProperties";
	public static final DocumentProperty USER_DEFINED_PROPERTIES = new DocumentProperty(USER_DEFINED_PROPERTIES_NAME);

    static final String VERSIONING_NAME = "Versioning";
	public static final DocumentProperty VERSIONING = new DocumentProperty(VERSIONING_NAME);

    static final String PRINTOUT_INFO_NAME = "PrintoutInfo";
	public static final DocumentProperty PRINTOUT_INFO = new DocumentProperty(PRINTOUT_INFO_NAME);
	
	/**
	 * Like every entry here, the key is typed String.class and carries no category other than
	 * DOCUMENT.
	 */
	static final String TEMPORARY_DOCUMENT_KEY_NAME = "TemporaryDocumentKey";
	public static final DocumentProperty TEMPORARY_DOCUMENT_KEY = new DocumentProperty(TEMPORARY_DOCUMENT_KEY_NAME);

    static final String DEFAULT_ESCAPE_OPTIONS_NAME = "DefaultEscapeOptions";
    public static final DocumentProperty DEFAULT_ESCAPE_OPTIONS = new DocumentProperty(DEFAULT_ESCAPE_OPTIONS_NAME);
}
