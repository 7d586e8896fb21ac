package de.dorrevia.mtext.editor.model;

/**
 * Keyword table for the document syntax. Most keywords come in pairs: a camel-case *_PROPERTY
 * constant and a *_LOWERCASE twin built from it with toLowerCase(). Because each twin is derived
 * rather than typed, renaming a property also renames its lowercase form. Several names carry the
 * same value in different groups (paragraph, section, table), but each is a separate constant, so
 * changing one leaves the others unchanged.
 */
public class MTextDocumentSyntaxParser {

    /** Parameter for the end of a form command. */
    public static final String PARAM_FF_END = "END";

    /** Parameter for the start of a form command. */
    public static final String PARAM_FF_START = "START";

    /** Parameter for the signature form. */
    public static final String PARAM_FF_SIGNATURE = "SIGNATURE";

    /** Parameter for the button form. */
    public static final String PARAM_FF_BUTTON = "BUTTON";

    /** Parameter for the combobox form. */
    public static final String PARAM_FF_COMBOBOX = "COMBOBOX";

    /** Parameter for the radiobutton form. */
    public static final String PARAM_FF_RADIOBUTTON = "RADIOBUTTON";

    /** Parameter for the checkbox form. */
    public static final String PARAM_FF_CHECKBOX = "CHECKBOX";

    /** Parameter for the textfield form. */
    public static final String PARAM_FF_TEXTFIELD = "TEXTFIELD";

    /** Parameter for the radiogroup form. */
    public static final String PARAM_FF_RADIOGROUP = "RADIOGROUP";

    /** Parameter for a validation warning */
    public static final String PARAM_VALIDATION_WARNING = "validationWarning";

    /** Close parameter */
    public static final String PARAM_CLOSE = "close";

    /** Save parameter */
    public static final String PARAM_SAVE = "save";

    /** Attribute for cell span. */
    public static final String CELL_SPAN_ATTRIBUTE = "span";

    /** Style parameter prefix. */
    private static final String PARAM_STYLE_EQ = "STYLE=";

    /** Attribute for multi-graphics. */
    public static final String PARAM_MGRAF = "MGRAF";

    public static final String PARAM_IMAGE_BOTTOM = "Bottom";

    public static final String PARAM_IMAGE_WRAP = "Wrap";

    public static final String PARAM_IMAGE_DESCRIPTION = "description";

    public static final String PARAM_OWNED = "owned";

    public static final String PARAM_OPTIONAL = "optional";

    public static final String PARAM_REQUIRED = "required";

    public static final String PARAM_NAME = "name";

    public static final String PARAM_DENY_WRITE = "denyWrite";

    public static final String PARAM_DENY_READ = "denyRead";

    public static final String PARAM_ALLOW_WRITE = "allowWrite";

    public static final String PARAM_ALLOW_READ = "allowRead";

    /** Form field type parameter */
    public static final String PARAM_FIELD_TYPE = "fieldType";

    public static final String PAR_TEXT_THROUGH_EMPTY_TABS_PROPERTY = "textThroughEmptyTabs";

    /**
     * This form is written out rather than derived. Unlike the other lowercase twins, it must be
     * edited by hand whenever PAR_TEXT_THROUGH_EMPTY_TABS_PROPERTY changes.
     */
    public static final String PAR_TEXT_THROUGH_EMPTY_TABS_LOWERCASE = "textthroughemptytabs";

    public static final String PAR_BREAK_BEFORE_PROPERTY = "breakBefore";

    /**
     * The value "breakbefore" equals SECTION_BREAKBEFORE_LOWERCASE, but the two are kept as
     * separate constants.
     */
    private static final String PAR_BREAK_BEFORE_LOWERCASE = PAR_BREAK_BEFORE_PROPERTY.toLowerCase();

    public static final String PAR_BREAK_AFTER_PROPERTY = "breakAfter";

    /**
     * The value "breakafter" equals SECTION_BREAKAFTER_LOWERCASE.
     */
    private static final String PAR_BREAK_AFTER_LOWERCASE = PAR_BREAK_AFTER_PROPERTY.toLowerCase();

    public static final String PARAM_RESOLVE = "resolve";

    public static final String PAR_LINE_SPACING_PROPERTY = "lineSpacing";

