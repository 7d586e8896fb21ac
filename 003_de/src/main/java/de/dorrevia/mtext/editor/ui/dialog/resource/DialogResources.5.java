package de.dorrevia.mtext.editor.ui.dialog.resource;
import java.util.ListResourceBundle;

/**
 * This class contains the externalizable resource strings for the dialogs in package
 * de.dorrevia.mtext.editor.ui.dialog
 *   
 */
public class DialogResources extends ListResourceBundle {

	/**
	 * Interface for resource keys used in the document properties dialog.
	 */
	public interface DocumentPropertiesDialogStrings {

		/**
		 * Resource string: Accelerator character for preview OMS version label.
		 */
		String AC_PREVIEW_VERSION = "DocumentPropertiesDialogac_PREVIEW_VERSION"; //$NON-NLS-1$

		/**
		 * Resource string: Accelerator character for differences OMS version label.
		 */
		String AC_DIFF_VERSION = "DocumentPropertiesDialogac_DIFF_VERSION"; //$NON-NLS-1$

		/**
		 * Resource string: OK button text.
		 */
		String OK_BUTTON = "DocumentPropertiesDialogOK_BUTTON"; //$NON-NLS-1$

		/**
		 * Resource string: Cancel button text.
		 */
		String CANCEL_BUTTON = "DocumentPropertiesDialogCANCEL_BUTTON"; //$NON-NLS-1$

		/**
		 * Resource string: Dialog caption.
		 */
		String DIALOG_CAPTION = "DocumentPropertiesDialogDIALOG_CAPTION"; //$NON-NLS-1$

		/**
		 * Resource string: Tab folder item caption for tab with document properties.
		 */
		String INFORMATION_TAB_CAPTION = "DocumentPropertiesDialogINFORMATION_TAB_CAPTION";

		/**
		 * Resource string: Tab folder item caption for password settings.
		 */
		String PASSWORD_TAB_CAPTION = "DocumentPropertiesDialogPASSWORD_TAB_CAPTION";

		/**
		 * Resource string: Tab folder item caption for document signatures.
		 */
		String SIGNATURES_TAB_CAPTION = "DocumentPropertiesDialogSIGNATURES_TAB_CAPTION";

		/**
		 * Resource string: Group box label for document name.
		 */
		String DOCUMENT_NAME_CAPTION = "DocumentPropertiesDialogDOCUMENT_NAME_CAPTION";

		/**
		 * Resource string: Group box label for document description.
		 */
		String DESCRIPTION_CAPTION = "DocumentPropertiesDialogDESCRIPTION_CAPTION";

		/**
		 * Resource string: Label for 'project' field.
		 */
		String PROJECT_CAPTION = "DocumentPropertiesDialogPROJECT_CAPTION";

		/**
		 * Resource string: Label for 'created on' field.
		 */
		String CREATED_ON_CAPTION = "DocumentPropertiesDialogCREATED_ON_CAPTION";

		/**
		 * Resource string: Label for 'created by' field.
		 */
		String CREATED_BY_CAPTION = "DocumentPropertiesDialogCREATED_BY_CAPTION";

		/**
		 * Resource string: Label for 'changed on' field.
		 */
		String CHANGED_ON_CAPTION = "DocumentPropertiesDialogCHANGED_ON_CAPTION";

		/**
		 * Resource string: Label for 'changed by' field.
		 */
		String CHANGED_BY_CAPTION = "DocumentPropertiesDialogCHANGED_BY_CAPTION";

		/**
		 * Resource string: Label for 'printed on' field.
		 */
		String PRINTED_ON_CAPTION = "DocumentPropertiesDialogPRINTED_ON_CAPTION";

		/**
		 * Resource string: Label for 'printed by' field.
		 */
		String PRINTED_BY_CAPTION = "DocumentPropertiesDialogPRINTED_BY_CAPTION";

		/**
		 * Resource string: Label for 'locked on' field.
		 */
		String LOCKED_ON_CAPTION = "DocumentPropertiesDialogLOCKED_ON_CAPTION";

		/**
		 * Resource string: Label for 'locked by' field.
		 */
		String LOCKED_BY_CAPTION = "DocumentPropertiesDialogLOCKED_BY_CAPTION";

		/**
		 * Resource string: Add signature button tooltip.
		 */
		String ADD_SIGNATURE_CAPTION = "DocumentPropertiesDialogADD_SIGNATURE_CAPTION";

		/**
		 * Resource string: Remove signatures button tooltip.
		 */
		String REMOVE_SIGNATURES_CAPTION = "DocumentPropertiesDialogREMOVE_SIGNATURES_CAPTION";

		/**
		 * Resource string: Format string for signature caption.
		 */
		String ACCEPTED_FORMAT_STRING = "DocumentPropertiesDialogACCEPTED_FORMAT_STRING";

		/**
		 * Resource string: Format string for left signature caption.
		 */
		String LEFT_SIGNATURE_FORMAT_STRING = "DocumentPropertiesDialogLEFT_SIGNATURE_FORMAT_STRING";

		/**
		 * Resource string: Format string for right signature caption.
		 */
		String RIGHT_SIGNATURE_FORMAT_STRING = "DocumentPropertiesDialogRIGHT_SIGNATURE_FORMAT_STRING";

		/**
		 * Resource string: Message string displayed if new password and confirmation
		 * don't match.
		 */
		String PASSWORD_NOMATCH_MESSAGE = "DocumentPropertiesDialogPASSWORD_NOMATCH_MESSAGE";

