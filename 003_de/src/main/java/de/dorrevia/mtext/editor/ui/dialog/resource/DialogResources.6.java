package de.dorrevia.mtext.editor.ui.dialog.resource;

import java.util.ListResourceBundle;

/**
 * One bundle holds the entries for several dialogs, and the nested interfaces only supply the key
 * names. Each key starts with its dialog's prefix, so constants with the same name in different
 * interfaces, such as DIALOG_TITLE, resolve to different entries. Keys are compared
 * case-sensitively and must match the bundle entries character for character. A key with no entry
 * makes ResourceBundle.getString throw MissingResourceException at run time, not at compile time.
 * Two constants with the same key text would share one entry.
 */
public class DialogResources extends ListResourceBundle
{
    /**
     * Interface defining all (static) strings that are used within the about dialog.
     * 
     * @see ListResourceBundle
     */
    public static interface AboutDialogStrings
    {
        /**
         * These are compile-time constants, so the compiler copies the string into every class
         * that reads them. Changing a key's text needs a recompile of its users, or they keep
         * looking up the old key.
         */
        public static final String OK_BUTTON = "AboutDialogOK_BUTTON";
        public static final String DIALOG_TITLE = "AboutDialogDIALOG_TITLE";
        public static final String INFO1 = "AboutDialogINFO1";
        public static final String INFO2 = "AboutDialogINFO2";
        public static final String INFO3 = "AboutDialogINFO3";
        public static final String COPYRIGHT1 = "AboutDialogCOPYRIGHT1";
        /**
         * The constant name and its key text are both spelled COYPRIGHT2. The key text is what the
         * bundle is searched for, so it has to stay identical to the entry. The Java name can be
         * renamed on its own without affecting lookups.
         */
        public static final String COYPRIGHT2 = "AboutDialogCOYPRIGHT2";
        public static final String VERSION_FORMAT = "AboutDialogVERSION_FORMAT";
        public static final String PRODUCT = "AboutDialogPRODUCT";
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
         * Keys in this interface mostly end in a lowercase _label, _icon, _hint or _shortcut,
         * while a few use an uppercase _LABEL or _TITLE. The suffix is part of the key, so each
         * new key must copy the exact spelling of the entry it refers to.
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

        public static final String ADD_RANGE_LABEL = "AttachmentDialogADD_RANGE_label";
        public static final String ADD_RANGE_ICON = "AttachmentDialogADD_RANGE_icon";

        public static final String REMOVE_RANGE_LABEL = "AttachmentDialogREMOVE_RANGE_label";
        public static final String REMOVE_RANGE_ICON = "AttachmentDialogREMOVE_RANGE_icon";

        public static final String ADD_CURRENT_LABEL = "AttachmentDialogADD_CURRENT_label";
        public static final String ADD_CURRENT_ICON = "AttachmentDialogADD_CURRENT_icon";
        public static final String ADD_CURRENT_HINT = "AttachmentDialogADD_CURRENT_hint";

        public static final String REMOVE_CURRENT_LABEL = 
                "AttachmentDialogREMOVE_CURRENT_label";
        public static final String REMOVE_CURRENT_ICON = 
                "AttachmentDialogREMOVE_CURRENT_icon";
        public static final String REMOVE_CURRENT_HINT = 
                "AttachmentDialogREMOVE_CURRENT_hint";

        public static final String ADD_ALL_LABEL = "AttachmentDialogADD_ALL_label";
        public static final String ADD_REMAINING_LABEL = "AttachmentDialogADD_REMAINING_label";

        public static final String REMOVE_ALL_LABEL = "AttachmentDialogREMOVE_ALL_label";
        public static final String REMOVE_REMAINING_LABEL = 
                "AttachmentDialogREMOVE_REMAINING_label";

