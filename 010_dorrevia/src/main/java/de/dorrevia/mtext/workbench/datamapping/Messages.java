/*
 * Turns symbolic keys into user-visible text for the data mapping and data model editors by
 * looking them up in one ResourceBundle, which is loaded when the class initialises. Most of the
 * class is string constants that name bundle keys. Callers pass them to getString, getLabel,
 * format or getDialogQuestionDelete, and each of these routes through getString, so a missing key
 * yields a marked placeholder instead of an exception. format and getDialogQuestionDelete then
 * apply MessageFormat: format after an escaping step, and the delete question in two nested
 * passes. getImageDescriptor stands apart and resolves image paths relative to this class; no
 * mutable state is kept, and the bundle reference is fixed once loaded.
 */
package de.dorrevia.mtext.workbench.datamapping;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.jface.resource.ImageDescriptor;

import de.dorrevia.mtext.util.localization.Localizator;

/**
 * Every member is static and the private constructor keeps the class from being instantiated, so
 * callers use Messages.getString(...) and the constants directly.
 */
public class Messages
{
	/**
	 * Unless noted, each constant from here on is a key into the bundle, not display text. It must
	 * match an entry in the messages properties exactly, spelling and case included, or getString
	 * returns the key wrapped in exclamation marks. The keys mix dotted, hyphenated and upper-case
	 * styles, and each has to be written in the properties file just as it appears here.
	 */
	public static final String DATA_MODEL_ACTION_ADD = "DataModelPage.ADD";
	public static final String DATA_MODEL_ACTION_ADD_REF = "DataModelPage.ADD_REF";
	public static final String DATA_MODEL_ACTION_REMOVE = "DataModelPage.REMOVE";
	public static final String DATA_MODEL_ACTION_UP = "DataModelPage.UP";
	public static final String DATA_MODEL_ACTION_DOWN = "DataModelPage.DOWN";
	public static final String DATA_MODEL_ACTION_MULTIPLY = "DataModelPage.MULTIPLY";
	public static final String DATA_MODEL_ACTION_EXTRACT_REF = "DataModelPage.EXTRACT_REF";
	public static final String DATA_MODEL_ACTION_OPEN_REF = "DataModelPage.OPEN_REF";
	public static final String DATA_MODEL_ACTION_ADD_FROM_DATA_SOURCE = "DataModelPage.ADD_FROM_DATA_SOURCE";
	public static final String DATA_MODEL_ACTION_SHOW_SEARCH_TREE = "DataModelPage.SHOW_SEARCH_TREE";
	public static final String DATA_MODEL_ACTION_OPEN_JAVASCRIPT = "DataModelPage.OPEN_JAVASCRIPT_FILE";
	public static final String DATA_MODEL_ACTION_CREATE_JAVASCRIPT = "DataModelPage.CREATE_JAVASCRIPT_FILE";
	public static final String DATA_MODEL_ACTION_COLLAPSE_ALL_SUBNODES = "DataModelPage.COLLAPSE_ALL_SUBNODES";
	public static final String DATA_MODEL_ACTION_EXPAND_ALL_SUBNODES = "DataModelPage.EXPAND_ALL_SUBNODES";
	public static final String DATA_MODEL_ACTION_COLLAPSE_ALL_SIBLING_NODES = "DataModelPage.COLLAPSE_ALL_SIBLING_NODES";
	public static final String DATA_MODEL_ACTION_EXPAND_ALL_SIBLING_NODES = "DataModelPage.EXPAND_ALL_SIBLING_NODES";
	public static final String DATA_MODEL_ACTION_COLLAPSE_ALL_NODES = "DataModelPage.COLLAPSE_ALL_NODES";
	public static final String DATA_MODEL_ACTION_EXPAND_ALL_NODES = "DataModelPage.EXPAND_ALL_NODES";
	
    /**
     * These title keys are plain text entries and are looked up the same way as the action keys
     * above; none of them are passed through MessageFormat unless a caller uses format.
     */
    public static final String DATA_MODEL_EDITOR_TITLE = "data-model-editor-title";
    public static final String DATA_MAPPING_EDITOR_TITLE = "data-mapping-editor-title";
    public static final String DATA_MAPPING_PARAMETERS_PAGE_TITLE = "data-mapping-parameters-page-title";
    
    public static final String DATA_MODEL_TITLE = "data-model-title";
    public static final String DATA_MAPPING_TITLE = "data-mapping-title";
    public static final String DATA_SPLITTING_TITLE = "data-splitting-title";
    public static final String SOURCE_MODEL_TITLE = "source-model-title";
    
