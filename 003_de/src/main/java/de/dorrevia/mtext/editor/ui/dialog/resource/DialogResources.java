/*
 * Supplies the English texts, icon file names and shortcut strings for the editor's dialogs
 * through the java.util.ListResourceBundle mechanism. The constructor calls install(), which
 * passes each key and value to add(). add() wraps them as a two-element String array in a local
 * list, and install() finally turns that list into the String[][] that getContents() returns.
 * ListResourceBundle reads that array on the first lookup and answers later getString calls from
 * it. Each key is a dialog prefix such as "FontDialog" joined directly to a suffix. Many full keys
 * are repeated as constants in the nested interfaces, so a key renamed in install() must be
 * renamed in its constant too.
 */
package de.dorrevia.mtext.editor.ui.dialog.resource;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.ArrayList;

/**
 * Being a ListResourceBundle, the class gets getString, getObject and getKeys from its superclass,
 * and they all work on the table from getContents(). Lookup is case-sensitive on the exact key
 * text. A key found neither here nor in any parent bundle makes getString throw
 * MissingResourceException, so a misspelt constant fails only at run time, not at compile time.
 */
public class DialogResources extends ListResourceBundle {
    /**
     * Holds the key/value table that install() builds once during construction and that
     * getContents() hands out unchanged. Each row is a two-element array with the key first and
     * the value second. The field is null only until the constructor has finished, because
     * install() assigns it as its very last step.
     */
    private Object[][] mContents;
    /*
    ** Specifies the prefix for the label of the OkCancel button panel of dialogs.
    */
    private static final String OK_CANCEL_PANEL = "OkCancelPanel";
    /*
    ** Specifies the prefix for the labels of the printer selection dialog.
    */
    private static final String PRINTER_SELECTION_DIALOG = "PrinterSelection";
    /*
    ** Specifies the prefix for the labels of the hyperlink dialog.
    */
    private static final String HYPERLINK_DIALOG = "HyperlinkDialog";
    /*
    ** Specifies the prefix for the labels of the font dialog.
    */
    private static final String FONT_DIALOG = "FontDialog";
    /*
    ** Specifies the prefix for the labels of the message dialog.
    */
    private static final String MESSAGE_DIALOG = "MessageDialog";
    /*
    ** Specifies the prefix for the labels of the search dialog.
    */
    private static final String SEARCH_DIALOG = "SearchDialog";
    /*
    ** Specifies the prefix for the labels of the favourites dialog.
    */
    private static final String FAVOURITES_DIALOG = "FavouritesDialog";
    /*
    ** Specifies the prefix for the labels of the paragraph dialog.
    */
    private static final String PARAGRAPH_DIALOG = "ParagraphDialog";
    /*
    ** Specifies the prefix for the labels of the bullet dialog.
    */
    private static final String BULLET_DIALOG = "BulletDialog";
    /*
    ** Specifies the prefix for the labels of the picture dialog.
    */
    private static final String PICTURE_DIALOG = "PictureDialog";
    /*
    ** Specifies the prefix for the labels of the model dialog.
    */
    private static final String MODEL_DIALOG = "ModelDialog";
    /*
    ** Specifies the prefix for the labels of the cell borders dialog.
    */
    private static final String BORDERS_DIALOG = "CellBordersDialog";
    /*
    ** Specifies the prefix for the labels of the configuration dialog.
    */
    private static final String CONFIGURATION_DIALOG = "ConfigurationDialog";
    /*
    ** Specifies the prefix for the labels of the field dialog.
    */
    private static final String FIELD_DIALOG = "FieldDialog";
    /*
    ** Specifies the prefix for the labels of the spell dialog.
    */
    private static final String SPELL_DIALOG = "SpellDialog";
    /*
    ** Specifies the prefix for the labels of the signature dialog.
    */
    private static final String SIGNATURE_DIALOG = "SignatureDialog";
    /*
    ** Specifies the prefix for the labels of the document properties dialog.
    */
    private static final String DOCUMENT_PROPERTIES_DIALOG = "DocumentPropertiesDialog";
    /*
    ** Specifies the prefix for the labels of the document versions dialog.
    */
    private static final String DOCUMENT_VERSIONS_DIALOG = "DocumentVersionsDialog";
    /*
    ** Specifies the prefix for the labels of the about dialog.
    */
    private static final String ABOUT_DIALOG = "AboutDialog";
    /*
    ** Specifies the prefix for the labels of the columns dialog.
    */
    private static final String COLUMNS_DIALOG = "ColumnsDialog";
    /*
    ** Specifies the prefix for the labels of the symbol dialog.
    */
    private static final String SYMBOL_DIALOG = "SymbolDialog";
    /*
    ** Specifies the prefix for the labels of the errors dialog.
    */
    private static final String ERRORS_DIALOG = "ErrorsDialog";
    /*
    ** Specifies the prefix for the labels of the save as dialog.
    */
    private static final String SAVE_AS_DIALOG = "SaveAsDialog";
    /*
    ** Specifies the prefix for the labels of the import dialog.
    */
    private static final String IMPORT_DIALOG = "ImportDialog";
    /*
    ** Specifies the prefix for the labels of the table dialog.
    */
    private static final String TABLE_DIALOG = "TableDialog";
    /*
    ** Specifies the prefix for the labels of the cua info dialog.
    */
    private static final String CUA_INFO_DIALOG = "CuaInfoDialog";
    /*
    ** Specifies the prefix for the labels of the select application dialog.
    */
    private static final String SELECT_APPLICATION_DIALOG = "SelectApplicationDialog";
    /*
    ** Specifies the prefix for the labels of the file format dialog.
    */
    private static final String FILE_FORMAT_DIALOG = "FileFormatDialog";
    /*
    ** Specifies the prefix for the labels of the change user/password dialog.
    */
    private static final String CHANGE_USER_PASSWORD_DIALOG = "ChangeUserPasswordDialog";
    /*
    ** Specifies the prefix for the labels of the attachment dialog.
    */
    private static final String ATTACHMENT_DIALOG = "AttachmentDialog";
    /*
    ** Specifies the prefix for the labels of the color dialog.
    */
    private static final String COLOR_DIALOG = "ColorDialog";
    /*
    ** Specifies the prefix for the labels of the workbench color dialog.
    */
    private static final String WORKBENCH_COLOR_DIALOG = "WorkbenchColorDialog";
    /*
    ** Specifies the prefix for the labels of the error save dialog.
    */
    private static final String SWING_ERROR_SAVE_DIALOG = "SwingErrorSaveDialog";
    /*
    ** Specifies the prefix for configuration specific options.
    */
    public static final String OPTIONS_PREFIX = CONFIGURATION_DIALOG;
    

    // --- Construction -------------------------------------------------------

    /**
     ** Constructs a DialogResources.
     **/
    public DialogResources() {
        // This call must happen in the constructor. ListResourceBundle calls getContents() when it
        // first builds its lookup map, and if install() had not run by then it would receive a
        // null table instead of the entries.
        install();
    }


    // --- Implementation -----------------------------------------------------

    /**
     * Adds a entry to a list that contains the contents for the resource bundle.
     *
     * @param list     the list where to add a new entry.
     * @param id       the resource identifier.
     * @param value    the value of the resource.
     */
    private void add(List list, String id, String value) {
        // The order inside the pair is fixed by ListResourceBundle: element 0 is read as the key
        // and element 1 as the value. Neither may be null, because ListResourceBundle throws a
        // NullPointerException for a null key or value when it builds its lookup map.
        String[] entry = new String[] { id, value };
        // Entries keep the order of the add() calls, but ListResourceBundle copies them into a
        // map, so order does not affect lookups. If the same id were added twice, the later value
        // would replace the earlier one in that map.
        list.add(entry);
    }
    