		/**
		 * Resource string: Title text for dialog to enter new password.
		 */
		String ENTER_PASSWORD_CAPTION = "DocumentPropertiesDialogENTER_PASSWORD_CAPTION";

		/**
		 * Resource string: Password input field tooltip.
		 */
		String PASSWORD_CAPTION = "DocumentPropertiesDialogPASSWORD_CAPTION";

		/**
		 * Resource string: Password confirmation input field tooltip.
		 */
		String CONFIRMATION_CAPTION = "DocumentPropertiesDialogCONFIRMATION_CAPTION";

		/**
		 * Resource string: Caption for reset password button.
		 */
		String RESET_PASSWORD_CAPTION = "DocumentPropertiesDialogRESET_PASSWORD_CAPTION";

		/**
		 * Resource string: Format string for date and time fields.
		 */
		String DATE_TIME_FORMAT = "DocumentPropertiesDialogDATE_TIME_FORMAT"; //$NON-NLS-1$

		/**
		 * Resource string: Labelstring for fields the value of which is not available.
		 */
		String NOT_AVAILABLE = "DocumentPropertiesDialogNOT_AVAILABLE"; //$NON-NLS-1$

		/**
		 * Resource string: The name of the icon to be used for the Properties tab.
		 */
		String PROPERTIES_ICON = "DocumentPropertiesDialogPROPERTIES_icon"; //$NON-NLS-1$

		/**
		 * Resource string: The name of the icon to be used for the Password tab.
		 */
		String PASSWORD_ICON = "DocumentPropertiesDialogPASSWORD_icon"; //$NON-NLS-1$

		/**
		 * Resource string: The name of the icon to be used for the Signature
		 * information.
		 */
		String SIGNATURES_ICON = "DocumentPropertiesDialogSIGNATURES_icon"; //$NON-NLS-1$

		/**
		 * Resource string: The name of the label for the metadata grouping.
		 */
		String METADATA_CAPTION = "DocumentPropertiesDialogMETADATA_CAPTION"; //$NON-NLS-1$

		/**
		 * Resource string: The name of the icon to be used for the Metadata tab.
		 */
		String METADATA_ICON = "DocumentPropertiesDialogMETADATA_icon"; //$NON-NLS-1$

		/**
		 * Resource string: The name of the icon to be used for an open metadata folder.
		 */
		String METADATA_FOLDER_OPENED_ICON = "DocumentPropertiesDialogMETADATA_FOLDER_OPENED_icon"; //$NON-NLS-1$

		/**
		 * Resource string: The name of the icon to be used for a closed metadata
		 * folder.
		 */
		String METADATA_FOLDER_CLOSED_ICON = "DocumentPropertiesDialogMETADATA_FOLDER_CLOSED_icon"; //$NON-NLS-1$

		/**
		 * Resource string: The column header caption for metadata key.
		 */
		String METADATA_KEY_CAPTION = "DocumentPropertiesDialogMETADATA_KEY_CAPTION"; //$NON-NLS-1$

		/**
		 * Resource string: The column header caption for metadata value.
		 */
		String METADATA_VALUE_CAPTION = "DocumentPropertiesDialogMETADATA_VALUE_CAPTION"; //$NON-NLS-1$

		/**
		 * Resource string: The OMS preview version label.
		 */
		String AC_PREVIEW_VERSION_LABEL = "DocumentPropertiesDialogac_PREVIEW_VERSION_label"; //$NON-NLS-1$

		/**
		 * Resource string: The OMS preview version icon.
		 */
		String AC_PREVIEW_VERSION_ICON = "DocumentPropertiesDialogac_PREVIEW_VERSION_icon"; //$NON-NLS-1$

		/**
		 * Resource string: The OMS diff version label.
		 */
		String AC_DIFF_VERSION_LABEL = "DocumentPropertiesDialogac_DIFF_VERSION_label"; //$NON-NLS-1$

		/**
		 * Resource string: The OMS diff version icon.
		 */
		String AC_DIFF_VERSION_ICON = "DocumentPropertiesDialogac_DIFF_VERSION_icon"; //$NON-NLS-1$

		/**
		 * Resource string: The OMS version dialog author column.
		 */
		String VERSION_COLUMN_AUTHOR = "DocumentPropertiesDialogVERSION_COLUMN_AUTHOR"; //$NON-NLS-1$

		/**
		 * Resource string: The OMS version dialog date column.
		 */
		String VERSION_COLUMN_DATE = "DocumentPropertiesDialogVERSION_COLUMN_DATE"; //$NON-NLS-1$

		/**
		 * Resource string: The OMS version dialog description column.
		 */
		String VERSION_COLUMN_DESCRIPTION = "DocumentPropertiesDialogVERSION_COLUMN_DESCRIPTION"; //$NON-NLS-1$

		/**
		 * Resource string: The OMS version dialog checkbox label.
		 */
		String VERSION_CHECKBOX_CAPTION = "DocumentPropertiesDialogVERSION_CHECKBOX_CAPTION"; //$NON-NLS-1$

		/**
		 * Resource string: The OMS version dialog tab caption.
		 */
		String VERSION_TAB_CAPTION = "DocumentPropertiesDialogVERSION_TAB_CAPTION"; //$NON-NLS-1$

