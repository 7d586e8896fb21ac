/*
 * Maps the string key constants declared below to localized text from a properties resource bundle
 * that is loaded once, when the class initializes. getString looks a key up and passes the text it
 * finds through Localizator.stripTranslatePrefix. The two-argument variant can also run that text
 * through Localizator.escapeForMessageFormat. format always takes the escaped text and fills its
 * placeholders with java.text.MessageFormat. A key missing from the bundle yields the key wrapped
 * in exclamation marks instead of an exception, so gaps show in the user interface rather than
 * breaking it. The class holds only static state and cannot be instantiated.
 */
package de.dorrevia.mtext.workbench.templatedesigner;

import de.dorrevia.mtext.util.localization.Localizator;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

	private static final String BUNDLE_NAME = "de.dorrevia.mtext.workbench.templatedesigner.messages"; //$NON-NLS-1$

	/**
	 * Loaded during class initialization with the default locale. If the bundle cannot be found,
	 * ResourceBundle.getBundle throws MissingResourceException and the first use of Messages fails
	 * with an initialization error, unlike a single missing key.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	/**
	 * Each public constant is a lookup key, not display text; the string value, not the constant
	 * name, must match an entry in the messages properties file.
	 */
	public static final String TEMPLATE_CONTENT_EDITOR_TITLE = "TemplateContentEditorTitle";

	/**
	 * The editor page keys carry a "TemplateDesignerEditor." prefix, so they must appear with that
	 * prefix in the properties file.
	 */
	public static final String SOURCE_PAGE = "TemplateDesignerEditor.SourcePage";

	public static final String CONTENT_PAGE = "TemplateDesignerEditor.ContentPage";

	public static final String OVERVIEW_PAGE = "TemplateDesignerEditor.OverviewPage";

	public static final String DETAILS_SECTION_TITLE = "DetailsSectionTitle";

	public static final String CONTENT_SECTION_TITLE = "ContentSectionTitle";

	public static final String TEMPLATE_CONTENT_ACTION_UP = "ActionUp";

	public static final String TEMPLATE_CONTENT_ACTION_DOWN = "ActionDown";

	public static final String TEMPLATE_CONTENT_ACTION_REMOVE = "ActionRemove";

	public static final String TEMPLATE_CONTENT_ACTION_ADD = "ActionAdd";

	public static final String CONTENT_ITEM_MODEL = "ContentItemModel";

	public static final String CONTENT_ITEM_LOOP = "ContentItemLoop";

	public static final String CONTENT_ITEM_SET = "ContentItemSet";

	public static final String CONTENT_ITEM_WITH = "ContentItemWith";

	public static final String CONTENT_ITEM_CONDITION = "ContentItemCondition";

	public static final String CONTENT_ITEM_INSERTION_POINT = "ContentItemInsertionPoint";

	public static final String DATA_PROVIDERS_SECTION_TITLE = "DataProvidersSectionTitle";

	public static final String LABEL_MODEL_FILE = "LabelModelFile";

	public static final String LABEL_INCLUDE_FILE = "LabelIncludeFile";

	public static final String LABEL_BROWSE_FILE = "LabelBrowseFile";

	public static final String LABEL_VARIABLE = "LabelVariable";

	public static final String LABEL_EXPRESSION = "LabelExpression";

	public static final String LABEL_ALIAS = "LabelAlias";

	public static final String LABEL_PROVIDER = "LabelProvider";

	public static final String LABEL_DATA_PROVIDER = "LabelDataProvider";

	/**
	 * This key uses a different prefix, ConditionDetailsComposite, from the editor page keys
	 * above.
	 */
	public static final String DESIGN_PAGE = "ConditionDetailsComposite.DesignPage";

	public static final String ACTION_MATCH_ALL = "ActionMatchAll";

	public static final String ACTION_MATCH_ANY = "ActionMatchAny";

	public static final String DATA_MODEL_FILE = "DataModelFile";
	
	/**
	 * The constant name says path but the key is DataModelElement; renaming either side alone
	 * breaks the lookup.
	 */
	public static final String DATA_MODEL_PATH = "DataModelElement";

	public static final String COLUMN_ALIAS = "Alias";

	public static final String TEMPLATE_CONTENT_ACTION_EDIT = "ActionEdit";

	public static final String TITLE_ITEM_TYPE = "TitleItemType";

	public static final String TITLE_DATA_PROVIDER_ADD = "TitleDataProviderAdd";

	public static final String TITLE_DATA_PROVIDER_EDIT = "TitleDataProviderEdit";

	/**
	 * The else and then branch keys drop the Condition part of the constant name: ContentItemElse
	 * here and ContentItemThen below.
	 */
	public static final String CONTENT_ITEM_CONDITION_ELSE = "ContentItemElse";

	public static final String LABEL_CONDITION_TYPE = "LabelConditionType";

	public static final String LABEL_LEFT_VALUE = "LabelLeftValue";

	public static final String LABEL_OPERATOR = "LabelOperator";

	public static final String LABEL_RIGHT_VALUE = "LabelRightValue";

	public static final String NOT_CONDITION = "NotCondition";

	public static final String IS_EMPTY_CONDITION = "IsEmptyCondition";

	public static final String IS_NOT_EMPTY_CONDITION = "IsNotEmptyCondition";

	public static final String TITLE_CONDITION_ADD = "TitleConditionAdd";

	/**
	 * Each operator key needs its own bundle entry; a missing one would show up as, for example,
	 * !OperatorEquals!.
	 */
	public static final String OPERATOR_EQUALS = "OperatorEquals";

	public static final String OPERATOR_NOT_EQUALS = "OperatorNotEquals";

	public static final String OPERATOR_LESS = "OperatorLess";

	public static final String OPERATOR_LESS_OR_EQUALS = "OperatorLessOrEquals";

	public static final String OPERATOR_GREATER = "OperatorGreater";

	public static final String OPERATOR_GREATER_OR_EQUALS = "OperatorGreaterOrEquals";

	public static final String OPERATOR_IS_EMPTY = "OperatorIsEmpty";

	public static final String OPERATOR_IS_NOT_EMPTY = "OperatorIsNotEmpty";

	public static final String TITLE_CONDITION_EDIT = "TitleConditionEdit";

	public static final String DEFAULT_TEMPLATE_NAME = "DefaultTemplateName";

	public static final String NEW_TEMPLATE_DIALOG_TITLE = "NewTemplateDialogTitle";

	public static final String LABEL_NO_DETAILS_TO_DISPLAY = "LabelNoDetailsToDisplay";

	public static final String LABEL_PARAMETERS = "LabelParameters";

	public static final String NEW_MODEL_PARAMETER = "NewModelParameter";

	public static final String EMPTY_PARAM = "EmptyParam";

	public static final String EXPLAIN_MODEL = "ExplainModel";

	public static final String DEFINE_BINDING = "DefineBinding";

	public static final String COPY_EXISTING_BINDING = "CopyExistingBinding";
	
	public static final String COPY_EXISTING_TEMPLATE = "CopyExistingTemplate";
	
	public static final String COPY_EXISTING_METADATA = "CopyExistingMetadata";

	public static final String CREATE_NEW_BINDING = "CreateNewBinding";

	public static final String DATA_BINDING_PAGE_TITLE = "DataBindingPageTitle";

	public static final String LABEL_COPY_FROM = "LabelCopyFrom";

	public static final String NEW_TEMPLATE_PAGE_TITLE = "NewTemplatePageTitle";

	public static final String LABEL_FILE = "LabelFile";

	/**
	 * The key value is MissingOrInvalidFile, without the ERR prefix used in the constant name.
	 */
	public static final String ERR_MISING_OR_INVALID_FILE = "MissingOrInvalidFile";

	/**
	 * The key value ends in FileName although the constant ends in NAME.
	 */
	public static final String NEW_DATA_BINDING_NAME = "NewDataBindingFileName";

	public static final String SET_OBJECT_DESCRIPTION = "SetObjectDescription";

	public static final String LOOP_OBJECT_DESCRIPTION = "LoopObjectDescription";

	public static final String WITH_OBJECT_DESCRIPTION = "WithObjectDescription";

	public static final String TEMPLATE_CONTENT_LARGE_ICONS = "TemplateContentShowLargeIcons";

	public static final String CONDITION_OBJECT_DESCRIPTION = "ConditionObjectDescription";

	public static final String CONTENT_ITEM_CONDITION_THEN = "ContentItemThen";

	public static final String TABLE_COLUMN_NAME = "TableColumnName";

	public static final String TABLE_COLUMN_VALUE = "TableColumnValue";

	/**
	 * The NON-NLS markers only tell the Eclipse externalization check that these literals are
	 * keys; they do not change the lookup.
	 */
	public static final String DESCRIPTION = "Description"; //$NON-NLS-1$
	
	public static final String ALIAS_ALREADY_USED = "AliasAlreadyUsed"; //$NON-NLS-1$
	
	public static final String IP_OBJECT_DESCRIPTION = "InsertionPointObjectDescription";

	public static final String INSERTION_POINT = "InsertionPoint";

	public static final String LABEL_RULES_FILE = "LabelRulesFile";

	public static final String DATA_MODEL_INSTANCE = "DataModelInstance";

	/**
	 * The key value ColumnWith differs from the constant name.
	 */
	public static final String WITH_ALIASES = "ColumnWith";

	public static final String DATA_BINDING = "DataBinding";

	public static final String DATA_SOURCE = "DataSource";

	public static final String MAPPING_DEF = "MappingDef";

	public static final String MAPPING = "Mapping";
	
	public static final String DIRECT_USE = "DirectUse";

	public static final String DEFAULT_DATA_SOURCE_NAME = "DefaultDataSourceName";

	public static final String MISSING_ALIAS = "MissingAlias";

	public static final String MISSING_DATA_MODEL = "MissingDataModel";

	public static final String MISSING_DATA_SOURCE = "MissingDataSource";

	public static final String MISSING_DATA_MAPPING = "MissingDataMapping";

	public static final String DATA_SOURCE_CANNOT_CONTAIN_MAPPINGS = "DataSourceCannotContainMappings";

	public static final String DATA_SOURCE_ALREADY_EXISTS = "DataSourceAlreadyExists";

	public static final String DATA_BINDING_NAME_ALREADY_USED = "DataBindingNameAlreadyUsed";

	public static final String CONTENT_ITEM_INCLUDE = "ContentItemInclude";

	public static final String INCLUDED_MODEL = "IncludedModel";

	public static final String INCLUDED_DOCUMENT = "IncludedDocument";

	public static final String CONTENT_ITEM_SWITCH = "ContentItemSwitch";
	
	public static final String CONTENT_ITEM_CASE = "ContentItemCase";
	
	public static final String CONTENT_ITEM_CASE_DEFAULT = "ContentItemCaseDefault";
	
	public static final String SWITCH_OBJECT_DESCRIPTION = "SwitchObjectDescription";
	
	public static final String CASE_DEFAULT_OBJECT_DESCRIPTION = "CaseDefaultObjectDescription";
	
	public static final String CASE_OBJECT_DESCRIPTION = "CaseObjectDescription";
	
	public static final String ENTER_VALID_TEMPLATE = "EnterValidTemplate";
	

	/**
	 * Private so that no instance exists; every member is used statically.
	 */
	private Messages() {
	}

	/**
	 * Example: getString("ActionUp") returns the stripped bundle text, while a key absent from the
	 * bundle, such as "Foo", returns "!Foo!". The fallback text is not passed through
	 * stripTranslatePrefix.
	 */
	public static String getString(String key) {
		try {
			String value = RESOURCE_BUNDLE.getString(key);
			value = Localizator.stripTranslatePrefix(value);
			return value;
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	/**
	 * With escapeForMessageFormat false this returns exactly what getString(key) returns. With
	 * true, the text is passed through Localizator.escapeForMessageFormat, which format relies on
	 * before handing the text to MessageFormat.
	 */
	public static String getString(String key, boolean escapeForMessageFormat) {
		String value = getString(key);
		if (escapeForMessageFormat) {
			value = Localizator.escapeForMessageFormat(value);
		}
		return value;
	}

	/**
	 * MessageFormat replaces {0}, {1} and so on, in order, from parameters. Extra parameters are
	 * ignored, and a placeholder with no matching parameter is left in the output as written. A
	 * malformed pattern makes MessageFormat throw IllegalArgumentException, which is not caught
	 * here.
	 */
	public static String format(String key, Object... parameters) {
		return MessageFormat.format(getString(key, true), parameters);
	}

}