    /**
     * Returns the contents of the resources.
     *
     * @return         the content of the resource
     */
    @Override
    protected Object[][] getContents() {
        // This returns the field itself, not a copy, so every call yields the same array built by
        // install(). ListResourceBundle calls it while building its lookup map on first use, which
        // is after the constructor has filled the field.
        return mContents;
    }


	
	 /**
	  * Builds the whole table in one pass, one block of add() calls per dialog, and converts the
	  * list only once at the end. Neither the order of the blocks nor the blank lines between them
	  * affects lookup; only each key string and its value count.
	  */
	 private void install()
	 {
	 	// The list is raw and local. It collects the String[2] pairs from add(), and nothing
	 	// outside install() can see them until they are copied into mContents at the end.
	 	ArrayList resource_list = new ArrayList();
		
		// Each key is the prefix text followed directly by the suffix, with no separator:
		// "OkCancelPanel" + "ac_BUTTON_OK_label". OkCancelPanelStrings.AC_BUTTON_OK_LABEL holds
		// this exact string, so the two must stay identical for the button text to be found.
		add(resource_list, "OkCancelPanelac_BUTTON_OK_label", "OK");
		add(resource_list, "OkCancelPanelac_BUTTON_CANCEL_label", "Cancel");
		
		// These three keys begin with "PrinterSelection", the value of PRINTER_SELECTION_DIALOG,
		// and not with "PrinterSelection" plus "Dialog". A lookup must use that exact spelling,
		// because a longer prefix would produce a different key.
		add(resource_list, "PrinterSelectionCAPTION", "Select Printer");
		// The value is only a file name. This bundle does not load or check the image, so whatever
		// reads the key has to resolve "printremote.gif" to an actual resource.
		add(resource_list, "PrinterSelectionICON", "printremote.gif");
		// The '&' stays inside the stored text. getString returns "&Printer name:" unchanged, and
		// the code that builds the label decides what the marker does and whether to remove it.
		add(resource_list, "PrinterSelectionCOMBO_LABEL", "&Printer name:");
		
		// FontDialog
		add(resource_list, "FontDialogCAPTION", "Select font");
		// Each FontDialog key in this block has a matching constant in FontDialogStrings; for
		// example FONT_LABEL holds "FontDialogFONT_LABEL". Renaming either side alone makes the
		// lookup miss with MissingResourceException.
		add(resource_list, "FontDialogFONT_LABEL", "&Font:");
		add(resource_list, "FontDialogFONT_STYLE", "S&tyle:");
		// REGULAR, BOLD, ITALIC and BOLD_ITALIC are four separate keys. A translation can
		// therefore reword each style name independently, and none of them is built from the
		// others.
		add(resource_list, "FontDialogREGULAR", "Regular");
		add(resource_list, "FontDialogBOLD", "Bold");
		add(resource_list, "FontDialogITALIC", "Italic");
		add(resource_list, "FontDialogBOLD_ITALIC", "Bold italic");
		add(resource_list, "FontDialogSIZE_LABEL", "&Size:");
		add(resource_list, "FontDialogEFFECTS_LABEL", "Effects");
		add(resource_list, "FontDialogUNDERLINED_LABEL", "&Underlined");
		add(resource_list, "FontDialogREVERSED_LABEL", "&Reversed");
		add(resource_list, "FontDialogSTRIKEOUT_LABEL", "Stri&ked out");
		add(resource_list, "FontDialogSUBSCRIPT_LABEL", "Su&bscript");
		add(resource_list, "FontDialogSUPERSCRIPT_LABEL", "Su&perscript");
		add(resource_list, "FontDialogHIDDEN_LABEL", "&Hidden/Protected");
		add(resource_list, "FontDialogDISABLE_LINEBREAKS_LABEL", "&Disable linebreaks");
		add(resource_list, "FontDialogPREVIEW_LABEL", "Preview");
		// The sample text is an ordinary resource value like any label. A bundle for another
		// locale can supply its own sample under the same key, and the lookup falls back to this
		// value when that bundle leaves it out.
		add(resource_list, "FontDialogTEXT_SAMPLE", "AaBb 123");
		add(resource_list, "FontDialogOK_BUTTON", "OK");
		add(resource_list, "FontDialogCANCEL_BUTTON", "Cancel");
		add(resource_list, "FontDialogCOLOR_LABEL", "&Color:");
		add(resource_list, "FontDialogSELECT_COLOR_LABEL", "Select color");
		// The '&' can sit inside a word, here before the 'g' of "Highlight". When translating, the
		// text and the position of the marker have to be edited together.
		add(resource_list, "FontDialogHIGHLIGHT_COLOR_LABEL", "Hi&ghlight color:");
		
		// HyperlinkDialog
		add(resource_list, "HyperlinkDialogHYPERLINK_CAPTION", "Hyperlink");
		// The hyperlink block defines a caption, two labels and three messages under the prefix
		// "HyperlinkDialog". HyperlinkDialogStrings has exactly one constant for each of these six
		// keys.
		add(resource_list, "HyperlinkDialogTEXT_LABEL", "Text");
		add(resource_list, "HyperlinkDialogLINK_LABEL", "Link");
		// The Java escape \" puts a plain double quote into the stored value. The returned message
		// therefore reads with Display text in quotation marks, and no further escaping happens at
		// lookup.
		add(resource_list, "HyperlinkDialogMSG_ERROR_EMPTY_DISPLAY_NAME", "The field \"Display text\" must not be empty");
		add(resource_list, "HyperlinkDialogMSG_ERROR_EMPTY_LINK", "The field \"URL\" must not be empty");
		// Two messages are errors for empty input and one is a warning. The ERROR and WARNING
		// parts exist only in the key names; the bundle treats all three values as plain strings.
		add(resource_list, "HyperlinkDialogMSG_WARNING_BOOKMARK_DOESNT_EXIST", "The referenced bookmark does not exist in this document");
		
		// MessageDialog-Resources
		add(resource_list, "MessageDialogOK_BUTTON", "OK");
		// The MessageDialog buttons in this block are separate keys even where their text matches
		// another dialog's button, such as the FontDialog "Cancel". Each dialog can therefore be
		// relabelled without affecting the others.
		add(resource_list, "MessageDialogCANCEL_BUTTON", "Cancel");
		add(resource_list, "MessageDialogYES_BUTTON", "Yes");
		// YESALL_BUTTON ("Yes, all") and FORALL_BUTTON ("&Use for all") are distinct keys with
		// different texts and different constants in MessageDialogStrings, so one cannot stand in
		// for the other.
		add(resource_list, "MessageDialogYESALL_BUTTON", "Yes, all");
		add(resource_list, "MessageDialogABORT_BUTTON", "Abort");
		add(resource_list, "MessageDialogRETRY_BUTTON", "Retry");
        add(resource_list, "MessageDialogIGNORE_BUTTON", "Ignore");
		add(resource_list, "MessageDialogNO_BUTTON", "No");
		add(resource_list, "MessageDialogFORALL_BUTTON", "&Use for all");
		// There is one caption key for each message kind: question, information, warning, error
		// and plain message. MessageDialogStrings names each one with the same suffix, so a new
		// kind needs a key here and a constant there.
		add(resource_list, "MessageDialogQUESTION_CAPTION", "Question");
		add(resource_list, "MessageDialogINFO_CAPTION", "Information");
		add(resource_list, "MessageDialogWARNING_CAPTION", "Warning");
		add(resource_list, "MessageDialogERROR_CAPTION", "Error");
		add(resource_list, "MessageDialogMESSAGE_CAPTION", "Message");
		// The icon keys map a message kind to an image file name. The error kind uses "stop.gif",
		// the same file that the ErrorsDialogERROR_icon entry names further down, but the two are
		// separate keys.
		add(resource_list, "MessageDialogERROR_ICON", "stop.gif");
		add(resource_list, "MessageDialogINFO_ICON", "info.gif");
		add(resource_list, "MessageDialogQUESTION_ICON", "question.gif");
		add(resource_list, "MessageDialogWARNING_ICON", "exclamation.gif");
        
		// BAUSTEIN SearchDialog
		add(resource_list, "SearchDialogSEARCH_CAPTION", "Search");
		// SearchDialogStrings declares no constants, so the full "SearchDialog..." key strings
		// appear nowhere else in this file. A lookup has to spell out the prefix and suffix
		// exactly as written here.
		add(resource_list, "SearchDialogFILTER_CAPTION", "Filter");
		add(resource_list, "SearchDialogSEARCH_LABEL", "Search &for:");
		add(resource_list, "SearchDialogFILTER_LABEL", "Filter &for:");
		add(resource_list, "SearchDialogREPLACE_LABEL", "Re&place with:");
		// Each of the three action labels marks its first letter with '&'. Nothing in this bundle
		// checks that labels shown together use different marked letters, so that has to be kept
		// in mind when editing them.
		add(resource_list, "SearchDialogSEARCH_BUTTON", "&Search");
		add(resource_list, "SearchDialogFILTER_BUTTON", "&Filter");
		add(resource_list, "SearchDialogREPLACE_BUTTON", "&Replace");
        add(resource_list, "SearchDialogREPLACEALL_BUTTON", "Replace &all");
		add(resource_list, "SearchDialogCANCELFILTER_BUTTON", "Cancel filter");
		add(resource_list, "SearchDialogCLOSE_BUTTON", "Close");
		add(resource_list, "SearchDialogSCOPE_GROUP", "Scope");
		add(resource_list, "SearchDialogFROMCURSOR_ITEM", "&From cursor position");
		add(resource_list, "SearchDialogENTIREDOC_ITEM", "&Entire document");
		add(resource_list, "SearchDialogDIRECTION_GROUP", "Direction");
		add(resource_list, "SearchDialogFORWARD_ITEM", "&Forward");
		add(resource_list, "SearchDialogBACKWARD_ITEM", "&Backward");
		add(resource_list, "SearchDialogOPTIONS_GROUP", "Options");
		add(resource_list, "SearchDialogWORDS_CHECKBOX", "&Whole words only");
		add(resource_list, "SearchDialogCASESENSITIVE_CHECKBOX", "&Case sensitive");
		// The opened and closed folder icons reuse the file names that the FavouritesDialog,
		// FieldDialog and DocumentPropertiesDialog metadata folder keys also use. Each is its own
		// key, so one dialog's icon can change without touching the others.
		add(resource_list, "SearchDialogBAUSTEIN_SEARCHFOLDER_OPENED_icon", "folderopened.gif");
		add(resource_list, "SearchDialogBAUSTEIN_SEARCHFOLDER_CLOSED_icon", "folderclosed.gif");
		// The placeholder text "* No Value *" is an ordinary value. If a locale-specific bundle
		// leaves this key out, ResourceBundle falls back to the value here through its parent
		// chain.
		add(resource_list, "SearchDialogBAUSTEIN_SEARCHFOLDER_ANONYMOUS", "* No Value *");
		
		// FavouritesDialogStrings holds these keys as constants. FAVOURITES_FOLDER_OPENED_ICON
		// equals "FavouritesDialogFAVOURITES_FOLDER_OPENED_icon", with a lower-case "_icon" ending
		// that must match exactly, because lookup is case-sensitive.
		add(resource_list, "FavouritesDialogFAVOURITES_FOLDER_OPENED_icon", "folderopened.gif");
		add(resource_list, "FavouritesDialogFAVOURITES_FOLDER_CLOSED_icon", "folderclosed.gif");
		add(resource_list, "FavouritesDialogFAVOURITES_icon", "favourite.gif");
		add(resource_list, "FavouritesDialogNEW_FAVOURITE_NAME", "New favourite");
		add(resource_list, "FavouritesDialogNEW_FOLDER_NAME", "New folder");
        // Actions come as groups that share a base such as "FavouritesDialogac_RENAME". The base
        // plus "_label" gives the text, and the base plus "_shortcut" gives the key text.
        // FavouritesDialogStrings keeps the bare base as AC_RENAME, and that base is not itself a
        // key in this table.
        add(resource_list, "FavouritesDialogac_RENAME_label", "Re&name");
		// Shortcut values are stored as plain text such as "F2", "DELETE" or "control UP". This
		// bundle does not parse them, so their syntax is whatever the reader of the key expects.
		add(resource_list, "FavouritesDialogac_RENAME_shortcut", "F2");
		add(resource_list, "FavouritesDialogac_REMOVE_label", "&Remove");
		add(resource_list, "FavouritesDialogac_REMOVE_shortcut", "DELETE");
		add(resource_list, "FavouritesDialogac_MOVE_UP_label", "Move &Up");
		// The modifier and the key name are separated by a single space. The AttachmentDialog
		// shortcuts such as "control PAGE_UP" further down follow the same pattern.
		add(resource_list, "FavouritesDialogac_MOVE_UP_shortcut", "control UP");
		add(resource_list, "FavouritesDialogac_MOVE_DOWN_label", "Move &Down");
		add(resource_list, "FavouritesDialogac_MOVE_DOWN_shortcut", "control DOWN");
		// This label and ac_INSERT_CLIPBOARD_label repeat the texts of NEW_FOLDER_NAME and
		// NEW_FAVOURITE_NAME, but all four are separate keys and can be translated differently.
		add(resource_list, "FavouritesDialogac_NEW_FOLDER_label", "New folder");
		add(resource_list, "FavouritesDialogac_INSERT_CLIPBOARD_label", "New favourite");
		add(resource_list, "FavouritesDialogac_APPLY_label", "&Apply");
		add(resource_list, "FavouritesDialogac_REVERT_label", "&Revert");
		add(resource_list, "FavouritesDialogac_NEW_FAVOURITE_label", "&New favourite");
		// Three dialog titles share one prefix, ORGANIZE_, INSERT_ and
		// SAVE_FAVOURITE_DIALOG_TITLE. The key chosen decides which title appears, since the
		// prefix alone does not pick one.
		add(resource_list, "FavouritesDialogORGANIZE_FAVOURITES_DIALOG_TITLE", "Organize favourites");
		add(resource_list, "FavouritesDialogINSERT_FAVOURITE_DIALOG_TITLE", "Insert favourite");
		add(resource_list, "FavouritesDialogSAVE_FAVOURITE_DIALOG_TITLE", "Save favourite");
		add(resource_list, "FavouritesDialogPREVIEW_label", "Preview");
		add(resource_list, "FavouritesDialogFAVOURITES_label", "&Favourites");
		// The \n inside the value is a real line break in the returned string. The message
		// therefore spans two lines without the reader having to split it.
		add(resource_list, "FavouritesDialogCONFIRM_SAVE", "You have made changes to the favourites.\nDo you wish to save them?");
		add(resource_list, "FavouritesDialogOK_BTN_TEXT", "OK");
		add(resource_list, "FavouritesDialogCANCEL_BTN_TEXT", "Cancel");
		add(resource_list, "FavouritesDialogCLOSE_BTN_TEXT", "Close");
		add(resource_list, "FavouritesDialogCONFIRM_DELETE_NOT_EMPTY", "The selected folder is not empty. Do you really want to delete it?");
		// {0} marks where an argument is put in; the bundle returns the pattern unfilled.
		// Substituting the name Letters would give: Do you want to delete favourite "Letters"?
		add(resource_list, "FavouritesDialogCONFIRM_DELETE_ITEM", "Do you want to delete favourite \"{0}\"?");
		// The value ends with a space after the period, and that space is part of the returned
		// text. {0} takes the maximum count, for example 50 gives "(50) has been reached. ".
		add(resource_list, "FavouritesDialogFAVOURITES_LIMIT_REACHED", "Too many favourites. The maximum number of favourites ({0}) has been reached. ");
		// There are two placeholders. {0} is the name that already exists and {1} is the proposed
		// name, so the arguments must be passed in that order. For example, Reports and Reports
		// (2) give: Folder "Reports" already exists. Would you like to use the name "Reports (2)"
		// instead?
		add(resource_list, "FavouritesDialogFAVOURITES_CONFIRM_RENAME_FOLDER", "Folder \"{0}\" already exists. Would you like to use the name \"{1}\" instead?");
		add(resource_list, "FavouritesDialogFAVOURITES_CONFIRM_RENAME_FAVOURITE", "Favourite \"{0}\" already exists. Would you like to use the name \"{1}\" instead?");
		add(resource_list, "FavouritesDialogCONFIRM_ADD_MODELS_TO_FAVOURITE", "The selected text contains models.\nDo you really want to add it to favourites?");
		// Two \n sequences split this message into three lines. Its key name, CONFIRM_FORCED_EXIT,
		// is listed in FavouritesDialogStrings like the other confirmations.
		add(resource_list, "FavouritesDialogCONFIRM_FORCED_EXIT", "Favourites have been changed by another user.\nThe new settings have to be reloaded before editing.\nDo you wish to close the dialog now?");
		add(resource_list, "FavouritesDialogFAVOURITES_CONFIRM_OVERWRITE_FAVOURITE", "Do you want to overwrite favourite \"{0}\"?");
		// The '&' sits after the first letter here, so the marked character is 'a', not 'N'. The
		// position of the marker is part of the value and may differ from one translation to
		// another.
		add(resource_list, "FavouritesDialogFAVOURITES_SAVE_LOCATION", "N&ame");
        add(resource_list, "FavouritesDialogFAVOURITES_ROOT_NAME", "Favourites");
		add(resource_list, "FavouritesDialogINVALID_NAME_HINT", "Invalid node name");
        // Like the other multi-line messages, this one uses \n to break after its first sentence.
        // The value is returned exactly as written, line break included.
        add(resource_list, "FavouritesDialogERROR_EMBEDDED_IMAGES", "The selection contains an image referencing a resource embedded in the document.\nA favourite cannot be created as the resource will not be available in other documents.");
		
		// ParagraphDialog
		add(resource_list, "ParagraphDialogac_PARAGRAPH_OK_label", "OK");
		add(resource_list, "ParagraphDialogac_PARAGRAPH_CANCEL_label", "Cancel");
		// The tab buttons (ADDTABS, SETTABS) and the box buttons (SETBOX, REMOVEBOX) share texts
		// such as "&Add" but live under separate keys, so the two sets can be worded differently.
		add(resource_list, "ParagraphDialogac_ADDTABS_label", "&Add");
		add(resource_list, "ParagraphDialogac_SETTABS_label", "&Replace");
		add(resource_list, "ParagraphDialogac_REMOVETABS_label", "&Remove");
		add(resource_list, "ParagraphDialogac_REMOVEALLTABS_label", "Remove &All");
		add(resource_list, "ParagraphDialogac_SETBOX_label", "&Add");
		add(resource_list, "ParagraphDialogac_REMOVEBOX_label", "&Remove");
		add(resource_list, "ParagraphDialogac_REMOVEALLBOX_label", "Remove &All");
						
		add(resource_list, "ParagraphDialogPARAGRAPH_CAPTION", "Paragraph settings");
		
		// There are five tab titles under this prefix, from INDENTS_TAB_TITLE to BOX_TAB_TITLE,
		// and each has its own constant in ParagraphDialogStrings.
		add(resource_list, "ParagraphDialogINDENTS_TAB_TITLE", "Indents and alignment");
		add(resource_list, "ParagraphDialogTABS_TAB_TITLE", "Tabulators");
		add(resource_list, "ParagraphDialogTEXT_FLOW_TAB_TITLE", "Text flow");
        add(resource_list, "ParagraphDialogPROTECTION_TAB_TITLE", "Protection");
		add(resource_list, "ParagraphDialogBOX_TAB_TITLE", "Box");
				
		// The panel titles group the contents of the indents page. Each has a *_PANEL_TITLE
		// constant, and renaming a panel only means changing the value, never the key.
		add(resource_list, "ParagraphDialogINDENTS_PANEL_TITLE", "Indents");
		add(resource_list, "ParagraphDialogALIGNMENT_PANEL_TITLE", "Alignment");
		add(resource_list, "ParagraphDialogPREVIEW_PANEL_TITLE", "Preview");
		add(resource_list, "ParagraphDialogLINE_SPACING_PANEL_TITLE", "Line spacing");
		
		add(resource_list, "ParagraphDialogTABS_POSITION_PANEL_TITLE", "Tabs position");
		add(resource_list, "ParagraphDialogTABS_ALIGNMENT_PANEL_TITLE", "Tabs alignment");
		
		// The indent and alignment captions both read "Left" and "Right", but under different keys
		// (LEFT_INDENT_CAPTION and LEFT_ALIGN_RB_CAPTION), so they never collide in the lookup
		// map.
		add(resource_list, "ParagraphDialogLEFT_INDENT_CAPTION", "Left");
		add(resource_list, "ParagraphDialogRIGHT_INDENT_CAPTION", "Right");
		add(resource_list, "ParagraphDialogFIRST_INDENT_CAPTION", "First line");
		
		add(resource_list, "ParagraphDialogLEFT_ALIGN_RB_CAPTION", "Left");
		add(resource_list, "ParagraphDialogRIGHT_ALIGN_RB_CAPTION", "Right");
		add(resource_list, "ParagraphDialogCENTER_ALIGN_RB_CAPTION", "Center");
		add(resource_list, "ParagraphDialogJUSTIFY_ALIGN_RB_CAPTION", "Justify");
			
		// Tab alignment uses its own TAB_-prefixed keys. Its "Centered" differs from the paragraph
		// alignment's "Center", which shows that the two sets are independent values.
		add(resource_list, "ParagraphDialogTAB_LEFT_ALIGN_RB_CAPTION", "Left");
		add(resource_list, "ParagraphDialogTAB_RIGHT_ALIGN_RB_CAPTION", "Right");
		add(resource_list, "ParagraphDialogTAB_CENTER_ALIGN_RB_CAPTION", "Centered");
		add(resource_list, "ParagraphDialogTAB_DECIMAL_ALIGN_RB_CAPTION", "Decimal");
				
		// There are seven underline choices for tabs, from DEFAULT through DOTS here plus
		// STARS_LEFT and STARS_RIGHT below. Each has a TAB_*_UNDERLINE_CAPTION constant.
		add(resource_list, "ParagraphDialogTAB_DEFAULT_UNDERLINE_CAPTION", "Default");
		add(resource_list, "ParagraphDialogTAB_NO_UNDERLINE_CAPTION", "None");
		add(resource_list, "ParagraphDialogTAB_LINE_UNDERLINE_CAPTION", "Line");
		add(resource_list, "ParagraphDialogTAB_DOUBLE_UNDERLINE_CAPTION", "Double line");
		add(resource_list, "ParagraphDialogTAB_DOTS_UNDERLINE_CAPTION", "Dots");
		add(resource_list, "ParagraphDialogTABS_UNDERLINE_PANEL_TITLE", "Underline");
		add(resource_list, "ParagraphDialogTAB_STARS_LEFT_UNDERLINE_CAPTION", "Stars left");
		add(resource_list, "ParagraphDialogTAB_STARS_RIGHT_UNDERLINE_CAPTION", "Stars right");
			
		// These two validation messages have no placeholders, so the caller needs no arguments.
		// The matching constants are MESSAGE_INVALID_TABULATOR_POSITION and
		// MESSAGE_INVALID_BOX_START_POSITION.
		add(resource_list, "ParagraphDialogMESSAGE_INVALID_TABULATOR_POSITION", "Invalid tabulator position value.");
        add(resource_list, "ParagraphDialogMESSAGE_INVALID_BOX_START_POSITION", "Invalid vertical line position.");
		
		// The hyphenation choices are "No hyphenation" plus three languages. Adding a language
		// means adding a key here and a HYPHENATION_* constant in ParagraphDialogStrings.
		add(resource_list, "ParagraphDialogHYPHENATION_PANEL_TITLE", "Hyphenation and spelling");
		add(resource_list, "ParagraphDialogHYPHENATION_NONE", "No hyphenation");
		add(resource_list, "ParagraphDialogHYPHENATION_GERMAN", "German");
		add(resource_list, "ParagraphDialogHYPHENATION_ENGLISH", "English");
		add(resource_list, "ParagraphDialogHYPHENATION_CZECH", "Czech");
		add(resource_list, "ParagraphDialogHYPHENATION_CAPTION", "Hyphenation");
		add(resource_list, "ParagraphDialogSPELLCHECK_CAPTION", "Spellcheck");
		add(resource_list, "ParagraphDialogLANGUAGE_CAPTION", "Language");
        
        // BOX_PANEL_TITLE has the value "Frame" although the key says BOX. Code refers to the key,
        // so the text can change freely while the key stays put.
        add(resource_list, "ParagraphDialogBOX_PANEL_TITLE", "Frame");
        add(resource_list, "ParagraphDialogBOX_START_CHK_CAPTION", "Draw line before the paragraph."); 
        add(resource_list, "ParagraphDialogBOX_END_CHK_CAPTION", "Close frame after the paragraph"); 
        add(resource_list, "ParagraphDialogBOX_START_SET_CAPTION", "Set");
        add(resource_list, "ParagraphDialogBOX_START_REMOVE_CAPTION", "Remove");
        add(resource_list, "ParagraphDialogBOX_START_REMOVE_ALL_CAPTION", "Remove All");
		add(resource_list, "ParagraphDialogBOX_PANEL_VERTICAL_TITLE", "Vertical lines");
		// The unit "cm" is only part of this label text. The bundle does no unit handling, so the
		// label and the unit the position field uses are kept consistent only by hand.
		add(resource_list, "ParagraphDialogBOX_LINE_VALUE_CAPTION", "cm from left paragraph margin");

        // The text-flow captions follow. BIND_LINES, BIND_WITH_NEXT and BIND_WITH_PREV each have a
        // constant, and CellBordersDialog defines a separate set with table-specific texts.
        add(resource_list, "ParagraphDialogBIND_LINES_CAPTION", "Do not split paragraph");
        add(resource_list, "ParagraphDialogBIND_WITH_NEXT_CAPTION", "Keep with following paragraph");
        add(resource_list, "ParagraphDialogBIND_WITH_PREV_CAPTION", "Keep with previous paragraph");
        add(resource_list, "ParagraphDialogPARAGRAPH_PROTECTION_CAPTION", "Paragraph protection");
        add(resource_list, "ParagraphDialogPARAGRAPH_ORPHAN_CAPTION", "Orphans, widows");
        add(resource_list, "ParagraphDialogORPHANS_CAPTION", "Orphans");
        add(resource_list, "ParagraphDialogWIDOWS_CAPTION", "Widows");
        add(resource_list, "ParagraphDialogPREV_WIDOWS_CAPTION", "Take along lines from previous paragraph");
        add(resource_list, "ParagraphDialogGAP_CAPTION", "Gaps");
        add(resource_list, "ParagraphDialogGAP_BEFORE_CAPTION", "Before paragraph");
        add(resource_list, "ParagraphDialogGAP_AFTER_CAPTION", "After paragraph");
        // GAP_RESOLUTION_OVERWRITE_NAME and GAP_RESOLUTION_COMBINE_NAME are the two choice texts
        // offered next to the before and after resolution captions. PictureDialog repeats the same
        // texts under its own prefix.
        add(resource_list, "ParagraphDialogGAP_BEFORE_RESOLUTION_CAPTION", "Before resolution");
        add(resource_list, "ParagraphDialogGAP_AFTER_RESOLUTION_CAPTION", "After resolution");
        add(resource_list, "ParagraphDialogGAP_RESOLUTION_OVERWRITE_NAME", "Overwrite");
        add(resource_list, "ParagraphDialogGAP_RESOLUTION_COMBINE_NAME", "Combine");
        add(resource_list, "ParagraphDialogGAP_MIN_PAGE_TOP", "Min. distance from page top");
        add(resource_list, "ParagraphDialogUNDERLINE_THROUGH_TABS_CAPTION", "Underline through tabs");
        // The '&' marks the "P" of "Paragraph style". STYLE_LIST_CAPTION in ParagraphDialogStrings
        // holds this key.
        add(resource_list, "ParagraphDialogSTYLE_LIST_CAPTION", "&Paragraph style");
        add(resource_list, "ParagraphDialogBLANK_CAPTION", "Blanks resolution");
        add(resource_list, "ParagraphDialogREDUCE_MULTIPLE_BLANKS_CAPTION", "Reduce multiple blanks");
        add(resource_list, "ParagraphDialogREMOVE_BLANKS_INFRONT_PUNCTUATION", "Remove blanks in front of punctuation marks");
        add(resource_list, "ParagraphDialogCASE_CORRECTION_CAPTION", "Case correction");
        add(resource_list, "ParagraphDialogNEXT_CASE_CORRECTION_CAPTION", "Next paragraph first letter case correction");
		// Case correction offers three choices, Lower, Upper and None. Each has its own key and
		// its own CORRECTION_*_CAPTION constant.
		add(resource_list, "ParagraphDialogCORRECTION_LOWER_CAPTION", "Lower");
		add(resource_list, "ParagraphDialogCORRECTION_UPPER_CAPTION", "Upper");
        add(resource_list, "ParagraphDialogCORRECTION_NONE_CAPTION", "None");
        
        // There are five line-spacing type names. LINE_SPACING_TYPE_PERCENT is shown as
        // "Proportional", so the text does not have to repeat the word in the key.
        add(resource_list, "ParagraphDialogLINE_SPACING_TYPE_SINGLE", "Single");
        add(resource_list, "ParagraphDialogLINE_SPACING_TYPE_ONE_AND_HALF", "1.5 lines");
        add(resource_list, "ParagraphDialogLINE_SPACING_TYPE_DOUBLE", "Double");
        add(resource_list, "ParagraphDialogLINE_SPACING_TYPE_FIXED", "Fixed");
        add(resource_list, "ParagraphDialogLINE_SPACING_TYPE_PERCENT", "Proportional");
		
		// BAUSTEIN MULTILEVEL NUMBERING DIALOG
		add(resource_list, "BulletDialogBULLET_CAPTION", "Bullets and numbering");
		add(resource_list, "BulletDialogTAB_BULLET_CAPTION", "Bullets");
		add(resource_list, "BulletDialogTAB_NUMBERING_CAPTION", "Numbering");
		add(resource_list, "BulletDialogTAB_GRAPHICS_CAPTION", "Graphics");
		add(resource_list, "BulletDialogTAB_POSITION_CAPTION", "Settings");
		
		add(resource_list, "BulletDialogPOSITION_PANEL_TITLE", "Position and type");
		// The field labels use '&' on different letters, &Level, &Numbering type, &First and so
		// on. Nothing here checks that they stay distinct across the dialog.
		add(resource_list, "BulletDialogLEVEL_LBL", "&Level");
		add(resource_list, "BulletDialogBULLET_TYPE_LBL", "&Numbering type");
		add(resource_list, "BulletDialogFIRST_INDENT_LBL", "&First");
		add(resource_list, "BulletDialogLEFT_INDENT_LBL", "&Left");
		add(resource_list, "BulletDialogRIGHT_INDENT_LBL", "&Right");
		add(resource_list, "BulletDialogALIGNMENT_LBL", "Alignment");
		add(resource_list, "BulletDialogPREFIX_LBL", "&Prefix");
		add(resource_list, "BulletDialogCHARACTER_LBL", "&Character");
		add(resource_list, "BulletDialogSUFFIX_LBL", "Su&ffix");
		add(resource_list, "BulletDialogSTART_FROM_LBL", "&Start from");
		add(resource_list, "BulletDialogRESTART_LBL", "&Restart");
		add(resource_list, "BulletDialogCONTINUE_LBL", "C&ontinue previous");
		add(resource_list, "BulletDialogGR_TYPE_LBL", "S&hape");
		add(resource_list, "BulletDialogGR_COLOR_LBL", "&Color");
		add(resource_list, "BulletDialogGR_SIZE_LBL", "&Size");
		// There are eight numbering type names, from BT_NONE to BT_GRAPHICS. The BT_ prefix groups
		// them in both this table and BulletDialogStrings.
		add(resource_list, "BulletDialogBT_NONE", "None");
		add(resource_list, "BulletDialogBT_BULLET", "Bullet");
		add(resource_list, "BulletDialogBT_NUMBER", "Number");
		add(resource_list, "BulletDialogBT_LETTER", "Letter");
		add(resource_list, "BulletDialogBT_ROMAN", "Roman (uppercase)");
		add(resource_list, "BulletDialogBT_ROMANLOWCASE", "Roman (lowercase)");
		add(resource_list, "BulletDialogBT_MULTILEVEL", "Multilevel numbering");
		add(resource_list, "BulletDialogBT_GRAPHICS", "Graphics");
		// BT_SYMBOL's value is just three dots. It is a string value like any other and is
		// returned as "...".
		add(resource_list, "BulletDialogBT_FONT", "&Font");
		add(resource_list, "BulletDialogBT_SYMBOL", "...");
		add(resource_list, "BulletDialogFONT_ICON", "font.gif");
		// There are five alignment names, from AL_NONE to AL_JUSTIFY. They are separate from
		// ParagraphDialog's alignment keys, so both dialogs can word them differently.
		add(resource_list, "BulletDialogAL_NONE", "None");
		add(resource_list, "BulletDialogAL_LEFT", "Left");
		add(resource_list, "BulletDialogAL_CENTER", "Center");
		add(resource_list, "BulletDialogAL_RIGHT", "Right");
		add(resource_list, "BulletDialogAL_JUSTIFY", "Justify");		
		add(resource_list, "BulletDialogOK_BTN_TEXT", "OK");
		add(resource_list, "BulletDialogCANCEL_BTN_TEXT", "Cancel");
		
		add(resource_list, "BulletDialogTAB_FORMAT_CAPTION", "Format");
		add(resource_list, "BulletDialogTAB_PARAGRAPH_CAPTION", "Paragraph");	
		add(resource_list, "BulletDialogSPC_BEFORE_LBL", "&Before paragraph");
		add(resource_list, "BulletDialogSPC_AFTER_LBL", "&After paragraph");
		
		add(resource_list, "BulletDialogFORMAT_PANEL_TITLE", "Format");
		add(resource_list, "BulletDialogFONT_PANEL_TITLE", "Font");	
		add(resource_list, "BulletDialogINDENT_PANEL_TITLE", "Indents");
		add(resource_list, "BulletDialogALIGNMENT_PANEL_TITLE", "Alignment");
		add(resource_list, "BulletDialogGAPS_PANEL_TITLE", "Gaps");
		add(resource_list, "BulletDialogSETTINGS_PREVIEW_PANEL_TITLE", "Preview");
			
		// The EX_ validation messages each end with "is not set.", and each has a constant in
		// BulletDialogStrings with the same suffix.
		add(resource_list, "BulletDialogEX_LEVEL_NOT_SET", "Level is not set.");
		add(resource_list, "BulletDialogEX_BULLET_TYPE_NOT_SET", "Bullet type is not set.");		
		add(resource_list, "BulletDialogEX_START_FROM_NOT_SET", "Start from value is not set.");
		add(resource_list, "BulletDialogEX_BULLET_CHAR_NOT_SET", "Character value is not set.");
		
		// NONE_BULLET_LABEL has the upper-case value "NONE", which differs from BT_NONE's "None".
		// The two are separate keys and are not interchangeable.
		add(resource_list, "BulletDialogNONE_BULLET_LABEL", "NONE");
		// The shape names are stored as "Type 0" to "Type 5", so the text shown is a number rather
		// than the shape word in the key. GBT_CIRCLE gives "Type 0" and GBT_TRIANGLE gives "Type
		// 5".
		add(resource_list, "BulletDialogGBT_CIRCLE", "Type 0");
		add(resource_list, "BulletDialogGBT_BOX", "Type 1");
		add(resource_list, "BulletDialogGBT_BOX_SHADE_SMALL", "Type 2");
		add(resource_list, "BulletDialogGBT_BOX_SHADE_LARGE", "Type 3");
		add(resource_list, "BulletDialogGBT_DIAMOND", "Type 4");
		add(resource_list, "BulletDialogGBT_TRIANGLE", "Type 5");
        add(resource_list, "BulletDialogSELECT_COLOR_CAPTION", "Select color");
		
		// Picture Dialog
		add(resource_list, "PictureDialogPICTURE_CAPTION", "Image");
		add(resource_list, "PictureDialogac_RATIO_icon", "ratio.gif");
		add(resource_list, "PictureDialogac_PICTURE_FILE_label", "...");
		
		add(resource_list, "PictureDialogFILE_CAPTION", "File");
		add(resource_list, "PictureDialogPOSITION_CAPTION", "Position");
		add(resource_list, "PictureDialogROTATION_CAPTION", "Rotation");
		add(resource_list, "PictureDialogSIZE_CAPTION", "Size");
		add(resource_list, "PictureDialogPREVIEW_CAPTION", "Preview");
		add(resource_list, "PictureDialogPOSITION_X_LBL", "&X");
		add(resource_list, "PictureDialogPOSITION_Y_LBL", "&Y");
		// The '&' sits before "R" of "Relative". POSITION_REL_CHK holds this key in
		// PictureDialogStrings.
		add(resource_list, "PictureDialogPOSITION_REL_CHK", "&Relative");		
		add(resource_list, "PictureDialogSIZE_WIDTH_LBL", "&Width");
		add(resource_list, "PictureDialogSIZE_HEIGHT_LBL", "&Height");
		add(resource_list, "PictureDialogROTATION_ANGLE_LBL", "&Angle");
		add(resource_list, "PictureDialogSIZE_ORI_CHK", "&Original");
		// SIZE_RATIO_BTN's value is the single letter "x". The icon that goes with it is stored
		// separately under SIZE_RATIO_ICO.
		add(resource_list, "PictureDialogSIZE_RATIO_BTN", "x");
		add(resource_list, "PictureDialogSIZE_RATIO_ICO", "ratio.gif");
		
		add(resource_list, "PictureDialogOK_BTN_TEXT", "OK");
		add(resource_list, "PictureDialogCANCEL_BTN_TEXT", "Cancel");
		add(resource_list, "PictureDialogNO_PICTURE_TEXT", "Image not found.");
		add(resource_list, "PictureDialogIMAGE_FILES_CAPTION", "Image files");
		// "(*.*)" is only text. No file filter is built from it here, so changing the text does
		// not change what files are listed.
		add(resource_list, "PictureDialogALL_FILES_CAPTION", "All files (*.*)");
		// The five MISSING_* prompts ask for X, Y, width, height and rotation. None has a
		// placeholder, so each is returned as a complete sentence.
		add(resource_list, "PictureDialogMISSING_X_POSITION", "Please enter the X coordinate");
		add(resource_list, "PictureDialogMISSING_Y_POSITION", "Please enter the Y coordinate");
		add(resource_list, "PictureDialogMISSING_WIDTH", "Please enter the desired image width");
		add(resource_list, "PictureDialogMISSING_HEIGHT", "Please enter the desired image height");
		add(resource_list, "PictureDialogMISSING_ROTATION", "Please enter the desired image rotation");
        // The wrap options mark different letters with '&', 'h' in "Be&hind" and 'w' in
        // "Bet&ween". WRAP_PANEL_TITLE names the panel that groups them.
        add(resource_list, "PictureDialogWRAP_BEHIND_BTN", "Be&hind text");
		add(resource_list, "PictureDialogWRAP_BETWEEN_BTN", "Bet&ween paragraphs");
		add(resource_list, "PictureDialogWRAP_PANEL_TITLE", "Position in text");
		
		// The gap block mirrors ParagraphDialog's gap texts under the PictureDialog prefix, so the
		// two dialogs can be worded independently.
		add(resource_list, "PictureDialogGAP_CAPTION", "Gaps");
        add(resource_list, "PictureDialogGAP_AFTER_CAPTION", "After image");
		add(resource_list, "PictureDialogGAP_BEFORE_RESOLUTION_CAPTION", "Before resolution");
		add(resource_list, "PictureDialogGAP_AFTER_RESOLUTION_CAPTION", "After resolution");
		add(resource_list, "PictureDialogGAP_RESOLUTION_OVERWRITE_NAME", "Overwrite");
		add(resource_list, "PictureDialogGAP_RESOLUTION_COMBINE_NAME", "Combine");
		add(resource_list, "PictureDialogGAP_MIN_PAGE_TOP", "Min. distance from page top");
		add(resource_list, "PictureDialogOPTIONS_PANEL_CAPTION", "Options");
		add(resource_list, "PictureDialogBORDER_BTN", "Draw &border");
		add(resource_list, "PictureDialogHIDDEN_BTN", "Hi&dden");
		// The protection captions here say "Bind with", while ParagraphDialog's equivalents say
		// "Keep with". Each dialog has its own keys, so the texts may differ.
		add(resource_list, "PictureDialogPROTECTION_PANEL_CAPTION", "Paragraph protection");
		add(resource_list, "PictureDialogKEEP_WITH_NEXT_BTN", "Bind with the following paragraph");
		add(resource_list, "PictureDialogKEEP_WITH_PREVIOUS_BTN", "Bind with the previous paragraph");
		add(resource_list, "PictureDialogPREV_WIDOWS_CAPTION", "Take over lines from previous paragraph");
		// The page-break panel has a title, before and after options and a minimum-space caption.
		// Each is a PictureDialog key with a matching constant.
		add(resource_list, "PictureDialogPAGE_BREAK_PANEL_TITLE", "Insert Page Break");
		add(resource_list, "PictureDialogBREAK_BEFORE_BTN", "Before image");
		add(resource_list, "PictureDialogBREAK_AFTER_BTN", "After image");
		add(resource_list, "PictureDialogMINIMUM_SPACE_CAPTION", "If remaining space less than");
        // These five keys were added after the main block, MAIN_TAB_CAPTION to BASELINE_SHIFT.
        // PictureDialogStrings lists them together at its end.
        add(resource_list, "PictureDialogMAIN_TAB_CAPTION", "Main");
        add(resource_list, "PictureDialogTEXT_FLOW_TAB_CAPTION", "Text flow");
        add(resource_list, "PictureDialogDESCRIPTION_CAPTION", "Description");
        add(resource_list, "PictureDialogLINK_CAPTION", "Link");
        add(resource_list, "PictureDialogBASELINE_SHIFT", "Baseline shift");
		
		// ModelDialogStrings mirrors these keys; TITLE holds "ModelDialogTITLE".
		add(resource_list, "ModelDialogTITLE", "Select model");
		// The move and sort icons come in up/down pairs. Only the move actions have AC_ base
		// constants (AC_MOVEUP, AC_MOVEDOWN); the sort icons are reached only through
		// AC_SORTUP_ICON and AC_SORTDOWN_ICON.
		add(resource_list, "ModelDialogac_MOVEUP_icon", "moveup.gif");
		add(resource_list, "ModelDialogac_MOVEDOWN_icon", "movedown.gif");
		add(resource_list, "ModelDialogac_SORTUP_icon", "up.gif");
		add(resource_list, "ModelDialogac_SORTDOWN_icon", "down.gif");
		add(resource_list, "ModelDialogac_OK_label", "OK");
		add(resource_list, "ModelDialogac_CANCEL_label", "Cancel");
		add(resource_list, "ModelDialogac_ADD_label", "&Add");
		// ADD has both a label and an icon, so AC_ADD_LABEL and AC_ADD_ICON both extend the base
		// "ModelDialogac_ADD".
		add(resource_list, "ModelDialogac_ADD_icon", "add.gif");
		add(resource_list, "ModelDialogac_REMOVE_label", "Remove");
		add(resource_list, "ModelDialogac_REMOVE_icon", "remove.gif");
		add(resource_list, "ModelDialogac_PREVIEW_label", "P&review");
        add(resource_list, "ModelDialogac_ADD_TO_FAVOURITES_label", "Add to fa&vourites");
        add(resource_list, "ModelDialogac_SEARCHFOLDER_label", "Search folders");
		add(resource_list, "ModelDialogac_FILTER_label", "&Filter");
		add(resource_list, "ModelDialogac_SEARCH_label", "&Search");
		add(resource_list, "ModelDialogac_SHOWREFERENCE_label", "Models from &referenced projects");
		add(resource_list, "ModelDialogac_SHOWPROCEDURES_label", "&Procedures");
		add(resource_list, "ModelDialogac_REFRESH_label", "&Refresh");
		// "F5" is stored as the text of the refresh shortcut. AC_REFRESH_SHORTCUT holds this key.
		add(resource_list, "ModelDialogac_REFRESH_shortcut", "F5");
		add(resource_list, "ModelDialogac_TOGGLEWORDWRAP_label", "&Wrap text");
		add(resource_list, "ModelDialogac_TOGGLESTARTFOLDER_label", "&Start folder");
		add(resource_list, "ModelDialogSELECTION_label", "Selected models");
		add(resource_list, "ModelDialogMODEL_BOX_label", "Model selection");
		add(resource_list, "ModelDialogSEARCH_BOX_label", "Search");
		add(resource_list, "ModelDialogAVAILABLE_MODELS_label", "Available models");
		add(resource_list, "ModelDialogNAME_COLUMN_label", "Name");
		add(resource_list, "ModelDialogPATH_COLUMN_label", "Path");
		add(resource_list, "ModelDialogDESCRIPTION_COLUMN_label", "Description");
		// There is one label and three value texts. The value keys use the prefix
		// "ModelDialogMULTIWORDSEARCHVALUE_" and each has a constant in ModelDialogStrings.
		add(resource_list, "ModelDialogac_MULTIWORDSEARCH_label", "Multiple word search:");
		add(resource_list, "ModelDialogMULTIWORDSEARCHVALUE_PHRASE", "Phrase");
		add(resource_list, "ModelDialogMULTIWORDSEARCHVALUE_CONTAINS_ONE", "Contains one");
		add(resource_list, "ModelDialogMULTIWORDSEARCHVALUE_CONTAINS_ALL", "Contains all");
		
		// Resources for cell border dialog
		add(resource_list, "CellBordersDialogDIALOG_TITLE", "Cell format");
		// There are five preset icons, NONE, ALL, AROUND, GRID and NOCHANGE, each stored under an
		// "ac_" base plus "_icon".
		add(resource_list, "CellBordersDialogac_BORDERS_NONE_icon", "borders_none.gif");
		add(resource_list, "CellBordersDialogac_BORDERS_ALL_icon", "borders_all.gif");
		add(resource_list, "CellBordersDialogac_BORDERS_AROUND_icon", "borders_around.gif");
		add(resource_list, "CellBordersDialogac_BORDERS_GRID_icon", "borders_grid.gif");
		add(resource_list, "CellBordersDialogac_BORDERS_NOCHANGE_icon", "borders_nochange.gif");
		// Each border position has a plain icon and a "_SELECTED" icon, for six positions: LEFT,
		// RIGHT, HMIDDLE, TOP, BOTTOM and VMIDDLE.
		add(resource_list, "CellBordersDialogBORDER_LEFT_icon", "border_left.gif");
		add(resource_list, "CellBordersDialogBORDER_LEFT_SELECTED_icon", "border_left_selected.gif");
		add(resource_list, "CellBordersDialogBORDER_RIGHT_icon", "border_right.gif");
		add(resource_list, "CellBordersDialogBORDER_RIGHT_SELECTED_icon", "border_right_selected.gif");
		add(resource_list, "CellBordersDialogBORDER_HMIDDLE_icon", "border_hmiddle.gif");
		add(resource_list, "CellBordersDialogBORDER_HMIDDLE_SELECTED_icon", "border_hmiddle_selected.gif");
		add(resource_list, "CellBordersDialogBORDER_TOP_icon", "border_top.gif");
		add(resource_list, "CellBordersDialogBORDER_TOP_SELECTED_icon", "border_top_selected.gif");
		add(resource_list, "CellBordersDialogBORDER_BOTTOM_icon", "border_bottom.gif");
		add(resource_list, "CellBordersDialogBORDER_BOTTOM_SELECTED_icon", "border_bottom_selected.gif");
		add(resource_list, "CellBordersDialogBORDER_VMIDDLE_icon", "border_vmiddle.gif");
		add(resource_list, "CellBordersDialogBORDER_VMIDDLE_SELECTED_icon", "border_vmiddle_selected.gif");
		// The two NOCHANGE icons are split into horizontal and vertical. They have no _SELECTED
		// counterparts in this table.
		add(resource_list, "CellBordersDialogBORDER_HORIZ_NOCHANGE_icon", "border_horiz_nochange.gif");
		add(resource_list, "CellBordersDialogBORDER_VERT_NOCHANGE_icon", "border_vert_nochange.gif");
				
		add(resource_list, "CellBordersDialogSET_BORDERS_CAPTION", "Set borders");
		add(resource_list, "CellBordersDialogBORDERS_NONE_CAPTION", "None");
		add(resource_list, "CellBordersDialogBORDERS_ALL_CAPTION", "All");
		add(resource_list, "CellBordersDialogBORDERS_AROUND_CAPTION", "Around");
		add(resource_list, "CellBordersDialogBORDERS_GRID_CAPTION", "Grid");
		add(resource_list, "CellBordersDialogBORDERS_NOCHANGE_CAPTION", "No change");
		add(resource_list, "CellBordersDialogSTYLE_CAPTION", "Style");
		// The '&' marks the "C" of "Color"; LINE_COLOR_CAPTION holds the key.
		// BACKGROUND_COLOR_CAPTION below has no marker.
		add(resource_list, "CellBordersDialogLINE_COLOR_CAPTION", "&Color");
		add(resource_list, "CellBordersDialogBACKGROUND_COLOR_CAPTION", "Background color");
		add(resource_list, "CellBordersDialogWIDTH_CAPTION", "Width");
		add(resource_list, "CellBordersDialogPREVIEW_CAPTION", "Preview");
		// The apply-to caption and its two choices, "Table" and "Selection", are three separate
		// keys.
		add(resource_list, "CellBordersDialogAPPLY_TO_CAPTION", "Apply to");
		add(resource_list, "CellBordersDialogAPPLY_TO_TABLE", "Table");
		add(resource_list, "CellBordersDialogAPPLY_TO_SELECTION", "Selection");
		add(resource_list, "CellBordersDialogSELECT_COLOR_CAPTION", "Select color");
		add(resource_list, "CellBordersDialogSELECT_COLOR_icon", "palette.gif");
		add(resource_list, "CellBordersDialogTAB_TITLE_BORDERS", "Borders");
		add(resource_list, "CellBordersDialogTAB_TITLE_SETTINGS", "Settings");
		// The header and footer captions, the group title and the "row(s)" unit text are separate
		// keys, so a translation can reorder the words around the row count.
		add(resource_list, "CellBordersDialogUSE_TABLE_HEADER_CAPTION", "Define table header");
		add(resource_list, "CellBordersDialogUSE_TABLE_FOOTER_CAPTION", "Define table footer");
		add(resource_list, "CellBordersDialogTABLE_HEADER_TITLE", "Table header/footer");
		add(resource_list, "CellBordersDialogROWS_CAPTION", "row(s)");
        add(resource_list, "CellBordersDialogPROTECTION_CAPTION", "Table protection");
        add(resource_list, "CellBordersDialogBIND_WITH_NEXT_CAPTION", "Bind with the following paragraph");
        add(resource_list, "CellBordersDialogBIND_WITH_PREV_CAPTION", "Bind with the previous paragraph");
        add(resource_list, "CellBordersDialogBIND_LINES_CAPTION", "Do not split table");
        add(resource_list, "CellBordersDialogTABLE_ORPHAN_CAPTION", "Orphans, widows");
        add(resource_list, "CellBordersDialogORPHANS_CAPTION", "Orphans");
        add(resource_list, "CellBordersDialogWIDOWS_CAPTION", "Widows");
        // There are three vertical alignment choices, TOP, CENTER and BOTTOM, which follow the
        // VALIGN_CAPTION group title.
        add(resource_list, "CellBordersDialogVALIGN_CAPTION", "Vertical alignment");
		add(resource_list, "CellBordersDialogVALIGN_TOP", "Top");
		add(resource_list, "CellBordersDialogVALIGN_CENTER", "Center");
		add(resource_list, "CellBordersDialogVALIGN_BOTTOM", "Bottom");
		add(resource_list, "CellBordersDialogFOOTER_ON_LAST_PAGE_CAPTION", "Footer on the last page");
		add(resource_list, "CellBordersDialogHEADER_ON_FIRST_PAGE_CAPTION", "Header on the first page");
		add(resource_list, "CellBordersDialogTAB_TITLE_CELL", "Cell");
		add(resource_list, "CellBordersDialogTAB_TITLE_TABLE", "Table");
		// The spacing block holds an inset label, a group title and one key per side (left, right,
		// top, bottom), followed by the FRAME_THROGH_SPACING_LABEL checkbox text.
		add(resource_list, "CellBordersDialogINDENT_LABEL", "Inset");
		add(resource_list, "CellBordersDialogSPACING_TITLE", "Spacing to contents");
		add(resource_list, "CellBordersDialogSPACING_LEFT", "Left");
		add(resource_list, "CellBordersDialogSPACING_RIGHT", "Right");
		add(resource_list, "CellBordersDialogSPACING_TOP", "Top");
		add(resource_list, "CellBordersDialogSPACING_BOTTOM", "Bottom");
		add(resource_list, "CellBordersDialogFRAME_THROGH_SPACING_LABEL", "Include space before/after");
		
		// These keys begin with "ConfigurationDialog", which the public OPTIONS_PREFIX also
		// exposes. ConfigurationDialogStrings holds the full key strings.
		add(resource_list, "ConfigurationDialogOK_BUTTON", "OK");
		add(resource_list, "ConfigurationDialogCANCEL_BUTTON", "Cancel");
	
		add(resource_list, "ConfigurationDialogDIALOG_TITLE", "Configuration");
	
		// VIEW_CAPTION and VIEW_OPTIONS_CAPTION both read "View" but are distinct keys with
		// distinct constants.
		add(resource_list, "ConfigurationDialogVIEW_CAPTION", "View");
		add(resource_list, "ConfigurationDialogOPTIONS_CAPTION", "Options");		
		add(resource_list, "ConfigurationDialogVIEW_FIELDS_CAPTION", "Fields");
		add(resource_list, "ConfigurationDialogVIEW_MODELS_CAPTION", "Model marks");
		add(resource_list, "ConfigurationDialogOPTION_TREE_CAPTION", "Set options");
		add(resource_list, "ConfigurationDialogVALUES_CAPTION", "Values");
        add(resource_list, "ConfigurationDialogSELECT_COLOR_CAPTION", "Select color");
	
		add(resource_list, "ConfigurationDialogVIEW_OPTIONS_CAPTION", "View");
		add(resource_list, "ConfigurationDialogVIEW_OPTIONS_DESCRIPTION", "Items displayed in editor");
		
		add(resource_list, "ConfigurationDialogEDITOR_OPTIONS_CAPTION", "General editor options");
		add(resource_list, "ConfigurationDialogEDITOR_OPTIONS_DESCRIPTION", "Editor options");
	
        // The printer tray caption and its description have the same text. They are still two
        // keys, so one can change without the other.
        add(resource_list, "ConfigurationDialogPRINTER_TRAY_OPTIONS_CAPTION", "Printer tray configuration");
        add(resource_list, "ConfigurationDialogPRINTER_TRAY_OPTIONS_DESCRIPTION", "Printer tray configuration");
        
		add(resource_list, "ConfigurationDialogCOLOR_OPTIONS_CAPTION", "Colors");
		add(resource_list, "ConfigurationDialogCOLOR_OPTIONS_DESCRIPTION", "Colors in editor");
        add(resource_list, "ConfigurationDialogCOLOR_OPTIONS_PREVIEW_DESCRIPTION", "Colors in preview");
        add(resource_list, "ConfigurationDialogOPTION_CURSOR_COLOR", "Cursor color");
		add(resource_list, "ConfigurationDialogOPTION_HIGHLIGHT_CURSOR", "Highlight cursor");

		add(resource_list, "ConfigurationDialogRESET_BUTTON", "&Reset");
		// "\n " puts a line break followed by a space into the value, so the second line of the
		// returned text begins with a space.
		add(resource_list, "ConfigurationDialogCONFIRM_RESET_CAPTION", "Currently selected options will be reset to default values.\n Do you wish to continue?");
		add(resource_list, "ConfigurationDialogCONFIRM_RESET_TITLE", "Confirmation");
        add(resource_list, "ConfigurationDialogMTEXT_TRAY_TITLE", "Logical Tray");
		add(resource_list, "ConfigurationDialogPRINTER_TRAY_TITLE", "Printer Tray");
		add(resource_list, "ConfigurationDialogPRINTER_LIST_TITLE", "Printer List");
		// These keys switch to mixed case after the prefix. Their constants
		// COLORPROTECTEDTEXTUSEDEFAULTLABEL and COLORFOCUSCONTROLUSEDEFAULTLABEL hold the exact
		// mixed-case strings, since lookup is case-sensitive.
		add(resource_list, "ConfigurationDialogColorProtectedTextUseDefaultLabel", "Use dimmed original text color");
		add(resource_list, "ConfigurationDialogColorFocusControlUseDefaultLabel", "Use system default");
		
		// {0} takes the tray number, so filling in 2 gives "Tray 2". The space before the comma in
		// the call has no effect on the key.
		add(resource_list, "ConfigurationDialogMTEXT_TRAY" , "Tray {0}");	
		// The keys contain '.' and '-' after the prefix, as in
		// "ConfigurationDialogMedia.auto-select". Resource keys are arbitrary strings, so these
		// characters are simply part of the key.
		add(resource_list, "ConfigurationDialogMedia.auto-select" , "Auto Select");
		add(resource_list, "ConfigurationDialogMedia.top" , "Top");
		add(resource_list, "ConfigurationDialogMedia.middle" , "Middle");
		add(resource_list, "ConfigurationDialogMedia.bottom" , "Bottom");
		add(resource_list, "ConfigurationDialogMedia.envelope" , "Envelope");
		add(resource_list, "ConfigurationDialogMedia.manual" , "Manual");
		add(resource_list, "ConfigurationDialogMedia.large-capacity" , "Large Capacity");
		add(resource_list, "ConfigurationDialogMedia.main" , "Main");
		add(resource_list, "ConfigurationDialogMedia.side" , "Side Feeder");
		// These suffixes are capitalised ("Manual-Envelope") while the earlier ones are lower-case
		// ("manual"). "Media.manual" and "Media.Manual-Envelope" are therefore two different keys.
		add(resource_list, "ConfigurationDialogMedia.Manual-Envelope" , "Manual Envelope");
		add(resource_list, "ConfigurationDialogMedia.Automatic-Feeder" , "Automatic Feeder");
		add(resource_list, "ConfigurationDialogMedia.Tractor-Feeder" , "Tractor Feeder");	
		add(resource_list, "ConfigurationDialogMedia.Small-Format" , "Small Format");
		add(resource_list, "ConfigurationDialogMedia.Large-Format" , "Large Format");
		add(resource_list, "ConfigurationDialogMedia.Cassette" , "Cassette");
		add(resource_list, "ConfigurationDialogMedia.Form-Source" , "Form source");
		
		// This entry is a full sentence rather than a label. HAS_SERVER_TRAYS holds its key.
		add(resource_list, "ConfigurationDialogHAS_SERVER_TRAYS" , "The tray mappings with gray background are maintained centrally on the server.");
        
		// From here on the suffixes are option names in CamelCase, such as "ShowParagraphMarks".
		// ConfigurationDialogStrings stores them under upper-case constants without underscores,
		// for example SHOWPARAGRAPHMARKS.
		add(resource_list, "ConfigurationDialogShowParagraphMarks", "Paragraph marks");
		add(resource_list, "ConfigurationDialogShowModelNames", "Model marks");
		add(resource_list, "ConfigurationDialogShowFields", "Fields");
		add(resource_list, "ConfigurationDialogShowImages", "Images");
		// The color options in this group mark their first letter with '&', while most other
		// CamelCase options have no marker. The marker is part of each value, not of the key.
		add(resource_list, "ConfigurationDialogOnlineSpellcheck", "&Online spellcheck");
		add(resource_list, "ConfigurationDialogColorProtectedText", "&Protected text");
		add(resource_list, "ConfigurationDialogColorHighlightText", "&Model highlight");
		add(resource_list, "ConfigurationDialogColorVariables", "&Variables");
		add(resource_list, "ConfigurationDialogConfirmModelDeletion", "Confirm &deletion of models in document");
        add(resource_list, "ConfigurationDialogConfirmAddModelToFavourites", "Confirm creation of favourites containing models");
        add(resource_list, "ConfigurationDialogColorFocusControl", "Focus in model dialog");
        add(resource_list, "ConfigurationDialogFormatPagebreaks", "Automatic pagebreaks");
        add(resource_list, "ConfigurationDialogShowFullPath", "Show full document path in window title");
        add(resource_list, "ConfigurationDialogShowDocumentStructure", "Document structure");
        add(resource_list, "ConfigurationDialogAutoClosePreview", "Close preview window when closing document in editor");
        add(resource_list, "ConfigurationDialogParNoSpace", "Insert new paragraph without spacing");
        add(resource_list, "ConfigurationDialogConfirmSaveChanges", "Confirm saving changes when closing document");
        add(resource_list, "ConfigurationDialogColorEditorBackground", "Editor background");
        add(resource_list, "ConfigurationDialogColorPreviewBackground", "Preview background");
        // The antialiasing option key has one value key per choice, formed by appending "." and a
        // lower-case choice name. There are seven choices, from ".off" to ".lcd_vbgr", each with
        // an EDITORANTIALIASING_* constant.
        add(resource_list, "ConfigurationDialogEditorAntialiasing", "Text rendering optimization");
        add(resource_list, "ConfigurationDialogEditorAntialiasing.off", "Off");
        add(resource_list, "ConfigurationDialogEditorAntialiasing.on", "Standard");
        add(resource_list, "ConfigurationDialogEditorAntialiasing.gasp", "Standard, excluding small fonts");
        add(resource_list, "ConfigurationDialogEditorAntialiasing.lcd_hrgb", "LCD Display (Horizontal)");
        add(resource_list, "ConfigurationDialogEditorAntialiasing.lcd_hbgr", "LCD Display (Horizontal 2)");
        add(resource_list, "ConfigurationDialogEditorAntialiasing.lcd_vrgb", "LCD Display (Vertical)");
        add(resource_list, "ConfigurationDialogEditorAntialiasing.lcd_vbgr", "LCD Display (Vertical 2)");
        // The location option follows the same pattern: the option key plus "." plus a choice
        // name. There are ten choices, five relative to the editor ("Parent...") and five relative
        // to the screen ("Screen...").
        add(resource_list, "ConfigurationDialogModelDialogLocation", "Model Dialog Location");
        add(resource_list, "ConfigurationDialogModelDialogLocation.ParentCenter", "Centered in Editor");
        add(resource_list, "ConfigurationDialogModelDialogLocation.ParentTopLeft", "Left from Editor");
        add(resource_list, "ConfigurationDialogModelDialogLocation.ParentLeft", "Left-aligned to Editor");
        add(resource_list, "ConfigurationDialogModelDialogLocation.ParentTopRight", "Right from Editor");
        add(resource_list, "ConfigurationDialogModelDialogLocation.ParentRight", "Right-aligned to Editor");
        add(resource_list, "ConfigurationDialogModelDialogLocation.ScreenTopLeft", "Screen Top Left");
        add(resource_list, "ConfigurationDialogModelDialogLocation.ScreenTopRight", "Screen Top Right");
        add(resource_list, "ConfigurationDialogModelDialogLocation.ScreenBottomLeft", "Screen Bottom Left");
        add(resource_list, "ConfigurationDialogModelDialogLocation.ScreenBottomRight", "Screen Bottom Right");
        add(resource_list, "ConfigurationDialogModelDialogLocation.ScreenCenter", "Screen Center");
        // SAVEOPTIONSONEXIT is the only CamelCase option here with a '&' in its text apart from
        // the color and spellcheck entries above.
        add(resource_list, "ConfigurationDialogSaveOptionsOnExit", "&Save options on exit");
        add(resource_list, "ConfigurationDialogPrintWithDialog", "Show print dialog when printing from toolbar");
        // The startup folder option key is followed by four choice keys: ".home", ".previous",
        // ".postbox" and ".groupbox", each with a STARTUPFOLDER_* constant.
        add(resource_list, "ConfigurationDialogStartupFolder", "Startup Folder");
        add(resource_list, "ConfigurationDialogStartupFolder.home", "Home Folder");
        add(resource_list, "ConfigurationDialogStartupFolder.previous", "Previous");
        add(resource_list, "ConfigurationDialogStartupFolder.postbox", "Postbox");
        add(resource_list, "ConfigurationDialogStartupFolder.groupbox", "Group Postbox");        
        add(resource_list, "ConfigurationDialogShowDocumentCount", "Number of documents in selected folder");
        
		// SignatureDialogStrings declares no constants, so the "SignatureDialog..." keys are
		// spelled out only in this block.
		add(resource_list, "SignatureDialogDIALOG_TITLE", "Sign document");
       	add(resource_list, "SignatureDialogLEFT_CAPTION", "Signature left");
        add(resource_list, "SignatureDialogRIGHT_CAPTION", "Signature right");
		add(resource_list, "SignatureDialogACCEPT_CAPTION", "Accept document");
		// The password caption and the invalid-password message are plain text, and the message
		// takes no placeholder.
		add(resource_list, "SignatureDialogPASSWORD_CAPTION", "Password");
		add(resource_list, "SignatureDialogMESSAGE_INVALID_PASSWORD", "Invalid password.");
		add(resource_list, "SignatureDialogDIALOG_icon", "");

		// Each FieldDialog key has a constant in FieldDialogStrings; FIELDS_TAB_NAME holds
		// "FieldDialogFIELDS_TAB_NAME".
		add(resource_list, "FieldDialogFIELDS_TAB_NAME", "Fields");
		add(resource_list, "FieldDialogPROVIDERS_TAB_NAME", "Providers");
		add(resource_list, "FieldDialogFIELD_CAPTION", "Insert field");
		add(resource_list, "FieldDialogPROVIDERS_LIST_LABEL", "Providers");
		add(resource_list, "FieldDialogFIELDS_LIST_LABEL", "Fields list");
		add(resource_list, "FieldDialogFIELDS_ALL_FIELDS_LABEL", "Show all fields");
		add(resource_list, "FieldDialogOK_BTN_TEXT", "OK");
		add(resource_list, "FieldDialogCANCEL_BTN_TEXT", "Cancel");

		// Each SYS_ key gives the display name of one system field, and its suffix matches the
		// SYS_ constant of the same name.
		add(resource_list, "FieldDialogSYS_DOCUMENT_NAME", "Document name");
		add(resource_list, "FieldDialogSYS_FOLDER_NAME", "Folder name");
		// The two numbered variants differ only by the final digit: 0 is the first-level folder
		// and 1 the second-level one, as the texts say.
		add(resource_list, "FieldDialogSYS_FOLDER_NAME0", "First level folder (Section)");
		add(resource_list, "FieldDialogSYS_FOLDER_NAME1", "Second level folder (Group)");
		add(resource_list, "FieldDialogSYS_LIB_SECTION", "Section");
		add(resource_list, "FieldDialogSYS_LIB_GROUP", "Group");
		add(resource_list, "FieldDialogSYS_LIB_NAME", "Internal name");
		add(resource_list, "FieldDialogSYS_CURRENT_DATE", "Current date");
		add(resource_list, "FieldDialogSYS_CURRENT_DATE_SHORT", "Current date (short form)");
		add(resource_list, "FieldDialogSYS_PAGE_NUMBER", "Page number");
		add(resource_list, "FieldDialogSYS_PRINTER_NAME", "Printer name");
		add(resource_list, "FieldDialogSYS_LIB_SECTION_GROUP", "Section and group");
		// "(hh:mm)" and "(hh:mm:ss)" are only descriptive text inside the names; the bundle
		// formats no times.
		add(resource_list, "FieldDialogSYS_TIME", "Current time (hh:mm)");
		add(resource_list, "FieldDialogSYS_TIMEEXACT", "Current time (hh:mm:ss)");
		add(resource_list, "FieldDialogSYS_DUPLICATE", "Duplicate");
		add(resource_list, "FieldDialogSYS_USERNAME", "Current user presentation name");
		add(resource_list, "FieldDialogSYS_LOGINNAME", "Current user login name");
		add(resource_list, "FieldDialogSYS_BULLETVALUE", "Latest bullet or numbering value");
		add(resource_list, "FieldDialogSYS_PAGECOUNT", "Number of pages");
		add(resource_list, "FieldDialogSYS_SELECTED_PRINTER", "Selected local printer");
		// The folder icons repeat file names used by other dialogs, and PROVIDER_icon adds
		// "provider.gif". Each has a *_ICON constant in FieldDialogStrings.
		add(resource_list, "FieldDialogFOLDER_OPENED_icon", "folderopened.gif");
	 	add(resource_list, "FieldDialogFOLDER_CLOSED_icon", "folderclosed.gif");
	 	add(resource_list, "FieldDialogPROVIDER_icon", "provider.gif");
	 	
	 	// SpellDialog resources
    add(resource_list, "SpellDialogac_REPLACEALL_label", "Replace all");
    add(resource_list, "SpellDialogac_REPLACE_label", "Replace");
    add(resource_list, "SpellDialogac_IGNOREALL_label", "Ignore all");
    add(resource_list, "SpellDialogac_IGNORE_label", "Ignore");
    add(resource_list, "SpellDialogac_ADDTODICT_label", "Add to dictionary");
    add(resource_list, "SpellDialogac_DELETE_label", "Delete word");
    add(resource_list, "SpellDialogac_PREVIOUS_label", "Previous");
    add(resource_list, "SpellDialogac_NEXT_label", "Next");
    add(resource_list, "SpellDialogac_SUGGESTIONS_label", "Suggestions");
    add(resource_list, "SpellDialogac_CLOSE_label", "Close");
    // BLACKLIST_ERRORS_ONLY is a checkbox text. Its key has no "ac_" base, unlike the action
    // labels above.
    add(resource_list, "SpellDialogBLACKLIST_ERRORS_ONLY", "Show blacklist errors only");
    add(resource_list, "SpellDialogDIALOG_TITLE", "Spellcheck");
    add(resource_list, "SpellDialogSUGGESTIONS_CAPTION", "Suggestions");
    add(resource_list, "SpellDialogCORRECTION_CAPTION", "Correction");
    add(resource_list, "SpellDialogCORRECTION_GROUP", "Correction");
    add(resource_list, "SpellDialogWORD_CAPTION", "Word");
    add(resource_list, "SpellDialogLANGUAGE_CAPTION", "Language");
    add(resource_list, "SpellDialogSHOW_SUGGESTIONS_CAPTION", "Show suggestions automatically");
    // {0} takes the name of the default language, so filling in German gives "Default (German)".
    add(resource_list, "SpellDialogDEFAULT_LANGUAGE", "Default ({0})");
    add(resource_list, "SpellDialogCONFIRMATION_TITLE", "Confirmation");
    // The \n splits the confirmation into a statement and a question on separate lines.
    add(resource_list, "SpellDialogRESTART_CONFIRMATION", "Spell checking has been performed to the end of the document. No errors have been found.\nDo you want to continue from the top of the document?");
    // Each language key puts a locale code between the prefix and "_label", such as "de", "de_DE"
    // or "en_GB". These codes have the language_COUNTRY shape that Locale.toString() produces; for
    // example, German with Germany gives "de_DE".
    add(resource_list, "SpellDialogde_label", "German");
    add(resource_list, "SpellDialogde_DE_label", "German (Germany)");
    add(resource_list, "SpellDialogde_CH_label", "German (Switzerland)");
    add(resource_list, "SpellDialogen_GB_label", "English");
    add(resource_list, "SpellDialogfr_FR_label", "French");
    add(resource_list, "SpellDialogcs_CZ_label", "Czech");
    add(resource_list, "SpellDialogit_IT_label", "Italian");
    add(resource_list, "SpellDialognl_NL_label", "Dutch");
    add(resource_list, "SpellDialogpt_PT_label", "Portuguese");
    add(resource_list, "SpellDialoges_ES_label", "Spanish");
    
    // Document properties dialog
    add(resource_list, "DocumentPropertiesDialogOK_BUTTON", "OK");
    add(resource_list, "DocumentPropertiesDialogCANCEL_BUTTON", "Cancel");
    add(resource_list, "DocumentPropertiesDialogDIALOG_CAPTION", "Document properties");
    add(resource_list, "DocumentPropertiesDialogINFORMATION_TAB_CAPTION", "Information");
    add(resource_list, "DocumentPropertiesDialogPASSWORD_TAB_CAPTION", "Password");
    add(resource_list, "DocumentPropertiesDialogSIGNATURES_TAB_CAPTION", "Signatures");
    add(resource_list, "DocumentPropertiesDialogDOCUMENT_NAME_CAPTION", "Name");
    add(resource_list, "DocumentPropertiesDialogDESCRIPTION_CAPTION", "Description");
    add(resource_list, "DocumentPropertiesDialogPROJECT_CAPTION", "Application");
    add(resource_list, "DocumentPropertiesDialogCREATED_ON_CAPTION", "Created on");
    add(resource_list, "DocumentPropertiesDialogCREATED_BY_CAPTION", "Created by");
    add(resource_list, "DocumentPropertiesDialogCHANGED_ON_CAPTION", "Last change on");
    add(resource_list, "DocumentPropertiesDialogCHANGED_BY_CAPTION", "Changed by");
	add(resource_list, "DocumentPropertiesDialogPRINTED_ON_CAPTION", "Printed on");
	add(resource_list, "DocumentPropertiesDialogPRINTED_BY_CAPTION", "Printed by");
    add(resource_list, "DocumentPropertiesDialogLOCKED_ON_CAPTION", "Locked since");
    add(resource_list, "DocumentPropertiesDialogLOCKED_BY_CAPTION", "Locked by");
    add(resource_list, "DocumentPropertiesDialogADD_SIGNATURE_CAPTION", "Add signature");
    add(resource_list, "DocumentPropertiesDialogREMOVE_SIGNATURES_CAPTION", "Remove all");
    // There are three placeholders. {0} follows "by", while {1} and {2} follow "on" separated by a
    // space, so the caller passes three values in that order.
    add(resource_list, "DocumentPropertiesDialogACCEPTED_FORMAT_STRING", "Accepted by {0} on {1} {2}");
    add(resource_list, "DocumentPropertiesDialogLEFT_SIGNATURE_FORMAT_STRING", "Left signature by {0} on {1} {2}");
    add(resource_list, "DocumentPropertiesDialogRIGHT_SIGNATURE_FORMAT_STRING", "Right signature by {0} on {1} {2}");
    // The message is plain text without placeholders; PASSWORD_NOMATCH_MESSAGE holds its key.
    add(resource_list, "DocumentPropertiesDialogPASSWORD_NOMATCH_MESSAGE", "Password and confirmation do not match.");
    add(resource_list, "DocumentPropertiesDialogENTER_PASSWORD_CAPTION", "Enter password and confirmation");
    add(resource_list, "DocumentPropertiesDialogPASSWORD_CAPTION", "Password");
    add(resource_list, "DocumentPropertiesDialogCONFIRMATION_CAPTION", "Confirmation");
    add(resource_list, "DocumentPropertiesDialogRESET_PASSWORD_CAPTION", "Reset password");
    // The pattern letters read as in java.text.SimpleDateFormat: a two-digit day and month and a
    // four-digit year joined by dots, then hours on a 24-hour clock, minutes and seconds joined by
    // colons.
    add(resource_list, "DocumentPropertiesDialogDATE_TIME_FORMAT", "dd.MM.yyyy HH:mm:ss");
    // "n/a" is returned for any field without a value. NOT_AVAILABLE holds the key.
    add(resource_list, "DocumentPropertiesDialogNOT_AVAILABLE", "n/a");
    add(resource_list, "DocumentPropertiesDialogPROPERTIES_icon", "props.gif");
	add(resource_list, "DocumentPropertiesDialogPASSWORD_icon", "key.gif");
	add(resource_list, "DocumentPropertiesDialogSIGNATURES_icon", "pen.gif");
	// The metadata block holds a caption, an icon, two folder icons and lower-case "key" and
	// "value" column captions. Separate "Key" and "Value" entries come later under other keys.
	add(resource_list, "DocumentPropertiesDialogMETADATA_CAPTION", "Metadata");
	add(resource_list, "DocumentPropertiesDialogMETADATA_icon", "attribute_obj.gif");
	add(resource_list, "DocumentPropertiesDialogMETADATA_FOLDER_OPENED_icon", "folderopened.gif");
	add(resource_list, "DocumentPropertiesDialogMETADATA_FOLDER_CLOSED_icon", "folderclosed.gif");
	add(resource_list, "DocumentPropertiesDialogMETADATA_KEY_CAPTION", "key");
	add(resource_list, "DocumentPropertiesDialogMETADATA_VALUE_CAPTION", "value");
    // The version actions pair a "_label" and an "_icon" under the bases "...ac_PREVIEW_VERSION"
    // and "...ac_DIFF_VERSION".
    add(resource_list, "DocumentPropertiesDialogac_PREVIEW_VERSION_label", "&Preview");
	add(resource_list, "DocumentPropertiesDialogac_PREVIEW_VERSION_icon", "preview.gif");
	add(resource_list, "DocumentPropertiesDialogac_DIFF_VERSION_label", "&Compare versions");
	add(resource_list, "DocumentPropertiesDialogac_DIFF_VERSION_icon", "diff.gif");
	// The version table has three column captions, a checkbox caption, a tab caption and a tab
	// icon, each with a VERSION_* or VERSIONS_ICON constant.
	add(resource_list, "DocumentPropertiesDialogVERSION_COLUMN_AUTHOR", "Author");
	add(resource_list, "DocumentPropertiesDialogVERSION_COLUMN_DATE", "Date");
	add(resource_list, "DocumentPropertiesDialogVERSION_COLUMN_DESCRIPTION", "Description");
	add(resource_list, "DocumentPropertiesDialogVERSION_CHECKBOX_CAPTION", "Keep old versions of the document");
	add(resource_list, "DocumentPropertiesDialogVERSION_TAB_CAPTION", "Versions");
	add(resource_list, "DocumentPropertiesDialogVERSIONS_icon", "versions.gif");
	add(resource_list, "DocumentPropertiesDialogCANCEL_OMS_DOCUMENT", "Cancel document");
    add(resource_list, "DocumentPropertiesDialogSHOW_OMS_STATE", "Show state");
	// These suffixes are mixed case ("Destination", "User"), unlike the upper-case suffixes above.
	// The constants DESTINATION, USER, TIMESTAMP, KEY, VALUE and STATE hold them exactly.
	add(resource_list, "DocumentPropertiesDialogDestination", "Destination");
	add(resource_list, "DocumentPropertiesDialogUser", "User");
	add(resource_list, "DocumentPropertiesDialogTimestamp", "Timestamp");
	add(resource_list, "DocumentPropertiesDialogKey", "Key");
	add(resource_list, "DocumentPropertiesDialogValue", "Value");
	add(resource_list, "DocumentPropertiesDialogState", "State");
    add(resource_list, "DocumentPropertiesDialogPRINTOUTS_TITLE", "Printouts");
	    
    // The DocumentVersionsDialog has three buttons and a caption. DocumentVersionsDialogStrings
    // has one constant for each.
    add(resource_list, "DocumentVersionsDialogOK_BUTTON", "OK");
    add(resource_list, "DocumentVersionsDialogCANCEL_BUTTON", "Cancel");
    add(resource_list, "DocumentVersionsDialogCLOSE_BUTTON", "Close");
    add(resource_list, "DocumentVersionsDialogDIALOG_CAPTION", "Document versions");	
	    
	add(resource_list, "AboutDialogOK_BUTTON", "OK");
	add(resource_list, "AboutDialogDIALOG_TITLE", "About");
	// INFO1 to INFO3 are three consecutive lines of one sentence kept as separate keys, so each
	// line can be placed and translated on its own.
	add(resource_list, "AboutDialogINFO1", "Throw away papyrus and");
	add(resource_list, "AboutDialogINFO2", "enter the world of electronic");
	add(resource_list, "AboutDialogINFO3", "word processing...");
	// {0} is left for the caller to fill in; the bundle returns the pattern with the placeholder
	// still in place.
	add(resource_list, "AboutDialogCOPYRIGHT1", "Copyright (c) 1980-{0}");
	// AboutDialogStrings.COYPRIGHT2 holds exactly this key, so the two must stay spelled alike for
	// the lookup to succeed.
	add(resource_list, "AboutDialogCOYPRIGHT2", "Sample Works Ltd.");
	// {0} takes the version text; the VERSION_FORMAT constant holds the key. SERVER_FORMAT below
	// follows the same one-placeholder pattern.
	add(resource_list, "AboutDialogVERSION_FORMAT", "Version {0}");
	add(resource_list, "AboutDialogPRODUCT", "M/TEXT Editor");
	add(resource_list, "AboutDialogSPLASH_ICON", "mtext.png");
	add(resource_list, "AboutDialogSERVER_FORMAT", "Server {0}");

    // Each ColumnsDialog key has a constant in ColumnsDialogStrings; the icon keys end in "_icon"
    // and the label keys in "_label".
    add(resource_list, "ColumnsDialogOK_BUTTON", "OK");
	add(resource_list, "ColumnsDialogCANCEL_BUTTON", "Cancel");
	
	add(resource_list, "ColumnsDialogDIALOG_TITLE", "Set columns");
	
	// There are three icons, for one, two and three columns. The texts under the matching "_label"
	// keys are "One", "Two" and "Three".
	add(resource_list, "ColumnsDialogONE_COL_icon", "onecol.gif");
	add(resource_list, "ColumnsDialogTWO_COLS_icon", "twocols.gif");	
	add(resource_list, "ColumnsDialogTHREE_COLS_icon", "threecols.gif");
	
	add(resource_list, "ColumnsDialogONE_COL_label", "One");
	add(resource_list, "ColumnsDialogTWO_COLS_label", "Two");	
	add(resource_list, "ColumnsDialogTHREE_COLS_label", "Three");
		
	// USE_FOR_label starts a phrase that the three USE_..._label texts complete; for example "Use
	// the settings" + "for the whole document".
	add(resource_list, "ColumnsDialogUSE_FOR_label", "Use the settings");
	add(resource_list, "ColumnsDialogUSE_FOR_DOCUMENT_label", "for the whole document");
	add(resource_list, "ColumnsDialogUSE_FROM_HERE_label", "from current document position");
	add(resource_list, "ColumnsDialogUSE_FOR_SELECTION_label", "for current selection");
	
	add(resource_list, "ColumnsDialogCOLUMNS_label", "Columns");
	
	// No nested interface lists the SymbolDialog keys, so these literals are the only place in
	// this file where they appear.
	add(resource_list, "SymbolDialogOK_BTN_TEXT", "OK");
	add(resource_list, "SymbolDialogCANCEL_BTN_TEXT", "Cancel");
	add(resource_list, "SymbolDialogTITLE", "Insert symbol");	
    add(resource_list, "SymbolDialogFONT_LABEL", "&Font");
    add(resource_list, "SymbolDialogSUBSET_LABEL", "Character &Group");
    // Each subset key is "SymbolDialogSUBSET_" followed by "0x" and four upper-case hex digits.
    // Because lookup is case-sensitive, a key built as "SymbolDialogSUBSET_0x02b0" would not match
    // "SymbolDialogSUBSET_0x02B0".
    add(resource_list, "SymbolDialogSUBSET_0x0020", "Latin characters");
    add(resource_list, "SymbolDialogSUBSET_0x0100", "Extended Latin characters");
    add(resource_list, "SymbolDialogSUBSET_0x0250", "IPA Extensions");
    add(resource_list, "SymbolDialogSUBSET_0x02B0", "Spacing Modifier Letters");
    add(resource_list, "SymbolDialogSUBSET_0x0300", "Combining Diacritical Marks");
    add(resource_list, "SymbolDialogSUBSET_0x0370", "Greek and Coptic");
    add(resource_list, "SymbolDialogSUBSET_0x0400", "Cyrillic");
    add(resource_list, "SymbolDialogSUBSET_0x0500", "Cyrillic Supplementary");
    add(resource_list, "SymbolDialogSUBSET_0x0530", "Armenian");
    add(resource_list, "SymbolDialogSUBSET_0x0590", "Hebrew");
    add(resource_list, "SymbolDialogSUBSET_0x0600", "Arabic");
    add(resource_list, "SymbolDialogSUBSET_0x0700", "Syriac");
    add(resource_list, "SymbolDialogSUBSET_0x0780", "Thaana");
    add(resource_list, "SymbolDialogSUBSET_0x0900", "Devanagari");
    add(resource_list, "SymbolDialogSUBSET_0x0980", "Bengali");
    add(resource_list, "SymbolDialogSUBSET_0x0A00", "Gurmukhi");
    add(resource_list, "SymbolDialogSUBSET_0x0A80", "Gujarati");
    add(resource_list, "SymbolDialogSUBSET_0x0B00", "Oriya");
    add(resource_list, "SymbolDialogSUBSET_0x0B80", "Tamil");
    add(resource_list, "SymbolDialogSUBSET_0x0C00", "Telugu");
    add(resource_list, "SymbolDialogSUBSET_0x0C80", "Kannada");
    add(resource_list, "SymbolDialogSUBSET_0x0D00", "Malayalam");
    add(resource_list, "SymbolDialogSUBSET_0x0D80", "Sinhala");
    add(resource_list, "SymbolDialogSUBSET_0x0E00", "Thai");
    add(resource_list, "SymbolDialogSUBSET_0x0E80", "Lao");
    add(resource_list, "SymbolDialogSUBSET_0x0F00", "Tibetan");
    add(resource_list, "SymbolDialogSUBSET_0x1000", "Myanmar");
    // Entries run in ascending order of their hex suffix. Lookup does not depend on that order,
    // but keeping it makes a repeated or missing suffix easy to spot when editing.
    add(resource_list, "SymbolDialogSUBSET_0x10A0", "Georgian");
    add(resource_list, "SymbolDialogSUBSET_0x1100", "Hangul Jamo");
    add(resource_list, "SymbolDialogSUBSET_0x1200", "Ethiopic");
    add(resource_list, "SymbolDialogSUBSET_0x13A0", "Cherokee");
    add(resource_list, "SymbolDialogSUBSET_0x1400", "Unified Canadian Aboriginal Syllabics");
    add(resource_list, "SymbolDialogSUBSET_0x1680", "Ogham");
    add(resource_list, "SymbolDialogSUBSET_0x16A0", "Runic");
    add(resource_list, "SymbolDialogSUBSET_0x1700", "Tagalog");
    add(resource_list, "SymbolDialogSUBSET_0x1720", "Hanunoo");
    add(resource_list, "SymbolDialogSUBSET_0x1740", "Buhid");
    add(resource_list, "SymbolDialogSUBSET_0x1760", "Tagbanwa");
    add(resource_list, "SymbolDialogSUBSET_0x1780", "Khmer");
    add(resource_list, "SymbolDialogSUBSET_0x1800", "Mongolian");
    add(resource_list, "SymbolDialogSUBSET_0x1900", "Limbu");
    add(resource_list, "SymbolDialogSUBSET_0x1950", "Tai Le");
    add(resource_list, "SymbolDialogSUBSET_0x19E0", "Khmer Symbols");
    add(resource_list, "SymbolDialogSUBSET_0x1D00", "Phonetic Extensions");
    add(resource_list, "SymbolDialogSUBSET_0x1E00", "Latin Extended Additional");
    add(resource_list, "SymbolDialogSUBSET_0x1F00", "Greek Extended");
    // Suffixes with letters, such as "0x20A0" and "0x20D0", use upper-case hex digits like all the
    // others, and any key built to look them up must do the same.
    add(resource_list, "SymbolDialogSUBSET_0x2000", "General Punctuation");
    add(resource_list, "SymbolDialogSUBSET_0x2070", "Superscripts and Subscripts");
    add(resource_list, "SymbolDialogSUBSET_0x20A0", "Currency Symbols");
    add(resource_list, "SymbolDialogSUBSET_0x20D0", "Combining Diacritical Marks for Symbols");
    add(resource_list, "SymbolDialogSUBSET_0x2100", "Letterlike Symbols");
    add(resource_list, "SymbolDialogSUBSET_0x2150", "Number Forms");
    add(resource_list, "SymbolDialogSUBSET_0x2190", "Arrows");
    add(resource_list, "SymbolDialogSUBSET_0x2200", "Mathematical Operators");
    add(resource_list, "SymbolDialogSUBSET_0x2300", "Miscellaneous Technical");
    add(resource_list, "SymbolDialogSUBSET_0x2400", "Control Pictures");
    add(resource_list, "SymbolDialogSUBSET_0x2440", "Optical Character Recognition");
    add(resource_list, "SymbolDialogSUBSET_0x2460", "Enclosed Alphanumerics");
    add(resource_list, "SymbolDialogSUBSET_0x2500", "Box Drawing");
    add(resource_list, "SymbolDialogSUBSET_0x2580", "Block Elements");
    add(resource_list, "SymbolDialogSUBSET_0x25A0", "Geometric Shapes");
    add(resource_list, "SymbolDialogSUBSET_0x2600", "Miscellaneous Symbols");
    add(resource_list, "SymbolDialogSUBSET_0x2700", "Dingbats");
    add(resource_list, "SymbolDialogSUBSET_0x27C0", "Miscellaneous Mathematical Symbols-A");
    add(resource_list, "SymbolDialogSUBSET_0x27F0", "Supplemental Arrows-A");
    add(resource_list, "SymbolDialogSUBSET_0x2800", "Braille Patterns");
    add(resource_list, "SymbolDialogSUBSET_0x2900", "Supplemental Arrows-B");
    add(resource_list, "SymbolDialogSUBSET_0x2980", "Miscellaneous Mathematical Symbols-B");
    add(resource_list, "SymbolDialogSUBSET_0x2A00", "Supplemental Mathematical Operators");
    add(resource_list, "SymbolDialogSUBSET_0x2B00", "Miscellaneous Symbols and Arrows");
    add(resource_list, "SymbolDialogSUBSET_0x2E80", "CJK Radicals Supplement");
    add(resource_list, "SymbolDialogSUBSET_0x2F00", "Kangxi Radicals");
    add(resource_list, "SymbolDialogSUBSET_0x2FF0", "Ideographic Description Characters");
    add(resource_list, "SymbolDialogSUBSET_0x3000", "CJK Symbols and Punctuation");
    add(resource_list, "SymbolDialogSUBSET_0x3040", "Hiragana");
    add(resource_list, "SymbolDialogSUBSET_0x30A0", "Katakana");
    add(resource_list, "SymbolDialogSUBSET_0x3100", "Bopomofo");
    add(resource_list, "SymbolDialogSUBSET_0x3130", "Hangul Compatibility Jamo");
    add(resource_list, "SymbolDialogSUBSET_0x3190", "Kanbun");
    add(resource_list, "SymbolDialogSUBSET_0x31A0", "Bopomofo Extended");
    add(resource_list, "SymbolDialogSUBSET_0x31F0", "Katakana Phonetic Extensions");
    add(resource_list, "SymbolDialogSUBSET_0x3200", "Enclosed CJK Letters and Months");
    add(resource_list, "SymbolDialogSUBSET_0x3300", "CJK Compatibility");
    add(resource_list, "SymbolDialogSUBSET_0x3400", "CJK Unified Ideographs Extension A");
    add(resource_list, "SymbolDialogSUBSET_0x4DC0", "Yijing Hexagram Symbols");
    add(resource_list, "SymbolDialogSUBSET_0x4E00", "CJK Unified Ideographs");
    add(resource_list, "SymbolDialogSUBSET_0xA000", "Yi Syllables");
    add(resource_list, "SymbolDialogSUBSET_0xA490", "Yi Radicals");
    add(resource_list, "SymbolDialogSUBSET_0xAC00", "Hangul Syllables");
    // These entries follow the same prefix-plus-hex pattern as the rest and add nothing special to
    // the lookup.
    add(resource_list, "SymbolDialogSUBSET_0xD800", "High Surrogates");
    add(resource_list, "SymbolDialogSUBSET_0xDB80", "High Private Use Surrogates");
    add(resource_list, "SymbolDialogSUBSET_0xDC00", "Low Surrogates");
    add(resource_list, "SymbolDialogSUBSET_0xE000", "Private Use");
    add(resource_list, "SymbolDialogSUBSET_0xF900", "CJK Compatibility Ideographs");
    add(resource_list, "SymbolDialogSUBSET_0xFB00", "Alphabetic Presentation Forms");
    add(resource_list, "SymbolDialogSUBSET_0xFB50", "Arabic Presentation Forms-A");
    add(resource_list, "SymbolDialogSUBSET_0xFE00", "Variation Selectors");
    add(resource_list, "SymbolDialogSUBSET_0xFE20", "Combining Half Marks");
    add(resource_list, "SymbolDialogSUBSET_0xFE30", "CJK Compatibility Forms");
    add(resource_list, "SymbolDialogSUBSET_0xFE50", "Small Form Variants");
    add(resource_list, "SymbolDialogSUBSET_0xFE70", "Arabic Presentation Forms-B");
    add(resource_list, "SymbolDialogSUBSET_0xFF00", "Halfwidth and Fullwidth Forms");
    add(resource_list, "SymbolDialogSUBSET_0xFFF0", "Specials");
	
	 	// Resources for ErrorsDialog
	 	add(resource_list, "ErrorsDialogac_NEXT_label", "&Next");
		// Each ErrorsDialog action stores its text under an "ac_" base plus "_label".
		// ErrorsDialogStrings keeps both the bases, such as AC_PREVIOUS, and the full *_LABEL
		// keys.
		add(resource_list, "ErrorsDialogac_PREVIOUS_label", "&Previous");
		add(resource_list, "ErrorsDialogac_CLOSE_label", "&Close");
		add(resource_list, "ErrorsDialogSHOW_NO_MORE", "&Do not show subsequent errors");
		// {0} takes the offending command. "print.lst" is part of the fixed text, not a
		// placeholder.
		add(resource_list, "ErrorsDialogINVALID_COMMAND", "Invalid command found in print.lst: {0}");
		add(resource_list, "ErrorsDialogBARCODE_ERROR", "Error creating barcode: {0}");
		// The letter F sits directly before the placeholder, so passing 3 gives "Font F3 is not
		// defined.".
		add(resource_list, "ErrorsDialogUNDEFINED_FONT", "Font F{0} is not defined.");
		// There are two captions, one for errors while previewing and one for errors while
		// reading. The key chosen decides which one the dialog shows.
		add(resource_list, "ErrorsDialogCAPTION_PREVIEW", "Formatting errors");
		add(resource_list, "ErrorsDialogCAPTION_EDITOR", "Errors reading document");
		// {0} takes the error count, so 5 gives "Current page has 5 errors". ERRORS_FOUND below
		// uses its placeholder the same way.
		add(resource_list, "ErrorsDialogERRORS_ON_PAGE", "Current page has {0} errors");
		add(resource_list, "ErrorsDialogERRORS_FOUND", "Encountered {0} error(s) when reading the document");
		add(resource_list, "ErrorsDialogFORMATTING_ERRORS", "Formatting the document produced errors");
		// "stop.gif" is also the MessageDialog error icon, but this is a separate key (ERROR_ICON
		// in ErrorsDialogStrings).
		add(resource_list, "ErrorsDialogERROR_icon", "stop.gif");
	 			
		// SaveAsDialog
		add(resource_list, "SaveAsDialogTITLE", "Save as");
		// TITLE and TITLE_OPEN share the SaveAsDialog prefix, so one dialog can show either title
		// depending on which key is looked up.
		add(resource_list, "SaveAsDialogTITLE_OPEN", "Open document");
		add(resource_list, "SaveAsDialogDOCUMENT_LABEL", "&Document");
		// {0} takes the document name, so Letter gives: Document "Letter" already exists. Do you
		// wish to overwrite it?
		add(resource_list, "SaveAsDialogCONFIRM_OVERWRITE", "Document \"{0}\" already exists. Do you wish to overwrite it?");
		add(resource_list, "SaveAsDialogREAD_ONLY_CAPTION", "&Read only");
		add(resource_list, "SaveAsDialogFOR_ALL_CAPTION", "&Use original name for all documents");
			
		// ImportDialogStrings holds these four keys: one caption and three choices for naming
		// several imported files.
		add(resource_list, "ImportDialogMULTIPLE_FILES_CAPTION", "Multiple files");
		add(resource_list, "ImportDialogMULTIPLE_FILES_ASK", "Ask for each document");
		add(resource_list, "ImportDialogMULTIPLE_FILES_FILENAME", "Use file name");
		add(resource_list, "ImportDialogMULTIPLE_FILES_SAME", "Use same name for all");
			
		// TableDialogStrings declares no constants, so the "TableDialog..." keys exist only as the
		// literals in this block.
		add(resource_list, "TableDialogCAPTION", "Insert table");
		add(resource_list, "TableDialogROW_CNT_LABEL", "Row count");
		add(resource_list, "TableDialogCOLUMN_CNT_LABEL", "Column count");
		add(resource_list, "TableDialogOK_BUTTON", "OK");
		add(resource_list, "TableDialogCANCEL_BUTTON", "Cancel");
	 	
		// Each CuaInfoDialog key has a constant in CuaInfoDialogStrings, from CUA_CAPTION to
		// CUA_NAME_PF24.
		add(resource_list, "CuaInfoDialogCUA_CAPTION", "CUA Info");
	 	add(resource_list, "CuaInfoDialogCOLUMN_HDR_NAME", "Option");
	 	add(resource_list, "CuaInfoDialogCOLUMN_HDR_LABEL", "Text");
	 	add(resource_list, "CuaInfoDialogCOLUMN_HDR_EXTRA_PARAM", "Dokument");
	 	add(resource_list, "CuaInfoDialogCOLUMN_HDR_MTEXT_COMMAND", "M/Text command");
	 	add(resource_list, "CuaInfoDialogCOLUMN_HDR_VISIBLE", "Visible");
	 	add(resource_list, "CuaInfoDialogCLOSE_BTN_TEXT", "Close");

	 	// PF01 to PF12 name F1 to F12 directly. From PF13 on, the label is Shift plus the key
	 	// twelve lower, so PF17 gives "PF17 (Shift + F5)".
	 	add(resource_list, "CuaInfoDialogCUA_NAME_PF01", "PF01 (F1)");
	 	add(resource_list, "CuaInfoDialogCUA_NAME_PF02", "PF02 (F2)");
	 	add(resource_list, "CuaInfoDialogCUA_NAME_PF03", "PF03 (F3)");
	 	add(resource_list, "CuaInfoDialogCUA_NAME_PF04", "PF04 (F4)");
	 	add(resource_list, "CuaInfoDialogCUA_NAME_PF05", "PF05 (F5)");
	 	add(resource_list, "CuaInfoDialogCUA_NAME_PF06", "PF06 (F6)");
	 	add(resource_list, "CuaInfoDialogCUA_NAME_PF07", "PF07 (F7)");
	 	add(resource_list, "CuaInfoDialogCUA_NAME_PF08", "PF08 (F8)");
	 	add(resource_list, "CuaInfoDialogCUA_NAME_PF09", "PF09 (F9)");
	 	add(resource_list, "CuaInfoDialogCUA_NAME_PF10", "PF10 (F10)");
	 	add(resource_list, "CuaInfoDialogCUA_NAME_PF11", "PF11 (F11)");
	 	add(resource_list, "CuaInfoDialogCUA_NAME_PF12", "PF12 (F12)");
	 	// This is the first Shift entry: 13 - 12 = 1, so PF13 is labelled Shift + F1.
	 	add(resource_list, "CuaInfoDialogCUA_NAME_PF13", "PF13 (Shift + F1)");
	 	add(resource_list, "CuaInfoDialogCUA_NAME_PF14", "PF14 (Shift + F2)");
	 	add(resource_list, "CuaInfoDialogCUA_NAME_PF15", "PF15 (Shift + F3)");
	 	add(resource_list, "CuaInfoDialogCUA_NAME_PF16", "PF16 (Shift + F4)");
	 	add(resource_list, "CuaInfoDialogCUA_NAME_PF17", "PF17 (Shift + F5)");
	 	add(resource_list, "CuaInfoDialogCUA_NAME_PF18", "PF18 (Shift + F6)");
	 	add(resource_list, "CuaInfoDialogCUA_NAME_PF19", "PF19 (Shift + F7)");
	 	add(resource_list, "CuaInfoDialogCUA_NAME_PF20", "PF20 (Shift + F8)");
	 	add(resource_list, "CuaInfoDialogCUA_NAME_PF21", "PF21 (Shift + F9)");
	 	add(resource_list, "CuaInfoDialogCUA_NAME_PF22", "PF22 (Shift + F10)");
	 	add(resource_list, "CuaInfoDialogCUA_NAME_PF23", "PF23 (Shift + F11)");
	 	// This is the last entry: 24 - 12 = 12, so PF24 is labelled Shift + F12.
	 	add(resource_list, "CuaInfoDialogCUA_NAME_PF24", "PF24 (Shift + F12)");
		
		// select application dialog
		add(resource_list, "SelectApplicationDialogCAPTION", "Select application");
		add(resource_list, "SelectApplicationDialogTEXT", "Please select an application");	  
		
		// select file format dialog
		add(resource_list, "FileFormatDialogTITLE", "Choose import file format");
		add(resource_list, "FileFormatDialogOK_BUTTON", "OK");
		add(resource_list, "FileFormatDialogCANCEL_BUTTON", "Cancel");
		add(resource_list, "FileFormatDialogFILE_FORMAT_CAPTION", "File format");
		add(resource_list, "FileFormatDialogFORMAT_LABEL", "");
		// FORMAT_LABEL1, 7, 9 and 8 are found only by these exact numbered suffixes. They are
		// added in the order 1, 7, 9, 8, which has no effect on lookup.
		add(resource_list, "FileFormatDialogFORMAT_LABEL1", "M/Text encoding");		
		add(resource_list, "FileFormatDialogFORMAT_LABEL7", "System encoding");
        add(resource_list, "FileFormatDialogFORMAT_LABEL9", "UTF-8 encoding");
		add(resource_list, "FileFormatDialogFORMAT_LABEL8", "UTF-16 encoding");
        
        // ChangeUserPasswordDialogStrings has one constant for each of these five keys.
        add(resource_list, "ChangeUserPasswordDialogCHANGE_PASSWORD_CAPTION", "Change user password");
        add(resource_list, "ChangeUserPasswordDialogOLD_PASSWD_LABEL", "Old password");
        add(resource_list, "ChangeUserPasswordDialogNEW_PASSWD_LABEL", "New password");
        add(resource_list, "ChangeUserPasswordDialogCONFIRM_PASSWD_LABEL", "Confirm password");
        add(resource_list, "ChangeUserPasswordDialogSHOW_PASSWD_LABEL", "Show password");
        
        // Each navigation action has up to four keys, "_label", "_icon", "_hint" and "_shortcut".
        // PREV_PAGE has all four, while the zoom actions below have no "_shortcut".
        add(resource_list, "AttachmentDialogPREV_PAGE_label", "Previous");
        add(resource_list, "AttachmentDialogPREV_PAGE_icon", "prevpage.gif");
        add(resource_list, "AttachmentDialogPREV_PAGE_hint", "Previous Page (Page Up)");
        // The shortcut is stored as the text "PAGE_UP". The FIRST_PAGE and LAST_PAGE shortcuts add
        // the word "control" before the key name.
        add(resource_list, "AttachmentDialogPREV_PAGE_shortcut", "PAGE_UP");
        add(resource_list, "AttachmentDialogNEXT_PAGE_label", "Next");
        add(resource_list, "AttachmentDialogNEXT_PAGE_icon", "nextpage.gif");
        add(resource_list, "AttachmentDialogNEXT_PAGE_hint", "Next Page (Page Down)");
        add(resource_list, "AttachmentDialogNEXT_PAGE_shortcut", "PAGE_DOWN");
        add(resource_list, "AttachmentDialogFIRST_PAGE_label", "First");
        add(resource_list, "AttachmentDialogFIRST_PAGE_icon", "firstpage.gif");
        add(resource_list, "AttachmentDialogFIRST_PAGE_hint", "First Page (Ctrl + Page Up)");
        add(resource_list, "AttachmentDialogFIRST_PAGE_shortcut", "control PAGE_UP");
        add(resource_list, "AttachmentDialogLAST_PAGE_label", "Last");
        add(resource_list, "AttachmentDialogLAST_PAGE_icon", "lastpage.gif");
        add(resource_list, "AttachmentDialogLAST_PAGE_hint", "Last Page (Ctrl + Page Down)");
        add(resource_list, "AttachmentDialogLAST_PAGE_shortcut", "control PAGE_DOWN");
        // Each of the four zoom actions has a label, an icon and a hint. For the fit actions the
        // label and hint texts are identical but stored under separate keys.
        add(resource_list, "AttachmentDialogZOOM_FIT_PAGE_label", "Fit Page");
        add(resource_list, "AttachmentDialogZOOM_FIT_PAGE_icon", "zoomfit.gif");
        add(resource_list, "AttachmentDialogZOOM_FIT_PAGE_hint", "Fit Page");
        add(resource_list, "AttachmentDialogZOOM_FIT_WIDTH_label", "Fit Page Width");
        add(resource_list, "AttachmentDialogZOOM_FIT_WIDTH_icon", "zoomwidth.gif");
        add(resource_list, "AttachmentDialogZOOM_FIT_WIDTH_hint", "Fit Page Width");
        add(resource_list, "AttachmentDialogZOOM_FIT_HEIGHT_label", "Fit Page Height");
        add(resource_list, "AttachmentDialogZOOM_FIT_HEIGHT_icon", "zoomheight.gif");
        add(resource_list, "AttachmentDialogZOOM_FIT_HEIGHT_hint", "Fit Page Height");
        add(resource_list, "AttachmentDialogZOOM_FULL_SIZE_label", "Original Size");
        add(resource_list, "AttachmentDialogZOOM_FULL_SIZE_icon", "zoom100.gif");
        add(resource_list, "AttachmentDialogZOOM_FULL_SIZE_hint", "Show Original Size");
        // The '&' marks the "P" of "Print". TOGGLE_PAGE_LABEL is the only page action here without
        // an icon.
        add(resource_list, "AttachmentDialogTOGGLE_PAGE_label", "&Print this Page");
        add(resource_list, "AttachmentDialogADD_RANGE_label", "Add");
        // ADD_RANGE and ADD_CURRENT both name "addbigger.gif", and the two remove actions both
        // name "removebigger.gif". They are separate keys, so either can change alone.
        add(resource_list, "AttachmentDialogADD_RANGE_icon", "addbigger.gif");
        add(resource_list, "AttachmentDialogREMOVE_RANGE_label", "Remove");
        add(resource_list, "AttachmentDialogREMOVE_RANGE_icon", "removebigger.gif");
        add(resource_list, "AttachmentDialogADD_CURRENT_label", "Add Current Page");
        add(resource_list, "AttachmentDialogADD_CURRENT_icon", "addbigger.gif");
        add(resource_list, "AttachmentDialogADD_CURRENT_hint", "Add Current Page");
        add(resource_list, "AttachmentDialogREMOVE_CURRENT_label", "Remove Current Page");
        add(resource_list, "AttachmentDialogREMOVE_CURRENT_icon", "removebigger.gif");
        add(resource_list, "AttachmentDialogREMOVE_CURRENT_hint", "Remove Current Page");
        // The four bulk labels (add all, add remaining, remove all, remove remaining) have only
        // "_label" keys and no icons or hints.
        add(resource_list, "AttachmentDialogADD_ALL_label", "Add All Pages");
        add(resource_list, "AttachmentDialogADD_REMAINING_label", "Add This and All Remaining");
        add(resource_list, "AttachmentDialogREMOVE_ALL_label", "Remove All Pages");
        add(resource_list, "AttachmentDialogREMOVE_REMAINING_label", "Remove This and All Remaining");
        add(resource_list, "AttachmentDialogRANGES_LABEL", "P&ages to print");   
        // {0} takes the page number, so 3 gives "Page 3". CURRENT_PAGE_LABEL holds the key.
        add(resource_list, "AttachmentDialogCURRENT_PAGE_LABEL", "Page {0}");
        add(resource_list, "AttachmentDialogDIALOG_TITLE", "Edit Attachment");
        add(resource_list, "AttachmentDialogDIALOG_icon", "editattachment.gif");
        add(resource_list, "AttachmentDialogBROWSE_RESOURCE_label", "&Browse...");
        add(resource_list, "AttachmentDialogIMPORT_FILE_label", "&Import...");
        // The three toggle labels use "TOGGLE_" in their keys. Only the original-size toggle has a
        // '&' marker.
        add(resource_list, "AttachmentDialogTOGGLE_ORIGINAL_SIZE_label", "&Use Attachment Page Size");
        add(resource_list, "AttachmentDialogTOGGLE_HEADER_ATTACHMENT_label", "Use Header");
        add(resource_list, "AttachmentDialogTOGGLE_FOOTER_ATTACHMENT_label", "Use Footer");
        add(resource_list, "AttachmentDialogATTACHMENT_RESOURCE_DIALOG_TITLE_label", "Select attachment");
        
        // This is the only ColorDialog key, held by ColorDialogStrings.COLOR_DIALOG_TITLE.
        add(resource_list, "ColorDialogCOLOR_DIALOG_TITLE", "Select color");
	 	
        // No nested interface lists the WorkbenchColorDialog keys. These two are the last entries
        // added before the list is converted.
        add(resource_list, "WorkbenchColorDialogOK_BUTTON", "OK");
        add(resource_list, "WorkbenchColorDialogCANCEL_BUTTON", "Cancel");
        
		// toArray with a String[size][] argument fills that exact array with the String[2] pairs,
		// so n calls to add() give n rows of two strings. The raw ArrayList makes toArray's static
		// type Object[], which is why the cast is needed. mContents is assigned only after every
		// entry is in place.
		mContents = (Object[][]) resource_list.toArray(new String[resource_list.size()][]);
	 }
    /**
     * Holds full PictureDialog keys as constants so that code can name a text without retyping the
     * string. Each value is the key itself, not the display text.
     */
    public static interface PictureDialogStrings
    {
  //Accessibility
        public static final String AC_RATIO = "PictureDialogac_RATIO";
        /**
         * This is a base name only: install() adds it with "_label" appended, which gives
         * AC_PICTURE_FILE_LABEL. The base itself is not a key in the table.
         */
        public static final String AC_PICTURE_FILE = "PictureDialogac_PICTURE_FILE";