        /**
         * RANGES_LABEL and CURRENT_PAGE_LABEL use an uppercase suffix, unlike the other labels
         * here. "AttachmentDialogRANGES_label" would not find this entry.
         */
        public static final String RANGES_LABEL = "AttachmentDialogRANGES_LABEL";
        public static final String CURRENT_PAGE_LABEL = "AttachmentDialogCURRENT_PAGE_LABEL";
        public static final String DIALOG_TITLE = "AttachmentDialogDIALOG_TITLE";
        /**
         * The dialog's own icon key ends in a lowercase _icon, while its title key above ends in
         * an uppercase _TITLE. Both spellings must be kept as they are.
         */
        public static final String DIALOG_ICON = "AttachmentDialogDIALOG_icon";
        public static final String BROWSE_RESOURCE_LABEL = 
                "AttachmentDialogBROWSE_RESOURCE_label";
        public static final String IMPORT_FILE_LABEL = 
                "AttachmentDialogIMPORT_FILE_label";
        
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
         * The prefix here is CellBordersDialog, not the interface name, and the action keys
         * continue with a lowercase "ac_". Keys built by hand from the interface name would not
         * match.
         */
        public static final String AC_BORDERS_NONE = "CellBordersDialogac_BORDERS_NONE";
        public static final String AC_BORDERS_ALL = "CellBordersDialogac_BORDERS_ALL";
        public static final String AC_BORDERS_AROUND = "CellBordersDialogac_BORDERS_AROUND";
        public static final String AC_BORDERS_GRID = "CellBordersDialogac_BORDERS_GRID";
        public static final String AC_BORDERS_NOCHANGE = "CellBordersDialogac_BORDERS_NOCHANGE";

        public static final String DIALOG_TITLE = "CellBordersDialogDIALOG_TITLE";

        /**
         * Each action key above has an icon key with the same stem plus _icon. They are separate
         * entries, and both have to exist for their lookups to succeed.
         */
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
         * Each side has a normal and a _SELECTED_ icon key. The horizontal and vertical "no
         * change" states further down have only one icon key each.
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
        
        public static final String BORDER_HORIZ_NOCHANGE_ICON = 
            "CellBordersDialogBORDER_HORIZ_NOCHANGE_icon";
        
        public static final String BORDER_VERT_NOCHANGE_ICON = 
            "CellBordersDialogBORDER_VERT_NOCHANGE_icon";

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
        
        public static final String APPLY_TO_TABLE = "CellBordersDialogAPPLY_TO_TABLE";
        public static final String APPLY_TO_SELECTION = "CellBordersDialogAPPLY_TO_SELECTION";

        /**
         * This has the same constant name as BulletDialogStrings.SELECT_COLOR_CAPTION, but the
         * different prefix makes it a separate entry. Each dialog's text can therefore be set
         * independently.
         */
        public static final String SELECT_COLOR_CAPTION = 
            "CellBordersDialogSELECT_COLOR_CAPTION";
        public static final String SELECT_COLOR_ICON = 
            "CellBordersDialogSELECT_COLOR_icon";
        
        public static final String TAB_TITLE_BORDERS = "CellBordersDialogTAB_TITLE_BORDERS";
        public static final String TAB_TITLE_SETTINGS = "CellBordersDialogTAB_TITLE_SETTINGS";

        public static final String USE_TABLE_HEADER_CAPTION = 
            "CellBordersDialogUSE_TABLE_HEADER_CAPTION";

        public static final String USE_TABLE_FOOTER_CAPTION = 
            "CellBordersDialogUSE_TABLE_FOOTER_CAPTION";
        
        public static final String TABLE_HEADER_TITLE = 
            "CellBordersDialogTABLE_HEADER_TITLE";
        
        public static final String ROWS_CAPTION = "CellBordersDialogROWS_CAPTION";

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
        
        public static final String SPACING_TITLE = "CellBordersDialogSPACING_TITLE";
        public static final String SPACING_LEFT = "CellBordersDialogSPACING_LEFT";
        public static final String SPACING_RIGHT = "CellBordersDialogSPACING_RIGHT";
        public static final String SPACING_TOP = "CellBordersDialogSPACING_TOP"; 
        public static final String SPACING_BOTTOM = "CellBordersDialogSPACING_BOTTOM";
        
        /**
         * THROGH is spelled this way in both the name and the key text. The key text must keep
         * matching its bundle entry exactly.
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
         * All keys here start with BulletDialog. The BT_, GBT_, AL_ and EX_ groups are kept apart
         * only by those name prefixes, which are part of the key text.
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
        /**
         * These button keys are separate from AboutDialogStrings.OK_BUTTON, so changing one
         * dialog's button text does not affect the other.
         */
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
         * The EX_ keys share the BulletDialog prefix with the labels above. Only the EX_ part
         * keeps them from clashing with a label of the same stem.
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
         * Every key here starts with ChangeUserPasswordDialog. The class holds only key names for
         * the dialog's captions and labels.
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
         * The key repeats the word after the prefix, as in ColorDialogCOLOR_DIALOG_TITLE. The full
         * text is the key, so the prefix cannot be dropped.
         */
        public static final String COLOR_DIALOG_TITLE = "ColorDialogCOLOR_DIALOG_TITLE";
    }
}