		/**
		 * Resource string: The OMS version dialog tab icon.
		 */
		String VERSIONS_ICON = "DocumentPropertiesDialogVERSIONS_icon"; //$NON-NLS-1$

		/**
		 * Resource string: The cancel OMS document button.
		 */
		String CANCEL_OMS_DOCUMENT = "DocumentPropertiesDialogCANCEL_OMS_DOCUMENT"; //$NON-NLS-1$

		/**
		 * Resource string: The show OMS state button.
		 */
		String SHOW_OMS_STATE = "DocumentPropertiesDialogSHOW_OMS_STATE"; //$NON-NLS-1$

		/**
		 * column header caption for the printout table.
		 */
		String DESTINATION = "DocumentPropertiesDialogDestination"; //$NON-NLS-1$
		/**
		 * The suffix "User" is mixed case, like the DESTINATION key above. Lookup is
		 * case-sensitive, so the resource entry must be spelled "DocumentPropertiesDialogUser"
		 * exactly.
		 */
		String USER = "DocumentPropertiesDialogUser"; //$NON-NLS-1$
		/**
		 * Like USER, this key has a mixed-case suffix. It is distinct from DATE_TIME_FORMAT, so it
		 * carries its own text and no date pattern.
		 */
		String TIMESTAMP = "DocumentPropertiesDialogTimestamp"; //$NON-NLS-1$

		/**
		 * String resource for title at the printout table.
		 */
		String PRINTOUTS_TITLE = "DocumentPropertiesDialogPRINTOUTS_TITLE"; //$NON-NLS-1$

		/**
		 * String Resource for metadata key column
		 */

		String KEY = "DocumentPropertiesDialogKey"; //$NON-NLS-1$

		/**
		 * String Resource for metadata value column
		 */

		String VALUE = "DocumentPropertiesDialogValue"; //$NON-NLS-1$

		

		/**
		 * The suffix "State" is mixed case, unlike the upper-case suffixes in the rest of this
		 * interface. It is a different key from SHOW_OMS_STATE, so the two need separate entries
		 * in the resource files.
		 */
		String STATE = "DocumentPropertiesDialogState"; //$NON-NLS-1$
	}



	/**
	 * Interface for resource keys used in the CUA info dialog.
	 */
	public interface CuaInfoDialogStrings {

		/**
		 * Resource string: The dialog caption.
		 */
		String CUA_CAPTION = "CuaInfoDialogCUA_CAPTION";

		/**
		 * Resource string: The column header caption for column with function key
		 * names.
		 */
		String COLUMN_HDR_NAME = "CuaInfoDialogCOLUMN_HDR_NAME";

		/**
		 * Resource string: The column header caption for column with function key
		 * labels.
		 */
		String COLUMN_HDR_LABEL = "CuaInfoDialogCOLUMN_HDR_LABEL";

		/**
		 * Resource string: The column header caption for column with function key extra
		 * parameters.
		 */
		String COLUMN_HDR_EXTRA_PARAM = "CuaInfoDialogCOLUMN_HDR_EXTRA_PARAM";

		/**
		 * Resource string: The column header caption for column with function key
		 * MText commands.
		 */
		String COLUMN_HDR_MTEXT_COMMAND = "CuaInfoDialogCOLUMN_HDR_MTEXT_COMMAND";

		/**
		 * Resource string: The column header caption for column with indication whether
		 * function key is visible in status bar.
		 */
		String COLUMN_HDR_VISIBLE = "CuaInfoDialogCOLUMN_HDR_VISIBLE";

		/**
		 * Resource string: The close button text.
		 */
		String CLOSE_BTN_TEXT = "CuaInfoDialogCLOSE_BTN_TEXT";

		/**
		 * Resource string: The CUA name for function key F1.
		 */
		String CUA_NAME_PF01 = "CuaInfoDialogCUA_NAME_PF01";

		/**
		 * Resource string: The CUA name for function key F2.
		 */
		String CUA_NAME_PF02 = "CuaInfoDialogCUA_NAME_PF02";

		/**
		 * Resource string: The CUA name for function key F3.
		 */
		String CUA_NAME_PF03 = "CuaInfoDialogCUA_NAME_PF03";

		/**
		 * Resource string: The CUA name for function key F4.
		 */
		String CUA_NAME_PF04 = "CuaInfoDialogCUA_NAME_PF04";

		/**
		 * Resource string: The CUA name for function key F5.
		 */
		String CUA_NAME_PF05 = "CuaInfoDialogCUA_NAME_PF05";

		/**
		 * Resource string: The CUA name for function key F6.
		 */
		String CUA_NAME_PF06 = "CuaInfoDialogCUA_NAME_PF06";

		/**
		 * Resource string: The CUA name for function key F7.
		 */
		String CUA_NAME_PF07 = "CuaInfoDialogCUA_NAME_PF07";

		/**
		 * Resource string: The CUA name for function key F8.
		 */
		String CUA_NAME_PF08 = "CuaInfoDialogCUA_NAME_PF08";

		/**
		 * Resource string: The CUA name for function key F9.
		 */
		String CUA_NAME_PF09 = "CuaInfoDialogCUA_NAME_PF09";

		/**
		 * Resource string: The CUA name for function key F10.
		 */
		String CUA_NAME_PF10 = "CuaInfoDialogCUA_NAME_PF10";