        public static final String PICTURE_CAPTION = "PictureDialogPICTURE_CAPTION";
        /**
         * This key exists in install() and names "ratio.gif". The AC_RATIO base above is extended
         * only by "_icon".
         */
        public static final String AC_RATIO_ICON = "PictureDialogac_RATIO_icon";
        public static final String AC_PICTURE_FILE_LABEL = "PictureDialogac_PICTURE_FILE_label";

        public static final String FILE_CAPTION = "PictureDialogFILE_CAPTION";
        public static final String POSITION_CAPTION = "PictureDialogPOSITION_CAPTION";
        public static final String ROTATION_CAPTION = "PictureDialogROTATION_CAPTION";
        public static final String SIZE_CAPTION = "PictureDialogSIZE_CAPTION";
        public static final String PREVIEW_CAPTION = "PictureDialogPREVIEW_CAPTION";
        public static final String POSITION_X_LBL = "PictureDialogPOSITION_X_LBL";
        public static final String POSITION_Y_LBL = "PictureDialogPOSITION_Y_LBL";

        public final static String POSITION_REL_CHK = "PictureDialogPOSITION_REL_CHK";

        public final static String SIZE_WIDTH_LBL = "PictureDialogSIZE_WIDTH_LBL";
        public final static String SIZE_HEIGHT_LBL = "PictureDialogSIZE_HEIGHT_LBL";
        public final static String ROTATION_ANGLE_LBL = "PictureDialogROTATION_ANGLE_LBL";
        public final static String SIZE_ORI_CHK = "PictureDialogSIZE_ORI_CHK";
        public final static String SIZE_RATIO_BTN = "PictureDialogSIZE_RATIO_BTN";
        /**
         * This is a second key naming the same "ratio.gif" file as AC_RATIO_ICON. The two are
         * independent entries.
         */
        public final static String SIZE_RATIO_ICO = "PictureDialogSIZE_RATIO_ICO";
        public final static String OK_BTN_TEXT = "PictureDialogOK_BTN_TEXT";
        public final static String CANCEL_BTN_TEXT = "PictureDialogCANCEL_BTN_TEXT";
        public final static String NO_PICTURE_TEXT = "PictureDialogNO_PICTURE_TEXT";
        public final static String IMAGE_FILES_CAPTION = "PictureDialogIMAGE_FILES_CAPTION";
        public final static String ALL_FILES_CAPTION = "PictureDialogALL_FILES_CAPTION";

