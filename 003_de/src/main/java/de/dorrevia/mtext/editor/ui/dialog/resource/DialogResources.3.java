package de.dorrevia.mtext.editor.ui.dialog.resource;
import java.util.ListResourceBundle;

/**
 * This class is a resource bundle for all dialog strings.
 * To support internationalization all strings should be read by this
 * class.
 */
public class DialogResources extends ListResourceBundle
{
    /**
     * Keys for the picture dialog. Each value is the prefix "PictureDialog" followed by the
     * constant's name, so keys stay unique in this one bundle even when a constant name repeats in
     * another interface. For example, GAP_CAPTION here is "PictureDialogGAP_CAPTION", while the
     * one in ParagraphDialogStrings is "ParagraphDialogGAP_CAPTION". Looking up a key with no
     * entry in the bundle throws MissingResourceException.
     */
    public static interface PictureDialogStrings
    {
  //Accessibility
        public static final String AC_RATIO = "PictureDialogac_RATIO";
        /**
         * Accessibility keys keep a lower-case "ac_" after the prefix. Resource keys are
         * case-sensitive, so the entry in the bundle contents must be spelled exactly the same
         * way.
         */
        public static final String AC_PICTURE_FILE = "PictureDialogac_PICTURE_FILE";

        public static final String PICTURE_CAPTION = "PictureDialogPICTURE_CAPTION";
        /**
         * The "_icon" and "_label" suffixes are lower case, unlike the rest of the key. Each of
         * these is a separate entry from its base key, such as AC_RATIO, and both must be present.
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

        /**
         * "public final static" has the same meaning as "public static final" above. The order of
         * the modifiers makes no difference to the constant.
         */
        public final static String POSITION_REL_CHK = "PictureDialogPOSITION_REL_CHK";

        public final static String SIZE_WIDTH_LBL = "PictureDialogSIZE_WIDTH_LBL";
        public final static String SIZE_HEIGHT_LBL = "PictureDialogSIZE_HEIGHT_LBL";
        public final static String ROTATION_ANGLE_LBL = "PictureDialogROTATION_ANGLE_LBL";
        public final static String SIZE_ORI_CHK = "PictureDialogSIZE_ORI_CHK";
        public final static String SIZE_RATIO_BTN = "PictureDialogSIZE_RATIO_BTN";
        public final static String SIZE_RATIO_ICO = "PictureDialogSIZE_RATIO_ICO";
        public final static String OK_BTN_TEXT = "PictureDialogOK_BTN_TEXT";
        public final static String CANCEL_BTN_TEXT = "PictureDialogCANCEL_BTN_TEXT";
        public final static String NO_PICTURE_TEXT = "PictureDialogNO_PICTURE_TEXT";
        public final static String IMAGE_FILES_CAPTION = "PictureDialogIMAGE_FILES_CAPTION";
        public final static String ALL_FILES_CAPTION = "PictureDialogALL_FILES_CAPTION";

        /**
         * These keys must resolve like every other key. A failed lookup while reporting a missing
         * value throws MissingResourceException instead of showing the text.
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
         * Same constant names as the gap keys in ParagraphDialogStrings, but with this dialog's
         * prefix. Each dialog therefore has its own text, and a change to one leaves the other
         * unchanged.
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
        /**
         * Its key differs from ParagraphDialogStrings.PREV_WIDOWS_CAPTION only by the prefix. Code
         * that imports both interfaces must qualify the name.
         */
        public final static String PREV_WIDOWS_CAPTION = "PictureDialogPREV_WIDOWS_CAPTION";

        public final static String PAGE_BREAK_PANEL_TITLE = "PictureDialogPAGE_BREAK_PANEL_TITLE";
        public final static String BREAK_BEFORE_BTN = "PictureDialogBREAK_BEFORE_BTN";
        public final static String BREAK_AFTER_BTN = "PictureDialogBREAK_AFTER_BTN";
        public final static String MINIMUM_SPACE_CAPTION = "PictureDialogMINIMUM_SPACE_CAPTION";

        public final static String MAIN_TAB_CAPTION = "PictureDialogMAIN_TAB_CAPTION";
        public final static String TEXT_FLOW_TAB_CAPTION = "PictureDialogTEXT_FLOW_TAB_CAPTION";
        public final static String DESCRIPTION_CAPTION = "PictureDialogDESCRIPTION_CAPTION";
        public final static String LINK_CAPTION = "PictureDialogLINK_CAPTION";
        public final static String BASELINE_SHIFT = "PictureDialogBASELINE_SHIFT";
    }