    /**
     * This key and the ones around it use dotted prefixes such as "Metadata." while their
     * neighbours use hyphens, so check the exact spelling in the properties file before renaming
     * either side.
     */
    public static final String METADATA_TITLE = "DocumentDataBindingEditor.MetadataPage.title";
    public static final String METADATA_ADD_INSTANCE = "Metadata.AddInstance";
    public static final String DATA_SPLITTING_EDITOR_TITLE = "data-splitting-editor-title";
    
    public static final String SUBTYPES_EDITOR_TITLE = "DataNodeSubtypesEditor.Title";
    
    public static final String ERROR_TITLE = "Metadata.ERROR_TITLE";
    
    public static final String DATA_SOURCE_EDITOR_DESIGN_PAGE_TITLE = "data-source-design-page-title";

    public static final String DATA_MAPPING_ADD_RULE = "data-mapping-add-rule";
    public static final String DATA_MAPPING_REMOVE_RULE = "data-mapping-remove-rule";
    public static final String DATA_MAPPING_VALIDATE = "data-mapping-validate";
    public static final String SET_SOURCE_ROOT_PATH = "set-source-root-path";
    /**
     * Several values here are the same strings as OPERATION_ constants further down, for example
     * "AddNode", "ExtractRef" and "RelinkRefNode". Each such pair reads one and the same bundle
     * entry, so changing that text changes both places.
     */
    public static final String ACTION_ADD_NODE = "AddNode";
    public static final String ACTION_ADD_SUBTYPE = "AddSubtype";
    public static final String ACTION_RENAME_SUBTYPE = "RenameSubtype";
    public static final String ACTION_ADD_REF_NODE = "AddRefNode";
    public static final String ACTION_DETELE_NODE = "DeleteNode";
    public static final String ACTION_MOVE_NODE_UP = "MoveNodeUp";
    public static final String ACTION_MOVE_NODE_DOWN = "MoveNodeDown";
    public static final String ACTION_RENAME_NODE = "RenameNode";
    public static final String ACTION_RESET_METADATA_NODE_INSTANCE = "ResetMetadataNodeInstance";
    public static final String ACTION_CREATE_NODE = "CreateNode";
    public static final String ACTION_EXTRACT_REF = "ExtractRef";
    /**
     * Holds the same key as DATA_MODEL_ACTION_ADD_FROM_DATA_SOURCE and
     * OPERATION_ADD_NODE_FROM_DATA_SOURCE, so all three always show identical text.
     */
    public static final String ACTION_ADD_FROM_DATA_SOURCE = "DataModelPage.ADD_FROM_DATA_SOURCE";
    public static final String ACTION_RELINK_REF_NODE = "RelinkRefNode";
    public static final String ACTION_ADD_METADATA_INSTANCE = "AddMetadataInstance";
    public static final String ACTION_REMOVE_METADATA_INSTANCE = "RemoveMetadataInstance";
    public static final String ACTION_DETELE_METADATA = "DeleteMetadata";
    public static final String ACTION_INSERT_METADATA_TO_DOC_INSTANCES = "InsertMetadataToDocInstances";
    public static final String ACTION_EDIT_METADATA_INSTANCE = "EditMetadataInstance";
    
    public static final String ACTION_ADD_COMPUTED_NODE = "AddComputedNode";
    public static final String ACTION_PASTE_FORMATS = "PasteFormats";
    
    public static final String ADD_PARAMETER = "data-mapping-add-parameter";
    public static final String REMOVE_PARAMETER = "data-mapping-remove-parameter";
    
    /**
     * Some operation keys carry their own prefix and others reuse plain action keys.
     * OPERATION_RENAME_NODE and ACTION_RENAME_NODE both resolve "RenameNode", and
     * OPERATION_ADD_NODE_INSTANCE shares "AddMetadataInstance" with ACTION_ADD_METADATA_INSTANCE.
     */
    public static final String OPERATION_DELETE_NODE = "DataModelEditorUndoRedoOperations.DELETE_NODE";
    public static final String OPERATION_RENAME_NODE = "RenameNode";
    public static final String OPERATION_MOVE_NODE = "DataModelEditorUndoRedoOperations.MOVE_NODE";
    public static final String OPERATION_COPY_NODE = "DataModelEditorUndoRedoOperations.COPY_NODE";
    public static final String OPERATION_SET_NODE_INSTANCE_VALUE = "MetadataEditorUndoRedoOperations.SetNodeInstanceValue";
    public static final String OPERATION_FAILED = "Metadata.OperationFailed";
    