    /**
     * "lineSpacing" becomes "linespacing".
     */
    private static final String PAR_LINE_SPACING_LOWERCASE = PAR_LINE_SPACING_PROPERTY.toLowerCase();

    public static final String PAR_HYPHENATION_PROPERTY = "hyphenation";
    /**
     * "hyphenation" is already lowercase, so the derived form equals the property.
     */
    private static final String PAR_HYPHENATION_PROPERTY_LOWERCASE = PAR_HYPHENATION_PROPERTY.toLowerCase();

    public static final String PAR_SPELLCHECK_PROPERTY = "spellcheck";
    /**
     * "spellcheck" is already lowercase, so the derived form equals the property.
     */
    private static final String PAR_SPELLCHECK_PROPERTY_LOWERCASE = PAR_SPELLCHECK_PROPERTY.toLowerCase();

    public static final String PAR_ID_PROPERTY = "id";
    /**
     * This is declared as Object, but it holds the String "id". equals comparisons behave as for
     * the String twins, yet callers that need a String must cast.
     */
    private static final Object PAR_ID_LOWERCASE = PAR_ID_PROPERTY.toLowerCase();

    private static final String PARAM_VARIABLE_PER_LINE = "variablePerLine";

    /**
     * "none" is also the value of MODEL_SINGLETON_TYPE_NONE and ALIGN_NONE_NAME.
     */
    public static final String VALUE_NONE = "none";

    public static final String VALUE_CONTINUE = "continue";

    public static final String PARAM_APPLY_COLOR = "applyColor";

    public static final String PARAM_APPLY_FONT = "applyFont";

    public static final String SECTION_DEFAULT_TABSTOP_PROPERTY = "defaultTabStop";

    /**
     * "defaultTabStop" becomes "defaulttabstop".
     */
    private static final String SECTION_DEFAULT_TABSTOP_LOWERCASE = SECTION_DEFAULT_TABSTOP_PROPERTY.toLowerCase();

    public static final String SECTION_PAGE_NUMBER_START_PROPERTY = "pageNumberStart";

    /**
     * "pageNumberStart" becomes "pagenumberstart".
     */
    private static final String SECTION_PAGE_NUMBER_START_LOWERCASE = SECTION_PAGE_NUMBER_START_PROPERTY.toLowerCase();

    public static final String SECTION_FOOTNOTE_NUMBER_START_PROPERTY = "footnoteNumberStart";

    /**
     * "footnoteNumberStart" becomes "footnotenumberstart".
     */
    private static final String SECTION_FOOTNOTE_NUMBER_START_LOWERCASE = SECTION_FOOTNOTE_NUMBER_START_PROPERTY.toLowerCase();

    public static final String SECTION_PAR_STYLE_PROPERTY = "parStyle";

    /**
     * "parStyle" becomes "parstyle", the same value as TABLE_PARAGRAPH_STYLE_ATTRIBUTE.
     */
    private static final String SECTION_PAR_STYLE_LOWERCASE = SECTION_PAR_STYLE_PROPERTY.toLowerCase();

    public static final String SECTION_FOOTER_HEIGHT_PROPERTY = "footerHeight";
    /**
     * This is public, while most lowercase twins are private, so code outside this class may
     * depend on it.
     */
    public static final String SECTION_FOOTER_HEIGHT_LOWERCASE = SECTION_FOOTER_HEIGHT_PROPERTY.toLowerCase();

    public static final String SECTION_HEADER_HEIGHT_PROPERTY = "headerHeight";
    /**
     * This is public for the same reason as SECTION_FOOTER_HEIGHT_LOWERCASE.
     */
    public static final String SECTION_HEADER_HEIGHT_LOWERCASE = SECTION_HEADER_HEIGHT_PROPERTY.toLowerCase();

    public static final String SECTION_PAGEPOS_LEFT_PROPERTY = "pagePosLeft";
    /**
     * "pagePosLeft" becomes "pageposleft".
     */
    private static final String SECTION_PAGEPOS_LEFT_LOWERCASE = SECTION_PAGEPOS_LEFT_PROPERTY.toLowerCase();