        /**
         * The five MISSING_* constants match the prompts for the X, Y, width, height and rotation
         * inputs, one key each.
         */
        public final static String MISSING_X_POSITION = "PictureDialogMISSING_X_POSITION";
        public final static String MISSING_Y_POSITION = "PictureDialogMISSING_Y_POSITION";
        public final static String MISSING_WIDTH = "PictureDialogMISSING_WIDTH";
        public final static String MISSING_HEIGHT = "PictureDialogMISSING_HEIGHT";
        public final static String MISSING_ROTATION = "PictureDialogMISSING_ROTATION";

        public final static String WRAP_BEHIND_BTN = "PictureDialogWRAP_BEHIND_BTN";
        public final static String WRAP_BETWEEN_BTN = "PictureDialogWRAP_BETWEEN_BTN";
        public final static String WRAP_PANEL_TITLE = "PictureDialogWRAP_PANEL_TITLE";

        public final static String GAP_CAPTION = "PictureDialogGAP_CAPTION";
        public final static String GAP_AFTER_CAPTION = "PictureDialogGAP_AFTER_CAPTION";

        /**
         * These constants share their suffixes with ParagraphDialogStrings' gap constants but hold
         * keys with the PictureDialog prefix, so their values differ.
         */
        public final static String GAP_BEFORE_RESOLUTION_CAPTION = "PictureDialogGAP_BEFORE_RESOLUTION_CAPTION";
        public final static String GAP_AFTER_RESOLUTION_CAPTION = "PictureDialogGAP_AFTER_RESOLUTION_CAPTION";
        public final static String GAP_RESOLUTION_OVERWRITE_NAME = "PictureDialogGAP_RESOLUTION_OVERWRITE_NAME";
        public final static String GAP_RESOLUTION_COMBINE_NAME = "PictureDialogGAP_RESOLUTION_COMBINE_NAME";
        public final static String GAP_MIN_PAGE_TOP = "PictureDialogGAP_MIN_PAGE_TOP";