    public static final String OPERATION_ADD_NODE = "AddNode";
    public static final String OPERATION_ADD_NODE_INSTANCE = "AddMetadataInstance";
    public static final String OPERATION_REMOVE_NODE_INSTANCE = "RemoveMetadataInstance";
    
    public static final String OPERATION_EXTRACT_NODE = "ExtractRef";
    public static final String OPERATION_ADD_REF_NODE = "AddRefNode";
    public static final String OPERATION_RELINK_REF_NODE = "RelinkRefNode";
    public static final String OPERATION_ADD_NODE_FROM_DATA_SOURCE = "DataModelPage.ADD_FROM_DATA_SOURCE";
    public static final String OPERATION_PASTE_NODE_FORMATS = "DataModelEditorUndoRedoOperations.PASTE_NODE_FORMATS";

    /**
     * Prompt keys for name input; like every key here they return "!ENTER_NODE_NAME!" style text
     * if the entry is missing.
     */
    public static final String ENTER_NODE_NAME = "ENTER_NODE_NAME";
    public static final String ENTER_SUBTYPE_NAME = "ENTER_SUBTYPE_NAME";
    public static final String ENTER_PARAMETER_NAME = "ENTER_PARAMETER_NAME";

    /**
     * Label keys; getLabel turns one into display text with ": " appended, while getString returns
     * it without the suffix.
     */
    public static final String LABEL_DATA_MODEL_FILE = "LABEL_DATA_MODEL_FILE";
    public static final String LABEL_BROWSE_FILE = "LABEL_BROWSE_FILE";
    public static final String LABEL_SOURCE_MODEL_FILE = "LABEL_SOURCE_MODEL_FILE";
    public static final String LABEL_SOURCE_ROOT_PATH = "LABEL_SOURCE_ROOT_PATH";
    public static final String LABEL_ALWAYS_ADD_JSON_ROOT_ELEMENT = "DataMappingEditor.AlwaysAddJsonRootElement.Label";
    public static final String LABEL_CONTEXT = "LABEL_CONTEXT";
    public static final String LABEL_XPATH = "LABEL_XPATH";
    public static final String LABEL_XPATH_ABSOLUTE = "LABEL_XPATH_ABSOLUTE";
    public static final String LABEL_SORT_XPATH = "LABEL_SORT_XPATH";
    public static final String LABEL_NODE_NAME = "LABEL_NODE_NAME";
    public static final String LABEL_NODE_REFERENCE = "LABEL_NODE_REFERENCE";
    public static final String LABEL_COPY_SUBTREE = "LABEL_COPY_SUBTREE";
    public static final String LABEL_PRESERVE_SPACES = "LABEL_PRESERVE_SPACES";
    public static final String LABEL_SUBMAPPING_REF = "LABEL_SUBMAPPING_REF";
    
    // generic text label string
    public static final String TEXT_LABEL_POSTFIX = ": ";
    
    // xpath filter constants
    public static final String LABEL_XPATH_FILTER_MATCHING = "xpath.filter.matching.label";
    public static final String LABEL_XPATH_FILTER_USER_DEFINED = "xpath.filter.user.label";
    public static final String LABEL_XPATH_FILTER_INDEX = "xpath.filter.index.label";
    public static final String XPATH_MATCH_CONTROL_DECORATION_DESCRIPTION = "xpath.filter.matching.controldecoration.descrition";
    
    // parameter editor constants
    public static final String COLUMN_PARAMETER = "column_parameters";
    /**
     * getDialogQuestionDelete uses this entry as the outer template. Its {0} is where the already
     * formatted sub-message goes, so an entry without {0} produces a question that leaves the
     * sub-message out.
     */
    public static final String DIALOG_QUESTION_DELETE_F1 = "DIALOG_QUESTION_DELETE_F1";
    public static final String DIALOG_TITLE_CREATE_PARAMETER = "DIALOG_TITLE_CREATE_PARAMETER";
    public static final String DIALOG_TITLE_DELETE_PARAMETER = "DIALOG_TITLE_DELETE_PARAMETER";
    public static final String DIALOG_MESSAGE_PARAMETER_F1 = "DIALOG_MESSAGE_PARAMETER_F1";
    public static final String PARAMETER_ALREADY_EXISTS_F1 = "parameter_already_exists_F1";

    // data mapping import page constants
    public static final String DATA_MODEL_FILE = "DataModelFile";
    /**
     * Keys for the import page's file selection and browse dialogs, looked up like all others.
     */
    public static final String DATA_MODEL_PATH = "DataModelPath";
    public static final String TITLE_DATA_MODEL_BROWSE_DIALOG = "TitleDataModelBrowseDialog";
    public static final String TITLE_MAPPING_BROWSE_DIALOG = "TitleMappingBrowseDialog";