		/**
		 * Resource string: The CUA name for function key F11.
		 */
		String CUA_NAME_PF11 = "CuaInfoDialogCUA_NAME_PF11";

		/**
		 * Resource string: The CUA name for function key F12.
		 */
		String CUA_NAME_PF12 = "CuaInfoDialogCUA_NAME_PF12";

		/**
		 * Resource string: The CUA name for function key F13.
		 */
		String CUA_NAME_PF13 = "CuaInfoDialogCUA_NAME_PF13";

		/**
		 * Resource string: The CUA name for function key F14.
		 */
		String CUA_NAME_PF14 = "CuaInfoDialogCUA_NAME_PF14";

		/**
		 * Resource string: The CUA name for function key F15.
		 */
		String CUA_NAME_PF15 = "CuaInfoDialogCUA_NAME_PF15";

		/**
		 * Resource string: The CUA name for function key F16.
		 */
		String CUA_NAME_PF16 = "CuaInfoDialogCUA_NAME_PF16";

		/**
		 * Resource string: The CUA name for function key F17.
		 */
		String CUA_NAME_PF17 = "CuaInfoDialogCUA_NAME_PF17";

		/**
		 * Resource string: The CUA name for function key F18.
		 */
		String CUA_NAME_PF18 = "CuaInfoDialogCUA_NAME_PF18";

		/**
		 * Resource string: The CUA name for function key F19.
		 */
		String CUA_NAME_PF19 = "CuaInfoDialogCUA_NAME_PF19";

		/**
		 * Resource string: The CUA name for function key F20.
		 */
		String CUA_NAME_PF20 = "CuaInfoDialogCUA_NAME_PF20";

		/**
		 * Resource string: The CUA name for function key F21.
		 */
		String CUA_NAME_PF21 = "CuaInfoDialogCUA_NAME_PF21";

		/**
		 * Resource string: The CUA name for function key F22.
		 */
		String CUA_NAME_PF22 = "CuaInfoDialogCUA_NAME_PF22";

		/**
		 * Resource string: The CUA name for function key F23.
		 */
		String CUA_NAME_PF23 = "CuaInfoDialogCUA_NAME_PF23";

		/**
		 * Resource string: The CUA name for function key F24.
		 */
		String CUA_NAME_PF24 = "CuaInfoDialogCUA_NAME_PF24";
	}



	/**
	 * Interface for resource keys used in configuration dialog. The values of the
	 * constants translate to names of resources in the configuration files.
	 */
	public interface ConfigurationDialogStrings {

		/**
		 * Resource string: OK button text.
		 */
		String OK_BUTTON = "ConfigurationDialogOK_BUTTON"; //$NON-NLS-1$

		/**
		 * Resource string: Cancel button text.
		 */
		String CANCEL_BUTTON = "ConfigurationDialogCANCEL_BUTTON"; //$NON-NLS-1$

		/**
		 * Resource string: Dialog title.
		 */
		String DIALOG_TITLE = "ConfigurationDialogDIALOG_TITLE"; //$NON-NLS-1$

		/**
		 * Resource string: Caption for view section of dialog tree.
		 */
		String VIEW_CAPTION = "ConfigurationDialogVIEW_CAPTION"; //$NON-NLS-1$

		/**
		 * Resource string: Caption for options section of dialog tree.
		 */
		String OPTIONS_CAPTION = "ConfigurationDialogOPTIONS_CAPTION"; //$NON-NLS-1$

		/**
		 * Resource string: Caption for view fields tab.
		 */
		String VIEW_FIELDS_CAPTION = "ConfigurationDialogVIEW_FIELDS_CAPTION"; //$NON-NLS-1$

		/**
		 * Resource string: Caption for view models tab.
		 */
		String VIEW_MODELS_CAPTION = "ConfigurationDialogVIEW_MODELS_CAPTION"; //$NON-NLS-1$

		/**
		 * Resource string: Caption for option tree.
		 */
		String OPTION_TREE_CAPTION = "ConfigurationDialogOPTION_TREE_CAPTION"; //$NON-NLS-1$

		/**
		 * Resource string: Caption for option values.
		 */
		String VALUES_CAPTION = "ConfigurationDialogVALUES_CAPTION"; //$NON-NLS-1$

		/**
		 * Resource string: Caption for select color dialog.
		 */
		String SELECT_COLOR_CAPTION = "ConfigurationDialogSELECT_COLOR_CAPTION"; //$NON-NLS-1$

		/**
		 * Resource string: View options entry name.
		 */
		String VIEW_OPTIONS_CAPTION = "ConfigurationDialogVIEW_OPTIONS_CAPTION"; //$NON-NLS-1$

		/**
		 * Resource string: View option entry description.
		 */
		String VIEW_OPTIONS_DESCRIPTION = "ConfigurationDialogVIEW_OPTIONS_DESCRIPTION"; //$NON-NLS-1$

		/**
		 * Resource string: Editor optinos entry name.
		 */
		String EDITOR_OPTIONS_CAPTION = "ConfigurationDialogEDITOR_OPTIONS_CAPTION"; //$NON-NLS-1$

		/**
		 * Resource string: Edior options entry description.
		 */
		String EDITOR_OPTIONS_DESCRIPTION = "ConfigurationDialogEDITOR_OPTIONS_DESCRIPTION"; //$NON-NLS-1$