        public final static String OPTIONS_PANEL_CAPTION = "PictureDialogOPTIONS_PANEL_CAPTION";
        public final static String BORDER_BTN = "PictureDialogBORDER_BTN";
        public final static String HIDDEN_BTN = "PictureDialogHIDDEN_BTN";

        public final static String PROTECTION_PANEL_CAPTION = "PictureDialogPROTECTION_PANEL_CAPTION";
        public final static String KEEP_WITH_NEXT_BTN = "PictureDialogKEEP_WITH_NEXT_BTN";
        public final static String KEEP_WITH_PREVIOUS_BTN = "PictureDialogKEEP_WITH_PREVIOUS_BTN";
        public final static String PREV_WIDOWS_CAPTION = "PictureDialogPREV_WIDOWS_CAPTION";

        public final static String PAGE_BREAK_PANEL_TITLE = "PictureDialogPAGE_BREAK_PANEL_TITLE";
        public final static String BREAK_BEFORE_BTN = "PictureDialogBREAK_BEFORE_BTN";
        public final static String BREAK_AFTER_BTN = "PictureDialogBREAK_AFTER_BTN";
        public final static String MINIMUM_SPACE_CAPTION = "PictureDialogMINIMUM_SPACE_CAPTION";

        /**
         * These five constants match the keys added at the end of the PictureDialog block in
         * install().
         */
        public final static String MAIN_TAB_CAPTION = "PictureDialogMAIN_TAB_CAPTION";
        public final static String TEXT_FLOW_TAB_CAPTION = "PictureDialogTEXT_FLOW_TAB_CAPTION";
        public final static String DESCRIPTION_CAPTION = "PictureDialogDESCRIPTION_CAPTION";
        public final static String LINK_CAPTION = "PictureDialogLINK_CAPTION";
        public final static String BASELINE_SHIFT = "PictureDialogBASELINE_SHIFT";
    }