    /**
     * Keys for the paragraph dialog, all prefixed "ParagraphDialog". These are compile-time
     * constants, so referencing classes copy the string when they compile. Changing a value means
     * recompiling those classes and renaming the matching entry in the bundle contents.
     */
    public static interface ParagraphDialogStrings
    {
  //Accessibility
        public static final String AC_PARAGRAPH_OK = "ParagraphDialogac_PARAGRAPH_OK";
        public static final String AC_PARAGRAPH_CANCEL = "ParagraphDialogac_PARAGRAPH_CANCEL";
        public static final String AC_ADDTABS = "ParagraphDialogac_ADDTABS";
        public static final String AC_SETTABS = "ParagraphDialogac_SETTABS";
        public static final String AC_REMOVETABS = "ParagraphDialogac_REMOVETABS";
        public static final String AC_REMOVEALLTABS = "ParagraphDialogac_REMOVEALLTABS";
        public static final String AC_SETBOX = "ParagraphDialogac_SETBOX";
        public static final String AC_REMOVEBOX = "ParagraphDialogac_REMOVEBOX";
        public static final String AC_REMOVEALLBOX = "ParagraphDialogac_REMOVEALLBOX";

        /**
         * Lower-case "_label" suffix: each of these is a separate entry from the key of the same
         * name without the suffix.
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
         * Message keys for rejected input. They are looked up only when validation fails, so a
         * misspelled entry shows up only on that path.
         */
        public static final String MESSAGE_INVALID_TABULATOR_POSITION = "ParagraphDialogMESSAGE_INVALID_TABULATOR_POSITION";
        public static final String MESSAGE_INVALID_BOX_START_POSITION = "ParagraphDialogMESSAGE_INVALID_BOX_START_POSITION";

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
         * Resolution, overwrite and combine keys also exist in PictureDialogStrings under the same
         * names. They share no entry because the prefixes differ.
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

        public static final String CORRECTION_LOWER_CAPTION = "ParagraphDialogCORRECTION_LOWER_CAPTION";;
        public static final String CORRECTION_UPPER_CAPTION = "ParagraphDialogCORRECTION_UPPER_CAPTION";;
        public static final String CORRECTION_NONE_CAPTION = "ParagraphDialogCORRECTION_NONE_CAPTION";

        /**
         * One key per line spacing type, from single to percent. Adding a type needs both a
         * constant here and an entry in the bundle contents.
         */
        public final static String LINE_SPACING_TYPE_SINGLE = "ParagraphDialogLINE_SPACING_TYPE_SINGLE";
        public final static String LINE_SPACING_TYPE_ONE_AND_HALF = "ParagraphDialogLINE_SPACING_TYPE_ONE_AND_HALF";
        public final static String LINE_SPACING_TYPE_DOUBLE = "ParagraphDialogLINE_SPACING_TYPE_DOUBLE";
        public final static String LINE_SPACING_TYPE_FIXED = "ParagraphDialogLINE_SPACING_TYPE_FIXED";
        public final static String LINE_SPACING_TYPE_PERCENT = "ParagraphDialogLINE_SPACING_TYPE_PERCENT";
    }

    /**
     * Keys for the shared OK/Cancel panel, prefixed "OkCancelPanel". They are kept apart from the
     * dialog-specific OK and cancel keys, such as PictureDialogStrings.OK_BTN_TEXT, which have
     * different values.
     */
    public static interface OkCancelPanelStrings
    {
  //Accessibility
        public static final String AC_BUTTON_OK = "OkCancelPanelac_BUTTON_OK";
        public static final String AC_BUTTON_CANCEL = "OkCancelPanelac_BUTTON_CANCEL";

        /**
         * The "_label" variants sit next to the base accessibility keys. Both must exist as
         * entries, because a key that differs only by its suffix is a different key.
         */
        public static final String AC_BUTTON_OK_LABEL = "OkCancelPanelac_BUTTON_OK_label";
        public static final String AC_BUTTON_CANCEL_LABEL = "OkCancelPanelac_BUTTON_CANCEL_label";
    }

}