		/**
		 * Resource string: Printer tray options entry name.
		 */
		String PRINTER_TRAY_OPTIONS_CAPTION = "ConfigurationDialogPRINTER_TRAY_OPTIONS_CAPTION"; //$NON-NLS-1$

		/**
		 * Resource string: Printer tray entry description.
		 */
		String PRINTER_TRAY_OPTIONS_DESCRIPTION = "ConfigurationDialogPRINTER_TRAY_OPTIONS_DESCRIPTION"; //$NON-NLS-1$

		/**
		 * Resource string: Color entry name.
		 */
		String COLOR_OPTIONS_CAPTION = "ConfigurationDialogCOLOR_OPTIONS_CAPTION"; //$NON-NLS-1$

		/**
		 * Resource string: Color options entry description.
		 */
		String COLOR_OPTIONS_DESCRIPTION = "ConfigurationDialogCOLOR_OPTIONS_DESCRIPTION"; //$NON-NLS-1$

		/**
		 * Resource string: Color options preview description.
		 */
		String COLOR_OPTIONS_PREVIEW_DESCRIPTION = "ConfigurationDialogCOLOR_OPTIONS_PREVIEW_DESCRIPTION"; //$NON-NLS-1$

		/**
		 * Resource string: Cursor color option name.
		 */
		String OPTION_CURSOR_COLOR = "ConfigurationDialogOPTION_CURSOR_COLOR"; //$NON-NLS-1$

		/**
		 * Resource string: Highlight cursor option name.
		 */
		String OPTION_HIGHLIGHT_CURSOR = "ConfigurationDialogOPTION_HIGHLIGHT_CURSOR"; //$NON-NLS-1$

		/**
		 * Resource string: Reset button text.
		 */
		String RESET_BUTTON = "ConfigurationDialogRESET_BUTTON"; //$NON-NLS-1$

		/**
		 * Resource string: Reset confirmation box caption.
		 */
		String CONFIRM_RESET_CAPTION = "ConfigurationDialogCONFIRM_RESET_CAPTION"; //$NON-NLS-1$

		/**
		 * Resource string: Reset confirmation box title.
		 */
		String CONFIRM_RESET_TITLE = "ConfigurationDialogCONFIRM_RESET_TITLE"; //$NON-NLS-1$

		/**
		 * Resource string: MText tray title.
		 */
		String MTEXT_TRAY_TITLE = "ConfigurationDialogMTEXT_TRAY_TITLE"; //$NON-NLS-1$

		/**
		 * Resource string: Printer tray title.
		 */
		String PRINTER_TRAY_TITLE = "ConfigurationDialogPRINTER_TRAY_TITLE"; //$NON-NLS-1$

		/**
		 * Resource string: Printer list title.
		 */
		String PRINTER_LIST_TITLE = "ConfigurationDialogPRINTER_LIST_TITLE"; //$NON-NLS-1$

		/**
		 * Resource string: Label for 'use default' check box for protected text colour.
		 */
		String COLORPROTECTEDTEXTUSEDEFAULTLABEL = "ConfigurationDialogColorProtectedTextUseDefaultLabel"; //$NON-NLS-1$

		/**
		 * Resource string: Label for 'use default' check box for focus control colour.
		 */
		String COLORFOCUSCONTROLUSEDEFAULTLABEL = "ConfigurationDialogColorFocusControlUseDefaultLabel"; //$NON-NLS-1$

		/**
		 * Resource string: MText tray entry name.
		 */
		String MTEXT_TRAY = "ConfigurationDialogMTEXT_TRAY"; //$NON-NLS-1$

		/**
		 * Resource string: Paper tray name for auto select.
		 */
		String MEDIA_AUTO_SELECT = "ConfigurationDialogMedia.auto-select"; //$NON-NLS-1$

		/**
		 * Resource string: Paper tray name for top tray.
		 */
		String MEDIA_TOP = "ConfigurationDialogMedia.top"; //$NON-NLS-1$

		/**
		 * Resource string: Paper tray name for middle tray.
		 */
		String MEDIA_MIDDLE = "ConfigurationDialogMedia.middle"; //$NON-NLS-1$

		/**
		 * Resource string: Paper tray name for bottom tray.
		 */
		String MEDIA_BOTTOM = "ConfigurationDialogMedia.bottom"; //$NON-NLS-1$

		/**
		 * Resource string: Paper tray name for envelope tray.
		 */
		String MEDIA_ENVELOPE = "ConfigurationDialogMedia.envelope"; //$NON-NLS-1$

		/**
		 * Resource string: Paper tray name for manual tray.
		 */
		String MEDIA_MANUAL = "ConfigurationDialogMedia.manual"; //$NON-NLS-1$

		/**
		 * Resource string: Paper tray name for large capacity tray.
		 */
		String MEDIA_LARGE_CAPACITY = "ConfigurationDialogMedia.large-capacity"; //$NON-NLS-1$

		/**
		 * Resource string: Paper tray name for main tray.
		 */
		String MEDIA_MAIN = "ConfigurationDialogMedia.main"; //$NON-NLS-1$

		/**
		 * Resource string: Paper tray name for side tray.
		 */
		String MEDIA_SIDE = "ConfigurationDialogMedia.side"; //$NON-NLS-1$

		/**
		 * Resource string: Postscript paper tray name for manual envelope.
		 */
		String MEDIA_MANUAL_ENVELOPE = "ConfigurationDialogMedia.Manual-Envelope"; //$NON-NLS-1$