    /**
     * Holds the key constants for the paragraph dialog. Each *_LABEL constant equals the matching
     * AC_* base plus "_label"; for example AC_ADDTABS + "_label" gives AC_ADDTABS_LABEL.
     */
    public static interface ParagraphDialogStrings
    {
  //Accessibility
        public static final String AC_PARAGRAPH_OK = "ParagraphDialogac_PARAGRAPH_OK";
        public static final String AC_PARAGRAPH_CANCEL = "ParagraphDialogac_PARAGRAPH_CANCEL";
        /**
         * This is a base name. Only AC_ADDTABS_LABEL, which is this base plus "_label", is a key
         * added by install().
         */
        public static final String AC_ADDTABS = "ParagraphDialogac_ADDTABS";
        public static final String AC_SETTABS = "ParagraphDialogac_SETTABS";
        public static final String AC_REMOVETABS = "ParagraphDialogac_REMOVETABS";
        public static final String AC_REMOVEALLTABS = "ParagraphDialogac_REMOVEALLTABS";
        public static final String AC_SETBOX = "ParagraphDialogac_SETBOX";
        public static final String AC_REMOVEBOX = "ParagraphDialogac_REMOVEBOX";
        public static final String AC_REMOVEALLBOX = "ParagraphDialogac_REMOVEALLBOX";

        /**
         * These nine *_LABEL constants are the keys that install() actually adds for the paragraph
         * actions.
         */
        public static final String AC_PARAGRAPH_OK_LABEL = "ParagraphDialogac_PARAGRAPH_OK_label";
        public static final String AC_PARAGRAPH_CANCEL_LABEL = "ParagraphDialogac_PARAGRAPH_CANCEL_label";
        public static final String AC_ADDTABS_LABEL = "ParagraphDialogac_ADDTABS_label";
        public static final String AC_SETTABS_LABEL = "ParagraphDialogac_SETTABS_label";
        public static final String AC_REMOVETABS_LABEL = "ParagraphDialogac_REMOVETABS_label";
        public static final String AC_REMOVEALLTABS_LABEL = "ParagraphDialogac_REMOVEALLTABS_label";
        public static final String AC_SETBOX_LABEL = "ParagraphDialogac_SETBOX_label";
        public static final String AC_REMOVEBOX_LABEL = "ParagraphDialogac_REMOVEBOX_label";
        public static final String AC_REMOVEALLBOX_LABEL = "ParagraphDialogac_REMOVEALLBOX_label";

        /**
         * The caption, tab title and panel title constants below each match one key of the
         * ParagraphDialog block.
         */
        public static final String PARAGRAPH_CAPTION = "ParagraphDialogPARAGRAPH_CAPTION";
        public static final String INDENTS_TAB_TITLE = "ParagraphDialogINDENTS_TAB_TITLE";
        public static final String TABS_TAB_TITLE = "ParagraphDialogTABS_TAB_TITLE";
        public static final String TEXT_FLOW_TAB_TITLE = "ParagraphDialogTEXT_FLOW_TAB_TITLE";
        public static final String PROTECTION_TAB_TITLE = "ParagraphDialogPROTECTION_TAB_TITLE";
        public static final String BOX_TAB_TITLE = "ParagraphDialogBOX_TAB_TITLE";
        public static final String INDENTS_PANEL_TITLE = "ParagraphDialogINDENTS_PANEL_TITLE";
        public static final String ALIGNMENT_PANEL_TITLE = "ParagraphDialogALIGNMENT_PANEL_TITLE";
        public static final String PREVIEW_PANEL_TITLE = "ParagraphDialogPREVIEW_PANEL_TITLE";
        public static final String LINE_SPACING_PANEL_TITLE = "ParagraphDialogLINE_SPACING_PANEL_TITLE";
        public static final String TABS_POSITION_PANEL_TITLE = "ParagraphDialogTABS_POSITION_PANEL_TITLE";
        public static final String TABS_ALIGNMENT_PANEL_TITLE = "ParagraphDialogTABS_ALIGNMENT_PANEL_TITLE";
        public static final String LEFT_INDENT_CAPTION = "ParagraphDialogLEFT_INDENT_CAPTION";
        public static final String RIGHT_INDENT_CAPTION = "ParagraphDialogRIGHT_INDENT_CAPTION";
        public static final String FIRST_INDENT_CAPTION = "ParagraphDialogFIRST_INDENT_CAPTION";

        public static final String LEFT_ALIGN_RB_CAPTION = "ParagraphDialogLEFT_ALIGN_RB_CAPTION";
        public static final String RIGHT_ALIGN_RB_CAPTION = "ParagraphDialogRIGHT_ALIGN_RB_CAPTION";
        public static final String CENTER_ALIGN_RB_CAPTION = "ParagraphDialogCENTER_ALIGN_RB_CAPTION";
        public static final String JUSTIFY_ALIGN_RB_CAPTION = "ParagraphDialogJUSTIFY_ALIGN_RB_CAPTION";

        public static final String TAB_LEFT_ALIGN_RB_CAPTION = "ParagraphDialogTAB_LEFT_ALIGN_RB_CAPTION";
        public static final String TAB_RIGHT_ALIGN_RB_CAPTION = "ParagraphDialogTAB_RIGHT_ALIGN_RB_CAPTION";
        public static final String TAB_CENTER_ALIGN_RB_CAPTION = "ParagraphDialogTAB_CENTER_ALIGN_RB_CAPTION";
        public static final String TAB_DECIMAL_ALIGN_RB_CAPTION = "ParagraphDialogTAB_DECIMAL_ALIGN_RB_CAPTION";

        public static final String TAB_DEFAULT_UNDERLINE_CAPTION = "ParagraphDialogTAB_DEFAULT_UNDERLINE_CAPTION";
        public static final String TAB_NO_UNDERLINE_CAPTION = "ParagraphDialogTAB_NO_UNDERLINE_CAPTION";
        public static final String TAB_LINE_UNDERLINE_CAPTION = "ParagraphDialogTAB_LINE_UNDERLINE_CAPTION";
        public static final String TAB_DOUBLE_UNDERLINE_CAPTION = "ParagraphDialogTAB_DOUBLE_UNDERLINE_CAPTION";
        public static final String TAB_DOTS_UNDERLINE_CAPTION = "ParagraphDialogTAB_DOTS_UNDERLINE_CAPTION";

        public static final String TABS_UNDERLINE_PANEL_TITLE = "ParagraphDialogTABS_UNDERLINE_PANEL_TITLE";

        public static final String TAB_STARS_LEFT_UNDERLINE_CAPTION = "ParagraphDialogTAB_STARS_LEFT_UNDERLINE_CAPTION";
        public static final String TAB_STARS_RIGHT_UNDERLINE_CAPTION = "ParagraphDialogTAB_STARS_RIGHT_UNDERLINE_CAPTION";

        /**
         * The two message constants name the two validation texts, and neither value contains a
         * placeholder.
         */
        public static final String MESSAGE_INVALID_TABULATOR_POSITION = "ParagraphDialogMESSAGE_INVALID_TABULATOR_POSITION";
        public static final String MESSAGE_INVALID_BOX_START_POSITION = "ParagraphDialogMESSAGE_INVALID_BOX_START_POSITION";

        /**
         * Each hyphenation language has its own constant. A new language needs one here and one
         * key in install().
         */
        public static final String HYPHENATION_PANEL_TITLE = "ParagraphDialogHYPHENATION_PANEL_TITLE";
        public static final String HYPHENATION_NONE = "ParagraphDialogHYPHENATION_NONE";
        public static final String HYPHENATION_GERMAN = "ParagraphDialogHYPHENATION_GERMAN";
        public static final String HYPHENATION_ENGLISH = "ParagraphDialogHYPHENATION_ENGLISH";
        public static final String HYPHENATION_CZECH = "ParagraphDialogHYPHENATION_CZECH";

        public static final String HYPHENATION_CAPTION = "ParagraphDialogHYPHENATION_CAPTION";
        public static final String SPELLCHECK_CAPTION = "ParagraphDialogSPELLCHECK_CAPTION";
        public static final String LANGUAGE_CAPTION = "ParagraphDialogLANGUAGE_CAPTION";

        public static final String BOX_PANEL_TITLE = "ParagraphDialogBOX_PANEL_TITLE";
        public static final String BOX_START_CHK_CAPTION = "ParagraphDialogBOX_START_CHK_CAPTION";
        public static final String BOX_END_CHK_CAPTION = "ParagraphDialogBOX_END_CHK_CAPTION";

        public static final String BOX_START_SET_CAPTION = "ParagraphDialogBOX_START_SET_CAPTION";
        public static final String BOX_START_REMOVE_CAPTION = "ParagraphDialogBOX_START_REMOVE_CAPTION";
        public static final String BOX_START_REMOVE_ALL_CAPTION = "ParagraphDialogBOX_START_REMOVE_ALL_CAPTION";

        public static final String BOX_PANEL_VERTICAL_TITLE = "ParagraphDialogBOX_PANEL_VERTICAL_TITLE";
        public static final String BOX_LINE_VALUE_CAPTION = "ParagraphDialogBOX_LINE_VALUE_CAPTION";

        public static final String BIND_LINES_CAPTION = "ParagraphDialogBIND_LINES_CAPTION";
        public static final String BIND_WITH_NEXT_CAPTION = "ParagraphDialogBIND_WITH_NEXT_CAPTION";
        public static final String BIND_WITH_PREV_CAPTION = "ParagraphDialogBIND_WITH_PREV_CAPTION";

        public static final String PARAGRAPH_PROTECTION_CAPTION = "ParagraphDialogPARAGRAPH_PROTECTION_CAPTION";
        public static final String PARAGRAPH_ORPHAN_CAPTION = "ParagraphDialogPARAGRAPH_ORPHAN_CAPTION";

        public static final String ORPHANS_CAPTION = "ParagraphDialogORPHANS_CAPTION";
        public static final String WIDOWS_CAPTION = "ParagraphDialogWIDOWS_CAPTION";
        public static final String PREV_WIDOWS_CAPTION = "ParagraphDialogPREV_WIDOWS_CAPTION";

        /**
         * The gap constants use the ParagraphDialog prefix, so they never clash with
         * PictureDialogStrings' constants of the same names.
         */
        public final static String GAP_CAPTION = "ParagraphDialogGAP_CAPTION";
        public final static String GAP_BEFORE_CAPTION = "ParagraphDialogGAP_BEFORE_CAPTION";
        public final static String GAP_AFTER_CAPTION = "ParagraphDialogGAP_AFTER_CAPTION";

        public final static String GAP_BEFORE_RESOLUTION_CAPTION = "ParagraphDialogGAP_BEFORE_RESOLUTION_CAPTION";
        public final static String GAP_AFTER_RESOLUTION_CAPTION = "ParagraphDialogGAP_AFTER_RESOLUTION_CAPTION";
        public final static String GAP_RESOLUTION_OVERWRITE_NAME = "ParagraphDialogGAP_RESOLUTION_OVERWRITE_NAME";
        public final static String GAP_RESOLUTION_COMBINE_NAME = "ParagraphDialogGAP_RESOLUTION_COMBINE_NAME";
        public final static String GAP_MIN_PAGE_TOP = "ParagraphDialogGAP_MIN_PAGE_TOP";

        public static final String UNDERLINE_THROUGH_TABS_CAPTION = "ParagraphDialogUNDERLINE_THROUGH_TABS_CAPTION";
        public static final String STYLE_LIST_CAPTION = "ParagraphDialogSTYLE_LIST_CAPTION";

        public static final String BLANK_CAPTION = "ParagraphDialogBLANK_CAPTION";
        public static final String REDUCE_MULTIPLE_BLANKS_CAPTION = "ParagraphDialogREDUCE_MULTIPLE_BLANKS_CAPTION";
        public static final String REMOVE_BLANKS_INFRONT_PUNCTUATION = "ParagraphDialogREMOVE_BLANKS_INFRONT_PUNCTUATION";
        public static final String CASE_CORRECTION_CAPTION = "ParagraphDialogCASE_CORRECTION_CAPTION";
        public static final String NEXT_CASE_CORRECTION_CAPTION = "ParagraphDialogNEXT_CASE_CORRECTION_CAPTION";

        /**
         * These three constants name the three case-correction choices, Lower, Upper and None.
         */
        public static final String CORRECTION_LOWER_CAPTION = "ParagraphDialogCORRECTION_LOWER_CAPTION";;
        public static final String CORRECTION_UPPER_CAPTION = "ParagraphDialogCORRECTION_UPPER_CAPTION";;
        public static final String CORRECTION_NONE_CAPTION = "ParagraphDialogCORRECTION_NONE_CAPTION";

        /**
         * There are five line-spacing type constants, one per type name added in install().
         */
        public final static String LINE_SPACING_TYPE_SINGLE = "ParagraphDialogLINE_SPACING_TYPE_SINGLE";
        public final static String LINE_SPACING_TYPE_ONE_AND_HALF = "ParagraphDialogLINE_SPACING_TYPE_ONE_AND_HALF";
        public final static String LINE_SPACING_TYPE_DOUBLE = "ParagraphDialogLINE_SPACING_TYPE_DOUBLE";
        public final static String LINE_SPACING_TYPE_FIXED = "ParagraphDialogLINE_SPACING_TYPE_FIXED";
        public final static String LINE_SPACING_TYPE_PERCENT = "ParagraphDialogLINE_SPACING_TYPE_PERCENT";
    }

    /**
     * Holds the keys for the OK/Cancel panel: two base names and the two "_label" keys that
     * install() adds.
     */
    public static interface OkCancelPanelStrings
    {
  //Accessibility
        public static final String AC_BUTTON_OK = "OkCancelPanelac_BUTTON_OK";
        public static final String AC_BUTTON_CANCEL = "OkCancelPanelac_BUTTON_CANCEL";

        /**
         * These two are the keys present in the table. Their values are "OK" and "Cancel".
         */
        public static final String AC_BUTTON_OK_LABEL = "OkCancelPanelac_BUTTON_OK_label";
        public static final String AC_BUTTON_CANCEL_LABEL = "OkCancelPanelac_BUTTON_CANCEL_label";
    }
  /**
   * Holds ModelDialog keys. AC_* constants are action bases, and the *_LABEL, *_ICON and
   * *_SHORTCUT constants are the keys install() adds by extending those bases.
   */
  public interface ModelDialogStrings 
  {
    /**
     * This is a base name. install() adds it only with "_icon", which gives AC_MOVEUP_ICON.
     */
    public static final String AC_MOVEUP                      = "ModelDialogac_MOVEUP";
    public static final String AC_MOVEDOWN                    = "ModelDialogac_MOVEDOWN";
    public static final String AC_OK                          = "ModelDialogac_OK";
    public static final String AC_CANCEL                      = "ModelDialogac_CANCEL";
    /**
     * This base has two extended keys, AC_ADD_LABEL and AC_ADD_ICON.
     */
    public static final String AC_ADD                         = "ModelDialogac_ADD";
    public static final String AC_REMOVE                      = "ModelDialogac_REMOVE";
    public static final String AC_PREVIEW                     = "ModelDialogac_PREVIEW";
    public static final String AC_ADD_TO_FAVOURITES           = "ModelDialogac_ADD_TO_FAVOURITES";
    public static final String AC_SEARCHFOLDER                = "ModelDialogac_SEARCHFOLDER";
    public static final String AC_FILTER                      = "ModelDialogac_FILTER";
    public static final String AC_SEARCH                      = "ModelDialogac_SEARCH";
    public static final String AC_SHOWREFERENCE               = "ModelDialogac_SHOWREFERENCE";
    /**
     * This base has a "_label" key and a "_shortcut" key, the latter with the value "F5".
     */
    public static final String AC_REFRESH                     = "ModelDialogac_REFRESH";
    public static final String AC_SHOWPROCEDURES              = "ModelDialogac_SHOWPROCEDURES";
    public static final String AC_TOGGLEWORDWRAP              = "ModelDialogac_TOGGLEWORDWRAP";
    public static final String AC_TOGGLESTARTFOLDER           = "ModelDialogac_TOGGLESTARTFOLDER";
                                                              
    public static final String AC_MULTIWORDSEARCH             = "ModelDialogac_MULTIWORDSEARCH";
    public static final String TITLE                          = "ModelDialogTITLE";    
    public static final String AC_MOVEUP_ICON                 = "ModelDialogac_MOVEUP_icon";
    public static final String AC_MOVEDOWN_ICON               = "ModelDialogac_MOVEDOWN_icon";
    /**
     * The sort icons have no AC_ base constant. These two are reached only through their full
     * "_icon" keys.
     */
    public static final String AC_SORTUP_ICON                 = "ModelDialogac_SORTUP_icon";
    public static final String AC_SORTDOWN_ICON               = "ModelDialogac_SORTDOWN_icon";
    public static final String AC_OK_LABEL                    = "ModelDialogac_OK_label";
    public static final String AC_CANCEL_LABEL                = "ModelDialogac_CANCEL_label";
    public static final String AC_ADD_LABEL                   = "ModelDialogac_ADD_label";
    public static final String AC_ADD_ICON                    = "ModelDialogac_ADD_icon";
    public static final String AC_REMOVE_LABEL                = "ModelDialogac_REMOVE_label";
    public static final String AC_REMOVE_ICON                 = "ModelDialogac_REMOVE_icon";
    public static final String AC_PREVIEW_LABEL               = "ModelDialogac_PREVIEW_label";
    public static final String AC_ADD_TO_FAVOURITES_LABEL     = "ModelDialogac_ADD_TO_FAVOURITES_label";
    public static final String AC_SEARCHFOLDER_LABEL          = "ModelDialogac_SEARCHFOLDER_label";
    public static final String AC_FILTER_LABEL                = "ModelDialogac_FILTER_label";
    public static final String AC_SEARCH_LABEL                = "ModelDialogac_SEARCH_label";
    public static final String AC_SHOWREFERENCE_LABEL         = "ModelDialogac_SHOWREFERENCE_label";
    public static final String AC_SHOWPROCEDURES_LABEL        = "ModelDialogac_SHOWPROCEDURES_label";
    public static final String AC_REFRESH_LABEL               = "ModelDialogac_REFRESH_label";
    public static final String AC_REFRESH_SHORTCUT            = "ModelDialogac_REFRESH_shortcut";
    public static final String AC_TOGGLEWORDWRAP_LABEL        = "ModelDialogac_TOGGLEWORDWRAP_label";
    public static final String AC_TOGGLESTARTFOLDER_LABEL     = "ModelDialogac_TOGGLESTARTFOLDER_label";
    public static final String SELECTION_LABEL                = "ModelDialogSELECTION_label";
    public static final String MODEL_BOX_LABEL                = "ModelDialogMODEL_BOX_label";
    public static final String SEARCH_BOX_LABEL               = "ModelDialogSEARCH_BOX_label";
    public static final String AVAILABLE_MODELS_LABEL         = "ModelDialogAVAILABLE_MODELS_label";
    public static final String NAME_COLUMN_LABEL              = "ModelDialogNAME_COLUMN_label";
    public static final String PATH_COLUMN_LABEL              = "ModelDialogPATH_COLUMN_label";
    public static final String DESCRIPTION_COLUMN_LABEL       = "ModelDialogDESCRIPTION_COLUMN_label";
    public static final String AC_MULTIWORDSEARCH_LABEL       = "ModelDialogac_MULTIWORDSEARCH_label";
    /**
     * These three constants name the choice texts of the multiple word search. The label itself is
     * AC_MULTIWORDSEARCH_LABEL.
     */
    public static final String MULTIWORDSEARCHVALUE_PHRASE    = "ModelDialogMULTIWORDSEARCHVALUE_PHRASE";
    public static final String MULTIWORDSEARCHVALUE_CONTAINS_ONE = "ModelDialogMULTIWORDSEARCHVALUE_CONTAINS_ONE";
    public static final String MULTIWORDSEARCHVALUE_CONTAINS_ALL = "ModelDialogMULTIWORDSEARCHVALUE_CONTAINS_ALL";
  }

  /**
   * Holds MessageDialog keys for buttons, captions and icons, one constant per key added in
   * install().
   */
  public interface MessageDialogStrings 
  {
    public static final String OK_BUTTON                      = "MessageDialogOK_BUTTON";
    public static final String CANCEL_BUTTON                  = "MessageDialogCANCEL_BUTTON";
    public static final String YES_BUTTON                     = "MessageDialogYES_BUTTON";
    public static final String YESALL_BUTTON                  = "MessageDialogYESALL_BUTTON";
    public static final String ABORT_BUTTON                   = "MessageDialogABORT_BUTTON";
    public static final String RETRY_BUTTON                   = "MessageDialogRETRY_BUTTON";
    public static final String IGNORE_BUTTON                  = "MessageDialogIGNORE_BUTTON";
    public static final String NO_BUTTON                      = "MessageDialogNO_BUTTON";
    public static final String FORALL_BUTTON                  = "MessageDialogFORALL_BUTTON";
    public static final String QUESTION_CAPTION               = "MessageDialogQUESTION_CAPTION";
    public static final String INFO_CAPTION                   = "MessageDialogINFO_CAPTION";
    public static final String WARNING_CAPTION                = "MessageDialogWARNING_CAPTION";
    public static final String ERROR_CAPTION                  = "MessageDialogERROR_CAPTION";
    public static final String MESSAGE_CAPTION                = "MessageDialogMESSAGE_CAPTION";
    
    /**
     * The four icon constants match the four message kinds that have icons. MESSAGE_CAPTION has no
     * icon key.
     */
    public static final String ERROR_ICON                     = "MessageDialogERROR_ICON";
    public static final String INFO_ICON                      = "MessageDialogINFO_ICON";
    public static final String QUESTION_ICON                  = "MessageDialogQUESTION_ICON";
    public static final String WARNING_ICON                   = "MessageDialogWARNING_ICON";
  }  
    