    // data mapping temporary viewer title
    public static final String DATA_MAPPING_TEMPORARY_VIEWER_TITLE = "dataMapping.temoraryViewer.title";
    
    // data splitting constants
    public static final String LABEL_SPLITTING__HEADER_RULES = "Splitting.HeaderRules";
    /**
     * DATA_SPLITTING_REMOVE_HEADER_RULE and DATA_SPLITTING_REMOVE_FILTER_RULE below carry the same
     * values as the OPERATION_SPLITTING_REMOVE_..._LABEL constants, so each pair shares one text.
     */
    public static final String LABEL_SPLITTING__DOCUMENT_BOUNDARY_RULE = "Splitting.DocumentBoundaryRule";
    public static final String DATA_SPLITTING_ADD_RULE = "data-splitting-add-rule";
    public static final String DATA_SPLITTING_ADD_FITER_CONDITION = "data-spitting-add-filter-condition";
    public static final String DATA_SPLITTING_DOCUMENT_ELEMENT_TITLE = "data-splitting-document-element-title";
    public static final String DATA_SPLITTING_REMOVE_HEADER_RULE = "splitting.RemoveHeaderRule";
    public static final String DATA_SPLITTING_REMOVE_FILTER_RULE = "splitting.RemoveFilterRule";
    public static final String DATA_SPLITTING_SET_DOCUMENT_BOUNDARY_RULE = "data-splitting-set-document-boundary-rule";
    public static final String LABEL_SPLITTING__FILTER_RULES = "Splitting.FilterRules";
    public static final String LABEL_SPLITTING__GROUP_CONDITION_RULE = "Splitting.GroupConditionRule";
    public static final String DATA_SPLITTING_SET_GROUP_CONDITION_RULE = "data-splitting-set-group-condition-rule";
    
    
    /**
     * These splitting operation keys share the lower-case "splitting." prefix, which differs from
     * the "Splitting." prefix of the label keys above; bundle keys are case-sensitive, so they are
     * separate entries.
     */
    public static final String OPERATION_SPLITTING_ADD_HEADER_RULE_LABEL = "splitting.AddHeaderRule";
    public static final String OPERATION_SPLITTING_REMOVE_HEADER_RULE_LABEL = "splitting.RemoveHeaderRule";
    public static final String OPERATION_SPLITTING_MODIFY_HEADER_RULE_LABEL = "splitting.ModifyHeaderRule";
    public static final String OPERATION_SPLITTING_ADD_FILTER_RULE_LABEL = "splitting.AddFilterRule";
    public static final String OPERATION_SPLITTING_REMOVE_FILTER_RULE_LABEL = "splitting.RemoveFilterRule";
    public static final String OPERATION_SPLITTING_MODIFY_FILTER_RULE_LABEL = "splitting.ModifyFilterRule";
    public static final String OPERATION_SPLITTING_MODIFY_DOCUMENT_BOUNDARY_RULE_LABEL = "splitting.ModifyDocumentBoundaryRule";
    public static final String OPERATION_SPLITTING_MODIFY_GROUP_CONDITION_RULE_LABEL = "splitting.ModifyGroupConditionRule";
    
    /**
     * Derived from the class name, so it resolves to
     * "de.dorrevia.mtext.workbench.datamapping.messages" and the properties file has to be the
     * lowercase messages*.properties in this package. Renaming or moving the class changes the
     * bundle that is loaded.
     */
    static final String BUNDLE_NAME = Messages.class.getName().toLowerCase();

    /**
     * Loaded once during class initialisation for the JVM default locale, with the standard
     * ResourceBundle fallback to less specific locale files and then the base file. If no bundle
     * exists at all, getBundle throws MissingResourceException and the class fails to initialise.
     * Every later use of Messages then fails with NoClassDefFoundError rather than falling back to
     * "!key!".
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    /**
     * Private and empty so the class cannot be instantiated; all access goes through the static
     * members.
     */
    private Messages()
    {
    }

    /**
     * Looks the key up and passes the value through Localizator.stripTranslatePrefix before
     * returning it. A missing key does not throw: "AddNode" with no entry comes back as
     * "!AddNode!", which keeps the UI running and makes the gap visible. Only
     * MissingResourceException is caught. A null key still throws NullPointerException from
     * ResourceBundle.getString, and a non-string value throws ClassCastException.
     */
    public static String getString(String key)
    {
        try
        {
            return Localizator.stripTranslatePrefix(RESOURCE_BUNDLE.getString(key));
        }
        catch (MissingResourceException e)
        {
            // The char literal is joined to the String key, so this builds a String rather than
            // doing char arithmetic, and the fallback skips stripTranslatePrefix.
            return '!' + key + '!';
        }
    }

