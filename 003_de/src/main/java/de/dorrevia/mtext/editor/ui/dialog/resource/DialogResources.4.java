package de.dorrevia.mtext.editor.ui.dialog.resource;

import java.util.ListResourceBundle;

/**
 * Resource bundle for the editor's dialogs. The nested interfaces only name lookup keys. Each
 * constant's value is the key, not the text the user sees. ResourceBundle.getString and getObject
 * throw MissingResourceException when a key has no entry. So changing a key value means changing
 * the matching entry in every locale variant of this bundle family.
 */
public class DialogResources extends ListResourceBundle
{
  /**
   * Keys for the model selection dialog. Every value starts with "ModelDialog". That prefix keeps
   * names repeated in other interfaces here, such as AC_REMOVE or TITLE, mapped to separate
   * entries in the one bundle. Two constants with the same value would resolve to the same entry.
   */
  public interface ModelDialogStrings 
  {
    /**
     * Action keys. A base key such as "ModelDialogac_OK" has companion keys formed by appending
     * "_label", "_icon" or "_shortcut". Not every action has all three: AC_OK has a label but no
     * icon, and AC_MOVEUP has an icon but no label.
     */
    public static final String AC_MOVEUP                      = "ModelDialogac_MOVEUP";
    public static final String AC_MOVEDOWN                    = "ModelDialogac_MOVEDOWN";
    public static final String AC_OK                          = "ModelDialogac_OK";
    public static final String AC_CANCEL                      = "ModelDialogac_CANCEL";
    public static final String AC_ADD                         = "ModelDialogac_ADD";
    public static final String AC_REMOVE                      = "ModelDialogac_REMOVE";
    public static final String AC_PREVIEW                     = "ModelDialogac_PREVIEW";
    public static final String AC_ADD_TO_FAVOURITES           = "ModelDialogac_ADD_TO_FAVOURITES";
    public static final String AC_SEARCHFOLDER                = "ModelDialogac_SEARCHFOLDER";
    public static final String AC_FILTER                      = "ModelDialogac_FILTER";
    public static final String AC_SEARCH                      = "ModelDialogac_SEARCH";
    public static final String AC_SHOWREFERENCE               = "ModelDialogac_SHOWREFERENCE";
    public static final String AC_REFRESH                     = "ModelDialogac_REFRESH";
    public static final String AC_SHOWPROCEDURES              = "ModelDialogac_SHOWPROCEDURES";
    public static final String AC_TOGGLEWORDWRAP              = "ModelDialogac_TOGGLEWORDWRAP";
    public static final String AC_TOGGLESTARTFOLDER           = "ModelDialogac_TOGGLESTARTFOLDER";
                                                              
    public static final String AC_MULTIWORDSEARCH             = "ModelDialogac_MULTIWORDSEARCH";
    public static final String TITLE                          = "ModelDialogTITLE";    
    /**
     * These suffixes are lower case, while MessageDialogStrings uses "_ICON". Bundle keys match
     * case-sensitively, so each value must be spelled exactly as its bundle entry.
     */
    public static final String AC_MOVEUP_ICON                 = "ModelDialogac_MOVEUP_icon";
    public static final String AC_MOVEDOWN_ICON               = "ModelDialogac_MOVEDOWN_icon";
    /**
     * The sort icons have no matching action key in this interface, so they are looked up on their
     * own.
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
    /**
     * REFRESH is the only action in this dialog with a shortcut key.
     */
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
    public static final String MULTIWORDSEARCHVALUE_PHRASE    = "ModelDialogMULTIWORDSEARCHVALUE_PHRASE";
    public static final String MULTIWORDSEARCHVALUE_CONTAINS_ONE = "ModelDialogMULTIWORDSEARCHVALUE_CONTAINS_ONE";
    public static final String MULTIWORDSEARCHVALUE_CONTAINS_ALL = "ModelDialogMULTIWORDSEARCHVALUE_CONTAINS_ALL";
  }