    public static final String SECTION_PAGEPOS_TOP_PROPERTY = "pagePosTop";
    private static final String SECTION_PAGEPOS_TOP_LOWERCASE = SECTION_PAGEPOS_TOP_PROPERTY.toLowerCase();

    public static final String SECTION_COLUMNSMARGINRIGHT_PROPERTY = "columnsMarginRight";
    /**
     * "columnsMarginRight" becomes "columnsmarginright".
     */
    private static final String SECTION_COLUMNSMARGINRIGHT_LOWERCASE = SECTION_COLUMNSMARGINRIGHT_PROPERTY.toLowerCase();

    public static final String SECTION_WATERMARK_PROPERTY = "watermark";
    private static final String SECTION_WATERMARK_LOWERCASE = SECTION_WATERMARK_PROPERTY.toLowerCase();

    public static final String SECTION_PAPERSOURCE_PROPERTY = "paperSource";
    private static final String SECTION_PAPERSOURCE_LOWERCASE = SECTION_PAPERSOURCE_PROPERTY.toLowerCase();

    public static final String SECTION_PAPERSIZE_PROPERTY = "paperSize";
    private static final String SECTION_PAPERSIZE_LOWERCASE = SECTION_PAPERSIZE_PROPERTY.toLowerCase();

    public static final String SECTION_PAGESIDE_PROPERTY = "pageSide";
    private static final String SECTION_PAGESIDE_LOWERCASE = SECTION_PAGESIDE_PROPERTY.toLowerCase();

    public static final String SECTION_OUTPUTTRAY_PROPERTY = "outputTray";
    private static final String SECTION_OUTPUTTRAY_LOWERCASE = SECTION_OUTPUTTRAY_PROPERTY.toLowerCase();

    public static final String SECTION_OUTPUT_CONTROL_VALIDITY_PROPERTY = "outputControlValidity";
    /**
     * "outputControlValidity" becomes "outputcontrolvalidity".
     */
    private static final String SECTION_OUTPUT_CONTROL_VALIDITY_LOWERCASE = SECTION_OUTPUT_CONTROL_VALIDITY_PROPERTY.toLowerCase();

    public static final String SECTION_MEDIUMMAP_PROPERTY = "mediumMap";
    private static final String SECTION_MEDIUMMAP_LOWERCASE = SECTION_MEDIUMMAP_PROPERTY.toLowerCase();

    public static final String SECTION_MARGINBOTTOM_PROPERTY = "marginBottom";
    private static final String SECTION_MARGINBOTTOM_LOWERCASE = SECTION_MARGINBOTTOM_PROPERTY.toLowerCase();

    public static final String SECTION_MARGINTOP_PROPERTY = "marginTop";
    private static final String SECTION_MARGINTOP_LOWERCASE = SECTION_MARGINTOP_PROPERTY.toLowerCase();

    public static final String SECTION_MARGINRIGHT_PROPERTY = "marginRight";
    private static final String SECTION_MARGINRIGHT_LOWERCASE = SECTION_MARGINRIGHT_PROPERTY.toLowerCase();

    public static final String SECTION_MARGINLEFT_PROPERTY = "marginLeft";
    private static final String SECTION_MARGINLEFT_LOWERCASE = SECTION_MARGINLEFT_PROPERTY.toLowerCase();

    public static final String SECTION_LANDSCAPE_PROPERTY = "landscape";
    private static final String SECTION_LANDSCAPE_LOWERCASE = SECTION_LANDSCAPE_PROPERTY.toLowerCase();

    public static final String SECTION_LAYOUT_PROPERTY = "layout";
    private static final String SECTION_LAYOUT_PROPERTY_LOWERCASE = SECTION_LAYOUT_PROPERTY.toLowerCase();

    public static final String SECTION_EMPTY_BACK_PAGE_LAYOUT_PROPERTY = "emptyBackPageLayout";
    /**
     * "emptyBackPageLayout" becomes "emptybackpagelayout".
     */
    private static final String SECTION_EMPTY_BACK_PAGE_LAYOUT_PROPERTY_LOWERCASE = SECTION_EMPTY_BACK_PAGE_LAYOUT_PROPERTY.toLowerCase();

    public static final String SECTION_HEADER_PROPERTY = "header";
    private static final String SECTION_HEADER_LOWERCASE = SECTION_HEADER_PROPERTY.toLowerCase();