  /**
   * Holds the ImportDialog keys: one caption and three choices.
   */
  public interface ImportDialogStrings 
  {
    public static final String MULTIPLE_FILES_CAPTION         = "ImportDialogMULTIPLE_FILES_CAPTION";
    public static final String MULTIPLE_FILES_ASK             = "ImportDialogMULTIPLE_FILES_ASK";
    public static final String MULTIPLE_FILES_FILENAME        = "ImportDialogMULTIPLE_FILES_FILENAME";
    public static final String MULTIPLE_FILES_SAME            = "ImportDialogMULTIPLE_FILES_SAME";
  }
  
  /**
   * Holds all six HyperlinkDialog keys that install() adds.
   */
  public interface HyperlinkDialogStrings 
  {
    public static final String HYPERLINK_CAPTION                = "HyperlinkDialogHYPERLINK_CAPTION";
    public static final String TEXT_LABEL                       = "HyperlinkDialogTEXT_LABEL";
    public static final String LINK_LABEL                       = "HyperlinkDialogLINK_LABEL";
    public static final String MSG_ERROR_EMPTY_DISPLAY_NAME     = "HyperlinkDialogMSG_ERROR_EMPTY_DISPLAY_NAME";
    public static final String MSG_ERROR_EMPTY_LINK             = "HyperlinkDialogMSG_ERROR_EMPTY_LINK";
    public static final String MSG_WARNING_BOOKMARK_DOESNT_EXIST = "HyperlinkDialogMSG_WARNING_BOOKMARK_DOESNT_EXIST";
  }
  
  /**
   * Holds the FontDialog keys, one constant per entry of the FontDialog block in install().
   */
  public interface FontDialogStrings 
  {
    public static final String CAPTION                                = "FontDialogCAPTION";
    public static final String FONT_LABEL                             = "FontDialogFONT_LABEL";
    public static final String FONT_STYLE                             = "FontDialogFONT_STYLE";
    public static final String REGULAR                                = "FontDialogREGULAR";
    public static final String BOLD                                   = "FontDialogBOLD";
    public static final String ITALIC                                 = "FontDialogITALIC";
    public static final String BOLD_ITALIC                            = "FontDialogBOLD_ITALIC";
    public static final String SIZE_LABEL                             = "FontDialogSIZE_LABEL";
    public static final String EFFECTS_LABEL                          = "FontDialogEFFECTS_LABEL";
    public static final String UNDERLINED_LABEL                       = "FontDialogUNDERLINED_LABEL";
    public static final String REVERSED_LABEL                         = "FontDialogREVERSED_LABEL";
    public static final String STRIKEOUT_LABEL                        = "FontDialogSTRIKEOUT_LABEL";
    public static final String SUBSCRIPT_LABEL                        = "FontDialogSUBSCRIPT_LABEL";
    public static final String SUPERSCRIPT_LABEL                      = "FontDialogSUPERSCRIPT_LABEL";
    public static final String HIDDEN_LABEL                           = "FontDialogHIDDEN_LABEL";
    public static final String DISABLE_LINEBREAKS_LABEL               = "FontDialogDISABLE_LINEBREAKS_LABEL";
    public static final String PREVIEW_LABEL                          = "FontDialogPREVIEW_LABEL";
    public static final String TEXT_SAMPLE                            = "FontDialogTEXT_SAMPLE";
    public static final String OK_BUTTON                              = "FontDialogOK_BUTTON";
    public static final String CANCEL_BUTTON                          = "FontDialogCANCEL_BUTTON";
    public static final String COLOR_LABEL                            = "FontDialogCOLOR_LABEL";
    public static final String SELECT_COLOR_LABEL                     = "FontDialogSELECT_COLOR_LABEL";
    public static final String HIGHLIGHT_COLOR_LABEL                  = "FontDialogHIGHLIGHT_COLOR_LABEL";
  }
  
  /**
   * Holds the FileFormatDialog keys, including the four numbered FORMAT_LABEL constants.
   */
  public interface FileFormatDialogStrings 
  {
    public static final String TITLE            = "FileFormatDialogTITLE";
    public static final String OK_BUTTON        = "FileFormatDialogOK_BUTTON";
    public static final String CANCEL_BUTTON    = "FileFormatDialogCANCEL_BUTTON";
    public static final String FILE_FORMAT_CAPTION = "FileFormatDialogFILE_FORMAT_CAPTION";
    public static final String FORMAT_LABEL     = "FileFormatDialogFORMAT_LABEL";
    /**
     * The digit is part of the key, so FORMAT_LABEL1 and FORMAT_LABEL7 are unrelated keys, not an
     * indexed sequence.
     */
    public static final String FORMAT_LABEL1    = "FileFormatDialogFORMAT_LABEL1";
    public static final String FORMAT_LABEL7    = "FileFormatDialogFORMAT_LABEL7";
    public static final String FORMAT_LABEL9    = "FileFormatDialogFORMAT_LABEL9";
    public static final String FORMAT_LABEL8    = "FileFormatDialogFORMAT_LABEL8";
  }
  
  /**
   * Holds the FieldDialog keys, covering tab names, list labels, button texts, SYS_ field names
   * and icons.
   */
  public interface FieldDialogStrings 
  {
    public static final String FIELDS_TAB_NAME            = "FieldDialogFIELDS_TAB_NAME";
    public static final String PROVIDERS_TAB_NAME         = "FieldDialogPROVIDERS_TAB_NAME";
    public static final String FIELD_CAPTION              = "FieldDialogFIELD_CAPTION";
    public static final String PROVIDERS_LIST_LABEL       = "FieldDialogPROVIDERS_LIST_LABEL";
    public static final String FIELDS_LIST_LABEL          = "FieldDialogFIELDS_LIST_LABEL";
    public static final String FIELDS_ALL_FIELDS_LABEL    = "FieldDialogFIELDS_ALL_FIELDS_LABEL";
    public static final String OK_BTN_TEXT                = "FieldDialogOK_BTN_TEXT";
    public static final String CANCEL_BTN_TEXT            = "FieldDialogCANCEL_BTN_TEXT";
    public static final String SYS_DOCUMENT_NAME          = "FieldDialogSYS_DOCUMENT_NAME";
    public static final String SYS_FOLDER_NAME            = "FieldDialogSYS_FOLDER_NAME";
    /**
     * The trailing digit is part of the key and picks the folder level.
     */
    public static final String SYS_FOLDER_NAME0           = "FieldDialogSYS_FOLDER_NAME0";
    public static final String SYS_FOLDER_NAME1           = "FieldDialogSYS_FOLDER_NAME1";
    public static final String SYS_LIB_SECTION            = "FieldDialogSYS_LIB_SECTION";
    public static final String SYS_LIB_GROUP              = "FieldDialogSYS_LIB_GROUP";
    public static final String SYS_LIB_NAME               = "FieldDialogSYS_LIB_NAME";
    public static final String SYS_CURRENT_DATE           = "FieldDialogSYS_CURRENT_DATE";
    public static final String SYS_CURRENT_DATE_SHORT     = "FieldDialogSYS_CURRENT_DATE_SHORT";
    public static final String SYS_PAGE_NUMBER            = "FieldDialogSYS_PAGE_NUMBER";
    public static final String SYS_PRINTER_NAME           = "FieldDialogSYS_PRINTER_NAME";
    public static final String SYS_LIB_SECTION_GROUP      = "FieldDialogSYS_LIB_SECTION_GROUP";
    public static final String SYS_TIME                   = "FieldDialogSYS_TIME";
    public static final String SYS_TIMEEXACT              = "FieldDialogSYS_TIMEEXACT";
    public static final String SYS_DUPLICATE              = "FieldDialogSYS_DUPLICATE";  
    public static final String SYS_USERNAME               = "FieldDialogSYS_USERNAME"; 
    public static final String SYS_LOGINNAME              = "FieldDialogSYS_LOGINNAME"; 
    public static final String SYS_BULLETVALUE            = "FieldDialogSYS_BULLETVALUE"; 
    public static final String SYS_PAGECOUNT              = "FieldDialogSYS_PAGECOUNT"; 
    public static final String SYS_SELECTED_PRINTER       = "FieldDialogSYS_SELECTED_PRINTER"; 
    /**
     * These three icon constants end in "_icon", lower-case, matching the keys in install().
     */
    public static final String FOLDER_OPENED_ICON         = "FieldDialogFOLDER_OPENED_icon";
    public static final String FOLDER_CLOSED_ICON         = "FieldDialogFOLDER_CLOSED_icon";
    public static final String PROVIDER_ICON              = "FieldDialogPROVIDER_icon";
  }
  
  /**
   * Holds the FavouritesDialog keys. AC_* constants are action bases that are extended by "_label"
   * or "_shortcut".
   */
  public interface FavouritesDialogStrings
  {
    /**
     * This is a base name. AC_RENAME_LABEL and AC_RENAME_SHORTCUT are the keys install() adds for
     * it.
     */
    public static final String AC_RENAME                      = "FavouritesDialogac_RENAME";
    public static final String AC_REMOVE                      = "FavouritesDialogac_REMOVE";
    public static final String AC_MOVE_UP                     = "FavouritesDialogac_MOVE_UP";
    public static final String AC_MOVE_DOWN                   = "FavouritesDialogac_MOVE_DOWN";
    public static final String AC_INSERT_CLIPBOARD            = "FavouritesDialogac_INSERT_CLIPBOARD";
    public static final String AC_NEW_FOLDER                  = "FavouritesDialogac_NEW_FOLDER";
    public static final String AC_APPLY                       = "FavouritesDialogac_APPLY";
    public static final String AC_REVERT                      = "FavouritesDialogac_REVERT";
    public static final String AC_NEW_FAVOURITE               = "FavouritesDialogac_NEW_FAVOURITE";
    public static final String FAVOURITES_FOLDER_OPENED_ICON  = "FavouritesDialogFAVOURITES_FOLDER_OPENED_icon";
    public static final String FAVOURITES_FOLDER_CLOSED_ICON  = "FavouritesDialogFAVOURITES_FOLDER_CLOSED_icon";
    public static final String FAVOURITES_ICON                = "FavouritesDialogFAVOURITES_icon";
    public static final String NEW_FAVOURITE_NAME             = "FavouritesDialogNEW_FAVOURITE_NAME";  
    public static final String NEW_FOLDER_NAME                = "FavouritesDialogNEW_FOLDER_NAME";
    public static final String AC_RENAME_LABEL                = "FavouritesDialogac_RENAME_label";
    public static final String AC_RENAME_SHORTCUT             = "FavouritesDialogac_RENAME_shortcut";
    public static final String AC_REMOVE_LABEL                = "FavouritesDialogac_REMOVE_label";
    public static final String AC_REMOVE_SHORTCUT             = "FavouritesDialogac_REMOVE_shortcut";
    public static final String AC_MOVE_UP_LABEL               = "FavouritesDialogac_MOVE_UP_label";
    public static final String AC_MOVE_UP_SHORTCUT            = "FavouritesDialogac_MOVE_UP_shortcut";
    public static final String AC_MOVE_DOWN_LABEL             = "FavouritesDialogac_MOVE_DOWN_label";
    public static final String AC_MOVE_DOWN_SHORTCUT          = "FavouritesDialogac_MOVE_DOWN_shortcut";
    public static final String AC_NEW_FOLDER_LABEL            = "FavouritesDialogac_NEW_FOLDER_label";
    public static final String AC_INSERT_CLIPBOARD_LABEL      = "FavouritesDialogac_INSERT_CLIPBOARD_label";
    public static final String AC_APPLY_LABEL                 = "FavouritesDialogac_APPLY_label";
    public static final String AC_REVERT_LABEL                = "FavouritesDialogac_REVERT_label";
    public static final String AC_NEW_FAVOURITE_LABEL         = "FavouritesDialogac_NEW_FAVOURITE_label";
    public static final String ORGANIZE_FAVOURITES_DIALOG_TITLE = "FavouritesDialogORGANIZE_FAVOURITES_DIALOG_TITLE";
    public static final String INSERT_FAVOURITE_DIALOG_TITLE  = "FavouritesDialogINSERT_FAVOURITE_DIALOG_TITLE";
    public static final String SAVE_FAVOURITE_DIALOG_TITLE    = "FavouritesDialogSAVE_FAVOURITE_DIALOG_TITLE";
    public static final String PREVIEW_LABEL                  = "FavouritesDialogPREVIEW_label";
    public static final String FAVOURITES_LABEL               = "FavouritesDialogFAVOURITES_label";
    public static final String CONFIRM_SAVE                   = "FavouritesDialogCONFIRM_SAVE";
    public static final String OK_BTN_TEXT                    = "FavouritesDialogOK_BTN_TEXT";
    public static final String CANCEL_BTN_TEXT                = "FavouritesDialogCANCEL_BTN_TEXT";
    public static final String CLOSE_BTN_TEXT                 = "FavouritesDialogCLOSE_BTN_TEXT";
    public static final String CONFIRM_DELETE_NOT_EMPTY       = "FavouritesDialogCONFIRM_DELETE_NOT_EMPTY";
    public static final String CONFIRM_DELETE_ITEM            = "FavouritesDialogCONFIRM_DELETE_ITEM";
    /**
     * This key's value has one placeholder, {0}, for the maximum count.
     */
    public static final String FAVOURITES_LIMIT_REACHED       = "FavouritesDialogFAVOURITES_LIMIT_REACHED";
    /**
     * This key's value has two placeholders, {0} for the existing name and {1} for the proposed
     * one.
     */
    public static final String FAVOURITES_CONFIRM_RENAME_FOLDER = "FavouritesDialogFAVOURITES_CONFIRM_RENAME_FOLDER";
    public static final String FAVOURITES_CONFIRM_RENAME_FAVOURITE = "FavouritesDialogFAVOURITES_CONFIRM_RENAME_FAVOURITE";
    public static final String CONFIRM_ADD_MODELS_TO_FAVOURITE = "FavouritesDialogCONFIRM_ADD_MODELS_TO_FAVOURITE";
    public static final String CONFIRM_FORCED_EXIT            = "FavouritesDialogCONFIRM_FORCED_EXIT";
    public static final String FAVOURITES_CONFIRM_OVERWRITE_FAVOURITE = "FavouritesDialogFAVOURITES_CONFIRM_OVERWRITE_FAVOURITE";
    public static final String FAVOURITES_SAVE_LOCATION       = "FavouritesDialogFAVOURITES_SAVE_LOCATION";
    public static final String FAVOURITES_ROOT_NAME           = "FavouritesDialogFAVOURITES_ROOT_NAME";
    public static final String INVALID_NAME_HINT              = "FavouritesDialogINVALID_NAME_HINT";
    public static final String ERROR_EMBEDDED_IMAGES          = "FavouritesDialogERROR_EMBEDDED_IMAGES";
  }
  
  /**
   * Holds the ErrorsDialog keys. The three AC_* bases are extended by "_label" in install().
   */
  public interface ErrorsDialogStrings
  {
    public static final String AC_NEXT            = "ErrorsDialogac_NEXT";
    public static final String AC_PREVIOUS        = "ErrorsDialogac_PREVIOUS";
    public static final String AC_CLOSE        = "ErrorsDialogac_CLOSE";
    public static final String AC_NEXT_LABEL      = "ErrorsDialogac_NEXT_label";
    public static final String AC_PREVIOUS_LABEL  = "ErrorsDialogac_PREVIOUS_label";
    public static final String AC_CLOSE_LABEL  = "ErrorsDialogac_CLOSE_label";
    public static final String SHOW_NO_MORE       = "ErrorsDialogSHOW_NO_MORE";
    /**
     * INVALID_COMMAND, BARCODE_ERROR and UNDEFINED_FONT each name a message with one {0}
     * placeholder.
     */
    public static final String INVALID_COMMAND    = "ErrorsDialogINVALID_COMMAND";
    public static final String BARCODE_ERROR      = "ErrorsDialogBARCODE_ERROR";
    public static final String UNDEFINED_FONT     = "ErrorsDialogUNDEFINED_FONT";
    public static final String CAPTION_PREVIEW    = "ErrorsDialogCAPTION_PREVIEW";
    public static final String CAPTION_EDITOR     = "ErrorsDialogCAPTION_EDITOR";
    public static final String ERRORS_ON_PAGE     = "ErrorsDialogERRORS_ON_PAGE";
    public static final String ERRORS_FOUND       = "ErrorsDialogERRORS_FOUND";
    public static final String FORMATTING_ERRORS       = "ErrorsDialogFORMATTING_ERRORS";
    /**
     * This key ends in lower-case "_icon" and names "stop.gif".
     */
    public static final String ERROR_ICON         = "ErrorsDialogERROR_icon";
  }
  
  /**
   * Holds the four DocumentVersionsDialog keys.
   */
  public interface DocumentVersionsDialogStrings
  {
    public static final String OK_BUTTON        = "DocumentVersionsDialogOK_BUTTON";
    public static final String CANCEL_BUTTON    = "DocumentVersionsDialogCANCEL_BUTTON";
    public static final String CLOSE_BUTTON        = "DocumentVersionsDialogCLOSE_BUTTON";
    public static final String DIALOG_CAPTION   = "DocumentVersionsDialogDIALOG_CAPTION";
  }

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
		 * This is a column header key in mixed case, matching "DocumentPropertiesDialogUser" in
		 * install().
		 */
		String USER = "DocumentPropertiesDialogUser"; //$NON-NLS-1$
		/**
		 * This is a column header key in mixed case, matching "DocumentPropertiesDialogTimestamp"
		 * in install().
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
		 * This is a mixed-case key whose value in install() is "State".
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
		 * Each location value key is MODELDIALOGLOCATION plus "." plus a choice name; this one
		 * gives the "Centered in Editor" text.
		 */
		String MODELDIALOGLOCATION_PARENTCENTER = "ConfigurationDialogModelDialogLocation.ParentCenter"; //$NON-NLS-1$
		
		/**
		 * This is the editor-relative choice with the value "Left from Editor".
		 */
		String MODELDIALOGLOCATION_PARENTTOPLEFT = "ConfigurationDialogModelDialogLocation.ParentTopLeft"; //$NON-NLS-1$
		
		/**
		 * This is the editor-relative choice with the value "Left-aligned to Editor".
		 */
		String MODELDIALOGLOCATION_PARENTLEFT = "ConfigurationDialogModelDialogLocation.ParentLeft"; //$NON-NLS-1$
		
		/**
		 * This is the editor-relative choice with the value "Right from Editor".
		 */
		String MODELDIALOGLOCATION_PARENTTOPRIGHT = "ConfigurationDialogModelDialogLocation.ParentTopRight"; //$NON-NLS-1$
		
		/**
		 * This is the last of the five editor-relative choices, with the value "Right-aligned to
		 * Editor".
		 */
		String MODELDIALOGLOCATION_PARENTRIGHT = "ConfigurationDialogModelDialogLocation.ParentRight"; //$NON-NLS-1$

		/**
		 * This is the first of the five screen-relative choices, with the value "Screen Top Left".
		 */
		String MODELDIALOGLOCATION_SCREENTOPLEFT = "ConfigurationDialogModelDialogLocation.ScreenTopLeft"; //$NON-NLS-1$
		
		/**
		 * This is the screen-relative choice with the value "Screen Top Right".
		 */
		String MODELDIALOGLOCATION_SCREENTOPRIGHT = "ConfigurationDialogModelDialogLocation.ScreenTopRight"; //$NON-NLS-1$

		/**
		 * This is the screen-relative choice with the value "Screen Bottom Left".
		 */
		String MODELDIALOGLOCATION_SCREENBOTTOMLEFT = "ConfigurationDialogModelDialogLocation.ScreenBottomLeft"; //$NON-NLS-1$
		
		/**
		 * This is the screen-relative choice with the value "Screen Bottom Right".
		 */
		String MODELDIALOGLOCATION_SCREENBOTTOMRIGHT = "ConfigurationDialogModelDialogLocation.ScreenBottomRight"; //$NON-NLS-1$
		
		/**
		 * This is the last of the ten location choices, with the value "Screen Center".
		 */
		String MODELDIALOGLOCATION_SCREENCENTER = "ConfigurationDialogModelDialogLocation.ScreenCenter"; //$NON-NLS-1$
		
		/**
		 * This option key's value is "&Save options on exit".
		 */
		String SAVEOPTIONSONEXIT = "ConfigurationDialogSaveOptionsOnExit"; //$NON-NLS-1$

		/**
		 * This option key takes no choice suffix and has a plain sentence as its text.
		 */
		String PRINTWITHDIALOG = "ConfigurationDialogPrintWithDialog"; //$NON-NLS-1$
		
		/**
		 * This is the base for the four STARTUPFOLDER_* choice keys, each formed by appending "."
		 * and a lower-case name.
		 */
		String STARTUPFOLDER = "ConfigurationDialogStartupFolder"; //$NON-NLS-1$
		
		/**
		 * constants for startup folder (option STARTUPFOLDER):
		 * HOME, PREVIOUS, POSTBOX or GROUPBOX.
		 */
		String STARTUPFOLDER_HOME = "ConfigurationDialogStartupFolder.home"; //$NON-NLS-1$
		/**
		 * This is the ".previous" choice, with the value "Previous".
		 */
		String STARTUPFOLDER_PREVIOUS = "ConfigurationDialogStartupFolder.previous"; //$NON-NLS-1$
		/**
		 * This is the ".postbox" choice, with the value "Postbox".
		 */
		String STARTUPFOLDER_POSTBOX = "ConfigurationDialogStartupFolder.postbox"; //$NON-NLS-1$
		/**
		 * This is the ".groupbox" choice, with the value "Group Postbox".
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
    /**
     * Interface defining all (static) strings that are used within the about dialog.
     * 
     * @see ListResourceBundle
     */
    public static interface AboutDialogStrings
    {
        /**
         * Each AboutDialogStrings constant matches one AboutDialog key added in install().
         */
        public static final String OK_BUTTON = "AboutDialogOK_BUTTON";
        public static final String DIALOG_TITLE = "AboutDialogDIALOG_TITLE";
        /**
         * INFO1 to INFO3 name the three lines of the sentence, which are kept as separate keys.
         */
        public static final String INFO1 = "AboutDialogINFO1";
        public static final String INFO2 = "AboutDialogINFO2";
        public static final String INFO3 = "AboutDialogINFO3";
        public static final String COPYRIGHT1 = "AboutDialogCOPYRIGHT1";
        /**
         * The spelling must match the key in install() character for character.
         */
        public static final String COYPRIGHT2 = "AboutDialogCOYPRIGHT2";
        public static final String VERSION_FORMAT = "AboutDialogVERSION_FORMAT";
        public static final String PRODUCT = "AboutDialogPRODUCT";
        /**
         * This key names the image file "mtext.png".
         */
        public static final String SPLASH_ICON = "AboutDialogSPLASH_ICON";
        public static final String SERVER_FORMAT = "AboutDialogSERVER_FORMAT";
    }

    /**
     * Interface defining all (static) strings that are used within the attachment dialog.
     * 
     * @see ListResourceBundle
     */
    public static interface AttachmentDialogStrings
    {
        /**
         * The PREV, NEXT, FIRST and LAST page constants each come in four: label, icon, hint and
         * shortcut.
         */
        public static final String PREV_PAGE_LABEL = "AttachmentDialogPREV_PAGE_label";
        public static final String PREV_PAGE_ICON = "AttachmentDialogPREV_PAGE_icon";
        public static final String PREV_PAGE_HINT = "AttachmentDialogPREV_PAGE_hint";
        public static final String PREV_PAGE_SHORTCUT =
                "AttachmentDialogPREV_PAGE_shortcut";

        public static final String NEXT_PAGE_LABEL = "AttachmentDialogNEXT_PAGE_label";
        public static final String NEXT_PAGE_ICON = "AttachmentDialogNEXT_PAGE_icon";
        public static final String NEXT_PAGE_HINT = "AttachmentDialogNEXT_PAGE_hint";
        public static final String NEXT_PAGE_SHORTCUT =
                "AttachmentDialogNEXT_PAGE_shortcut";

        public static final String FIRST_PAGE_LABEL = "AttachmentDialogFIRST_PAGE_label";
        public static final String FIRST_PAGE_ICON = "AttachmentDialogFIRST_PAGE_icon";
        public static final String FIRST_PAGE_HINT = "AttachmentDialogFIRST_PAGE_hint";
        public static final String FIRST_PAGE_SHORTCUT =
                "AttachmentDialogFIRST_PAGE_shortcut";