    /**
     * Performs the same lookup, including the "!key!" fallback, and applies
     * Localizator.escapeForMessageFormat afterwards only when the flag is true. With false it
     * returns exactly what getString(key) returns.
     */
    public static String getString(String key, boolean escapeForMessageFormat)
    {
    	String result = getString(key);
    	if (escapeForMessageFormat)
    	{
    		// The escaping also runs on the "!key!" fallback text, since getString has already
    		// replaced a missing entry by then.
    		result = Localizator.escapeForMessageFormat(result);
    	}
    	return result;
    }

    /**
     * Formats a string from the resource bundle with parameters
     *
     * @param key
     *            the key for the string from the resource bundle
     * @param parameters
     *            the parameters for the string
     * @return formatted string
     */
    public static String format(String key, Object... parameters)
    {
        // The looked-up text is escaped first and only then used as the MessageFormat pattern. A
        // placeholder with no matching parameter stays as "{n}" in the output, extra parameters
        // are ignored, and MessageFormat.format throws IllegalArgumentException if the final
        // pattern is malformed. For a missing key the pattern is built from "!key!", so the
        // parameters are not placed anywhere.
        return MessageFormat.format(getString(key, true), parameters);
    }
    
    public static ImageDescriptor getImageDescriptor(String imageFilePath)
    {
        // Resolves the path against Messages.class, so a relative path such as "icons/dots.gif" is
        // looked up in this class's package directory on the classpath. Only a descriptor is
        // returned; an image is made later when a caller asks the descriptor for one.
        return ImageDescriptor.createFromFile(Messages.class, imageFilePath);
    }
    
    public static String getLabel(String key)
    {
    	// Missing keys keep the suffix as well, so an absent LABEL_XPATH shows "!LABEL_XPATH!: ".
    	return Messages.getString(key) + TEXT_LABEL_POSTFIX;
    }
    
    /**
     * Formats a confirmation question before deleting one or more things. In the getDialogQuestionDelete(key, "mine") the message {0} is replaced
     * by "mine" and then the message DIALOG_QUESTION_DELETE_F1 is used to build the complete string.
     * @param key			key for which the text is used
     * @param arguments		arguments used to fill placeholders.
     * @return complete text to ask the user if data can be deleted
     */
    public static String getDialogQuestionDelete(String key, String...arguments)
    {
    	// Unlike format, this text is used as a pattern without escaping, so MessageFormat's own
    	// quoting applies. A single apostrophe in the bundle text starts a quoted section and is
    	// dropped, two apostrophes produce one, and braces inside quotes are not placeholders.
    	String submessage = Messages.getString(key);

    	// The cast passes the String array as the varargs array itself, so arguments[0] fills {0},
    	// arguments[1] fills {1} and so on. Example: a sub-message "the node {0}" with "mine"
    	// gives "the node mine". With no arguments, any placeholders stay as "{0}" in the text.
    	String format = MessageFormat.format(submessage, (Object[])arguments); // deliberately all arguments get cast to object!

    	// get main message
    	String stringQuestionDelete = Messages.getString(DIALOG_QUESTION_DELETE_F1);

    	// insert sub-message into main message
    	String result = MessageFormat.format(stringQuestionDelete, format);

    	// The formatted sub-message goes in as an argument, not as a pattern, so braces or
    	// apostrophes it contains appear literally. Example: a main text "Delete {0}?" with the
    	// sub-message "the node mine" returns "Delete the node mine?".
    	return result;
    }
    
// section constants
    public static final String STRUCTURE_SECTION_TITLE = "DataModelEditorComposite.StructureSection";
    /**
     * Section title keys; like the tab and detail keys below, they are prefixed with a composite
     * name and a dot in the properties file.
     */
    public static final String DETAIL_SECTION_TITLE = "DataModelEditorComposite.DetailSection";
    public static final String EDITOR_SECTION_TITLE = "DataModelEditorComposite.EditorSection";
    public static final String METADATA_SECTION_TITLE = "MetadataEditorComposite.MetadataSection";
    public static final String METADATA_STRUCTURE_SECTION_TITLE = "MetadataEditorComposite.MetadataStructureSection";
    
// data model editor constants	
    public static final String DATA_MODEL_ACTION_SEARCHABLE = "DataModelPage.SEARCHABLE";
    /**
     * These keys continue the "DataModelPage." group from the top of the class and are looked up
     * the same way.
     */
    public static final String DATA_MODEL_ACTION_HIDDEN = "DataModelPage.HIDDEN";
    