    public static final String SECTION_KEEP_PROPERTY = "keep";
    private static final String SECTION_KEEP_LOWERCASE = SECTION_KEEP_PROPERTY.toLowerCase();

    public static final String SECTION_MINSPACE_PROPERTY = "minSpace";
    private static final String SECTION_MINSPACE_LOWERCASE = SECTION_MINSPACE_PROPERTY.toLowerCase();

    public static final String SECTION_FOOTER_PROPERTY = "footer";
    private static final String SECTION_FOOTER_LOWERCASE = SECTION_FOOTER_PROPERTY.toLowerCase();

    public static final String SECTION_FOOTER_ON_LAST_PAGE_PROPERTY = "footerOnLastPage";
    /**
     * "footerOnLastPage" becomes "footeronlastpage", the same value as TABLE_FOOTER_ON_LAST_PAGE.
     */
    private static final String SECTION_FOOTER_ON_LAST_PAGE_PROPERTY_LOWERCASE = SECTION_FOOTER_ON_LAST_PAGE_PROPERTY.toLowerCase();

    /**
     * "description" is also the value of PARAM_IMAGE_DESCRIPTION.
     */
    public static final String SECTION_DESCRIPTION_PROPERTY = "description";
    private static final String SECTION_DESCRIPTION_LOWERCASE = SECTION_DESCRIPTION_PROPERTY.toLowerCase();

    public static final String SECTION_DUPLEXMODE_PROPERTY = "duplexMode";
    private static final String SECTION_DUPLEXMODE_LOWERCASE = SECTION_DUPLEXMODE_PROPERTY.toLowerCase();

    public static final String SECTION_COLLATE_PROPERTY = "collate";
    private static final String SECTION_COLLATE_LOWERCASE = SECTION_COLLATE_PROPERTY.toLowerCase();

    public static final String SECTION_COPIES_PROPERTY = "copies";
    private static final String SECTION_COPIES_LOWERCASE = SECTION_COPIES_PROPERTY.toLowerCase();

    public static final String SECTION_COLUMNLEFTS_PROPERTY = "columnLefts";
    /**
     * "columnLefts" becomes "columnlefts".
     */
    private static final String SECTION_COLUMNLEFTS_LOWERCASE = SECTION_COLUMNLEFTS_PROPERTY.toLowerCase();

    public static final String SECTION_COLUMNGAP_PROPERTY = "columnGap";
    private static final String SECTION_COLUMNGAP_LOWERCASE = SECTION_COLUMNGAP_PROPERTY.toLowerCase();

    public static final String SECTION_COLUMNCOUNT_PROPERTY = "columnCount";
    private static final String SECTION_COLUMNCOUNT_LOWERCASE = SECTION_COLUMNCOUNT_PROPERTY.toLowerCase();

    public static final String SECTION_CONTENTHEIGHT_PROPERTY = "contentHeight";
    private static final String SECTION_CONTENTHEIGHT_LOWERCASE = SECTION_CONTENTHEIGHT_PROPERTY.toLowerCase();

    /**
     * "breakBefore" is also the value of PAR_BREAK_BEFORE_PROPERTY.
     */
    public static final String SECTION_BREAKBEFORE_PROPERTY = "breakBefore";
    private static final String SECTION_BREAKBEFORE_LOWERCASE = SECTION_BREAKBEFORE_PROPERTY.toLowerCase();

    /**
     * "breakAfter" is also the value of PAR_BREAK_AFTER_PROPERTY.
     */
    public static final String SECTION_BREAKAFTER_PROPERTY = "breakAfter";
    private static final String SECTION_BREAKAFTER_LOWERCASE = SECTION_BREAKAFTER_PROPERTY.toLowerCase();

    public static final String SECTION_ATTACHMENT_PAGE_RANGE_PROPERTY = "attachmentPageRange";
    /**
     * "attachmentPageRange" becomes "attachmentpagerange".
     */
    private static final String SECTION_ATTACHMENT_PAGE_RANGE_LOWERCASE = SECTION_ATTACHMENT_PAGE_RANGE_PROPERTY.toLowerCase();