  /**
   * Keys for the generic message dialog: button texts, captions and icons. OK_BUTTON and
   * CANCEL_BUTTON are also declared in other interfaces here. A class implementing two of them
   * gets a compile error on an unqualified OK_BUTTON because the field is ambiguous, so qualify it
   * with the interface name.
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
     * Upper-case "_ICON" suffix, unlike the "_icon" keys in the other interfaces. Copying a key
     * pattern across interfaces must keep this difference.
     */
    public static final String ERROR_ICON                     = "MessageDialogERROR_ICON";
    public static final String INFO_ICON                      = "MessageDialogINFO_ICON";
    public static final String QUESTION_ICON                  = "MessageDialogQUESTION_ICON";
    public static final String WARNING_ICON                   = "MessageDialogWARNING_ICON";
  }  
    
  /**
   * Keys for the import dialog's prompt about multiple files. All four values share the
   * "ImportDialogMULTIPLE_FILES_" stem, and only the last part tells them apart.
   */
  public interface ImportDialogStrings 
  {
    public static final String MULTIPLE_FILES_CAPTION         = "ImportDialogMULTIPLE_FILES_CAPTION";
    public static final String MULTIPLE_FILES_ASK             = "ImportDialogMULTIPLE_FILES_ASK";
    public static final String MULTIPLE_FILES_FILENAME        = "ImportDialogMULTIPLE_FILES_FILENAME";
    public static final String MULTIPLE_FILES_SAME            = "ImportDialogMULTIPLE_FILES_SAME";
  }
  
  /**
   * Keys for the hyperlink dialog, covering its caption, its two field labels and three messages.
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
   * Keys for the font dialog. Its OK_BUTTON and CANCEL_BUTTON values carry the "FontDialog"
   * prefix, so they are entries separate from the message dialog's buttons of the same name.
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
   * Keys for the file format dialog. TITLE has the same name as ModelDialogStrings.TITLE but a
   * different value.
   */
  public interface FileFormatDialogStrings 
  {
    public static final String TITLE            = "FileFormatDialogTITLE";
    public static final String OK_BUTTON        = "FileFormatDialogOK_BUTTON";
    public static final String CANCEL_BUTTON    = "FileFormatDialogCANCEL_BUTTON";
    public static final String FILE_FORMAT_CAPTION = "FileFormatDialogFILE_FORMAT_CAPTION";
    public static final String FORMAT_LABEL     = "FileFormatDialogFORMAT_LABEL";
    /**
     * The numbered labels are neither consecutive nor in numeric order. The number is part of each
     * key value, so reordering these lines changes nothing, but renumbering a constant changes
     * which entry it reads.
     */
    public static final String FORMAT_LABEL1    = "FileFormatDialogFORMAT_LABEL1";
    public static final String FORMAT_LABEL7    = "FileFormatDialogFORMAT_LABEL7";
    public static final String FORMAT_LABEL9    = "FileFormatDialogFORMAT_LABEL9";
    public static final String FORMAT_LABEL8    = "FileFormatDialogFORMAT_LABEL8";
  }
  
  /**
   * Keys for the field dialog, covering tab names, list labels, buttons and the SYS_ entries.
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
    /**
     * Each SYS_ constant is its own bundle entry. SYS_FOLDER_NAME, SYS_FOLDER_NAME0 and
     * SYS_FOLDER_NAME1 are three separate keys, not one key with an index.
     */
    public static final String SYS_DOCUMENT_NAME          = "FieldDialogSYS_DOCUMENT_NAME";
    public static final String SYS_FOLDER_NAME            = "FieldDialogSYS_FOLDER_NAME";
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
     * Icon keys here use the lower-case "_icon" suffix.
     */
    public static final String FOLDER_OPENED_ICON         = "FieldDialogFOLDER_OPENED_icon";
    public static final String FOLDER_CLOSED_ICON         = "FieldDialogFOLDER_CLOSED_icon";
    public static final String PROVIDER_ICON              = "FieldDialogPROVIDER_icon";
  }
  
  /**
   * Keys for the favourites dialogs. The three dialog title keys show that one interface serves
   * the organize, insert and save dialogs.
   */
  public interface FavouritesDialogStrings
  {
    /**
     * Action keys. All nine have a matching "_label" key below, and only rename, remove, move up
     * and move down also have a "_shortcut" key.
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
    /**
     * Both NEW_ keys are looked up as their own entries, separate from the AC_NEW_FAVOURITE and
     * AC_NEW_FOLDER action keys.
     */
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
    /**
     * The CONFIRM_ and FAVOURITES_CONFIRM_ prefixes are part of the key values. Keep them as they
     * are even though they are not used consistently.
     */
    public static final String CONFIRM_DELETE_NOT_EMPTY       = "FavouritesDialogCONFIRM_DELETE_NOT_EMPTY";
    public static final String CONFIRM_DELETE_ITEM            = "FavouritesDialogCONFIRM_DELETE_ITEM";
    public static final String FAVOURITES_LIMIT_REACHED       = "FavouritesDialogFAVOURITES_LIMIT_REACHED";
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
   * Keys for the errors dialog. AC_NEXT, AC_PREVIOUS and AC_CLOSE each have a "_label" companion
   * but no icon or shortcut key.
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
    public static final String INVALID_COMMAND    = "ErrorsDialogINVALID_COMMAND";
    public static final String BARCODE_ERROR      = "ErrorsDialogBARCODE_ERROR";
    public static final String UNDEFINED_FONT     = "ErrorsDialogUNDEFINED_FONT";
    public static final String CAPTION_PREVIEW    = "ErrorsDialogCAPTION_PREVIEW";
    public static final String CAPTION_EDITOR     = "ErrorsDialogCAPTION_EDITOR";
    public static final String ERRORS_ON_PAGE     = "ErrorsDialogERRORS_ON_PAGE";
    public static final String ERRORS_FOUND       = "ErrorsDialogERRORS_FOUND";
    public static final String FORMATTING_ERRORS       = "ErrorsDialogFORMATTING_ERRORS";
    /**
     * The one icon key in this interface, with the lower-case suffix.
     */
    public static final String ERROR_ICON         = "ErrorsDialogERROR_icon";
  }
  
  /**
   * Keys for the document versions dialog. Its button names overlap with MessageDialogStrings and
   * FileFormatDialogStrings, and only the "DocumentVersionsDialog" prefix keeps the entries apart.
   */
  public interface DocumentVersionsDialogStrings
  {
    public static final String OK_BUTTON        = "DocumentVersionsDialogOK_BUTTON";
    public static final String CANCEL_BUTTON    = "DocumentVersionsDialogCANCEL_BUTTON";
    public static final String CLOSE_BUTTON        = "DocumentVersionsDialogCLOSE_BUTTON";
    public static final String DIALOG_CAPTION   = "DocumentVersionsDialogDIALOG_CAPTION";
  }
  
}