        public static final String LAST_PAGE_LABEL = "AttachmentDialogLAST_PAGE_label";
        public static final String LAST_PAGE_ICON = "AttachmentDialogLAST_PAGE_icon";
        public static final String LAST_PAGE_HINT = "AttachmentDialogLAST_PAGE_hint";
        public static final String LAST_PAGE_SHORTCUT =
                "AttachmentDialogLAST_PAGE_shortcut";

        /**
         * The zoom constants come in threes (label, icon, hint); the table holds no shortcut key
         * for zoom.
         */
        public static final String ZOOM_FIT_PAGE_LABEL = 
                "AttachmentDialogZOOM_FIT_PAGE_label";
        public static final String ZOOM_FIT_PAGE_ICON = 
                "AttachmentDialogZOOM_FIT_PAGE_icon";
        public static final String ZOOM_FIT_PAGE_HINT = 
                "AttachmentDialogZOOM_FIT_PAGE_hint";
        
        public static final String ZOOM_FIT_WIDTH_LABEL = 
                "AttachmentDialogZOOM_FIT_WIDTH_label";
        public static final String ZOOM_FIT_WIDTH_ICON = 
                "AttachmentDialogZOOM_FIT_WIDTH_icon";
        public static final String ZOOM_FIT_WIDTH_HINT = 
                "AttachmentDialogZOOM_FIT_WIDTH_hint";
        
        public static final String ZOOM_FIT_HEIGHT_LABEL = 
                "AttachmentDialogZOOM_FIT_HEIGHT_label";
        public static final String ZOOM_FIT_HEIGHT_ICON = 
                "AttachmentDialogZOOM_FIT_HEIGHT_icon";
        public static final String ZOOM_FIT_HEIGHT_HINT = 
                "AttachmentDialogZOOM_FIT_HEIGHT_hint";
        
        public static final String ZOOM_FULL_SIZE_LABEL = 
                "AttachmentDialogZOOM_FULL_SIZE_label";
        public static final String ZOOM_FULL_SIZE_ICON = 
                "AttachmentDialogZOOM_FULL_SIZE_icon";
        public static final String ZOOM_FULL_SIZE_HINT = 
                "AttachmentDialogZOOM_FULL_SIZE_hint";
        
        public static final String TOGGLE_PAGE_LABEL = "AttachmentDialogTOGGLE_PAGE_label";

        /**
         * The range constants have only a label and an icon.
         */
        public static final String ADD_RANGE_LABEL = "AttachmentDialogADD_RANGE_label";
        public static final String ADD_RANGE_ICON = "AttachmentDialogADD_RANGE_icon";

        public static final String REMOVE_RANGE_LABEL = "AttachmentDialogREMOVE_RANGE_label";
        public static final String REMOVE_RANGE_ICON = "AttachmentDialogREMOVE_RANGE_icon";

        /**
         * The current-page constants come in threes: label, icon and hint.
         */
        public static final String ADD_CURRENT_LABEL = "AttachmentDialogADD_CURRENT_label";
        public static final String ADD_CURRENT_ICON = "AttachmentDialogADD_CURRENT_icon";
        public static final String ADD_CURRENT_HINT = "AttachmentDialogADD_CURRENT_hint";

        public static final String REMOVE_CURRENT_LABEL = 
                "AttachmentDialogREMOVE_CURRENT_label";
        public static final String REMOVE_CURRENT_ICON = 
                "AttachmentDialogREMOVE_CURRENT_icon";
        public static final String REMOVE_CURRENT_HINT = 
                "AttachmentDialogREMOVE_CURRENT_hint";

        /**
         * The bulk add and remove constants have only labels.
         */
        public static final String ADD_ALL_LABEL = "AttachmentDialogADD_ALL_label";
        public static final String ADD_REMAINING_LABEL = "AttachmentDialogADD_REMAINING_label";

        public static final String REMOVE_ALL_LABEL = "AttachmentDialogREMOVE_ALL_label";
        public static final String REMOVE_REMAINING_LABEL = 
                "AttachmentDialogREMOVE_REMAINING_label";

        /**
         * RANGES_LABEL ends in upper-case "_LABEL", unlike the "_label" keys around it, and
         * matches install() exactly.
         */
        public static final String RANGES_LABEL = "AttachmentDialogRANGES_LABEL";
        public static final String CURRENT_PAGE_LABEL = "AttachmentDialogCURRENT_PAGE_LABEL";
        /**
         * The dialog title and dialog icon constants. The icon key names "editattachment.gif".
         */
        public static final String DIALOG_TITLE = "AttachmentDialogDIALOG_TITLE";
        public static final String DIALOG_ICON = "AttachmentDialogDIALOG_icon";
        public static final String BROWSE_RESOURCE_LABEL = 
                "AttachmentDialogBROWSE_RESOURCE_label";
        public static final String IMPORT_FILE_LABEL = 
                "AttachmentDialogIMPORT_FILE_label";
        
        /**
         * The three toggle label constants each end in "_label".
         */
        public static final String TOGGLE_ORIGINAL_SIZE_LABEL = 
                "AttachmentDialogTOGGLE_ORIGINAL_SIZE_label";

        public static final String TOGGLE_HEADER_ATTACHMENT_LABEL = 
            "AttachmentDialogTOGGLE_HEADER_ATTACHMENT_label";

        public static final String TOGGLE_FOOTER_ATTACHMENT_LABEL = 
                "AttachmentDialogTOGGLE_FOOTER_ATTACHMENT_label";

        public static final String ATTACHMENT_RESOURCE_DIALOG_TITLE_LABEL = 
            "AttachmentDialogATTACHMENT_RESOURCE_DIALOG_TITLE_label";
    }

    /**
     * Interface defining all (static) strings that are used within the cell borders dialog.
     * 
     * @see ListResourceBundle
     */
    public static interface BordersDialogStrings
    {
        /**
         * These are action bases. Each is extended by "_icon" in install(), which gives the
         * AC_*_ICON constants below.
         */
        public static final String AC_BORDERS_NONE = "CellBordersDialogac_BORDERS_NONE";
        public static final String AC_BORDERS_ALL = "CellBordersDialogac_BORDERS_ALL";
        public static final String AC_BORDERS_AROUND = "CellBordersDialogac_BORDERS_AROUND";
        public static final String AC_BORDERS_GRID = "CellBordersDialogac_BORDERS_GRID";
        public static final String AC_BORDERS_NOCHANGE = "CellBordersDialogac_BORDERS_NOCHANGE";

        /**
         * The prefix "CellBordersDialog" appears in every value here, although the interface is
         * named BordersDialogStrings.
         */
        public static final String DIALOG_TITLE = "CellBordersDialogDIALOG_TITLE";

        public static final String AC_BORDERS_NONE_ICON = 
                "CellBordersDialogac_BORDERS_NONE_icon";
        public static final String AC_BORDERS_ALL_ICON = 
                "CellBordersDialogac_BORDERS_ALL_icon";
        public static final String AC_BORDERS_AROUND_ICON = 
                "CellBordersDialogac_BORDERS_AROUND_icon";
        public static final String AC_BORDERS_GRID_ICON = 
            "CellBordersDialogac_BORDERS_GRID_icon";
        public static final String AC_BORDERS_NOCHANGE_ICON = 
            "CellBordersDialogac_BORDERS_NOCHANGE_icon";

        /**
         * Each border position has a plain and a selected icon constant, for six positions.
         */
        public static final String BORDER_LEFT_ICON = 
            "CellBordersDialogBORDER_LEFT_icon";
        public static final String BORDER_LEFT_SELECTED_ICON = 
            "CellBordersDialogBORDER_LEFT_SELECTED_icon";
        
        public static final String BORDER_RIGHT_ICON = 
            "CellBordersDialogBORDER_RIGHT_icon";
        public static final String BORDER_RIGHT_SELECTED_ICON = 
            "CellBordersDialogBORDER_RIGHT_SELECTED_icon";

        public static final String BORDER_HMIDDLE_ICON = 
            "CellBordersDialogBORDER_HMIDDLE_icon";
        public static final String BORDER_HMIDDLE_SELECTED_ICON = 
            "CellBordersDialogBORDER_HMIDDLE_SELECTED_icon";

        public static final String BORDER_TOP_ICON = 
            "CellBordersDialogBORDER_TOP_icon";
        public static final String BORDER_TOP_SELECTED_ICON = 
            "CellBordersDialogBORDER_TOP_SELECTED_icon";
        
        public static final String BORDER_BOTTOM_ICON = 
            "CellBordersDialogBORDER_BOTTOM_icon";
        public static final String BORDER_BOTTOM_SELECTED_ICON = 
            "CellBordersDialogBORDER_BOTTOM_SELECTED_icon";
        
        public static final String BORDER_VMIDDLE_ICON = 
            "CellBordersDialogBORDER_VMIDDLE_icon";
        public static final String BORDER_VMIDDLE_SELECTED_ICON = 
            "CellBordersDialogBORDER_VMIDDLE_SELECTED_icon";
        
        /**
         * The two NOCHANGE icon constants, one horizontal and one vertical, have no selected
         * variants.
         */
        public static final String BORDER_HORIZ_NOCHANGE_ICON = 
            "CellBordersDialogBORDER_HORIZ_NOCHANGE_icon";
        
        public static final String BORDER_VERT_NOCHANGE_ICON = 
            "CellBordersDialogBORDER_VERT_NOCHANGE_icon";

        /**
         * The preset caption constants run from NONE to NOCHANGE and match the five preset icons.
         */
        public static final String SET_BORDERS_CAPTION = 
            "CellBordersDialogSET_BORDERS_CAPTION";
        
        public static final String BORDERS_NONE_CAPTION = 
            "CellBordersDialogBORDERS_NONE_CAPTION";
        public static final String BORDERS_ALL_CAPTION = 
            "CellBordersDialogBORDERS_ALL_CAPTION";
        public static final String BORDERS_AROUND_CAPTION = 
            "CellBordersDialogBORDERS_AROUND_CAPTION";
        public static final String BORDERS_GRID_CAPTION = 
            "CellBordersDialogBORDERS_GRID_CAPTION";
        public static final String BORDERS_NOCHANGE_CAPTION = 
            "CellBordersDialogBORDERS_NOCHANGE_CAPTION";

        public static final String STYLE_CAPTION = "CellBordersDialogSTYLE_CAPTION";
        public static final String LINE_COLOR_CAPTION = "CellBordersDialogLINE_COLOR_CAPTION";
        public static final String BACKGROUND_COLOR_CAPTION = 
                "CellBordersDialogBACKGROUND_COLOR_CAPTION";
        public static final String WIDTH_CAPTION = "CellBordersDialogWIDTH_CAPTION";

        public static final String PREVIEW_CAPTION = "CellBordersDialogPREVIEW_CAPTION";
        public static final String APPLY_TO_CAPTION = "CellBordersDialogAPPLY_TO_CAPTION";
        
        /**
         * The two apply-to choice constants, Table and Selection.
         */
        public static final String APPLY_TO_TABLE = "CellBordersDialogAPPLY_TO_TABLE";
        public static final String APPLY_TO_SELECTION = "CellBordersDialogAPPLY_TO_SELECTION";

        public static final String SELECT_COLOR_CAPTION = 
            "CellBordersDialogSELECT_COLOR_CAPTION";
        public static final String SELECT_COLOR_ICON = 
            "CellBordersDialogSELECT_COLOR_icon";
        
        public static final String TAB_TITLE_BORDERS = "CellBordersDialogTAB_TITLE_BORDERS";
        public static final String TAB_TITLE_SETTINGS = "CellBordersDialogTAB_TITLE_SETTINGS";

        /**
         * The header and footer constants, followed by the shared ROWS_CAPTION unit text.
         */
        public static final String USE_TABLE_HEADER_CAPTION = 
            "CellBordersDialogUSE_TABLE_HEADER_CAPTION";

        public static final String USE_TABLE_FOOTER_CAPTION = 
            "CellBordersDialogUSE_TABLE_FOOTER_CAPTION";
        
        public static final String TABLE_HEADER_TITLE = 
            "CellBordersDialogTABLE_HEADER_TITLE";
        
        public static final String ROWS_CAPTION = "CellBordersDialogROWS_CAPTION";

        /**
         * The table protection constants, worded for tables in install(), separate from
         * ParagraphDialog's.
         */
        public static final String PROTECTION_CAPTION = 
            "CellBordersDialogPROTECTION_CAPTION";
        
        public static final String BIND_WITH_NEXT_CAPTION = 
            "CellBordersDialogBIND_WITH_NEXT_CAPTION";
        
        public static final String BIND_WITH_PREV_CAPTION = 
            "CellBordersDialogBIND_WITH_PREV_CAPTION";

        public static final String BIND_LINES_CAPTION = 
            "CellBordersDialogBIND_LINES_CAPTION";
        
        public static final String TABLE_ORPHAN_CAPTION = 
            "CellBordersDialogTABLE_ORPHAN_CAPTION";
        
        public static final String ORPHANS_CAPTION = 
            "CellBordersDialogORPHANS_CAPTION";

        public static final String WIDOWS_CAPTION = 
            "CellBordersDialogWIDOWS_CAPTION";
        
        public static final String VALIGN_CAPTION = 
            "CellBordersDialogVALIGN_CAPTION";
        
        /**
         * The three vertical alignment choices.
         */
        public static final String VALIGN_TOP = "CellBordersDialogVALIGN_TOP";
        public static final String VALIGN_CENTER = "CellBordersDialogVALIGN_CENTER";
        public static final String VALIGN_BOTTOM = "CellBordersDialogVALIGN_BOTTOM";
        
        public static final String FOOTER_ON_LAST_PAGE_CAPTION = 
            "CellBordersDialogFOOTER_ON_LAST_PAGE_CAPTION";

        public static final String HEADER_ON_FIRST_PAGE_CAPTION = 
            "CellBordersDialogHEADER_ON_FIRST_PAGE_CAPTION";
        
        public static final String TAB_TITLE_CELL = "CellBordersDialogTAB_TITLE_CELL";

        public static final String TAB_TITLE_TABLE = "CellBordersDialogTAB_TITLE_TABLE";

        public static final String INDENT_LABEL = "CellBordersDialogINDENT_LABEL";
        
        /**
         * The spacing title and four per-side spacing keys.
         */
        public static final String SPACING_TITLE = "CellBordersDialogSPACING_TITLE";
        public static final String SPACING_LEFT = "CellBordersDialogSPACING_LEFT";
        public static final String SPACING_RIGHT = "CellBordersDialogSPACING_RIGHT";
        public static final String SPACING_TOP = "CellBordersDialogSPACING_TOP"; 
        public static final String SPACING_BOTTOM = "CellBordersDialogSPACING_BOTTOM";
        
        /**
         * The key text contains "THROGH", and install() uses the same spelling, so both must stay
         * alike.
         */
        public static final String FRAME_THROGH_SPACING_LABEL = 
            "CellBordersDialogFRAME_THROGH_SPACING_LABEL";
        
    }

    /**
     * Interface defining all (static) strings that are used within the dialog for 
     * configuring the bullet and numbering formats.
     * 
     * @see ListResourceBundle
     */
    public static interface BulletDialogStrings
    {
        /**
         * The BulletDialog caption and the four tab caption constants.
         */
        public static final String BULLET_CAPTION = 
            "BulletDialogBULLET_CAPTION";
        public static final String TAB_BULLET_CAPTION = 
            "BulletDialogTAB_BULLET_CAPTION";
        public static final String TAB_NUMBERING_CAPTION = 
            "BulletDialogTAB_NUMBERING_CAPTION";
        public static final String TAB_GRAPHICS_CAPTION = 
            "BulletDialogTAB_GRAPHICS_CAPTION";
        public static final String TAB_POSITION_CAPTION = 
            "BulletDialogTAB_POSITION_CAPTION";
        public static final String POSITION_PANEL_TITLE = 
            "BulletDialogPOSITION_PANEL_TITLE";
        /**
         * The field label constants all end in "_LBL" and match the install() keys.
         */
        public static final String LEVEL_LBL = 
            "BulletDialogLEVEL_LBL";
        public static final String BULLET_TYPE_LBL = 
            "BulletDialogBULLET_TYPE_LBL";
        public static final String FIRST_INDENT_LBL = 
            "BulletDialogFIRST_INDENT_LBL";
        public static final String LEFT_INDENT_LBL = 
            "BulletDialogLEFT_INDENT_LBL";
        public static final String RIGHT_INDENT_LBL = 
            "BulletDialogRIGHT_INDENT_LBL";
        public static final String ALIGNMENT_LBL = 
            "BulletDialogALIGNMENT_LBL";
        public static final String PREFIX_LBL = 
            "BulletDialogPREFIX_LBL";
        public static final String CHARACTER_LBL = 
            "BulletDialogCHARACTER_LBL";
        public static final String SUFFIX_LBL = 
            "BulletDialogSUFFIX_LBL";
        public static final String START_FROM_LBL = 
            "BulletDialogSTART_FROM_LBL";
        public static final String RESTART_LBL = 
            "BulletDialogRESTART_LBL";
        public static final String CONTINUE_LBL = 
            "BulletDialogCONTINUE_LBL";
        public static final String GR_TYPE_LBL = 
            "BulletDialogGR_TYPE_LBL";
        public static final String GR_COLOR_LBL = 
            "BulletDialogGR_COLOR_LBL";
        public static final String GR_SIZE_LBL = 
            "BulletDialogGR_SIZE_LBL";
        /**
         * There are eight numbering type constants, from BT_NONE to BT_GRAPHICS, and then BT_FONT
         * and BT_SYMBOL.
         */
        public static final String BT_NONE = 
            "BulletDialogBT_NONE";
        public static final String BT_BULLET = 
            "BulletDialogBT_BULLET";
        public static final String BT_NUMBER = 
            "BulletDialogBT_NUMBER";
        public static final String BT_LETTER = 
            "BulletDialogBT_LETTER";
        public static final String BT_ROMAN = 
            "BulletDialogBT_ROMAN";
        public static final String BT_ROMANLOWCASE = 
            "BulletDialogBT_ROMANLOWCASE";
        public static final String BT_MULTILEVEL = 
            "BulletDialogBT_MULTILEVEL";
        public static final String BT_GRAPHICS = 
            "BulletDialogBT_GRAPHICS";
        public static final String BT_FONT = 
            "BulletDialogBT_FONT";
        public static final String BT_SYMBOL = 
            "BulletDialogBT_SYMBOL";
        public static final String FONT_ICON = 
            "BulletDialogFONT_ICON";            
        /**
         * There are five alignment choice constants, from AL_NONE to AL_JUSTIFY.
         */
        public static final String AL_NONE = 
            "BulletDialogAL_NONE";            
        public static final String AL_LEFT = 
            "BulletDialogAL_LEFT";            
        public static final String AL_CENTER = 
            "BulletDialogAL_CENTER";            
        public static final String AL_RIGHT = 
            "BulletDialogAL_RIGHT";            
        public static final String AL_JUSTIFY = 
            "BulletDialogAL_JUSTIFY";            
        public static final String OK_BTN_TEXT = 
            "BulletDialogOK_BTN_TEXT";
        public static final String CANCEL_BTN_TEXT = 
            "BulletDialogCANCEL_BTN_TEXT";                
        public static final String TAB_FORMAT_CAPTION = 
            "BulletDialogTAB_FORMAT_CAPTION";            
        public static final String TAB_PARAGRAPH_CAPTION = 
            "BulletDialogTAB_PARAGRAPH_CAPTION";            
        public static final String SPC_BEFORE_LBL = 
            "BulletDialogSPC_BEFORE_LBL"; 
        public static final String SPC_AFTER_LBL = 
            "BulletDialogSPC_AFTER_LBL";            
        public static final String FORMAT_PANEL_TITLE = 
            "BulletDialogFORMAT_PANEL_TITLE";            
        public static final String FONT_PANEL_TITLE = 
            "BulletDialogFONT_PANEL_TITLE";            
        public static final String INDENT_PANEL_TITLE = 
            "BulletDialogINDENT_PANEL_TITLE";            
        public static final String ALIGNMENT_PANEL_TITLE = 
            "BulletDialogALIGNMENT_PANEL_TITLE";            
        public static final String GAPS_PANEL_TITLE = 
            "BulletDialogGAPS_PANEL_TITLE";            
        public static final String SETTINGS_PREVIEW_PANEL_TITLE = 
            "BulletDialogSETTINGS_PREVIEW_PANEL_TITLE";                                    
        /**
         * The four EX_ constants name the "is not set." validation messages.
         */
        public static final String EX_LEVEL_NOT_SET = 
            "BulletDialogEX_LEVEL_NOT_SET";                            
        public static final String EX_BULLET_TYPE_NOT_SET = 
            "BulletDialogEX_BULLET_TYPE_NOT_SET";
        public static final String EX_START_FROM_NOT_SET = 
            "BulletDialogEX_START_FROM_NOT_SET";
        public static final String EX_BULLET_CHAR_NOT_SET = 
            "BulletDialogEX_BULLET_CHAR_NOT_SET";
        public static final String NONE_BULLET_LABEL = 
            "BulletDialogNONE_BULLET_LABEL";            
        /**
         * The six GBT_ constants name shapes whose texts in install() are "Type 0" to "Type 5", in
         * this order.
         */
        public static final String GBT_CIRCLE = 
            "BulletDialogGBT_CIRCLE";
        public static final String GBT_BOX = 
            "BulletDialogGBT_BOX";
        public static final String GBT_BOX_SHADE_SMALL = 
            "BulletDialogGBT_BOX_SHADE_SMALL";
        public static final String GBT_BOX_SHADE_LARGE = 
            "BulletDialogGBT_BOX_SHADE_LARGE";
        public static final String GBT_DIAMOND = 
            "BulletDialogGBT_DIAMOND";
        public static final String GBT_TRIANGLE = 
            "BulletDialogGBT_TRIANGLE";
        
        public static final String SELECT_COLOR_CAPTION = 
            "BulletDialogSELECT_COLOR_CAPTION";
    }

    /**
     * Interface defining all (static) strings that are used within the change user 
     * password dialog.
     * 
     * @see ListResourceBundle
     */
    public static interface ChangeUserPasswordDialogStrings
    {
        /**
         * The five constants match the five ChangeUserPasswordDialog keys in install().
         */
        public static final String CHANGE_PASSWORD_CAPTION = 
            "ChangeUserPasswordDialogCHANGE_PASSWORD_CAPTION";
        public static final String OLD_PASSWD_LABEL = 
            "ChangeUserPasswordDialogOLD_PASSWD_LABEL";
        public static final String NEW_PASSWD_LABEL = 
            "ChangeUserPasswordDialogNEW_PASSWD_LABEL";
        public static final String CONFIRM_PASSWD_LABEL = 
            "ChangeUserPasswordDialogCONFIRM_PASSWD_LABEL";
        public static final String SHOW_PASSWD_LABEL =
            "ChangeUserPasswordDialogSHOW_PASSWD_LABEL";
    }

    /**
     * Interface defining all (static) strings that are used within the color dialog.
     */
    public static interface ColorDialogStrings
    {
        /**
         * This is the only ColorDialog key, with the value "Select color".
         */
        public static final String COLOR_DIALOG_TITLE = "ColorDialogCOLOR_DIALOG_TITLE";
    }

    /**
     * Marks the SearchDialog, whose keys (prefix "SearchDialog") are looked up by their literal names.
     */
    public static interface SearchDialogStrings
    {
    }

    /**
     * Marks the SpellDialog, whose keys (prefix "SpellDialog") are looked up by their literal names.
     */
    public static interface SpellDialogStrings
    {
    }

    /**
     * Marks the SignatureDialog, whose keys (prefix "SignatureDialog") are looked up by their literal names.
     */
    public static interface SignatureDialogStrings
    {
    }

    /**
     * Marks the TableDialog, whose keys (prefix "TableDialog") are looked up by their literal names.
     */
    public static interface TableDialogStrings
    {
    }

    /**
     * Marks the PrinterSelectionDialog, whose keys (prefix "PrinterSelectionDialog") are looked up by their literal names.
     */
    public static interface PrinterSelectionDialogStrings
    {
    }

    /**
     * Marks the SwingErrorSaveDialog, whose keys (prefix "SwingErrorSaveDialog") are looked up by their literal names.
     */
    public static interface SwingErrorSaveDialogStrings
    {
    }
}