    public static final String SECTION_ATTACHMENT_URL_PROPERTY = "attachmentUrl";
    private static final String SECTION_ATTACHMENT_URL_LOWERCASE = SECTION_ATTACHMENT_URL_PROPERTY.toLowerCase();

    /** Attachment pagesize property. */
    public static final String SECTION_USE_ATTACHMENT_PAGE_SIZES_PROPERTY = "useAttachmentPageSizes";
    /**
     * "useAttachmentPageSizes" becomes "useattachmentpagesizes".
     */
    private static final String SECTION_USE_ATTACHMENT_PAGE_SIZES_LOWERCASE = SECTION_USE_ATTACHMENT_PAGE_SIZES_PROPERTY.toLowerCase();

    /**
     * "optional" is also the value of PARAM_OPTIONAL.
     */
    public static final String SECTION_OPTIONAL_PROPERTY = "optional";
    private static final String SECTION_OPTIONAL_LOWERCASE = SECTION_OPTIONAL_PROPERTY.toLowerCase();

    public static final String SECTION_OPTIONAL_GROUP_ID_PROPERTY = "optionalGroupId";
    /**
     * "optionalGroupId" becomes "optionalgroupid".
     */
    private static final String SECTION_OPTIONAL_GROUP_ID_LOWERCASE = SECTION_OPTIONAL_GROUP_ID_PROPERTY.toLowerCase();

    /** Section id property.*/
    public static final String SECTION_ID_PROPERTY = "id";
    /**
     * This is declared as Object and holds "id", the same value as PAR_ID_LOWERCASE and TABLE_ID.
     */
    private static final Object SECTION_ID_LOWERCASE = SECTION_ID_PROPERTY.toLowerCase();

    public static final String SECTION_PRODUCE_ENDNOTES_PROPERTY = "produceEndnotes";
    /**
     * This is declared as Object and holds "produceendnotes". A cast is needed wherever a String
     * is required.
     */
    private static final Object SECTION_PRODUCE_ENDNOTES_LOWERCASE = SECTION_PRODUCE_ENDNOTES_PROPERTY.toLowerCase();

    /** Endnote separator text */
    public static final String SECTION_ENDNOTE_SEPARATOR_PROPERTY = "endnoteSeparator";
    /**
     * This is declared as Object and holds "endnoteseparator".
     */
    private static final Object SECTION_ENDNOTE_SEPARATOR_LOWERCASE = SECTION_ENDNOTE_SEPARATOR_PROPERTY.toLowerCase();

    /** Footnote separator text */
    public static final String SECTION_FOOTNOTE_SEPARATOR_PROPERTY = "footnoteSeparator";
    /**
     * This is declared as Object and holds "footnoteseparator".
     */
    private static final Object SECTION_FOOTNOTE_SEPARATOR_LOWERCASE = SECTION_FOOTNOTE_SEPARATOR_PROPERTY.toLowerCase();

    public static final String SECTION_ATTACHMENT_LEFT_PROPERTY = "attachmentLeft";
    private static final String SECTION_ATTACHMENT_LEFT_LOWERCASE = SECTION_ATTACHMENT_LEFT_PROPERTY.toLowerCase();

    public static final String SECTION_ATTACHMENT_TOP_PROPERTY = "attachmentTop";
    private static final String SECTION_ATTACHMENT_TOP_LOWERCASE = SECTION_ATTACHMENT_TOP_PROPERTY.toLowerCase();

    public static final String SECTION_ATTACHMENT_WIDTH_PROPERTY = "attachmentWidth";
    private static final String SECTION_ATTACHMENT_WIDTH_LOWERCASE = SECTION_ATTACHMENT_WIDTH_PROPERTY.toLowerCase();

    public static final String SECTION_ATTACHMENT_HEIGHT_PROPERTY = "attachmentHeight";
    private static final String SECTION_ATTACHMENT_HEIGHT_LOWERCASE = SECTION_ATTACHMENT_HEIGHT_PROPERTY.toLowerCase();

    public static final String PAR_UNDERLINE_TABS_NORMALCASE = "underlineInTabs";

    /** Underline tabs property */
    private static final String PAR_UNDERLINE_TABS = PAR_UNDERLINE_TABS_NORMALCASE.toLowerCase();

    public static final String PARAM_STYLE_INFO = "StyleInfo";

