package de.dorrevia.mtext.editor.ui.dialog.resource;

import java.util.ArrayList;
import java.util.ListResourceBundle;

/**
 * The resources for the dialogs are located in this class.
 * 
 * This is the english resource definition.
 */
public class DialogResources extends ListResourceBundle
{
	/**
	 * Key/value rows for the dialog texts. Only install() assigns this field, so it stays null
	 * until install() has run. Its rows are String[] at runtime (see the toArray call at the end
	 * of install()), so only String values fit into them, icon entries included.
	 */
	private Object[][] mContents;
	
	 /**
	  * Builds the complete table in one pass. Each call allocates a fresh list, so running it
	  * again replaces mContents rather than appending rows twice. Keys are the dialog name
	  * followed by the entry name, e.g. "FontDialog" + "BOLD". ResourceBundle compares keys
	  * exactly and case-sensitively, so changing either part makes the old key unreachable. Keys
	  * must stay unique across the whole list, or one lookup name would carry two values. The
	  * class name has no locale suffix, so ResourceBundle treats it as the base bundle that
	  * same-named locale bundles fall back to for keys they lack. A key absent from every bundle
	  * makes ResourceBundle.getString throw MissingResourceException.
	  */
	 private void install()
	 {
	 	// Raw type: the compiler checks nothing about what goes in. The only type check happens at
	 	// the final toArray call.
	 	ArrayList resource_list = new ArrayList();
		
		// OK/Cancel for the shared panel. The dialogs below define their own OK and Cancel keys,
		// so changing these two does not affect them.
		add(resource_list, "OkCancelPanelac_BUTTON_OK_label", "OK");
		add(resource_list, "OkCancelPanelac_BUTTON_CANCEL_label", "Cancel");
		
		add(resource_list, "PrinterSelectionCAPTION", "Select Printer");
		// Values of "ICON" or "_icon" keys are file names, not display text. Translating them
		// changes which file is named.
		add(resource_list, "PrinterSelectionICON", "printremote.gif");
		// The '&' is stored as part of the value; nothing in this method strips it. A translation
		// keeps one '&' before a letter of its own wording.
		add(resource_list, "PrinterSelectionCOMBO_LABEL", "&Printer name:");
		
		// FontDialog
		add(resource_list, "FontDialogCAPTION", "Select font");
		// The '&' positions in this group sit before different letters ("&Font", "S&tyle",
		// "&Size"). A translation keeps one per label.
		add(resource_list, "FontDialogFONT_LABEL", "&Font:");
		add(resource_list, "FontDialogFONT_STYLE", "S&tyle:");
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
		add(resource_list, "FontDialogTEXT_SAMPLE", "AaBb 123");
		add(resource_list, "FontDialogOK_BUTTON", "OK");
		add(resource_list, "FontDialogCANCEL_BUTTON", "Cancel");
		add(resource_list, "FontDialogCOLOR_LABEL", "&Color:");
		add(resource_list, "FontDialogSELECT_COLOR_LABEL", "Select color");
		add(resource_list, "FontDialogHIGHLIGHT_COLOR_LABEL", "Hi&ghlight color:");
		
		// HyperlinkDialog
		add(resource_list, "HyperlinkDialogHYPERLINK_CAPTION", "Hyperlink");
		// Labels for the two hyperlink fields. The messages below quote field names in \" escapes
		// as literal text.
		add(resource_list, "HyperlinkDialogTEXT_LABEL", "Text");
		add(resource_list, "HyperlinkDialogLINK_LABEL", "Link");
		add(resource_list, "HyperlinkDialogMSG_ERROR_EMPTY_DISPLAY_NAME", "The field \"Display text\" must not be empty");
		add(resource_list, "HyperlinkDialogMSG_ERROR_EMPTY_LINK", "The field \"URL\" must not be empty");
		add(resource_list, "HyperlinkDialogMSG_WARNING_BOOKMARK_DOESNT_EXIST", "The referenced bookmark does not exist in this document");
		
		// MessageDialog-Resources
		add(resource_list, "MessageDialogOK_BUTTON", "OK");
		// Each dialog gets its own key even where the text matches another dialog's ("OK",
		// "Cancel"). Changing the wording for one dialog therefore leaves the others as they are.
		add(resource_list, "MessageDialogCANCEL_BUTTON", "Cancel");
		add(resource_list, "MessageDialogYES_BUTTON", "Yes");
		add(resource_list, "MessageDialogYESALL_BUTTON", "Yes, all");
		add(resource_list, "MessageDialogABORT_BUTTON", "Abort");
		add(resource_list, "MessageDialogRETRY_BUTTON", "Retry");
        add(resource_list, "MessageDialogIGNORE_BUTTON", "Ignore");
		add(resource_list, "MessageDialogNO_BUTTON", "No");
		add(resource_list, "MessageDialogFORALL_BUTTON", "&Use for all");
		add(resource_list, "MessageDialogQUESTION_CAPTION", "Question");
		add(resource_list, "MessageDialogINFO_CAPTION", "Information");
		add(resource_list, "MessageDialogWARNING_CAPTION", "Warning");
		add(resource_list, "MessageDialogERROR_CAPTION", "Error");
		add(resource_list, "MessageDialogMESSAGE_CAPTION", "Message");
		// These keys end in upper-case "_ICON", while most other dialogs use "_icon". Copy the
		// case of an existing key rather than the convention of a neighbouring dialog.
		add(resource_list, "MessageDialogERROR_ICON", "stop.gif");
		add(resource_list, "MessageDialogINFO_ICON", "info.gif");
		add(resource_list, "MessageDialogQUESTION_ICON", "question.gif");
		add(resource_list, "MessageDialogWARNING_ICON", "exclamation.gif");
        
		// BAUSTEIN SearchDialog
		add(resource_list, "SearchDialogSEARCH_CAPTION", "Search");
		add(resource_list, "SearchDialogFILTER_CAPTION", "Filter");
		// Search and filter labels come in parallel pairs under their own keys.
		add(resource_list, "SearchDialogSEARCH_LABEL", "Search &for:");
		add(resource_list, "SearchDialogFILTER_LABEL", "Filter &for:");
		add(resource_list, "SearchDialogREPLACE_LABEL", "Re&place with:");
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
		add(resource_list, "SearchDialogBAUSTEIN_SEARCHFOLDER_OPENED_icon", "folderopened.gif");
		add(resource_list, "SearchDialogBAUSTEIN_SEARCHFOLDER_CLOSED_icon", "folderclosed.gif");
		add(resource_list, "SearchDialogBAUSTEIN_SEARCHFOLDER_ANONYMOUS", "* No Value *");
		
		// The same folder icon files appear again under the SearchDialog, FieldDialog and
		// DocumentPropertiesDialog keys. Renaming a file means updating every key that names it.
		add(resource_list, "FavouritesDialogFAVOURITES_FOLDER_OPENED_icon", "folderopened.gif");
		add(resource_list, "FavouritesDialogFAVOURITES_FOLDER_CLOSED_icon", "folderclosed.gif");
		add(resource_list, "FavouritesDialogFAVOURITES_icon", "favourite.gif");
		add(resource_list, "FavouritesDialogNEW_FAVOURITE_NAME", "New favourite");
		add(resource_list, "FavouritesDialogNEW_FOLDER_NAME", "New folder");
        // Entries that share the text between "ac_" and the final "_label", "_shortcut", "_icon"
        // or "_hint" belong to one action. The suffix is lower case and has to be copied exactly.
        add(resource_list, "FavouritesDialogac_RENAME_label", "Re&name");
		// Shortcut values use the text form read by javax.swing.KeyStroke.getKeyStroke(String).
		// Lower-case modifiers come first, then a key name taken from the KeyEvent VK_ constants
		// without the prefix, e.g. "control UP" for Ctrl+Up. That parser returns null for a string
		// it does not understand, so these values are never translated.
		add(resource_list, "FavouritesDialogac_RENAME_shortcut", "F2");
		add(resource_list, "FavouritesDialogac_REMOVE_label", "&Remove");
		add(resource_list, "FavouritesDialogac_REMOVE_shortcut", "DELETE");
		add(resource_list, "FavouritesDialogac_MOVE_UP_label", "Move &Up");
		add(resource_list, "FavouritesDialogac_MOVE_UP_shortcut", "control UP");
		add(resource_list, "FavouritesDialogac_MOVE_DOWN_label", "Move &Down");
		add(resource_list, "FavouritesDialogac_MOVE_DOWN_shortcut", "control DOWN");
		add(resource_list, "FavouritesDialogac_NEW_FOLDER_label", "New folder");
		add(resource_list, "FavouritesDialogac_INSERT_CLIPBOARD_label", "New favourite");
		add(resource_list, "FavouritesDialogac_APPLY_label", "&Apply");
		add(resource_list, "FavouritesDialogac_REVERT_label", "&Revert");
		add(resource_list, "FavouritesDialogac_NEW_FAVOURITE_label", "&New favourite");
		add(resource_list, "FavouritesDialogORGANIZE_FAVOURITES_DIALOG_TITLE", "Organize favourites");
		add(resource_list, "FavouritesDialogINSERT_FAVOURITE_DIALOG_TITLE", "Insert favourite");
		add(resource_list, "FavouritesDialogSAVE_FAVOURITE_DIALOG_TITLE", "Save favourite");
		// "Preview" recurs under many dialog prefixes. Each copy is translated on its own.
		add(resource_list, "FavouritesDialogPREVIEW_label", "Preview");
		add(resource_list, "FavouritesDialogFAVOURITES_label", "&Favourites");
		// The \n escapes put real line-feed characters into the stored message, so the text spans
		// several lines.
		add(resource_list, "FavouritesDialogCONFIRM_SAVE", "You have made changes to the favourites.\nDo you wish to save them?");
		add(resource_list, "FavouritesDialogOK_BTN_TEXT", "OK");
		add(resource_list, "FavouritesDialogCANCEL_BTN_TEXT", "Cancel");
		add(resource_list, "FavouritesDialogCLOSE_BTN_TEXT", "Close");
		add(resource_list, "FavouritesDialogCONFIRM_DELETE_NOT_EMPTY", "The selected folder is not empty. Do you really want to delete it?");
		// {0} is an index-based placeholder that the caller fills in. A translation may move it
		// but has to keep it. The \" escapes put literal double quotes around the name, so {0} =
		// "Letters" reads: Do you want to delete favourite "Letters"? If the text goes through
		// java.text.MessageFormat, a single quote opens a quoted section there, so an apostrophe
		// added in a translation has to be written as two.
		add(resource_list, "FavouritesDialogCONFIRM_DELETE_ITEM", "Do you want to delete favourite \"{0}\"?");
		// {0} is the limit named in the text, so with 50 it reads "... The maximum number of
		// favourites (50) has been reached."
		add(resource_list, "FavouritesDialogFAVOURITES_LIMIT_REACHED", "Too many favourites. The maximum number of favourites ({0}) has been reached. ");
		// Two placeholders: {0} is the name that already exists and {1} is the proposed one. With
		// {0} = "Drafts" and {1} = "Drafts 1": Folder "Drafts" already exists. Would you like to
		// use the name "Drafts 1" instead? A translation that reverses the order keeps the indices
		// and moves only their positions.
		add(resource_list, "FavouritesDialogFAVOURITES_CONFIRM_RENAME_FOLDER", "Folder \"{0}\" already exists. Would you like to use the name \"{1}\" instead?");
		add(resource_list, "FavouritesDialogFAVOURITES_CONFIRM_RENAME_FAVOURITE", "Favourite \"{0}\" already exists. Would you like to use the name \"{1}\" instead?");
		add(resource_list, "FavouritesDialogCONFIRM_ADD_MODELS_TO_FAVOURITE", "The selected text contains models.\nDo you really want to add it to favourites?");
		add(resource_list, "FavouritesDialogCONFIRM_FORCED_EXIT", "Favourites have been changed by another user.\nThe new settings have to be reloaded before editing.\nDo you wish to close the dialog now?");
		add(resource_list, "FavouritesDialogFAVOURITES_CONFIRM_OVERWRITE_FAVOURITE", "Do you want to overwrite favourite \"{0}\"?");
		add(resource_list, "FavouritesDialogFAVOURITES_SAVE_LOCATION", "N&ame");
        add(resource_list, "FavouritesDialogFAVOURITES_ROOT_NAME", "Favourites");
		add(resource_list, "FavouritesDialogINVALID_NAME_HINT", "Invalid node name");
        add(resource_list, "FavouritesDialogERROR_EMBEDDED_IMAGES", "The selection contains an image referencing a resource embedded in the document.\nA favourite cannot be created as the resource will not be available in other documents.");
		
		// ParagraphDialog
		add(resource_list, "ParagraphDialogac_PARAGRAPH_OK_label", "OK");
		add(resource_list, "ParagraphDialogac_PARAGRAPH_CANCEL_label", "Cancel");
		// Tab and box buttons reuse the same texts ("&Add", "&Remove", "Remove &All") under
		// separate keys, so each set can be reworded alone.
		add(resource_list, "ParagraphDialogac_ADDTABS_label", "&Add");
		add(resource_list, "ParagraphDialogac_SETTABS_label", "&Replace");
		add(resource_list, "ParagraphDialogac_REMOVETABS_label", "&Remove");
		add(resource_list, "ParagraphDialogac_REMOVEALLTABS_label", "Remove &All");
		add(resource_list, "ParagraphDialogac_SETBOX_label", "&Add");
		add(resource_list, "ParagraphDialogac_REMOVEBOX_label", "&Remove");
		add(resource_list, "ParagraphDialogac_REMOVEALLBOX_label", "Remove &All");
						
		add(resource_list, "ParagraphDialogPARAGRAPH_CAPTION", "Paragraph settings");
		
		// The tab titles and panel titles of the paragraph dialog are separate keys even where the
		// wording overlaps ("Alignment").
		add(resource_list, "ParagraphDialogINDENTS_TAB_TITLE", "Indents and alignment");
		add(resource_list, "ParagraphDialogTABS_TAB_TITLE", "Tabulators");
		add(resource_list, "ParagraphDialogTEXT_FLOW_TAB_TITLE", "Text flow");
        add(resource_list, "ParagraphDialogPROTECTION_TAB_TITLE", "Protection");
		add(resource_list, "ParagraphDialogBOX_TAB_TITLE", "Box");
				
		add(resource_list, "ParagraphDialogINDENTS_PANEL_TITLE", "Indents");
		add(resource_list, "ParagraphDialogALIGNMENT_PANEL_TITLE", "Alignment");
		add(resource_list, "ParagraphDialogPREVIEW_PANEL_TITLE", "Preview");
		add(resource_list, "ParagraphDialogLINE_SPACING_PANEL_TITLE", "Line spacing");
		
		add(resource_list, "ParagraphDialogTABS_POSITION_PANEL_TITLE", "Tabs position");
		add(resource_list, "ParagraphDialogTABS_ALIGNMENT_PANEL_TITLE", "Tabs alignment");
		
		add(resource_list, "ParagraphDialogLEFT_INDENT_CAPTION", "Left");
		add(resource_list, "ParagraphDialogRIGHT_INDENT_CAPTION", "Right");
		add(resource_list, "ParagraphDialogFIRST_INDENT_CAPTION", "First line");
		
		add(resource_list, "ParagraphDialogLEFT_ALIGN_RB_CAPTION", "Left");
		add(resource_list, "ParagraphDialogRIGHT_ALIGN_RB_CAPTION", "Right");
		add(resource_list, "ParagraphDialogCENTER_ALIGN_RB_CAPTION", "Center");
		add(resource_list, "ParagraphDialogJUSTIFY_ALIGN_RB_CAPTION", "Justify");
			
		// Tab alignment has its own keys apart from paragraph alignment above, which is why
		// "Center" and "Centered" can differ.
		add(resource_list, "ParagraphDialogTAB_LEFT_ALIGN_RB_CAPTION", "Left");
		add(resource_list, "ParagraphDialogTAB_RIGHT_ALIGN_RB_CAPTION", "Right");
		add(resource_list, "ParagraphDialogTAB_CENTER_ALIGN_RB_CAPTION", "Centered");
		add(resource_list, "ParagraphDialogTAB_DECIMAL_ALIGN_RB_CAPTION", "Decimal");
				
		add(resource_list, "ParagraphDialogTAB_DEFAULT_UNDERLINE_CAPTION", "Default");
		add(resource_list, "ParagraphDialogTAB_NO_UNDERLINE_CAPTION", "None");
		add(resource_list, "ParagraphDialogTAB_LINE_UNDERLINE_CAPTION", "Line");
		add(resource_list, "ParagraphDialogTAB_DOUBLE_UNDERLINE_CAPTION", "Double line");
		add(resource_list, "ParagraphDialogTAB_DOTS_UNDERLINE_CAPTION", "Dots");
		add(resource_list, "ParagraphDialogTABS_UNDERLINE_PANEL_TITLE", "Underline");
		add(resource_list, "ParagraphDialogTAB_STARS_LEFT_UNDERLINE_CAPTION", "Stars left");
		add(resource_list, "ParagraphDialogTAB_STARS_RIGHT_UNDERLINE_CAPTION", "Stars right");
			
		add(resource_list, "ParagraphDialogMESSAGE_INVALID_TABULATOR_POSITION", "Invalid tabulator position value.");
        add(resource_list, "ParagraphDialogMESSAGE_INVALID_BOX_START_POSITION", "Invalid vertical line position.");
		
		add(resource_list, "ParagraphDialogHYPHENATION_PANEL_TITLE", "Hyphenation and spelling");
		add(resource_list, "ParagraphDialogHYPHENATION_NONE", "No hyphenation");
		// Hyphenation language display names. The keys carry the language as a word, not a locale
		// code.
		add(resource_list, "ParagraphDialogHYPHENATION_GERMAN", "German");
		add(resource_list, "ParagraphDialogHYPHENATION_ENGLISH", "English");
		add(resource_list, "ParagraphDialogHYPHENATION_CZECH", "Czech");
		add(resource_list, "ParagraphDialogHYPHENATION_CAPTION", "Hyphenation");
		add(resource_list, "ParagraphDialogSPELLCHECK_CAPTION", "Spellcheck");
		add(resource_list, "ParagraphDialogLANGUAGE_CAPTION", "Language");
        
        add(resource_list, "ParagraphDialogBOX_PANEL_TITLE", "Frame");
        add(resource_list, "ParagraphDialogBOX_START_CHK_CAPTION", "Draw line before the paragraph."); 
        add(resource_list, "ParagraphDialogBOX_END_CHK_CAPTION", "Close frame after the paragraph"); 
        add(resource_list, "ParagraphDialogBOX_START_SET_CAPTION", "Set");
        add(resource_list, "ParagraphDialogBOX_START_REMOVE_CAPTION", "Remove");
        add(resource_list, "ParagraphDialogBOX_START_REMOVE_ALL_CAPTION", "Remove All");
		add(resource_list, "ParagraphDialogBOX_PANEL_VERTICAL_TITLE", "Vertical lines");
		add(resource_list, "ParagraphDialogBOX_LINE_VALUE_CAPTION", "cm from left paragraph margin");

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
        add(resource_list, "ParagraphDialogGAP_BEFORE_RESOLUTION_CAPTION", "Before resolution");
        add(resource_list, "ParagraphDialogGAP_AFTER_RESOLUTION_CAPTION", "After resolution");
        // The paragraph and picture dialogs each hold their own Overwrite/Combine names under
        // separate keys.
        add(resource_list, "ParagraphDialogGAP_RESOLUTION_OVERWRITE_NAME", "Overwrite");
        add(resource_list, "ParagraphDialogGAP_RESOLUTION_COMBINE_NAME", "Combine");
        add(resource_list, "ParagraphDialogGAP_MIN_PAGE_TOP", "Min. distance from page top");
        add(resource_list, "ParagraphDialogUNDERLINE_THROUGH_TABS_CAPTION", "Underline through tabs");
        add(resource_list, "ParagraphDialogSTYLE_LIST_CAPTION", "&Paragraph style");
        add(resource_list, "ParagraphDialogBLANK_CAPTION", "Blanks resolution");
        add(resource_list, "ParagraphDialogREDUCE_MULTIPLE_BLANKS_CAPTION", "Reduce multiple blanks");
        add(resource_list, "ParagraphDialogREMOVE_BLANKS_INFRONT_PUNCTUATION", "Remove blanks in front of punctuation marks");
        add(resource_list, "ParagraphDialogCASE_CORRECTION_CAPTION", "Case correction");
        add(resource_list, "ParagraphDialogNEXT_CASE_CORRECTION_CAPTION", "Next paragraph first letter case correction");
		add(resource_list, "ParagraphDialogCORRECTION_LOWER_CAPTION", "Lower");
		add(resource_list, "ParagraphDialogCORRECTION_UPPER_CAPTION", "Upper");
        add(resource_list, "ParagraphDialogCORRECTION_NONE_CAPTION", "None");
        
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
		
		// The Bullet dialog keys use "_LBL" for field labels and "BT_", "AL_" and "GBT_" prefixes
		// for choice names.
		add(resource_list, "BulletDialogPOSITION_PANEL_TITLE", "Position and type");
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
		add(resource_list, "BulletDialogBT_NONE", "None");
		add(resource_list, "BulletDialogBT_BULLET", "Bullet");
		add(resource_list, "BulletDialogBT_NUMBER", "Number");
		add(resource_list, "BulletDialogBT_LETTER", "Letter");
		add(resource_list, "BulletDialogBT_ROMAN", "Roman (uppercase)");
		add(resource_list, "BulletDialogBT_ROMANLOWCASE", "Roman (lowercase)");
		add(resource_list, "BulletDialogBT_MULTILEVEL", "Multilevel numbering");
		add(resource_list, "BulletDialogBT_GRAPHICS", "Graphics");
		add(resource_list, "BulletDialogBT_FONT", "&Font");
		add(resource_list, "BulletDialogBT_SYMBOL", "...");
		add(resource_list, "BulletDialogFONT_ICON", "font.gif");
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
			
		add(resource_list, "BulletDialogEX_LEVEL_NOT_SET", "Level is not set.");
		add(resource_list, "BulletDialogEX_BULLET_TYPE_NOT_SET", "Bullet type is not set.");		
		add(resource_list, "BulletDialogEX_START_FROM_NOT_SET", "Start from value is not set.");
		add(resource_list, "BulletDialogEX_BULLET_CHAR_NOT_SET", "Character value is not set.");
		
		add(resource_list, "BulletDialogNONE_BULLET_LABEL", "NONE");
		add(resource_list, "BulletDialogGBT_CIRCLE", "Type 0");
		add(resource_list, "BulletDialogGBT_BOX", "Type 1");
		add(resource_list, "BulletDialogGBT_BOX_SHADE_SMALL", "Type 2");
		add(resource_list, "BulletDialogGBT_BOX_SHADE_LARGE", "Type 3");
		add(resource_list, "BulletDialogGBT_DIAMOND", "Type 4");
		add(resource_list, "BulletDialogGBT_TRIANGLE", "Type 5");
        add(resource_list, "BulletDialogSELECT_COLOR_CAPTION", "Select color");
		
		// Picture Dialog
		add(resource_list, "PictureDialogPICTURE_CAPTION", "Image");
		// Icon and label for the picture-dialog actions. The ratio icon file also appears under
		// SIZE_RATIO_ICO.
		add(resource_list, "PictureDialogac_RATIO_icon", "ratio.gif");
		add(resource_list, "PictureDialogac_PICTURE_FILE_label", "...");
		
		add(resource_list, "PictureDialogFILE_CAPTION", "File");
		add(resource_list, "PictureDialogPOSITION_CAPTION", "Position");
		add(resource_list, "PictureDialogROTATION_CAPTION", "Rotation");
		add(resource_list, "PictureDialogSIZE_CAPTION", "Size");
		add(resource_list, "PictureDialogPREVIEW_CAPTION", "Preview");
		add(resource_list, "PictureDialogPOSITION_X_LBL", "&X");
		add(resource_list, "PictureDialogPOSITION_Y_LBL", "&Y");
		add(resource_list, "PictureDialogPOSITION_REL_CHK", "&Relative");		
		add(resource_list, "PictureDialogSIZE_WIDTH_LBL", "&Width");
		add(resource_list, "PictureDialogSIZE_HEIGHT_LBL", "&Height");
		add(resource_list, "PictureDialogROTATION_ANGLE_LBL", "&Angle");
		add(resource_list, "PictureDialogSIZE_ORI_CHK", "&Original");
		add(resource_list, "PictureDialogSIZE_RATIO_BTN", "x");
		add(resource_list, "PictureDialogSIZE_RATIO_ICO", "ratio.gif");
		
		add(resource_list, "PictureDialogOK_BTN_TEXT", "OK");
		add(resource_list, "PictureDialogCANCEL_BTN_TEXT", "Cancel");
		// Shown in place of the preview when there is no image to display.
		add(resource_list, "PictureDialogNO_PICTURE_TEXT", "Image not found.");
		add(resource_list, "PictureDialogIMAGE_FILES_CAPTION", "Image files");
		add(resource_list, "PictureDialogALL_FILES_CAPTION", "All files (*.*)");
		add(resource_list, "PictureDialogMISSING_X_POSITION", "Please enter the X coordinate");
		add(resource_list, "PictureDialogMISSING_Y_POSITION", "Please enter the Y coordinate");
		add(resource_list, "PictureDialogMISSING_WIDTH", "Please enter the desired image width");
		add(resource_list, "PictureDialogMISSING_HEIGHT", "Please enter the desired image height");
		add(resource_list, "PictureDialogMISSING_ROTATION", "Please enter the desired image rotation");
        add(resource_list, "PictureDialogWRAP_BEHIND_BTN", "Be&hind text");
		add(resource_list, "PictureDialogWRAP_BETWEEN_BTN", "Bet&ween paragraphs");
		add(resource_list, "PictureDialogWRAP_PANEL_TITLE", "Position in text");
		
		add(resource_list, "PictureDialogGAP_CAPTION", "Gaps");
        add(resource_list, "PictureDialogGAP_AFTER_CAPTION", "After image");
		add(resource_list, "PictureDialogGAP_BEFORE_RESOLUTION_CAPTION", "Before resolution");
		add(resource_list, "PictureDialogGAP_AFTER_RESOLUTION_CAPTION", "After resolution");
		// Same gap-resolution texts as in the paragraph dialog, but separate keys, so they can
		// diverge.
		add(resource_list, "PictureDialogGAP_RESOLUTION_OVERWRITE_NAME", "Overwrite");
		add(resource_list, "PictureDialogGAP_RESOLUTION_COMBINE_NAME", "Combine");
		add(resource_list, "PictureDialogGAP_MIN_PAGE_TOP", "Min. distance from page top");
		add(resource_list, "PictureDialogOPTIONS_PANEL_CAPTION", "Options");
		add(resource_list, "PictureDialogBORDER_BTN", "Draw &border");
		add(resource_list, "PictureDialogHIDDEN_BTN", "Hi&dden");
		add(resource_list, "PictureDialogPROTECTION_PANEL_CAPTION", "Paragraph protection");
		add(resource_list, "PictureDialogKEEP_WITH_NEXT_BTN", "Bind with the following paragraph");
		add(resource_list, "PictureDialogKEEP_WITH_PREVIOUS_BTN", "Bind with the previous paragraph");
		add(resource_list, "PictureDialogPREV_WIDOWS_CAPTION", "Take over lines from previous paragraph");
		add(resource_list, "PictureDialogPAGE_BREAK_PANEL_TITLE", "Insert Page Break");
		add(resource_list, "PictureDialogBREAK_BEFORE_BTN", "Before image");
		add(resource_list, "PictureDialogBREAK_AFTER_BTN", "After image");
		add(resource_list, "PictureDialogMINIMUM_SPACE_CAPTION", "If remaining space less than");
        add(resource_list, "PictureDialogMAIN_TAB_CAPTION", "Main");
        add(resource_list, "PictureDialogTEXT_FLOW_TAB_CAPTION", "Text flow");
        add(resource_list, "PictureDialogDESCRIPTION_CAPTION", "Description");
        add(resource_list, "PictureDialogLINK_CAPTION", "Link");
        add(resource_list, "PictureDialogBASELINE_SHIFT", "Baseline shift");
		
		// Model dialog: action entries use the "ac_" form with lower-case _label, _icon and
		// _shortcut suffixes.
		add(resource_list, "ModelDialogTITLE", "Select model");
		add(resource_list, "ModelDialogac_MOVEUP_icon", "moveup.gif");
		add(resource_list, "ModelDialogac_MOVEDOWN_icon", "movedown.gif");
		add(resource_list, "ModelDialogac_SORTUP_icon", "up.gif");
		add(resource_list, "ModelDialogac_SORTDOWN_icon", "down.gif");
		add(resource_list, "ModelDialogac_OK_label", "OK");
		add(resource_list, "ModelDialogac_CANCEL_label", "Cancel");
		add(resource_list, "ModelDialogac_ADD_label", "&Add");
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
		// "F5" is a bare key name in KeyStroke text form, with no modifier.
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
		add(resource_list, "ModelDialogac_MULTIWORDSEARCH_label", "Multiple word search:");
		add(resource_list, "ModelDialogMULTIWORDSEARCHVALUE_PHRASE", "Phrase");
		add(resource_list, "ModelDialogMULTIWORDSEARCHVALUE_CONTAINS_ONE", "Contains one");
		add(resource_list, "ModelDialogMULTIWORDSEARCHVALUE_CONTAINS_ALL", "Contains all");
		
		// Resources for cell border dialog
		add(resource_list, "CellBordersDialogDIALOG_TITLE", "Cell format");
		// Every border side has a plain icon and a "_SELECTED" icon key. A new side needs both
		// entries, following the same naming.
		add(resource_list, "CellBordersDialogac_BORDERS_NONE_icon", "borders_none.gif");
		add(resource_list, "CellBordersDialogac_BORDERS_ALL_icon", "borders_all.gif");
		add(resource_list, "CellBordersDialogac_BORDERS_AROUND_icon", "borders_around.gif");
		add(resource_list, "CellBordersDialogac_BORDERS_GRID_icon", "borders_grid.gif");
		add(resource_list, "CellBordersDialogac_BORDERS_NOCHANGE_icon", "borders_nochange.gif");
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
		add(resource_list, "CellBordersDialogBORDER_HORIZ_NOCHANGE_icon", "border_horiz_nochange.gif");
		add(resource_list, "CellBordersDialogBORDER_VERT_NOCHANGE_icon", "border_vert_nochange.gif");
				
		add(resource_list, "CellBordersDialogSET_BORDERS_CAPTION", "Set borders");
		add(resource_list, "CellBordersDialogBORDERS_NONE_CAPTION", "None");
		add(resource_list, "CellBordersDialogBORDERS_ALL_CAPTION", "All");
		add(resource_list, "CellBordersDialogBORDERS_AROUND_CAPTION", "Around");
		add(resource_list, "CellBordersDialogBORDERS_GRID_CAPTION", "Grid");
		add(resource_list, "CellBordersDialogBORDERS_NOCHANGE_CAPTION", "No change");
		add(resource_list, "CellBordersDialogSTYLE_CAPTION", "Style");
		add(resource_list, "CellBordersDialogLINE_COLOR_CAPTION", "&Color");
		add(resource_list, "CellBordersDialogBACKGROUND_COLOR_CAPTION", "Background color");
		add(resource_list, "CellBordersDialogWIDTH_CAPTION", "Width");
		// The _CAPTION entries are visible text, unlike the _icon entries above them, which hold
		// file names.
		add(resource_list, "CellBordersDialogPREVIEW_CAPTION", "Preview");
		add(resource_list, "CellBordersDialogAPPLY_TO_CAPTION", "Apply to");
		add(resource_list, "CellBordersDialogAPPLY_TO_TABLE", "Table");
		add(resource_list, "CellBordersDialogAPPLY_TO_SELECTION", "Selection");
		add(resource_list, "CellBordersDialogSELECT_COLOR_CAPTION", "Select color");
		add(resource_list, "CellBordersDialogSELECT_COLOR_icon", "palette.gif");
		add(resource_list, "CellBordersDialogTAB_TITLE_BORDERS", "Borders");
		add(resource_list, "CellBordersDialogTAB_TITLE_SETTINGS", "Settings");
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
        add(resource_list, "CellBordersDialogVALIGN_CAPTION", "Vertical alignment");
		add(resource_list, "CellBordersDialogVALIGN_TOP", "Top");
		add(resource_list, "CellBordersDialogVALIGN_CENTER", "Center");
		add(resource_list, "CellBordersDialogVALIGN_BOTTOM", "Bottom");
		add(resource_list, "CellBordersDialogFOOTER_ON_LAST_PAGE_CAPTION", "Footer on the last page");
		add(resource_list, "CellBordersDialogHEADER_ON_FIRST_PAGE_CAPTION", "Header on the first page");
		add(resource_list, "CellBordersDialogTAB_TITLE_CELL", "Cell");
		add(resource_list, "CellBordersDialogTAB_TITLE_TABLE", "Table");
		add(resource_list, "CellBordersDialogINDENT_LABEL", "Inset");
		add(resource_list, "CellBordersDialogSPACING_TITLE", "Spacing to contents");
		add(resource_list, "CellBordersDialogSPACING_LEFT", "Left");
		add(resource_list, "CellBordersDialogSPACING_RIGHT", "Right");
		add(resource_list, "CellBordersDialogSPACING_TOP", "Top");
		add(resource_list, "CellBordersDialogSPACING_BOTTOM", "Bottom");
		add(resource_list, "CellBordersDialogFRAME_THROGH_SPACING_LABEL", "Include space before/after");
		
		// Configuration dialog buttons, under the same per-dialog key pattern.
		add(resource_list, "ConfigurationDialogOK_BUTTON", "OK");
		add(resource_list, "ConfigurationDialogCANCEL_BUTTON", "Cancel");
	
		add(resource_list, "ConfigurationDialogDIALOG_TITLE", "Configuration");
	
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
	
        add(resource_list, "ConfigurationDialogPRINTER_TRAY_OPTIONS_CAPTION", "Printer tray configuration");
        add(resource_list, "ConfigurationDialogPRINTER_TRAY_OPTIONS_DESCRIPTION", "Printer tray configuration");
        
		add(resource_list, "ConfigurationDialogCOLOR_OPTIONS_CAPTION", "Colors");
		add(resource_list, "ConfigurationDialogCOLOR_OPTIONS_DESCRIPTION", "Colors in editor");
        add(resource_list, "ConfigurationDialogCOLOR_OPTIONS_PREVIEW_DESCRIPTION", "Colors in preview");
        add(resource_list, "ConfigurationDialogOPTION_CURSOR_COLOR", "Cursor color");
		add(resource_list, "ConfigurationDialogOPTION_HIGHLIGHT_CURSOR", "Highlight cursor");

		add(resource_list, "ConfigurationDialogRESET_BUTTON", "&Reset");
		add(resource_list, "ConfigurationDialogCONFIRM_RESET_CAPTION", "Currently selected options will be reset to default values.\n Do you wish to continue?");
		add(resource_list, "ConfigurationDialogCONFIRM_RESET_TITLE", "Confirmation");
        add(resource_list, "ConfigurationDialogMTEXT_TRAY_TITLE", "Logical Tray");
		add(resource_list, "ConfigurationDialogPRINTER_TRAY_TITLE", "Printer Tray");
		add(resource_list, "ConfigurationDialogPRINTER_LIST_TITLE", "Printer List");
		add(resource_list, "ConfigurationDialogColorProtectedTextUseDefaultLabel", "Use dimmed original text color");
		add(resource_list, "ConfigurationDialogColorFocusControlUseDefaultLabel", "Use system default");
		
		// {0} is filled at the position shown, so 2 gives "Tray 2".
		add(resource_list, "ConfigurationDialogMTEXT_TRAY" , "Tray {0}");	
		// The part after "Media." mixes all lower-case names ("auto-select", "large-capacity")
		// with capitalised hyphenated ones ("Manual-Envelope", "Form-Source"). Each has to stay
		// exactly as written, including case and hyphens, because the lookup is case-sensitive.
		add(resource_list, "ConfigurationDialogMedia.auto-select" , "Auto Select");
		add(resource_list, "ConfigurationDialogMedia.top" , "Top");
		add(resource_list, "ConfigurationDialogMedia.middle" , "Middle");
		add(resource_list, "ConfigurationDialogMedia.bottom" , "Bottom");
		add(resource_list, "ConfigurationDialogMedia.envelope" , "Envelope");
		add(resource_list, "ConfigurationDialogMedia.manual" , "Manual");
		add(resource_list, "ConfigurationDialogMedia.large-capacity" , "Large Capacity");
		add(resource_list, "ConfigurationDialogMedia.main" , "Main");
		add(resource_list, "ConfigurationDialogMedia.side" , "Side Feeder");
		add(resource_list, "ConfigurationDialogMedia.Manual-Envelope" , "Manual Envelope");
		add(resource_list, "ConfigurationDialogMedia.Automatic-Feeder" , "Automatic Feeder");
		add(resource_list, "ConfigurationDialogMedia.Tractor-Feeder" , "Tractor Feeder");	
		add(resource_list, "ConfigurationDialogMedia.Small-Format" , "Small Format");
		add(resource_list, "ConfigurationDialogMedia.Large-Format" , "Large Format");
		add(resource_list, "ConfigurationDialogMedia.Cassette" , "Cassette");
		add(resource_list, "ConfigurationDialogMedia.Form-Source" , "Form source");
		
		add(resource_list, "ConfigurationDialogHAS_SERVER_TRAYS" , "The tray mappings with gray background are maintained centrally on the server.");
        
		// From here the entry names are in mixed case ("ShowParagraphMarks") instead of upper case
		// with underscores. The lookup is case-sensitive, so the exact spelling counts.
		add(resource_list, "ConfigurationDialogShowParagraphMarks", "Paragraph marks");
		add(resource_list, "ConfigurationDialogShowModelNames", "Model marks");
		add(resource_list, "ConfigurationDialogShowFields", "Fields");
		add(resource_list, "ConfigurationDialogShowImages", "Images");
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
        add(resource_list, "ConfigurationDialogEditorAntialiasing", "Text rendering optimization");
        // The suffixes after "EditorAntialiasing." are the java.awt.RenderingHints text
        // antialiasing value names in lower case (OFF, ON, GASP, LCD_HRGB and so on). HRGB and
        // HBGR differ only in the horizontal subpixel order (red-green-blue versus
        // blue-green-red), which is why the display texts are just "Horizontal" and "Horizontal
        // 2". VRGB and VBGR are the vertical counterparts.
        add(resource_list, "ConfigurationDialogEditorAntialiasing.off", "Off");
        add(resource_list, "ConfigurationDialogEditorAntialiasing.on", "Standard");
        add(resource_list, "ConfigurationDialogEditorAntialiasing.gasp", "Standard, excluding small fonts");
        add(resource_list, "ConfigurationDialogEditorAntialiasing.lcd_hrgb", "LCD Display (Horizontal)");
        add(resource_list, "ConfigurationDialogEditorAntialiasing.lcd_hbgr", "LCD Display (Horizontal 2)");
        add(resource_list, "ConfigurationDialogEditorAntialiasing.lcd_vrgb", "LCD Display (Vertical)");
        add(resource_list, "ConfigurationDialogEditorAntialiasing.lcd_vbgr", "LCD Display (Vertical 2)");
        add(resource_list, "ConfigurationDialogModelDialogLocation", "Model Dialog Location");
        // Each suffix after "ModelDialogLocation." is a separate key with a dot in it. The dot is
        // ordinary key text; nothing here splits on it.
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
        add(resource_list, "ConfigurationDialogSaveOptionsOnExit", "&Save options on exit");
        add(resource_list, "ConfigurationDialogPrintWithDialog", "Show print dialog when printing from toolbar");
        add(resource_list, "ConfigurationDialogStartupFolder", "Startup Folder");
        // Same dotted-suffix form as the other configuration choices. The three options sit next
        // to their heading key "ConfigurationDialogStartupFolder".
        add(resource_list, "ConfigurationDialogStartupFolder.home", "Home Folder");
        add(resource_list, "ConfigurationDialogStartupFolder.previous", "Previous");
        add(resource_list, "ConfigurationDialogStartupFolder.postbox", "Postbox");
        add(resource_list, "ConfigurationDialogStartupFolder.groupbox", "Group Postbox");        
        add(resource_list, "ConfigurationDialogShowDocumentCount", "Number of documents in selected folder");
        
		// Signature dialog texts.
		add(resource_list, "SignatureDialogDIALOG_TITLE", "Sign document");
       	add(resource_list, "SignatureDialogLEFT_CAPTION", "Signature left");
        add(resource_list, "SignatureDialogRIGHT_CAPTION", "Signature right");
		add(resource_list, "SignatureDialogACCEPT_CAPTION", "Accept document");
		add(resource_list, "SignatureDialogPASSWORD_CAPTION", "Password");
		add(resource_list, "SignatureDialogMESSAGE_INVALID_PASSWORD", "Invalid password.");
		add(resource_list, "SignatureDialogDIALOG_icon", "");

		// Field dialog tab, list and button texts.
		add(resource_list, "FieldDialogFIELDS_TAB_NAME", "Fields");
		add(resource_list, "FieldDialogPROVIDERS_TAB_NAME", "Providers");
		add(resource_list, "FieldDialogFIELD_CAPTION", "Insert field");
		add(resource_list, "FieldDialogPROVIDERS_LIST_LABEL", "Providers");
		add(resource_list, "FieldDialogFIELDS_LIST_LABEL", "Fields list");
		add(resource_list, "FieldDialogFIELDS_ALL_FIELDS_LABEL", "Show all fields");
		add(resource_list, "FieldDialogOK_BTN_TEXT", "OK");
		add(resource_list, "FieldDialogCANCEL_BTN_TEXT", "Cancel");

		// The "SYS_" entries give the display names for field choices. The key suffix, not the
		// text, identifies each entry.
		add(resource_list, "FieldDialogSYS_DOCUMENT_NAME", "Document name");
		add(resource_list, "FieldDialogSYS_FOLDER_NAME", "Folder name");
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
		// "(hh:mm)" and "(hh:mm:ss)" are display text only here, not a date pattern.
		add(resource_list, "FieldDialogSYS_TIME", "Current time (hh:mm)");
		add(resource_list, "FieldDialogSYS_TIMEEXACT", "Current time (hh:mm:ss)");
		add(resource_list, "FieldDialogSYS_DUPLICATE", "Duplicate");
		add(resource_list, "FieldDialogSYS_USERNAME", "Current user presentation name");
		add(resource_list, "FieldDialogSYS_LOGINNAME", "Current user login name");
		add(resource_list, "FieldDialogSYS_BULLETVALUE", "Latest bullet or numbering value");
		add(resource_list, "FieldDialogSYS_PAGECOUNT", "Number of pages");
		add(resource_list, "FieldDialogSYS_SELECTED_PRINTER", "Selected local printer");
		add(resource_list, "FieldDialogFOLDER_OPENED_icon", "folderopened.gif");
	 	add(resource_list, "FieldDialogFOLDER_CLOSED_icon", "folderclosed.gif");
	 	add(resource_list, "FieldDialogPROVIDER_icon", "provider.gif");
	 	
	 	// SpellDialog resources
    add(resource_list, "SpellDialogac_REPLACEALL_label", "Replace all");
    add(resource_list, "SpellDialogac_REPLACE_label", "Replace");
    // The "ac_" action labels of the spell dialog have no '&' and no shortcut entries.
    add(resource_list, "SpellDialogac_IGNOREALL_label", "Ignore all");
    add(resource_list, "SpellDialogac_IGNORE_label", "Ignore");
    add(resource_list, "SpellDialogac_ADDTODICT_label", "Add to dictionary");
    add(resource_list, "SpellDialogac_DELETE_label", "Delete word");
    add(resource_list, "SpellDialogac_PREVIOUS_label", "Previous");
    add(resource_list, "SpellDialogac_NEXT_label", "Next");
    add(resource_list, "SpellDialogac_SUGGESTIONS_label", "Suggestions");
    add(resource_list, "SpellDialogac_CLOSE_label", "Close");
    add(resource_list, "SpellDialogBLACKLIST_ERRORS_ONLY", "Show blacklist errors only");
    add(resource_list, "SpellDialogDIALOG_TITLE", "Spellcheck");
    add(resource_list, "SpellDialogSUGGESTIONS_CAPTION", "Suggestions");
    add(resource_list, "SpellDialogCORRECTION_CAPTION", "Correction");
    add(resource_list, "SpellDialogCORRECTION_GROUP", "Correction");
    add(resource_list, "SpellDialogWORD_CAPTION", "Word");
    add(resource_list, "SpellDialogLANGUAGE_CAPTION", "Language");
    add(resource_list, "SpellDialogSHOW_SUGGESTIONS_CAPTION", "Show suggestions automatically");
    add(resource_list, "SpellDialogDEFAULT_LANGUAGE", "Default ({0})");
    add(resource_list, "SpellDialogCONFIRMATION_TITLE", "Confirmation");
    add(resource_list, "SpellDialogRESTART_CONFIRMATION", "Spell checking has been performed to the end of the document. No errors have been found.\nDo you want to continue from the top of the document?");
    // The part between "SpellDialog" and "_label" is written in Locale.toString() form: the
    // language alone ("de") or language_COUNTRY ("de_CH"). No entry carries a variant part.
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
    // Three placeholders filled by position: {0} after "by", and {1} and {2} after "on". A
    // translation may reorder them but has to keep all three indices.
    add(resource_list, "DocumentPropertiesDialogACCEPTED_FORMAT_STRING", "Accepted by {0} on {1} {2}");
    add(resource_list, "DocumentPropertiesDialogLEFT_SIGNATURE_FORMAT_STRING", "Left signature by {0} on {1} {2}");
    add(resource_list, "DocumentPropertiesDialogRIGHT_SIGNATURE_FORMAT_STRING", "Right signature by {0} on {1} {2}");
    add(resource_list, "DocumentPropertiesDialogPASSWORD_NOMATCH_MESSAGE", "Password and confirmation do not match.");
    add(resource_list, "DocumentPropertiesDialogENTER_PASSWORD_CAPTION", "Enter password and confirmation");
    add(resource_list, "DocumentPropertiesDialogPASSWORD_CAPTION", "Password");
    add(resource_list, "DocumentPropertiesDialogCONFIRMATION_CAPTION", "Confirmation");
    add(resource_list, "DocumentPropertiesDialogRESET_PASSWORD_CAPTION", "Reset password");
    // Written in java.text.SimpleDateFormat pattern letters, not prose, so it is not translated
    // word by word. Upper-case MM is the month and lower-case mm the minutes; swapping their case
    // moves minutes into the month field without any error. HH runs 0 to 23, so five seconds past
    // seven minutes after two in the afternoon gives the time part "14:07:05". Any literal letter
    // added to the pattern would have to be enclosed in single quotes.
    add(resource_list, "DocumentPropertiesDialogDATE_TIME_FORMAT", "dd.MM.yyyy HH:mm:ss");
    add(resource_list, "DocumentPropertiesDialogNOT_AVAILABLE", "n/a");
    add(resource_list, "DocumentPropertiesDialogPROPERTIES_icon", "props.gif");
	add(resource_list, "DocumentPropertiesDialogPASSWORD_icon", "key.gif");
	add(resource_list, "DocumentPropertiesDialogSIGNATURES_icon", "pen.gif");
	add(resource_list, "DocumentPropertiesDialogMETADATA_CAPTION", "Metadata");
	add(resource_list, "DocumentPropertiesDialogMETADATA_icon", "attribute_obj.gif");
	add(resource_list, "DocumentPropertiesDialogMETADATA_FOLDER_OPENED_icon", "folderopened.gif");
	add(resource_list, "DocumentPropertiesDialogMETADATA_FOLDER_CLOSED_icon", "folderclosed.gif");
	add(resource_list, "DocumentPropertiesDialogMETADATA_KEY_CAPTION", "key");
	add(resource_list, "DocumentPropertiesDialogMETADATA_VALUE_CAPTION", "value");
    // Label and icon for one action share the part between "ac_" and the suffix, as with the other
    // action keys.
    add(resource_list, "DocumentPropertiesDialogac_PREVIEW_VERSION_label", "&Preview");
	add(resource_list, "DocumentPropertiesDialogac_PREVIEW_VERSION_icon", "preview.gif");
	add(resource_list, "DocumentPropertiesDialogac_DIFF_VERSION_label", "&Compare versions");
	add(resource_list, "DocumentPropertiesDialogac_DIFF_VERSION_icon", "diff.gif");
	add(resource_list, "DocumentPropertiesDialogVERSION_COLUMN_AUTHOR", "Author");
	add(resource_list, "DocumentPropertiesDialogVERSION_COLUMN_DATE", "Date");
	add(resource_list, "DocumentPropertiesDialogVERSION_COLUMN_DESCRIPTION", "Description");
	add(resource_list, "DocumentPropertiesDialogVERSION_CHECKBOX_CAPTION", "Keep old versions of the document");
	add(resource_list, "DocumentPropertiesDialogVERSION_TAB_CAPTION", "Versions");
	add(resource_list, "DocumentPropertiesDialogVERSIONS_icon", "versions.gif");
	add(resource_list, "DocumentPropertiesDialogCANCEL_OMS_DOCUMENT", "Cancel document");
    add(resource_list, "DocumentPropertiesDialogSHOW_OMS_STATE", "Show state");
	add(resource_list, "DocumentPropertiesDialogDestination", "Destination");
	add(resource_list, "DocumentPropertiesDialogUser", "User");
	add(resource_list, "DocumentPropertiesDialogTimestamp", "Timestamp");
	add(resource_list, "DocumentPropertiesDialogKey", "Key");
	add(resource_list, "DocumentPropertiesDialogValue", "Value");
	add(resource_list, "DocumentPropertiesDialogState", "State");
    add(resource_list, "DocumentPropertiesDialogPRINTOUTS_TITLE", "Printouts");
	    
    // This dialog keeps its own OK, Cancel and Close keys, separate from those of the properties
    // dialog.
    add(resource_list, "DocumentVersionsDialogOK_BUTTON", "OK");
    add(resource_list, "DocumentVersionsDialogCANCEL_BUTTON", "Cancel");
    add(resource_list, "DocumentVersionsDialogCLOSE_BUTTON", "Close");
    add(resource_list, "DocumentVersionsDialogDIALOG_CAPTION", "Document versions");	
	    
	// INFO1 to INFO3 read as one sentence split over three keys. A translation has to break its
	// sentence into three pieces in the same order.
	add(resource_list, "AboutDialogOK_BUTTON", "OK");
	add(resource_list, "AboutDialogDIALOG_TITLE", "About");
	add(resource_list, "AboutDialogINFO1", "Throw away papyrus and");
	add(resource_list, "AboutDialogINFO2", "enter the world of electronic");
	add(resource_list, "AboutDialogINFO3", "word processing...");
	add(resource_list, "AboutDialogCOPYRIGHT1", "Copyright (c) 1980-{0}");
	add(resource_list, "AboutDialogCOYPRIGHT2", "Sample Works Ltd.");
	add(resource_list, "AboutDialogVERSION_FORMAT", "Version {0}");
	add(resource_list, "AboutDialogPRODUCT", "M/TEXT Editor");
	add(resource_list, "AboutDialogSPLASH_ICON", "mtext.png");
	add(resource_list, "AboutDialogSERVER_FORMAT", "Server {0}");

    // Columns dialog buttons.
    add(resource_list, "ColumnsDialogOK_BUTTON", "OK");
	add(resource_list, "ColumnsDialogCANCEL_BUTTON", "Cancel");
	
	add(resource_list, "ColumnsDialogDIALOG_TITLE", "Set columns");
	
	// Icon file names for the one-, two- and three-column choices. Each icon key has a matching
	// _label key below.
	add(resource_list, "ColumnsDialogONE_COL_icon", "onecol.gif");
	add(resource_list, "ColumnsDialogTWO_COLS_icon", "twocols.gif");	
	add(resource_list, "ColumnsDialogTHREE_COLS_icon", "threecols.gif");
	
	add(resource_list, "ColumnsDialogONE_COL_label", "One");
	add(resource_list, "ColumnsDialogTWO_COLS_label", "Two");	
	add(resource_list, "ColumnsDialogTHREE_COLS_label", "Three");
		
	// The text of USE_FOR_label is finished by one of the three labels below, e.g. "Use the
	// settings" + "for the whole document". A translation has to keep the pieces joinable in that
	// order.
	add(resource_list, "ColumnsDialogUSE_FOR_label", "Use the settings");
	add(resource_list, "ColumnsDialogUSE_FOR_DOCUMENT_label", "for the whole document");
	add(resource_list, "ColumnsDialogUSE_FROM_HERE_label", "from current document position");
	add(resource_list, "ColumnsDialogUSE_FOR_SELECTION_label", "for current selection");
	
	add(resource_list, "ColumnsDialogCOLUMNS_label", "Columns");
	
	add(resource_list, "SymbolDialogOK_BTN_TEXT", "OK");
	add(resource_list, "SymbolDialogCANCEL_BTN_TEXT", "Cancel");
	// Title for the symbol dialog. The subset names that follow are listed under hex-suffixed
	// keys.
	add(resource_list, "SymbolDialogTITLE", "Insert symbol");	
    add(resource_list, "SymbolDialogFONT_LABEL", "&Font");
    add(resource_list, "SymbolDialogSUBSET_LABEL", "Character &Group");
    // The hex suffix is part of the key and is matched exactly: lower-case "0x", then four
    // upper-case hex digits, as in "0x02B0". A key written "0x02b0" would not be found. The
    // display names are the Unicode block names, and the list runs in ascending order of the
    // suffix.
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
		add(resource_list, "ErrorsDialogac_PREVIOUS_label", "&Previous");
		add(resource_list, "ErrorsDialogac_CLOSE_label", "&Close");
		add(resource_list, "ErrorsDialogSHOW_NO_MORE", "&Do not show subsequent errors");
		// "print.lst" is a file name inside the message and stays untranslated. {0} follows the
		// colon.
		add(resource_list, "ErrorsDialogINVALID_COMMAND", "Invalid command found in print.lst: {0}");
		add(resource_list, "ErrorsDialogBARCODE_ERROR", "Error creating barcode: {0}");
		// {0} is appended directly after "F", so 3 gives "Font F3 is not defined." If the value is
		// a Number passed through MessageFormat, values of 1000 and above get a grouping separator
		// in English (1200 becomes "1,200").
		add(resource_list, "ErrorsDialogUNDEFINED_FONT", "Font F{0} is not defined.");
		add(resource_list, "ErrorsDialogCAPTION_PREVIEW", "Formatting errors");
		add(resource_list, "ErrorsDialogCAPTION_EDITOR", "Errors reading document");
		// {0} is the count. Under MessageFormat a Number count of 1000 or more is grouped, as
		// noted above.
		add(resource_list, "ErrorsDialogERRORS_ON_PAGE", "Current page has {0} errors");
		add(resource_list, "ErrorsDialogERRORS_FOUND", "Encountered {0} error(s) when reading the document");
		add(resource_list, "ErrorsDialogFORMATTING_ERRORS", "Formatting the document produced errors");
		add(resource_list, "ErrorsDialogERROR_icon", "stop.gif");
	 			
		// SaveAsDialog
		add(resource_list, "SaveAsDialogTITLE", "Save as");
		// Open and Save as share this dialog prefix and differ only in the title key.
		add(resource_list, "SaveAsDialogTITLE_OPEN", "Open document");
		add(resource_list, "SaveAsDialogDOCUMENT_LABEL", "&Document");
		// The document name in {0} is shown between literal double quotes from the \" escapes.
		add(resource_list, "SaveAsDialogCONFIRM_OVERWRITE", "Document \"{0}\" already exists. Do you wish to overwrite it?");
		add(resource_list, "SaveAsDialogREAD_ONLY_CAPTION", "&Read only");
		add(resource_list, "SaveAsDialogFOR_ALL_CAPTION", "&Use original name for all documents");
			
		// Three choices that name how multiple imported files get their document names.
		add(resource_list, "ImportDialogMULTIPLE_FILES_CAPTION", "Multiple files");
		add(resource_list, "ImportDialogMULTIPLE_FILES_ASK", "Ask for each document");
		add(resource_list, "ImportDialogMULTIPLE_FILES_FILENAME", "Use file name");
		add(resource_list, "ImportDialogMULTIPLE_FILES_SAME", "Use same name for all");
			
		// Labels and buttons for the insert-table dialog, under the "TableDialog" prefix.
		add(resource_list, "TableDialogCAPTION", "Insert table");
		add(resource_list, "TableDialogROW_CNT_LABEL", "Row count");
		add(resource_list, "TableDialogCOLUMN_CNT_LABEL", "Column count");
		add(resource_list, "TableDialogOK_BUTTON", "OK");
		add(resource_list, "TableDialogCANCEL_BUTTON", "Cancel");
	 	
		// Column headers and the close button for the CUA info table.
		add(resource_list, "CuaInfoDialogCUA_CAPTION", "CUA Info");
	 	add(resource_list, "CuaInfoDialogCOLUMN_HDR_NAME", "Option");
	 	add(resource_list, "CuaInfoDialogCOLUMN_HDR_LABEL", "Text");
	 	add(resource_list, "CuaInfoDialogCOLUMN_HDR_EXTRA_PARAM", "Dokument");
	 	add(resource_list, "CuaInfoDialogCOLUMN_HDR_MTEXT_COMMAND", "M/Text command");
	 	add(resource_list, "CuaInfoDialogCOLUMN_HDR_VISIBLE", "Visible");
	 	add(resource_list, "CuaInfoDialogCLOSE_BTN_TEXT", "Close");

	 	// PF01 to PF12 map to the plain keys F1 to F12. From PF13 on, the text shows Shift plus
	 	// F(n − 12), so PF17 reads "Shift + F5" and PF24 reads "Shift + F12". The key suffix
	 	// always has two digits ("PF01", not "PF1").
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
	 	add(resource_list, "CuaInfoDialogCUA_NAME_PF24", "PF24 (Shift + F12)");
		
		// select application dialog
		add(resource_list, "SelectApplicationDialogCAPTION", "Select application");
		// Prompt text only; the list of applications is not part of this bundle.
		add(resource_list, "SelectApplicationDialogTEXT", "Please select an application");	  
		
		// select file format dialog
		add(resource_list, "FileFormatDialogTITLE", "Choose import file format");
		// OK/Cancel repeated under this dialog's own prefix.
		add(resource_list, "FileFormatDialogOK_BUTTON", "OK");
		add(resource_list, "FileFormatDialogCANCEL_BUTTON", "Cancel");
		add(resource_list, "FileFormatDialogFILE_FORMAT_CAPTION", "File format");
		add(resource_list, "FileFormatDialogFORMAT_LABEL", "");
		// The numbers in these keys are not contiguous, and 9 is listed before 8. Each entry is
		// found by its full key, so neither the gaps nor the order affect lookup. A new entry
		// needs a number not already used here.
		add(resource_list, "FileFormatDialogFORMAT_LABEL1", "M/Text encoding");		
		add(resource_list, "FileFormatDialogFORMAT_LABEL7", "System encoding");
        add(resource_list, "FileFormatDialogFORMAT_LABEL9", "UTF-8 encoding");
		add(resource_list, "FileFormatDialogFORMAT_LABEL8", "UTF-16 encoding");
        
        // Password dialog labels. No key in this group holds a password or default value.
        add(resource_list, "ChangeUserPasswordDialogCHANGE_PASSWORD_CAPTION", "Change user password");
        add(resource_list, "ChangeUserPasswordDialogOLD_PASSWD_LABEL", "Old password");
        add(resource_list, "ChangeUserPasswordDialogNEW_PASSWD_LABEL", "New password");
        add(resource_list, "ChangeUserPasswordDialogCONFIRM_PASSWD_LABEL", "Confirm password");
        add(resource_list, "ChangeUserPasswordDialogSHOW_PASSWD_LABEL", "Show password");
        
        // Each hint spells out in words the key given in the matching _shortcut entry ("Page Up"
        // for "PAGE_UP"). Changing one shortcut means changing its hint too, or the tooltip names
        // the wrong key.
        add(resource_list, "AttachmentDialogPREV_PAGE_label", "Previous");
        add(resource_list, "AttachmentDialogPREV_PAGE_icon", "prevpage.gif");
        add(resource_list, "AttachmentDialogPREV_PAGE_hint", "Previous Page (Page Up)");
        // Key names such as PAGE_UP and PAGE_DOWN follow the VK_ constant names without the prefix
        // and are not translated.
        add(resource_list, "AttachmentDialogPREV_PAGE_shortcut", "PAGE_UP");
        add(resource_list, "AttachmentDialogNEXT_PAGE_label", "Next");
        add(resource_list, "AttachmentDialogNEXT_PAGE_icon", "nextpage.gif");
        add(resource_list, "AttachmentDialogNEXT_PAGE_hint", "Next Page (Page Down)");
        add(resource_list, "AttachmentDialogNEXT_PAGE_shortcut", "PAGE_DOWN");
        add(resource_list, "AttachmentDialogFIRST_PAGE_label", "First");
        add(resource_list, "AttachmentDialogFIRST_PAGE_icon", "firstpage.gif");
        add(resource_list, "AttachmentDialogFIRST_PAGE_hint", "First Page (Ctrl + Page Up)");
        // "control PAGE_UP" is Ctrl + Page Up, the same key the FIRST_PAGE_hint above names. The
        // modifier stays lower case in the KeyStroke text form.
        add(resource_list, "AttachmentDialogFIRST_PAGE_shortcut", "control PAGE_UP");
        add(resource_list, "AttachmentDialogLAST_PAGE_label", "Last");
        add(resource_list, "AttachmentDialogLAST_PAGE_icon", "lastpage.gif");
        add(resource_list, "AttachmentDialogLAST_PAGE_hint", "Last Page (Ctrl + Page Down)");
        add(resource_list, "AttachmentDialogLAST_PAGE_shortcut", "control PAGE_DOWN");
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
        add(resource_list, "AttachmentDialogTOGGLE_PAGE_label", "&Print this Page");
        add(resource_list, "AttachmentDialogADD_RANGE_label", "Add");
        // addbigger.gif and removebigger.gif each appear under two keys, for the range button and
        // for the current-page button. Changing one key leaves the other file name in place.
        add(resource_list, "AttachmentDialogADD_RANGE_icon", "addbigger.gif");
        add(resource_list, "AttachmentDialogREMOVE_RANGE_label", "Remove");
        add(resource_list, "AttachmentDialogREMOVE_RANGE_icon", "removebigger.gif");
        add(resource_list, "AttachmentDialogADD_CURRENT_label", "Add Current Page");
        add(resource_list, "AttachmentDialogADD_CURRENT_icon", "addbigger.gif");
        add(resource_list, "AttachmentDialogADD_CURRENT_hint", "Add Current Page");
        add(resource_list, "AttachmentDialogREMOVE_CURRENT_label", "Remove Current Page");
        add(resource_list, "AttachmentDialogREMOVE_CURRENT_icon", "removebigger.gif");
        add(resource_list, "AttachmentDialogREMOVE_CURRENT_hint", "Remove Current Page");
        add(resource_list, "AttachmentDialogADD_ALL_label", "Add All Pages");
        add(resource_list, "AttachmentDialogADD_REMAINING_label", "Add This and All Remaining");
        add(resource_list, "AttachmentDialogREMOVE_ALL_label", "Remove All Pages");
        add(resource_list, "AttachmentDialogREMOVE_REMAINING_label", "Remove This and All Remaining");
        add(resource_list, "AttachmentDialogRANGES_LABEL", "P&ages to print");   
        add(resource_list, "AttachmentDialogCURRENT_PAGE_LABEL", "Page {0}");
        add(resource_list, "AttachmentDialogDIALOG_TITLE", "Edit Attachment");
        add(resource_list, "AttachmentDialogDIALOG_icon", "editattachment.gif");
        add(resource_list, "AttachmentDialogBROWSE_RESOURCE_label", "&Browse...");
        add(resource_list, "AttachmentDialogIMPORT_FILE_label", "&Import...");
        add(resource_list, "AttachmentDialogTOGGLE_ORIGINAL_SIZE_label", "&Use Attachment Page Size");
        add(resource_list, "AttachmentDialogTOGGLE_HEADER_ATTACHMENT_label", "Use Header");
        add(resource_list, "AttachmentDialogTOGGLE_FOOTER_ATTACHMENT_label", "Use Footer");
        add(resource_list, "AttachmentDialogATTACHMENT_RESOURCE_DIALOG_TITLE_label", "Select attachment");
        
        // The color dialog has its own title key, separate from the "Select color" captions used
        // by other dialogs.
        add(resource_list, "ColorDialogCOLOR_DIALOG_TITLE", "Select color");
	 	
        // OK/Cancel for this dialog live under its own prefix, like every other dialog here.
        add(resource_list, "WorkbenchColorDialogOK_BUTTON", "OK");
        // Cancel text for this dialog's own key.
        add(resource_list, "WorkbenchColorDialogCANCEL_BUTTON", "Cancel");
        
		// Converts the list into a String[][] of exactly resource_list.size() rows, in the order
		// the add calls ran. Every element of the list must be a String[]. Any other element makes
		// toArray throw ArrayStoreException, and because the list is raw, that only shows up here
		// at runtime. The cast to Object[][] compiles and succeeds through array covariance, but
		// each row is still a String[] at runtime. Storing a non-String value into a cell of
		// mContents later therefore also throws ArrayStoreException. An empty list yields a
		// zero-length array, not null.
		mContents = (Object[][]) resource_list.toArray(new String[resource_list.size()][]);
	 }

}