    // detail tabs
    public static final String GENERAL_TAB = "LeafNodeDetailsComposite.GENERAL_TAB";
    /**
     * Tab keys; these, like the label, validation and format keys below, are plain getString
     * lookups unless a caller formats them.
     */
    public static final String VALIDATION_TAB = "LeafNodeDetailsComposite.VALIDATION_TAB";
    public static final String INPUT_TAB = "LeafNodeDetailsComposite.INPUT_TAB";
    public static final String FORMAT_TAB = "LeafNodeDetailsComposite.FORMAT_TAB";
    
    // labels
    public static final String LABEL_NODE_DESCRIPTION = "LeafNodeDetailsComposite.LABEL_NODE_DESCRIPTION";
    /**
     * Label keys with the "LeafNodeDetailsComposite." prefix; getLabel appends ": " if a caller
     * wants the colon form.
     */
    public static final String LABEL_NODE_DEPRECATED = "LeafNodeDetailsComposite.LABEL_NODE_DEPRECATED";
    public static final String LABEL_NODE_TYPE = "LeafNodeDetailsComposite.LABEL_NODE_TYPE";
    public static final String LABEL_NODE_COMPUTED = "LeafNodeDetailsComposite.LABEL_NODE_COMPUTED";
    
    // validation rules
    public static final String VALIDATION_DIALOG_FIELD = "LeafNodeDetailsComposite.VALIDATION_DIALOG_FIELD";
    /**
     * Validation keys; any entry that contains MessageFormat placeholders has to go through format
     * or it is shown with its braces unchanged.
     */
    public static final String VALIDATION_ALLOW_EMPTY_VALUES = "LeafNodeDetailsComposite.VALIDATION_ALLOW_EMPTY_VALUES";
    public static final String VALIDATION_ALLOWED_VALUES = "LeafNodeDetailsComposite.VALIDATION_ALLOWED_VALUES";
    public static final String VALIDATION_DATA = "LeafNodeDetailsComposite.VALIDATION_DATA";
    public static final String VALIDATION_ITEMS = "LeafNodeDetailsComposite.VALIDATION_ITEMS";
    public static final String VALIDATION_VALUE = "LeafNodeDetailsComposite.VALIDATION_VALUE";
    public static final String VALIDATION_CURRENTDATEVALUE = "LeafNodeDetailsComposite.VALIDATION_CURRENTDATEVALUE";
    public static final String VALIDATION_CURRENTTIMEVALUE = "LeafNodeDetailsComposite.VALIDATION_CURRENTTIMEVALUE";
    public static final String VALIDATION_MINVALUE = "LeafNodeDetailsComposite.VALIDATION_MINVALUE";
    public static final String VALIDATION_MAXVALUE = "LeafNodeDetailsComposite.VALIDATION_MAXVALUE";
    public static final String VALIDATION_PATTERN = "LeafNodeDetailsComposite.VALIDATION_PATTERN";
    public static final String VALIDATION_DIALOG_FIELD_LABEL = "LeafNodeDetailsComposite.VALIDATION_DIALOG_FIELD_LABEL";
    public static final String VALIDATION_NODE_NAME_AS_LABEL = "LeafNodeDetailsComposite.VALIDATION_NODE_NAME_AS_LABEL";
    public static final String VALIDATION_VALUES_COLUMN = "LeafNodeDetailsComposite.VALIDATION_VALUES_COLUMN";
    public static final String VALIDATION_DESCRIPTIONS_COLUMN = "LeafNodeDetailsComposite.VALIDATION_DESCRIPTIONS_COLUMN";
    public static final String VALIDATION_ADD_LIST_ITEM = "LeafNodeDetailsComposite.VALIDATION_ADD_LIST_ITEM";
    public static final String VALIDATION_REMOVE_LIST_ITEM = "LeafNodeDetailsComposite.VALIDATION_REMOVE_LIST_ITEM";
    public static final String VALIDATION_ERROR_MESSAGE = "LeafNodeDetailsComposite.VALIDATION_ERROR_MESSAGE";
    public static final String VALIDATION_SCRIPT_NOT_SUPPORTED = "LeafNodeDetailsComposite.VALIDATION_SCRIPT_NOT_SUPPORTED";
    