    public static final String PARAM_VISIBLE = "Visible";

    public static final String PARAM_DISPLAY_NAME = "DisplayName";

    public static final String PARAM_VALUES = "values";

    public static final String MODEL_TYPE_PARAM = "type";

    public static final String MODEL_TITLE_PARAM = "title";

    public static final String MODEL_STATIC_PARAM = "static";

    public static final String MODEL_SINGLETON_PARAM = "singleton";

    /**
     * This is the separator that PARAM_STYLE_EQ already ends with, so "STYLE=" is "STYLE" followed
     * by this delimiter.
     */
    private static final String EQ_DELIMITER = "=";

    /** Date format us parameter */
    public static final String DATE_FORMAT_US = "us";

    /** Date format european parameter */
    public static final String DATE_FORMAT_EUROPEAN = "european";

    /** Date format iso parameter */
    public static final String DATE_FORMAT_ISO = "iso";

    /** Paragraph color property */
    public static final String PAR_COLOR_ATTRIBUTE = "color";

    /** Background color property */
    public static final String PAR_BACKGROUND_COLOR_ATTRIBUTE = "textbgcolor";

    // ====================================================================================
    // Constants
    // ====================================================================================

    /** Plain content marker for the start of any plain content .*/
    public static final String PLAIN_MODEL_CONTENT_MARKER_TEXT = "===== Plain Model Content ===";
    /**
     * The two markers differ right after ".DSC ===== ", where one reads "Plain" and the other
     * "Inplace". Neither full marker is a prefix of the other, so a startsWith test for one never
     * matches a line carrying the other. The full value here is ".DSC ===== Plain Model Content
     * ===".
     */
    public static final String PLAIN_MODEL_CONTENT_MARKER = ".DSC " + PLAIN_MODEL_CONTENT_MARKER_TEXT;

    public static final String PLAIN_MODEL_INPLACE_CONTENT_MARKER_TEXT = "===== Inplace Plain Model Content ===";
    /**
     * The full value is ".DSC ===== Inplace Plain Model Content ===". It shares the ".DSC " prefix
     * with PLAIN_MODEL_CONTENT_MARKER but not the text after it.
     */
    public static final String PLAIN_MODEL_INPLACE_CONTENT_MARKER = ".DSC " + PLAIN_MODEL_INPLACE_CONTENT_MARKER_TEXT;

    /**
     * A width of -1 is reserved here, and PARENT_FRAME_WIDTH reserves 0. A real frame width must
     * therefore be positive to be told apart from either of them.
     */
    public static final int AUTOMATIC_FRAME_WIDTH = -1;
    /**
     * The reserved width -1 is wrapped in UnitValue.INTERNAL units.
     */
    public static final UnitValue AUTOMATIC_FRAME_WIDTH_VALUE = new UnitValue(AUTOMATIC_FRAME_WIDTH, UnitValue.INTERNAL);

    /**
     * A width of 0 is reserved, so a frame that is really zero wide cannot be expressed with this
     * value.
     */
    public static final int PARENT_FRAME_WIDTH = 0;
    /**
     * The reserved width 0 is wrapped in UnitValue.INTERNAL units.
     */
    public static final UnitValue PARENT_FRAME_WIDTH_VALUE = new UnitValue(PARENT_FRAME_WIDTH, UnitValue.INTERNAL);

    /** The string used for parent frame width in options */
    public static final String FRAME_WIDTH_PARENT = "parent";

    /** The string used for automatic frame width in options */
    public static final String FRAME_WIDTH_AUTO = "auto";

    public static final String PARAM_VALIGN = "vAlign";

    /**
     * "vAlign" becomes "valign".
     */
    private static final String PARAM_VALIGN_LOWERCASE = PARAM_VALIGN.toLowerCase();

    /** Vertical anchor point parameter. */
    public static final String PARAM_ANCHORY = "AnchorY";
    /**
     * This has no access modifier, so it is visible only within de.dorrevia.mtext.editor.model. Its
     * value is "anchory".
     */
    final static String PARAM_ANCHORY_LOWERCASE = PARAM_ANCHORY.toLowerCase();