		/**
		 * Resource string: Postscript paper tray name for automatic feeder.
		 */
		String MEDIA_AUTOMATIC_FEEDER = "ConfigurationDialogMedia.Automatic-Feeder"; //$NON-NLS-1$

		/**
		 * Resource string: Postscript paper tray name for tractor feeder.
		 */
		String MEDIA_TRACTOR_FEEDER = "ConfigurationDialogMedia.Tractor-Feeder"; //$NON-NLS-1$

		/**
		 * Resource string: Postscript paper tray name for small format.
		 */
		String MEDIA_SMALL_FORMAT = "ConfigurationDialogMedia.Small-Format"; //$NON-NLS-1$

		/**
		 * Resource string: Postscript paper tray name for large format.
		 */
		String MEDIA_LARGE_FORMAT = "ConfigurationDialogMedia.Large-Format"; //$NON-NLS-1$

		/**
		 * Resource string: Postscript paper tray name for cassette.
		 */
		String MEDIA_CASSETTE = "ConfigurationDialogMedia.Cassette"; //$NON-NLS-1$

		/**
		 * Resource string: Postscript paper tray name for form source.
		 */
		String MEDIA_FORM_SOURCE = "ConfigurationDialogMedia.Form-Source"; //$NON-NLS-1$

		/**
		 * Resource string: entry saying whether server trays should be used if
		 * selected.
		 */
		String HAS_SERVER_TRAYS = "ConfigurationDialogHAS_SERVER_TRAYS"; //$NON-NLS-1$
		
		/**
		 * Resource string: entry saying whether paragraph marks should be shown 
		 * in the editor.
		 */
		String SHOWPARAGRAPHMARKS = "ConfigurationDialogShowParagraphMarks"; //$NON-NLS-1$
		
		/**
		 * Resource string: entry saying whether model names should be shown in the editor.
		 */
		String SHOWMODELNAMES = "ConfigurationDialogShowModelNames"; //$NON-NLS-1$
		
		/**
		 * Resource string: entry saying whether field contents should be shown in the editor.
		 */
		String SHOWFIELDS = "ConfigurationDialogShowFields"; //$NON-NLS-1$
		
		/**
		 * Resource string: entry saying whether image contents should be shown in the editor.
		 */
		String SHOWIMAGES = "ConfigurationDialogShowImages"; //$NON-NLS-1$
		
		/**
		 * Resource string: entry saying whether spell checking should occur while editing.
		 */
		String ONLINESPELLCHECK = "ConfigurationDialogOnlineSpellcheck"; //$NON-NLS-1$
		
		/**
		 * Resource string: entry for colour of protected text
		 */
		String COLORPROTECTEDTEXT = "ConfigurationDialogColorProtectedText"; //$NON-NLS-1$
		
		/**
		 * Resource string: entry for colour of highlighted text
		 */
		String COLORHIGHLIGHTTEXT = "ConfigurationDialogColorHighlightText"; //$NON-NLS-1$
		
		/**
		 * Resource string: entry for colour of variables
		 */
		String COLORVARIABLES = "ConfigurationDialogColorVariables"; //$NON-NLS-1$
		
		/**
		 * Resource string: entry saying whether model deletion should be confirmed
		 */
		String CONFIRMMODELDELETION = "ConfigurationDialogConfirmModelDeletion"; //$NON-NLS-1$


		/**
		 * Resource string: entry saying whether adding model to favourites should be confirmed
		 */
		String CONFIRMADDMODELTOFAVOURITES = "ConfigurationDialogConfirmAddModelToFavourites"; //$NON-NLS-1$
		
		/**
		 * Resource string: entry for colour of control with focus
		 */
		String COLORFOCUSCONTROL = "ConfigurationDialogColorFocusControl"; //$NON-NLS-1$
		
		/**
		 * Resource string: entry saying whether page breaks should be formatted
		 */
		String FORMATPAGEBREAKS = "ConfigurationDialogFormatPagebreaks"; //$NON-NLS-1$

		/**
		 * Resource string: entry saying whether full path should be shown in the title bar.
		 */
		String SHOWFULLPATH = "ConfigurationDialogShowFullPath"; //$NON-NLS-1$

		/**
		 * Resource string: entry saying whether the document structure should be shown in the treeview.
		 */
		String SHOWDOCUMENTSTRUCTURE = "ConfigurationDialogShowDocumentStructure"; //$NON-NLS-1$

		/**
		 * Resource string: entry saying whether the preview should be closed automatically.
		 */
		String AUTOCLOSEPREVIEW = "ConfigurationDialogAutoClosePreview"; //$NON-NLS-1$

		/**
		 * Resource string: entry saying whether the 'space after paragraph' setting should be cleared
		 * when pressing enter.
		 */
		String PARNOSPACE = "ConfigurationDialogParNoSpace"; //$NON-NLS-1$
		
		/**
		 * Resource string: entry saying whether saving changes should be confirmed.
		 */
		String CONFIRMSAVECHANGES = "ConfigurationDialogConfirmSaveChanges"; //$NON-NLS-1$

		/**
		 * Resource string: entry for background colour of the editor.
		 */
		String COLOREDITORBACKGROUND = "ConfigurationDialogColorEditorBackground"; //$NON-NLS-1$

		/**
		 * Resource string: entry for background colour of the preview.
		 */
		String COLORPREVIEWBACKGROUND = "ConfigurationDialogColorPreviewBackground"; //$NON-NLS-1$

