/*
 * Holds the string keys under which the workbench keeps its preferences in the common plugin's
 * store. They cover marker severities, editor options, syntax-colouring styles, view sorting and
 * configuration editor options. PreferenceInitializer uses these keys to set defaults, and the
 * preference pages bind their field editors to them. Nesting-marker keys are not fixed strings:
 * getNestingMarkerPreferenceName derives one per command, and NESTING_MARKERS lists the commands
 * that receive such a key.
 */
package de.dorrevia.mtext.workbench.common.preferences;

import de.dorrevia.mtext.editor.model.MTextCommand;

/**
 * This constants class stores the constants for the preferences.
 */
public class PreferenceConstants {
    /**
     * Boolean key; PreferenceInitializer defaults it to false.
     */
    public static final String SHOW_DEPRECATED_COMMANDS = "showDeprecatedCommands"; //$NON-NLS-1$
    
	/**
	 * Boolean key with a default of true.
	 */
	public static final String AUTO_INSERT_SINGLE = "autoInsertSingle"; //$NON-NLS-1$
	
	/**
	 * Marker keys hold a MarkerType name as a string, here WARNING by default, so readers have to
	 * map the string back to the enum.
	 */
	public static final String DEPRECATED_COMMANDS_MARKER = "deprecatedCommandsMarker"; //$NON-NLS-1$
	
    /**
     * Defaults to ERROR, as do UNKNOWN_DATA_PROVIDER_MARKER and MODEL_NOT_FOUND_MARKER.
     */
    public static final String UNSUPPORTED_COMMANDS_MARKER = "unsupportedCommandsMarker"; //$NON-NLS-1$

	public static final String UNKNOWN_DATA_PROVIDER_MARKER = "unknownDataProviderMarker"; //$NON-NLS-1$

    public static final String MODEL_NOT_FOUND_MARKER = "modelNotFoundMarker"; //$NON-NLS-1$

    /**
     * Holds an ActivationTime name as a string; the default is MANUAL.
     */
    public static final String PRESELECTED_ACTIVATION_TIME = "preselectedActivationTime"; //$NON-NLS-1$
    
    /**
     * Holds one of the three value strings defined in PackagesViewPreferencePage, not a label. The
     * default is VIEW_ALL_PREFERENCE_NAME.
     */
    public static final String PACKAGES_VIEW_HIDE_OLD_PACKAGES = "packagesViewHideOldPackages"; //$NON-NLS-1$

	/**
	 * Defaults to MarkerType NONE, as does SYNTAX_ERROR_IN_JAVASCRIPT_EXPRESSION_MARKER.
	 */
	public static final String DEPRECATED_RESOURCES_MARKER = "deprecatedResourcesMarker"; //$NON-NLS-1$

	/**
	 * Defaults to ERROR, while the deprecated-node key below defaults to WARNING.
	 */
	public static final String REFERENCE_TO_NON_EXISTING_DATAMODEL_NODE_MARKER = "referenceToNonExistingDatamodelNodeMarker";
	
	public static final String REFERENCE_TO_DEPRECATED_DATAMODEL_NODE_MARKER = "referenceToDeprecatedDatamodelNodeMarker";
	
	public static final String SYNTAX_ERROR_IN_JAVASCRIPT_EXPRESSION_MARKER = "syntaxErrorInJavascriptExpressionMarker";
	
	/**
	 * A boolean key rather than a marker severity; its default is false.
	 */
	public static final String CHECK_DEPRECATION_IF_DEPRECATED = "checkDeprecationIfDeprecated";
	
    // mark occurrences in editor
    public static final String EDITOR_MARK_OCCURRENCES = "markOccurrences"; //$NON-NLS-1$
    
    /** Maximum number of iterations permitted for a MTextEditor. */
    public static final String MAX_ITERATION_COUNT = "maxIterationCount"; //$NON-NLS-1$
    