    /** Horizontal anchor point parameter. */
    public static final String PARAM_ANCHORX = "AnchorX";
    /**
     * This is package-private like PARAM_ANCHORY_LOWERCASE. Its value is "anchorx".
     */
    final static String PARAM_ANCHORX_LOWERCASE = PARAM_ANCHORX.toLowerCase();

    public static final String PAR_NEXT_CASE_CORRECTION = "nextCaseCorrection";
    /**
     * "nextCaseCorrection" becomes "nextcasecorrection".
     */
    private static final String PAR_NEXT_CASE_CORRECTION_LOWERCASE = PAR_NEXT_CASE_CORRECTION.toLowerCase();

    public static final String PARAM_LAYER = "Layer";
    /**
     * "Layer" becomes "layer".
     */
    private static final String PARAM_LAYER_LOWERCASE = PARAM_LAYER.toLowerCase();

    /**
     * This is a char rather than a String, so it suits indexOf and charAt tests directly. Joining
     * path segments needs String concatenation.
     */
    public static final char DATA_MODEL_PATH_SEPARATOR = ':';

    public static final String PARAM_INFO = "info";

    public static final String PARAM_ERROR = "error";

    public static final String PARAM_WARNING = "warning";

    /**
     * This is a single hyphen.
     */
    public static final String PARAM_MINUS = "-";

    public static final String PARAM_APOS = "APOS";

    public static final String PARAM_POINT = "POINT";

    public static final String PARAM_COMMA = "COMMA";

    public static final String DEFAULT_ARGS_PGM_PARAMETER = "/C";

    public static final String REMOTE_PGM_PARAMETER = "/S";

    public static final String PARAM_AS = "AS";

    public static final String PARAM_WITH = "with";

    public static final String PARAM_INSTACE = "instance";

    public static final String MODEL_TYPE_PLAIN = "PLAIN";

    public static final String MODEL_TYPE_NORMAL = "NORMAL";

    public static final String MODEL_TYPE_FORM = "FORM";

    public static final String MODEL_TYPE_WATERMARK = "WATERMARK";

    public static final String MODEL_SINGLETON_TYPE_NONE = "none";

    public static final String MODEL_SINGLETON_TYPE_PHYSICAL = "physicalDocument";

    public static final String MODEL_SINGLETON_TYPE_LOGICAL = "logicalDocument";

    private static final String PAR_DECIMAL_ATTRIBUTE = "decimal";

    /** Attribute for centered. */
    private static final String PAR_CENTERED_ATTRIBUTE = "centered";

    /**
     * The upper-case spelling is kept distinct from the lowercase form of the same word.
     */
    private static final String PARAM_FALSE = "FALSE";

    private static final String PARAM_TRUE = "TRUE";

    /**
     * PSZ values are bounded by MIN_PSZ_VALUE and this constant, giving a span from 1 to 200.
     */
    private static final int MAX_PSZ_VALUE = 200;

    private static final int MIN_PSZ_VALUE = 1;

    /**
     * PAG values span 1 to 200, the same bounds as PSZ.
     */
    private static final int MAX_PAG_VALUE = 200;

    private static final int MIN_PAG_VALUE = 1;

    /**
     * LIN values span 1 to 200, the same bounds as PSZ and PAG.
     */
    private static final int MAX_LIN_VALUE = 200;

    private static final int MIN_LIN_VALUE = 1;

    /**
     * This is the single quote. STRING_LITERAL_CHARACTER2 adds the double quote as a second
     * literal delimiter.
     */
    private static final char STRING_LITERAL_CHARACTER = '\'';

    private static final char STRING_LITERAL_CHARACTER2 = '"';

    public static final String PARAM_REVERSE_LANDSCAPE = "REVERSE_LANDSCAPE";

    public static final String PARAM_REVERSE_PORTRAIT = "REVERSE_PORTRAIT";

    public static final String PARAM_PAGE_COPY = "PAGE_COPY";

    public static final String TABLE_WIDTH_ATTRIBUTE = "width";

    public static final String TABLE_TOP_ATTRIBUTE = "top";

    public static final String TABLE_BOTTOM_ATTRIBUTE = "bottom";

    /** Background color property */
    public static final String TABLE_BACKGROUND_COLOR_NORMAL_CASE = "bgColor";