    // formatter
    public static final String FORMAT_INPUT = "LeafNodeDetailsComposite.FORMAT_INPUT";
    /**
     * Format option keys, grouped by number, date, currency and prefix or suffix settings.
     */
    public static final String FORMAT_OUTPUT = "LeafNodeDetailsComposite.FORMAT_OUTPUT";
    public static final String FORMAT_EDIT = "LeafNodeDetailsComposite.FORMAT_EDIT";
    public static final String FORMAT_ESCAPE = "LeafNodeDetailsComposite.FORMAT_ESCAPE";
    public static final String FORMAT_EXAMPLE = "LeafNodeDetailsComposite.FORMAT_EXAMPLE";
    public static final String FORMAT_NO_DETAILS = "LeafNodeDetailsComposite.FORMAT_NO_DETAILS";
    public static final String FORMAT_TRUE_VALUE = "LeafNodeDetailsComposite.FORMAT_TRUE_VALUE";
    public static final String FORMAT_FALSE_VALUE = "LeafNodeDetailsComposite.FORMAT_FALSE_VALUE";
    public static final String FORMAT_USE_CURRENT_LOCALE = "LeafNodeDetailsComposite.FORMAT_USE_CURRENT_LOCALE";
    public static final String FORMAT_DECIMAL_SEPARATOR = "LeafNodeDetailsComposite.FORMAT_DECIMAL_SEPARATOR";
    public static final String FORMAT_THOUSAND_SEPARATOR = "LeafNodeDetailsComposite.FORMAT_THOUSAND_SEPARATOR";
    public static final String FORMAT_PREFIX_VALUE = "LeafNodeDetailsComposite.FORMAT_PREFIX_VALUE";
    public static final String FORMAT_SUFFIX_VALUE = "LeafNodeDetailsComposite.FORMAT_SUFFIX_VALUE";
    public static final String FORMAT_DATE_FORMAT = "LeafNodeDetailsComposite.FORMAT_DATE_FORMAT";
    public static final String FORMAT_DATE_STYLE = "LeafNodeDetailsComposite.FORMAT_DATE_STYLE";
    public static final String FORMAT_DATE_STYLE_FULL = "LeafNodeDetailsComposite.FORMAT_DATE_STYLE_FULL";
    public static final String FORMAT_DATE_STYLE_LONG = "LeafNodeDetailsComposite.FORMAT_DATE_STYLE_LONG";
    public static final String FORMAT_DATE_STYLE_MEDIUM = "LeafNodeDetailsComposite.FORMAT_DATE_STYLE_MEDIUM";
    public static final String FORMAT_DATE_STYLE_SHORT = "LeafNodeDetailsComposite.FORMAT_DATE_STYLE_SHORT";
    public static final String FORMAT_DATE_TYPE = "LeafNodeDetailsComposite.FORMAT_DATE_TYPE";
    public static final String FORMAT_DATE_TYPE_DATE = "LeafNodeDetailsComposite.FORMAT_DATE_TYPE_DATE";
    public static final String FORMAT_DATE_TYPE_TIME = "LeafNodeDetailsComposite.FORMAT_DATE_TYPE_TIME";
    public static final String FORMAT_DATE_TYPE_DATETIME = "LeafNodeDetailsComposite.FORMAT_DATE_TYPE_DATETIME";
    public static final String FORMAT_AS_CURRENCY = "LeafNodeDetailsComposite.FORMAT_AS_CURRENCY";
    public static final String FORMAT_AS_NUMBER = "LeafNodeDetailsComposite.FORMAT_AS_NUMBER";
    public static final String FORMAT_TYPE = "LeafNodeDetailsComposite.FORMAT_TYPE";
    public static final String FORMAT_DECIMAL_NUMBERS = "LeafNodeDetailsComposite.FORMAT_DECIMAL_NUMBERS";
    public static final String FORMAT_LEADING_ZEROS = "LeafNodeDetailsComposite.FORMAT_LEADING_ZEROS";
    public static final String FORMAT_CURRENCY_SYMBOL = "LeafNodeDetailsComposite.FORMAT_CURRENCY_SYMBOL";
    public static final String FORMAT_CURRENCY_FORMAT = "LeafNodeDetailsComposite.FORMAT_CURRENCY_FORMAT";
    public static final String FORMAT_PREFIX = "LeafNodeDetailsComposite.FORMAT_PREFIX";
    public static final String FORMAT_SUFFIX = "LeafNodeDetailsComposite.FORMAT_SUFFIX";
    /**
     * This key uses the "DateValueFormat." prefix rather than the "LeafNodeDetailsComposite."
     * prefix of its neighbours, so its entry sits under a different name in the properties file.
     */
    public static final String INVALID_DATE_TIME_FORMAT = "DateValueFormat.InvalidDateTimeFormat";
    public static final String INVALID_DATE_TIME_FORMAT_HINT = "LeafNodeDetailsComposite.InvalidDateFormatHint";
    public static final String ESCAPE_CARET = "LeafNodeDetailsComposite.EscapeCaret";
    public static final String ESCAPE_SEMICOLON = "LeafNodeDetailsComposite.EscapeSemicolon";
    public static final String ESCAPE_UNDERSCORE = "LeafNodeDetailsComposite.EscapeUnderscore";
    public static final String ESCAPE_HASH = "LeafNodeDetailsComposite.EscapeHash";
    /**
     * The escape option keys are only display text for the options; nothing in this class performs
     * that escaping.
     */
    public static final String ESCAPE_STARTING_DOT = "LeafNodeDetailsComposite.EscapeStartingDot";
    public static final String ESCAPE_APOSTROPHE = "LeafNodeDetailsComposite.EscapeApostrophe";
    public static final String ESCAPE_LEFT_ANGLE_BRACKET = "LeafNodeDetailsComposite.EscapeLeftAngleBracket";
    