		/**
		 * Resource string: entry for the editor antialiasing option
		 */
		String EDITORANTIALIASING = "ConfigurationDialogEditorAntialiasing"; //$NON-NLS-1$
		
		/**
		 * Resource string: the 'Off' character used for option EDITORANTIALIASING
		 */
		String EDITORANTIALIASING_OFF = "ConfigurationDialogEditorAntialiasing.off"; //$NON-NLS-1$

		/**
		 * Resource string: the 'On' character used for option EDITORANTIALIASING
		 */
		String EDITORANTIALIASING_ON = "ConfigurationDialogEditorAntialiasing.on"; //$NON-NLS-1$

		/**
		 * Resource string: the 'GASP' character used for option EDITORANTIALIASING
		 */
		String EDITORANTIALIASING_GASP = "ConfigurationDialogEditorAntialiasing.gasp"; //$NON-NLS-1$

		/**
		 * Resource string: the 'LCD_HRGB' character used for option EDITORANTIALIASING
		 */
		String EDITORANTIALIASING_LCD_HRGB = "ConfigurationDialogEditorAntialiasing.lcd_hrgb"; //$NON-NLS-1$

		/**
		 * Resource string: the 'LCD_HBGR' character used for option EDITORANTIALIASING
		 */
		String EDITORANTIALIASING_LCD_HBGR = "ConfigurationDialogEditorAntialiasing.lcd_hbgr"; //$NON-NLS-1$

		/**
		 * Resource string: the 'LCD_VRGB' character used for option EDITORANTIALIASING
		 */
		String EDITORANTIALIASING_LCD_VRGB = "ConfigurationDialogEditorAntialiasing.lcd_vrgb"; //$NON-NLS-1$

		/**
		 * Resource string: the 'LCD_VBGR' character used for option EDITORANTIALIASING
		 */
		String EDITORANTIALIASING_LCD_VBGR = "ConfigurationDialogEditorAntialiasing.lcd_vbgr"; //$NON-NLS-1$

		/**
		 * Resource string: entry for the model dialog location option and its values.
		 */
		String MODELDIALOGLOCATION = "ConfigurationDialogModelDialogLocation"; //$NON-NLS-1$
		
		/**
		 * These value keys are full literals rather than MODELDIALOGLOCATION + ".ParentCenter", so
		 * renaming the option key leaves them behind. Each one must stay equal to the option key,
		 * a dot, and the value name, for example "ConfigurationDialogModelDialogLocation" +
		 * ".ParentCenter". Because interface fields are compile-time constants, classes that use
		 * them hold copies of the text, so changing a value here takes effect only after those
		 * classes are recompiled.
		 */
		String MODELDIALOGLOCATION_PARENTCENTER = "ConfigurationDialogModelDialogLocation.ParentCenter"; //$NON-NLS-1$
		
		/**
		 * A value key of MODELDIALOGLOCATION. It has the same prefix as the other values, and only
		 * its suffix may change.
		 */
		String MODELDIALOGLOCATION_PARENTTOPLEFT = "ConfigurationDialogModelDialogLocation.ParentTopLeft"; //$NON-NLS-1$
		
		/**
		 * A value key of MODELDIALOGLOCATION. Its suffix must stay unique among the Parent values
		 * and the Screen values, because two equal keys would resolve to one resource entry.
		 */
		String MODELDIALOGLOCATION_PARENTLEFT = "ConfigurationDialogModelDialogLocation.ParentLeft"; //$NON-NLS-1$
		
		/**
		 * A value key of MODELDIALOGLOCATION, written as the option key plus ".ParentTopRight".
		 */
		String MODELDIALOGLOCATION_PARENTTOPRIGHT = "ConfigurationDialogModelDialogLocation.ParentTopRight"; //$NON-NLS-1$
		
		/**
		 * A value key of MODELDIALOGLOCATION, written as the option key plus ".ParentRight".
		 */
		String MODELDIALOGLOCATION_PARENTRIGHT = "ConfigurationDialogModelDialogLocation.ParentRight"; //$NON-NLS-1$

		/**
		 * The Screen values start here. They follow the same key pattern as the Parent values
		 * above: the option key, a dot, then the value name.
		 */
		String MODELDIALOGLOCATION_SCREENTOPLEFT = "ConfigurationDialogModelDialogLocation.ScreenTopLeft"; //$NON-NLS-1$
		
		/**
		 * A value key of MODELDIALOGLOCATION, written as the option key plus ".ScreenTopRight".
		 */
		String MODELDIALOGLOCATION_SCREENTOPRIGHT = "ConfigurationDialogModelDialogLocation.ScreenTopRight"; //$NON-NLS-1$

		/**
		 * A value key of MODELDIALOGLOCATION, written as the option key plus ".ScreenBottomLeft".
		 */
		String MODELDIALOGLOCATION_SCREENBOTTOMLEFT = "ConfigurationDialogModelDialogLocation.ScreenBottomLeft"; //$NON-NLS-1$
		
		/**
		 * A value key of MODELDIALOGLOCATION, written as the option key plus ".ScreenBottomRight".
		 */
		String MODELDIALOGLOCATION_SCREENBOTTOMRIGHT = "ConfigurationDialogModelDialogLocation.ScreenBottomRight"; //$NON-NLS-1$
		