    // marker for nesting model problems (end tag missing etc.)
    private static final String NESTING_PREFIX_MARKER = "nestingMarker"; //$NON-NLS-1$
    // get marker for given command nesting marker
    public static String getNestingMarkerPreferenceName(MTextCommand command) {
    	// Joins the private prefix with the command's toString(), so each command gets a key of
    	// its own. PreferenceInitializer loops over NESTING_MARKERS and calls this method to set
    	// defaults, so a command added to that array gets a default without further code. A null
    	// command fails here on toString().
    	return NESTING_PREFIX_MARKER + command.toString();
    }
    // list of all nesting markers
    public static final MTextCommand[] NESTING_MARKERS = new MTextCommand[] {
    	MTextCommand.TEXTFRAME,
    	MTextCommand.TABLE,
    	MTextCommand.TABLEHEADER,
    	MTextCommand.TABLEFOOTER,
    	MTextCommand.ROW,
    	MTextCommand.CELL
    };
    
    // commands
    public static final String COMMAND_FONT_PREFIX = "commandFont"; //$NON-NLS-1$
    /**
     * Every key in a font group is the group's prefix plus a suffix: Bold, Italics, Strikethrough,
     * Underlined or Color. For example, COMMAND_FONT_PREFIX "commandFont" plus "Bold" gives this
     * key. Any code that builds keys from a prefix depends on that spelling staying the same.
     */
    public static final String COMMAND_FONT_BOLD = "commandFontBold"; //$NON-NLS-1$
    public static final String COMMAND_FONT_ITALICS = "commandFontItalics"; //$NON-NLS-1$
    public static final String COMMAND_FONT_STRIKETHROUGH = "commandFontStrikethrough"; //$NON-NLS-1$
    public static final String COMMAND_FONT_UNDERLINED = "commandFontUnderlined"; //$NON-NLS-1$
    /**
     * Color keys hold an RGB written through PreferenceConverter, not a free-form string; the
     * default here is 0,0,255.
     */
    public static final String COMMAND_FONT_COLOR = "commandFontColor"; //$NON-NLS-1$
	
    // invalid commands
    public static final String INVALID_COMMAND_FONT_PREFIX = "invalidCommandFont"; //$NON-NLS-1$
    /**
     * Follows the same suffix scheme under the invalidCommandFont prefix; the default color is
     * 255,0,0.
     */
    public static final String INVALID_COMMAND_FONT_BOLD = "invalidCommandFontBold"; //$NON-NLS-1$
    public static final String INVALID_COMMAND_FONT_ITALICS = "invalidCommandFontItalics"; //$NON-NLS-1$
    public static final String INVALID_COMMAND_FONT_STRIKETHROUGH = "invalidCommandFontStrikethrough"; //$NON-NLS-1$
    public static final String INVALID_COMMAND_FONT_UNDERLINED = "invalidCommandFontUnderlined"; //$NON-NLS-1$
    public static final String INVALID_COMMAND_FONT_COLOR = "invalidCommandFontColor"; //$NON-NLS-1$

	// comments
    public static final String COMMENT_FONT_PREFIX = "commentFont"; //$NON-NLS-1$
    /**
     * Comments default to gray 128,128,128 and italic.
     */
    public static final String COMMENT_FONT_BOLD = "commentFontBold"; //$NON-NLS-1$
    public static final String COMMENT_FONT_ITALICS = "commentFontItalics"; //$NON-NLS-1$
    public static final String COMMENT_FONT_STRIKETHROUGH = "commentFontStrikethrough"; //$NON-NLS-1$
    public static final String COMMENT_FONT_UNDERLINED = "commentFontUnderlined"; //$NON-NLS-1$
    public static final String COMMENT_FONT_COLOR = "commentFontColor"; //$NON-NLS-1$
		
	// text
    public static final String TEXT_FONT_PREFIX = "textFont"; //$NON-NLS-1$
    /**
     * Plain text defaults to black with no style flag set.
     */
    public static final String TEXT_FONT_BOLD = "textFontBold"; //$NON-NLS-1$
    public static final String TEXT_FONT_ITALICS = "textFontItalics"; //$NON-NLS-1$
    public static final String TEXT_FONT_STRIKETHROUGH = "textFontStrikethrough"; //$NON-NLS-1$
    public static final String TEXT_FONT_UNDERLINED = "textFontUnderlined"; //$NON-NLS-1$
    public static final String TEXT_FONT_COLOR = "textFontColor"; //$NON-NLS-1$
	