    /**
     * "bgColor" becomes "bgcolor". It differs from PAR_BACKGROUND_COLOR_ATTRIBUTE, which is
     * "textbgcolor".
     */
    public static final String TABLE_BACKGROUND_COLOR_ATTRIBUTE = TABLE_BACKGROUND_COLOR_NORMAL_CASE
                                                                    .toLowerCase();

    public static final String TABLE_COLUMN_COLORS_NORMAL_CASE = "columnColors";

    /**
     * "columnColors" becomes "columncolors".
     */
    public static final String TABLE_COLUMN_COLORS_ATTRIBUTE = TABLE_COLUMN_COLORS_NORMAL_CASE
                                                                .toLowerCase();

    public static final String TABLE_COLUMN_PARAGRAPH_STYLES_NORMAL_CASE = "columnParStyles";

    /**
     * "columnParStyles" becomes "columnparstyles".
     */
    public static final String TABLE_COLUMN_PARAGRAPH_STYLES_ATTRIBUTE = TABLE_COLUMN_PARAGRAPH_STYLES_NORMAL_CASE
                                                                .toLowerCase();

    public static final String TABLE_PARAGRAPH_STYLE_NORMAL_CASE = "parStyle";

    /**
     * "parStyle" becomes "parstyle", the same value as SECTION_PAR_STYLE_LOWERCASE.
     */
    public static final String TABLE_PARAGRAPH_STYLE_ATTRIBUTE = TABLE_PARAGRAPH_STYLE_NORMAL_CASE
                                                                .toLowerCase();

    /**
     * "left" is also the value of ALIGN_LEFT_NAME.
     */
    public static final String TABLE_LEFT_ATTRIBUTE = "left";

    /**
     * "right" is also the value of ALIGN_RIGHT_NAME.
     */
    public static final String TABLE_RIGHT_ATTRIBUTE = "right";

    public static final String TABLE_ROWS_ATTRIBUTE = "rows";

    public static final String TABLE_COLS_ATTRIBUTE = "cols";

    /**
     * "style" is also the value of PAR_STYLE_ATTRIBUTE.
     */
    public static final String TABLE_STYLE_ATTRIBUTE = "style";

    /** Column widths property */
    public static final String TABLE_COLUMN_WIDTHS = "widths";

    public static final String TABLE_HEADER_ON_FIRST_PAGE_NORMAL_CASE = "headerOnFirstPage";
    /**
     * "headerOnFirstPage" becomes "headeronfirstpage".
     */
    public static final String TABLE_HEADER_ON_FIRST_PAGE = TABLE_HEADER_ON_FIRST_PAGE_NORMAL_CASE.toLowerCase();

    public static final String TABLE_FOOTER_ON_LAST_PAGE_NORMAL_CASE = "footerOnLastPage";
    /**
     * "footerOnLastPage" becomes "footeronlastpage", the same value as
     * SECTION_FOOTER_ON_LAST_PAGE_PROPERTY_LOWERCASE.
     */
    public static final String TABLE_FOOTER_ON_LAST_PAGE = TABLE_FOOTER_ON_LAST_PAGE_NORMAL_CASE.toLowerCase();

    /** Table id */
    public static final String TABLE_ID_NORMAL_CASE = "Id";

    /**
     * "Id" becomes "id", the same value as PAR_ID_LOWERCASE and SECTION_ID_LOWERCASE.
     */
    public static final String TABLE_ID = TABLE_ID_NORMAL_CASE.toLowerCase();

    // ====================================================================================
    // Constants
    // ====================================================================================

    /** Attribute for paragraph style. */
    public static final String PAR_STYLE_ATTRIBUTE = "style";

    public static final String PARAM_BREAK = "BREAK";

    public static final String ALIGN_LEFT_NAME = "left";

    public static final String ALIGN_RIGHT_NAME = "right";

    public static final String ALIGN_JUSTIFY_NAME = "justify";

    public static final String ALIGN_CENTER_NAME = "center";

    public static final String ALIGN_NONE_NAME = "none";

    /**
     * "minspace" has the same value as SECTION_MINSPACE_LOWERCASE, but it is written as a literal
     * instead of being derived.
     */
    public static final String PAR_MIN_SPACE_ATTRIBUTE = "minspace";
}