		/**
		 * A value key of MODELDIALOGLOCATION. The dialog location values end here, and the keys
		 * after this are independent options.
		 */
		String MODELDIALOGLOCATION_SCREENCENTER = "ConfigurationDialogModelDialogLocation.ScreenCenter"; //$NON-NLS-1$
		
		/**
		 * A separate option key, not a value of MODELDIALOGLOCATION even though it follows those
		 * values. It has no dot suffix, so it cannot be mistaken for an option value key.
		 */
		String SAVEOPTIONSONEXIT = "ConfigurationDialogSaveOptionsOnExit"; //$NON-NLS-1$

		/**
		 * An independent option key with no dot suffix, so no value keys are derived from it here.
		 */
		String PRINTWITHDIALOG = "ConfigurationDialogPrintWithDialog"; //$NON-NLS-1$
		
		/**
		 * Option key for the startup folder. Its value keys below add a lower-case suffix such as
		 * ".home", while the model dialog location values use CamelCase suffixes. Resource bundle
		 * lookup is case-sensitive, so the resource files must repeat each spelling exactly, or
		 * getString throws MissingResourceException.
		 */
		String STARTUPFOLDER = "ConfigurationDialogStartupFolder"; //$NON-NLS-1$
		
		/**
		 * constants for startup folder (option STARTUPFOLDER):
		 * HOME, PREVIOUS, POSTBOX or GROUPBOX.
		 */
		String STARTUPFOLDER_HOME = "ConfigurationDialogStartupFolder.home"; //$NON-NLS-1$
		/**
		 * A value key of STARTUPFOLDER, written as the option key plus ".previous", all in lower
		 * case.
		 */
		String STARTUPFOLDER_PREVIOUS = "ConfigurationDialogStartupFolder.previous"; //$NON-NLS-1$
		/**
		 * A value key of STARTUPFOLDER, written as the option key plus ".postbox", all in lower
		 * case.
		 */
		String STARTUPFOLDER_POSTBOX = "ConfigurationDialogStartupFolder.postbox"; //$NON-NLS-1$
		/**
		 * A value key of STARTUPFOLDER, written as the option key plus ".groupbox". It is the last
		 * of the values listed in the comment above.
		 */
		String STARTUPFOLDER_GROUPBOX = "ConfigurationDialogStartupFolder.groupbox"; //$NON-NLS-1$
		
		/**
		 * resource key for option SHOWDOCUMENTCOUNT
		 */
		String SHOWDOCUMENTCOUNT = "ConfigurationDialogShowDocumentCount"; //$NON-NLS-1$
	}



	/**
	 * Interface for resource keys used in the columns dialog.
	 */
	public interface ColumnsDialogStrings {

		/**
		 * Resource string: OK button text.
		 */
		String OK_BUTTON = "ColumnsDialogOK_BUTTON"; //$NON-NLS-1$

		/**
		 * Resource string: Cancel button text.
		 */
		String CANCEL_BUTTON = "ColumnsDialogCANCEL_BUTTON"; //$NON-NLS-1$

		/**
		 * Resource string: Dialog title.
		 */
		String DIALOG_TITLE = "ColumnsDialogDIALOG_TITLE"; //$NON-NLS-1$

		/**
		 * Resource string: Icon for exact one column.
		 */
		String ONE_COL_ICON = "ColumnsDialogONE_COL_icon"; //$NON-NLS-1$

		/**
		 * Resource string: Icon for exact two columns.
		 */
		String TWO_COLS_ICON = "ColumnsDialogTWO_COLS_icon"; //$NON-NLS-1$

		/**
		 * Resource string: Icon for exact three columns.
		 */
		String THREE_COLS_ICON = "ColumnsDialogTHREE_COLS_icon"; //$NON-NLS-1$

		/**
		 * Resource string: Short label for one column layout.
		 */
		String ONE_COL_LABEL = "ColumnsDialogONE_COL_label"; //$NON-NLS-1$

		/**
		 * Resource string: Short label for two columns layout.
		 */
		String TWO_COLS_LABEL = "ColumnsDialogTWO_COLS_label"; //$NON-NLS-1$

		/**
		 * Resource string: Short label for three columns layout.
		 */
		String THREE_COLS_LABEL = "ColumnsDialogTHREE_COLS_label"; //$NON-NLS-1$

		/**
		 * Resource string: Label for group box to select use for column layout.
		 */
		String USE_FOR_LABEL = "ColumnsDialogUSE_FOR_label"; //$NON-NLS-1$

		/**
		 * Resource string: Label for radio button to apply column layout for the whole
		 * document.
		 */
		String USE_FOR_DOCUMENT_LABEL = "ColumnsDialogUSE_FOR_DOCUMENT_label"; //$NON-NLS-1$

		/**
		 * Resource string: Label for radio button to apply column layout beginning at
		 * the cursor position.
		 */
		String USE_FROM_HERE_LABEL = "ColumnsDialogUSE_FROM_HERE_label"; //$NON-NLS-1$

		/**
		 * Resource string: Label for radio button to apply column layout to selected
		 * area.
		 */
		String USE_FOR_SELECTION_LABEL = "ColumnsDialogUSE_FOR_SELECTION_label"; //$NON-NLS-1$

		/**
		 * Resource string: Label for the columns setting.
		 */
		String COLUMNS_LABEL = "ColumnsDialogCOLUMNS_label"; //$NON-NLS-1$
	}


}