	// model calls
    public static final String MODEL_CALL_FONT_PREFIX = "modelCallFont"; //$NON-NLS-1$
    /**
     * Model calls default to bold black.
     */
    public static final String MODEL_CALL_FONT_BOLD = "modelCallFontBold"; //$NON-NLS-1$
    public static final String MODEL_CALL_FONT_ITALICS = "modelCallFontItalics"; //$NON-NLS-1$
    public static final String MODEL_CALL_FONT_STRIKETHROUGH = "modelCallFontStrikethrough"; //$NON-NLS-1$
    public static final String MODEL_CALL_FONT_UNDERLINED = "modelCallFontUnderlined"; //$NON-NLS-1$
    public static final String MODEL_CALL_FONT_COLOR = "modelCallFontColor"; //$NON-NLS-1$
	
	// variables
    public static final String VARIABLE_FONT_PREFIX = "variableFont"; //$NON-NLS-1$
    /**
     * Variables default to bold green, 0,128,0.
     */
    public static final String VARIABLE_FONT_BOLD = "variableFontBold"; //$NON-NLS-1$
    public static final String VARIABLE_FONT_ITALICS = "variableFontItalics"; //$NON-NLS-1$
    public static final String VARIABLE_FONT_STRIKETHROUGH = "variableFontStrikethrough"; //$NON-NLS-1$
    public static final String VARIABLE_FONT_UNDERLINED = "variableFontUnderlined"; //$NON-NLS-1$
    public static final String VARIABLE_FONT_COLOR = "variableFontColor"; //$NON-NLS-1$
	
	// data providers
    public static final String DATA_PROVIDER_FONT_PREFIX = "dataProviderFont"; //$NON-NLS-1$
    /**
     * Data providers share the variable color but default to both bold and italic.
     */
    public static final String DATA_PROVIDER_FONT_BOLD = "dataProviderFontBold"; //$NON-NLS-1$
    public static final String DATA_PROVIDER_FONT_ITALICS = "dataProviderFontItalics"; //$NON-NLS-1$
    public static final String DATA_PROVIDER_FONT_STRIKETHROUGH = "dataProviderFontStrikethrough"; //$NON-NLS-1$
    public static final String DATA_PROVIDER_FONT_UNDERLINED = "dataProviderFontUnderlined"; //$NON-NLS-1$
    public static final String DATA_PROVIDER_FONT_COLOR = "dataProviderFontColor"; //$NON-NLS-1$
	
	// documents view sorting
    public static final String DOCUMENTS_VIEW_SORTING_COLUMN = "documentsViewSortingColumn"; //$NON-NLS-1$
    /**
     * The documents view keeps its sort column and its sort direction as two separate entries.
     */
    public static final String DOCUMENTS_VIEW_SORTING_ASCENDING = "documentsViewSortingAscending"; //$NON-NLS-1$

    // ContentHub view sorting
    public static final String CONTENTHUB_VIEW_SORTING_COLUMN =  "contentHubViewSortingColumn"; //$NON-NLS-1$
    /**
     * Same two-entry sorting scheme as the documents view, under keys of its own.
     */
    public static final String CONTENTHUB_VIEW_SORTING_ASCENDING = "contentHubViewSortingAscending"; //$NON-NLS-1$

	// test document: use OMS destination
	public static final String USE_OMS_DESTINATION = "testDocumentUseOmsDestination"; //$NON-NLS-1$

	// test document destination name
	public static final String TEST_DOCUMENT_DESTINATION_NAME = "testDocumentDestinationName"; //$NON-NLS-1$

	// configuration file editor
	public static final String CONF_FORMAT_ON_SAVE = "formatOnSave"; //$NON-NLS-1$
	/**
	 * No default for these keys is set in PreferenceInitializer. Unless one is set elsewhere, a
	 * lookup returns the store's built-in boolean default, false.
	 */
	public static final String CONF_FORMAT_ON_CREATE_NEW_ELEMENT = "formatOnCreateNewElement"; //$NON-NLS-1$
	public static final String CONF_SORT_ATTRIBUTES_ON_SAVE = "sortAttributesOnSave"; //$NON-NLS-1$
	public static final String CONF_SORT_ATTRIBUTES_ON_CREATE_NEW_ELEMENT = "sortAttributesOnCreateNewElement"; //$NON-NLS-1$
	public static final String CONF_FORCE_MODEL_ABSOLUTE_PATH = "forceModelAbsolutePath"; //$NON-NLS-1$


}