    public static final String FORMAT_USE_SCRIPT = "LeafNodeDetailsComposite.UseScript";
    
    public static final String USE_DEFAULT_EDIT_FORMAT = "LeafNodeDetailsComposite.UseDefaultEditFormat";
    public static final String ESCAPE_DEFAULT_ESCAPE_OPTIONS = "LeafNodeDetailsComposite.EscapeDefaultEscapeOptions";
    

// embedded objects editor
    public static final String EMBEDDED_OBJECTS_ACTION_ADD = "EmbeddedObjects.Action.ADD";			// table
    /**
     * Action keys for the embedded objects table; the trailing comments mark which part of the
     * editor each group serves.
     */
    public static final String EMBEDDED_OBJECTS_ACTION_EDIT = "EmbeddedObjects.Action.EDIT";
    public static final String EMBEDDED_OBJECTS_ACTION_REMOVE = "EmbeddedObjects.Action.REMOVE";
    public static final String EMBEDDED_OBJECTS_COLUMN_ALIAS = "EmbeddedObjects.Column.Alias";
    public static final String EMBEDDED_OBJECTS_COLUMN_ATTACHMENT_FILE_NAME = "EmbeddedObjects.Column.AttachmentFileName";

    /**
     * These two carry the same keys as the COLUMN constants above, so the dialog labels and the
     * table column headers always show the same text.
     */
    public static final String EMBEDDED_OBJECTS_LABEL_ALIAS = "EmbeddedObjects.Column.Alias";
    public static final String EMBEDDED_OBJECTS_LABEL_ATTACHMENT_FILE_NAME = "EmbeddedObjects.Column.AttachmentFileName";
    
    public static final String EMBEDDED_OBJECTS_DIALOG_LABEL = "EmbeddedObjects.Dialog.Title";		// popup dialog
    public static final String EMBEDDED_OBJECTS_DIALOG_LABEL_REMOVE = "EmbeddedObjects.Dialog.Title_REMOVE";
    /**
     * Looked up like any other key; whether it holds placeholders depends on the bundle entry, and
     * it is only filled in when a caller passes it to format or getDialogQuestionDelete.
     */
    public static final String EMBEDDED_OBJECTS_REMOVE_QUESTION_F = "EmbeddedObjects.Remove_Question_F";
    
    public static final String EMBEDDED_OBJECTS_DIALOG_BROWSE_TITLE = "EmbeddedObjects.Dialog.Browse_Title";
    public static final String EMBEDDED_OBJECTS_DIALOG_BROWSE_IMAGE_TITLE = "EmbeddedObjects.Dialog.Browse_Image_Title";
    public static final String EMBEDDED_OBJECTS_DIALOG_BROWSE_FILES = "EmbeddedObjects.Dialog.Browse";
    public static final String EMBEDDED_OBJECTS_DIALOG_BROWSE_IMAGES = "EmbeddedObjects.Dialog.Browse_Images";
    
    /**
     * These are not bundle keys but class-relative image paths of the form getImageDescriptor
     * accepts, resolved under this package on the classpath.
     */
    public static final String EMBEDDED_OBJECTS_DIALOG_BROWSE_ICON = "icons/dots.gif";
    public static final String EMBEDDED_OBJECTS_DIALOG_BROWSE_IMAGES_ICON = "icons/GraphicImage.gif";
    
}
