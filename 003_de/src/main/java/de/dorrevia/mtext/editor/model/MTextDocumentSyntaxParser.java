package de.dorrevia.mtext.editor.model;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.format.FormFieldProperty;
import java.util.HashMap;
import java.util.HashSet;
import de.dorrevia.mtext.editor.device.Point;
import java.util.StringTokenizer;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import java.util.ArrayList;
import de.dorrevia.mtext.editor.model.prop.Property;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;
import java.util.List;
import de.dorrevia.mtext.api.scripting.IDebugger;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.util.context.ContextException;
import de.dorrevia.util.seriem.SerieMContext;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import java.io.File;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;
import java.util.Map;
import de.dorrevia.mtext.editor.device.ImagePosition;
import de.dorrevia.mtext.api.editor.KeyValuePair;
import de.dorrevia.extension.ExtensionException;
import de.dorrevia.mtext.format.extensions.iforms.components.FormComponent;
import java.util.Arrays;
import de.dorrevia.mtext.util.localization.UserLanguage;
import java.util.Locale;
import de.dorrevia.mtext.editor.model.prop.CamelCaseUtils;
import java.util.NoSuchElementException;
import java.util.Comparator;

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

	public static final String PAR_WIDOWS_ATTRIBUTE = "widows";

	public static final String PAR_PREV_WIDOWS_ATTRIBUTE = "prevwidows";

	public static final String PAR_ORPHANS_ATTRIBUTE = "orphans";

	public static final String PAR_BULLETSIZE_ATTRIBUTE = "bulletsize";

	/** Bullet Color **/
	public static final String PAR_BULLETCOLOR_ATTRIBUTE="bulletcolor";

	public static final String PAR_BULLET_BG_COLOR_ATTRIBUTE="bulletbgcolor";

	public static final String PAR_BULLETGRAPHIC_ATTRIBUTE="bulletgraphic";
	public static final String PAR_FIRST_LEVEL_BULLET_DOT_ATTRIBUTE="firstlevelbulletdot";

	public static final String PAR_FIRST_INDENT_COMPATIBILITY_PROPERTY="firstIndentCompatibility";
	/**
	 * Written out by hand rather than derived, so it must be kept in step with the mixed-case
	 * property name on the line above.
	 */
	public static final String PAR_FIRST_INDENT_COMPATIBILITY_LOWERCASE = "firstindentcompatibility";

	public static final String PAR_LANGUAGE_ATTRIBUTE="language";

	public static final String PAR_TABS_ATTRIBUTE="tabs";

	public static final String PAR_SPACEAFTER_ATTRIBUTE="spaceAfter";

	/**
	 * toLowerCase() runs once at class initialization, so "spaceAfter" becomes "spaceafter". The
	 * result is not a compile-time constant and cannot be used as a switch case label. This
	 * variant is private, so code outside this class has to lower-case the public name itself.
	 */
	private static final String PAR_SPACEAFTER_LOWERCASE = PAR_SPACEAFTER_ATTRIBUTE.toLowerCase();

	public static final String PAR_SPACEBEFORE_ATTRIBUTE="spaceBefore";
	private static final String PAR_SPACEBEFORE_LOWERCASE = PAR_SPACEBEFORE_ATTRIBUTE.toLowerCase();

	public static final String PAR_SPACEAFTER_RESOLUTION_ATTRIBUTE = "spaceAfterResolution";
	public static final String PAR_SPACEAFTER_RESOLUTION_LOWERCASE = PAR_SPACEAFTER_RESOLUTION_ATTRIBUTE.toLowerCase();

	public static final String PAR_SPACEBEFORE_RESOLUTION_ATTRIBUTE = "spaceBeforeResolution";

	public static final String PAR_LINK_STYLE = "link";

	/**
	 * Derived from PAR_SPACEBEFORE_RESOLUTION_ATTRIBUTE rather than PAR_LINK_STYLE, which sits
	 * just above it. It gives "spacebeforeresolution" and, like the other derived variants, is not
	 * usable as a case label.
	 */
	public static final String PAR_SPACEBEFORE_RESOLUTION_LOWERCASE = PAR_SPACEBEFORE_RESOLUTION_ATTRIBUTE.toLowerCase();

	public static final String PAR_BULLETFONT_ATTRIBUTE = "bulletfont";

	public static final String PAR_IMAGE_DESCRIPTION_ATTRIBUTE="description";

	public static final String PAR_KEEPWITHNEXT_ATTRIBUTE_CASE="keepWithNext";
	/**
	 * Derived by toLowerCase(), so "keepWithNext" becomes "keepwithnext". The lowercase form takes
	 * the unsuffixed name and the mixed-case form carries _CASE, the reverse of the other pairs in
	 * this class.
	 */
	public static final String PAR_KEEPWITHNEXT_ATTRIBUTE=PAR_KEEPWITHNEXT_ATTRIBUTE_CASE.toLowerCase();

	public static final String PAR_KEEPWITHPREVIOUS_ATTRIBUTE_CASE ="keepWithPrevious";
	public static final String PAR_KEEPWITHPREVIOUS_ATTRIBUTE=PAR_KEEPWITHPREVIOUS_ATTRIBUTE_CASE.toLowerCase();

	public static final String PAR_KEEP_ATTRIBUTE = "keep";

	public static final String PAR_RIGHT_ATTRIBUTE = "right";

	public static final String PAR_LEFT_ATTRIBUTE = "left";

	public static final String PAR_FIRST_ATTRIBUTE = "first";

	public static final String PAR_FONT_ATTRIBUTE = "font";

	public static final String PAR_BULLETLEVEL_ATTRIBUTE = "bulletlevel";
	public static final String PAR_BULLETVALUE_ATTRIBUTE = "bulletvalue";
	public static final String PAR_BULLETSUFFIX_ATTRIBUTE = "bulletsuffix";
	public static final String PAR_BULLETPREFIX_ATTRIBUTE = "bulletprefix";
	public static final String PAR_BULLETCHAR_ATTRIBUTE = "bulletchar";

	public static final String PAR_BULLET_ATTRIBUTE = "bullet";

	public static final String PAR_ALIGN_ATTRIBUTE = "align";

	/**
	 * Starts with a capital letter, unlike the paragraph attributes above. Its lowercase form,
	 * "topdistance", is derived on the next line.
	 */
	public static final String PAR_TOP_DISTANCE = "TopDistance";
	private static final String PAR_TOP_DISTANCE_LOWERCASE = PAR_TOP_DISTANCE.toLowerCase();

	public static final String PAR_REDUCE_MULTIPLE_BLANKS = "ReduceMultipleBlanks";

	public static final String FRAME_LEFT = "frameLeft";

	/**
	 * Written out by hand, as are the other FRAME_ and OVERFLOW lowercase variants. Renaming a
	 * mixed-case name means editing its lowercase partner too.
	 */
	public static final String FRAME_LEFT_LOWERCASE = "frameleft";

	public static final String FRAME_RIGHT = "frameRight";

	public static final String FRAME_RIGHT_LOWERCASE = "frameright";

	public static final String FRAME_TOP = "frameTop";

	public static final String FRAME_TOP_LOWERCASE = "frametop";

	public static final String FRAME_BOTTOM = "frameBottom";

	public static final String FRAME_BOTTOM_LOWERCASE = "framebottom";

	public static final String FRAME_BACKGROUND_COLOR = "frameBackgroundColor";

	public static final String FRAME_BACKGROUND_COLOR_LOWERCASE = "framebackgroundcolor";

	public static final String FRAME_THROUGH_SPACING = "frameThroughSpacing";

	public static final String FRAME_THROUGH_SPACING_LOWERCASE = "framethroughspacing";

	public static final String HORIZONTAL_OVERFLOW = "horizontalOverflow";

	public static final String HORIZONTAL_OVERFLOW_LOWERCASE = "horizontaloverflow";

	public static final String VERTICAL_OVERFLOW = "verticalOverflow";

	public static final String VERTICAL_OVERFLOW_LOWERCASE = "verticaloverflow";

	public static final String PAR_REMOVE_BLANKS_INFRONT_PUNCTUATION = "RemoveBlanksInfrontPunctuation";

  /**
   * Unlike the other program names, this literal carries the ".exe" extension, so a match needs
   * the extension as well.
   */
  private static final String PGM_EDITIDXV = "editidxv.exe";

  public static final String PGM_MODELBROWSER = "ModelBrowser";

	private static final String PGM_EDITDBBROWSER = "editdbbrowser";

	public static final String PGM_DBBROWSER = "dbBrowser";

	public static final String PARAM_TEXT = "TEXT";

	public static final String PARAM_INDEX = "INDEX";

	public static final String PARAM_LOWERED = "LOWERED";

	public static final String PARAM_RAISED = "RAISED";

	public static final String PARAM_SORTED = "SORTED";

	/** Kennung im Schriftnamen für Half-Point Schriften. */
	private static final String HALF_POINT_FONT_SUFFIX = "_HLF";

	public static final String PARAM_COLLATE = "COLLATE";

	public static final String PARAM_COPY = "COPY";

	public static final String PARAM_ORIENTATION = "ORIENTATION";

	public static final String PARAM_OUTPUT_TRAY = "OUTPUT_TRAY";

	public static final String PARAM_SIMPLEX = "SIMPLEX";

	public static final String PARAM_DUPLEX_SHORT_EDGE = "DUPLEX_SHORT_EDGE";

	public static final String PARAM_DUPLEX_LONG_EDGE = "DUPLEX_LONG_EDGE";

	public static final String PARAM_SEMI_DUPLEX_SHORT_EDGE = "SEMI_DUPLEX_SHORT_EDGE";

	public static final String PARAM_SEMI_DUPLEX_LONG_EDGE = "SEMI_DUPLEX_LONG_EDGE";

	public static final String PARAM_DUPLEX_MODE = "DUPLEX_MODE";

	public static final String PARAM_NEXT = "NEXT";

	public static final String PARAM_BACK = "BACK";

	public static final String PARAM_FRONT = "FRONT";

	public static final String PARAM_PAGE_SIDE = "PAGE_SIDE";

	public static final String PARAM_PAPER_SOURCE = "PAPER_SOURCE";

	public static final String PARAM_PAGE_SIZE = "PAGE_SIZE";

	public static final String PARAM_TEXT_OFFSET_Y = "TEXT_OFFSET_Y";

	public static final String PARAM_TEXT_OFFSET_X = "TEXT_OFFSET_X";

	public static final String PARAM_PAGE_POSX = "PAGE_POSX";

	public static final String PARAM_PAGE_POSY = "PAGE_POSY";

	public static final String PARAM_PAGE_CONTROL = "PAGE_CONTROL";

	public static final String JAVA_PGM_PARAMETER = "JAVA";

	/**
	 * The leading '/' is part of the literal, as it is for HOST_PGM_PARAMETER.
	 */
	public static final String TRUNCATE_VARIABLES_PGM_PARAMETER = "/TRUNCATE_VARIABLES";

	private static final String PARAM_PGM = "PGM";

	private static final String PROCESS_CANCEL = "ProcessCancel";

	public static final String PARAM_EXPLAINMODE = "EXPLAINMODE";

	/**
	 * Concatenation of constants, so this is the compile-time constant "EXPLAINMODE=1".
	 * EXPLAINMODE_0 likewise is "EXPLAINMODE=0".
	 */
	public static final String EXPLAINMODE_1 = PARAM_EXPLAINMODE + "=1";

	public static final String EXPLAINMODE_0 = PARAM_EXPLAINMODE + "=0";

	public static final String PARAM_KEY = "KEY";

	public static final String PARAM_SET = "SET";

	public static final String PARAM_STG = "STG";

	private static final String PARAM_VARDSC = "VARDSC";

	public static final String HOST_PGM_PARAMETER = "/H";

	private static final String PARAM_PF4 = "PF4";

	private static final String PARAM_ENT = "ENT";

	/**
	 * The literal ends in a space. A prefix match therefore fails on ".GRF" written without a
	 * following character.
	 */
	private static final String COMMAND_GRF = ".GRF ";

	/**
	 * Not a compile-time constant. It is computed by calling Constants.mtextToTwipsX with 32 while
	 * this class initializes, so Constants is loaded at that point.
	 */
	public final static int DEFAULT_COLUMN_WIDTH = Constants.mtextToTwipsX(32, true);

	/**
	 * Keyed by color name, whereas DELPHI_COLOR_NUMBERS below is keyed by an Integer.
	 */
	private static final HashMap<String, Color> DELPHI_COLORS = new HashMap<String, Color>();
    /**
     * Keyed by the full int value. An entry here overrides the byte decoding in delphiColor.
     */
    private static final HashMap<Integer, Color> DELPHI_COLOR_NUMBERS = new HashMap<>();

	public static final String EMPTY_STRING = "";

	private static final String PARAM_$$$ = "$$$";

	private static final String PARAM_ALL = "ALL";

	private static final String PARAM_AUTO = "AUTO";

	private static final String PARAM_BACKGROUND = "BACKGROUND";

	public static final String PARAM_BAR = "BAR";

	public static final String PARAM_BEGIN = "BEGIN";

	private static final String PARAM_BEVEL = "BEVEL";

	public static final String PARAM_BOT = "BOT";

	private static final String PARAM_CENTERED = "CENTERED";

	public static final String PARAM_CLR = "CLR";

	public static final String PARAM_COLOR = "COLOR";

	/**
	 * Compile-time constant "COLOR=", the parameter name together with its separator.
	 */
	private static final String PARAM_COLOR_EQ = PARAM_COLOR + "=";

	public static final String PARAM_COMBOBOX = "COMBOBOX";

	public static final String PARAM_COMBODDL = "COMBODDL";

	private static final String PARAM_COMBOITEM = "COMBOITEM";

	public static final String PARAM_CUR = "CUR";

	private static final String PARAM_DATE = "DATE";

	private static final String PARAM_DBL = "DBL";

	private static final String PARAM_DEFAULTORDER = "DEFAULTORDER";

	public static final String PARAM_DPY = "DPY";

	public static final String PARAM_END = "END";

	public static final String PARAM_HINT = "HINT";

	private static final String PARAM_EQ = "EQ";

	private static final String PARAM_ERRPRINT = "ERRPRINT";

	private static final String PARAM_EXPRINT = "EXPRINT";

	private static final String PARAM_FIX = "FIX";

	private static final String PARAM_FON = "FON";

	private static final String PARAM_FONT = "FONT";

	private static final String PARAM_FOCUS_CONTROL = "FOCUSCONTROL";

	public static final String PARAM_FORCE = "FORCE";

	/**
	 * Held as the string "4", not an int, as are the other digit parameters PARAM_ZERO to
	 * PARAM_THREE.
	 */
	private static final String PARAM_FOUR = "4";

	private static final String PARAM_GE = "GE";

	private static final String PARAM_GENMOD = "GENMOD";

	private static final String PARAM_GT = "GT";

	public static final String PARAM_GUI = "GUI";

	public static final String PARAM_HIDE = "HIDE";

	private static final String PARAM_CHECKBOX = "CHECKBOX";

	private static final String PARAM_CHR = "CHR";

	public static final String PARAM_ICON = "ICON";

	private static final String PARAM_IGN = "IGN";

	private static final String PARAM_IMAGE = "IMAGE";

	private static final String PARAM_INC = "INC";

	/**
	 * Mixed case with a trailing colon, both part of the literal.
	 */
	private static final String PARAM_JED_INF = "JEdInf:";

	public static final String PARAM_LANDSCAPE = "LANDSCAPE";

	private static final String PARAM_LE = "LE";

	public static final String PARAM_LIB = "LIB";

	public static final String PARAM_PROPERTY= "PROPERTY";

	private static final String PARAM_LISTBOX = "LISTBOX";

	private static final String PARAM_LISTEND = "LISTEND";

	private static final String PARAM_LISTITEM = "LISTITEM";

	private static final String PARAM_LT = "LT";

	private static final String PARAM_MESSAGE = "MESSAGE";

	private static final String PARAM_MLE = "MLE";

	public static final String PARAM_MODELINFO = "MODELINFO";

	private static final String PARAM_MOSAIC = "MOSAIC";

	private static final String PARAM_MSG = "MSG";

	private static final String PARAM_NE = "NE";

	private static final String PARAM_NH = "NH";

	private static final String PARAM_NL = "NL";

	private static final String PARAM_NOAUTO = "NOAUTO";

	private static final String PARAM_NOCL = "NOCL";

	public static final String PARAM_NOM = "NOM";

	public static final String PARAM_OFF = "OFF";

	private static final String PARAM_ON = "ON";

	public static final String PARAM_INLINE = "INLINE";

	public static final String PARAM_ONE = "1";

	public static final String PARAM_OUT = "OUT";

	public static final String PARAM_PORTRAIT = "PORTRAIT";

	private static final String PARAM_PUSHBUTTON = "PUSHBUTTON";

	private static final String PARAM_RADIOBUTTON = "RADIOBUTTON";

	private static final String PARAM_RADIOEND = "RADIOEND";

	private static final String PARAM_RADIOGROUP = "RADIOGROUP";

	public static final String PARAM_SHORTCUT = "SHORTCUT";

	public static final String PARAM_START = "START";

	public static final String PARAM_STRETCHED = "STRETCHED";

	private static final String PARAM_THREE = "3";

	private static final String PARAM_TILED = "TILED";

	private static final String PARAM_BOX_TOP = "TOP";

	public static final String PARAM_TWO = "2";

	private static final String PARAM_TYP = "TYP";

	private static final String PARAM_WPS = "-WPS-";

	private static final String PARAM_WRAP = "WRAP";

	private static final String PARAM_XPL = "XPL";

	private static final String PARAM_ZERO = "0";

	public static final String PARAM_EXIT = "EXIT";

	public static final String PARAM_OVL = "OVL";

	public static final String PARAM_IPS = "IPS";

	public static final String PARAM_IMM = "IMM";

	private static final String PARAM_MAXLENGTH = "MAXLENGTH";

	private static final String PARAM_BOOKMARK = "BOOKMARK";

	public static final String PARAM_VARIABLE = "VARIABLE";

	/** Parameter des .GRF Befehls: Bar-Code-Typ. */
	public static final String PARAM_CODE = "CODE=";

	/** Parameter des .GRF Befehls: Position der Grafik. */
	public static final String PARAM_POSITION = "POSITION=";

	/** Parameter des .GRF Befehls: Grafik-Datei. */
	public static final String PARAM_INPUT = "INPUT=";

	/**
	 * Like PARAM_CODE, PARAM_POSITION and PARAM_INPUT, this name includes the trailing '='. Its
	 * length (10 for "TILESIZEX=") covers the sign, so whatever follows it is the value.
	 */
	public static final String PARAM_TILESIZEX = "TILESIZEX=";

	public static final String PARAM_TILESIZEY = "TILESIZEY=";

	public static final String PARAM_WIDTH = "WIDTH=";

	/** @see #PARAM_WIDTH */
	public static final String PARAM_HEIGHT = "HEIGHT=";

	public static final String PARAM_RESOLUTION = "RESOLUTION=";

	public static final String PARAM_ORI = "ORI=";

	public static final String PARAM_ORIINV = "ORIINV=";

	public static final String PARAM_SIZE = "SIZE=";

	public static final String PARAM_DATACOLUMNS = "DATACOLUMNS=";

	public static final String PARAM_ERRORLEVEL = "ERRORLEVEL=";

	public static final String PARAM_CONTINUATION = "CONTINUATION=";

	public static final String PARAM_ENCODING = "ENCODING=";

	public static final String PARAM_TEXTPOSITION = "TEXTPOSITION=";

	public static final String PARAM_TEXTFONT = "TEXTFONT=";

	/** Barcode im .GRF- Befehl - Attribut <code>CODE=</code>:
	 * CodeType CODE 128. */
	public static final String PARAM_CODE_CODE128 = "CODE128";

	/** Barcode im .GRF- Befehl - Attribut <code>CODE=</code>:
	 * CodeType CODE 39. */
	public static final String PARAM_CODE_CODE39 = "CODE39";

	/** Barcode im .GRF- Befehl - Attribut <code>CODE=</code>:
	 * CodeType CODE39EXTENDED. */
	public static final String PARAM_CODE_CODE39EXTENDED = "CODE39EXTENDED";

	/** Barcode im .GRF- Befehl - Attribut <code>CODE=</code>:
	 * CodeType ECC200. */
	public static final String PARAM_CODE_ECC200 = "ECC200";

	/** Barcode im .GRF- Befehl - Attribut <code>CODE=</code>:
	 * CodeType PDF417. */
	public static final String PARAM_CODE_PDF417 = "PDF417";

	/** Barcode im .GRF- Befehl - Attribut <code>CODE=</code>:
	 * CodeType ITV25. */
	public static final String PARAM_CODE_ITV25 = "ITV25";

	/** Barcode im .GRF- Befehl - Attribut <code>CODE=</code>:
	 * CodeType QR. */
	public static final String PARAM_CODE_QR = "QR";

	/** Barcode im .GRF- Befehl - Attribut <code>CODE=</code>:
	 * CodeType EAN128. */
	public static final String PARAM_CODE_EAN128 = "EAN128";

	/** Barcode im .GRF- Befehl - Attribut <code>CODE=</code>:
	 * CodeType EAN13. */
	public static final String PARAM_CODE_EAN13 = "EAN13";

  /** Barcode im .GRF- Befehl - Attribut <code>CODE=</code>:
   * CodeType EAN8. */
  public static final String PARAM_CODE_EAN8 = "EAN8";

	/**
	 * Includes the trailing '=', like the other .GRF parameter prefixes.
	 */
	public static final String PARAM_CLRINV = "CLRINV=";

	public static final String PARAM_ROTATIONCOMPATIBILITY = "ROTATIONCOMPATIBILITY=";

	public static final String PARAM_TRANSPARENT = "TRANSPARENT=";

	/**
	 * Capitalized "Type" and the lowercase PARAM_TYPE "type" are different strings for equals().
	 * They only coincide under a case-insensitive comparison.
	 */
	public static final String PARAM_GUIDELINE_TYPE = "Type";

	public static final String PARAM_GUIDELINE_POSITION = "Position";

	public static final String PARAM_GUIDELINE_ATTACHMENTS = "AttachedObjects";

	public static final String PARAM_KEY_SCOPE = "ValidFor";

	public static final String KEY_SCOPE_JOB = "job";
	public static final String KEY_SCOPE_PAGE = "page";
	public static final String KEY_SCOPE_DOCUMENT = "document";

	public static final String PARAM_DATA_MODEL_ITEMS = "DataModelItems";

	public static final String PARAM_ALLOW = "allow";

	public static final String PARAM_TYPE = "type";

	public static final String PARAM_NUMBER = "number";

	public static final String PARAM_ID = "id";

	/**
	 * A blank final, so every constructor must assign it exactly once.
	 */
	private final MTextDocumentSyntaxHandler mHandler;

	/**
	 * Stays null until assigned, so any read before that sees null.
	 */
	private OCLHandlerWrapper mOclHandlerWrapper = null;

	/**
	 * One parameter parser per instance, created with the object and reachable from subclasses.
	 */
	protected final CommandParameterParser mParamParser = new CommandParameterParser();

	private final RelaxedModeLevel mRelaxed;

	/**
	 * Not final and null until first assigned.
	 */
	private MTextCommandSupportLevel mLastSupportLevel;

	/** Arten eines aufgerufenen Programms. */
	private static final int LOCAL_PROGRAM = 0;
	/**
	 * The program kinds must keep distinct values, since each one identifies a single kind.
	 */
	private static final int HOST_PROGRAM = 1;
	private static final int REMOTE_PROGRAM = 2;
	private static final int JAVA_PROGRAM = 3;

	/**
	 * All condition keywords are lowercase literals.
	 */
	public static final String KEYWORD_DATE = "date";
	public static final String KEYWORD_TIME = "time";
	public static final String KEYWORD_NUMERIC = "numeric";
	public static final String KEYWORD_STRING = "string";
	private static final String KEYWORD_ISEMPTY = "isempty";
	public static final String KEYWORD_NOT = "not";
	private static final String KEYWORD_ISNUMBER = "isnumber";
	private static final String KEYWORD_ISFLOAT = "isfloat";
	private static final String KEYWORD_ISDATE = "isdate";
	private static final String KEYWORD_ISTIME = "istime";
	public static final String KEYWORD_OR = "or";
	public static final String KEYWORD_AND = "and";
	private static final String KEYWORD_RESOURCE_EXISTS = "resourceexists";

    /**
     * Static fields and blocks initialise in textual order, so every table array must stay above
     * the static block that reads it. A block placed earlier would see null and fail.
     */
    public static Object[][] FORMFIELD_PARAMS_COMMON_NAMES = {
        { FormFieldProperty.X, FormFieldParameterType.UNIT },
    	{ FormFieldProperty.Y, FormFieldParameterType.UNIT },
    	{ FormFieldProperty.COLOR, FormFieldParameterType.COLOR },
    	{ FormFieldProperty.BACKGROUNDCOLOR, FormFieldParameterType.COLOR },
    	{ FormFieldProperty.BORDERCOLOR, FormFieldParameterType.COLOR },
    	{ FormFieldProperty.NAME, FormFieldParameterType.FORMFIELD_STRING },
    	{ FormFieldProperty.ONFOCUS, FormFieldParameterType.JAVA_SCRIPT },
    	{ FormFieldProperty.ONFORMAT, FormFieldParameterType.JAVA_SCRIPT },
    	{ FormFieldProperty.ONBLUR, FormFieldParameterType.JAVA_SCRIPT },
    	{ FormFieldProperty.ONCLICK, FormFieldParameterType.JAVA_SCRIPT },
    	{ FormFieldProperty.ONMOUSEPRESSED, FormFieldParameterType.JAVA_SCRIPT },
    	{ FormFieldProperty.ONMOUSERELEASED, FormFieldParameterType.JAVA_SCRIPT },
    	{ FormFieldProperty.ONVALIDATE, FormFieldParameterType.JAVA_SCRIPT },
    	{ FormFieldProperty.ONMODIFY, FormFieldParameterType.JAVA_SCRIPT },
    	{ FormFieldProperty.PRINTABLE, FormFieldParameterType.BOOLEAN },
    	{ FormFieldProperty.READONLY, FormFieldParameterType.BOOLEAN },
    	{ FormFieldProperty.HIDDEN, FormFieldParameterType.BOOLEAN },
    	{ FormFieldProperty.ALTERNATENAME, FormFieldParameterType.STRING },
    	{ FormFieldProperty.EDITORVALUE, FormFieldParameterType.STRING },
        { FormFieldProperty.APPLYCHANGES, FormFieldParameterType.APPLY_CHANGES_OPTIONS }
    };
    /**
     * The map is built from this array once, at class initialisation, so later changes to the
     * array do not reach FORMFIELD_TEXTFIELD_PARAMS. PRINTABLE repeats a common entry with the
     * same type, so overwriting it changes nothing.
     */
    public static Object[][] FORMFIELD_TEXTFIELD_PARAMS_NAMES = {
    	{ FormFieldProperty.WIDTH, FormFieldParameterType.UNIT },
    	{ FormFieldProperty.HEIGHT, FormFieldParameterType.UNIT },
    	{ FormFieldProperty.TEXT, FormFieldParameterType.STRING },
    	{ FormFieldProperty.MULTILINE, FormFieldParameterType.BOOLEAN },
    	{ FormFieldProperty.DONOTSCROLL, FormFieldParameterType.BOOLEAN },
    	{ FormFieldProperty.MAXLENGTH, FormFieldParameterType.INTEGER },
    	{ FormFieldProperty.ALIGNMENT, FormFieldParameterType.ALIGNMENT_OPTION },
    	{ FormFieldProperty.FONT, FormFieldParameterType.FONT_INFO },
    	{ FormFieldProperty.PRINTABLE, FormFieldParameterType.BOOLEAN },
    	{ FormFieldProperty.TRANSPARENT, FormFieldParameterType.BOOLEAN },
    	{ FormFieldProperty.COMB, FormFieldParameterType.BOOLEAN },
    	{ FormFieldProperty.REQUIRED, FormFieldParameterType.BOOLEAN },
    };
	/**
	 * A blank static final. It must be assigned exactly once in a static initializer or the class
	 * does not compile. final fixes only the reference; entries can still be added or removed.
	 */
	public static final HashMap<FormFieldProperty, FormFieldParameterType> FORMFIELD_TEXTFIELD_PARAMS;

    /**
     * The resulting FORM_PARAMS map holds only these six rows, with no common entries added.
     */
    public static final Object[][] FORM_PARAM_NAMES = {
        { FormFieldProperty.ONLOAD, FormFieldParameterType.JAVA_SCRIPT },
    	{ FormFieldProperty.ONBEFORESAVE, FormFieldParameterType.JAVA_SCRIPT },
    	{ FormFieldProperty.ONAFTERSAVE, FormFieldParameterType.JAVA_SCRIPT },
    	{ FormFieldProperty.ONBEFORECLOSE, FormFieldParameterType.JAVA_SCRIPT },
    	{ FormFieldProperty.ONBEFOREPRINT, FormFieldParameterType.JAVA_SCRIPT },
    	{ FormFieldProperty.ONAFTERPRINT, FormFieldParameterType.JAVA_SCRIPT }
    };

	/** General parameters for .FORM commands. */
	public static final HashMap<FormFieldProperty, FormFieldParameterType> FORM_PARAMS;

    /**
     * Built without the common entries, so this map holds only the rows listed here. X and Y
     * therefore appear here directly.
     */
    public static final Object[][] FORMFIELD_START_PARAMS_NAMES = {
        { FormFieldProperty.X, FormFieldParameterType.UNIT },
        { FormFieldProperty.Y, FormFieldParameterType.UNIT },

        {FormFieldProperty.ANCHORX, FormFieldParameterType.ANCHOR_X},
        {FormFieldProperty.ANCHORY, FormFieldParameterType.ANCHOR_Y},
        {FormFieldProperty.INTERACTIVEINOUTPUTFORMAT, FormFieldParameterType.BOOLEAN},
        {FormFieldProperty.WRAP, FormFieldParameterType.WRAP_STYLE},

        { FormFieldProperty.BOTTOM, FormFieldParameterType.UNIT },
        { FormFieldProperty.BREAKBEFORE, FormFieldParameterType.BREAKTYPE },
        { FormFieldProperty.BREAKAFTER, FormFieldParameterType.BREAKTYPE },
        { FormFieldProperty.KEEPWITHNEXT, FormFieldParameterType.BOOLEAN },
        { FormFieldProperty.KEEPWITHPREVIOUS, FormFieldParameterType.BOOLEAN },
        { FormFieldProperty.MINSPACE, FormFieldParameterType.UNIT },
        { FormFieldProperty.PREVWIDOWS, FormFieldParameterType.INTEGER },
        { FormFieldProperty.SPACEBEFORERESOLUTION, FormFieldParameterType.SPACERESOLUTION },
        { FormFieldProperty.SPACEAFTERRESOLUTION, FormFieldParameterType.SPACERESOLUTION }
    };

	/** Parameters for .FORMFIELD START commands. */
	public static final HashMap<FormFieldProperty, FormFieldParameterType> FORMFIELD_START_PARAMS;

    /**
     * CHECKED, SIZE and REQUIRED are put after the common entries and so take precedence over any
     * common entry for the same property.
     */
    public static Object[][] FORMFIELD_CHECKBOX_PARAMS_NAMES = {
        { FormFieldProperty.CHECKED, FormFieldParameterType.BOOLEAN_OR_VARIABLE },
        { FormFieldProperty.SIZE, FormFieldParameterType.UNIT },
        { FormFieldProperty.REQUIRED, FormFieldParameterType.BOOLEAN }
    };

	/** Parameters for .FORMFIELD commands of check box elements. */
	public static final HashMap<FormFieldProperty, FormFieldParameterType> FORMFIELD_CHECKBOX_PARAMS;

    public static Object[][] FORMFIELD_RADIOBUTTON_PARAMS_NAMES = {
        { FormFieldProperty.CHECKED, FormFieldParameterType.BOOLEAN_OR_VARIABLE },
        { FormFieldProperty.SIZE, FormFieldParameterType.UNIT },
        { FormFieldProperty.GROUP, FormFieldParameterType.FORMFIELD_STRING },
        { FormFieldProperty.REQUIRED, FormFieldParameterType.BOOLEAN }
    };

	/** Parameters for .FORMFIELD commands of radio button elements. */
	public static final HashMap<FormFieldProperty, FormFieldParameterType> FORMFIELD_RADIOBUTTON_PARAMS;

    public static Object[][] FORMFIELD_COMBOBOX_PARAMS_NAMES = {
    	{ FormFieldProperty.WIDTH, FormFieldParameterType.UNIT },
    	{ FormFieldProperty.HEIGHT, FormFieldParameterType.UNIT },
    	{ FormFieldProperty.VALUES, FormFieldParameterType.STRING },
    	{ FormFieldProperty.DEFAULTVALUE, FormFieldParameterType.STRING },
    	{ FormFieldProperty.EDITABLE, FormFieldParameterType.BOOLEAN },
    	{ FormFieldProperty.FONT, FormFieldParameterType.FONT_INFO },
    	{ FormFieldProperty.REQUIRED, FormFieldParameterType.BOOLEAN },
    };

	/** Parameters for .FORMFIELD commands of combo box elements. */
	public static final HashMap<FormFieldProperty, FormFieldParameterType> FORMFIELD_COMBOBOX_PARAMS;

    public static Object[][] FORMFIELD_BUTTON_PARAMS_NAMES = {
	{ FormFieldProperty.WIDTH, FormFieldParameterType.UNIT },
	{ FormFieldProperty.HEIGHT, FormFieldParameterType.UNIT },
	{ FormFieldProperty.VALUE, FormFieldParameterType.STRING },
	{ FormFieldProperty.ACTIVECOLOR, FormFieldParameterType.COLOR },
	{ FormFieldProperty.ACTIVEBACKGROUNDCOLOR, FormFieldParameterType.COLOR },
	{ FormFieldProperty.ACTIVEBORDERCOLOR, FormFieldParameterType.COLOR },
	{ FormFieldProperty.FONT, FormFieldParameterType.FONT_INFO },
	{ FormFieldProperty.TRANSPARENT, FormFieldParameterType.BOOLEAN },
    };

	/**
	 * Parameters for .FORMFIELD commands of buttons.
	 */
	public static final HashMap<FormFieldProperty, FormFieldParameterType> FORMFIELD_BUTTON_PARAMS;

    /**
     * Also built without the common entries. NAME and ALTERNATENAME are repeated here with the
     * same types as in FORMFIELD_PARAMS_COMMON_NAMES.
     */
    public static Object[][] FORMFIELD_RADIOGROUP_PARAMS_NAMES = {
        { FormFieldProperty.NAME, FormFieldParameterType.FORMFIELD_STRING },
        { FormFieldProperty.ALTERNATENAME, FormFieldParameterType.STRING },
        { FormFieldProperty.PRINTREPRESENTATION, FormFieldParameterType.PRINT_REPRESENTATION },
        { FormFieldProperty.INTERACTIVEREPRESENTATION, FormFieldParameterType.PRINT_REPRESENTATION }
    };

	/**
	 * Parameters for .FORMFIELD commands of radio groups.
	 */
	public static final HashMap<FormFieldProperty, FormFieldParameterType> FORMFIELD_RADIOGROUP_PARAMS;

    public static Object[][] FORMFIELD_SIGNATURE_PARAMS_NAMES = {
        { FormFieldProperty.WIDTH, FormFieldParameterType.UNIT },
    	{ FormFieldProperty.HEIGHT, FormFieldParameterType.UNIT },
    	{ FormFieldProperty.TRANSPARENT, FormFieldParameterType.BOOLEAN },
    	{ FormFieldProperty.REASONS, FormFieldParameterType.STRINGS },
    	{ FormFieldProperty.REASONOPTIONAL, FormFieldParameterType.BOOLEAN },
    	{ FormFieldProperty.REQUIRED, FormFieldParameterType.BOOLEAN },
    	{ FormFieldProperty.FONT, FormFieldParameterType.FONT_INFO },
    };

	/**
	 * Parameters for .FORMFIELD commands of signature fields.
	 */
	public static final HashMap<FormFieldProperty, FormFieldParameterType> FORMFIELD_SIGNATURE_PARAMS;

	private VariableValues mEmptyVariables;

	/**
	 * Each keyword includes its closing delimiter, a space or an opening parenthesis, so a match
	 * consumes it too: "or " has length 3 and "isempty(" has length 8. "not" carries no delimiter,
	 * so its length is 3.
	 */
	private static final String[] IFKEYWORDS = { "or ", "and ", "string(", "numeric(", "date(", "time(", "isempty(", "not", "isnumber(", 
			"isfloat(", "isdate(", "istime(", "resourceexists(" };
    /**
     * Parallel to IFKEYWORDS by index and computed from it, so adding a keyword needs no change
     * here.
     */
    private static final int[] IFKEYWORDS_LENGTH;

	/**
	 * A set, so repeated commands collapse to a single entry and only membership matters.
	 */
	private static final HashSet<MTextCommand> ALLOWED_AFTER_SWITCH;

    static {
    	// Keys are upper case with the "CL" prefix, and HashMap lookup is case-sensitive, so a
    	// name is found only in exactly this form. Several names share one colour, e.g.
    	// CLAPPWORKSPACE and CLGRADIENTINACTIVECAPTION both give GRAY, so the map cannot be
    	// inverted to recover a name.
    	DELPHI_COLORS.put("CLSCROLLBAR", Color.SCROLLBAR);
    	DELPHI_COLORS.put("CLBACKGROUND", Color.DESKTOP);
    	DELPHI_COLORS.put("CLACTIVECAPTION", Color.ACTIVE_CAPTION);
    	DELPHI_COLORS.put("CLINACTIVECAPTION", Color.INACTIVE_CAPTION);
    	DELPHI_COLORS.put("CLMENU", Color.MENU);
    	DELPHI_COLORS.put("CLWINDOW", Color.WINDOW);
    	DELPHI_COLORS.put("CLWINDOWFRAME", Color.WINDOW_BORDER);
    	DELPHI_COLORS.put("CLMENUTEXT", Color.MENU_TEXT);
    	DELPHI_COLORS.put("CLWINDOWTEXT", Color.WINDOW_TEXT);
    	DELPHI_COLORS.put("CLCAPTIONTEXT", Color.ACTIVE_CAPTION_TEXT);
    	DELPHI_COLORS.put("CLACTIVEBORDER", Color.ACTIVE_CAPTION_BORDER);
    	DELPHI_COLORS.put("CLINACTIVEBORDER", Color.INACTIVE_CAPTION_BORDER);
    	DELPHI_COLORS.put("CLAPPWORKSPACE", Color.GRAY);
    	DELPHI_COLORS.put("CLHIGHLIGHT", Color.TEXT_BACKGROUND_HIGHLIGHTED);
    	DELPHI_COLORS.put("CLHIGHLIGHTTEXT", Color.TEXT_HIGHLIGHT);
    	DELPHI_COLORS.put("CLBTNFACE", Color.CONTROL);
    	DELPHI_COLORS.put("CLBTNSHADOW", Color.CONTROL_SHADOW);
    	DELPHI_COLORS.put("CLBTNTEXT", Color.CONTROL_TEXT);
    	DELPHI_COLORS.put("CLINACTIVECAPTIONTEXT", Color.INACTIVE_CAPTION_TEXT);
    	DELPHI_COLORS.put("CLBTNHIGHLIGHT", Color.CONTROL_LIGHT_HIGHLIGHT);
    	DELPHI_COLORS.put("CL3DDKSHADOW", Color.CONTROL_DARK_SHADOW);
    	DELPHI_COLORS.put("CL3DLIGHT", Color.CONTROL_HIGHLIGHT);
    	DELPHI_COLORS.put("CLINFOTEXT", Color.TOOLTIP_TEXT);
    	DELPHI_COLORS.put("CLINFOBK", Color.TOOLTIP_BACKGROUND);
    	DELPHI_COLORS.put("CLHOTLIGHT", Color.WHITE);
    	DELPHI_COLORS.put("CLGRADIENTACTIVECAPTION", Color.BLUE);
    	DELPHI_COLORS.put("CLGRADIENTINACTIVECAPTION", Color.GRAY);

    	// Only 0 to 15 are keys, so get returns null for any other number, including negative
    	// ones.
    	DELPHI_COLOR_NUMBERS.put(0, Color.BLACK);
    	DELPHI_COLOR_NUMBERS.put(1, Color.MAROON);
    	DELPHI_COLOR_NUMBERS.put(2, Color.GREEN);
    	DELPHI_COLOR_NUMBERS.put(3, Color.OLIVE);
    	DELPHI_COLOR_NUMBERS.put(4, Color.NAVY);
    	DELPHI_COLOR_NUMBERS.put(5, Color.PURPLE);
    	DELPHI_COLOR_NUMBERS.put(6, Color.TEAL);
    	DELPHI_COLOR_NUMBERS.put(7, Color.GRAY);
    	DELPHI_COLOR_NUMBERS.put(8, Color.SILVER);
    	DELPHI_COLOR_NUMBERS.put(9, Color.RED);
    	DELPHI_COLOR_NUMBERS.put(10, Color.LIME);
    	DELPHI_COLOR_NUMBERS.put(11, Color.YELLOW);
    	DELPHI_COLOR_NUMBERS.put(12, Color.BLUE);
    	DELPHI_COLOR_NUMBERS.put(13, Color.FUCHSIA);
    	DELPHI_COLOR_NUMBERS.put(14, Color.AQUA);
    	DELPHI_COLOR_NUMBERS.put(15, Color.WHITE);
    }
    static {
    	FORMFIELD_TEXTFIELD_PARAMS = new HashMap<FormFieldProperty, FormFieldParameterType>();
    	// Common entries go in first so that the type-specific rows put afterwards replace any
    	// entry for the same property, because HashMap.put keeps only the last value per key.
    	includeCommonFormfieldParams(FORMFIELD_TEXTFIELD_PARAMS);
        for (Object[] def : FORMFIELD_TEXTFIELD_PARAMS_NAMES) {
        	// The cast runs during class initialisation. A row whose first cell is not a
        	// FormFieldProperty, or whose second is not a FormFieldParameterType, throws
        	// ClassCastException. That surfaces as ExceptionInInitializerError and leaves the
        	// whole class unusable.
        	FORMFIELD_TEXTFIELD_PARAMS.put((FormFieldProperty)def[0], (FormFieldParameterType)def[1]);
    	}
    }
    static {
    	FORM_PARAMS = new HashMap<FormFieldProperty, FormFieldParameterType>();
        for (Object[] def : FORM_PARAM_NAMES) {
        	FORM_PARAMS.put((FormFieldProperty)def[0], (FormFieldParameterType)def[1]);
    	}
    }
    static {
    	FORMFIELD_START_PARAMS = new HashMap<FormFieldProperty, FormFieldParameterType>();
        for (Object[] def : FORMFIELD_START_PARAMS_NAMES) {
        	FORMFIELD_START_PARAMS.put((FormFieldProperty)def[0], (FormFieldParameterType)def[1]);
    	}
    }
    static {
    	FORMFIELD_CHECKBOX_PARAMS = new HashMap<FormFieldProperty, FormFieldParameterType>();
    	includeCommonFormfieldParams(FORMFIELD_CHECKBOX_PARAMS);
        for (Object[] def : FORMFIELD_CHECKBOX_PARAMS_NAMES) {
        	FORMFIELD_CHECKBOX_PARAMS.put((FormFieldProperty)def[0], (FormFieldParameterType)def[1]);
    	}
    }
    static {
    	FORMFIELD_RADIOBUTTON_PARAMS = new HashMap<FormFieldProperty, FormFieldParameterType>();
    	includeCommonFormfieldParams(FORMFIELD_RADIOBUTTON_PARAMS);
        for (Object[] def : FORMFIELD_RADIOBUTTON_PARAMS_NAMES) {
        	FORMFIELD_RADIOBUTTON_PARAMS.put((FormFieldProperty)def[0], (FormFieldParameterType)def[1]);
    	}
    }
    static {
    	FORMFIELD_COMBOBOX_PARAMS = new HashMap<FormFieldProperty, FormFieldParameterType>();
    	includeCommonFormfieldParams(FORMFIELD_COMBOBOX_PARAMS);
        for (Object[] def : FORMFIELD_COMBOBOX_PARAMS_NAMES) {
        	FORMFIELD_COMBOBOX_PARAMS.put((FormFieldProperty)def[0], (FormFieldParameterType)def[1]);
    	}
    }
    static {
    	FORMFIELD_BUTTON_PARAMS = new HashMap<FormFieldProperty, FormFieldParameterType>();
    	includeCommonFormfieldParams(FORMFIELD_BUTTON_PARAMS);
    	for (Object[] def : FORMFIELD_BUTTON_PARAMS_NAMES) {
        	FORMFIELD_BUTTON_PARAMS.put((FormFieldProperty)def[0], (FormFieldParameterType)def[1]);
    	}
    }
    static {
    	FORMFIELD_RADIOGROUP_PARAMS = new HashMap<FormFieldProperty, FormFieldParameterType>();
        for (Object[] def : FORMFIELD_RADIOGROUP_PARAMS_NAMES) {
        	FORMFIELD_RADIOGROUP_PARAMS.put((FormFieldProperty)def[0], (FormFieldParameterType)def[1]);
    	}
    }
    static {
    	FORMFIELD_SIGNATURE_PARAMS = new HashMap<FormFieldProperty, FormFieldParameterType>();
    	includeCommonFormfieldParams(FORMFIELD_SIGNATURE_PARAMS);
        for (Object[] def : FORMFIELD_SIGNATURE_PARAMS_NAMES) {
        	FORMFIELD_SIGNATURE_PARAMS.put((FormFieldProperty)def[0], (FormFieldParameterType)def[1]);
    	}
    }
    static {
    	IFKEYWORDS_LENGTH = new int[IFKEYWORDS.length];
    	for (int i = 0; i < IFKEYWORDS.length; i++) {
    		IFKEYWORDS_LENGTH[i] = IFKEYWORDS[i].length();
    	}
    }
    static {
    	ALLOWED_AFTER_SWITCH = new HashSet<MTextCommand>();
    	ALLOWED_AFTER_SWITCH.add(MTextCommand.CASE);
    	ALLOWED_AFTER_SWITCH.add(MTextCommand.CASE_DEFAULT);
    	ALLOWED_AFTER_SWITCH.add(MTextCommand.END);
    	ALLOWED_AFTER_SWITCH.add(MTextCommand.DSC);
    }

	/**
	 * Specifies the relaxation level of the parser, which allows it to accept
	 * more or less erroneous commands without aborting.
	 */
	public static enum RelaxedModeLevel {
		/** non-relaxed mode. Normal processing of each command. */
		STRICT,
		/**
		 * parser is relaxed if a command is underspecified. Usually a
		 * {@link MTextFormatException} is thrown in this case but the handler
		 * function is also called.
		 */
		SYNTAX_CHECK,
		/**
		 * syntax tree generation, the most relaxed level.
		 */
		SYNTAX_TREE
	}

	/** Wertetyp eines Formularfeld-Parameters. */
	public enum FormFieldParameterType {
		/**
		 * Declaration order fixes ordinal(). Add new types at the end if ordinals are stored or
		 * compared anywhere.
		 */
		COLOR,
		STRING,
		FORMFIELD_STRING,
		INTEGER,
		BOOLEAN,
		UNIT,
		DOUBLE,
		FONT_INFO,
		ANCHOR_X,
		ANCHOR_Y,
		JAVA_SCRIPT,
		APPLY_CHANGES_OPTIONS,
		BOOLEAN_OR_VARIABLE,
		WRAP_STYLE,
		BREAKTYPE,
		SPACERESOLUTION,
		PRINT_REPRESENTATION,
		ALIGNMENT_OPTION,
		STRINGS
	}

    /**
     * A non-null entry in DELPHI_COLOR_NUMBERS wins over the byte decoding below. Otherwise the
     * int is read as bytes from low to high: red, green, blue, then a high byte. Example:
     * 0x00336699 gives r=153, g=102, b=51.
     */
    private static Color delphiColor(int color) {
        Color result = DELPHI_COLOR_NUMBERS.get(color);
        if (result != null) {
            return result;
        }
        int r = color & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = (color >> 16) & 0xFF;
        int alfa = (color >> 24) & 0xFF;
        // With high byte 128 the low byte picks a system color by index. Index 25 and any index
        // above 28 find no case and fall through to a plain RGB color built from the bytes.
        if (alfa == 128) {
            switch (r) {
                case 0: return Color.SCROLLBAR;
                case 1: return Color.DESKTOP;
                case 2: return Color.ACTIVE_CAPTION;
                case 3: return Color.INACTIVE_CAPTION;
                case 4: return Color.MENU;
                case 5: return Color.WINDOW;
                case 6: return Color.WINDOW_BORDER;
                case 7: return Color.MENU_TEXT;
                case 8: return Color.WINDOW_TEXT;
                case 9: return Color.ACTIVE_CAPTION_TEXT;
                case 10: return Color.ACTIVE_CAPTION_BORDER;
                case 11: return Color.INACTIVE_CAPTION_BORDER;
                case 12: return Color.GRAY;
                case 13: return Color.TEXT_BACKGROUND_HIGHLIGHTED;
                case 14: return Color.TEXT_HIGHLIGHT;
                case 15: return Color.CONTROL;
                case 16: return Color.CONTROL_SHADOW;
                case 17: return Color.TEXT_INACTIVE;
                case 18: return Color.CONTROL_TEXT;
                case 19: return Color.INACTIVE_CAPTION_TEXT;
                case 20: return Color.CONTROL_LIGHT_HIGHLIGHT;
                case 21: return Color.CONTROL_DARK_SHADOW;
                case 22: return Color.CONTROL_HIGHLIGHT;
                case 23: return Color.TOOLTIP_TEXT;
                case 24: return Color.TOOLTIP_BACKGROUND;
                case 26: return Color.WHITE;
                case 27: return Color.BLUE;
                case 28: return Color.GRAY;
            }
        }
        // Only this exact combination of high byte 31 and all three bytes at 255 maps to black.
        // For any other high byte the result ignores it and uses r, g and b.
        if (alfa == 31 && r == 255 && g == 255 && b == 255) {
            return Color.BLACK;
        }
        return new Color(r, g, b);
    }

    /**
     * <code>ParseGrfPropertiesResult</code> is used as return value of the static
     * method {@link #parseGrfProperties(String, String)}.
     *
     * It contains the parsed image properties and optional an error. If during the parsing
     * an error occurs, the default image properties are set and the error is returned.
     *
     */
    public static class ParseGrfPropertiesResult
    {
        private final ImagePropertyMap mProperties;
        private final MTextFormatException mError;

        /**
         * error is null when parsing succeeded.
         */
        public ParseGrfPropertiesResult(ImagePropertyMap properties, MTextFormatException error)
        {
            mProperties = properties;
            mError = error;
        }

        public ImagePropertyMap getProperties() {
            return mProperties;
        }

        MTextFormatException getError() {
            return mError;
        }
    }

    /**
     * Runs before parsing and again after any parse failure. It resets only the values set here.
     */
    private static void setDefaultGrfProperties(ImagePropertyMap properties) {
        properties.setSizeCL(new Point(-1, -1));
        properties.setPosition(new Point(0, 0));
        properties.setPositionCL(new Point(0, 0));
        properties.setPositionRelativeX(true);

        properties.setVerticalAnchor(Anchor.Vertical.RELATIVE);
        properties.setSizeFix(Boolean.TRUE);
        properties.setSizeUnit(ImageProperty.SizeUnit.FIX);
        properties.setPositionUnit(ImageProperty.SizeUnit.CL);
    }

    /**
     * <code>parseGrfProperties</code> parses the image properties of the specified parameter string.
     *
     * The parameters are separated by spaces:
     * [FIX|[A]<height>/<width>[/<rotation>]] <vertical position> <horizontal position> [Hidden]
     *
     * size => 'FIX' for a fixed size, otherwise '<height>/<width>[/<rotation>]' in character length units (CL),
     *    or with the prefix 'A' in MGRAF units
     * vertical position => relative in character length units, or absolute with the prefix 'A' in MGRAF units
     * horizontal position => relative or absolute like the vertical position; both must use the same anchor
     * visibility => 'Hidden'
     *
     * @param source the image source
     * @param remainingParams the parameters following the source
     * @return the image properties; in case of an error, all properties are set to the default values and the Exception is returned
     */
    public static ParseGrfPropertiesResult parseGrfProperties(String source, String remainingParams) {
        ImagePropertyMap props = new ImagePropertyMap();
        // null means the parse succeeded. Otherwise it holds the failure, and props holds the
        // defaults.
        MTextFormatException error = null; // in case of an exception, all properties are set to the default and the exception is returned

        setDefaultGrfProperties(props);

        StringBuilder param = new StringBuilder();
        try {
            int pos = 0;
            int h, w, r;
            double yy, xx;

            // pos carries over between calls, so each extraction starts where the previous one
            // ended. param lives outside the try so the NumberFormatException handler can report
            // the last token read.
            pos = EditSet.extractNextParameter(remainingParams, pos, true, param);
            if (param.length() == 0) {
                throw missingParameter(MTextCommand.GRF, ".GRF " + source + " " + remainingParams, 2);
            }

            // "FIX" in any case consumes no size tokens and keeps the default FIX size. Only an
            // upper-case 'A' selects MGRAF. A lower-case 'a' is read as a CL number.
            if (!"FIX".equalsIgnoreCase(param.toString())) { // image size
                boolean unitCL = param.charAt(0) != 'A';

                // Any size other than FIX turns off the fixed size, even if the numbers are later
                // rejected.
                props.setSizeFix(Boolean.FALSE);

                StringTokenizer tok;
                if (unitCL) { // character length
                    props.setSizeUnit(ImageProperty.SizeUnit.CL);
                    tok = new StringTokenizer(param.toString(), "/");
                } else { // MGRAF
                    props.setSizeUnit(ImageProperty.SizeUnit.MGRAF);
                    tok = new StringTokenizer(param.substring(1).toString(), "/");
                }

                h = -1;
                w = -1;
                r = 0;

                if (!tok.hasMoreTokens()) {
                    throw invalidNumericParameter(MTextCommand.GRF, ".GRF " + source + " " + remainingParams, param.toString(), -1);
                }
                // Example: "A100/200/90" gives h=100, w=200 and rotation 90, in MGRAF units.
                h = Constants.stringToInt(tok.nextToken());

                if (!tok.hasMoreTokens()) { // missing width
                    throw new InvalidParameterValueException(MTextCommand.GRF, param.toString(), -1, ".GRF " + source + " " + remainingParams, ParserToken.createKeyword(new String[] {"/"}));
                }
                w = Constants.stringToInt(tok.nextToken());

                if (tok.hasMoreTokens()) {
                    r = Constants.stringToInt(tok.nextToken());
                }

                // A height or width of zero or less silently keeps the default size of -1/-1. The
                // token order is height/width, but Point takes width first, so "3/5" becomes
                // Point(5, 3).
                if (h > 0 && w > 0) {
                    if (ImageProperty.SizeUnit.CL.equals(props.getSizeUnit())) { // height is defined as character length
                        props.setSizeCL(new Point(w, h));
                    } else if (ImageProperty.SizeUnit.MGRAF.equals(props.getSizeUnit())) { // MGRAF
                        props.setSize(new Point(Constants.mgrafToTwips(w), Constants.mgrafToTwips(h)));
                    }
                }
                // A rotation of 0 leaves the rotation unset.
                if (r != 0) {
                    props.setRotation(r);
                }
            }
            param.setLength(0);
            pos = EditSet.extractNextParameter(remainingParams, pos, true, param);
            if (param.length() == 0) { // vertical position
                throw missingParameter(MTextCommand.GRF, ".GRF " + source + " " + remainingParams, 4);
            }
            // An absolute vertical position is converted from MGRAF to twips. A relative one stays
            // in character lengths.
            if (param.charAt(0) == 'A') { // absolute
                props.setVerticalAnchor(Anchor.Vertical.ABSOLUTE);
                yy = Constants.mgrafToTwips((double) Constants.stringToInt(param.substring(1)));
            } else { // relative
                props.setVerticalAnchor(Anchor.Vertical.RELATIVE);
                yy = Constants.stringToInt(param.toString());
            }

            param.setLength(0);
            pos = EditSet.extractNextParameter(remainingParams, pos, true, param);
            if (param.length() == 0) { // horizontal position
                throw missingParameter(MTextCommand.GRF, ".GRF " + source + " " + remainingParams, 5);
            }

            boolean relative = param.charAt(0) != 'A';
            // Both positions must use the same anchor. The expected token is "A" when the vertical
            // position was absolute and an integer when it was relative.
            if (relative != Anchor.Vertical.RELATIVE.equals(props.getVerticalAnchor())) {
                // horizontal and vertical anchor must be the same
                props.setPosition(new Point(0.0, yy));
                throw new InvalidParameterValueException(MTextCommand.GRF, param.toString(), -1, ".GRF " + source + " " + remainingParams, relative ? ParserToken.createKeyword(new String[] {"A"}) : ParserToken.create(ParserTokenType.INTEGER));
            }
            props.setPositionRelativeX(relative);

            // A relative x fills positionCL and leaves position at (0,0). An absolute x fills
            // position in twips and leaves positionCL at (0,0).
            if (relative) {
                xx = Constants.stringToInt(param.toString());
                props.setPositionCL(new Point(xx, yy));
                props.setPositionUnit(ImageProperty.SizeUnit.CL);
            } else { // absolute
                xx = Constants.mgrafToTwips((double) Constants.stringToInt(param.substring(1)));
                props.setPosition(new Point(xx, yy));
                props.setPositionUnit(ImageProperty.SizeUnit.INTERNAL);
            }
            param.setLength(0);
            pos = EditSet.extractNextParameter(remainingParams, pos, true, param);
            // "Hidden" is matched in any case. Any other fourth token is ignored.
            if (param.length() > 0 && "Hidden".equalsIgnoreCase(param.toString())) { // hidden
                props.setHidden(Boolean.TRUE);
            }
        } catch (MTextFormatException e) {
            setDefaultGrfProperties(props);
            error = e;
        } catch (NumberFormatException e) {
            // The error is built before the defaults are reset. param still holds the token that
            // failed to parse, so the message names it.
            error = invalidNumericParameter(MTextCommand.GRF, ".GRF " + source + " " + remainingParams, param.toString(), -1);
            setDefaultGrfProperties(props);
        }

        // Format and number errors never escape. Callers must check getError().
        return new ParseGrfPropertiesResult(props, error);
    }

    public MTextDocumentSyntaxParser(MTextDocumentSyntaxHandler handler) {
        this(handler, RelaxedModeLevel.STRICT);
    }
    
    /**
     * In this class the level only affects the extra-parameter check and the STG operand checks.
     */
    public MTextDocumentSyntaxParser(MTextDocumentSyntaxHandler handler, RelaxedModeLevel relaxed) {
        mHandler = handler;
        mRelaxed = relaxed;
    }

    /**
     * colorParam is expected to begin with "COLOR=". The value is upper-cased, so names, "CL"
     * prefixes and "RGB(" match in any case.
     */
    private Color decodeColor(String line, String colorParam) throws MTextFormatException {
        String colorValue = colorParam.substring("COLOR=".length()).toUpperCase();
        Color result = null;
        if (colorValue.length() == 0) {
            throw invalidParameter(MTextCommand.IMG, line, colorParam, mParamParser.getLastTokenOffset(), ParserTokenType.IMG_COLOR);
        }
        if (colorValue.toUpperCase().startsWith("RGB(")) {
            int p1 = colorValue.indexOf('(');
            int p2 = colorValue.indexOf(')');
            // Without a closing ')' result stays null and the check at the end reports the
            // parameter as invalid.
            if (p1 > -1 && p1 + 1 < colorParam.length() && p2 > -1) {
                // RGB(r, g, b) => Color(r, g, b, 0)
                try {
                    // Example: "RGB(10,20,30)" is parsed as "Color(10,20,30,0)".
                    result = Color.parse("Color(" + colorValue.substring(p1 + 1, p2) + ",0)");
                } catch (IllegalArgumentException e) {
                    throw invalidParameter(MTextCommand.IMG, line, colorParam, mParamParser.getLastTokenOffset(), ParserTokenType.IMG_COLOR);
                }
            }
        } else if (colorValue.startsWith("CL")) {
            // Keys are looked up upper-cased with the "CL" prefix. On a miss, the name without the
            // prefix is tried as a plain color name.
            result = DELPHI_COLORS.get(colorValue);
            if (result == null) {
                result = Color.colorByName(colorValue.substring(2));
            }
            return result;
        } else if (colorValue.charAt(0) >= '0' && colorValue.charAt(0) <= '9') {
            try {
                final int colorId = Integer.parseInt(colorValue.trim());
                return delphiColor(colorId);
            } catch (NumberFormatException e) {
                throw invalidParameter(MTextCommand.IMG, line, colorParam, mParamParser.getLastTokenOffset(), ParserTokenType.IMG_COLOR);
            }
        } else {
            result = Color.colorByName(colorValue);
        }
        if (result == null) {
            throw invalidParameter(MTextCommand.IMG, line, colorParam, mParamParser.getLastTokenOffset(), ParserTokenType.IMG_COLOR);
        }
        return result;
    }

    /**
     * Every command other than STF is passed to handleStr.
     */
    private void handleStf(MTextCommand command, int[] values) throws MTextFormatException {
        if (MTextCommand.STF.equals(command)) {
            mHandler.handleStf(values);
        } else {
            mHandler.handleStr(values);
        }
    }

    /**
     * Static so the static parseGrfProperties can use it without a parser instance.
     */
    protected final static MTextFormatException invalidNumericParameter(MTextCommand command, String commandLine, String parameter, int position) {
        return new InvalidIntegerParameterValueException(command, parameter, position, commandLine);
    }
    
    protected final MTextFormatException invalidParameter(MTextCommand command, String commandLine, String parameter, int position, String expectedKeyword) {
        return mParamParser.invalidParameter(command, commandLine, parameter, position, expectedKeyword);
    }

    protected final MTextFormatException invalidParameter(MTextCommand command, String commandLine, String parameter, int position, String[] expectedKeywords) {
        return mParamParser.invalidParameter(command, commandLine, parameter, position, expectedKeywords);
    }

    /**
     * @see CommandParameterParser#invalidParameter(MTextCommand, String, String, int, ParserToken)
     */
    protected final MTextFormatException invalidParameter(MTextCommand command, String commandLine, String parameter, int position, ParserToken expectedToken) {
        return mParamParser.invalidParameter(command, commandLine, parameter, position, expectedToken);
    }

    /**
     * Returns "left=value" when the parameter after '=' differs from the token left of it. Returns
     * null otherwise, including when there was no '='.
     */
    public String checkSubCommand () {
        String leftToken = mParamParser.previousLeftEqToken();
        String value = mParamParser.previousParam();
        if (leftToken != null) {
            if (value.length() > 0 && ! leftToken.equals(value)) {
                // wrong sub command after "="
                return mParamParser.previousLeftEqToken() + "=" + value;
            }
        }
        return null;
    }

    /**
     * @see CommandParameterParser#invalidParameter(MTextCommand, String, String, int, ParserTokenType)
     */
    protected final MTextFormatException invalidParameter(MTextCommand command, String commandLine, String parameter, int position, ParserTokenType expectedToken) {
        return mParamParser.invalidParameter(command, commandLine, parameter, position, expectedToken);
    }

    /**
     * @see CommandParameterParser#invalidParameter(MTextCommand, String, String, int, ParserToken, Exception)
     */
    protected final MTextFormatException invalidParameter(MTextCommand command, String commandLine, String parameter, int position, ParserToken expectedToken, Exception e) {
        return mParamParser.invalidParameter(command, commandLine, parameter, position, expectedToken, e);
    }

    /**
     * The value is converted to text so it can be shown as the offending parameter.
     */
    protected final ParameterValueOutOfRangeException valueOutOfRange(MTextCommand command, String commandLine, int position, int value, int min, int max) {
        return new ParameterValueOutOfRangeException(command, String.valueOf(value), position, commandLine, value, min, max);
    }
    
    /**
     * Creates an <code>InvalidNumberOfParametersException</code> exception caused by the
     * specified command line and specified number of required parameters.
     * The exception is not caused by too many parameters.
     *
     * @param commandLine The command line.
     * @param required    The number of required parameters.
     * @return The created Exception.
     */
    protected static MTextFormatException missingParameter(MTextCommand command, String commandLine, int required) {
        return new InvalidNumberOfParametersException(command, commandLine, required, false);
    }

    /**
     * Creates an <code>InvalidNumberOfParametersException</code> exception caused by the
     * specified command line and specified number of required parameters.
     * The exception is caused by too many parameters.
     *
     * @param commandLine The command line.
     * @return The created Exception.
     */
    protected MTextFormatException tooManyParameters(MTextCommand command, String commandLine, int required) {
        return new InvalidNumberOfParametersException(command, commandLine, required, true);
    }
    
    /**
     * Reads one name=value or name="value" pair starting at startAt and returns the index just
     * past the terminator. Without '=', the rest of the line becomes the name and the value is
     * empty. Example: for ` a="b c" d=e` and startAt 0, name is "a", value is "b c", and it
     * returns 8. The next call skips the space and reads d=e. At the end of the line the result is
     * len + 1.
     */
    private int nextJediInfoParam(int startAt, String line, StringBuffer name, StringBuffer value) {
        int pos = startAt;
        int len = line.length();
        while (pos < len && line.charAt(pos) == ' ') {
            pos++;
        }
        name.setLength(0);
        char c;
        while (pos < len) {
            c = line.charAt(pos);
            if (c == '=') {
                pos++;
                break;
            }
            name.append(c);
            pos++;
        }
        value.setLength(0);
        char closeChar = ' ';
        if (pos < len) {
            c = line.charAt(pos);
            if (c == '"') {
                closeChar = c;
                pos++;
            }
        }
        while (pos < len) {
            c = line.charAt(pos);
            if (c == closeChar) {
                break;
            }
            value.append(c);
            pos++;
        }
        return pos + 1;
    }
    
    private void parseAbs(String originalLine) throws MTextFormatException {
        String line = mHandler.resolveVariables(MTextCommand.ABS, originalLine);

        mParamParser.reset(MTextCommand.ABS, originalLine, line, 5);
        String paramStr = mParamParser.nextParam(true);
        // The first character only narrows the choice. Each keyword still needs an exact,
        // case-sensitive match. "FON" behaves like "ON".
        switch (paramStr.charAt(0)) {
            case 'O':
                if ("ON".equals(paramStr)) {
                    mHandler.handleAbsOnOff(true);
                    checkTooManyParameters(originalLine, 1);
                    return;
                }
                if ("OFF".equals(paramStr)) {
                    mHandler.handleAbsOnOff(false);
                    checkTooManyParameters(originalLine, 1);
                    return;
                }
                break;

            case 'B':
                if ("BEGIN".equals(paramStr)) {
                    mHandler.handleAbsRange(true, mParamParser.nextIntParam(0, false));
                    checkTooManyParameters(originalLine, 1);
                    return;
                }
                break;

            case 'E':
                if ("END".equals(paramStr)) {
                    mHandler.handleAbsRange(false, 0);
                    checkTooManyParameters(originalLine, 1);
                    return;
                }
                break;

            case 'F':
                if ("FON".equals(paramStr)) {
                    mHandler.handleAbsOnOff(true);
                    checkTooManyParameters(originalLine, 1);
                    return;
                }
                break;
        }

        // Rewinds the parser so the first token, which was not a keyword, is read again as the
        // first number.
        mParamParser.reset(MTextCommand.ABS, originalLine, line, 5);

        int lineCnt = mParamParser.nextIntParam(2, true);
        int lineCntPrev = mParamParser.nextIntParam(0, false);

        mHandler.handleAbs(lineCnt, lineCntPrev);
        checkTooManyParameters(originalLine, 2);
    }

    /**
     * In the SYNTAX_CHECK mode checks, if there are more parameters to parse and if true,
     * throws a <code>InvalidNumberOfParametersException</code> exception.
     *
     * @param originalLine the originalLine to analyse
     * @param expected number of expected parameters
     * @throws MTextFormatException <code>InvalidNumberOfParametersException</code> exception if in the SYNTAX_CHECK mode there are too many parameters
     * @see #mRelaxed
     */
    public void checkTooManyParameters(String originalLine, int expected) {
        // Only SYNTAX_CHECK rejects extra parameters. STRICT and SYNTAX_TREE accept them silently.
        // Because this method declares no throws clause, MTextFormatException has to be unchecked.
        if (RelaxedModeLevel.SYNTAX_CHECK.equals(mRelaxed) && mParamParser.hasMore()) {
            throw tooManyParameters(mParamParser.getCommand(), originalLine, expected);
        }
    }

    private boolean hasVariables(String value) {
        if (value.indexOf("*") > -1 || value.indexOf("$") > -1) {
            return true;
        }
        return false;
    }

    private void parseAbstractSet(MTextCommand command, String line, boolean withOperand) throws MTextFormatException {
        // The whole line must match a key exactly for the command to be skipped. Skipped lines
        // reach neither the parser nor the handler.
        if (CommandList.GENERATED_FIELD_COMMANDS.containsKey(line)) {
            return; // generated field commands are ignored
        }
        String operand;
        mParamParser.reset(command, line, line, 5);
        VariableName targetVariable = mParamParser.nextTargetVariable();
        // Without an operand, anything after the target variable counts as an extra parameter.
        if (withOperand) {
            operand = mParamParser.remaining();
        } else {
            operand = "";
            checkTooManyParameters(line, 1);
        }

        // In SYNTAX_CHECK mode the STG operand needs two numeric tokens and a non-empty rest. A
        // token containing a variable skips the numeric check. The second token's error offset
        // adds prevIndex so it points at that token and not the first.
        if (RelaxedModeLevel.SYNTAX_CHECK.equals(mRelaxed) && MTextCommand.STG.equals(command)) {
            final StringBuilder op = new StringBuilder();
            int index = EditSet.extractNextParameter(operand, 0, true, op);
            if (op.length() == 0) {
                throw missingParameter(command, line, 4);
            }
            if (!hasVariables(op.toString())) {
                if (!Constants.validateMTextNumber(op.toString(), true)) {
                    throw invalidNumericParameter(command, line, op.toString(),
                            mParamParser.getLastTokenOffset());
                }
                op.setLength(0);
                final int prevIndex = index;
                index = EditSet.extractNextParameter(operand, index, true, op);
                if (op.length() == 0) {
                    throw missingParameter(command, line, 4);
                }
                if (!hasVariables(op.toString())) {
                    if (!Constants.validateMTextNumber(op.toString(), true)) {
                        throw invalidNumericParameter(command, line, op.toString(),
                                mParamParser.getLastTokenOffset() + prevIndex);
                    }
                    String val = EditSet.rtrim(operand.substring(index));
                    if (val.length() == 0) {
                        throw missingParameter(command, line, 4);
                    }

                }
            }
        }

        // Operands containing '*' or '$' skip all numeric checks, because their value is only
        // known after variable resolution.
        if (withOperand && !hasVariables(operand)) {
            String s;
            switch (command.getIdent()) {
                case 3:
                case 22:
                case 60:
                case 103:
                    // For these idents the whole operand must be a valid MText number.
                    if (!Constants.validateMTextNumber(operand, false)) {
                        throw invalidNumericParameter(command, line, operand,
                                mParamParser.getLastTokenOffset());
                    }
                    break;

                // Ident 113 takes "number,length". Only the last comma splits, so "12.5,4" gives
                // the number "12.5" and length 4. Length must be 1..15, and the reported offset
                // points just past the comma.
                case 113:
                    int pos = operand.lastIndexOf(',');
                    int length;
                    if (pos < 0) { // length must be specified
                        throw missingParameter(command, line, 3);
                    } else {
                        s = operand.substring(pos + 1);
                        length = Constants.safeStringToInt(s, 15);
                        s = operand.substring(0, pos);
                        if (!Constants.validateMTextNumber(s, false)) {
                            throw invalidNumericParameter(command, line, s,
                                    mParamParser.getLastTokenOffset());
                        }
                    }
                    if (length < 1 || length > 15) {
                        throw valueOutOfRange(command, line, mParamParser.getLastTokenOffset() + pos + 1,
                                length, 1, 15);
                    }
                    break;
            }
        }
        mHandler.handleAstractSet(command, targetVariable, operand);
    }

    private void parseAlias(String originalLine) throws MTextFormatException
    {
        String line = mHandler.resolveVariables(MTextCommand.ALI, originalLine);

        // Both the original and the resolved argument are the resolved line, so errors quote the
        // line after variable resolution.
        mParamParser.reset(MTextCommand.ALI, line, line, 5);
        final String originalModel = mParamParser.nextAposParam(true);
        if (!originalModel.startsWith("#")) {
            throw invalidParameter(MTextCommand.ALI, line, originalModel, mParamParser.getLastTokenOffset(),
                    ParserTokenType.MODEL_NAME);
        }

        final String replacementModel = mParamParser.nextAposParam(true);
        // The replacement model may be empty. Otherwise it must start with '#' like the original.
        if (!replacementModel.isEmpty() && !replacementModel.startsWith("#")) {
            throw invalidParameter(MTextCommand.ALI, line, replacementModel, mParamParser.getLastTokenOffset(),
                    ParserTokenType.MODEL_NAME);
        }
        mHandler.handleAli(originalModel, replacementModel);
        checkTooManyParameters(originalLine, 2);
    }

    private void parseArc(String originalLine) throws MTextFormatException {
        String line = mHandler.resolveVariables(MTextCommand.ARC, originalLine);
        mParamParser.reset(MTextCommand.ARC, originalLine, line, 5);
        // The rest of the line is passed unchanged, so extra parameters are never reported.
        String description = mParamParser.remaining();
        mHandler.handleArc(description);
    }

    private void parseBot(String originalLine) throws MTextFormatException
    {
        String resolvedLine = mHandler.resolveVariables(MTextCommand.BOT, originalLine);
        mParamParser.reset(MTextCommand.BOT, originalLine, resolvedLine, 5);
        // A BOT with no parameters selects an empty model name.
        if (!mParamParser.hasMore()) {
            mHandler.handleBotModel("");
            return;
        }
        String paramStr = mParamParser.nextAposParam(true);
        // '#' marks a model name. "START", "END" and "EXIT" are compared exactly. Anything else
        // reaches the error listing those three keywords.
        switch (paramStr.charAt(0)) {
            case '#':
                mHandler.handleBotModel(paramStr);
                checkTooManyParameters(originalLine, 1);
                return;
            case 'S':
                if ("START".equals(paramStr)) {
                    mHandler.handleBotInline(true);
                    checkTooManyParameters(originalLine, 1);
                    return;
                }
                break;
            case 'E':
                if ("END".equals(paramStr)) {
                    mHandler.handleBotInline(false);
                    checkTooManyParameters(originalLine, 1);
                    return;
                }
                // EXIT passes the rest of the line as-is and never checks for too many parameters.
                if ("EXIT".equals(paramStr)) {
                    mHandler.handleBotExit(mParamParser.remaining());
                    return;
                }
                break;
        }
        throw invalidParameter(MTextCommand.BOT, originalLine, paramStr.toString(), mParamParser.getLastTokenOffset(),
                new String[] {"END", "EXIT", "START"});
    }

  private void parseBox(String originalLine) throws MTextFormatException {
    // The expression handed to handleBoxLine is cut from the unresolved line, so variables in it
    // reach the handler unexpanded. Lines of five characters or fewer give an empty expression.
    String expression = "";
    if (originalLine.length() > 5) {
      expression = originalLine.substring(5);
    }
    String line = mHandler.resolveVariables(MTextCommand.BOX, originalLine);
    mParamParser.reset(MTextCommand.BOX, originalLine, line, 5);
    String paramStr = mParamParser.nextParam(false);
    // A missing parameter is treated like a plain box line, not as an error.
    if (paramStr.length() == 0) {
      mHandler.handleBoxLine(expression);
      return;
    }
    final char c = paramStr.charAt(0);
    // A leading digit means a box-drawing line rather than a keyword. The raw expression is passed
    // on and the remaining parameters are not checked.
    if (c >= '0' && c <= '9') {
      mHandler.handleBoxLine(expression);
      return;
    }
    switch (c) {
    case 'A':
      if ("AUTO".equals(paramStr)) {
        mHandler.handleBoxAuto(true);
        checkTooManyParameters(originalLine, 1);
        return;
      }
      break;
    case 'B':
      if ("BOT".equals(paramStr)) {
        mHandler.handleBoxBot();
        checkTooManyParameters(originalLine, 1);
        return;
      }
      break;
    case 'C':
      if ("CHR".equals(paramStr)) {
        String boxChar1 = mParamParser.nextParam(true);
        if (boxChar1.length() != 1) {
          throw invalidParameter(MTextCommand.BOX, originalLine, boxChar1,
              mParamParser.getLastTokenOffset(),
              ParserTokenType.SINGLE_CHARACTER);
        }
        char c1 = boxChar1.charAt(0);
        String boxChar2 = mParamParser.nextParam(false);
        // The second box character is optional, and 0 means it was omitted. An empty first
        // character, or either character longer than one, is rejected.
        char c2 = 0;
        if (boxChar2.length() == 1) {
          c2 = boxChar2.charAt(0);
        } else if (boxChar2.length() != 0) {
          throw invalidParameter(MTextCommand.BOX, originalLine, boxChar2,
              mParamParser.getLastTokenOffset(),
              ParserTokenType.SINGLE_CHARACTER);
        }
        mHandler.handleBoxChr(c1, c2);
        // The limit of 3 covers CHR plus both characters. The other keywords allow only
        // themselves.
        checkTooManyParameters(originalLine, 3);
        return;
      }
      break;
    case 'E':
      if ("END".equals(paramStr)) {
        mHandler.handleBoxEnd();
        checkTooManyParameters(originalLine, 1);
        return;
      }
      break;
    case 'N':
      if ("NOAUTO".equals(paramStr)) {
        mHandler.handleBoxAuto(false);
        checkTooManyParameters(originalLine, 1);
        return;
      }
      break;
    case 'T':
      if ("TOP".equals(paramStr)) {
        mHandler.handleBoxTop();
        checkTooManyParameters(originalLine, 1);
        return;
      }
      break;
    }
    throw invalidParameter(
        MTextCommand.BOX,
        originalLine,
        paramStr,
        mParamParser.getLastTokenOffset(),
        ParserToken.create(ParserTokenType.KEYWORD_OR_INTEGER, new String[] {
            "END", "OUT", "BOT", "TOP",
            "CHR" }));
  }

  private void parseBsm(String originalLine) throws MTextFormatException {
    // format: BSM [<s>] <name> or [#<pt> [BOT] [NOM] [ON|OFF]]
    String line = mHandler.resolveVariables(MTextCommand.BSM, originalLine);
    mParamParser.reset(MTextCommand.BSM, originalLine, line, 5);
    String param = mParamParser.nextAposParam(false);
    String streamParam = null, onOffParam = null;
    boolean noMetadataUpdate = false;
    // An optional leading "S" or "F" stream marker is consumed before the real parameter is read.
    if ("S".equals(param) || "F".equals(param)) {
      streamParam = param;
      param = mParamParser.nextAposParam(false);
    }
    if (param.startsWith("#")) {
      boolean bottom = false;// default when omitted
      // Options after a "#" parameter may appear in any order. Empty tokens are skipped, and if
      // both ON and OFF are given the last one wins.
      while (mParamParser.hasMore()) {
        String optParam = mParamParser.nextParam(false);
        if (optParam.length() > 0) {
          if ("BOT".equals(optParam)) {
            bottom = true;
          } else if ("NOM".equals(optParam)) {
            noMetadataUpdate = true;
          } else if ("ON".equals(optParam) || "OFF".equals(optParam)) {
            onOffParam = optParam;
          } else {
            throw invalidParameter(MTextCommand.BSM, originalLine, optParam,
                mParamParser.getLastTokenOffset(), new String[] { "BOT", "ON",
                    "OFF" });
          }
        }
      }
      mHandler
          .handleBsm(param, bottom, noMetadataUpdate, streamParam, onOffParam);
    } else if (param.length() == 0) {
      // An empty parameter reaches the handler with an empty name and no bottom flag.
      // noMetadataUpdate is always false here, but a stream marker is still passed on.
      mHandler.handleBsm("", false, noMetadataUpdate, streamParam, onOffParam);
    } else {
      // Any other parameter that does not start with "#" is rejected.
      throw invalidParameter(MTextCommand.BSM, originalLine, param,
          mParamParser.getLastTokenOffset(), ParserTokenType.MODEL_NAME);
    }
  }

  private void parseCen(String originalLine) throws MTextFormatException {
    // format: CEN <pos>|<end>
    String line = mHandler.resolveVariables(MTextCommand.CEN, originalLine);
    mParamParser.reset(MTextCommand.CEN, originalLine, line, 5);
    String paramStr = mParamParser.nextParam(false);
    // "0" is accepted as a synonym for END.
    if ("END".equals(paramStr) || "0".equals(paramStr)) {
      mHandler.handleCenEnd();
      checkTooManyParameters(originalLine, 1);
    } else {
      // Integer.MIN_VALUE is handed on when no position is given, so the handler can tell
      // "omitted" apart from any value that was written.
      int centerPosition = Integer.MIN_VALUE;
      if (paramStr.length() > 0) {
        try {
          centerPosition = Integer.parseInt(paramStr);
        } catch (NumberFormatException nfe) {
          throw invalidNumericParameter(MTextCommand.CEN, originalLine,
              paramStr, mParamParser.getLastTokenOffset());
        }
      }
      mHandler.handleCen(centerPosition);
      checkTooManyParameters(originalLine, 1);
    }
  }

  private void parseClm(String originalLine) throws MTextFormatException {
    // Format: CLM 1 <additional columns all optional>|CLM BREAK
    String line = mHandler.resolveVariables(MTextCommand.CLM, originalLine);
    mParamParser.reset(MTextCommand.CLM, originalLine, line, 5);
    String paramStr = mParamParser.nextParam(true);
    // BREAK is matched case-insensitively, while "1" must match exactly.
    if ("BREAK".equalsIgnoreCase(paramStr)) {
      mHandler.handleClmBreak();
      checkTooManyParameters(originalLine, 1);
      return;
    }
    // mark as deprecated
    mLastSupportLevel = MTextCommandSupportLevel.DEPRECATED;
    if (!"1".equals(paramStr)) {
      throw invalidParameter(MTextCommand.CLM, originalLine, paramStr,
          mParamParser.getLastTokenOffset(), "1");
    }
    ArrayList<Double> columns = new ArrayList<Double>();
    while (mParamParser.hasMore()) {
      // A missing value comes back as Integer.MIN_VALUE. Together with zero and negative values it
      // is dropped, so columnStarts may hold fewer entries than were written, or none.
      double value = mParamParser.nextNumericParam(Integer.MIN_VALUE, false);
      if (value > 0) {
        columns.add(value);
      }
    }
    int[] columnStarts = new int[columns.size()];
    for (int i = 0; i < columnStarts.length; i++) {
      columnStarts[i] = Constants.mtextToTwipsX(columns.get(i).doubleValue(),
          true);
    }
    mHandler.handleClm(columnStarts);
  }

  private void parseCloseTag(String originalLine, String tagName)
      throws MTextFormatException {
    // Tag names are case-sensitive. Unknown tags are ignored without an error.
    if ("T".equals(tagName)) {
      mHandler.handleTableEnd();
    } else if ("TR".equals(tagName)) {
      mHandler.handleTableRowEnd();
    } else if ("TD".equals(tagName)) {
      mHandler.handleTableCellEnd();
    } else if ("TX".equals(tagName)) {
      mHandler.handleTableExtraEnd();
    }
  }

  private void parseCol(String originalLine) throws MTextFormatException {
    // format:
    // COL 1 <pos> <size>
    // COL 2 <pos>
    String line = mHandler.resolveVariables(MTextCommand.COL, originalLine);
    mParamParser.reset(MTextCommand.COL, originalLine, line, 5);
    String paramStr = mParamParser.nextParam(true);
    if ("1".equals(paramStr)) {
      int[] columnStarts = new int[2];
      columnStarts[0] = Constants.mtextToTwipsX(
          mParamParser.nextIntParam(1, true), true);
      int val2 = mParamParser.nextIntParam(Integer.MIN_VALUE, false);
      boolean manualColumnBreak;
      // A missing or non-positive second value falls back to DEFAULT_COLUMN_WIDTH and switches to
      // manual column breaks.
      if (val2 > 0) {
        columnStarts[1] = Constants.mtextToTwipsX(val2, true);
        manualColumnBreak = false;
      } else {
        columnStarts[1] = DEFAULT_COLUMN_WIDTH;
        manualColumnBreak = true;
      }
      mHandler.handleCol(manualColumnBreak, columnStarts);
      checkTooManyParameters(originalLine, 3);
    } else if ("2".equals(paramStr)) {
      int columnStart = Constants.mtextToTwipsX(
          mParamParser.nextIntParam(1, true), true);
      mHandler.handleCol2(columnStart);
      checkTooManyParameters(originalLine, 2);
    } else {
      throw invalidParameter(MTextCommand.COL, originalLine, paramStr,
          mParamParser.getLastTokenOffset(), new String[] { "1", "2" });
    }
  }

  private void parseCom(String originalLine) throws MTextFormatException {
    // Format: COM <ON|OFF>
    String line = mHandler.resolveVariables(MTextCommand.COM, originalLine);
    mParamParser.reset(MTextCommand.COM, originalLine, line, 5);
    String param = mParamParser.nextParam(true);
    if ("OFF".equals(param)) {
      mHandler.handleCom(false);
    } else if ("ON".equals(param)) {
      mHandler.handleCom(true);
    } else {
      throw invalidParameter(MTextCommand.COM, originalLine, param,
          mParamParser.getLastTokenOffset(), new String[] { "ON", "OFF" });
    }
    // Reached only after ON or OFF, since any other value throws first.
    checkTooManyParameters(originalLine, 1);
  }

  private void parseBase(String originalLine) throws MTextFormatException {
    String line = mHandler.resolveVariables(MTextCommand.BASE, originalLine);
    mParamParser.reset(MTextCommand.BASE, originalLine, line, 6);
    // The whole rest of the line, trimmed, is taken as the project name, so it is not split at
    // blanks.
    String paramStr = mParamParser.remaining().trim();
    try {
      FolderName base = FolderName.fromProjectName(paramStr);
      mHandler.handleBase(base);
    } catch (InvalidFolderNameException e) {
      // The error reports the whole resolved line as the offending token.
      throw invalidParameter(MTextCommand.BASE, originalLine, line, mParamParser.getLastTokenOffset(), ParserTokenType.PROJECT_NAME);
    }
  }

  /**
   * -1 marks a plain text line. Codes that have no case here, such as 116, are ignored without an
   * error.
   */
  void parseCommand(int cmd, String line) throws MTextFormatException {
    switch (cmd) {
    case -1:
      parseTextLine(line);
      break;
    case 1:
      parseAbs(line);
      break;
    case 2:
      parseAbstractSet(MTextCommand.ADA, line, false);
      break;
    case 3:
      parseAbstractSet(MTextCommand.ADD, line, true);
      break;
    case 4:
      parseAlias(line);
      break;
    case 5:
      parseCondition(MTextCommand.AND, line);
      break;
    case 6:
      parseCondition(MTextCommand.ANN, line);
      break;
    case 7:
      parseArc(line);
      break;
    case 8:
      parseBot(line);
      break;
    case 9:
      parseBox(line);
      break;
    case 10:
      parseBsm(line);
      break;
    case 11:
      parseCen(line);
      break;
    case 12:
      parseChk(line);
      break;
    case 13:
      parseClm(line);
      break;
    case 14:
      parseCol(line);
      break;
    case 15:
      parseCom(line);
      break;
    case 16:
      parseCon(line);
      break;
    case 17:
      parseCop(line);
      break;
    case 18:
      parseAbstractSet(MTextCommand.COS, line, false);
      break;
    case 19:
      parseAbstractSet(MTextCommand.CVR, line, false);
      break;
    case 20:
      parseDbl(line);
      break;
    case 21:
      parseDec(line);
      break;
    case 22:
      parseAbstractSet(MTextCommand.DIV, line, true);
      break;
    case 23:
      parseDsc(line);
      break;
    case 24:
      parseDup(line);
      break;
    case 25:
      parseEnd(line);
      break;
    case 26:
      parseEck(line);
      break;
    case 27:
      parseEls(line);
      break;
    case 28:
      parseEoj(line);
      break;
    case 29:
      parseEst(line);
      break;
    case 30:
      parseEtx(line);
      break;
    case 31:
      parseAbstractSet(MTextCommand.EXP, line, false);
      break;
    case 32:
      parseDeprecated(MTextCommand.FLG, line);
      break;
    case 33:
      parseFon(line);
      break;
    case 34:
      parseDeprecated(MTextCommand.FNT, line);
      break;
    case 35:
      parseFrm(line);
      break;
    case 36:
      parseFwd(line);
      break;
    case 37:
      parseGet(line);
      break;
    case 38:
      parseGot(line);
      break;
    case 39:
      parseGrf(line);
      break;
    case 40:
      parseHdr(line);
      break;
    case 41:
      parseHyp(line);
      break;
    case 42:
      parseCondition(MTextCommand.IF, line);
      break;
    case 43:
      parseCondition(MTextCommand.IFN, line);
      break;
    case 44:
      parseImg(line);
      break;
    case 45:
      parseInc(line);
      break;
    case 46:
      parseKey(line);
      break;
    case 47:
      parseLab(line);
      break;
    case 48:
      parseAbstractSet(MTextCommand.LEN, line, true);
      break;
    case 49:
      parseDeprecated(MTextCommand.LIB, line);
      break;
    case 50:
      parseLin(line);
      break;
    case 51:
      parseLoc(line);
      break;
    case 52:
      parseAbstractSet(MTextCommand.LOG, line, false);
      break;
    case 53:
      parseAbstractSet(MTextCommand.LOW, line, true);
      break;
    case 54:
      parseMax(line);
      break;
    case 55:
      parseDeprecated(MTextCommand.MNT, line);
      break;
    case 56:
      parseDeprecated(MTextCommand.MOD, line);
      break;
    case 57:
      parseMov(line);
      break;
    case 58:
      parseMsg(line);
      break;
    case 59:
      parseDeprecated(MTextCommand.MSK, line);
      break;
    case 60:
      parseAbstractSet(MTextCommand.MUL, line, true);
      break;
    case 61:
      parseNew(line);
      break;
    case 62:
      parseNgt(line);
      break;
    case 63:
      parseCondition(MTextCommand.NOT, line);
      break;
    case 64:
      parseOcl(line);
      break;
    case 65:
      parseCondition(MTextCommand.OR, line);
      break;
    case 66:
      parseCondition(MTextCommand.ORN, line);
      break;
    case 67:
      parsePag(line);
      break;
    case 68:
      parsePro(line);
      break;
    // These codes share one parser and are told apart by the command that getCommand resolves from
    // cmd.
    case 69:
    case 70:
    case 71:
    case 72:
    case 73:
    case 74:
    case 75:
    case 76:
    case 77:
      parsePan(line, MTextCommand.getCommand(cmd));
      break;
    case 78:
      parsePgm(MTextCommand.PGM, line);
      break;
    // These codes share one parser and are told apart by the command that getCommand resolves from
    // cmd.
    case 79:
    case 80:
    case 81:
    case 82:
    case 83:
    case 84:
    case 85:
    case 86:
    case 87:
      parsePnn(line, MTextCommand.getCommand(cmd));
      break;
    case 88:
      parsePos(line);
      break;
    case 89:
      parsePrt(line);
      break;
    case 90:
      parsePsz(line);
      break;
    case 91:
      parsePut(line);
      break;
    case 92:
      parsePwd(line);
      break;
    case 93:
      parsePwi(line);
      break;
    case 94:
      parseAbstractSet(MTextCommand.SET, line, true);
      break;
    case 95:
      parseAbstractSet(MTextCommand.SIN, line, false);
      break;
    case 96:
      parseSiz(line);
      break;
    case 97:
      parseSpc(line);
      break;
    case 98:
      parseAbstractSet(MTextCommand.SQR, line, false);
      break;
    case 99:
      parseStf(MTextCommand.STF, line);
      break;
    case 100:
      parseAbstractSet(MTextCommand.STG, line, true);
      break;
    case 101:
      parseStk(line);
      break;
    case 102:
      parseStf(MTextCommand.STR, line);
      break;
    case 103:
      parseAbstractSet(MTextCommand.SUB, line, true);
      break;
    case 104:
      parseSyn(line);
      break;
    case 105:
      parseTab(line);
      break;
    case 106:
      parseTop(line);
      break;
    case 107:
      parseTxt(line);
      break;
    case 108:
      parseAbstractSet(MTextCommand.UCT, line, false);
      break;
    case 109:
      parseXof(line);
      break;
    case 110:
      parseXon(line);
      break;
    case 111:
      parseXpl(line);
      break;
    case 112:
      parseDeprecated(MTextCommand.YOU, line);
      break;
    case 113:
      parseAbstractSet(MTextCommand.ZON, line, true);
      break;
    case 114:
      parseNdl(line);
      break;
    case 115:
      parseBase(line);
      break;
    case 117:
      parseTable(line);
      break;
    case 118:
      parseRow(line);
      break;
    case 119:
      parseCell(line);
      break;
    case 120:
      parsePar(line);
      break;
    case 121:
      parseStyle(line);
      break;
    case 122:
      parseDebug(line);
      break;
    case 123:
      parseTableHeaderFooter(line, true);
      break;
    case 124:
      parseFixMe(line);
      break;
    case 125:
      parseToDo(line);
      break;
    case 126:
      parseErr(line);
      break;
    case 127:
      parseGuiVariable(line);
      break;
    case 128:
      parseWhile(line);
      break;
    case 129:
      parseContinue(line);
      break;
    case 130:
      parseBreak(line);
      break;
    case 131:
      parseModel(line);
      break;
    case 132:
      parseForeach(line);
      break;
    case 133:
      parseWith(line);
      break;
    case 134:
      parseUses(line);
      break;
    case 135:
      parseTextFrame(line);
      break;
    case 136:
      parseCompatibility(line);
      break;
    case 137:
      parseWatermark(line);
      break;
    case 138:
      parseSerial(line);
      break;
    case 139:
      parseSection(line);
      break;
    case 140:
      parsePlainText(line);
      break;
    case 141:
      parseInline(line);
      break;
    case 142:
      parseImage(line);
      break;
    case 143:
      parseFieldType(line);
      break;
    case 144:
      parseInsertionPoint(line);
      break;
    case 145:
      parseSplit(line);
      break;
    case 146:
      parseSwitch(line);
      break;
    case 147:
      parseCase(line);
      break;
    case 148:
      parseCaseDefault(line);
      break;
    case 149:
      parseLayout(line);
      break;
    case 150:
      parseTableHeaderFooter(line, false);
      break;
    case 151:
      parseDoneModelOptions(line);
      break;
    case 152:
      parseSetContent(line);
      break;
    case 153:
      parseFormField(line);
      break;
    case 154:
      parseForm(line);
      break;
    case 155:
      parseAssign(line);
      break;
    case 156:
      parseJS(line);
      break;
    case 157:
      parseNote(line);
      break;
    case 158:
      parseFragment(line);
      break;
    case 159:
      parseXCaret(line);
      break;
    }
  }

  private void parseFragment(final String originalLine) {
    // Only system variables and data provider variables are allowed
    EditSet.resolveVariableNames(originalLine, new EditSet.VariableNameAction() {

      public void execute(String name, int linePosition) {
        VariableName varName = VariableName.newVariableName(name, null);
        if (varName.isSystemVariableName() || varName.isDataProviderName()) {
          return;
        }
        throw new MTextFormatException(
            MTextFormattingErrorType.INVALID_USAGE_OF_VARIABLE,
            "Variable used at unsupported place.",
            Localizator.formatMessage("INVALID_USAGE_OF_VARIABLE"));
      }
    });
    String line = mHandler.resolveVariables(MTextCommand.FRAGMENT, originalLine);
    ArrayList<String> fragments = new ArrayList<String>();
    // Parameters start one character past the command keyword, which skips its separating blank.
    mParamParser.reset(MTextCommand.FRAGMENT, originalLine, line, MTextCommand.FRAGMENT.getValue().length()+1);
    // FRAGMENT needs at least one name. Each remaining parameter, quoted or not, becomes one entry
    // in the order given.
    if (!mParamParser.hasMore()) {
      throw mParamParser.missingParameter();
    }
    while (mParamParser.hasMore()) {
      final String param = mParamParser.nextAposParam(false);
      fragments.add(param);
    }
    mHandler.handleFragment(fragments);
  }

  private void parseAssign(final String line) {
    mParamParser.reset(MTextCommand.ASSIGN, line);
    final String originalLine = mParamParser.getOriginalLine();
    VariableName targetVariable = mParamParser.nextTargetVariable();
    String expressionText = mParamParser.remaining();
    AssignExpressionParser parser = new AssignExpressionParser(line);
    int start = getPos();
    Expression exp = parser.parse();
    if (parser.mMulPos != null) {
      // insert a blank after each remembered "*" position
      StringBuilder modified = new StringBuilder(expressionText);
      // Walk the remembered "*" positions from last to first, so that each inserted blank only
      // shifts text after it and the earlier positions stay valid.
      for (int i = parser.mMulPos.size() - 1; i >= 0; i--) {
        // Turns an absolute line position into the index just after the "*" inside expressionText.
        // For example, with start 10 and a "*" at 14, pos is 5.
        int pos = parser.mMulPos.get(i) - start + 1;
        // Positions at or past the end of the text are skipped, and a blank is added only where
        // none is already present.
        if (pos < modified.length()) {
          if (modified.charAt(pos) != ' ') {
            modified.insert(pos, ' ');
          }
        }
      }
      expressionText = modified.toString();
    }
    // The parser works on the full line, but the stored original expression is the text after the
    // target variable, including any inserted blanks.
    exp.setOriginalExpression(expressionText);
    exp.setOriginalCommandLine(originalLine);
    // Anything left after the expression is rejected as an expected end of line.
    if (mParamParser.hasMore()) {
      throw invalidParameter(MTextCommand.ASSIGN, originalLine, mParamParser
          .remaining(), mParamParser.getPos(), ParserTokenType.EOL);
    }
    mHandler.handleAssign(targetVariable, exp);
  }

  private void parseSetContent(final String line) {
    mParamParser.reset(MTextCommand.SETCONTENT, line);
    String param = mParamParser.nextParam(true);
    // END is matched case-insensitively and closes the content block. Any other first parameter
    // opens a block for the variable that follows.
    if ("END".equalsIgnoreCase(param)) {
      mHandler.handleSetContentEnd();
    } else {
      final VariableName variableName = mParamParser.nextVariable();
      mHandler.handleSetContentStart(variableName);
    }
    // Only one parameter is allowed.
    checkTooManyParameters(line, 1);
  }


  private void parseNote(String originalLine)
  {
    String line = mHandler.resolveVariables(MTextCommand.NOTE, originalLine);

    // Offsets count from after ".NOTE " (6 characters). The resolved line is parsed, while errors
    // point into the original line.
    mParamParser.reset(MTextCommand.NOTE, originalLine, line, ".NOTE".length()+1);
    String param = mParamParser.nextParam(true);

    if ("END".equalsIgnoreCase(param))
    {
      mHandler.handleNoteEnd();
      return;
    }

    if ("START".equalsIgnoreCase(param))
    {
      // Without parameters, START creates a foot note with automatic numbering and an empty id.
      NoteType type = NoteType.FOOT_NOTE;
      String number = "auto", id = "";

      while (mParamParser.hasMore())
      {
        param = mParamParser.nextEqDelimitedParam(false, true);
        if ("type".equalsIgnoreCase(param))
        {
          String typeString = mParamParser.nextAposParam(true);
          type = NoteType.fromString(typeString);
        }
        else
        if ("number".equalsIgnoreCase(param))
        {
          number = mParamParser.nextAposParam(true);
        }
        else
        if ("id".equalsIgnoreCase(param))
        {
          id = mParamParser.nextAposParam(true);
        }
        else
        {
          throw invalidParameter(MTextCommand.NOTE, originalLine, param, mParamParser.getLastTokenOffset(), new String[]{"type", "number", "id"});
        }
      }

      mHandler.handleNoteStart(type, number, id);
      return;
    }

    throw invalidParameter(MTextCommand.NOTE, originalLine, param, mParamParser.getLastTokenOffset(), new String[]{"START", "END"});
  }

  private void parseDoneModelOptions(String originalLine) {
    String line = mHandler.resolveVariables(MTextCommand.IP, originalLine);
    mParamParser.reset(MTextCommand.DONEMODELOPTIONS, originalLine, line, MTextCommand.DONEMODELOPTIONS.getValue().length()+1);
    // A null value means the option was not given. The handler gets true or false only for the
    // options that were actually present.
    Boolean performSave = null;
    Boolean performClose = null;
    Boolean validationWarning = null;
    while (mParamParser.hasMore()) {
      String param = mParamParser.nextEqDelimitedParam(false, true);
      if ("save".equalsIgnoreCase(param)) {
        performSave = mParamParser.nextBooleanParam(true, true);
      } else if ("close".equalsIgnoreCase(param)) {
        performClose = mParamParser.nextBooleanParam(true, true);
      } else if ("validationWarning".equalsIgnoreCase(param)) {
        validationWarning = mParamParser.nextBooleanParam(true, true);
      } else {
        throw invalidParameter(MTextCommand.DONEMODELOPTIONS, originalLine, param, mParamParser.getLastTokenOffset(), new String[]{"save", "close", "validationWarning"});
      }
    }
    mHandler.handleDoneModelOptions(performSave, performClose, validationWarning);
  }

  private void parseSplit(String line) {
    mParamParser.reset(MTextCommand.SPLIT, line, line, MTextCommand.SPLIT.getValue().length()+1);
    VariableName target = mParamParser.nextTargetVariable();
    String splitOn = mParamParser.nextAposParam(true);
    // No variables are resolved for SPLIT. Everything after the separator is passed on unchanged
    // as the value to split, spaces included.
    String value = mParamParser.remaining();
    mHandler.handleSplit(target, splitOn, value);
  }

  private void parseInsertionPoint(String originalLine)
  {
    String line = mHandler.resolveVariables(MTextCommand.IP, originalLine);

    mParamParser.reset(MTextCommand.IP, originalLine, line, MTextCommand.IP.getValue().length()+1);
    String start = mParamParser.nextParam(true);

    if ("START".equalsIgnoreCase(start))
    {
      String definition = mParamParser.nextAposParam(true);
      // The handler receives the line after variables have been resolved, not the original line.
      mHandler.handleInsertionPointStart(definition, line);
      checkTooManyParameters(originalLine, 2);
    }
    else if ("END".equalsIgnoreCase(start))
    {
      mHandler.handleInsertionPointEnd();
      checkTooManyParameters(originalLine, 1);
    }
    else
    {
      throw invalidParameter(MTextCommand.IP, originalLine, start, mParamParser.getLastTokenOffset(), new String[]{"START", "END"});
    }
  }

  private void parseFieldType(String originalLine)
  {
    String line = mHandler.resolveVariables(MTextCommand.FIELDTYPE, originalLine);

    mParamParser.reset(MTextCommand.FIELDTYPE, originalLine, line, MTextCommand.FIELDTYPE.getValue().length()+1);

    String fieldName = mParamParser.nextAposParam(true);

    List<String> readGroups = new ArrayList<String>();
    List<String> writeGroups = new ArrayList<String>();
    List<String> denyReadGroups = new ArrayList<String>();
    List<String> denyWriteGroups = new ArrayList<String>();

    while (mParamParser.hasMore())
    {
      String right = mParamParser.nextEqDelimitedParam(true, true); // e.g. "allowRead"...

      List<String> groups;
      if ("allowRead".equalsIgnoreCase(right))
      {
        groups = readGroups;
      }
      else if ("allowWrite".equalsIgnoreCase(right))
      {
        groups = writeGroups;
      }
      else if ("denyRead".equalsIgnoreCase(right))
      {
        groups = denyReadGroups;
      }
      else if ("denyWrite".equalsIgnoreCase(right))
      {
        groups = denyWriteGroups;
      }
      else
      {
        throw mParamParser.invalidToken(MTextCommand.FIELDTYPE, originalLine, right, new String[]{"allowRead", "allowWrite", "denyRead", "denyWrite"}, mParamParser.getLastTokenOffset());
      }

      // Each access clause must be followed by a parenthesised group list, such as allowRead(a b).
      if (mParamParser.nextChar() != '(')
      {
        throw invalidParameter(MTextCommand.FIELDTYPE, originalLine, mParamParser.nextParam(false), mParamParser.getLastTokenOffset(), "(");
      }

      mParamParser.skip();

      // Groups are read up to the closing bracket. The hasMore check ends the loop with an error
      // when the line runs out before a ')'.
      while (mParamParser.nextChar() != ')')
      {
        if (!mParamParser.hasMore())
        {
          throw invalidParameter(MTextCommand.FIELDTYPE, originalLine, mParamParser.nextParam(false), mParamParser.getLastTokenOffset(), ")");
        }

        String group = mParamParser.nextParamToRightBracket(true, true, true);
        // Repeating a clause adds more groups to the same list. An empty "()" leaves that list
        // empty, and the handler then gets a zero-length array.
        groups.add(group);
      }

      mParamParser.skip();
    }

    mHandler.handleFieldType(fieldName,
                             readGroups.toArray(new String[readGroups.size()]),
                             writeGroups.toArray(new String[writeGroups.size()]),
                             denyReadGroups.toArray(new String[denyReadGroups.size()]),
                             denyWriteGroups.toArray(new String[denyWriteGroups.size()]));
  }

  private void parseInline(String originalLine)
  {
    String line = mHandler.resolveVariables(MTextCommand.INLINE, originalLine);

    mParamParser.reset(MTextCommand.INLINE, originalLine, line, MTextCommand.INLINE.getValue().length()+1);
    String param = mParamParser.nextParam(true);

    // START and END are matched case-sensitively here.
    if ("START".equals(param))
    {
      String values = null;
      String modelName = null;
      while (mParamParser.hasMore()) {
        param = mParamParser.nextEqDelimitedParam(false, true);
        if ("values".equalsIgnoreCase(param)) {
          // "values" takes the rest of the line verbatim and ends the loop, so it has to come
          // last. Parameters other than "values" and "name" are skipped without an error.
          values = mParamParser.remaining();
          break;
        }
        else if ("name".equals(param)) {
          modelName = mParamParser.nextAposParam(true);
        }
      }
      mHandler.handleInlineStart(modelName, values);
    }
    else if ("END".equals(param))
    {
      mHandler.handleInlineEnd();
    }
    else
    {
      throw invalidParameter(MTextCommand.INLINE, line, param, mParamParser.getLastTokenOffset(), new String[]{"START", "END"});
    }
  }

  TextFramePropertiesParseResult parseTextFrameProperties(String line) {
    TextFramePropertiesParseResult result = new TextFramePropertiesParseResult();

    Anchor.Horizontal anchorX = Anchor.Horizontal.ABSOLUTE;
    Anchor.Vertical anchorY = Anchor.Vertical.ABSOLUTE;
    int top = 0;
    int left = 0;
    // -1: automatic width, 0: width of the parent
    int width = -1;
    // Integer.MIN_VALUE: no height given
    int height = Integer.MIN_VALUE;
    VerticalAlignment valign = null;

    // Only the very first parameter can mark the command as a frame end. An "end" in any later
    // position falls through to the normal name checks.
    boolean first=true;
    if (!mParamParser.hasMore()) {
      // no params
    } else {
      while (mParamParser.hasMore()) {
        try {
          // The name is lowercased here, which is why the lowercase constants below can be
          // compared with equals.
          String next = mParamParser.nextEqDelimitedParam(true, false).toLowerCase();
          if (first && "end".equals(next)) {
            result.setFrameEnd(true);
            first = false;
            continue;
          }
          first = false;
          boolean accepted = false;
          // After "end", no parameter is accepted. Each one falls through to the error below that
          // expects end of line.
          if (result.isFrameEnd()) {
            // ignore
          } else {
            mParamParser.checkPassedEqualSign(next);
            // The switch on the first letter only narrows down the candidates. An unknown name, or
            // one that starts with a listed letter but matches no branch, leaves accepted false.
            switch (next.charAt(0)) {
              case 'w':
                if (CommandParameterParser.PARAM_FRAME_WIDTH_LOWERCASE.equalsIgnoreCase(next)) {
                  // The offset of the parameter name is taken before its value is read, so a bad
                  // unit value is reported at the name.
                  int ofs = mParamParser.getLastTokenOffset();
                  String value = mParamParser.nextAposParam(true);
                  if ("auto".equalsIgnoreCase(value)) {
                    // The width is -1 for "auto" and 0 for "parent". Any other value is a measured
                    // width in MGRAF units.
                    width = -1;
                  } else if ("parent".equalsIgnoreCase(value)) {
                    width = 0;
                  } else {
                    width = mParamParser.parseUnitValue(line, next, ofs, value, Constants.MTextUnit.MGRAF);
                  }
                  accepted = true;
                }
                break;
              case 'h':
                if (CommandParameterParser.PARAM_FRAME_HEIGHT_LOWERCASE.equalsIgnoreCase(next)) {
                  height = mParamParser.parseUnitValue(line, next);
                  accepted = true;
                } else if ("horizontaloverflow".equalsIgnoreCase(next)) {
                  OverflowType overflowType = OverflowType.fromString(mParamParser.nextParam(true));
                  result.set(DocumentSectionProperty.TEXTFRAME_HORIZONTAL_OVERFLOW, overflowType);
                  accepted = true;
                }
                break;
              case 'v':
                if (PARAM_VALIGN_LOWERCASE.equals(next)) {
                  String value = mParamParser.nextParam(true);
                  valign = parseVAlign(line, value);
                  accepted = true;
                } else if ("verticaloverflow".equalsIgnoreCase(next)) {
                  OverflowType overflowType = OverflowType.fromString(mParamParser.nextParam(true));
                  result.set(DocumentSectionProperty.TEXTFRAME_VERTICAL_OVERFLOW, overflowType);
                  accepted = true;
                }
                break;
              case 'r':
                if ("Role".equalsIgnoreCase(next)) {
                  ElementRoleType role = getElementRoleParam(line, mParamParser);
                  result.set(DocumentSectionProperty.ROLE, role);
                  accepted = true;
                }
                break;
              case 't':
                if (CommandParameterParser.PARAM_TOP_LOWERCASE.equalsIgnoreCase(next)) {
                  top = mParamParser.parseUnitValue(line, next);
                  accepted = true;
                }
                break;
              case 'l':
                if (CommandParameterParser.PARAM_LEFT_LOWERCASE.equalsIgnoreCase(next)) {
                  left = mParamParser.parseUnitValue(line, next);
                  accepted = true;
                }
                break;
              case 'a':
                if (PARAM_ANCHORX_LOWERCASE.equals(next)) {
                  anchorX = parseHorizontalAnchor(line, mParamParser);
                  accepted = true;
                } else if (PARAM_ANCHORY_LOWERCASE.equals(next)) {
                  anchorY = parseVerticalAnchor(line, mParamParser);
                  accepted = true;
                }
                break;
              case 'p':
                if (SECTION_PAR_STYLE_LOWERCASE.equals(next)) {
                  result.set(DocumentSectionProperty.PARAGRAPH_STYLE, mParamParser.nextAposParam(true));
                  accepted = true;
                }
                break;
              case 'i':
                if (PAR_ID_LOWERCASE.equals(next)) {
                  result.set(DocumentSectionProperty.ID, mParamParser.nextAposParam(true));
                  accepted = true;
                }
                break;
              case 'f':
                if ("frameleft".equals(next)) {
                  Border frameLeft = mParamParser.parseBorder(line);
                  result.set(DocumentSectionProperty.FRAME_LEFT, frameLeft);
                  accepted = true;
                } else if ("frameright".equals(next)) {
                  Border frameRight = mParamParser.parseBorder(line);
                  result.set(DocumentSectionProperty.FRAME_RIGHT, frameRight);
                  accepted = true;
                } else if ("frametop".equals(next)) {
                  Border frameTop = mParamParser.parseBorder(line);
                  result.set(DocumentSectionProperty.FRAME_TOP, frameTop);
                  accepted = true;
                } else if ("framebottom".equals(next)) {
                  Border frameBottom = mParamParser.parseBorder(line);
                  result.set(DocumentSectionProperty.FRAME_BOTTOM, frameBottom);
                  accepted = true;
                } else if ("framebackgroundcolor".equals(next)) {
                  Color frameBackground = mParamParser.parseColor(MTextCommand.PAR, line, false);
                  result.set(DocumentSectionProperty.FRAME_BACKGROUND_COLOR, frameBackground);
                  accepted = true;
                }
                break;
            }
          }

          if (!accepted) {
            // The offset is captured before the value is skipped. The skip moves the parser to the
            // next parameter name, so parsing can go on after the error.
            int offset = mParamParser.getLastTokenOffset();
            mParamParser.skipRightEqPart();
            if (result.isFrameEnd()) {
              throw invalidParameter(mParamParser.getCommand(), line, next, offset, ParserTokenType.EOL);
            }
            else {
              throw invalidParameter(mParamParser.getCommand(), line, next, offset, new String[]{PARAM_ANCHORX_LOWERCASE, PARAM_ANCHORY_LOWERCASE, CommandParameterParser.PARAM_LEFT_LOWERCASE, CommandParameterParser.PARAM_TOP_LOWERCASE, CommandParameterParser.PARAM_FRAME_WIDTH_LOWERCASE});
            }
          }

        } catch (MTextFormatException e) {
          result.addError(e);
        }
      }
    }

    // For a frame end, no anchor, position, width or alignment is set. Only properties set inside
    // the loop, which is none, would be present.
    if (result.isFrameEnd()) {
      // ignore all frame parameters for end command
    } else {
      result.set(DocumentSectionProperty.TEXTFRAME_ANCHOR, new Anchor(anchorX, anchorY));
      result.set(DocumentSectionProperty.TEXTFRAME_POSITION, new Point(left, top));
      result.set(DocumentSectionProperty.TEXTFRAME_WIDTH, width);
      // The height is stored only when one was given. The width, anchor, position and vertical
      // alignment are always stored, with their defaults if absent; the alignment may be null.
      if (height > Integer.MIN_VALUE) {
        result.set(DocumentSectionProperty.TEXTFRAME_HEIGHT, height);
      }
      result.set(DocumentSectionProperty.TEXTFRAME_VERTICAL_ALIGNMENT, valign);
    }

    return result;
  }

  private void parseTextFrame(String originalLine)
  {
    String line = mHandler.resolveVariables(MTextCommand.TEXTFRAME, originalLine);

    ParseIdResult res = parseId(line);

    // The reset comes after parseId, so parameter parsing starts just past ".TEXTFRAME " (offset
    // 11) on the resolved line, and error offsets refer to the original line.
    mParamParser.reset(MTextCommand.TEXTFRAME, originalLine, line, ".TEXTFRAME".length()+1);

    TextFramePropertiesParseResult props = parseTextFrameProperties(line);

    if (props.isFrameEnd()) {
      mHandler.handleTextFrameEnd();
    } else {
      // The handler runs before any collected error is rethrown, so a frame start or end is still
      // recorded even when some parameters were invalid.
      mHandler.handleTextFrame(props.getProperties(), res.mId);
    }

    // A single error is rethrown as it is. Several errors are wrapped together, so the caller sees
    // every bad parameter of the line at once.
    props.rethrow();
  }

  /**
   * This collects the frame properties, the end flag and any format errors from one line, so they
   * can be handled after the whole line has been parsed.
   */
  private static class TextFramePropertiesParseResult {
    private final PropertyValues mProperties = new PropertyValues();
    List<MTextFormatException> mErrors = new ArrayList<>();
    private boolean mFrameEnd;

    TextFramePropertiesParseResult() {
    }

    void rethrow() {
      if (mErrors.size() > 0) {
        if (mErrors.size() == 1) {
          throw mErrors.get(0);
        } else {
          throw new MultipleFormatExceptions(mErrors);
        }
      }
    }

    void addError(MTextFormatException e) {
      mErrors.add(e);
    }

    <T> void set(Property<T> property, T value) {
      mProperties.setValue(property, value, true);
    }

    PropertyValues getProperties() {
      return mProperties;
    }

    boolean isFrameEnd() {
      return mFrameEnd;
    }

    void setFrameEnd(boolean frameEnd) {
      mFrameEnd = frameEnd;
    }
  }

  private void parseWith(String originalLine)
  {
    mParamParser.reset(MTextCommand.WITH, originalLine, originalLine, ".WITH".length()+1);

    VariableName provider = parseProviderName(MTextCommand.WITH);
    String as = mParamParser.nextParam(false);

    final VariableName loopVariable;
    if (as.length() > 0)
    {
      if (!"AS".equalsIgnoreCase(as))
      {
        throw invalidParameter(MTextCommand.WITH, originalLine, as, mParamParser.getLastTokenOffset(), "AS");
      }

      loopVariable = parseProviderName(MTextCommand.WITH);
    }
    else
    {
      // Without "AS name", the loop variable defaults to $current.
      loopVariable = VariableName.newDataProviderName("$current");
    }

    mHandler.handleWith(provider, loopVariable);
    checkTooManyParameters(originalLine, 3);
  }

  private void parsePlainText(String line) {
    mParamParser.reset(MTextCommand.PLAINTEXT, line, line, ".PLAINTEXT".length()+1);
    String param = mParamParser.nextParam(false);

    // A missing parameter counts as START.
    if ("".equals(param) || "START".equals(param))
    {
      mHandler.handlePlainText(true);
    }
    else if ("END".equals(param))
    {
      mHandler.handlePlainText(false);
    }
    else
    {
      throw invalidParameter(MTextCommand.PLAINTEXT, line, param, mParamParser.getLastTokenOffset(), new String[]{"START", "END"});
    }
  }

  private VariableName parseProviderName(MTextCommand command) throws MTextFormatException {
    // A provider reference must start with '$'. Otherwise the next token is reported as the wrong
    // parameter.
    if (mParamParser.nextChar() != '$')
    {
      throw invalidParameter(command, mParamParser.getOriginalLine(), mParamParser.nextParam(false), mParamParser.getLastTokenOffset(), "$");
    }

    String result;
    try
    {
      result = mParamParser.nextDataProvider();
    }
    catch (CommandParameterParser.MissingRightBracketException e)
    {
      throw invalidParameter(command, mParamParser.getOriginalLine(), mParamParser.remaining(), mParamParser.getLastTokenOffset(), ")");
    }

    // A result of length 1 is the '$' alone, with no provider name after it.
    if (result.length() == 1)
    {
      throw invalidParameter(command, mParamParser.getOriginalLine(), mParamParser.remaining(), mParamParser.getLastTokenOffset(), ParserTokenType.DATA_PROVIDER_NAME);
    }

    // The part after the leading '$' is resolved only when it contains a '*'. Provider names
    // without one are kept verbatim.
    if (result.indexOf('*') > 0)
    {
      // resolve variables in data provider
      result = "$" + mHandler.resolveVariables(command, result.substring(1));
    }
    return VariableName.newDataProviderName(result);
  }

  private void parseForeach(String originalLine)
  {
    mParamParser.reset(MTextCommand.FOREACH, originalLine, originalLine, ".FOREACH".length()+1);

    VariableName provider = parseProviderName(MTextCommand.FOREACH);

    String as = mParamParser.nextParam(false);

    final VariableName loopVariable;
    if (as.length() > 0)
    {
      if (!"AS".equalsIgnoreCase(as))
      {
        throw invalidParameter(MTextCommand.FOREACH, originalLine, as, mParamParser.getLastTokenOffset(), "AS");
      }

      loopVariable = parseProviderName(MTextCommand.FOREACH);
    }
    else
    {
      loopVariable = VariableName.newDataProviderName("$current");
    }

    mHandler.handleForeach(provider, loopVariable);
    checkTooManyParameters(originalLine, 1);
  }

  private void parseSerial(String line) {
    mParamParser.reset(MTextCommand.SERIAL, line);

    VariableName provider = parseProviderName(MTextCommand.SERIAL);

    String as = mParamParser.nextParam(false);

    final VariableName loopVariable;
    if (as.length() > 0)
    {
      if (!"AS".equalsIgnoreCase(as))
      {
        throw invalidParameter(MTextCommand.SERIAL, line, as, mParamParser.getLastTokenOffset(), "AS");
      }

      loopVariable = parseProviderName(MTextCommand.SERIAL);
    }
    else
    {
      loopVariable = VariableName.newDataProviderName("$current");
    }

    mHandler.handleSerial(provider, loopVariable);
  }

  private UsesInstance parseUsesKind(String line) {
    // The kind is lowercased first, because the matching below only compares against lowercase
    // words.
    String usesKind = mParamParser.nextParam(true).toLowerCase();
    UsesInstance result = parseUsesInstanceKindFromString(usesKind);
    // A null result becomes a format error that lists the accepted kinds.
    if (result == null) {
      throw invalidParameter(mParamParser.getCommand(), line, usesKind, mParamParser.getLastTokenOffset(), new String[]{ "required", "optional", "owned" });
    } else {
      return result;
    }
  }

  /**
   * Returns null for anything other than "required", "optional" or "owned". The input must be a
   * non-empty lowercase string, since its first character is read straight away.
   */
  private static UsesInstance parseUsesInstanceKindFromString(String usesInstanceKind) {
    UsesInstance result = null;
    switch (usesInstanceKind.charAt(0)) {
      case 'r':
        if ("required".equals(usesInstanceKind)) {
          result = UsesInstance.REQUIRED;
        }
        break;
      case 'o':
        if ("optional".equals(usesInstanceKind)) {
          result = UsesInstance.OPTIONAL;
        } else if ("owned".equals(usesInstanceKind)) {
          result = UsesInstance.OWNED;
        }
        break;
    }
    return result;
  }

  /**
   * mId stays null when no id was given.
   */
  public static class ParseIdResult {
    String mId = null;
    String mRemainingParams;
  }

    private void parseJS(String originalLine)
    {
        // Parsing starts after ".JS" and one separator, which is offset 4.
        mParamParser.reset(MTextCommand.JS, originalLine, originalLine, ".JS".length() + 1);

        String scriptResourcePath = mParamParser.nextAposParam(true);
        String as = mParamParser.nextParam(false);

        VariableName scriptAliasVariable;
        if (as.length() > 0)
        {
            if (!"AS".equalsIgnoreCase(as))
            {
                throw invalidParameter(MTextCommand.JS, originalLine, as, mParamParser.getLastTokenOffset(), "AS");
            }
            scriptAliasVariable = parseProviderName(MTextCommand.JS);
        }
        else
        {
            // Without an AS clause the script is bound to "$currentScript".
            scriptAliasVariable = VariableName.newDataProviderName("$currentScript");
        }
        mHandler.handleJS(scriptResourcePath, scriptAliasVariable);
    }

    private void parseUses(String originalLine)
    {
        mParamParser.reset(MTextCommand.USES, originalLine, originalLine, ".USES".length() + 1);

        String modelResourcePath = mParamParser.nextAposParam(true);
        // The split happens at the last colon, so "a:b:Model" gives the resource "a:b" and the
        // model path "Model". Without a colon, modelPath stays null.
        int idx = modelResourcePath.lastIndexOf(':');
        String modelPath = null;
        if (idx > -1)
        {
            // A leading colon would leave the resource name empty, and a trailing colon would
            // leave the provider name empty. Both are rejected, and each error names the missing
            // part.
            if (idx == 0)
            {
                throw invalidParameter(MTextCommand.USES, mParamParser.getOriginalLine(),
                        mParamParser.remaining(),  mParamParser.getLastTokenOffset(),
                        ParserTokenType.RESOURCE_NAME);
            }
            if (idx == modelResourcePath.length() - 1)
            {
                throw invalidParameter(MTextCommand.USES, mParamParser.getOriginalLine(), mParamParser.remaining(),
                        mParamParser.getLastTokenOffset(), ParserTokenType.DATA_PROVIDER_NAME);
            }
            modelPath = modelResourcePath.substring(idx + 1);
            modelResourcePath = modelResourcePath.substring(0, idx);
        }
        String as = mParamParser.nextParam(false);
        VariableName loopVariable;
        if (as.length() > 0)
        {
            if (!"AS".equalsIgnoreCase(as))
            {
                throw invalidParameter(MTextCommand.USES, originalLine, as, mParamParser.getLastTokenOffset(), "AS");
            }
            loopVariable = parseProviderName(MTextCommand.USES);
        }
        else
        {
            // Without an AS clause the loop variable is "$current".
            loopVariable = VariableName.newDataProviderName("$current");
        }

        List<WithAlias> aliases = null;
        UsesInstance usesKind = UsesInstance.REQUIRED;

        try
        {
            while (mParamParser.hasMore())
            {
                String param = mParamParser.nextEqDelimitedParam(false, true).toLowerCase();

                if (param.length() > 0)
                {
                    if ("with".equals(param))
                    {
                        if (mParamParser.nextChar() != '(')
                        {
                            throw invalidParameter(MTextCommand.USES, originalLine, param, mParamParser.getPos(), "(");
                        }
                        mParamParser.skip();
                        aliases = new ArrayList<WithAlias>();
                        do
                        {
                            // parseWithAlias returns false when it has no complete "provider AS
                            // variable" pair. The loop then stops, and the closing ")" check below
                            // reports the error.
                            if (!parseWithAlias(originalLine, aliases))
                            {
                                break;
                            }
                            if (mParamParser.nextChar() == ')')
                            {
                                break;
                            }
                            if (mParamParser.nextChar() == ',')
                            {
                                mParamParser.skip();
                            }
                            else
                            {
                                throw invalidParameter(MTextCommand.USES, originalLine, param,
                                        mParamParser.getPos(), new String[] { ",", ")" });
                            }

                        }
                        while (true);
                        if (mParamParser.nextChar() == ')')
                        {
                            mParamParser.skip();
                        }
                        else
                        {
                            throw invalidParameter(MTextCommand.USES, originalLine, param, mParamParser.getPos(), ")");
                        }
                    }
                    else if ("instance".equals(param))
                    {
                        usesKind = parseUsesKind(originalLine);
                    }
                    else
                    {
                        // throw exception
                        mParamParser.nextAposParam(false);
                        throw invalidParameter(mParamParser.getCommand(), originalLine, param,
                                mParamParser.getLastTokenOffset(), new String[] { "instance", "with" });
                    }
                }
            }
        }
        finally
        {
            // This runs in finally, so the handler is called even when a parameter error is
            // thrown. It then gets whatever was parsed up to that point: aliases may be null or
            // only partly filled, and usesKind may still be REQUIRED.
            mHandler.handleUses(modelResourcePath, modelPath, loopVariable, usesKind, aliases);
        }
    }

    private boolean parseWithAlias(String line, List<WithAlias> aliases)
    {
        VariableName provider = parseProviderName(MTextCommand.WITH);
        String as = mParamParser.nextParam(true);
        VariableName loopVariable = null;
        if (as.length() > 0)
        {
            if (!"AS".equalsIgnoreCase(as))
            {
                throw invalidParameter(MTextCommand.WITH, line, as, mParamParser.getLastTokenOffset(), "AS");
            }
            loopVariable = parseProviderName(MTextCommand.WITH);
        }
        // Both the provider and the alias are needed before a pair is added. A missing AS leaves
        // loopVariable null, so the method returns false.
        if (provider != null && loopVariable != null)
        {
            aliases.add(new WithAlias(provider, loopVariable));
            return true;
        }
        return false;
    }

    private void parseWatermark(String originalLine)
    {
        mParamParser.reset(MTextCommand.WATERMARK, originalLine, originalLine,
                ".WATERMARK".length() + 1);

        int top = 0;
        int left = 0;
        WatermarkLayerType layer = null;

        String modelResourcePath = mParamParser.nextAposParam(true);
        // With "none" or "OFF" (any case) the path becomes empty and no further parameters are
        // read. top and left stay 0 and layer stays null.
        if ("none".equalsIgnoreCase(modelResourcePath) || "OFF".equalsIgnoreCase(modelResourcePath))
        {
            modelResourcePath = "";
        }
        else
        {
            // Errors are collected one parameter at a time so that parsing carries on. Every bad
            // parameter on the line is then passed to checkExceptions together.
            List<MTextFormatException> errors = new ArrayList<MTextFormatException>();

            while (mParamParser.hasMore())
            {
                try
                {
                    String next = mParamParser.nextEqDelimitedParam(true, true).toLowerCase();
                    boolean accepted = false;
                    switch (next.charAt(0))
                    {
                        case 'l':
                            if (CommandParameterParser.PARAM_LEFT_LOWERCASE.equalsIgnoreCase(next))
                            {
                                left = mParamParser.parseUnitValue(originalLine, next);
                                accepted = true;
                            }
                            else if (PARAM_LAYER_LOWERCASE.equalsIgnoreCase(next))
                            {
                                String layerString = mParamParser.nextAposParam(false);
                                layer = WatermarkLayerType.fromString(layerString);
                                accepted = true;
                            }
                            break;
                        case 't':
                            if (CommandParameterParser.PARAM_TOP_LOWERCASE.equalsIgnoreCase(next))
                            {
                                top = mParamParser.parseUnitValue(originalLine, next);
                                accepted = true;
                            }
                            break;
                    }
                    if (!accepted)
                    {
                        int offset = mParamParser.getLastTokenOffset();
                        // The value after "=" is skipped before the error is recorded, so the next
                        // loop pass starts at the following parameter name.
                        mParamParser.skipRightEqPart();

                        throw invalidParameter(mParamParser.getCommand(), originalLine,
                                next, offset, new String[] { CommandParameterParser.PARAM_LEFT_LOWERCASE,
                                        CommandParameterParser.PARAM_TOP_LOWERCASE });
                    }
                }
                catch (MTextFormatException e)
                {
                    errors.add(e);
                }
            }

            if (errors.size() > 0)
            {
                checkExceptions(errors);
            }
        }

        mHandler.handleWatermark(modelResourcePath, top, left, layer);
    }

    private void parseModel(String originalLine) throws MTextFormatException
    {
        String line = mHandler.resolveVariables(MTextCommand.MODEL, originalLine);
        mParamParser.reset(MTextCommand.MODEL, originalLine, line, ".MODEL".length() + 1);

        MTextModelType modelType = MTextModelType.NORMAL;
        MTextModelSingletonType singletonType = null;
        String title = null;
        boolean staticModel = false;

        while (mParamParser.hasMore())
        {
            String param = mParamParser.nextEqDelimitedParam(true, false);

            if ("type".equalsIgnoreCase(param))
            {
                mParamParser.checkPassedEqualSign(param);

                String type = mParamParser.nextParam(true);
                switch (type.charAt(0))
                {
                case 'N':
                case 'n':
                    if ("NORMAL".equalsIgnoreCase(type))
                    {
                        modelType = MTextModelType.NORMAL;
                    }
                    break;
                case 'P':
                case 'p':
                    if ("PLAIN".equalsIgnoreCase(type))
                    {
                        modelType = MTextModelType.PLAIN;
                    }
                    break;
                case 'F':
                case 'f':
                    if ("FORM".equalsIgnoreCase(type))
                    {
                        modelType = MTextModelType.FORM;
                    }
                    break;
                case 'W':
                case 'w':
                    if ("WATERMARK".equalsIgnoreCase(type))
                    {
                        modelType = MTextModelType.WATERMARK;
                    }
                    break;
                default:
                    throw invalidParameter(MTextCommand.MODEL, originalLine, type,
                            mParamParser.getLastTokenOffset(), new String[] { "FORM", "NORMAL", "PLAIN", "WATERMARK" });
                }
            }
            else if ("singleton".equalsIgnoreCase(param))
            {
                mParamParser.checkPassedEqualSign(param);
                String type = mParamParser.nextParam(true);
                try
                {
                    // The value is upper-cased before valueOf, so singleton names are
                    // case-insensitive. An unknown name is reported together with the allowed enum
                    // values.
                    singletonType = MTextModelSingletonType.valueOf(type.toUpperCase());
                }
                catch (IllegalArgumentException e)
                {
                    throw invalidParameter(mParamParser.getCommand(), line, param, mParamParser.getLastTokenOffset(),
                            getAllowedEnumValues(MTextModelSingletonType.class, true));
                }
            }
            else if ("title".equalsIgnoreCase(param))
            {
                title = mParamParser.nextAposParam(true);
            }
            else if ("static".equalsIgnoreCase(param))
            {
                // Both the AS keyword and the value after "static" are matched without regard to
                // case.
                staticModel = mParamParser.nextBooleanParam(false, true);
            }
            else
            {
                throw invalidParameter(MTextCommand.MODEL, originalLine, param, mParamParser.getLastTokenOffset(), "type");
            }
        }

        mHandler.handleModel(modelType, singletonType, title, staticModel);
    }

    private void parseDeprecated(MTextCommand command, String line) throws MTextFormatException
    {
        // The first five characters hold the command prefix and are dropped. A line of five
        // characters or fewer passes an empty string.
        mHandler.handleDeprecated(command, line.length() > 5 ? line.substring(5) : "");
    }

    private void parseDebug(String originalLine) throws MTextFormatException
    {
        String line = mHandler.resolveVariables(MTextCommand.DEBUG, originalLine);
        mParamParser.reset(MTextCommand.DEBUG, originalLine, line, ".DEBUG".length() + 1);
        String levelParam = mParamParser.nextParam(false);

        // level stays null when the first token is not warning, error or info (any case).
        IDebugger.MessageLevel level = null;
        if ("warning".equalsIgnoreCase(levelParam))
        {
            level = IDebugger.MessageLevel.WARNING;
        }
        else if ("error".equalsIgnoreCase(levelParam))
        {
            level = IDebugger.MessageLevel.ERROR;
        }
        else if ("info".equalsIgnoreCase(levelParam))
        {
            level = IDebugger.MessageLevel.INFO;
        }
        else
        {
            // no level given: the whole remainder is the message
            mParamParser.reset(MTextCommand.DEBUG, originalLine, line, ".DEBUG".length() + 1);
        }
        String message = mParamParser.remaining();

        mHandler.handleDebug(level, message);
    }

    private void parseXpl(String line) throws MTextFormatException
    {
        mHandler.handleXpl();
    }

    /**
     * Resolves a program given as "section;entry;program" or "section;program" against the
     * path configured in the context; otherwise the program is returned unchanged.
     */
    @SuppressFBWarnings("SECPTI")
    private String resolveProgramPath(String commandLine, String program)
    {
        // Only the first two semicolons split the value. For example, "sec;ent;run.exe" becomes
        // section "sec", entry "ent" and program "run.exe". "sec;run.exe" uses the entry
        // "product". Any further semicolons stay in the program name.
        int pos = program.indexOf(';');
        if (pos > -1)
        {
            String section = program.substring(0, pos);
            program = program.substring(pos + 1);
            pos = program.indexOf(';');
            String entry;
            if (pos > -1)
            {
                entry = program.substring(0, pos);
                program = program.substring(pos + 1);
            }
            else
            {
                entry = "product";
            }
            String path;
            try
            {
                path = SerieMContext.getInstance().getString(new String[] { section }, entry, "");
            }
            catch (ContextException e)
            {
                Debug.message("Unable to resolve program path in [" + section + "];" + entry +
                        " for " + commandLine, 3);
                return program;
            }
            // An empty configured path also returns the program name without its prefix.
            if (path.length() > 0)
            {
                File f = new File(path);
                f = new File(f, program);
                return f.getPath();
            }
        }
        return program;
    }

    private void parsePgm(MTextCommand command, String originalLine) throws MTextFormatException
    {
        String line = mHandler.resolveVariables(MTextCommand.PGM, originalLine);

        // Offset 5 skips a four-character command and one separator. PGM and IMG both use this
        // offset.
        mParamParser.reset(command, originalLine, line, 5);

        // For the IMG variant, the first parameter is the image file and is consumed here, so it
        // is not taken as the program.
        boolean imgPgm = MTextCommand.IMG.equals(command);
        if (imgPgm)
        {
            mParamParser.nextParam(true); // image file
        }

        int pgmMode = 0; // 0 = pgm, 1 = host, 2 = remote, 3 = java
        boolean defaultArgs = false;
        String paramStr = "";
        boolean truncateVariables = false;

        // The flags JAVA, /H and /S choose the mode and exclude each other. /C and
        // /TRUNCATE_VARIABLES can be combined with any mode. The first token that is not a flag
        // ends the loop and becomes the program name, and the rest of the line is its argument
        // string.
        while (mParamParser.hasMore())
        {
            paramStr = mParamParser.nextAposParam(true);
            if ("JAVA".equalsIgnoreCase(paramStr))
            {
                if (pgmMode != 0)
                {
                    throw invalidParameter(command, line, paramStr,  mParamParser.getLastTokenOffset(),
                            ParserTokenType.INVALID_PGM_PARAM_COMBINATION);
                }
                pgmMode = 3;
            }
            else if ("/H".equalsIgnoreCase(paramStr))
            {
                if (pgmMode != 0)
                {
                    throw invalidParameter(command, line, paramStr, mParamParser.getLastTokenOffset(),
                            ParserTokenType.INVALID_PGM_PARAM_COMBINATION);
                }
                pgmMode = 1;
            }
            else if ("/S".equalsIgnoreCase(paramStr))
            {
                if (pgmMode != 0)
                {
                    throw invalidParameter(command, line, paramStr, mParamParser.getLastTokenOffset(),
                            ParserTokenType.INVALID_PGM_PARAM_COMBINATION);
                }
                pgmMode = 2;
            }
            else if ("/C".equalsIgnoreCase(paramStr))
            {
                defaultArgs = true;
            }
            else if ("/TRUNCATE_VARIABLES".equalsIgnoreCase(paramStr))
            {
                truncateVariables = true;
            }
            else
            {
                break;
            }
        }
        // This throws when there are no tokens at all or the last token read was empty.
        if (paramStr.length() == 0)
        {
            throw missingParameter(command, line, 1);
        }
        String remainingParams = mParamParser.remaining();

        switch (pgmMode)
        {
        case 0:
            // The built-in browser names and resolveProgramPath apply only in the default mode.
            // Host, remote and Java program names go to the handler unchanged.
            if ("editidxv.exe".equalsIgnoreCase(paramStr) || "ModelBrowser".equalsIgnoreCase(paramStr))
            {
                mHandler.handleModelBrowser();
                return;
            }
            else if ("dbBrowser".equalsIgnoreCase(paramStr) || "editdbbrowser".equalsIgnoreCase(paramStr))
            {
                if (imgPgm)
                {
                    mHandler.handleImgDbBrowser(truncateVariables);
                }
                else
                {
                    mHandler.handleDbBrowser(truncateVariables);
                }
                return;
            }
            else
            {
                if (imgPgm)
                {
                    String program = resolveProgramPath(originalLine, paramStr);
                    mHandler.handleImgPgm(program, remainingParams, defaultArgs, truncateVariables);
                }
                else
                {
                    String program = resolveProgramPath(originalLine, paramStr);
                    mHandler.handlePgm(program, remainingParams, defaultArgs, truncateVariables);
                }
            }
            break;
        case 1:
            if (imgPgm)
            {
                mHandler.handleImgPgmHost(paramStr, remainingParams);
            }
            else
            {
                mHandler.handlePgmHost(paramStr, remainingParams);
            }
            break;
        case 2:
            if (imgPgm)
            {
                mHandler.handleImgPgmRemote(paramStr, remainingParams, truncateVariables);
            }
            else
            {
                mHandler.handlePgmRemote(paramStr, remainingParams, truncateVariables);
            }
            break;
        case 3:
            if (imgPgm)
            {
                mHandler.handleImgPgmJava(paramStr, remainingParams);
            }
            else
            {
                mHandler.handlePgmJava(paramStr, remainingParams);
            }
            break;
        }
    }

    private void parseHdr(String originalLine) throws MTextFormatException
    {
        String line = mHandler.resolveVariables(MTextCommand.HDR, originalLine);

        mParamParser.reset(MTextCommand.HDR, originalLine, line, 5);

        // By default the whole remainder is the command. A leading "PF4" (case-sensitive) marks it
        // confirmed, and a leading "ENT" is dropped without confirming. In both cases the token is
        // left out of the command.
        String command = mParamParser.remaining();
        String param = mParamParser.nextParam(true);
        boolean confirmed = false;
        if ("PF4".equals(param))
        {
            command = mParamParser.remaining();
            confirmed = true;
        }
        else if ("ENT".equals(param))
        {
            command = mParamParser.remaining();
        }
        mHandler.handleHdr(confirmed, command);
    }

    private void parseNgt(String line) throws MTextFormatException
    {
        mParamParser.reset(MTextCommand.NGT, line);

        // The handler runs before the parameters are checked, so a later parameter error comes
        // after handleNgt has already been called.
        mHandler.handleNgt();
        if (mParamParser.hasMore())
        {
            String next = mParamParser.nextParam(false);
            // In SYNTAX_CHECK mode, any first token other than "-V" is rejected at once. Otherwise
            // checkTooManyParameters decides.
            if (!"-V".equals(next) && RelaxedModeLevel.SYNTAX_CHECK.equals(mRelaxed))
            {
                throw tooManyParameters(MTextCommand.NGT, line, 0);
            }
            checkTooManyParameters(line, 0);
        }
    }

    private void parseNdl(String line) throws MTextFormatException
    {
        mParamParser.reset(MTextCommand.NDL, line);
        mHandler.handleNdl();
        checkTooManyParameters(line, 0);
    }

    public void parseCommand(MTextCommand cmd, String line) throws MTextFormatException
    {
        // The support level of the command is stored before it is parsed by its identifier.
        mLastSupportLevel = cmd.getSupportLevel();
        parseCommand(cmd.getIdent(), line);
    }

    private void parseCon(String originalLine) throws MTextFormatException
    {
        String line = mHandler.resolveVariables(MTextCommand.CON, originalLine);

        mParamParser.reset(MTextCommand.CON, originalLine, line, 5);
        int section = mParamParser.nextIntParam(1, true);
        String paramStr = mParamParser.nextParam(true);
        switch (paramStr.charAt(0))
        {
        case 'I':
        {
            if ("INC".equals(paramStr))
            {
                mHandler.handleConInclude(section, true);
                checkTooManyParameters(originalLine, 1);
                return;
            }
            else if ("IGN".equals(paramStr))
            {
                mHandler.handleConInclude(section, false);
                checkTooManyParameters(originalLine, 1);
                return;
            }
            break;
        }
        case 'O':
        {
            if ("ON".equals(paramStr))
            {
                mHandler.handleConSection(section, true);
                checkTooManyParameters(originalLine, 1);
                return;
            }
            else if ("OFF".equals(paramStr))
            {
                mHandler.handleConSection(section, false);
                checkTooManyParameters(originalLine, 1);
                return;
            }
            break;
        }
        }
        throw invalidParameter(MTextCommand.CON, originalLine, paramStr, mParamParser.getLastTokenOffset(), new String[]
        { "INC", "IGN", "ON", "OFF" });
    }

    private Condition.Value createLiteral(String value)
    {
        // A value counts as numeric when it is non-empty and holds only digits and dots. So "12",
        // "1.5" and "1.2.3" are wrapped as Numeric, while "", "-5" and "1e3" stay plain literals.
        boolean numeric = value.length() > 0;
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if (!Character.isDigit(c) && c != '.')
            {
                numeric = false;
                break;
            }
        }
        Condition.LiteralValue result = new Condition.LiteralValue(value);
        if (numeric)
        {
            return new Condition.Numeric(result, false);
        }
        else
        {
            return result;
        }
    }

    private static void includeCommonFormfieldParams(HashMap<FormFieldProperty, FormFieldParameterType> target)
    {
        // Each entry must be a pair of FormFieldProperty and FormFieldParameterType, or the casts
        // fail. A later entry for the same property replaces an earlier one. The table has to be
        // assigned before this is called.
        for (Object[] entry : FORMFIELD_PARAMS_COMMON_NAMES)
        {
            target.put((FormFieldProperty) entry[0], (FormFieldParameterType) entry[1]);
        }
    }

    /**
     * Classifies the text at pos by its first character. The exceptions are "n", which needs the
     * second character (numeric vs. not), and "i", which needs the third (isempty, isnumber,
     * isfloat, isdate, istime). Brackets and comparison characters are returned without further
     * checks. Letters are confirmed against IFKEYWORDS ignoring case. Returns NONE past the end of
     * the line or for any other character.
     */
    private IfKeyword isAtIfKeyword(String originalLine, int pos) {
        if (pos < originalLine.length()) {
            int idx = -1;
            switch (originalLine.charAt(pos)) {
            case 'a':
            case 'A':
                idx = IfKeyword.AND.ordinal();
                break;
            case 'o':
            case 'O':
                idx = IfKeyword.OR.ordinal();
                break;
            case 's':
            case 'S':
                idx = IfKeyword.STRING.ordinal();
                break;
            case 'n':
            case 'N':
                if (originalLine.length() > pos+1) {
                    switch (originalLine.charAt(pos+1)) {
                    case 'u':
                    case 'U':
                        idx = IfKeyword.NUMERIC.ordinal();
                        break;
                    case 'o':
                    case 'O':
                        idx = IfKeyword.NOT.ordinal();
                        break;
                    }
                }
                break;
            case 'd':
            case 'D':
                idx = IfKeyword.DATE.ordinal();
                break;
            case 't':
            case 'T':
                idx = IfKeyword.TIME.ordinal();
                break;
            case 'i':
            case 'I':
                if (originalLine.length() > pos+2) {
                    switch (originalLine.charAt(pos+2)) {
                    case 'e':
                    case 'E':
                        idx = IfKeyword.ISEMPTY.ordinal();
                        break;
                    case 'n':
                    case 'N':
                        idx = IfKeyword.ISNUMBER.ordinal();
                        break;
                    case 'f':
                    case 'F':
                        idx = IfKeyword.ISFLOAT.ordinal();
                        break;
                    case 'd':
                    case 'D':
                        idx = IfKeyword.ISDATE.ordinal();
                        break;
                    case 't':
                    case 'T':
                        idx = IfKeyword.ISTIME.ordinal();
                        break;
                    }
                }
                break;
            case 'r':
            case 'R':
                idx = IfKeyword.RESOURCEEXISTS.ordinal();
                break;
            case '(':
                return IfKeyword.LBRACKET;
            case ')':
                return IfKeyword.RBRACKET;
            case '=':
            case '<':
            case '>':
                return IfKeyword.CONDITION;
            }
        	// IFKEYWORDS beginnt bei OR (ohne NONE), daher idx-1; Vergleich ohne Groß-/Kleinschreibung
            if ((idx > -1) && originalLine.regionMatches(true, pos, IFKEYWORDS[idx-1], 0, IFKEYWORDS_LENGTH[idx-1])) {
                return IfKeyword.values()[idx];
            }
        }
        return IfKeyword.NONE;
    }

    private void parseIf(MTextCommand command, String originalLine) throws MTextFormatException {
        // The raw condition text is taken before parsing, because parsing moves the parser past
        // it.
        String conditionText = mParamParser.remaining();
    	Condition condition = condition(originalLine);
        condition.setOriginalExpression(conditionText);
        // Anything left after a complete condition, such as an unmatched ")", is rejected here
        // with the end of line as the expected token.
        if (mParamParser.hasMore()) {
            throw invalidParameter(MTextCommand.IF, originalLine, mParamParser.remaining(), mParamParser.getPos(), ParserTokenType.EOL);
        }
        mHandler.handleIf(condition);
    }

    private void parseWhile(String originalLine) throws MTextFormatException {
        mParamParser.reset(MTextCommand.WHILE, originalLine, originalLine, 7);
        String conditionText = mParamParser.remaining();
        Condition condition = condition(originalLine);
        condition.setOriginalExpression(conditionText);
        if (mParamParser.hasMore()) {
            throw invalidParameter(MTextCommand.WHILE, originalLine, mParamParser.remaining(), mParamParser.getPos(), ParserTokenType.EOL);
        }
        mHandler.handleWhile(condition);
    }

    /**
     * The handler is notified before extra parameters are checked, so it has already seen the
     * continue when that check throws.
     */
    private void parseContinue(String line) throws MTextFormatException {
        mParamParser.reset(MTextCommand.CONTINUE, line);
        mHandler.handleContinue();
        checkTooManyParameters(line, 0);
    }

	/**
	 * OR has the lowest precedence and is parsed right-recursively, so "a or b or c" becomes Or(a,
	 * Or(b, c)). A closing bracket is left unread for expression(), which consumes it. At the top
	 * level it stays unread and parseIf/parseWhile reject it as trailing text.
	 */
	private Condition condition(String originalLine) throws MTextFormatException {
		Condition condition = andCondition(originalLine);
		if (mParamParser.hasMore()) {
			IfKeyword next = isAtIfKeyword(originalLine, mParamParser.getPos());
			switch (next) {
			case OR:
				mParamParser.skip(2);
				condition = new Condition.OrCondition(condition, condition(originalLine));
				break;
			case RBRACKET:  // separat behandelte Sonderfälle
				break;
			default:
				throw mParamParser.invalidToken(MTextCommand.IF, originalLine, next.toString(), tokenStrings(new IfKeyword[] {IfKeyword.OR, IfKeyword.RBRACKET}), mParamParser.getPos());
			}
		}
		return condition;
	}

	/**
	 * AND binds tighter than OR, so "a or b and c" becomes Or(a, And(b, c)). An OR or a closing
	 * bracket ends the AND chain and is left for the caller.
	 */
	private Condition andCondition(String originalLine)
			throws MTextFormatException {
		Condition condition = expression(originalLine);
		if (mParamParser.hasMore()) {
			IfKeyword next = isAtIfKeyword(originalLine, mParamParser.getPos());
			switch (next) {
			case AND:
				mParamParser.skip(3); // 3 = Länge von "and"
				condition = new Condition.AndCondition(condition, andCondition(originalLine));
				break;
			case OR:  // separat behandelte Sonderfälle
			case RBRACKET:
				break;
			default:
				throw mParamParser.invalidToken(MTextCommand.IF, originalLine, next.toString(), tokenStrings(new IfKeyword[] {IfKeyword.AND, IfKeyword.OR, IfKeyword.RBRACKET}), mParamParser.getPos());
			}
		}
		return condition;
	}

	private Condition expression(String originalLine)
			throws MTextFormatException {
		// A bracketed group holds a full condition, so and/or inside brackets keep their usual
		// precedence.
		if (mParamParser.nextChar() == '(') {
			mParamParser.skip();
			Condition condition = condition(originalLine);
			char paren = mParamParser.nextChar();
			if (paren != ')') {
				throw mParamParser.invalidToken(MTextCommand.IF, originalLine, String.valueOf(paren), tokenStrings(new IfKeyword[] {IfKeyword.RBRACKET}), mParamParser.getPos());
			}
			mParamParser.skip();
			return condition;
		} else {
			IfKeyword subcommand = isAtIfKeyword(originalLine, mParamParser.getPos());
            switch (subcommand) {
                case NOT:
                    return not(originalLine);
                case ISEMPTY:
                    return isEmpty(originalLine);
                // Each check keyword is skipped by its own length, so isFormat finds the opening
                // bracket next.
                case ISNUMBER:
                    mParamParser.skip("isnumber".length());
                    return isFormat(Condition.ContentCheckType.INTEGER, originalLine);
                case ISFLOAT:
                    mParamParser.skip("isfloat".length());
                    return isFormat(Condition.ContentCheckType.FLOAT, originalLine);
                case ISDATE:
                    mParamParser.skip("isdate".length());
                    return isFormat(Condition.ContentCheckType.DATE, originalLine);
                case ISTIME:
                    mParamParser.skip("istime".length());
                    return isFormat(Condition.ContentCheckType.TIME, originalLine);
                case RESOURCEEXISTS:
                    return resourceExists(originalLine);
            }
			// A comparison: a left value, an operator of one or two characters, then a right
			// value.
			Condition.Value leftValue = concatenatedValues(originalLine);
            char firstCondChar = mParamParser.nextChar();
            Condition.Operator op;
            switch (firstCondChar) {
            case '=':
                op = Condition.Operator.EQUAL;
                break;
            case '<':
                op = Condition.Operator.LESS;
                break;
            case '>':
                op = Condition.Operator.GREATER;
                break;
            default:
                throw mParamParser.invalidToken(MTextCommand.IF, originalLine,
                        String.valueOf(firstCondChar), tokenStrings(new IfKeyword[] { IfKeyword.CONDITION }), mParamParser.getPos());
            }
            mParamParser.skip();
            // Accepted operators are =, <, >, <=, >= and <>. Pairs such as "==", "=>", ">>" or
            // "<<" raise an error. Any other following character keeps the single-character
            // operator and starts the right value.
            char nextCondChar = mParamParser.nextChar();
            switch (nextCondChar) {
            case '=':
                if (op == Condition.Operator.LESS) {
                    op = Condition.Operator.LESS_OR_EQUAL;
                    mParamParser.skip();
                } else if (op == Condition.Operator.GREATER) {
                    op = Condition.Operator.GREATER_OR_EQUAL;
                    mParamParser.skip();
                } else {
                    throw mParamParser.invalidToken(MTextCommand.IF, originalLine,
                            String.valueOf(firstCondChar) + String.valueOf(nextCondChar), tokenStrings(new IfKeyword[] { IfKeyword.CONDITION }), mParamParser.getPos());
                }
                break;
            case '>':
                if (op == Condition.Operator.LESS) {
                    op = Condition.Operator.NOT_EQUAL;
                    mParamParser.skip();
                } else {
                    throw mParamParser.invalidToken(MTextCommand.IF, originalLine,
                            String.valueOf(firstCondChar) + String.valueOf(nextCondChar), tokenStrings(new IfKeyword[] { IfKeyword.CONDITION }), mParamParser.getPos());
                }
                break;
            case '<':
                throw mParamParser.invalidToken(MTextCommand.IF, originalLine,
                        String.valueOf(firstCondChar) + String.valueOf(nextCondChar), tokenStrings(new IfKeyword[] { IfKeyword.CONDITION }), mParamParser.getPos());
            }
            Condition.Value rightValue = concatenatedValues(originalLine);
			return new Condition.SimpleCondition(leftValue, rightValue, op);
		}
	}

	private Condition resourceExists(String originalLine) {
		mParamParser.skip("resourceexists".length());
		char paren = mParamParser.nextChar();
		if (paren != '(') {
			throw mParamParser.invalidToken(MTextCommand.IF, originalLine, new String(new char[] {paren}), tokenStrings(new IfKeyword[] {IfKeyword.LBRACKET}), mParamParser.getPos());
		}
		mParamParser.skip();
		Condition.Value value = concatenatedValues(originalLine);
		paren = mParamParser.nextChar();
		if (paren != ')') {
			throw mParamParser.invalidToken(MTextCommand.IF, originalLine, new String(new char[] {paren}), tokenStrings(new IfKeyword[] {IfKeyword.RBRACKET}), mParamParser.getPos());
		}
		mParamParser.skip();
		return new Condition.ResourceExists(value);
	}

	private Condition isEmpty(String originalLine) throws MTextFormatException {
		mParamParser.skip("isempty".length());
		char paren = mParamParser.nextChar();
		if (paren != '(') {
			throw mParamParser.invalidToken(MTextCommand.IF, originalLine, new String(new char[] {paren}), tokenStrings(new IfKeyword[] {IfKeyword.LBRACKET}), mParamParser.getPos());
		}
		mParamParser.skip();
		Condition.Value value = concatenatedValues(originalLine);
		paren = mParamParser.nextChar();
		if (paren != ')') {
			throw mParamParser.invalidToken(MTextCommand.IF, originalLine, new String(new char[] {paren}), tokenStrings(new IfKeyword[] {IfKeyword.RBRACKET}), mParamParser.getPos());
		}
		mParamParser.skip();
		return new Condition.IsEmpty(value);
	}

	/**
	 * not applies to a single expression. "not a = b and c = d" negates only the first comparison;
	 * brackets are needed to negate more.
	 */
	private Condition not(String originalLine) throws MTextFormatException {
		mParamParser.skip("not".length());
		Condition condition = expression(originalLine);
		return new Condition.Not(condition);
	}

    private Condition isFormat(Condition.ContentCheckType type, String originalLine) throws MTextFormatException {
        char paren = mParamParser.nextChar();
        if (paren != '(') {
            throw mParamParser.invalidToken(MTextCommand.IF, originalLine, new String(new char[] {paren}), tokenStrings(new IfKeyword[] {IfKeyword.LBRACKET}), mParamParser.getPos());
        }
        mParamParser.skip();
        
        String format = null;
        // Only isdate(...) takes an optional leading format. The format goes through the handler's
        // variable resolution before it is stored.
        if (Condition.ContentCheckType.DATE.equals(type)) {
            char c = mParamParser.currentChar();
            if (isDateFormatStartChar(c)) {
                format = mParamParser.nextAposParam(true);
                format = mHandler.resolveVariables(MTextCommand.IF, format);
            }
        }
        
        Condition.Value value = concatenatedValues(originalLine);
        paren = mParamParser.nextChar();
        if (paren != ')') {
            throw mParamParser.invalidToken(MTextCommand.IF, originalLine, new String(new char[] {paren}), tokenStrings(new IfKeyword[] {IfKeyword.RBRACKET}), mParamParser.getPos());
        }
        mParamParser.skip();
        return new Condition.IsFormat(type, format, value);
    }

    /**
     * A format may start with a quote or any other non-digit. "$" and "*" start a variable and a
     * digit starts the value, so in those cases no format is read.
     */
    private boolean isDateFormatStartChar(char c) {
        switch (c) {
        case '"':
        case '\'':
            return true;
        case '$':
        case '*':
            return false;
        }
        return c < '0' || c > '9'; 
    }

	/**
	 * Converts expected keywords to their names for error messages.
	 */
	private String[] tokenStrings(IfKeyword[] tokens) {
		String[] strings = new String[tokens.length];
		for (int idx = 0; idx < strings.length; idx++) {
			strings[idx] = tokens[idx].toString();
		}
		return strings;
	}
	
	private Condition.Value concatenatedValues(String originalLine) throws MTextFormatException {
	    // An empty remainder where a value is required is an error, not an empty value.
	    if (!mParamParser.hasMore()) {
	        throw invalidParameter(MTextCommand.IF, originalLine, mParamParser.remaining(), mParamParser.getPos(), ParserTokenType.VALUE);
	    }
    	Condition.Value value = value(originalLine);
    	if (!mParamParser.hasMore()) {
    		return value;
    	}
		// A value continues while the next text is a quote, a variable, plain text, string(...) or
		// numeric(...). The parts are nested to the right, so *a "x" *b gives Concatenated(a,
		// Concatenated("x", b)). Operators, brackets, and/or, and date/time keywords end the
		// value.
		switch (isAtIfKeyword(originalLine, mParamParser.getPos())) {
		case STRING:
		case NUMERIC:
		case NONE:
			value = new Condition.ConcatenatedValue(value);
			((Condition.ConcatenatedValue) value).add(concatenatedValues(originalLine));
			break;
		}
		return value;
	}
	
	private Condition.Value value(String originalLine)
	throws MTextFormatException {
        IfKeyword keyword;
        char c = mParamParser.nextChar();
        switch (c) {
	    case '"':
	    case '\'':
	        return literal(originalLine);
        case '*':
            return variable(false, originalLine);
        case '$':
            return variable(true, originalLine);
        default:
            keyword = isAtIfKeyword(originalLine, mParamParser.getPos());
            switch (keyword) {
            case NONE:
                return simpleLiteral(originalLine);
            case STRING:
                return stringValue(originalLine);
            case NUMERIC:
                return numericValue(originalLine);
            case DATE:
                return dateTimeValue(originalLine, true);
            case TIME:
                return dateTimeValue(originalLine, false);
            default:
                // Keywords other than string, numeric, date and time cannot start a value. This
                // covers and, or, not, brackets, operators and the is... checks.
                throw mParamParser.invalidToken(MTextCommand.IF, originalLine,
                        keyword.toString(), tokenStrings(new IfKeyword[] { IfKeyword.NONE, IfKeyword.NUMERIC, IfKeyword.STRING }), mParamParser.getPos());
            }
        }
	}

    private Condition.Value dateTimeValue(String originalLine, boolean date) throws MTextFormatException {
        String formatString = null;
        mParamParser.skip(date ? "date".length() : "time".length());
        char paren = mParamParser.nextChar();
        if (paren != '(') {
            throw mParamParser.invalidToken(MTextCommand.IF, originalLine, new String(new char[] {paren}), tokenStrings(new IfKeyword[] {IfKeyword.LBRACKET}), mParamParser.getPos());
        }
        mParamParser.skip();
        
        // Same optional format rule as for isdate(...).
        char c = mParamParser.currentChar();
        if (isDateFormatStartChar(c)) {
            formatString = mParamParser.nextAposParam(true);
            formatString = mHandler.resolveVariables(MTextCommand.IF, formatString);
        }

        paren = mParamParser.nextChar();
        Condition.Value value = concatenatedValues(originalLine);
        paren = mParamParser.nextChar();
        if (paren != ')') {
            throw mParamParser.invalidToken(MTextCommand.IF, originalLine, new String(new char[] {paren}), tokenStrings(new IfKeyword[] {IfKeyword.RBRACKET}), mParamParser.getPos());
        }
        mParamParser.skip();
        return new Condition.DateTime(formatString, value, date);
    }

    /**
     * numeric(...) accepts exactly one variable, no literal or expression, and wraps it in
     * Numeric.
     */
    private Condition.Value numericValue(String originalLine) throws MTextFormatException {
        char paren;
        mParamParser.skip("numeric".length());
        paren = mParamParser.nextChar();
        if (paren != '(') {
            throw mParamParser.invalidToken(MTextCommand.IF, originalLine, new String(new char[] {paren}), tokenStrings(new IfKeyword[] {IfKeyword.LBRACKET}), mParamParser.getPos());
        }
        mParamParser.skip();
        paren = mParamParser.nextChar();
        if (!isVariableChar(paren)) {
            throw mParamParser.invalidToken(MTextCommand.IF, originalLine, new String(new char[] {paren}), tokenStrings(new IfKeyword[] {IfKeyword.VARIABLE}), mParamParser.getPos());
        }
        Condition.Value value = new Condition.Numeric(variable(paren == '$', originalLine), true);
        paren = mParamParser.nextChar();
        if (paren != ')') {
            throw mParamParser.invalidToken(MTextCommand.IF, originalLine, new String(new char[] {paren}), tokenStrings(new IfKeyword[] {IfKeyword.RBRACKET}), mParamParser.getPos());
        }
        mParamParser.skip();
        return value;
    }

	/**
	 * string(...) accepts exactly one variable and yields that variable unwrapped.
	 */
	private Condition.Value stringValue(String originalLine)
	throws MTextFormatException {
		char paren;
		mParamParser.skip("string".length());
		paren = mParamParser.nextChar();
		if (paren != '(') {
            throw mParamParser.invalidToken(MTextCommand.IF, originalLine, new String(new char[] {paren}), tokenStrings(new IfKeyword[] {IfKeyword.LBRACKET}), mParamParser.getPos());
        }
        mParamParser.skip();
        paren = mParamParser.nextChar();
        if (!isVariableChar(paren)) {
            throw mParamParser.invalidToken(MTextCommand.IF, originalLine, new String(new char[] {paren}), tokenStrings(new IfKeyword[] {IfKeyword.VARIABLE}), mParamParser.getPos());
        }
        Condition.Value value = variable(paren == '$', originalLine);
        paren = mParamParser.nextChar();
        if (paren != ')') {
            throw mParamParser.invalidToken(MTextCommand.IF, originalLine, new String(new char[] {paren}), tokenStrings(new IfKeyword[] {IfKeyword.RBRACKET}), mParamParser.getPos());
        }
        mParamParser.skip();
        return value;
	}

	private boolean isVariableChar(char paren) {
		switch (paren) {
		case '*':
		case '$':
			return true;
		default:
			return false;
		}
	}

	// Ein einzelnes "$" bzw. "*" ohne Variablennamen wird als Literal behandelt
	private Condition.Value variable(boolean dataProvider, String originalLine) throws MTextFormatException {
	    final int pos = mParamParser.getPos();
	    VariableName variableName = dataProvider ?
	            parseProviderName(MTextCommand.IF) : mParamParser.nextVariable();
	    // If the position did not move, no variable name followed the sign. Skipping it keeps the
	    // sign from being read again.
	    if (mParamParser.getPos() == pos) {
	        mParamParser.skip();
	        return new Condition.LiteralValue(dataProvider ? "$" : "*");
	    } else {
	        return new Condition.Variable(variableName);
	    }
	}

	private Condition.Value literal(String originalLine)
			throws MTextFormatException {
		char startChar = mParamParser.nextChar();
		if (startChar != '\'' && startChar != '"') {
			throw invalidParameter(MTextCommand.IF, originalLine, mParamParser.remaining(), mParamParser.getPos(),
					new String(new char[] {'\'', '"'}));
		}
		mParamParser.skip();
		StringBuffer literal = new StringBuffer(originalLine.length());
		// Reads up to the quote that opened the literal. A backslash takes the next character
		// literally. Reaching a 0 character, the end of the line, before the closing quote is an
		// error that names the expected quote.
		for (;;) {
			char c = mParamParser.currentChar();
			if (c == 0) {
				throw invalidParameter(MTextCommand.IF, originalLine, mParamParser.remaining(), mParamParser.getPos(),
						new String(new char[] {startChar}));
			}
			mParamParser.skip();
			switch (c) {
			case '\'':
			case '"':
				if (c == startChar) {
					return new Condition.LiteralValue(literal.toString());
				}
				continue;
			case '\\':
				c = mParamParser.currentChar();
				if (c == 0) {
					continue;
				}
				literal.append(c);
				mParamParser.skip();
				continue;
			}
			literal.append(c);
		}
	}

	/**
	 * Unquoted text runs until a quote, variable sign, bracket or comparison character. It also
	 * ends at a space or tab directly followed by a keyword, and that blank is consumed. The
	 * result is trimmed, so "foo bar and x" gives "foo bar". With nothing left to read it yields
	 * an empty literal.
	 */
	private Condition.Value simpleLiteral(String originalLine) {
		if (!mParamParser.hasMore()) {
			return new Condition.LiteralValue("");
		}
		StringBuffer literal = new StringBuffer(originalLine.length());
		while (true) {
			char c = mParamParser.currentChar();
			if (c == 0) {
				break;
			}
			switch (c) {
			case ' ':
			case '\t':
				// pos+1 is the character right after the blank.
				if (!IfKeyword.NONE.equals(isAtIfKeyword(originalLine, mParamParser.getPos()+1))) {
					mParamParser.skip();
					return createLiteral(literal.toString().trim());
				}
				break;
			case '\'':
			case '"':
			case '*':
			case '$':
			case '(':
			case ')':
			case '=':
			case '<':
			case '>':
				return createLiteral(literal.toString().trim());
			// A backslash makes the next character plain text. A trailing backslash ends the
			// literal.
			case '\\':
				mParamParser.skip();
				c = mParamParser.currentChar();
				if (c == 0) {
					return createLiteral(literal.toString().trim());
				}
			}
			mParamParser.skip();
			literal.append(c);
		}
		return createLiteral(literal.toString().trim());
	}
	
    /**
     * The declaration order matters. isAtIfKeyword uses ordinal()-1 as the index into IFKEYWORDS
     * and IFKEYWORDS_LENGTH, so the entries from OR to RESOURCEEXISTS must stay in step with those
     * arrays, and NONE must stay first.
     */
    enum IfKeyword {
		NONE,
        OR,
        AND,
        STRING,
        NUMERIC,
        DATE,
        TIME,
        ISEMPTY,
        NOT,
        ISNUMBER,
        ISFLOAT,
        ISDATE,
        ISTIME,
        RESOURCEEXISTS,
        CONDITION,
        LBRACKET,
        RBRACKET,
        VARIABLE
    }

	private void parseBreak(final String line) throws MTextFormatException {
		mParamParser.reset(MTextCommand.BREAK, line);
		// The handler runs before the parameter count is checked, so it has already seen the
		// command when extra parameters raise an error. The same order holds for the other
		// commands.
		mHandler.handleBreak();
		checkTooManyParameters(line, 0);
	}

	/**
	 * The resolver is created once per parser and reused. It reports no variables and answers ""
	 * for every value.
	 */
	private VariableValues getEmptyVariableResolver() {
		if (mEmptyVariables == null) {
			final DataProviderManager dpm = new DataProviderManager(new DummyUserInformationProvider());

			mEmptyVariables = new VariableValues() {

				public String valueOf(final String name, final String fullName, final int position, final AbstractDocumentPart parent,
						final boolean formatValue, final boolean validate, final boolean resolve, final AbstractSetCommand ignoredCommand)
				        throws FieldEvaluationException {
					return "";
				}

				public String valueOf(final String name, final String fullName, final int position, final AbstractDocumentPart parent,
						final boolean formatValue, final AbstractSetCommand ignoredCommand) throws FieldEvaluationException {
					return "";
				}

				public String valueOf(final VariableName name, final int position, final AbstractDocumentPart parent)
				        throws FieldEvaluationException {
					return "";
				}

				public String valueOf(final AbstractSetCommand command) throws FieldEvaluationException {
					return "";
				}

				public boolean requiresEagerEvaluation() {
					return false;
				}

				public void getValuesAt(final int position, final Map<String, Field> allValues, final Map<String, Field> dscVariableValues) {
					// Nothing to do as this special instance does not support variables
				};

				public MTextConfiguration getMTextConfiguration() {
					return null;
				}

				public DataProviderManager getDataProviderManager() {
					return dpm;
				}

				public boolean isLocalVariable(final String name) {
					return false;
				}
			};
		}

		return mEmptyVariables;
	}

	private void parseCase(final String originalLine) throws MTextFormatException {
		// .CASE only accepts constant values, so any resolved variable is an error
		final VariableValues emptyVariables = getEmptyVariableResolver();
		// The resolver answers "" for every variable, so the resolved line differs from the
		// original exactly when it contained a variable reference.
		final String line = EditSet.resolveVariables(emptyVariables, emptyVariables.getDataProviderManager(), MTextCommand.CASE, originalLine,
		        -1, EditSet.ResolveVariableOption.RESOLVE_ALL, null);
		if (!line.equals(originalLine)) {
			// The error offset 6 points just past ".CASE ".
			throw new ConstantExpressionExpectedException(MTextCommand.CASE, ".CASE".length() + 1, originalLine);
		}

		mParamParser.reset(MTextCommand.CASE, originalLine, line, ".CASE".length() + 1);

		mParamParser.hasMore();
		final String value = mParamParser.nextAposParam(true);
		if (mParamParser.hasMore()) {
			final ArrayList<String> values = new ArrayList<String>();
			values.add(value);
			while (mParamParser.hasMore()) {
				values.add(mParamParser.nextAposParam(false));
			}
			mHandler.handleCase(values.toArray(new String[values.size()]));
		} else {
			mHandler.handleCase(new String[] { value });
		}
	}

	private void parseCaseDefault(final String originalLine) throws MTextFormatException {
		mParamParser.reset(MTextCommand.CASE_DEFAULT, originalLine);
		mHandler.handleCaseDefault();
		checkTooManyParameters(originalLine, 0);
	}

	private void parseSwitch(final String originalLine) throws MTextFormatException {
		mParamParser.reset(MTextCommand.SWITCH, originalLine, originalLine, ".SWITCH".length() + 1);
		// The raw condition text is taken before switchCondition consumes the parameters, so the
		// handler also gets the unparsed text.
		final String conditionText = mParamParser.remaining();
		final SwitchCondition condition = switchCondition(originalLine);
		condition.setOriginalCondition(conditionText);
		if (condition.isEmpty()) {
			// A condition with no value before the first ',' or the end counts as a missing
			// parameter.
			throw missingParameter(MTextCommand.SWITCH, originalLine, 1);
		} else {
			mHandler.handleSwitch(condition);

			checkTooManyParameters(originalLine, 1);
		}
	}

	private SwitchCondition switchCondition(final String originalLine) {
		SwitchCondition.SimpleCondition simpleCondition = null;
		char nextChar;
		do {
			if (simpleCondition == null) {
				simpleCondition = new SwitchCondition.SimpleCondition();
			}
			final SwitchCondition.Value value = switchValue(originalLine);
			if (value != null) {
				simpleCondition.add(value);
			}

			nextChar = mParamParser.nextChar();
		}
		while (hasMore() && (nextChar != ','));

		return simpleCondition;
	}

	private SwitchCondition.Value switchValue(final String originalLine) {
		if (hasMore()) {
			final int pos = mParamParser.getPos();

			final char nextChar = mParamParser.nextChar();
			switch (nextChar) {
				case '$':
					return variable(true);

				case '*':
					return variable(false);

				case 'n':
				case 'N':
					// Matches "numeric(" including the parenthesis, ignoring case. A word such as
					// "number" is read as a plain string instead.
					final boolean regionMatches = originalLine.regionMatches(true, pos, "numeric(", 0, "numeric".length() + 1);
					if (regionMatches) {
						return numeric(originalLine);
					} else {
						return string();
					}

				default:
					return string();
			}
		} else {
			return null;
		}
	}

	private SwitchCondition.Value string() {
		char nextChar = mParamParser.nextChar();

		final StringBuffer sb = new StringBuffer();
		if ((nextChar == '\'') || (nextChar == '"')) {
			// Reading until the next apostrophe is the most simple way
			final String param = mParamParser.nextAposParam(true);
			return new SwitchCondition.StringCondition(param);
		} else {
			// Unquoted text runs until the end, a comma or a character accepted by isVariableChar,
			// so a variable can directly follow a literal.
			while (hasMore() && !isVariableChar(nextChar) && (nextChar != ',')) {
				sb.append(nextChar);
				mParamParser.skip();
				nextChar = mParamParser.nextChar();
			}

			return new SwitchCondition.StringCondition(sb.toString());
		}
	}

	private SwitchCondition.Value numeric(final String originalLine) {
		// Skip the keyword
		mParamParser.skip("numeric".length());
		char next = mParamParser.nextChar();
		if (next != '(') {
			throw mParamParser.invalidToken(MTextCommand.SWITCH, originalLine, String.valueOf(next), new String[] { "(" },
			        mParamParser.getPos());
		}
		mParamParser.skip();
		next = mParamParser.nextChar();
		if (!isVariableChar(next)) {
			throw mParamParser.invalidToken(MTextCommand.SWITCH, originalLine, String.valueOf(next), new String[] { "variable" },
			        mParamParser.getPos());
		}
		// A '$' names a data provider variable; otherwise nextVariable reads the name.
		final SwitchCondition.Value result = variable(next == '$');
		next = mParamParser.nextChar();
		if (next != ')') {
			throw mParamParser.invalidToken(MTextCommand.SWITCH, originalLine, String.valueOf(next), new String[] { ")" },
			        mParamParser.getPos());
		}
		mParamParser.skip();

		return new SwitchCondition.NumericConditon(result);
	}

	private SwitchCondition.Value variable(final boolean dataProvider) {
		final int pos = mParamParser.getPos();
		final VariableName name = dataProvider ? parseProviderName(MTextCommand.SWITCH) : mParamParser.nextVariable();
		// An unchanged position means no name was read, so the single '$' or '*' is consumed and
		// kept as literal text.
		if (mParamParser.getPos() == pos) {
			// $ or * without valid variable is treated as default string value
			mParamParser.skip();
			return new SwitchCondition.StringCondition(dataProvider ? "$" : "*");
		} else {
			return new SwitchCondition.Variable(name);
		}
	}

	private void parseCondition(final MTextCommand command, final String originalLine) throws MTextFormatException {
		// Parameters start at offset 4 for each condition command.
		mParamParser.reset(command, originalLine, originalLine, 4);
		// A leading '*' marks the deprecated condition syntax
		if (mParamParser.nextChar() != '*') {
			parseIf(command, originalLine);
		} else {
			parseDeprecatedCondition(command, originalLine);
		}
	}

	private void parseDeprecatedCondition(final MTextCommand command, final String originalLine) throws MTextFormatException {
		final VariableName targetVariable;
		try {
			targetVariable = mParamParser.nextTargetVariable();
		}
		catch (final InvalidCommandVariableException e) {
			// No target variable, so parse as .IF
			mParamParser.reset(command, originalLine, originalLine, 4);
			parseIf(command, originalLine);
			return;
		}
		// An '=', '<' or '>' right after the variable means the newer .IF comparison syntax, which
		// is reparsed from the start.
		final char c = mParamParser.prevChar();
		if (((c == '=') || (c == '<') || (c == '>')) && MTextCommand.IF.equals(command)) {
			mParamParser.reset(command, originalLine, originalLine, 4);
			parseIf(command, originalLine);
		} else {
			final String op = mParamParser.nextParam(true);
			ComparisionType comparision = null;

			switch (op.charAt(0)) {
				case 'E':
					if ("EQ".equals(op)) {
						comparision = ComparisionType.EQUAL;
					}
					break;

				case 'N':
					if ("NE".equals(op)) {
						comparision = ComparisionType.NOT_EQUAL;
					} else if ("NL".equals(op)) {
						comparision = ComparisionType.NOT_LESS_THAN;
					} else if ("NH".equals(op)) {
						comparision = ComparisionType.NOT_GREATER_THAN;
					}
					break;

				case 'G':
					if ("GE".equals(op)) {
						comparision = ComparisionType.GREATER_OR_EQUAL;
					} else if ("GT".equals(op)) {
						comparision = ComparisionType.GREATER_THAN;
					}
					break;

				case 'L':
					if ("LE".equals(op)) {
						comparision = ComparisionType.LESS_OR_EQUAL;
					} else if ("LT".equals(op)) {
						comparision = ComparisionType.LESS_THAN;
					}
					break;
			}
			// An unknown operator is retried as .IF only for that command. Other commands reject
			// it with the list of valid operators.
			if (comparision == null) {
				if (MTextCommand.IF.equals(command)) {
					mParamParser.reset(command, originalLine, originalLine, 4);
					parseIf(command, originalLine);
					return;
				} else {
					throw invalidParameter(command, originalLine, op, mParamParser.getLastTokenOffset(),
					        new String[] { "EQ", "GT", "GE", "LT", "LE", "NE", "NH", "NL" });
				}
			}

			// The line is marked deprecated only once the old syntax has parsed successfully.
			mLastSupportLevel = MTextCommandSupportLevel.DEPRECATED;
			mHandler.handleCondition(command, targetVariable, comparision, mParamParser.remaining());
		}
	}

	private void parseCop(final String originalLine) throws MTextFormatException {
		final String line = mHandler.resolveVariables(MTextCommand.COP, originalLine);
		mParamParser.reset(MTextCommand.COP, originalLine, line, ".COP ".length());

		final int copies = mParamParser.nextIntParam(2, true);

		mHandler.handleCop(copies);
		checkTooManyParameters(originalLine, 1);
	}

	private void parseDbl(final String originalLine) throws MTextFormatException {
		final String line = mHandler.resolveVariables(MTextCommand.DBL, originalLine);
		mParamParser.reset(MTextCommand.DBL, originalLine, line, ".DBL ".length());

		final String paramStr = mParamParser.nextParam(true);

		int dbl = 0;
		// Values are percent of single line spacing, for example "1.5" gives 150 and ON equals
		// "2". Only ON and OFF ignore case, and numbers must match exactly, so "1.0" or "2.50" are
		// rejected.
		switch (paramStr.charAt(0)) {
			case 'o':
			case 'O':
				if ("OFF".equalsIgnoreCase(paramStr)) {
					dbl = 100;
				} else if ("ON".equalsIgnoreCase(paramStr)) {
					dbl = 200;
				}
				break;

			case '0':
				if ("0.5".equals(paramStr)) {
					dbl = 50;
				} else if ("0.75".equals(paramStr)) {
					dbl = 75;
				}
				break;

			case '1':
				if ("1".equals(paramStr)) {
					dbl = 100;
				} else if ("1.5".equals(paramStr)) {
					dbl = 150;
				}
				break;

			case '2':
				if ("2".equals(paramStr)) {
					dbl = 200;
				} else if ("2.5".equals(paramStr)) {
					dbl = 250;
				}
				break;

			case '3':
				if ("3".equals(paramStr)) {
					dbl = 300;
				} else if ("3.5".equals(paramStr)) {
					dbl = 350;
				}
				break;

			case '4':
				if ("4".equals(paramStr)) {
					dbl = 400;
				}
				break;
		}

		// 0 is never a valid mapping and marks an unrecognised value.
		if (dbl == 0) {
			throw invalidParameter(MTextCommand.DBL, line, paramStr, mParamParser.getLastTokenOffset(), new String[] { "ON", "OFF", "0.5",
			        "0.75", "1", "1.5", "2", "2.5", "3", "3.5", "4" });
		}

		// The percent value is converted to twips before it reaches the handler.
		dbl = Constants.mtextLineSpacingToTwips(dbl);
		mHandler.handleDbl(dbl);

		checkTooManyParameters(originalLine, 1);
	}

	private void parseDec(final String originalLine) throws MTextFormatException {
		// Everything after .DEC is parsed for the definition without resolving variables or similar things
		if (originalLine.length() > ".DEC ".length()) {
			mHandler.handleDec(originalLine.substring(".DEC ".length()));
		} else {
			throw missingParameter(MTextCommand.DEC, originalLine, 1);
		}
	}

	/**
	 * Parses the decimal and thousand separators of a .DEC value.
	 *
	 * @param value Value of .DEC.
	 */
	public static DecimalSeparatorValues parseDecimalSeparator(final String value) {
		int pos = 0;
		final StringBuilder param = new StringBuilder();
		pos = EditSet.extractNextParameter(value, pos, true, param);
		final String decimal = param.toString();
		param.setLength(0);
		pos = EditSet.extractNextParameter(value, pos, true, param);
		final String thousand = param.toString();

		// These defaults are kept when the first parameter is neither COMMA nor POINT, and the
		// second parameter is then ignored.
		char decimalSeparator = ',';
		char thousandSeparator = '.';
		if ("COMMA".equals(decimal)) {
			decimalSeparator = ',';
			// "-" means no thousand separator, stored as '\0', and "APOS" selects an apostrophe.
			// For example, "POINT APOS" gives '.' and '\'', while "POINT" alone gives '.' and ','.
			if ("-".equals(thousand)) {
				thousandSeparator = '\0';
			} else if ("APOS".equals(thousand)) {
				thousandSeparator = '\'';
			} else {
				thousandSeparator = '.';
			}
		} else if ("POINT".equals(decimal)) {
			decimalSeparator = '.';
			if ("-".equals(thousand)) {
				thousandSeparator = '\0';
			} else if ("APOS".equals(thousand)) {
				thousandSeparator = '\'';
			} else {
				thousandSeparator = ',';
			}
		}

		return new DecimalSeparatorValues(decimalSeparator, thousandSeparator);
	}

	private void parseDsc(final String line) throws MTextFormatException {
		mParamParser.reset(MTextCommand.DSC, line, line, ".DSC ".length());

		String paramStr = mParamParser.nextParam(false);

		// Subcommand names are matched case-sensitively. DPY, EXPLAINMODE, KEY, LIB and PROPERTY
		// resolve variables first, while the others read the unresolved line.
		if (paramStr.length() > 0) {
			switch (paramStr.charAt(0)) {
				case 'C':
					if ("CUR".equals(paramStr)) {
						parseDscCur(line);
						return;
					}
					break;

				case 'D':
					if ("DPY".equals(paramStr)) {
						resolveDscParams(line);
						final String dpy = mParamParser.remaining();
						mHandler.handleDscDpy(dpy);
						return;
					}
					break;

				case 'F':
					if ("FORCE".equals(paramStr)) {
						mHandler.handleDscForce();
						return;
					}
					break;

				case 'E':
					// A prefix match is used because the value is part of the same token, as in
					// "EXPLAINMODE=1". The token is read again after resolving variables.
					if (paramStr.startsWith("EXPLAINMODE")) {
						paramStr = resolveDscParams(line);
						// The flag is inverted against the number: "=1" passes false and "=0"
						// passes true. Any other value falls through to the plain description,
						// unless relaxed for a syntax tree while variables remain.
						if ("EXPLAINMODE=1".equals(paramStr)) {
							mHandler.handleDscExplainMode(false);
							return;
						} else if ("EXPLAINMODE=0".equals(paramStr)) {
							mHandler.handleDscExplainMode(true);
							return;
						} else if (isRelaxed(RelaxedModeLevel.SYNTAX_TREE) && hasVariables(paramStr)) {
							// Just use some sensible default
							mHandler.handleDscExplainMode(true);
							return;
						}
					}
					break;

				case 'G':
					if ("GUI".equals(paramStr)) {
						parseDscGui(line);
						return;
					}
					break;

				case 'K':
					if ("KEY".equals(paramStr)) {
						resolveDscParams(line);
						final String key = mParamParser.remaining();
						mHandler.handleDscKey(key);
						return;
					}
					break;

				case 'L':
					if ("LIB".equals(paramStr)) {
						resolveDscParams(line);
						parseDscLib(line);
						return;
					}
					break;

				case 'P':
					if ("PROPERTY".equals(paramStr)) {
						resolveDscParams(line);

						final String key = mParamParser.nextEqDelimitedParam(true, true);
						final String value = mParamParser.remaining();

						mHandler.handleDscProperty(key, value);
						return;
					}
					break;

				case 'S':
					if ("SET".equals(paramStr)) {
						parseDscSet(line);
						return;
					} else if ("STG".equals(paramStr)) {
						parseDscStg(line);
						return;
					}
					break;

				case 'T':
					if ("TEXT".equals(paramStr)) {
						paramStr = mParamParser.nextParam(true);
						if ("BEGIN".equals(paramStr)) {
							mHandler.handleDscText(true);
							return;
						} else if ("END".equals(paramStr)) {
							mHandler.handleDscText(false);
							return;
						} else if ("HINT".equals(paramStr)) {
							final String value = mParamParser.remaining();
							mHandler.handleDscTextHint(value);
							return;
						}
					}
					break;

				case 'V':
					if ("VARDSC".equals(paramStr)) {
						parseDscVarDsc(line);
						return;
					}
					break;
			}
		}

		// Empty or unrecognised subcommands, and EXPLAINMODE values not handled above, end up as a
		// plain description of everything after ".DSC ".
		final String description = (".DSC ".length() < line.length()) ? line.substring(".DSC ".length()) : "";
		mHandler.handleDescription(description);
	}

	private String resolveDscParams(final String line) throws MTextFormatException {
		String resolvedLine = mHandler.resolveVariables(MTextCommand.DSC, line);

		StringBuilder fixed = null;
		int prev = 0;
		for (int i = 0; i < resolvedLine.length(); i++) {
			final char c = resolvedLine.charAt(i);
			// Control characters other than tab are replaced by a single space
			if ((c < 0x20) && (c != '\t')) {
				if (fixed == null) {
					fixed = new StringBuilder();
				}

				// A run of consecutive control characters yields only one space, and control
				// characters at the very start yield none. For example, "a\r\nb" becomes "a b" and
				// "\nab" becomes "ab".
				if (i > prev) {
					fixed.append(resolvedLine, prev, i);
					fixed.append(' ');
				}

				prev = i + 1;
			}
		}

		if (fixed != null) {
			if (prev < resolvedLine.length()) {
				fixed.append(resolvedLine, prev, resolvedLine.length());
			}

			resolvedLine = fixed.toString();
		}

		// The parser is reset onto the resolved text and the subcommand keyword is read again, so
		// callers continue with remaining() right after it.
		mParamParser.reset(MTextCommand.DSC, line, resolvedLine, ".DSC ".length());
		return mParamParser.nextParam(true);
	}

	private void parseDscCur(final String line) throws MTextFormatException {
		// The line holds CUR and one variable, hence the limit of 2.
		final VariableName variable = mParamParser.nextTargetVariable();
		mHandler.handleDscCur(variable);
		checkTooManyParameters(line, 2);
	}

	private void parseDscVarDsc(final String line) throws MTextFormatException {
		final VariableName variable = mParamParser.nextTargetVariable();
		mHandler.handleDscVarDsc(variable, mParamParser.remaining());
	}

	private void parseDscSet(final String line) throws MTextFormatException {
		final VariableName variable = parseNextVariable(MTextCommand.DSC);
		mHandler.handleDscSet(variable, mParamParser.remaining());
	}

	private void parseDscStg(final String line) throws MTextFormatException {
		final VariableName variable = parseNextVariable(MTextCommand.DSC);
		mHandler.handleDscStg(variable, mParamParser.remaining());
	}

	private void parseDscGui(final String originalLine) throws MTextFormatException {
		final String paramStr = mParamParser.nextParam(false);
		// Unknown GUI subcommands are ignored without an error or a description.
		if (paramStr.length() > 0) {
			switch (paramStr.charAt(0)) {
				case 'H':
					if ("HIDE".equals(paramStr)) {
						mHandler.handleDscGuiHide();
						checkTooManyParameters(originalLine, 2);
					}
					break;

				case 'J':
					if ("JEdInf:".equals(paramStr)) {
						parseJediInfo(originalLine);
					}
					break;

				case 'M':
					if ("MODELINFO".equals(paramStr)) {
						parseGuiModelInfo(originalLine);
					}
					break;

				case 'S':
					// Only this keyword is compared ignoring case, yet the switch on the first
					// character still requires an upper-case 'S'.
					if ("StyleInfo".equalsIgnoreCase(paramStr)) {
						parseGuiStyle(originalLine);
					}
					break;

				case 'W':
					if ("WRAP".equals(paramStr)) {
						// WRAP marks the line as deprecated but is still handled.
						mLastSupportLevel = MTextCommandSupportLevel.DEPRECATED;
						final int wrap = mParamParser.nextIntParam(Integer.MIN_VALUE, false);
						mHandler.handleDscGuiWrap(wrap);
						checkTooManyParameters(originalLine, 3);
					}
					break;

				case 'V':
					if ("VARIABLE".equals(paramStr)) {
						parseDscGuiVariable(originalLine);
					}
					break;
			}
		}
	}

    private void parseGuiStyle(final String originalLine) {
        final ArrayList<MTextFormatException> errors = new ArrayList<>();

        int currentPos = mParamParser.getPos();
        String name;
        try {
            name = mParamParser.nextAposParam(true);
        } catch (final MTextFormatException e) {
            errors.add(e);
            name = "";
        }
        // A first token containing '=' is a key=value option rather than a style name, so the
        // parser is rewound to re-read it in the loop below and the style is left without a name.
        if (name.indexOf('=') > -1) {
            errors.add(invalidParameter(MTextCommand.STYLE, originalLine, name, mParamParser.getLastTokenOffset(), ParserTokenType.EXISTING_STYLE_NAME));
            mParamParser.reset(currentPos);
            name = "";
        }

        String displayName = name;
        boolean visible = true;
        // A null Boolean means the option was not given, as distinct from an explicit false.
        Boolean applyFont = null;
        Boolean applyColor = null;
        Boolean inline = null;

        String param;
        // The loop ends when nextEqDelimitedParam returns an empty string. Each failing option is
        // recorded and parsing continues, so one call reports every bad option.
        while ((param = mParamParser.nextEqDelimitedParam(false, true)).length() > 0) {
            try {
                boolean processed = false;
                switch (param.charAt(0)) {
                    case 'D':
                    case 'd':
                        if ("DisplayName".equalsIgnoreCase(param)) {
                            displayName = mParamParser.nextAposParam(true);
                            processed = true;
                        }
                        break;
                    case 'I':
                    case 'i':
                        if ("INLINE".equalsIgnoreCase(param)) {
                            inline = mParamParser.nextBooleanParam(false, true);
                            processed = true;
                        }
                        break;
                    case 'V':
                    case 'v':
                        if ("Visible".equalsIgnoreCase(param)) {
                            visible = mParamParser.nextBooleanParam(false, true);
                            processed = true;
                        }
                        break;
                    case 'a':
                        if ("applyFont".equalsIgnoreCase(param)) {
                            applyFont = mParamParser.nextBooleanParam(false, true);
                            processed = true;
                        } else if ("applyColor".equalsIgnoreCase(param)) {
                            applyColor = mParamParser.nextBooleanParam(false, true);
                            processed = true;
                        }
                        break;
                }
                if (!processed) {
                    errors.add(invalidParameter(MTextCommand.GUI, originalLine, param, mParamParser.getLastTokenOffset(), new String[]{"DisplayName", "Visible", "applyFont", "applyColor", "INLINE"}));
                }
            } catch (final MTextFormatException e) {
                errors.add(e);
            }
        }

        // In SYNTAX_CHECK relaxed mode the collected errors are held back until the handler has
        // received the style, so a partly valid style still reaches the model. Other modes pass
        // the errors to checkExceptions before the handler is called.
        MTextFormatException rethrowException = null;
        if (isRelaxed(RelaxedModeLevel.SYNTAX_CHECK)) {
            rethrowException = buildMultiException(errors);
        } else {
            checkExceptions(errors);
        }

        mHandler.handleDscGuiStyleInfo(name, new StyleDisplayInfo(displayName, applyFont, applyColor, inline), visible);

        if (rethrowException != null) {
            throw rethrowException;
        }
    }

    private void parseGuiVariable(final String line) throws MTextFormatException {
        mParamParser.reset(MTextCommand.GUI, line, line, 5);
        // The first parameter is skipped before the target variable is read. The DSC form below
        // skips two.
        mParamParser.nextParam(true);
        final VariableName varName = mParamParser.nextTargetVariable();
        final String varDescr = mParamParser.remaining();
        mHandler.handleDscGuiVariable(varName, varDescr);
    }

    private void parseDscGuiVariable(final String line) throws MTextFormatException {
        mParamParser.reset(MTextCommand.DSC, line, line, 5);
        mParamParser.nextParam(true);
        mParamParser.nextParam(true);
        final VariableName varName = mParamParser.nextTargetVariable();
        final String varDescr = mParamParser.remaining();
        mHandler.handleDscGuiVariable(varName, varDescr);
    }

    private void parseDscLib(final String line) throws MTextFormatException {
        // No reset is done here, so the caller must have positioned mParamParser at the
        // description.
        final String description = mParamParser.remaining();
        mHandler.handleDscLib(description);
    }

    private void parseDup(final String originalLine) throws MTextFormatException {
        final String line = mHandler.resolveVariables(MTextCommand.DUP, originalLine);
        mParamParser.reset(MTextCommand.DUP, originalLine, line, 5);

        final String label = mParamParser.remaining();

        mHandler.handleDup(label);
    }

    private void parseEck(final String line) throws MTextFormatException {
        mParamParser.reset(MTextCommand.ECK, line);

        // The handler runs before the parameter count is checked, so extra parameters are reported
        // only after the command has been handled.
        mHandler.handleEck();
        checkTooManyParameters(line, 0);
    }

    private void parseEls(final String line) throws MTextFormatException {
        mParamParser.reset(MTextCommand.ELS, line);

        mHandler.handleEls();
        checkTooManyParameters(line, 0);
    }

    private void parseEnd(final String line) throws MTextFormatException {
        mParamParser.reset(MTextCommand.END, line);

        mHandler.handleEnd();
        checkTooManyParameters(line, 0);
    }

    private void parseEoj(final String originalLine) throws MTextFormatException {
        final String line = mHandler.resolveVariables(MTextCommand.EOJ, originalLine);
        mParamParser.reset(MTextCommand.EOJ, originalLine, line, 5);

        final String param = mParamParser.nextParam(false);
        if (param.length() == 0) {
            mHandler.handleEoj();
            return;
        }

        // Matching is case-sensitive. The digits encode two flags: "1" is (false,false), "2"
        // (true,false), "3" (false,true) and "4" (true,true). An absent parameter calls the plain
        // handleEoj().
        switch (param.charAt(0)) {
            case 'E':
                if ("EXPRINT".equals(param)) {
                    mHandler.handleEojPrint(false);
                    checkTooManyParameters(originalLine, 1);
                    return;
                } else if ("ERRPRINT".equals(param)) {
                    mHandler.handleEojPrint(true);
                    checkTooManyParameters(originalLine, 1);
                    return;
                }
                break;
            case 'A':
                if ("ALL".equals(param)) {
                    mHandler.handleEojAll();
                    checkTooManyParameters(originalLine, 1);
                    return;
                }
                break;
            case '1':
                if ("1".equals(param)) {
                    mHandler.handleEoj(false, false);
                    checkTooManyParameters(originalLine, 1);
                    return;
                }
                break;
            case '2':
                if ("2".equals(param)) {
                    mHandler.handleEoj(true, false);
                    checkTooManyParameters(originalLine, 1);
                    return;
                }
                break;
            case '3':
                if ("3".equals(param)) {
                    mHandler.handleEoj(false, true);
                    checkTooManyParameters(originalLine, 1);
                    return;
                }
                break;
            case '4':
                if ("4".equals(param)) {
                    mHandler.handleEoj(true, true);
                    checkTooManyParameters(originalLine, 1);
                    return;
                }
                break;
            case 'X':
                if ("XPL".equals(param)) {
                    mHandler.handleEojExplain();
                    checkTooManyParameters(originalLine, 1);
                    return;
                }
                break;
        }
        throw invalidParameter(MTextCommand.EOJ, line, param, mParamParser.getLastTokenOffset(), new String[]{"ALL", "ERRPRINT", "XPL", "1", "2", "3", "4"});
    }

    private void parseEst(final String originalLine) throws MTextFormatException {
        final String line = mHandler.resolveVariables(MTextCommand.EST, originalLine);
        mParamParser.reset(MTextCommand.EST, originalLine, line, 5);

        // Integer.MIN_VALUE marks an absent value. Only positive indents are converted to twips,
        // so zero, negative and absent values pass through unchanged.
        int leftIndent = mParamParser.nextIntParam(Integer.MIN_VALUE, false);
        if (leftIndent > 0) {
            leftIndent = Constants.mtextToTwipsX(leftIndent, true);
        }

        mHandler.handleEst(leftIndent);
        checkTooManyParameters(originalLine, 1);
    }

    private void parseEtx(final String line) throws MTextFormatException {
        mParamParser.reset(MTextCommand.ETX, line);

        mHandler.handleEtx();
        checkTooManyParameters(line, 0);
    }

    private void parseFon(final String originalLine) throws MTextFormatException {
        final String line = mHandler.resolveVariables(MTextCommand.FON, originalLine);
        mParamParser.reset(MTextCommand.FON, originalLine, line, 5);

        String mtextName = mParamParser.nextAposParam(true);
        double pointSize = mParamParser.nextNumericParam(Integer.MIN_VALUE, true);
        // The "_HLF" suffix is matched case-insensitively. It adds half a point and is removed
        // from the name, e.g. "ARIAL_HLF" with 10 gives "ARIAL" at 10.5.
        if (mtextName.toUpperCase().endsWith("_HLF")) {
            pointSize += 0.5;
            mtextName = mtextName.substring(0, mtextName.length() - "_HLF".length());
        }
        final String onOff = mParamParser.nextParam(false);
        FontCommandOption fixedPitch = null;
        // ON and OFF ignore case, INLINE is case-sensitive, and an empty value leaves fixedPitch
        // null.
        if ("ON".equalsIgnoreCase(onOff)) {
            fixedPitch = FontCommandOption.ON;
        } else if ("OFF".equalsIgnoreCase(onOff)) {
            fixedPitch = FontCommandOption.OFF;
        } else if ("INLINE".equals(onOff)) {
            fixedPitch = FontCommandOption.INLINE;
        } else if (!"".equals(onOff)) {
            throw invalidParameter(MTextCommand.FON, line, onOff, mParamParser.getLastTokenOffset(), new String[]{"ON", "OFF"});
        }

        int fill = mParamParser.nextIntParam(Integer.MIN_VALUE, false);
        int dbl = mParamParser.nextIntParam(Integer.MIN_VALUE, false);
        // Only a positive spacing is converted. Integer.MIN_VALUE stays as the marker for an
        // absent value.
        if (dbl > 0) {
            dbl = Constants.mtextLineSpacingToTwips(dbl);
        }
        final String fontNrName = mParamParser.nextParam(false);
        int fontNr = Integer.MIN_VALUE;

        final int len = fontNrName.length();
        if (len > 0) {
            // The font number must be exactly "F" plus one digit, e.g. "F3" gives 3. When it is
            // absent, fontNr stays Integer.MIN_VALUE.
            if ((len == 2) && (fontNrName.charAt(0) == 'F')) {
                final char cfont = fontNrName.charAt(1);
                if ((cfont >= '0') && (cfont <= '9')) {
                    fontNr = cfont - '0';
                } else {
                    throw invalidParameter(MTextCommand.FON, originalLine, fontNrName, mParamParser.getLastTokenOffset(), ParserToken.createRangeValue("F0", "F1"));
                }
            } else {
                throw invalidParameter(MTextCommand.FON, originalLine, fontNrName, mParamParser.getLastTokenOffset(), ParserToken.createRangeValue("F0", "F1"));
            }
        }
        mHandler.handleFon(mtextName, pointSize, fixedPitch, fill, dbl, fontNr);
        checkTooManyParameters(originalLine, 6);
    }

    private void parseFrm(final String line) throws MTextFormatException {
        mParamParser.reset(MTextCommand.FRM, line, line, 5);

        final String paramStr = mParamParser.nextParam(false);
        // The token is dispatched on its fourth character, then matched exactly. Unrecognised
        // markers are ignored without an error, and no parameter count is checked.
        if ((paramStr.length() >= 4) && (paramStr.startsWith("$$$"))) {
            switch (paramStr.charAt(3)) {
                case 'B':
                    if ("$$$BEG$$$".equals(paramStr)) {
                        mHandler.handleFrmModel(true);
                    }
                    break;
                case 'E':
                    if ("$$$END$$$".equals(paramStr)) {
                        mHandler.handleFrmModel(false);
                    }
                    break;
                case 'O':
                    if ("$$$OUT$$$".equals(paramStr)) {
                        mHandler.handleFrmOut();
                    }
                    break;
                case '.':
                    if ("$$$.NGT".equals(paramStr)) {
                        mHandler.handleFrmNgt();
                    }
                    break;
                case 'A':
                    if ("$$$ATT$$$".equals(paramStr)) {
                        final String param2 = mParamParser.nextParam(true);
                        final int paramLength = param2.length();
                        if (paramLength > 0) {
                            boolean moreParams;
                            String variableValue;

                            // The first character of the value token is always dropped. A trailing
                            // ';' signals more parameters and is stripped, e.g. "Xabc;" gives
                            // "abc" with moreParams true. A one-character token gives an empty
                            // value.
                            if (paramLength == 1) {
                                variableValue = "";
                                moreParams = false;
                            } else {
                                moreParams = (param2.charAt(paramLength - 1) == ';');
                                variableValue = (moreParams ? param2.substring(1, paramLength - 1) : param2.substring(1));
                            }
                            mHandler.handleFrmAtt(variableValue, moreParams);
                        }
                    }
                    break;
                case 'I':
                    if ("$$$INT$$$".equals(paramStr)) {
                        String param2 = mParamParser.nextParam(true);
                        boolean hasParams = false;

                        final int len = param2.length();
                        // A trailing ';' marks that parameters follow and is removed, e.g. "NAME;"
                        // gives "NAME" with hasParams true.
                        if ((len > 0) && (param2.charAt(len - 1) == ';')) {
                            hasParams = true;
                            param2 = param2.substring(0, len - 1);
                        }
                        mHandler.handleFrmInt(param2, hasParams);
                    }
                    break;
            }
        }
    }

    private void parseFwd(final String line) throws MTextFormatException {
        mParamParser.reset(MTextCommand.FWD, line, line, 5);

        // "ON" is case-sensitive. Any other first token is re-read from the start as the target
        // variable.
        final String paramStr = mParamParser.nextParam(true);
        if ("ON".equals(paramStr)) {
            mHandler.handleFwdOn();
        } else {
            mParamParser.reset(MTextCommand.FWD, line, line, 5);
            final VariableName targetVar = mParamParser.nextTargetVariable();
            mHandler.handleFwdVariable(targetVar);
        }
        checkTooManyParameters(line, 1);
    }

    private void parseGet(final String line) throws MTextFormatException {
        mParamParser.reset(MTextCommand.GET, line);

        mHandler.handleGet();
        checkTooManyParameters(line, 0);
    }

    private void parseGot(final String originalLine) throws MTextFormatException {
        final String line = mHandler.resolveVariables(MTextCommand.GOT, originalLine);
        mParamParser.reset(MTextCommand.GOT, originalLine, line, 5);

        final String label = mParamParser.nextParam(true);

        mHandler.handleGot(label);
        checkTooManyParameters(originalLine, 1);
    }

    private void parseGrf(final String originalLine) throws MTextFormatException {
        final String line = mHandler.resolveVariables(MTextCommand.GRF, originalLine);
        mParamParser.reset(MTextCommand.GRF, originalLine, line, 5);

        parseGrfCommand(originalLine);
    }

    private void parseGrfCommand(final String originalLine) throws MTextFormatException {
        final String commandString = mParamParser.nextAposParam(true);
        final MGrafCommand command = MGrafCommand.decodeCommand(commandString);
        String remainingParams = mParamParser.remaining();

        switch (command.getIdent()) {
            case 11: {
                final ParseGrfPropertiesResult props = parseGrfProperties(commandString, remainingParams);
                // The handler receives the properties even when an error was recorded, and the
                // error is thrown afterwards.
                mHandler.handleGrfMgraf(props.getProperties());
                if (props.getError() != null) {
                    throw props.getError();
                }
                break;
            }
            case 12: {
                // The id is taken off the front of the parameters, and only the rest is parsed as
                // properties.
                final ParseIdResult res = parseId(remainingParams);
                remainingParams = res.mRemainingParams;

                final ParseGrfPropertiesResult bitmapProps = parseGrfProperties(commandString, remainingParams);
                mHandler.handleGrfFile(commandString, bitmapProps.getProperties(), res.mId);
                if (bitmapProps.getError() != null) {
                    throw bitmapProps.getError();
                }
                break;
            }
            default:
                // Ident 10 is still handled as usual but marks the command's support level as
                // DEPRECATED.
                if (command.getIdent() == 10) {
                    mLastSupportLevel = MTextCommandSupportLevel.DEPRECATED;
                }
                mHandler.handleGrf(command, remainingParams, originalLine, mParamParser);
                break;
        }
    }

    private void parseGuiModelInfo(final String line) throws MTextFormatException
    {
        // This reads from wherever mParamParser currently stands, because there is no reset here.
        // Tokens are space separated, and malformed or unknown ones are logged and skipped, never
        // thrown.
        final StringTokenizer tok = new StringTokenizer(mParamParser.remaining(), " ");
        while (tok.hasMoreTokens()) {
            final String paramStr = tok.nextToken();
            boolean parsedOk = false;
            if (paramStr.toUpperCase().startsWith("COLOR")) {
                final int idx = paramStr.indexOf('=');
                if ((idx > -1) && (idx + 1 < paramStr.length())) {
                    Color color = null;
                    final String value = paramStr.substring(idx + 1);
                    if (value.toUpperCase().startsWith("RGB(")) {
                        final int p1 = value.indexOf('(');
                        final int p2 = value.indexOf(')');
                        // "COLOR=RGB(255,0,0)" is parsed as "Color(255,0,0,0)". If parsing fails,
                        // color stays null and the token is logged as invalid.
                        if ((p1 > -1) && (p1 + 1 < paramStr.length()) && (p2 > -1)) {
                            try {
                                color = Color.parse("Color(" + value.substring(p1 + 1, p2) + ",0)");
                                parsedOk = true;
                            } catch (final IllegalArgumentException e) {
                                // ignored
                            }
                        }
                    } else // must be a predefined name
                    {
                        color = Color.colorByName(value);
                        if (color == null) {
                            Debug.message("Invalid parameter of .DSC GUI MODELINFO: Unknown color name " + value + ". Ignored.", 3);
                        } else {
                            parsedOk = true;
                        }
                    }
                    if (color != null) {
                        mHandler.handleDscGuiModelInfoColor(color);
                    }
                }
            } else if (paramStr.toUpperCase().startsWith("ICON")) {
                final int idx = paramStr.indexOf('=');
                if ((idx > -1) && (idx + 1 < paramStr.length())) {
                    final String iconName = paramStr.substring(idx + 1);
                    mHandler.handleDscGuiModelInfoIcon(iconName);
                    parsedOk = true;
                }
            } else if (paramStr.toUpperCase().startsWith("SHORTCUT")) {
                final int idx = paramStr.indexOf('=');
                if ((idx > -1) && (idx + 1 < paramStr.length())) {
                    String shortcutStr = paramStr.substring(idx + 1);
                    // Enclosing parentheses are optional and stripped, e.g. "SHORTCUT=(abc)" gives
                    // "abc".
                    if ((shortcutStr.startsWith("(")) && (shortcutStr.endsWith(")"))) {
                        shortcutStr = shortcutStr.substring(1, shortcutStr.length() - 1);
                    }
                    mHandler.handleDscGuiModelInfoShortcut(shortcutStr);
                    parsedOk = true;
                }
            }
            if (!parsedOk) {
                Debug.message("Invalid parameter of .DSC GUI MODELINFO: " + paramStr + ". Ignored.", 3);
            }
        }
    }

    private void parseHyp(final String originalLine) throws MTextFormatException {
        final String line = mHandler.resolveVariables(MTextCommand.HYP, originalLine);
        mParamParser.reset(MTextCommand.HYP, originalLine, line, 5);

        final String lng = mParamParser.nextParam(true);
        // The language code must already be upper case: "DE" passes, "de" is rejected. Characters
        // without case, such as digits, pass.
        if (!lng.toUpperCase().equals(lng)) {
            throw invalidParameter(MTextCommand.HYP, originalLine, lng, mParamParser.getLastTokenOffset(), ParserTokenType.LANGUAGE);
        }

        mHandler.handleHyp(lng);
        checkTooManyParameters(originalLine, 1);
    }

    private void parseChk(final String originalLine) throws MTextFormatException {
        mParamParser.reset(MTextCommand.CHK, originalLine, originalLine, 5);

        VariableName variable = mParamParser.nextTargetVariable();
        int start = mParamParser.getPos();
        final String line = mParamParser.remaining();
        // The remainder is re-parsed from offset 0, so token offsets become relative to it. Adding
        // start to an offset maps an error position back into originalLine.
        mParamParser.reset(MTextCommand.CHK, originalLine, line, 0);

        if (!mParamParser.hasMore()) {
            throw mParamParser.missingParameter();
        }

        while (mParamParser.hasMore()) {
            final String param = mParamParser.nextParam(false);
            if (param.length() > 0) {
                final char c = param.charAt(0);
                // A token starting with a digit is a maximum length, e.g. "20" calls
                // handleChkLength(variable, 20). A token like "2x" fails Integer.parseInt and is
                // reported as an invalid number.
                if ((c >= '0') && (c <= '9')) { // maxLen?
                    try {
                        final int maxLen = Integer.parseInt(param);
                        mHandler.handleChkLength(variable, maxLen);
                        continue;
                    } catch (final NumberFormatException e) {
                        throw invalidNumericParameter(MTextCommand.CHK, originalLine, param.toString(), start + mParamParser.getLastTokenOffset());
                    }
                }
            }

            // Every other token must be a single letter. Letters are case-insensitive, and an
            // empty token is rejected here too.
            if (param.length() != 1) {
                throw invalidParameter(MTextCommand.CHK, originalLine, param.toString(), start + mParamParser.getLastTokenOffset(), new String[]{"A", "D", "E", "M", "N", "P", "T", "V"});
            }

            switch (param.charAt(0)) {
                case 'A':
                case 'a':
                    mHandler.handleChk(variable, ModelErrorType.ARITHMETIC_ERROR);
                    break;
                case 'N':
                case 'n':
                    mHandler.handleChk(variable, ModelErrorType.NUMERIC_ERROR);
                    break;
                case 'D':
                case 'd':
                    mHandler.handleChk(variable, ModelErrorType.DATE_ERROR);
                    break;
                case 'E':
                case 'e':
                    mHandler.handleChk(variable, ModelErrorType.EURODATE_ERROR);
                    break;
                case 'T':
                case 't':
                    mHandler.handleChk(variable, ModelErrorType.TIME_ERROR);
                    break;
                case 'M':
                case 'm':
                    mHandler.handleChk(variable, ModelErrorType.MANDATORY_ERROR);
                    break;
                case 'P':
                case 'p':
                    mHandler.handleChk(variable, ModelErrorType.PRINTER_NAME_ERROR);
                    break;
                case 'F':
                case 'f': { // Formatparts
                    char c = mParamParser.nextChar();
                    boolean finish = false;

                    String format;
                    // A quoted format is read and parsing goes on with further flags. An unquoted
                    // format takes the rest of the line and ends the command.
                    if ((c == '\'') || (c == '"')) {
                        format = mParamParser.nextAposParam(false);
                    } else {
                        format = mParamParser.remaining().trim();
                        finish = true;
                    }
                    if (format.length() == 0) {
                        throw missingParameter(MTextCommand.CHK, originalLine, 3);
                    }
                    mHandler.handleChkDateFormat(variable, format);
                    if (finish) {
                        return;
                    }
                }
                break;
                case 'V':
                case 'v': {
                    final String params = mParamParser.remaining().trim();
                    if (params.length() == 0) {
                        throw missingParameter(MTextCommand.CHK, originalLine, 3);
                    }
                    // The values take the rest of the line and are split on commas without
                    // trimming, e.g. "a, b" gives "a" and " b".
                    final String[] paramList = params.split(",");
                    mHandler.handleChkValues(variable, paramList);
                    return;
                }
                default:
                    throw invalidParameter(MTextCommand.CHK, originalLine, param.toString(), start + mParamParser.getLastTokenOffset(), new String[]{"A", "D", "E", "M", "N", "P", "T", "V"});
            }

            // A '*' after a flag starts a new target variable, and the flags that follow apply to
            // it.
            final char c = mParamParser.nextChar();
            if (c == '*') {
                variable = mParamParser.nextTargetVariable();
            }
        }
    }
	
	/*
	 * The IMG command does unrelated things depending on the following parameter, so here we
	 * have to decide which kind of command we have to handle.
	 */
	private void parseImg(String line) throws MTextFormatException {
		mParamParser.reset(MTextCommand.IMG, line, line, 5);
		String paramStr = mParamParser.nextParam(true);
		
		// if there is an equal sign for the parameter, cut it here
		if (paramStr.contains("=")) {
			// Only the key before the first equal sign selects the command, e.g. FONT=x dispatches
			// as FONT.
			paramStr = paramStr.split("=")[0];
		}
		
		char c = paramStr.charAt(0);
		// The switch compares the exact first character, so a keyword is only recognised when it
		// starts with an upper-case letter; the rest of the word is then compared ignoring case.
		switch (c) {
		// first check numeric and the first character of all parameters that may be start symbols
		case '0': case '1': case '2': case '3': case '4': case '5': case '6': case '7': case '8': case '9':
			parseImgLabel(line);
			return;
			
		case '$':
		case '*':
			parseImgEdit(line);
			return;

		case 'B':
			if ("BEVEL".equalsIgnoreCase(paramStr)) {
				parseImgBevel(line);
				return;
			}
			if ("BACKGROUND".equalsIgnoreCase(paramStr)) {
				parseImgBackground(line);
				return;
			}
			break;
		case 'C':
			if ("CHECKBOX".equalsIgnoreCase(paramStr)) {
				parseImgCheckbox(line);
				return;
			}
			if ("COMBOITEM".equalsIgnoreCase(paramStr)) {
				parseImgComboitem(line);
				return;
			}
			if ("COMBOBOX".equalsIgnoreCase(paramStr)) {
				parseImgCombobox(true, line);
				return;
			}
			if ("COMBODDL".equalsIgnoreCase(paramStr)) {
				parseImgCombobox(false, line);
				return;
			}
			if ("CUR".equalsIgnoreCase(paramStr)) {
				parseImgCur(line);
				return;
			}
			break;
		case 'D':
			if ("DATE".equalsIgnoreCase(paramStr)) {
				parseImgDate(line);
				return;
			}
			if ("DEFAULTORDER".equalsIgnoreCase(paramStr)) {
				parseImgDefaultOrder(line);
				return;
			}
			break;
		case 'F':
			if ("FONT".equalsIgnoreCase(paramStr)) {
				parseImgFont(line);
				return;
			}
			break;
		case 'I':
			if ("IMAGE".equalsIgnoreCase(paramStr)) {
				parseImgImage(line);
				return;
			}
			break;
		case 'L':
			if ("LISTBOX".equalsIgnoreCase(paramStr)) {
				parseImgListbox(line);
				return;
			}
			if ("LISTITEM".equalsIgnoreCase(paramStr)) {
				parseImgListitem(line);
				return;
			}
			if ("LISTEND".equalsIgnoreCase(paramStr)) {
				parseImgListend(line);
				return;
			}
			break;
		case 'M':
			// MSG and MESSAGE are accepted as the same command.
			if ("MSG".equalsIgnoreCase(paramStr)) {
				parseImgMessage(line);
				return;
			}
			if ("MESSAGE".equalsIgnoreCase(paramStr)) {
				parseImgMessage(line);
				return;
			}
			if ("MLE".equalsIgnoreCase(paramStr)) {
				parseImgMle(line);
				return;
			}
			break;
		case 'P':
			if ("PUSHBUTTON".equalsIgnoreCase(paramStr)) {
				parseImgPushbutton(line);
				return;
			}
			if ("PGM".equalsIgnoreCase(paramStr)) {
				parsePgm(MTextCommand.IMG, line);
				return;
			}
			if ("ProcessCancel".equalsIgnoreCase(paramStr)) {
				parseImgProcessCancel(line);
				return;
			}
			break;
		case 'R':
			if ("RADIOGROUP".equalsIgnoreCase(paramStr)) {
				parseImgRadiogroup(line);
				return;
			}
			if ("RADIOBUTTON".equalsIgnoreCase(paramStr)) {
				parseImgRadioButton(line);
				return;
			}
			if ("RADIOEND".equalsIgnoreCase(paramStr)) {
				parseImgRadioend(line);
				return;
			}
			break;
		}
		// Reached for letters without a case and for unknown keywords under a known first letter.
		throw invalidParameter(MTextCommand.IMG, line, paramStr, mParamParser.getLastTokenOffset(), ParserToken.create(ParserTokenType.KEYWORD_OR_INTEGER_OR_VARIABLE, new String[] { 
			"BEVEL", "BACKGROUND", "CHECKBOX", "COMBOITEM", "COMBOBOX", "COMBODDL", "CUR", 
			"DATE", "DEFAULTORDER", "FONT", "FOCUSCONTROL", "IMAGE", "LISTBOX", "LISTITEM",
			"LISTEND", "MSG", "MESSAGE", "MLE", "PUSHBUTTON", "PGM", "RADIOGROUP", "RADIOBUTTON",
			"RADIOEND"
		}));
	}
	
	private void parseImgBackground(String line) throws MTextFormatException {
		// The character is only inspected here; the quoted file name itself is read by
		// nextAposParam below.
		char c = mParamParser.nextChar(); // an apostrophe or quote starts a file name, anything else must be the color setting
		if (c != '\'' && c != '"') {
			String colorParam = mParamParser.remaining();
			// The prefix COLOR= is compared case-sensitively.
			if (!colorParam.startsWith("COLOR=")) {
				throw invalidParameter(MTextCommand.IMG, line, colorParam, mParamParser.getLastTokenOffset(), ParserTokenType.IMG_BACKGROUND_TYPE);
			}
			Color color = decodeColor(line, colorParam);
			if (color == null) {
				throw invalidParameter(MTextCommand.IMG, line, colorParam, mParamParser.getLastTokenOffset(), ParserTokenType.IMG_COLOR);
			}
			mHandler.handleImgBackground(color);
		}
		else {
			String filename = mParamParser.nextAposParam(true);
			ImagePosition imagePosition = ImagePosition.CENTERED;
			String position = mParamParser.nextParam(false);
			// The position is optional and defaults to CENTERED; only the exact upper-case names
			// are accepted.
			if (position.length() > 0) {
				if ("STRETCHED".equals(position)) {
					imagePosition = ImagePosition.STRETCHED;
				} else if ("TILED".equals(position)) {
					imagePosition = ImagePosition.TILED;
				} else if ("CENTERED".equals(position)) {
					imagePosition = ImagePosition.CENTERED;
				} else {
					throw invalidParameter(MTextCommand.IMG, line, position, mParamParser.getLastTokenOffset(), new String[] { "STRETCHED", "TILED", "CENTERED" });
				}
			}
			mHandler.handleImgBackground(filename, imagePosition);
		}
	}

	private void parseImgBevel(String line) throws MTextFormatException {
		// Line, column, width and height are all required and must come in this order.
		DialogUnitValue lin = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.RowsOffset);
		DialogUnitValue col = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.ColsOffset);
		DialogUnitValue width = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.ColsWidth);
		DialogUnitValue height = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.RowsWidth);
		boolean lowered = false;
		String fieldType = null;
		// Options may repeat; the last of LOWERED and RAISED wins, and the bevel is raised when
		// neither is given.
		while (mParamParser.hasMore()) {
			String option;
			option = mParamParser.nextEqDelimitedParam(false, false);
			if (option.length() > 0) {
				if ("LOWERED".equals(option)) {
					lowered = true;
				} else if ("RAISED".equals(option)) {
					lowered = false;
				} else if ("fieldType".equalsIgnoreCase(option)) {
					mParamParser.checkPassedEqualSign(option);
					fieldType = mParamParser.nextAposParam(true);
				} else {
					throw invalidParameter(MTextCommand.IMG, line, option, mParamParser.getLastTokenOffset(), new String[] { "LOWERED", "RAISED", "fieldType" });
				}
			}
		}
		mHandler.handleImgBevel(lin, col, width, height, lowered, fieldType);
	}
	
	/**
	 * The editable parameter is true for an editable combobox (COMBOBOX) and false for a drop down list (COMBODDL).
	 */
	private void parseImgCombobox(boolean editable, String line) throws MTextFormatException {
		VariableName var = parseNextVariable(MTextCommand.IMG);
		DialogUnitValue lin = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.RowsOffset);
		DialogUnitValue col = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.ColsOffset);
		DialogUnitValue width = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.ColsWidth);
		int dropCount = mParamParser.nextIntParam(Integer.MIN_VALUE, true);
		
		String dataSource = null;
		char c = mParamParser.nextChar();
		// Only an apostrophe starts the data source; any other character leaves it null and goes
		// on with the options.
		if (c == '\'') {
			dataSource = mParamParser.nextAposParam(true);
		}
		
		boolean sorted = false;
		// Default maximum length when no MAXLENGTH option is given.
		int maxLength = 50;
		String fieldType = null;
		VariableName valueNode = null;
		VariableName displayTextNode = null;
		String bookmark = null;
		
		while (mParamParser.hasMore()) {
			String nextParam = mParamParser.nextEqDelimitedParam(false, false);
			if (nextParam.equals("SORTED")) {
				sorted = true;
			} else if ("MAXLENGTH".equals(nextParam)) {
				maxLength = mParamParser.nextIntParam(maxLength, true);
			} else if ("BOOKMARK".equalsIgnoreCase(nextParam)) {
				mParamParser.checkPassedEqualSign(nextParam);		
				bookmark = mParamParser.nextAposParam(true);
			} else if ("fieldType".equalsIgnoreCase(nextParam)) {
				mParamParser.checkPassedEqualSign(nextParam);
				fieldType = mParamParser.nextAposParam(true);
			} else if ("DataModelItems".equalsIgnoreCase(nextParam)) {
				mParamParser.checkPassedEqualSign(nextParam);
				// DataModelItems takes the form (value) or (value, displayText); the comma between
				// the two names is optional.
				if (mParamParser.nextChar() != '(') {
					throw invalidParameter(MTextCommand.IMG, line, nextParam, mParamParser.getPos(), "(");
				}
				mParamParser.skip();
				valueNode = parseProviderName(MTextCommand.IMG);
				if (mParamParser.nextChar() != ')') {
					if (mParamParser.nextChar() == ',') {
						mParamParser.skip();
					}
					displayTextNode = parseProviderName(MTextCommand.IMG);
				}
				if (mParamParser.nextChar() != ')') {
					throw invalidParameter(MTextCommand.IMG, line, nextParam, mParamParser.getPos(), ")");
				}
				mParamParser.skip();
			} else {
				throw invalidParameter(MTextCommand.IMG, line, nextParam, mParamParser.getLastTokenOffset(), new String[] { "SORTED", "MAXLENGTH", "fieldType" });
			}
		}
		
		mHandler.handleImgCombobox(var, lin, col, width, dropCount, dataSource, sorted, editable, maxLength, fieldType, valueNode, displayTextNode, bookmark);
	}
	
	private void parseImgComboitem(String line) throws MTextFormatException {
		String item = mParamParser.nextAposParam(true);
		// The display text is optional.
		String displayText = mParamParser.nextAposParam(false);
		mHandler.handleImgComboitem(item, displayText);
	}

	private void parseImgCur(String line) throws MTextFormatException {
		VariableName var = parseNextVariable(MTextCommand.IMG);
		mHandler.handleImgCur(var);
	}

	private void parseImgDate(String line) throws MTextFormatException {
		VariableName var = parseNextVariable(MTextCommand.IMG);
		DialogUnitValue lin = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.RowsOffset);
		DialogUnitValue col = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.ColsOffset);
		String attr = mParamParser.nextParam(true);
		DialogUnitValue len = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.ColsWidth);
		String dateFormat = "";

		String fieldType = null;
		String bookmark = null;

		while (mParamParser.hasMore()) {
			// A quoted date format is taken at any position and replaces an earlier one; an
			// unquoted unknown token becomes the format only while none is set, and a second one
			// is rejected.
			if (mParamParser.nextChar() == '\'') {
				dateFormat = mParamParser.nextAposParam(false);
				continue;
			}
			String next = mParamParser.nextEqDelimitedParam(false, false);
			if ("fieldType".equalsIgnoreCase(next)) {
				mParamParser.checkPassedEqualSign(next);
				fieldType = mParamParser.nextAposParam(true);
			} else if ("BOOKMARK".equalsIgnoreCase(next)) {
				mParamParser.checkPassedEqualSign(next);
				bookmark = mParamParser.nextAposParam(true);
			} else if (dateFormat.length() == 0) {
				dateFormat = next;
			} else {
				throw invalidParameter(MTextCommand.IMG, line, next, mParamParser.getLastTokenOffset(), "fieldType");
			}
		}

		// A legacy width shorter than the date format is widened to the format length, e.g. a
		// width of 6 with format DD.MM.YYYY becomes 10 columns.
		if (len.isLegacyValue() && len.getColumns() < dateFormat.length()) {
			len = new DialogUnitValue(dateFormat.length(), DialogUnitValue.DialogUnit.ColsWidth);
		}

		mHandler.handleImgDate(var, lin, col, parseAttributes(attr), len, dateFormat,
				fieldType, bookmark);
	}

	private void parseImgDefaultOrder(String line) throws MTextFormatException {
		String param = mParamParser.nextParam(true);
		boolean defaultOrder;
		if ("TRUE".equals(param)) {
			defaultOrder = true;
		} else if ("FALSE".equals(param)) {
			defaultOrder = false;
		} else {
			throw invalidParameter(MTextCommand.IMG, line, param, mParamParser.getLastTokenOffset(), new String[] { "TRUE", "FALSE" });
		}
		mHandler.handleImgDefaultOrder(defaultOrder);
	}
	
	// maps each attribute letter to its bit flag, unknown letters are ignored
	private ImgEditFieldAttributes parseAttributes(String attributes) {
		// Letters set bits by OR, so repeats have no further effect; P and S share bit 1, e.g. PN
		// gives 5, and an empty string gives 0.
		int value = 0;
		for (int i = 0; i < attributes.length(); i++) {
			char c = attributes.charAt(i);
			switch (c) {
			case 'P': case 'S': case 'p': case 's':
				value |= 1;
				break;
			case 'D': case 'd':
				value |= 2;
				break;
			case 'N': case 'n':
				value |= 4;
				break;
			case 'M': case 'm':
				value |= 8;
				break;
			case 'C': case 'c':
				value |= 0x10;
				break;
			case 'O': case 'o':
				value |= 0x20;
				break;
			}
		}
		return new ImgEditFieldAttributes(value);
	}
	
	private void parseImgEdit(String line) throws MTextFormatException {
		// The dispatch in parseImg already consumed the variable token, so the parser is reset to
		// the same start position and the variable is read again as the first field parameter.
		mParamParser.reset(MTextCommand.IMG, line, line, 5);
		VariableName var = parseNextVariable(MTextCommand.IMG);
		DialogUnitValue lin = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.RowsOffset);
		DialogUnitValue col = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.ColsOffset);
		String attr = mParamParser.nextParam(true);
		DialogUnitValue width = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.ColsWidth);
		char c = mParamParser.nextChar();
		// An extra integer after the width is consumed and discarded so it is not read as an
		// option by the loop below.
		if (c >= '0' && c <= '9') { // if there is a further integer parameter, ignore it
			mParamParser.nextIntParam(Integer.MIN_VALUE, false);
		}
		// The maximum length defaults to the width only when the width is given in columns,
		// otherwise to 0; a MAXLENGTH option overrides it.
		int maxLength = DialogUnitValue.DialogUnit.ColsWidth.equals(width.getUnit()) ? width.getValue() : 0;
		
		String fieldType = null;
		String bookmark = null;
		
		while (mParamParser.hasMore()) {
			String option = mParamParser.nextEqDelimitedParam(false, false);
			if (option.length() > 0) {
				if ("MAXLENGTH".equals(option)) {
					mParamParser.checkPassedEqualSign(option);
					maxLength = mParamParser.nextIntParam(maxLength, false);
				} else if ("BOOKMARK".equalsIgnoreCase(option)) {
					mParamParser.checkPassedEqualSign(option);		
					bookmark = mParamParser.nextAposParam(true);
				} else if ("fieldType".equalsIgnoreCase(option)) {
					mParamParser.checkPassedEqualSign(option);
					fieldType = mParamParser.nextAposParam(true);
				} else {
					throw invalidParameter(MTextCommand.IMG, line, option, mParamParser.getLastTokenOffset(), new String[] { "MAXLENGTH", "fieldType" });
				}
			}
		}
		
		mHandler.handleImgEdit(var, lin, col, parseAttributes(attr),  width, fieldType, maxLength, bookmark);
	}

	private void parseImgFont(String line) throws MTextFormatException {
		String fontId = mParamParser.nextParam(true); // get start token until next space
		if (!fontId.startsWith("F")) {
			throw invalidParameter(MTextCommand.IMG, line, fontId, mParamParser.getLastTokenOffset(), ParserTokenType.FONT_NUMBER);
		}
		final int fontNr;
		try {
			// The font number follows the F directly, e.g. F12 gives 12; a bare F or a non-numeric
			// suffix is reported as an invalid number.
			fontNr = Integer.parseInt(fontId.substring(1));
		}
		catch (NumberFormatException e) {
			throw invalidNumericParameter(MTextCommand.IMG, line, fontId, mParamParser.getLastTokenOffset());
		}
		
		String fontFace = null;
		int size = 0, attrs = 0;
		Color color = null;
		
		while (mParamParser.hasMore()) {
			// Empty tokens are skipped so that separators alone do not end up as a font face.
			String attrParam = mParamParser.nextAposParam(false);
			if (attrParam.length() == 0) {
				continue;
			}
			
			if (attrParam.startsWith("STYLE=")) {
				String attrVal = attrParam.substring("STYLE=".length());
				for (int i = 0; i < attrVal.length(); i++) {
					char c = attrVal.charAt(i);
					switch (c) {
					case 'B': case 'b':
						// Style letters are added up, e.g. STYLE=BIS gives 1 + 2 + 256 = 259; any
						// other letter rejects the whole parameter.
						attrs++;
						break;
					case 'I': case 'i':
						attrs += 2;
						break;
					case 'U': case 'u':
						attrs += 4;
						break;
					case 'S': case 's':
						attrs += 256;
						break;
					default:
						throw invalidParameter(MTextCommand.IMG, line, attrParam, mParamParser.getLastTokenOffset(), new String[] { "B", "I", "U", "S" });
					}
				}
			} else if (attrParam.startsWith("COLOR=")) {
				String attrVal = attrParam.substring("COLOR=".length());
				if (attrVal.startsWith("RGB(")) {
					// The remainder of an RGB value up to the closing bracket is appended, with a
					// comma and the bracket itself, and the bracket is then skipped, so
					// decodeColor receives the whole COLOR=RGB(...) expression.
					attrParam += "," + mParamParser.nextParamToRightBracket(true) + mParamParser.nextChar();
					mParamParser.skip();
				}
				color = decodeColor(line, attrParam);
				if (color == null) {
					throw invalidParameter(MTextCommand.IMG, line, attrParam, mParamParser.getLastTokenOffset(), ParserTokenType.IMG_COLOR);
				}
			} else if (size == 0 && Character.isDigit(attrParam.charAt(0))) {
				try {
					size = Integer.parseInt(attrParam);
				} catch (NumberFormatException e) {
					if (fontFace != null) {
						throw invalidNumericParameter(MTextCommand.IMG, line, attrParam, mParamParser.getLastTokenOffset());
					}
					// not a size, so take it as the font face
					fontFace = attrParam;
				}
			} else if (fontFace == null) {
				fontFace = attrParam;
			} else {
				// Only one font face is accepted; a further plain token is rejected.
				throw invalidParameter(MTextCommand.IMG, line, attrParam, mParamParser.getLastTokenOffset(), new String[] { "STYLE", "COLOR" });
			}
		}
		
		mHandler.handleImgFont(fontNr, fontFace, size, attrs, color);
	}
	
	/*
	 * Call this method to handle an IMG command for a checkbox.
	 */
	private void parseImgCheckbox(String line) throws MTextFormatException {
		VariableName targetVariable = parseNextVariable(MTextCommand.IMG);
		DialogUnitValue lin = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.RowsOffset);
		DialogUnitValue col = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.ColsOffset);
		char c = mParamParser.nextChar();
		DialogUnitValue len = null;
		if (c >= '0' && c <= '9') {
			len = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.ColsWidth);
		}
		String caption = mParamParser.nextAposParam(true);
		// A missing or zero length falls back to the caption length, e.g. a caption of 6
		// characters gives a width of 6 columns.
		if (len == null || len.getScreenPixels() == 0) {
			len = new DialogUnitValue(caption.length(), DialogUnitValue.DialogUnit.ColsWidth);
		}
		String trueText = mParamParser.nextAposParam(false);
		if (trueText.length() == 0) {
			trueText = "X";
		} else {
			// A true text must be TRUE, any one separator character and the text, e.g. TRUE=Yes
			// gives Yes; the separator itself is dropped without being checked.
			if (trueText.length() < "TRUE".length() + 1 || !"TRUE".equalsIgnoreCase(trueText.substring(0, "TRUE".length()))) {
				throw invalidParameter(MTextCommand.IMG, line, trueText, mParamParser.getLastTokenOffset(), "TRUE");
			}
			trueText = trueText.substring("TRUE".length() + 1);
		}
		String falseText = mParamParser.nextAposParam(false);
		if (falseText.length() == 0) {
			falseText = "";
		} else {
			// Same rule as the true text: FALSE=No gives No, and a missing false text stays empty.
			if (falseText.length() < "FALSE".length() + 1 || !"FALSE".equalsIgnoreCase(falseText.substring(0, "FALSE".length()))) {
				throw invalidParameter(MTextCommand.IMG, line, falseText, mParamParser.getLastTokenOffset(), "FALSE");
			}
			falseText = falseText.substring("FALSE".length() + 1);
		}
		
		// -1 means no FONT option was given.
		int fontIndex = -1;
		String fieldType = null;
		String bookmark = null;
		
		while (mParamParser.hasMore()) {
			String nextParam = mParamParser.nextEqDelimitedParam(false, true);
			// Unlike the other IMG commands, unknown options here are ignored instead of raising
			// an error.
			if (nextParam.length() > 0) {
				if ("FONT".equalsIgnoreCase(nextParam)) {
					fontIndex = parseFontNumber(line);
				} else if ("fieldType".equalsIgnoreCase(nextParam)) {
					mParamParser.checkPassedEqualSign(nextParam);
					fieldType = mParamParser.nextAposParam(true);					
				} else if ("BOOKMARK".equalsIgnoreCase(nextParam)) {
					mParamParser.checkPassedEqualSign(nextParam);		
					bookmark = mParamParser.nextAposParam(true);
				}
			}
		}
		
		mHandler.handleImgCheckbox(targetVariable, lin, col, len, caption, trueText, falseText, fontIndex, fieldType, bookmark);
	}

    /**
     * Reads a font token such as "F3" and returns 3. The leading F may be upper or lower case. A
     * bare "F" leaves an empty number, so it fails in parseInt and is reported like any other
     * malformed token. Errors are always raised against the IMG command.
     */
    private int parseFontNumber(String line) {
        String f = mParamParser.nextParam(true);
        if (!f.toUpperCase().startsWith("F")) {
            throw invalidParameter(MTextCommand.IMG, line, f, mParamParser.getLastTokenOffset(),
                    ParserTokenType.FONT_NUMBER);
        }
        try {
            return Integer.parseInt(f.substring(1));
        } catch (NumberFormatException e) {
            throw invalidParameter(MTextCommand.IMG, line, f, mParamParser.getLastTokenOffset(),
                    ParserTokenType.FONT_NUMBER);
        }
    }

    /**
     * Reads from the current position of mParamParser without resetting it, so the caller must
     * already have positioned it after the IMG subcommand. The five leading parameters are
     * required and must come in this order.
     */
    private void parseImgImage(String line) throws MTextFormatException {
        DialogUnitValue lin = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.RowsOffset);
        DialogUnitValue col = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.ColsOffset);
        DialogUnitValue width = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.ColsWidth);
        DialogUnitValue height = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.RowsWidth);
        String fileName = mParamParser.nextAposParam(true);

        // Defaults
        ImagePosition position = null;
        String fieldType = null;

        // Empty tokens are skipped. position stays null unless STRETCHED is given.
        while (mParamParser.hasMore()) {
            String param = mParamParser.nextEqDelimitedParam(false, false);
            if (param.length() > 0) {
                if ("STRETCHED".equalsIgnoreCase(param)) {
                    position = ImagePosition.STRETCHED;
                } else if ("fieldType".equalsIgnoreCase(param)) {
                    mParamParser.checkPassedEqualSign(param);
                    fieldType = mParamParser.nextAposParam(true);
                } else {
                    throw invalidParameter(MTextCommand.IMG, line, param,
                            mParamParser.getLastTokenOffset(), "STRETCHED");
                }
            }
        }
        mHandler.handleImgImage(lin, col, width, height, fileName, position, fieldType);
    }

    private void parseImgLabel(String line) throws MTextFormatException {
        // Restarts parsing at offset 5 of the raw line instead of continuing from the caller's
        // position.
        mParamParser.reset(MTextCommand.IMG, line, line, 5);
        DialogUnitValue lin = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.RowsOffset);
        DialogUnitValue col = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.ColsOffset);
        String attr = mParamParser.nextParam(true);
        // At least one more parameter must follow the attribute. The reported count is the number
        // of the parameter that is missing.
        if (!mParamParser.hasMore()) {
            throw missingParameter(MTextCommand.IMG, line, mParamParser.getParamCount()+1);
        }
        // Integer.MIN_VALUE marks that no length was given. A length is read only when the next
        // character is a digit; otherwise the quoted label follows directly.
        int len = Integer.MIN_VALUE;
        char c = mParamParser.nextChar();
        if (c >= '0' && c <= '9') {
            len = mParamParser.nextIntParam(Integer.MIN_VALUE, true);
        }
        String label = mParamParser.nextAposParam(true);
        int fontNumber = -1;
        int rotation = 0;
        String fieldType = null;
        VariableName focusControl = null;

        // Keywords not matched below are passed over without error. fontNumber stays -1 when no
        // FONT is given.
        while (mParamParser.hasMore()) {
            String nextParam = mParamParser.nextEqDelimitedParam(false, false);
            if (nextParam.length() > 0) {
                if ("FONT".equalsIgnoreCase(nextParam)) {
                    fontNumber = parseFontNumber(line);
                } else if ("Rotation".equalsIgnoreCase(nextParam)) {
                    rotation = mParamParser.nextIntParam(0, true);
                } else if ("fieldType".equalsIgnoreCase(nextParam)) {
                    mParamParser.checkPassedEqualSign(nextParam);
                    fieldType = mParamParser.nextAposParam(true);
                } else if ("FOCUSCONTROL".equalsIgnoreCase(nextParam)) {
                    focusControl = parseNextVariable(MTextCommand.IMG);
                }
            }
        }
        mHandler.handleImgLabel(lin, col, attr, len, label, fontNumber, rotation, fieldType, focusControl);
    }

    /**
     * Reads from the current parser position, starting with the variable and then the four
     * geometry values.
     */
    private void parseImgListbox(String line) throws MTextFormatException {
        VariableName var = parseNextVariable(MTextCommand.IMG);
        DialogUnitValue lin = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.RowsOffset);
        DialogUnitValue col = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.ColsOffset);
        DialogUnitValue width = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.ColsWidth);
        DialogUnitValue height = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.RowsWidth);
        char c = mParamParser.nextChar();
        VariableName valueNode = null;
        VariableName displayTextNode = null;
        String dataSource = null;
        // A data source is present only when a quoted string follows the height; otherwise
        // dataSource stays null.
        if (c == '\'') {
            dataSource = mParamParser.nextAposParam(true);
        }

        // Defaults
        boolean sorted = false;
        String fieldType = null;
        String bookmark = null;

        while (mParamParser.hasMore()) {
            String param = mParamParser.nextEqDelimitedParam(false, false);
            if (param.length() > 0) {
                // SORTED is matched case-sensitively, while the other keywords here match in any
                // case.
                if ("SORTED".equals(param)) {
                    sorted = true;
                } else if ("fieldType".equalsIgnoreCase(param)) {
                    mParamParser.checkPassedEqualSign(param);
                    fieldType = mParamParser.nextAposParam(true);
                } else if ("DataModelItems".equalsIgnoreCase(param)) {
                    mParamParser.checkPassedEqualSign(param);
                    if (mParamParser.nextChar() != '(') {
                        throw invalidParameter(MTextCommand.IMG, line, param, mParamParser.getPos(), "(");
                    }
                    mParamParser.skip();
                    valueNode = parseProviderName(MTextCommand.IMG);
                    if (mParamParser.nextChar() != ')') {
                        if (mParamParser.nextChar() == ',') {
                            mParamParser.skip();
                        }
                        displayTextNode = parseProviderName(MTextCommand.IMG);
                    }
                    if (mParamParser.nextChar() != ')') {
                        throw invalidParameter(MTextCommand.IMG, line, param, mParamParser.getPos(), ")");
                    }
                    mParamParser.skip();
                } else if ("BOOKMARK".equalsIgnoreCase(param)) {
                    mParamParser.checkPassedEqualSign(param);
                    bookmark = mParamParser.nextAposParam(true);
                } else {
                    throw invalidParameter(MTextCommand.IMG, line, param, mParamParser.getLastTokenOffset(),
                            new String[]{"SORTED", "fieldType"});
                }
            }
        }
        mHandler.handleImgListbox(var, lin, col, width, height, dataSource, sorted, fieldType, valueNode, displayTextNode, bookmark);
    }

    private void parseImgListend(String line) throws MTextFormatException {
        mHandler.handleImgListend();
    }

    private void parseImgListitem(String line) throws MTextFormatException {
        String item = mParamParser.nextAposParam(true);
        String displayText = mParamParser.nextAposParam(false);
        mHandler.handleImgListitem(item, displayText);
    }

    private void parseImgMessage(String line) throws MTextFormatException {
        String message = mParamParser.nextAposParam(true);
        String sound = mParamParser.nextAposParam(false);
        mHandler.handleImgMessage(message, sound);
    }

    /**
     * Parameter order is variable, line, column, attribute, width, height, row count. The
     * attribute string is turned into ImgEditFieldAttributes only when the handler is called.
     */
    private void parseImgMle(String line) throws MTextFormatException {
        VariableName var = parseNextVariable(MTextCommand.IMG);
        DialogUnitValue lin = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.RowsOffset);
        DialogUnitValue col = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.ColsOffset);
        String attr = mParamParser.nextParam(true);
        DialogUnitValue width = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.ColsWidth);
        DialogUnitValue height = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.RowsWidth);
        int rows = mParamParser.nextIntParam(Integer.MIN_VALUE, true);

        // Defaults
        String fieldType = null;
        // variablePerLine stays null when it is not given, which the handler can tell apart from
        // an explicit false.
        Boolean variablePerLine = null;
        String bookmark = null;

        while (mParamParser.hasMore()) {
            String next = mParamParser.nextEqDelimitedParam(false, true);
            if (next.length() > 0) {
                if ("fieldType".equalsIgnoreCase(next)) {
                    fieldType = mParamParser.nextAposParam(true);
                } else if ("variablePerLine".equalsIgnoreCase(next)) {
                    variablePerLine = mParamParser.nextBooleanParam(false, true);
                } else if ("BOOKMARK".equalsIgnoreCase(next)) {
                    mParamParser.checkPassedEqualSign(next);
                    bookmark = mParamParser.nextAposParam(true);
                } else {
                    throw invalidParameter(MTextCommand.IMG, line, next, mParamParser.getLastTokenOffset(),
                            new String[]{"fieldType", "variablePerLine"});
                }
            }
        }
        mHandler.handleImgMle(var, lin, col, parseAttributes(attr), width, height, rows, fieldType, variablePerLine, bookmark);
    }

    /**
     * The key must be PF1 to PF24. "PF" alone fails the length check. "PF0", "PF25" or "PFx" are
     * rejected as well.
     */
    private void parseImgPushbutton(String line) throws MTextFormatException {
        String key = mParamParser.nextParam(true);
        int keyVal;
        if (!key.startsWith("PF") || key.length() < 3) {
            throw invalidNumericParameter(MTextCommand.IMG, line, key, mParamParser.getLastTokenOffset());
        }
        try {
            keyVal = Integer.parseInt(key.substring(2));
            // invalidNumericParameter returns an MTextFormatException, so this throw is not caught
            // by the NumberFormatException handler below.
            if (keyVal < 1 || keyVal > 24) {
                throw invalidNumericParameter(MTextCommand.IMG, line, key, mParamParser.getLastTokenOffset());
            }
        } catch (NumberFormatException e) {
            throw invalidNumericParameter(MTextCommand.IMG, line, key, mParamParser.getLastTokenOffset());
        }
        // keyCode equals keyVal; for example, PF12 gives 12.
        int keyCode = 1 + keyVal - 1;
        DialogUnitValue lin = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.RowsOffset);
        DialogUnitValue col = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.ColsOffset);
        char c = mParamParser.nextChar();
        DialogUnitValue width = null;
        DialogUnitValue height = DialogUnitValue.ONE_ROW_WIDTH;
        // Width and height are optional only as a pair. Both are read when the next character is a
        // digit.
        if (c >= '0' && c <= '9') {
            width = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.ColsWidth);
            height = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.RowsWidth);
        }
        String text = mParamParser.nextAposParam(true);
        // Without an explicit width, the button is as many columns wide as its text; for example,
        // 'OK' gives 2 columns. The height then stays at one row.
        if (width == null) {
            width = new DialogUnitValue(text.length(), DialogUnitValue.DialogUnit.ColsWidth);
        }
        // Only fieldType may follow, and only once; there is no keyword loop here.
        String next = mParamParser.nextEqDelimitedParam(false, true);
        String fieldType = null;
        if (next.length() > 0) {
            if ("fieldType".equalsIgnoreCase(next)) {
                fieldType = mParamParser.nextAposParam(true);
            } else {
                throw invalidParameter(MTextCommand.IMG, line, next, mParamParser.getLastTokenOffset(), "fieldType");
            }
        }
        mHandler.handleImgPushbutton(keyCode, lin, col, width, height, text, fieldType);
    }

    private void parseImgProcessCancel(String line) throws MTextFormatException {
        // Restarts parsing at offset 5 of the raw line.
        mParamParser.reset(MTextCommand.IMG, line, line, 5);
        String paramStr = mParamParser.nextParam(true);
        // The handler is called only when the token contains "=". Boolean.parseBoolean gives true
        // only for "true" in any case; any other value gives false.
        if (paramStr.contains("=")) {
            Boolean paramValue = Boolean.parseBoolean(paramStr.split("=")[1]);
            mHandler.handleImgProcessCancel(paramValue);
            checkTooManyParameters(line, 1);
        }
    }

    private void parseImgRadioButton(String line) throws MTextFormatException {
        String label = mParamParser.nextAposParam(true);
        mHandler.handleImgRadioButton(label);
    }

    private void parseImgRadioend(String line) throws MTextFormatException {
        mHandler.handleImgRadioEnd();
    }

    private void parseImgRadiogroup(String line) throws MTextFormatException {
        VariableName var = parseNextVariable(MTextCommand.IMG);
        DialogUnitValue lin = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.RowsOffset);
        DialogUnitValue col = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.ColsOffset);
        DialogUnitValue width = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.ColsWidth);
        DialogUnitValue height = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.RowsWidth);
        char c = mParamParser.nextChar();
        // colNr defaults to 1 and is read only when the next character is a digit.
        int colNr = 1;
        if (c >= '0' && c <= '9') {
            colNr = mParamParser.nextIntParam(Integer.MIN_VALUE, true);
        }
        String title = mParamParser.nextAposParam(true);

        // Defaults
        boolean returnIndex = true;
        int fontIndex = -1;
        String fieldType = null;
        String bookmark = null;

        while (mParamParser.hasMore()) {
            String nextParam = mParamParser.nextEqDelimitedParam(false, false);
            if (nextParam.length() > 0) {
                // INDEX and TEXT switch the same flag, so the last one given wins. The default is
                // INDEX.
                if ("INDEX".equalsIgnoreCase(nextParam)) {
                    returnIndex = true;
                } else if ("TEXT".equalsIgnoreCase(nextParam)) {
                    returnIndex = false;
                } else if ("FONT".equalsIgnoreCase(nextParam)) {
                    fontIndex = parseFontNumber(line);
                } else if ("fieldType".equalsIgnoreCase(nextParam)) {
                    fieldType = mParamParser.nextAposParam(true);
                } else if ("BOOKMARK".equalsIgnoreCase(nextParam)) {
                    mParamParser.checkPassedEqualSign(nextParam);
                    bookmark = mParamParser.nextAposParam(true);
                } else {
                    throw invalidParameter(MTextCommand.IMG, line, nextParam, mParamParser.getLastTokenOffset(),
                            new String[]{"INDEX", "TEXT", "FONT", "fieldType"});
                }
            }
        }
        mHandler.handleImgRadiogroup(var, lin, col, width, height, title, colNr, returnIndex, fontIndex, fieldType, bookmark);
    }

    /**
     * Variables are resolved before parsing. Errors still quote originalLine, so messages show
     * what the user wrote.
     */
    private void parseInc(String originalLine) throws MTextFormatException {
        String line = mHandler.resolveVariables(MTextCommand.INC, originalLine);

        mParamParser.reset(MTextCommand.INC, originalLine, line, 5);
        String docName = mParamParser.nextAposParam(true);
        String next = mParamParser.nextEqDelimitedParam(false, true);
        // resolve stays null when the keyword is absent.
        Boolean resolve = null;
        if ("resolve".equalsIgnoreCase(next)) {
            resolve = mParamParser.nextBooleanParam(false, true);
        } else if (next.length() > 0) {
            throw invalidParameter(MTextCommand.INC, originalLine, next, mParamParser.getLastTokenOffset(), "resolve");
        }
        // The handler has already run when checkTooManyParameters throws for extra parameters. The
        // same order applies to LAB, LIN, LOC, MAX and MOV.
        mHandler.handleInc(docName, resolve);
        checkTooManyParameters(originalLine, 2);
    }

    private void parseJediInfo(String originalLine) throws MTextFormatException {
        // The rest of the line is compared as a whole, and matches are exact and case-sensitive.
        String infoParams = mParamParser.remaining();
        if ("ModelStart".equals(infoParams)) {
            // model markers are ignored
        } else if ("ModelEnd".equals(infoParams)) {
            // model markers are ignored
        } else if (infoParams.startsWith("</")) {
            parseCloseTag(originalLine, infoParams.substring(2));
        } else if (infoParams.startsWith("<")) {
            parseTag(originalLine, infoParams.substring(1));
        } else if (".SPC BEFORE".equals(infoParams)) {
            mHandler.handleSpaceBefore();
        }// else unknown info parameter, ignored without error
    }

    private void parseKey(String originalLine) throws MTextFormatException {
        String line = mHandler.resolveVariables(MTextCommand.KEY, originalLine);
        mParamParser.reset(MTextCommand.KEY, originalLine, line, 5);
        // The scope is DOCUMENT unless ValidFor names another one.
        KeyValuePair.KeyScope scope = KeyValuePair.KeyScope.DOCUMENT;
        String scopeProp = mParamParser.nextEqDelimitedParam(false, false).toLowerCase();
        // The scope value matches in any case, because it is lowercased first.
        if (scopeProp.equalsIgnoreCase("ValidFor")) {
            String value = mParamParser.nextParam(true);
            value = value.toLowerCase();
            if ("job".equals(value)) {
                scope = KeyValuePair.KeyScope.JOB;
            } else if ("document".equals(value)) {
                scope = KeyValuePair.KeyScope.DOCUMENT;
            } else if ("page".equals(value)) {
                scope = KeyValuePair.KeyScope.PAGE;
            } else {
                throw invalidParameter(MTextCommand.KEY, originalLine, value, mParamParser.getLastTokenOffset(),
                        new String[]{"job", "document", "page"});
            }
        } else {
            // Without ValidFor, the parser is reset so that the token just read is read again as
            // the aspect.
            mParamParser.reset(MTextCommand.KEY, originalLine, line, 5);
        }
        String aspect = mParamParser.nextParam(true);
        // The descriptor is everything after the aspect, taken unparsed.
        String descriptor = mParamParser.remaining();
        mHandler.handleKey(aspect, descriptor, scope);
    }

    private void parseLab(String originalLine) throws MTextFormatException {
        String line = mHandler.resolveVariables(MTextCommand.LAB, originalLine);
        mParamParser.reset(MTextCommand.LAB, originalLine, line, 5);
        String label = mParamParser.nextParam(true);
        mHandler.handleLab(label);
        checkTooManyParameters(originalLine, 1);
    }

    private void parseLin(String originalLine) throws MTextFormatException {
        String line = mHandler.resolveVariables(MTextCommand.LIN, originalLine);
        mParamParser.reset(MTextCommand.LIN, originalLine, line, 5);
        int blanklines = mParamParser.nextIntParam(15, true);
        // The count of blank lines must lie between 1 and 200 inclusive.
        if (blanklines < MIN_LIN_VALUE || blanklines > MAX_LIN_VALUE) {
            throw valueOutOfRange(MTextCommand.LIN, originalLine, mParamParser.getLastTokenOffset(), blanklines, MIN_LIN_VALUE, MAX_LIN_VALUE);
        }
        mHandler.handleLin(blanklines);
        checkTooManyParameters(originalLine, 1);
    }

    private void parseLoc(String line) throws MTextFormatException {
        // Unlike INC, KEY, LAB, LIN and MOV, LOC parses the raw line without resolving variables.
        mParamParser.reset(MTextCommand.LOC, line, line, 5);
        VariableName var = mParamParser.nextTargetNumericVariable(true);
        // Numeric variable names above 90 are rejected.
        if (var.getNumericName() > 90) {
            throw invalidParameter(MTextCommand.LOC, line, var.toOriginalMTextString(),
                    mParamParser.getLastTokenOffset(), ParserTokenType.NUMERIC_VARIABLE_NAME);
        }
        mHandler.handleLoc(var);
        checkTooManyParameters(line, 1);
    }

    private void parseMax(String line) throws MTextFormatException {
        // MAX also parses the raw line without resolving variables, and it has the same limit of
        // 90 on the variable name.
        mParamParser.reset(MTextCommand.MAX, line, line, 5);
        VariableName var = mParamParser.nextTargetNumericVariable(true);
        if (var.getNumericName() > 90) {
            throw invalidParameter(MTextCommand.MAX, line, var.toOriginalMTextString(),
                    mParamParser.getLastTokenOffset(), ParserTokenType.NUMERIC_VARIABLE_NAME);
        }
        mHandler.handleMax(var);
        checkTooManyParameters(line, 1);
    }

    private void parseMov(String originalLine) throws MTextFormatException {
        String line = mHandler.resolveVariables(MTextCommand.MOV, originalLine);
        // parseId removes an optional id from the front. Only the remaining parameters are parsed,
        // and res.mId is passed on to handleMov.
        ParseIdResult res = parseId(line);
        line = res.mRemainingParams;
        mParamParser.reset(MTextCommand.MOV, originalLine, line, 5);
        String arg1 = mParamParser.nextParam(false);
        // A MOV without parameters ends the move.
        if (arg1.length() == 0) {
            mHandler.handleMovEnd();
            return;
        }
        int y;
        boolean absY = false;
        try {
            // A leading uppercase 'A' marks an absolute value; for example, "A100" is absolute
            // 100. Otherwise the value is relative.
            if (arg1.charAt(0) == 'A') {
                absY = true;
                y = Constants.mgrafStringToTwips(arg1.substring(1));
            } else {
                y = Constants.mgrafStringToTwips(arg1);
            }
        } catch (NumberFormatException e) {
            throw invalidNumericParameter(MTextCommand.MOV, originalLine, arg1, mParamParser.getLastTokenOffset());
        }
        // Once a first value is present, the second one is required.
        String arg2 = mParamParser.nextParam(true);
        int x;
        boolean absX = false;
        try {
            if (arg2.charAt(0) == 'A') {
                absX = true;
                x = Constants.mgrafStringToTwips(arg2.substring(1));
            } else {
                x = Constants.mgrafStringToTwips(arg2);
            }
        } catch (NumberFormatException e) {
            throw invalidNumericParameter(MTextCommand.MOV, originalLine, arg2, mParamParser.getLastTokenOffset());
        }
        // A relative move of 0,0 is treated as the end of the move. "A0 0" is still passed on as a
        // move, because it is absolute.
        if (x == 0 && y == 0 && !absX && !absY) {
            mHandler.handleMovEnd();
            checkTooManyParameters(originalLine, 2);
            return;
        }
        mHandler.handleMov(absX, x, absY, y, res.mId);
        checkTooManyParameters(originalLine, 2);
    }

	/**
	 * Binds IPS to handleOclIps, so parseAfpExtension can serve both IPS and OVL.
	 */
	private class AfpPageSegmentHandler extends AFPExtensionHandler {
		@Override
		public void handleExtension(String name, int posX, int posY)
				throws MTextFormatException {
			mHandler.handleOclIps(name, posX, posY);
		}
	}

	/**
	 * Binds OVL to handleOclOvl.
	 */
	private class AfpPageOverlayHandler extends AFPExtensionHandler {
		@Override
		public void handleExtension(String name, int posX, int posY)
				throws MTextFormatException {
			mHandler.handleOclOvl(name, posX, posY);
		}
	}

	/**
	 * Receives the name and position once parseAfpExtension has read them.
	 */
	private abstract class AFPExtensionHandler {
		public abstract void handleExtension(String name, int posX, int posY)
				throws MTextFormatException;
	}

	// ---------------------------------------------------------------
	// Methods
	// ---------------------------------------------------------------
	private void parseMsg(String originalLine) throws MTextFormatException {
		// Parameters begin at index 5, after the command keyword; every parser here uses the same
		// offset.
		mParamParser.reset(MTextCommand.MSG, originalLine, originalLine, 5);
		VariableName targetVariable = null;
		String message;
		// Check if after .MSG a target has been specified.
		String param = mParamParser.nextParam(false);
		// An empty first token means no target variable and an empty message.
		if (param.length() > 0) {
			char firstChar = param.charAt(0);
			if (firstChar == '*') {
				// MSG action, evaluate if variable is defined.
				// restart parsing
				mParamParser.reset(MTextCommand.MSG, originalLine, originalLine, 5);
				targetVariable = mParamParser.nextTargetVariable();
				String remaining = mParamParser.remaining();
				message = mHandler.resolveVariables(MTextCommand.MSG, remaining);
			} else if (firstChar == '$') {
				// restart parsing
				mParamParser.reset(MTextCommand.MSG, originalLine, originalLine, 5);
				targetVariable = parseProviderName(MTextCommand.MSG);
				mParamParser.skip();
				// Message contains variable references, so variable resolution
				// on message needed.
				String remaining = mParamParser.remaining();
				message = mHandler.resolveVariables(MTextCommand.MSG, remaining);

			} else {
				// Reached only after a non-empty token, so the line is longer than five
				// characters. The peeked token stays part of the message.
				message = mHandler.resolveVariables(MTextCommand.MSG,
						originalLine.substring(5));
			}
		} else {
			message = ""; //$NON-NLS-1$
		}
		mHandler.handleMsg(targetVariable, message);
	}

	private void parseNew(String originalLine) throws MTextFormatException {
		String line = mHandler.resolveVariables(MTextCommand.BSM, originalLine);
		mParamParser.reset(MTextCommand.NEW, originalLine, line, 5);

		// First parameter is the model name, it must start with '#'.
		String model = mParamParser.nextAposParam(true);
		if (!model.startsWith("#")) {
			throw invalidParameter(MTextCommand.NEW, originalLine, model,
					mParamParser.getLastTokenOffset(),
					ParserTokenType.MODEL_NAME);
		}
		boolean clear = false;
		boolean insert = false;
		boolean bottom = false;
		// quiet mode, no metadata updates
		boolean noMetadataUpdate = false;

		while (mParamParser.hasMore()) {
			String param = mParamParser.nextParam(false);
			if (param.length() > 0) {
				if ("CLR".equals(param)) {
					clear = true;
				} else if ("OUT".equals(param)) {
					insert = true;
				} else if ("BOT".equals(param)) {
					bottom = true;
				} else if ("NOM".equals(param)) {
					noMetadataUpdate = true;
				} else {
					throw invalidParameter(MTextCommand.NEW, originalLine,
							param, mParamParser.getLastTokenOffset(),
							new String[] { "CLR", "OUT", "NOM" , "BOT" });
				}
			}
		}
		// BOT is accepted only together with OUT.
		if (bottom) {
			if (!insert) {
				throw invalidParameter(MTextCommand.NEW, originalLine,
						"BOT", mParamParser.getLastTokenOffset(),
						"OUT");
			}
		}
		// REPLACE unless OUT is given. OUT alone inserts, and OUT with BOT inserts at the bottom.
		// Repeated options only set the same flag again.
		CommandNewInsertPositionOption insertOption = CommandNewInsertPositionOption.REPLACE;
		if (insert) {
			insertOption = bottom ? CommandNewInsertPositionOption.INSERT_BOTTOM
					: CommandNewInsertPositionOption.INSERT;
		}
		mHandler.handleNew(model, clear, noMetadataUpdate, insertOption);
	}

	private void parseOcl(String originalLine) throws MTextFormatException {
		String line = mHandler.resolveVariables(MTextCommand.OCL, originalLine);
		mParamParser.reset(MTextCommand.OCL, originalLine, line, 5);
		String paramStr = mParamParser.nextParam(true);
		boolean sendOcl = true;
		String params = line.length() > 5 ? line.substring(5) : "";
		// Dispatch is on the first character of the keyword. Any keyword not matched inside its
		// case falls back to handleOcl with the raw parameter text.
		switch (paramStr.charAt(0)) {
		case '(': // Paper supply
			parseOclFeeder(originalLine, params);
			break;

		case '-':
			if ("-WPS-".equals(paramStr)) {
				String ori = mParamParser.nextParam(false);
				// Only .ORI with LANDSCAPE or PORTRAIT has an effect. Anything else after -WPS- is
				// ignored, and the break keeps -WPS- from reaching handleOcl.
				if (ori.length() > 0 && ori.charAt(0) == '.'
						&& ".ORI".equals(ori)) {
					String landscape = mParamParser.nextParam(true);
					if ("LANDSCAPE".equals(landscape)) {
						mHandler.handleOclLandscape(true);
					} else if ("PORTRAIT".equals(landscape)) {
						mHandler.handleOclLandscape(false);
					}
				}
				break;
			}
			// OCL command is actually forwarded to handler.
			mHandler.handleOcl(params);
			break;
		case 'B':
			if ("BAR".equals(paramStr)) {
				mHandler.handleOclBar(mParamParser.remaining());
				return;
			}
			// OCL command is actually forwarded to handler.
			mHandler.handleOcl(params);
			break;
		case 'D':
			if (paramStr.startsWith("DBL", 0)) {
				int dbl;
				try {
					// The number follows DBL directly, as in "DBL2". It is converted to twips
					// before the handler sees it.
					dbl = Integer.parseInt(paramStr.substring(3));
				} catch (NumberFormatException e) {
					throw invalidNumericParameter(MTextCommand.DBL,
							originalLine, paramStr,
							mParamParser.getLastTokenOffset());

				}
				dbl = Constants.mtextLineSpacingToTwips(dbl);
				mHandler.handleOclDbl(dbl);
				checkTooManyParameters(originalLine, 1);
				break;
			}
			// OCL command is actually forwarded to handler.
			mHandler.handleOcl(params);
			break;
		case 'G':
			if ("GRF".equals(paramStr)) {
				parseGrfCommand(originalLine);
				break;
			}
			// OCL command is actually forwarded to handler.
			mHandler.handleOcl(params);
			break;
		case 'I':
			if ("IPS".equals(paramStr)) {
				parseAfpExtension(new AfpPageSegmentHandler(), originalLine);
			} else if ("IMM".equals(paramStr)) {
				String name = parseAfpExtensionName(originalLine);
				mHandler.handleOclImm(name);
				// Two tokens: the IMM keyword and the name.
				checkTooManyParameters(originalLine, 2);
				break;
			} else {
				// OCL command is actually forwarded to handler.
				mHandler.handleOcl(params);
			}
			break;
		case 'O':
			if ("OVL".equals(paramStr)) {
				parseAfpExtension(new AfpPageOverlayHandler(), originalLine);
				break;
			}
			// OCL command is actually forwarded to handler.
			mHandler.handleOcl(params);
			break;
		case 'P':
			if ("PAGE_CONTROL".equals(paramStr)) {
				parseOclPageControl(originalLine);
				sendOcl = false;
				break;
			}
			// OCL command is actually forwarded to handler.
			mHandler.handleOcl(params);
			break;
		default:
			// OCL command is actually forwarded to handler.
			mHandler.handleOcl(params);
			break;

		}
		// Runs for every keyword except BAR, which returns early. Variables are resolved again in
		// preprocessing form so that the names still unresolved can be passed on to the OCL
		// wrapper.
		EditSet.ResolveResult resolveResult = mHandler
				.preprocessResolveVariables(MTextCommand.OCL, originalLine);
		line = resolveResult.getResolvedLine();
		params = line.length() > 5 ? line.substring(5) : "";
		// PAGE_CONTROL clears sendOcl, so those lines reach only the page-control handlers and
		// never the wrapper.
		if (sendOcl) {
			sendOcl(params, resolveResult.getUnresolvedVariables());
		}

	}

	public void sendOcl(String params, List<String> unresolvedVariables) {
		// Without a wrapper nothing is sent.
		if (mOclHandlerWrapper != null) {
			try {
				mOclHandlerWrapper.handleOCL(params, unresolvedVariables);
			} catch (ExtensionException e) {
				// A wrapper failure surfaces as an MTextFormatException of type
				// OCL_HANDLER_FAILURE, with the original exception as its cause.
				throw new MTextFormatException(
						MTextFormattingErrorType.OCL_HANDLER_FAILURE, e
								.getMessage(), e.getLocalizedMessage(), e);
			}
		}
	}

	private void parseAfpExtension(AFPExtensionHandler handler,
			String originalLine) throws MTextFormatException {
		String name = parseAfpExtensionName(originalLine);
		// The line lists posY before posX, so they are read in that order, while the handler takes
		// X first.
		int posY = parseAfpOverlayUnits(originalLine, "posY");
		int posX = parseAfpOverlayUnits(originalLine, "posX");
		handler.handleExtension(name, posX, posY);
		// Four tokens in all: IPS or OVL, name, posY and posX.
		checkTooManyParameters(originalLine, 4);
	}

	private String parseAfpExtensionName(String originalLine)
			throws MTextFormatException {
		String name = mParamParser.nextParam(true);
		return name;
	}

	private int parseAfpOverlayUnits(String originalLine, String param)
			throws MTextFormatException {
		int ofs = mParamParser.getLastTokenOffset();
		String value = mParamParser.nextAposParam(true);
		// "FFFF" is not parsed as a measure; it maps to -1.
		if ("FFFF".equals(value)) {
			return -1;
		}
		return mParamParser.parseUnitValue(originalLine, param, ofs, value,
				Constants.MTextUnit.TMM);
	}

	private void parseOclFeeder(String originalLine, String param)
			throws MTextFormatException {
		// Takes the text between the last "((" and the first "))". Example: "((TRAY1))" gives
		// start 2, end 7 and feeder "TRAY1". If "))" is missing or comes before the start,
		// substring throws and the command is only logged.
		int feederStart = param.lastIndexOf("((") + 2;
		int feederEnd = param.indexOf("))");
		String feeder = "";
		try {
			feeder = param.substring(feederStart, feederEnd);
			// Set only after the feeder was extracted, so a line that cannot be read is not marked
			// deprecated.
			mLastSupportLevel = MTextCommandSupportLevel.DEPRECATED;
		} catch (StringIndexOutOfBoundsException e) {
			Debug.message("Unknown .OCL command: " + originalLine, 3);
			return;
		}
		mHandler.handleOclPageControlPaperSource(feeder);
		checkTooManyParameters(originalLine, 1);
	}

	private void parseOclPageControl(String originalLine)
			throws MTextFormatException {
		// Every PAGE_CONTROL line is marked deprecated, including lines rejected below.
		mLastSupportLevel = MTextCommandSupportLevel.DEPRECATED;
		String commandString = mParamParser.nextEqDelimitedParam(true, true);
		boolean invalid = false;
		switch (commandString.charAt(0)) {
		case 'C':
			// COPY number of copies
			if ("COPY".equals(commandString)) {
				mHandler.handleCop(mParamParser.nextIntParam(1, true));
				break;
			}
			// COLLATE option
			if ("COLLATE".equals(commandString)) {
				mHandler
						.handleOclPageControlCollate(mParamParser
								.nextBooleanParam(true, true));
				break;
			}
			invalid = true;
			break;
		case 'D':
			// DUPLEX_MODE controller option
			if ("DUPLEX_MODE".equals(commandString)) {
				String duplexMode = mParamParser.nextParam(true);
				// invalid starts true and is cleared only by a recognised mode. An unknown value
				// or first letter throws with the list of accepted modes.
				invalid = true;
				switch (duplexMode.charAt(0)) {
				case 'D':
					if ("DUPLEX_LONG_EDGE".equals(duplexMode)) {
						mHandler
								.handleOclPageControlDuplexMode(DuplexMode.DUPLEX_LONG_EDGE);
						invalid = false;
					} else if ("DUPLEX_SHORT_EDGE".equals(duplexMode)) {
						mHandler
								.handleOclPageControlDuplexMode(DuplexMode.DUPLEX_SHORT_EDGE);
						invalid = false;
					}
					break;
				case 'S':
					if ("SEMI_DUPLEX_LONG_EDGE".equals(duplexMode)) {
						mHandler
								.handleOclPageControlDuplexMode(DuplexMode.SEMI_DUPLEX_LONG_EDGE);
						invalid = false;
					}
					if ("SEMI_DUPLEX_SHORT_EDGE".equals(duplexMode)) {
						mHandler
								.handleOclPageControlDuplexMode(DuplexMode.SEMI_DUPLEX_SHORT_EDGE);
						invalid = false;
					}
					if ("SIMPLEX".equals(duplexMode)) {
						mHandler
								.handleOclPageControlDuplexMode(DuplexMode.SIMPLEX);
						invalid = false;
					}
					break;
				default:
					break;
				}
				if (invalid) {
					throw invalidParameter(MTextCommand.OCL, originalLine,
							duplexMode, mParamParser.getLastTokenOffset(),
							new String[] { "SIMPLEX", "DUPLEX_LONG_EDGE",
									"DUPLEX_SHORT_EDGE",
									"SEMI_DUPLEX_LONG_EDGE",
									"SEMI_DUPLEX_SHORT_EDGE" });
				}
				break;
			}
			invalid = true;
			break;
		case 'O':
			// OUTPUT_TRAY option
			if ("OUTPUT_TRAY".equals(commandString)) {
				String outputTray = mParamParser.nextParam(true);
				mHandler.handleOclPageControlOutputTray(outputTray);
				break;
			}
			// ORIENTATION option
			if ("ORIENTATION".equals(commandString)) {
				String orientation = mParamParser.nextParam(true);
				invalid = true;
				// The REVERSE_ variants map to the same flag as their plain forms, so the
				// direction is not passed on.
				if ("PORTRAIT".equals(orientation)
						|| "REVERSE_PORTRAIT".equals(orientation)) {
					mHandler.handleOclLandscape(false);
					invalid = false;
				} else if ("LANDSCAPE".equals(orientation)
						|| "REVERSE_LANDSCAPE".equals(orientation)) {
					mHandler.handleOclLandscape(true);
					invalid = false;
				}
				if (invalid) {
					throw invalidParameter(MTextCommand.OCL, originalLine,
							orientation, mParamParser.getLastTokenOffset(),
							new String[] { "PORTRAIT", "REVERSE_PORTRAIT",
									"LANDSCAPE", "REVERSE_LANDSCAPE" });
				}
				break;
			}
			invalid = true;
			break;
		case 'P':
			// PAGE_SIZE <name of page size>
			if ("PAGE_SIZE".equals(commandString)) {
				mHandler.handleOclPageControlPageSize(mParamParser
						.nextParam(true));
				break;
				// PAPER_SOURCE <paper source location>
			} else if ("PAPER_SOURCE".equals(commandString)) {
				mHandler.handleOclPageControlPaperSource(mParamParser
						.nextParam(true));
				break;
				// PAGE_COPY <number of copies>
			} else if ("PAGE_COPY".equals(commandString)) {
				mHandler.handleOclPageControlPageCopy(mParamParser
						.nextIntParam(1, true));
				break;
				// PAGE_SIDE <FRONT | BACK | NEXT>
			} else if ("PAGE_SIDE".equals(commandString)) {
				String pageSide = mParamParser.nextParam(true);
				// As with DUPLEX_MODE, only FRONT, BACK or NEXT clear invalid.
				invalid = true;
				switch (pageSide.charAt(0)) {
				case 'F':
					if ("FRONT".equals(pageSide)) {
						mHandler
								.handleOclPageControlPageSide(PageSide.FRONT);
						invalid = false;
					}
					break;
				case 'B':
					if ("BACK".equals(pageSide)) {
						mHandler.handleOclPageControlPageSide(PageSide.BACK);
						invalid = false;
					}
					break;
				case 'N':
					if ("NEXT".equals(pageSide)) {
						mHandler.handleOclPageControlPageSide(PageSide.NEXT);
						invalid = false;
					}
					break;
				default:
					break;
				}
				if (invalid) {
					throw invalidParameter(MTextCommand.OCL, originalLine,
							pageSide, mParamParser.getLastTokenOffset(),
							new String[] { "FRONT", "BACK", "NEXT" });
				}
				break;
				// PAGE_POSX default offset adjustment
			} else if ("PAGE_POSX".equals(commandString)) {
				int offset = Constants.mgrafToTwips(mParamParser.nextIntParam(
						-1, true));
				mHandler.handleOclPageControlPagePosX(offset);
				break;
				// PAGE_POSY offset adjustment
			} else if ("PAGE_POSY".equals(commandString)) {
				int offset = Constants.mgrafToTwips(mParamParser.nextIntParam(
						-1, true));
				mHandler.handleOclPageControlPagePosY(offset);
				break;
			}
			invalid = true;
			break;
		case 'T':
			// TEXT_OFFSET_X
			if ("TEXT_OFFSET_X".equals(commandString)) {
				int offset = Constants.mgrafToTwips(mParamParser.nextIntParam(
						-1, true));
				mHandler.handleOclPageControlTextOffsetX(offset);
				break;
				// TEXT_OFFSET_Y
			} else if ("TEXT_OFFSET_Y".equals(commandString)) {
				int offset = Constants.mgrafToTwips(mParamParser.nextIntParam(
						-1, true));
				mHandler.handleOclPageControlTextOffsetY(offset);
				break;
			}
			invalid = true;
			break;
		default:
			invalid = true;
			break;
		}
		// Reached only for an unknown keyword. A bad value under a known keyword has already
		// thrown with its own list.
		if (invalid) {
			throw invalidParameter(MTextCommand.OCL, originalLine,
					commandString, mParamParser.getLastTokenOffset(),
					new String[] { "TEXT_OFFSET_X", "TEXT_OFFSET_Y",
							"PAGE_SIZE", "PAPER_SOURCE", "PAGE_COPY",
							"PAGE_SIDE", "PAGE_POSX", "PAGE_POSY",
							"DUPLEX_MODE", "COPY", "COLLATE", "OUTPUT_TRAY",
							"ORIENTATION" });
		}

	}

	private void parsePag(String originalLine) throws MTextFormatException {
		String line = mHandler.resolveVariables(MTextCommand.PAG, originalLine);
		mParamParser.reset(MTextCommand.PAG, originalLine, line, 5);

		// These values reach handlePag unchanged when no size or BREAK token appears.
		int pageSize = Integer.MIN_VALUE;
		BreakType pageBreakType = null;
		try {
			while (mParamParser.hasMore()) {
				String paramStr = mParamParser.nextParam(false);
				if (paramStr.length() > 0) {
					if ("FORCE".equals(paramStr)) {
						// FORCE ends parsing at once: later tokens are not checked and handlePag
						// is not called.
						mHandler.handlePagForce();
						return;
					} else if ("BREAK".equals(paramStr)) {
						pageBreakType = BreakType.PAGE_BREAK_FORCED;
					} else {
						try {
							// Any other token must be a page size from 1 to 200. If several are
							// given, the last one wins.
							pageSize = Integer.parseInt(paramStr);
							if (pageSize < MIN_PAG_VALUE || pageSize > MAX_PAG_VALUE) {
								throw valueOutOfRange(MTextCommand.PAG, 
										originalLine, 
										mParamParser.getLastTokenOffset(),
										pageSize, MIN_PAG_VALUE, MAX_PAG_VALUE);
							}
						} catch (NumberFormatException e) {
							throw invalidNumericParameter(MTextCommand.PAG,
									originalLine, paramStr,
									mParamParser.getLastTokenOffset());
						}
					}
				}
			}
		} catch (MTextFormatException e) {
			// When relaxed to SYNTAX_CHECK, the handler still receives whatever was parsed before
			// the error. The exception is rethrown in every mode.
			if (isRelaxed(RelaxedModeLevel.SYNTAX_CHECK)) {
				mHandler.handlePag(pageSize, pageBreakType);
			}
			throw e;
		}
		mHandler.handlePag(pageSize, pageBreakType);
	}

	private void parsePan(String line, MTextCommand command)
			throws MTextFormatException {
		mParamParser.reset(command, line);
		// The handler runs before the parameter count is checked, so extra parameters raise an
		// error after the command has already been handled.
		mHandler.handlePan(command);
		checkTooManyParameters(line, 0);
	}

	private void parsePnn(String line, MTextCommand command)
			throws MTextFormatException {
		mParamParser.reset(command, line);
		// As in parsePan, the handler runs before the parameter check.
		mHandler.handlePnn(command);
		checkTooManyParameters(line, 0);
	}

	private void parsePos(String originalLine) throws MTextFormatException {
		String line = mHandler.resolveVariables(MTextCommand.POS, originalLine);
		mParamParser.reset(MTextCommand.POS, originalLine, line, 5);
		int leftInset = mParamParser.nextIntParam(Integer.MIN_VALUE, true);
		leftInset = Constants.mtextToTwipsX(leftInset, false);
		mHandler.handlePos(leftInset);
		checkTooManyParameters(originalLine, 1);
	}

	private void parsePro(String originalLine) throws MTextFormatException {
		String line = mHandler.resolveVariables(MTextCommand.PRO, originalLine);
		mParamParser.reset(MTextCommand.PRO, originalLine, line, 5);
		String paramStr = mParamParser.nextParam(true);
		boolean protection = true;
		if ("ON".equals(paramStr)) {
			protection = true;
		} else if ("OFF".equals(paramStr)) {
			protection = false;
		} else if ("MOSAIC".equals(paramStr) || "GENMOD".equals(paramStr)) {
			// MOSAIC and GENMOD are ignored
			return;
		} else {
			throw invalidParameter(MTextCommand.PRO, originalLine,
					paramStr, mParamParser.getLastTokenOffset(),
					new String[] { "ON", "OFF" });
		}
		ArrayList<AllowedOperation> operation = new ArrayList<AllowedOperation>();
		// The optional clause has the form allow=<op>, followed by more operations. Names are
		// upper-cased and looked up with Enum.valueOf, which throws IllegalArgumentException for
		// an unknown name. Without the clause the handler gets an empty array.
		if (mParamParser.hasMore()) {
			paramStr = mParamParser.nextEqDelimitedParam(false, true);
			if (!"allow".equals(paramStr)) {
				throw invalidParameter(MTextCommand.PRO, originalLine,
						paramStr, mParamParser.getLastTokenOffset(),
						new String[] { "allow" });
			}
			paramStr = mParamParser.nextParam(true);
			operation.add(AllowedOperation
					.valueOf(paramStr.toUpperCase()));
			while (mParamParser.hasMore()) {
				// Empty tokens between operations are skipped.
				paramStr = mParamParser.nextParam(false).trim();
				if (paramStr.length() > 0) {
					operation.add(AllowedOperation
							.valueOf(paramStr.toUpperCase()));
				}
			}
		}
		mHandler.handlePro(protection, operation
				.toArray(new AllowedOperation[operation.size()]));
	}

	private void parsePrt(String originalLine) throws MTextFormatException {
		String line = mHandler.resolveVariables(MTextCommand.PRT, originalLine);
		mParamParser.reset(MTextCommand.PRT, originalLine, line, 5);
		// PRT feeds the same page-copy handler as PAGE_CONTROL PAGE_COPY.
		mHandler.handleOclPageControlPageCopy(mParamParser
				.nextIntParam(1, true));
		checkTooManyParameters(originalLine, 1);
	}

	private int parseLogicalPageSize(MTextCommand command, String originalLine)
			throws MTextFormatException {
		String line = mHandler.resolveVariables(command, originalLine);
		mParamParser.reset(command, originalLine, line, 5);
		int pageSize = mParamParser.nextIntParam(Integer.MIN_VALUE, true);
		// The range 1 to 200 is checked on the raw value, before conversion to twips.
		if (pageSize < MIN_PSZ_VALUE || pageSize > MAX_PSZ_VALUE) {
			throw valueOutOfRange(command, originalLine, mParamParser
					.getLastTokenOffset(), pageSize, MIN_PSZ_VALUE, MAX_PSZ_VALUE);
		}
		pageSize = Constants.mtextToTwipsY(pageSize);
		return pageSize;
	}

	private void parsePsz(String originalLine) throws MTextFormatException {
		int pageSize = parseLogicalPageSize(MTextCommand.PSZ,
				originalLine);
		mHandler.handlePsz(pageSize);
		checkTooManyParameters(originalLine, 1);
	}

    /**
     * HashMap that refuses a second put for an existing key by throwing
     * DuplicateParameterException. Because it overrides HashMap.put, it can only declare
     * MTextFormatException if that exception is unchecked.
     */
    public static class UniqueParamMap<K,V> extends HashMap<K,V> {

        public V put(K key, V value, String propName) throws MTextFormatException
        {
            if (containsKey(key)) {
                // Without an explicit name, the error is labelled with the ImageProperty name, the
                // FormFieldProperty constant name, or else toString().
                if (propName == null) {
                    if (key instanceof ImageProperty) {
                        propName = ((ImageProperty) key).getName();
                    } else if (key instanceof FormFieldProperty) {
                        propName = ((FormFieldProperty) key).name();
                    } else {
                        propName = key.toString();
                    }
                }
                throw new DuplicateParameterException(propName);
            } else {
                return super.put(key, value);
            }
        }

        /**
         * Routes every ordinary put, including those from generic Map code, through the duplicate
         * check.
         */
        @Override
        public V put(K key, V value) throws MTextFormatException {
            return put(key, value, null);
        }
    }

    private void parsePut(String originalLine) throws MTextFormatException
    {
        String line = mHandler.resolveVariables(MTextCommand.PUT, originalLine);

        mParamParser.reset(MTextCommand.PUT, originalLine, line, 5);

        int stackNr = mParamParser.nextIntParam(Integer.MIN_VALUE, true);
        boolean clean = true;
        if (mParamParser.hasMore())
        {
            String paramStr = mParamParser.nextParam(false);
            // The only accepted optional keyword is "NOCL", matched case-sensitively. It turns
            // cleaning off.
            if ("NOCL".equals(paramStr))
            {
                clean = false;
            } else
            {
                throw invalidParameter(MTextCommand.PUT, originalLine, paramStr, mParamParser.getLastTokenOffset(), "NOCL");
            }
        }
        // The handler runs before the excess-parameter check, so a line with too many parameters
        // has already taken effect when the exception is thrown.
        mHandler.handlePut(stackNr, clean);
        checkTooManyParameters(originalLine, 2);
    }

    private void parsePwd(String line) throws MTextFormatException
    {
        // The password line is used as given, with no variable resolution.
        mParamParser.reset(MTextCommand.PWD, line, line, 5);

        String pwd = mParamParser.nextParam(true);
        mHandler.handlePwd(pwd);
        checkTooManyParameters(line, 1);
    }

    private void parsePwi(String line) throws MTextFormatException
    {
        mParamParser.reset(MTextCommand.PWI, line, line, 5);

        String pwd = mParamParser.nextParam(true);
        mHandler.handlePwi(pwd);
        checkTooManyParameters(line, 1);
    }

    private void parseSiz(String originalLine) throws MTextFormatException
    {
        int pageSize = parseLogicalPageSize(MTextCommand.SIZ, originalLine);
        mHandler.handleSiz(pageSize);
        checkTooManyParameters(originalLine, 1);
    }

    private void parseSpc(String originalLine) throws MTextFormatException
    {
        String line = mHandler.resolveVariables(MTextCommand.SPC, originalLine);

        mParamParser.reset(MTextCommand.SPC, originalLine, line, 5);

        int blankLines = mParamParser.nextIntParam(Integer.MIN_VALUE, false);
        // any value other than 0 marks the command as deprecated
        if (blankLines != 0)
        {
            // Read by callers after parsing to learn the support level of the last command.
            mLastSupportLevel = MTextCommandSupportLevel.DEPRECATED;
        }
        mHandler.handleSpc(blankLines);
        checkTooManyParameters(originalLine, 1);
    }

    void parseStf(MTextCommand command, String originalLine) throws MTextFormatException
    {
        String line = mHandler.resolveVariables(command, originalLine);

        mParamParser.reset(command, originalLine, line, 5);

        int[] values = new int[9];
        // Integer.MIN_VALUE marks a slot as not given, so the handler can tell missing values from
        // zeros.
        Arrays.fill(values, 0, values.length, Integer.MIN_VALUE);

        int left = mParamParser.nextIntParam(Integer.MIN_VALUE, false);
        // With no left value the handler gets all nine slots unset, and the excess-parameter check
        // is skipped.
        if (left == Integer.MIN_VALUE) // no parameters
        {
            handleStf(command, values);
            return;
        }
        // The right value defaults to 70 when omitted and must be at least 1.
        int right = mParamParser.nextIntParam(70, false);
        if (right < 1)
        {
            throw invalidParameter(command, originalLine, Integer.toString(right), mParamParser.getLastTokenOffset(), ParserToken.createRangeValue(1, Integer.MAX_VALUE));
        }
        values[0] = left;
        values[1] = right;

        if (mParamParser.hasMore())
        {
            int i = 2;
            // At most seven further values fill slots 2 to 8, so "10 60 5" gives [10, 60, 5, MIN,
            // ...].
            do
            {
                if (!mParamParser.hasMore())
                {
                    break;
                }
                values[i] = mParamParser.nextIntParam(Integer.MIN_VALUE, false);
                i++;
            }
            while (i < values.length);
        }
        handleStf(command, values);
        checkTooManyParameters(originalLine, 9);
    }

    private void parseStk(String originalLine) throws MTextFormatException
    {
        String line = mHandler.resolveVariables(MTextCommand.STK, originalLine);

        mParamParser.reset(MTextCommand.STK, originalLine, line, 5);

        String paramStr = mParamParser.nextParam(true);

        // "0" is tested before numeric parsing, so stack 0 always means end and never reaches
        // handleStk. These keywords are case-sensitive.
        if ("0".equals(paramStr) || "END".equals(paramStr))
        {
            mHandler.handleStkEnd();
        } else if ("CLR".equals(paramStr))
        {
            mHandler.handleStkClr();
        } else
        {
            int stackNr;

            try
            {
                stackNr = Integer.parseInt(paramStr);
            } catch (NumberFormatException e)
            {
                throw invalidNumericParameter(MTextCommand.STK, originalLine, paramStr, mParamParser.getLastTokenOffset());
            }

            mHandler.handleStk(stackNr);
        }
        checkTooManyParameters(originalLine, 1);
    }

    private void parseSyn(String line) throws MTextFormatException
    {
        mParamParser.reset(MTextCommand.SYN, line);

        mHandler.handleSyn();

        checkTooManyParameters(line, 0);
    }

    private void parseTab(String originalLine) throws MTextFormatException
    {
        String line = mHandler.resolveVariables(MTextCommand.TAB, originalLine);

        mParamParser.reset(MTextCommand.TAB, originalLine, line, 5);

        String paramStr = mParamParser.nextParam(false);
        // TYP is matched case-insensitively, and its number is mandatory. This method makes no
        // check for extra parameters.
        if ("TYP".equalsIgnoreCase(paramStr))
        {
            int typ = mParamParser.nextIntParam(Integer.MIN_VALUE, true);
            mHandler.handleTabTyp(typ);
        } else
        {
            ArrayList<TabStop> tabs;

            // Tab markers are scanned in the variable-resolved line, starting at the same offset 5
            // given to reset. A line no longer than that clears to handleTab() with no stops.
            int len = line.length();
            if (len <= 5)
            {
                mHandler.handleTab();
            } else
            {
                tabs = new ArrayList<TabStop>();

                int pos = 5;
                char c;
                while (pos < len)
                {
                    c = line.charAt(pos);
                    switch (c)
                    {
                        case '>':
                            pos = parseTabPos(line, pos, TabStop.RIGHT, tabs);
                            break;
                        case '<':
                            pos = parseTabPos(line, pos, TabStop.LEFT, tabs);
                            break;
                        case 'C':
                        case 'c':
                            pos = parseTabPos(line, pos, TabStop.CENTERED, tabs);
                            break;
                        case 'D':
                        case 'd':
                            pos = parseTabPos(line, pos, TabStop.DECIMAL, tabs);
                            break;
                        // Any char that is not a marker, such as a blank or stray text, is skipped
                        // one at a time.
                        default:
                            pos++;
                            break;
                    }
                }
                mHandler.handleTab(tabs.toArray(new TabStop[tabs.size()]));
            }
        }
    }

    private Border parseTableBorder(String value)
    {
        // StringTokenizer drops empty fields, so "5//2" yields only "5" and "2": the 2 becomes the
        // border type, not the width. The fields are inset/type/width/color, and the length checks
        // below never see an empty token.
        StringTokenizer tokenizer = new StringTokenizer(value, "/");

        int inset = Integer.MIN_VALUE;
        if (tokenizer.hasMoreTokens())
        {
            // An absent or unparsable inset still passes Integer.MIN_VALUE through convertTwips,
            // while width keeps Integer.MIN_VALUE unconverted when its token is missing.
            inset = convertTwips(Constants.safeStringToInt(tokenizer.nextToken(), inset));
        }

        Border.BorderType type = null;
        if (tokenizer.hasMoreTokens())
        {
            String next = tokenizer.nextToken();
            if (next.length() > 0)
            {
                // A type token that is not a number falls back to id 1.
                int id = Constants.safeStringToInt(next, 1);
                type = Border.BorderType.fromId(id);
            }
        }

        int width = Integer.MIN_VALUE;
        if (tokenizer.hasMoreTokens())
        {
            String next = tokenizer.nextToken();
            if (next.length() > 0)
            {
                width = convertTwips(Constants.safeStringToInt(next, width));
            }
        }

        Color color = null;
        if (tokenizer.hasMoreTokens())
        {
            String next = tokenizer.nextToken();
            if (next.length() > 0)
            {
                // The raw token is wrapped as "Color(...)" so the regular Color syntax parser can
                // read the bare value.
                color = Color.parse("Color(" + next + ")");
            }
        }
        return Border.getBorder(Integer.valueOf(width), type, color, Integer.valueOf(inset));
    }

    private int parseTabPos(String line, int pos, TabStop.Type type, ArrayList result)
    {
        // Skips the marker char. A marker at the very end of the line adds no stop.
        pos++;

        int len = line.length();
        if (pos == len)
        {
            return pos;
        }

        char c = line.charAt(pos);
        // The char after the marker is consumed even when it is not a digit, so that char is
        // skipped and no stop is added.
        pos++;

        int tabPos = 0;
        if (c >= '0' && c <= '9')
        {
            tabPos = c - 48;
            for (; pos < len; pos++)
            {
                c = line.charAt(pos);
                if (c < '0' || c > '9')
                {
                    break;
                }
                // Decimal accumulation: "<125" gives 1, 12, 125. A digit run too long for int
                // wraps without an error.
                tabPos = 10 * tabPos + c - 48;
            }
            // A zero position keeps its entry but is typed INVALID, which also changes the flag
            // passed to mtextToTwipsX to true.
            if (tabPos == 0)
            {
                type = TabStop.INVALID;
            }
            // The second argument is false only for right and decimal stops.
            TabStop tab = new TabStop(Constants.mtextToTwipsX(tabPos,
                    !TabStop.RIGHT.equals(type) && !TabStop.DECIMAL.equals(type)), type);
            result.add(tab);
        }
        return pos;
    }

    private FontInformation parseBulletFont(String line, ParagraphPropertiesParseResult result) throws MTextFormatException
    {
        String font;
        try
        {
            font = mParamParser.nextParamToRightBracket(false);
        } catch (InvalidParameterValueException e)
        {
            throw invalidParameter(mParamParser.getCommand(), line, e.getParameter(), mParamParser.getLastTokenOffset(), ParserTokenType.BULLET_FONT);
        }

        int fontParamOffset = mParamParser.getLastTokenOffset();

        // Without '(' the text is stored as a plain bullet font name and null is returned. With
        // '(' the prefix, if any, must be "font" in any case.
        int pos = font.indexOf('(');
        if (pos >= 0)
        {
            if (pos > 0)
            {
                String prefix = font.substring(0, pos);
                if (!prefix.equalsIgnoreCase("font"))
                {
                    throw invalidParameter(mParamParser.getCommand(), line, font, fontParamOffset, ParserTokenType.BULLET_FONT);
                }
            }
            FontInformation fontInfo = mParamParser.parseFontInformation(line, font, fontParamOffset, pos, isRelaxed(RelaxedModeLevel.SYNTAX_CHECK), mHandler.getDestinationFontNameAliases());
            result.setProperty("BULLET_FONT", fontInfo, "bulletfont");
            return fontInfo;
        } else
        {
            result.setProperty("BULLET_FONT", font, "bulletfont");
            return null;
        }
    }

    private Map<FormFieldProperty, Object> parseFormFieldProperties(String line, HashMap<FormFieldProperty, FormFieldParameterType> parameters, List<MTextFormatException> errors)
    {
        Map<FormFieldProperty, Object> result;
        if (RelaxedModeLevel.SYNTAX_CHECK.equals(mRelaxed))
        {
            // Only SYNTAX_CHECK rejects a repeated property. In the other modes a plain HashMap
            // keeps the last value given.
            result = new UniqueParamMap<FormFieldProperty, Object>(); // throws exception for an already used parameter
        } else
        {
            result = new HashMap<FormFieldProperty, Object>();
        }
        FormFieldProperty key;
        while (mParamParser.hasMore())
        {
            String param = mParamParser.nextEqDelimitedParam(false, false);
            FormFieldParameterType parameterValue;
            // This catch covers only the name lookup. An unknown name or a property not in the
            // allowed set is recorded in errors, and its value is consumed with nextAposParam so
            // the next name starts at the right place.
            try
            {
                key = FormFieldProperty.valueOf(param.toUpperCase());
                parameterValue = parameters.get(key);
                if (parameterValue == null)
                {
                    errors.add(invalidFormFieldParameter(line, parameters, param));
                    mParamParser.nextAposParam(false);
                    continue;
                }
            }
            catch (IllegalArgumentException e)
            {
                errors.add(invalidFormFieldParameter(line, parameters, param));
                mParamParser.nextAposParam(false);
                continue;
            }

            try
            {
                switch (parameterValue)
                {
                    case COLOR:
                        Color color = mParamParser.parseColor(MTextCommand.FORMFIELD, line, false, false, false);
                        result.put(key, color);
                        break;
                    case STRING:
                    case JAVA_SCRIPT:
                        String value = mParamParser.nextAposParam(false);
                        result.put(key, value);
                        break;
                    case FORMFIELD_STRING:
                        value = mParamParser.nextAposParam(false);
                        if (!FormComponent.isValidFieldName(value))
                        {
                            throw invalidParameter(MTextCommand.FORMFIELD, line, value, mParamParser.getLastTokenOffset(), ParserTokenType.FORMFIELD_NAME);
                        }
                        result.put(key, value);
                        break;
                    case INTEGER:
                    {
                        result.put(key, Integer.valueOf(mParamParser.nextIntParam(0, true)));
                        break;
                    }
                    case BOOLEAN:
                        Boolean bValue = mParamParser.nextBooleanParam(false, false);
                        result.put(key, bValue);
                        break;
                    case UNIT:
                        Integer iValue = mParamParser.parseUnitValue(line, key.toString(), false);
                        result.put(key, iValue);
                        break;
                    case DOUBLE:
                        value = mParamParser.nextParam(false);
                        result.put(key, Double.parseDouble(value));
                        break;
                    case FONT_INFO:
                        String font;
                        try
                        {
                            font = mParamParser.nextParamToRightBracket(false);
                        } catch (InvalidParameterValueException e)
                        {
                            throw invalidParameter(MTextCommand.PAR, line, e.getParameter(), mParamParser.getLastTokenOffset(), ParserTokenType.BULLET_FONT);
                        }

                        int fontParamOffset = mParamParser.getLastTokenOffset();

                        int pos = font.indexOf('(');
                        // A value starting with '(' needs no prefix. Any other value, including
                        // one with no '(' at all (pos -1), must start with "font" and have '('
                        // exactly at index 4, as in "font(...)".
                        if (pos != 0)
                        {
                            String prefix = font.substring(0, Math.min(4, font.length()));
                            if (!prefix.equalsIgnoreCase("font"))
                            {
                                throw invalidParameter(MTextCommand.PAR, line, font, fontParamOffset, ParserTokenType.BULLET_FONT);
                            }
                            if (pos != 4)
                            {
                                throw invalidParameter(MTextCommand.PAR, line, font, fontParamOffset, "(");
                            }
                        }
                        FontInformation fontInfo = mParamParser.parseFontInformation(line, font, mParamParser.getLastTokenOffset(), pos, isRelaxed(RelaxedModeLevel.SYNTAX_CHECK), mHandler.getDestinationFontNameAliases());
                        // The closing bracket is checked only after parseFontInformation has run,
                        // so errors inside the bracket are reported before a missing ')'.
                        if (!font.endsWith(")"))
                        {
                            throw invalidParameter(MTextCommand.PAR, line, font, mParamParser.getPos(), ")");
                        }

                        result.put(key, fontInfo);
                        break;
                    case ANCHOR_X:
                        Anchor.Horizontal anchorX = parseHorizontalAnchor(line, mParamParser);
                        result.put(key, anchorX);
                        break;
                    case ANCHOR_Y:
                        Anchor.Vertical anchorY = parseVerticalAnchor(line, mParamParser);
                        result.put(key, anchorY);
                        break;
                    case APPLY_CHANGES_OPTIONS:
                        ApplyChangesOption option = parseApplyChangesOption(line);
                        result.put(key, option);
                        break;
                    case BOOLEAN_OR_VARIABLE:
                        // Only STRICT insists on a boolean. The other levels keep the raw token
                        // text.
                        if (RelaxedModeLevel.STRICT.equals(mRelaxed))
                        {
                            result.put(key, mParamParser.nextBooleanParam(false, false));
                        } else
                        {
                            result.put(key, mParamParser.nextParam(false));
                        }
                        break;
                    case WRAP_STYLE:
                        ImageProperty.Wrap wrapStyle = parseWrap(line);
                        result.put(key, wrapStyle);
                        break;
                    case BREAKTYPE:
                        BreakType bt = parseBreakType(line, true, mParamParser);
                        result.put(key, bt);
                        break;
                    case SPACERESOLUTION:
                        SpaceResolution resolution = getResolutionParam(line, mParamParser);
                        result.put(key, resolution);
                        break;
                    case PRINT_REPRESENTATION:
                        FormFieldProperty.PrintRepresentation printRep = parsePrintRepresentation(line);
                        result.put(key, printRep);
                        break;
                    case ALIGNMENT_OPTION:
                        AlignmentOption alignmentOption = parseAlignmentOption(line);
                        result.put(key, alignmentOption);
                        break;
                    case STRINGS:
                        // The value is a bracketed list. The first skip steps over the opening
                        // delimiter and the loop reads entries until the next char is ')'. Running
                        // out of input before ')' is an error.
                        mParamParser.skip();
                        ArrayList<String> strings = new ArrayList<String>();
                        while (mParamParser.nextChar() != ')')
                        {
                            if (!mParamParser.hasMore())
                            {
                                throw invalidParameter(MTextCommand.FORMFIELD, line, mParamParser.nextParam(false), mParamParser.getLastTokenOffset(), ")");
                            }
                            String style = mParamParser.nextParamToRightBracket(true, true, true);
                            strings.add(style);
                        }
                        // Steps over the closing ')' so the next property name starts cleanly.
                        mParamParser.skip();
                        result.put(key, strings.toArray(new String[strings.size()]));
                        break;
                }
            }
            catch (MTextFormatException e)
            {
                errors.add(e);
            }
        }
        return result;
    }

    private ApplyChangesOption parseApplyChangesOption(String line) throws MTextFormatException
    {
        ApplyChangesOption result;
        // The name is upper-cased, so matching against the enum constants ignores case.
        String option = mParamParser.nextParam(true).toUpperCase();
        try
        {
            result = ApplyChangesOption.valueOf(option);
        }
        catch (IllegalArgumentException e)
        {
            throw invalidParameter(MTextCommand.FORMFIELD, line, option, mParamParser.getLastTokenOffset(), ApplyChangesOption.getNames());
        }
        return result;
    }

    private AlignmentOption parseAlignmentOption(String line) throws MTextFormatException
    {
        AlignmentOption result;
        String option = mParamParser.nextParam(true).toUpperCase();

        try
        {
            // Integer.parseInt's NumberFormatException is an IllegalArgumentException, so
            // non-numeric input is caught here along with rejections from AlignmentOption.get.
            result = AlignmentOption.get(Integer.parseInt(option));
        }
        catch (IllegalArgumentException e)
        {
            throw invalidParameter(MTextCommand.FORMFIELD, line, option, mParamParser.getLastTokenOffset(), ApplyChangesOption.getNames());
        }
        return result;
    }

    private MTextFormatException invalidFormFieldParameter(String line, HashMap<FormFieldProperty, FormFieldParameterType> parameters, String param)
    {
        FormFieldProperty[] params = parameters.keySet().toArray(new FormFieldProperty[parameters.keySet().size()]);
        String[] validParams = new String[params.length];
        for (int i = 0; i < params.length; i++)
        {
            FormFieldProperty pro = params[i];
            validParams[i] = pro.toString();
        }
        // HashMap key order is unspecified. Sorting keeps the list of valid names in the message
        // stable.
        Arrays.sort(validParams);
        return invalidParameter(MTextCommand.FORMFIELD, line, param, mParamParser.getLastTokenOffset(), validParams);
    }

    protected void addParPropertyResult(MTextDocumentSyntaxParser.ParagraphPropertiesParseResult result, String key, Object value, String propertyName)
    {
        result.setProperty(key, value, propertyName);
    }

    protected void addParStyleResult(MTextDocumentSyntaxParser.ParagraphPropertiesParseResult result, String value)
    {
        result.setStyleName(value);
    }

  /**
   * Reads the name=value pairs that remain in mParamParser into a ParagraphPropertiesParseResult.
   * Names match without regard to case, and many names have short aliases.
   */
  ParagraphPropertiesParseResult parseParagraphProperties(
      final String line, MTextFormatException previousError) throws MTextFormatException {
    FontInformation bulletFont = null;
    Color defaultBulletFontColor = null;
    Color defaultBulletFontBgColor = null;
    GraphicsBulletData bulletGraphicsData = null;
    boolean bulletGraphicsDataOccurence = false;
    boolean bulletSizeOccurence = false;
    // Duplicate detection is on only for exactly SYNTAX_CHECK. STRICT and SYNTAX_TREE accept
    // repeated parameters, and with a plain HashMap a later value can overwrite an earlier one.
    final boolean noDuplicates = RelaxedModeLevel.SYNTAX_CHECK.equals(mRelaxed);
    final Map<String, Object> graphicsBulletProperties =
        noDuplicates ? new UniqueParamMap<String, Object>()
            : new HashMap<String, Object>();

    final ParagraphPropertiesParseResult result =
        new ParagraphPropertiesParseResult(noDuplicates);

    final List<MTextFormatException> exceptions =
        new ArrayList<MTextFormatException>();
    // previousError is placed first, so it precedes this line's own errors in the collected list.
    if (previousError != null) {
      exceptions.add(previousError);
    }

    // With no parameters, the result is returned as constructed, and previousError is not recorded
    // anywhere.
    if (mParamParser.hasMore()) {
      while (mParamParser.hasMore()) {
        try {
          final String next = mParamParser.nextEqDelimitedParam(true, true).toLowerCase();

          boolean found = false;
          // Dispatch is on the lowercased name's first letter. A name whose first letter has no
          // case leaves found false and is reported below.
          switch (next.charAt(0)) {
          case 'a':
            // A one-letter name is shorthand for the long name tested with it in the same case:
            // "a" means align, "b" means bullet, and so on.
            if ((next.length() == 1) || "align".equals(next)) {
              result.setAlign(parseParagraphAlign(line));
              found = true;
            }
            break;
          case 'b':
            if (PAR_BREAK_BEFORE_LOWERCASE.equals(next)) {
              final BreakType bt = parseBreakType(line, true, mParamParser);
              addParPropertyResult(result, "BREAK_BEFORE", bt, next);
              found = true;
            } else if (PAR_BREAK_AFTER_LOWERCASE.equals(next)) {
              final BreakType bt = parseBreakType(line, true, mParamParser);
              addParPropertyResult(result, "BREAK_AFTER", bt, next);
              found = true;
            } else if ((next.length() == 1) || "bullet".equals(next)) {
              final BulletType bt = parseBulletType(line);
              addParPropertyResult(result, "BULLET_TYPE", bt, next);
              found = true;
            } else if ("bc".equals(next) || "bulletchar".equals(next)) {
              final String value = mParamParser.nextParam(true);
              // The bullet character must be exactly one character long. Longer values are
              // rejected.
              if (value.length() == 1) {
                addParPropertyResult(result, "BULLET_CHAR", value.charAt(0), next);
              } else {
                throw invalidParameter(mParamParser.getCommand(), line, next, mParamParser.getLastTokenOffset(),
                    ParserTokenType.SINGLE_CHARACTER);
              }
              found = true;
            } else if ("bp".equals(next) || "bulletprefix".equals(next)) {
              final String value = mParamParser.nextAposParam(true);
              addParPropertyResult(result, "BULLET_PREFIX", value, next);
              found = true;
            } else if ("bs".equals(next) || "bulletsuffix".equals(next)) {
              final String value = mParamParser.nextAposParam(true);
              addParPropertyResult(result, "BULLET_POSTFIX", value, next);
              found = true;
            } else if ("bv".equals(next) || "bulletvalue".equals(next)) {
              final String value = mParamParser.nextParam(true);
              int bulletValue;
              if ("continue".equalsIgnoreCase(value)) {
                // "continue" is stored as Integer.MAX_VALUE rather than as a number.
                bulletValue = Integer.MAX_VALUE;
              } else {
                try {
                  bulletValue = Integer.parseInt(value);
                } catch (NumberFormatException ex) {
                  if (value.indexOf('*') > -1) {
                    bulletValue = Integer.MAX_VALUE;
                  }
                  throw invalidNumericParameter(mParamParser.getCommand(), mParamParser.getOriginalLine(), value,
                      mParamParser.getLastTokenOffset());
                }
              }
              addParPropertyResult(result, "BULLET_NUMBER_VALUE", bulletValue, next);
              found = true;

            } else if ("bl".equals(next) || "bulletlevel".equals(next)) {
              final int value = mParamParser.nextIntParam(0, true);
              addParPropertyResult(result, "BULLET_LEVEL", value, next);
              found = true;

            } else if ("bf".equals(next) || "bulletfont".equals(next)) {
              // Bullet colors already read are applied to the new font. "bo" and "br" also update
              // an existing font, so their order relative to "bf" does not matter.
              bulletFont = parseBulletFont(line, result);
              if (defaultBulletFontColor != null) {
                bulletFont.setColor(defaultBulletFontColor);
              }
              if (defaultBulletFontBgColor != null) {
                bulletFont.setBackgroundColor(defaultBulletFontBgColor);
              }
              found = true;
            } else if ("bg".equals(next) || "bulletgraphic".equals(next)) {
              try {
                // A repeated key in the map is only a marker here and its exception is swallowed.
                // The occurrence flag checked after parsing is what reports the duplicate.
                graphicsBulletProperties.put(next, null);
              } catch (DuplicateParameterException ex) {
                // ignored
              }
              // The graphic is parsed before the duplicate check, so a repeated "bg" still
              // consumes its value and leaves the parser at the next parameter.
              bulletGraphicsData = parseGraphicsBulletType(line, bulletGraphicsData);
              if (noDuplicates && bulletGraphicsDataOccurence) {
                throw new DuplicateParameterException(next);
              }
              bulletGraphicsDataOccurence = true;
              found = true;
            } else if ("bo".equals(next) || "bulletcolor".equals(next)) {
              try {
                graphicsBulletProperties.put(next, null);
              } catch (DuplicateParameterException ex) {
                // ignored
              }
              defaultBulletFontColor =
                  mParamParser.parseColor(MTextCommand.PAR, line, false);
              addParPropertyResult(result, "BULLET_COLOR", defaultBulletFontColor, next);
              // Applies the color to graphic data built by an earlier "bg" or "bz". For graphic
              // data created later by "bz", the color is taken from defaultBulletFontColor
              // instead.
              if (bulletGraphicsData != null) {
                bulletGraphicsData = bulletGraphicsData.modify(defaultBulletFontColor);
              }
              if (bulletFont != null) {
                bulletFont.setColor(defaultBulletFontColor);
              }
              found = true;
            } else if ("br".equals(next) || "bulletbgcolor".equals(next)) {
              defaultBulletFontBgColor =
                  mParamParser.parseColor(MTextCommand.PAR, line, false);
              addParPropertyResult(result, "BULLET_BG_COLOR", defaultBulletFontBgColor, next);
              if (bulletFont != null) {
                bulletFont.setBackgroundColor(defaultBulletFontBgColor);
              }
              found = true;
            } else {
              if ("bz".equals(next) || "bulletsize".equals(next)) {
                try {
                  graphicsBulletProperties.put(next, null);
                } catch (DuplicateParameterException ex) {
                  // duplicates are detected by the occurrence flag below
                }
                // The size is read before the duplicate check so the value's tokens are consumed
                // even when the repeat is reported.
                final double size = mParamParser.nextNumericParam(0.0, true);
                if (noDuplicates && bulletSizeOccurence) {
                  throw new DuplicateParameterException(next);
                }
                bulletSizeOccurence = true;
                // Without a prior graphic, "bz" creates one of the default type, colored by "bo"
                // if seen. Otherwise it keeps the existing type and color and replaces only the
                // size.
                if (bulletGraphicsData == null) {
                  if (defaultBulletFontColor == null) {
                    bulletGraphicsData = new GraphicsBulletData(GraphicsBulletData.DEFAULT_TYPE,
                        size);
                  } else {
                    bulletGraphicsData = new GraphicsBulletData(GraphicsBulletData.DEFAULT_TYPE,
                        defaultBulletFontColor, size);
                  }
                } else {
                  bulletGraphicsData = new GraphicsBulletData(bulletGraphicsData.getType(),
                      bulletGraphicsData.getColor(), size);
                }
                found = true;
              }
            }
            break;
          case 'c':
            if ("color".equals(next)) {
              final Color color = mParamParser.parseColor(MTextCommand.PAR, line, false);
              addParPropertyResult(result, "DEFAULT_COLOR", color, next);
              found = true;
            }
            break;
          case 'f':
            if ((next.length() == 1) || "first".equals(next)) {
              final int value = mParamParser.parseUnitValue(line, next);
              addParPropertyResult(result, "INDENT_FIRST", value, next);
              found = true;
            } else if ("font".equals(next)) {
              String value;
              try {
                value = mParamParser.nextParamToRightBracket(false);
              } catch (InvalidParameterValueException ex) {
                throw invalidParameter(MTextCommand.PAR, line, ex.getParameter(),
                    mParamParser.getLastTokenOffset(), ParserTokenType.BULLET_FONT);
              }
              // The offset is captured before parsing the font, so errors about the prefix point
              // at the start of the value.
              int fontParamOffset = mParamParser.getLastTokenOffset();
              // The value must start with "(" (pos 0) or with "font(" in any case (pos 4). For
              // example, "font(Arial,10)" gives pos 4. A value without "(" gives pos -1 and fails
              // one of the two checks.
              int pos = value.indexOf('(');
              if (pos != 0) {
                String prefix = value.substring(0, Math.min(4, value.length()));
                if (!prefix.equalsIgnoreCase("font")) {
                  throw invalidParameter(MTextCommand.PAR, line, value, fontParamOffset,
                      ParserTokenType.BULLET_FONT);
                }
                if (pos != 4) {
                  throw invalidParameter(MTextCommand.PAR, line, value, fontParamOffset, "(");
                }
              }

              final FontInformation font = mParamParser.parseFontInformation(line,
                  value, mParamParser.getLastTokenOffset(), pos, isRelaxed(RelaxedModeLevel.SYNTAX_CHECK),
                  mHandler.getDestinationFontNameAliases());
              addParPropertyResult(result, "DEFAULT_FONT", font, next);
              // The font is recorded before the closing bracket is checked, so a missing ")" is
              // reported while the font property stays set.
              if (!value.endsWith(")")) {
                throw invalidParameter(MTextCommand.PAR, line, value, mParamParser.getPos(), ")");
              }
              found = true;
            } else if ("firstlevelbulletdot".equals(next)) {
              final boolean value = mParamParser.nextBooleanParam(false, false);
              addParPropertyResult(result, "FIRST_LEVEL_BULLET_DOT", value, next);
              found = true;
            } else if ("firstindentcompatibility".equals(next)) {
              final boolean value = mParamParser.nextBooleanParam(false, false);
              addParPropertyResult(result, "FIRST_INDENT_COMPATIBILITY", value, next);
              found = true;
            } else if ("frameleft".equals(next)) {
              final Border frameLeft = mParamParser.parseBorder(line);
              addParPropertyResult(result, "FRAME_LEFT", frameLeft, next);
              found = true;
            } else if ("frameright".equals(next)) {
              final Border frameRight = mParamParser.parseBorder(line);
              addParPropertyResult(result, "FRAME_RIGHT", frameRight, next);
              found = true;
            } else if ("frametop".equals(next)) {
              final Border frameTop = mParamParser.parseBorder(line);
              addParPropertyResult(result, "FRAME_TOP", frameTop, next);
              found = true;
            } else if ("framebottom".equals(next)) {
              final Border frameBottom = mParamParser.parseBorder(line);
              addParPropertyResult(result, "FRAME_BOTTOM", frameBottom, next);
              found = true;
            } else if ("framebackgroundcolor".equals(next)) {
              final Color frameBackground = mParamParser.parseColor(MTextCommand.PAR, line, false);
              addParPropertyResult(result, "FRAME_BACKGROUND_COLOR", frameBackground, next);
              found = true;
            } else if ("framethroughspacing".equals(next)) {
              final boolean value = mParamParser.nextBooleanParam(true, false);
              addParPropertyResult(result, "FRAME_THROUGH_SPACING", value, next);
              found = true;
            }
            break;
          case 'h':
            if (PAR_HYPHENATION_PROPERTY_LOWERCASE.equals(next)) {
              final String value = mParamParser.nextAposParam(true);
              OnOffType onOffType = null;
              // Only "On" or "Off" are accepted, compared without regard to case. Any other value
              // is rejected with those two listed.
              if (OnOffType.ON.getAsString().equalsIgnoreCase(value)) {
                onOffType = OnOffType.ON;
              } else if (OnOffType.OFF.getAsString().equalsIgnoreCase(value)) {
                onOffType = OnOffType.OFF;
              }
              if (onOffType == null) {
                throw invalidParameter(mParamParser.getCommand(),
                    line, value, mParamParser.getLastTokenOffset(), new String[] {
                        "On", "Off"
                    });

              }
              addParPropertyResult(result, "HYPHENATION", onOffType, next);
              found = true;
            }
            break;
          case 'i':
            if (PAR_ID_LOWERCASE.equals(next)) {
              final String value = mParamParser.nextAposParam(true);
              addParPropertyResult(result, "ID", value, next);
              found = true;
            }
            break;
          case 'k':
            if ((next.length() == 1) || "keep".equals(next)) {
              final boolean value = mParamParser.nextBooleanParam(false, true);
              addParPropertyResult(result, "BIND_LINES", value, next);
              found = true;
            } else if ("kn".equals(next) || PAR_KEEPWITHNEXT_ATTRIBUTE.equals(next)) {
              final boolean value = mParamParser.nextBooleanParam(false, true);
              addParPropertyResult(result, "BIND_WITH_NEXT", value, next);
              found = true;
            } else if ("kp".equals(next) || PAR_KEEPWITHPREVIOUS_ATTRIBUTE.equals(next)) {
              final boolean value = mParamParser.nextBooleanParam(false, true);
              addParPropertyResult(result, "BIND_WITH_PREVIOUS", value, next);
              found = true;
            }
            break;
          case 'l':
            if ((next.length() == 1) || "left".equals(next)) {
              final int value = mParamParser.parseUnitValue(line, next);
              addParPropertyResult(result, "INDENT_LEFT", value, next);
              found = true;
            } else if ("lng".equals(next) || "language".equals(next)) {
              // Uppercasing makes "on" and "off" match regardless of case. These two select the
              // hyphenation locales, and any other value must be a language known to UserLanguage.
              final String lang = mParamParser.nextParam(true).toUpperCase();
              Locale locale = null;
              if ("ON".equals(lang)) {
                locale = Constants.DEFAULT_HYPHENATION_LOCALE;
              } else if ("OFF".equals(lang)) {
                locale = Constants.NO_HYPHENATION_LOCALE;
              } else {
                locale = UserLanguage.getLanguageLocale(lang);
              }
              // A language that maps to no locale is rejected, and the error names the parameter
              // rather than the value.
              if (locale != null) {
                addParPropertyResult(result, "LOCALE", locale, next);
              } else {
                throw invalidParameter(mParamParser.getCommand(),
                    line, next, mParamParser.getLastTokenOffset(),
                    ParserTokenType.LANGUAGE);
              }
              found = true;
            } else if (PAR_LINE_SPACING_LOWERCASE.equals(next)) {
              int value;
              LineSpacing.LineSpacingType type = LineSpacing.LineSpacingType.FIX;
              final String stringParam = mParamParser.nextParam(true);

              // "DEFAULT" gives value 1 of type DEFAULT, and "120%" gives 120 of type PERCENT.
              // Anything else is a length whose unit defaults to centimetres.
              if ("DEFAULT".equalsIgnoreCase(stringParam)) {
                type = LineSpacing.LineSpacingType.DEFAULT;
                value = 1;
              } else if (stringParam.contains("%")) {
                type = LineSpacing.LineSpacingType.PERCENT;
                value = Integer.parseInt(stringParam.substring(0, stringParam.indexOf("%")));
              } else {
                final int ofs = mParamParser.getLastTokenOffset();
                value = mParamParser.parseUnitValue(line, next, ofs, stringParam,
                    Constants.MTextUnit.CM);
              }

              final LineSpacing lineSpacing = new LineSpacing(value, type);
              addParPropertyResult(result, "LINE_SPACING", lineSpacing, next);
              found = true;
            } else if ("link".equals(next)) {
              final LinkStyle linkStyle = mParamParser.parseLinkStyle(line);
              addParPropertyResult(result, "LINK_STYLE",  linkStyle, next);
              found = true;
            }
            break;
          case 'm':
            if ((next.length() == 1) || "minspace".equals(next)) {
              final int value = mParamParser.parseUnitValue(line, next);
              addParPropertyResult(result, "MINIMUM_SPACE", value, next);
              found = true;
            }
            break;

          case 'n':
            if ((next.length() == 1) || PAR_NEXT_CASE_CORRECTION_LOWERCASE.equals(next)) {
              final String value = mParamParser.nextParam(true);
              CaseCorrectionType caseCorrectionType = CaseCorrectionType.NONE;
              try {
                caseCorrectionType = CaseCorrectionType.valueOf(value.toUpperCase());
              } catch (IllegalArgumentException ex) {
                throw invalidParameter(mParamParser.getCommand(), value, next,
                    mParamParser.getLastTokenOffset(), getAllowedEnumValues(CaseCorrectionType.class, true));
              }
              addParPropertyResult(result, "NEXT_CASE_CORRECTION", caseCorrectionType, next);
              found = true;
            }
            break;

          case 'o':
            if ((next.length() == 1) || "orphans".equals(next)) {
              final int value = mParamParser.nextIntParam(2, true);
              addParPropertyResult(result, "ORPHANS", value, next);
              found = true;
            }
            break;
          case 'p':
            if ((next.length() == 1) || "prevwidows".equals(next)) {
              final int value = mParamParser.nextIntParam(0, true);
              addParPropertyResult(result, "PREV_WIDOWS", value, next);
              found = true;
            }
            break;
          case 'r':
            if ((next.length() == 1) || "right".equals(next)) {
              final int value = mParamParser.parseUnitValue(line, next);
              addParPropertyResult(result, "INDENT_RIGHT", value, next);
              found = true;
            } else if ("ReduceMultipleBlanks".toLowerCase().equals(next)) {
              final boolean value = mParamParser.nextBooleanParam(false, false);
              addParPropertyResult(result, "REDUCE_MULTIPLE_BLANKS", value, next);
              found = true;
            } else if ("Role".toLowerCase().equals(next)) {
              final ElementRoleType role = getElementRoleParam(line, mParamParser);
              addParPropertyResult(result, "ROLE", role, next);
              found = true;
            } else if ("RemoveBlanksInfrontPunctuation".toLowerCase().equals(next)) {
              final boolean value = mParamParser.nextBooleanParam(false, false);
              result.setProperty("REMOVE_BLANKS_INFRONT_PUNCTUATION", value, next);
              found = true;
            }
            break;
          case 's':
            if ((next.length() == 1) || "style".equals(next)) {
              // The flag is taken before addParStyleResult, which records the name. The value is
              // still consumed, so the parser stays aligned when the duplicate error is thrown.
              final boolean throwException = noDuplicates && result.getStyleName() != null;
              addParStyleResult(result, mParamParser.nextAposParam(true));
              if (throwException) {
                throw new DuplicateParameterException(next);
              }
              found = true;
            } else if (PAR_SPACEBEFORE_LOWERCASE.equals(next) || "sb".equals(next)) {
              final int value = mParamParser.parseUnitValue(line, next);
              addParPropertyResult(result, "SPACE_BEFORE", value, next);
              found = true;
            } else if (PAR_SPACEAFTER_LOWERCASE.equals(next) || "sa".equals(next)) {
              final int value = mParamParser.parseUnitValue(line, next);
              addParPropertyResult(result, "SPACE_AFTER", value, next);
              found = true;
            } else if (PAR_SPACEAFTER_RESOLUTION_LOWERCASE.equals(next) || "sar".equals(next)) {
              final SpaceResolution resolution = getResolutionParam(next, mParamParser);
              addParPropertyResult(result, "SPACE_AFTER_RESOLUTION", resolution, next);
              found = true;
            } else if (PAR_SPACEBEFORE_RESOLUTION_LOWERCASE.equals(next) || "sbr".equals(next)) {
              final SpaceResolution resolution = getResolutionParam(next, mParamParser);
              addParPropertyResult(result, "SPACE_BEFORE_RESOLUTION", resolution, next);
              found = true;
            } else if (PAR_SPELLCHECK_PROPERTY_LOWERCASE.equals(next)) {
              final String value = mParamParser.nextAposParam(true);
              OnOffType spellcheck = null;
              if (OnOffType.ON.getAsString().equalsIgnoreCase(value)) {
                spellcheck = OnOffType.ON;
              } else if (OnOffType.OFF.getAsString().equalsIgnoreCase(value)) {
                spellcheck = OnOffType.OFF;
              }
              if (spellcheck == null) {
                throw invalidParameter(mParamParser.getCommand(),
                    line, value, mParamParser.getLastTokenOffset(), new String[] {
                        "On", "Off"
                    });

              }
              addParPropertyResult(result, "SPELLCHECK", spellcheck, next);
              found = true;
            }
            break;
          case 't':
            if ((next.length() == 1) || "tabs".equals(next)) {
              // The check runs before setTabs replaces the tabs. A repeated "tabs" still parses
              // and keeps its stop list, then reports the duplicate.
              final boolean throwException = noDuplicates && result.getTabs() != null;
              result.setTabs(parseTabStops(line));
              if (throwException) {
                throw new DuplicateParameterException(next);
              }
              found = true;
            } else if (PAR_TOP_DISTANCE_LOWERCASE.equals(next)) {
              final int value = mParamParser.parseUnitValue(line, next);
              addParPropertyResult(result, "TOP_LINE_DISTANCE", value, next);
              found = true;
            } else if ("textthroughemptytabs".equals(next)) {
              final boolean value = mParamParser.nextBooleanParam(false, false);
              addParPropertyResult(result, "TEXT_THROUGH_EMPTY_TABS", value, next);
              found = true;
            } else if ("textbgcolor".equals(next)) {
              final Color bgColor =  mParamParser.parseColor(MTextCommand.PAR, line, false);
              addParPropertyResult(result, "BACKGROUND_COLOR", bgColor, next);
              found = true;
            }
            break;
          case 'u':
            if (PAR_UNDERLINE_TABS.equals(next)) {
              addParPropertyResult(result, "UNDERLINE_THROUGH_TABS",
                  mParamParser.nextBooleanParam(false, true), next);
              found = true;
            }
            break;
          case 'w':
            if ((next.length() == 1) || "widows".equals(next)) {
              final int value = mParamParser.nextIntParam(2, true);
              addParPropertyResult(result, "WIDOWS", value, next);
              found = true;
            }
            break;
          default:
            break;
          }
          if (!found) {
            // The offset is taken before skipRightEqPart, so the error points at the parameter
            // name. The skip consumes the unknown parameter's value so the loop continues at the
            // next one.
            final int offset = mParamParser.getLastTokenOffset();
            mParamParser.skipRightEqPart();
            throw invalidParameter(mParamParser.getCommand(),
                line, next, offset, new String[] {
                    "align", "bullet", "bulletchar", "bulletprefix", "bulletsuffix", "bulletvalue",
                    "bulletlevel", "bulletfont", "bulletgraphic", "bulletcolor", "bulletbgcolor",
                    "bulletsize", "first", "keep", PAR_KEEPWITHNEXT_ATTRIBUTE, PAR_KEEPWITHPREVIOUS_ATTRIBUTE, "left",
                    "language", "minspace", "orphans", "prevwidows", "right", "style", "spaceBefore",
                    "spaceBeforeResolution", "spaceAfter", "spaceAfterResolution", "tabs", "widows",
                    "TopDistance", "font", "color", "hyphenation", "lineSpacing", "spellcheck", "link"
                });
          }
        } catch (final MTextFormatException ex) {
          // Each parameter's error is collected rather than thrown, so one bad parameter does not
          // stop the remaining ones from being parsed.
          exceptions.add(ex);
        }
      }
      // The graphic data is stored once after the loop because "bo" and "bz" may replace it after
      // "bg" was read. Storing it inside the loop would record an outdated value.
      if (bulletGraphicsData != null) {
        addParPropertyResult(result, "BULLET_GRAPHICS_DATA", bulletGraphicsData, "bulletgraphic");
      }
      // the first line indent defaults to the left indent
      final Object leftIndent = result.getProperty("INDENT_LEFT");
      final Object firstIndent = result.getProperty("INDENT_FIRST");
      // This runs after the loop, so "left" and "first" may appear in either order. An explicit
      // "first" always wins.
      if (firstIndent == null && leftIndent != null) {
        addParPropertyResult(result, "INDENT_FIRST", leftIndent, "first");
      }

      // Collected errors, including previousError, either go into the result or go to
      // checkExceptions together. This way every error on the line is reported at once.
      if (isRelaxed(RelaxedModeLevel.SYNTAX_CHECK)) {
        result.mException = buildMultiException(exceptions);
      } else {
        checkExceptions(exceptions);
      }
    }

    return result;
  }

    /**
     * Get the element role parameter of a command.
     * 
     * @param originalLine original command line with variables.
     * @param paramParser parser used to read the parameter.
     * @return element role. If the value is not allowed, a format exception is thrown.
     */
	public static ElementRoleType getElementRoleParam(String originalLine, CommandParameterParser paramParser) {
        String e = paramParser.nextParam(true);
        int orderInList = ElementRoleType.getOrderInDisplayList(MTextCommand.getCommand(originalLine), e);
        // An order of 0 means the role is not allowed for this command. The allowed names shown in
        // the error depend on the command as well.
        if (orderInList == 0) {
            throw paramParser.invalidParameter(paramParser.getCommand(), 
            		originalLine, e, 
                    paramParser.getLastTokenOffset(), 
                    ElementRoleType.getNames(MTextCommand
                            .getCommand(originalLine)));
        }
        return ElementRoleType.fromString(e);
    }

    /**
     * Get text resolution enumeration value for a command.
     * 
     * @param next command line to be shown in case of errors.
     * @param paramParser parser used to read the parameter.
     * @return text resolution value. If a problem occurs, a format exception is thrown.
     */
    public static SpaceResolution getResolutionParam(String next, CommandParameterParser paramParser) {
        SpaceResolution resolution = SpaceResolution.COMBINE;
        String e = paramParser.nextParam(true);
        try {
            // Matching ignores case. The COMBINE default is never returned, because this either
            // succeeds or throws.
            resolution = SpaceResolution.valueOf(e.toUpperCase());
        } catch (IllegalArgumentException expectedInvParam) {
            throw paramParser.invalidParameter(paramParser.getCommand(), 
            		next, e, 
                    paramParser.getLastTokenOffset(), 
                    getAllowedEnumValues(SpaceResolution.class, true));
        }
        return resolution;
	}

	/**
	 * Returns null for a null or empty list. A single exception is returned as is, without
	 * wrapping.
	 */
	private MTextFormatException buildMultiException(List<MTextFormatException> exceptions) {
		if ((exceptions != null) && (exceptions.size() > 0)) {
			if (exceptions.size() == 1) {
				return exceptions.get(0);
			} else {
				return new MultipleFormatExceptions(exceptions);
			}
		} else
			return null;
	}

	/**
	 * Does nothing for a null or empty list. One exception is thrown unwrapped, and several are
	 * thrown together as MultipleFormatExceptions.
	 */
	private void checkExceptions(List<MTextFormatException> exceptions) {
		if ((exceptions != null) && (exceptions.size() > 0)) {
			if (exceptions.size() == 1) {
				throw exceptions.get(0);
			} else {
				throw new MultipleFormatExceptions(exceptions);
			}
		}
	}

    /**
	 * Parse the optional graphical bullet type or none.
	 * The method uses the parser of this class for reading the parameter.
	 * 
	 * @param line command line to be shown in case of errors.
	 * @param graphicalBullet previous bullet data whose color and size are kept, may be null.
	 * @return Type parsed for a paragraph.
	 * @throws MTextFormatException if a problem occurs.
	 */
	private GraphicsBulletData parseGraphicsBulletType(String line, GraphicsBulletData graphicalBullet) throws MTextFormatException {
		String bulletName = mParamParser.nextParam(true).toLowerCase();
		GraphicsBulletType result = GraphicsBulletType.fromString(bulletName);
		if (result == null) {
			throw invalidParameter(MTextCommand.PAR, line, bulletName, mParamParser.getLastTokenOffset(), GraphicsBulletType.getNames());
		} else {
			if (graphicalBullet == null) {
				return new GraphicsBulletData(result);
			} else {
				// A changed bullet type keeps the color and size of the previous bullet data.
				return new GraphicsBulletData(result, graphicalBullet.getColor(), graphicalBullet.getSize());
			}
		}
	}

	/**
	 * Parse a command line with a form field.
	 * 
	 * @param originalLine
	 *            Command line with variable references.
	 */
	private void parseFormField(String originalLine) throws MTextFormatException {
	    // Form field editor's value is a special case: it is taken unresolved from the original line
		int pos = originalLine.toUpperCase().indexOf(FormFieldProperty.EDITORVALUE.name());
		String editorValue = null;
		String modifiedOriginal = originalLine;
		if (pos > -1) {
			// Reading starts right after the EDITORVALUE keyword, so the next parameter read is
			// the editor value itself.
			mParamParser.reset(MTextCommand.FORMFIELD, modifiedOriginal, modifiedOriginal, pos + FormFieldProperty.EDITORVALUE.name().length());
			editorValue = mParamParser.nextParam(true);
			// Cut the EDITORVALUE keyword and its value out of the line and leave a "\b" marker,
			// so variable resolution never touches the editor value. The value is taken raw from
			// the original line.
			modifiedOriginal = modifiedOriginal.substring(0, pos) + "\b" + modifiedOriginal.substring(mParamParser.getPos());
		}

		// The line passed here still holds the "\b" marker. Every "\b" in the resolved result is
		// later replaced with the unresolved editor value.
		String line = mHandler.resolveVariables(MTextCommand.FORMFIELD, modifiedOriginal);
		if (editorValue != null) {
			// Put the unresolved editor value back in place of the \b placeholder
			line = line.replace("\b", FormFieldProperty.EDITORVALUE + editorValue + " ");
		}

		// Reset needed as new value includes editor content
		mParamParser.reset(MTextCommand.FORMFIELD, originalLine, line, ".FORMFIELD".length() + 1);
		String formFieldType = mParamParser.nextParam(true);
		ArrayList<MTextFormatException> errors = new ArrayList<MTextFormatException>();
		if (formFieldType.equals("TEXTFIELD")) {
			Map<FormFieldProperty, Object> params = parseFormFieldProperties(line, FORMFIELD_TEXTFIELD_PARAMS,  errors);
			mHandler.handleFormField(FormFieldControlType.TEXTFIELD,  params);
		} else if (formFieldType.equals("CHECKBOX")) {
			Map<FormFieldProperty, Object> params = parseFormFieldProperties(line, FORMFIELD_CHECKBOX_PARAMS,  errors);
			mHandler.handleFormField(FormFieldControlType.CHECKBOX,  params);
		} else if (formFieldType.equals("RADIOBUTTON")) {
			Map<FormFieldProperty, Object> params = parseFormFieldProperties(line, FORMFIELD_RADIOBUTTON_PARAMS,  errors);
			mHandler.handleFormField(FormFieldControlType.RADIOBUTTON,  params);
		} else if (formFieldType.equals("COMBOBOX")) {
			Map<FormFieldProperty, Object> params = parseFormFieldProperties(line, FORMFIELD_COMBOBOX_PARAMS,  errors);
			mHandler.handleFormField(FormFieldControlType.COMBOBOX,  params);
		} else if (formFieldType.equals("BUTTON")) {
			Map<FormFieldProperty, Object> params = parseFormFieldProperties(line, FORMFIELD_BUTTON_PARAMS,  errors);
			mHandler.handleFormField(FormFieldControlType.BUTTON, params);
		} else if (formFieldType.equals("RADIOGROUP")) {
			Map<FormFieldProperty, Object> params = parseFormFieldProperties(line, FORMFIELD_RADIOGROUP_PARAMS,  errors);
			mHandler.handleFormField(FormFieldControlType.RADIOGROUP, params);
		} else if (formFieldType.equals("SIGNATURE")) {
			Map<FormFieldProperty, Object> params = parseFormFieldProperties(line, FORMFIELD_SIGNATURE_PARAMS,  errors);
			mHandler.handleFormField(FormFieldControlType.SIGNATURE, params);
		} else if (formFieldType.equals("START")) {
			Map<FormFieldProperty, Object> params = parseFormFieldProperties(line, FORMFIELD_START_PARAMS,  errors);
			mHandler.handleFormField(FormFieldControlType.CONTAINER_START, params);
		} else if (formFieldType.equals("END")) {
			// END takes no properties, so the handler receives null instead of a map.
			mHandler.handleFormField(FormFieldControlType.CONTAINER_END, null);
		} else {
			// An unknown control type is thrown at once, whatever the relaxed level, and the
			// handler is not called.
			throw invalidParameter(MTextCommand.FORMFIELD, originalLine, formFieldType, mParamParser.getLastTokenOffset(),
					new String[] { "TEXTFIELD", "CHECKBOX", "RADIOBUTTON", "COMBOBOX", "BUTTON", "RADIOGROUP", "SIGNATURE", "START", "END" });
		}

		// The handler has already received the parsed properties. Collected errors are thrown only
		// when not relaxed to SYNTAX_TREE, so the tree can still be built from partly invalid
		// lines.
		if (!isRelaxed(RelaxedModeLevel.SYNTAX_TREE)) {
			checkExceptions(errors);
		}
	}

	/**
	 * Parse a command line with a form definition.
	 * 
	 * @param originalLine
	 *            Command line with variable references.
	 */
	private void parseForm(String originalLine) {
		String line = mHandler.resolveVariables(MTextCommand.FORM, originalLine);
		mParamParser.reset(MTextCommand.FORM, originalLine, line, ".FORM".length() + 1);
		ArrayList<MTextFormatException> errors = new ArrayList<MTextFormatException>();
		Map<FormFieldProperty, Object> params = parseFormFieldProperties(line, FORM_PARAMS, errors);
		mHandler.handleForm(params);
		// As with form fields, the handler runs first and errors are thrown afterwards, and only
		// when not relaxed to SYNTAX_TREE.
		if (!isRelaxed(RelaxedModeLevel.SYNTAX_TREE)) {
			checkExceptions(errors);
		}
	}
	
	/**
	 * Parse a command line starting a new paragraph.
	 * 
	 * @param originalLine
	 *            Command line with variable references.
	 * @throws MTextFormatException if a problem occurs.
	 */
	private void parsePar(String originalLine) throws MTextFormatException {
		String line = mHandler.resolveVariables(MTextCommand.PAR, originalLine);
		mParamParser.reset(MTextCommand.PAR, originalLine, line, ".PAR".length() + 1);
		ParagraphPropertiesParseResult props = parseParagraphProperties(line, null);
		mHandler.handlePar(props.getStyleName(), props.getAlign(), props.getTabs(), props.getProperties());
		// The handler is notified before any stored parse error is rethrown, so partial paragraph
		// data reaches it.
		props.rethrowException();
	}

	/**
	 * Parse the remaining part of a Style definition command.
	 * 
	 */
	private void parseStyle(String originalLine) throws MTextFormatException {
		String line = mHandler.resolveVariables(MTextCommand.STYLE, originalLine);
		mParamParser.reset(MTextCommand.STYLE, originalLine, line, ".STYLE".length() + 1);
		// How strictly the name is read depends on whether the SYNTAX_CHECK relaxation applies.
		String styleName = mParamParser.nextAposParam(!isRelaxed(RelaxedModeLevel.SYNTAX_CHECK));
		MTextFormatException invalidName = null;
		// A name containing '=' is really the first property, as in ".STYLE align=left". The error
		// is kept and the parameters are reparsed from the start as paragraph properties, with an
		// empty style name.
		if (styleName.indexOf('=') > -1) {
			invalidName = invalidParameter(MTextCommand.STYLE, originalLine, styleName, mParamParser.getLastTokenOffset(), ParserTokenType.STYLE_NAME);
			// Reset the parser to the start of the parameters so they are
			// parsed as paragraph properties
			mParamParser.reset(".STYLE".length() + 1);
			styleName = "";
		}
		// The stored name error is handed on, so it is rethrown together with any property errors
		// after the handler call.
		ParagraphPropertiesParseResult props = parseParagraphProperties(line, invalidName);
		mHandler.handleStyle(styleName, props.getStyleName(), props.getAlign(), props.getTabs(), props.getProperties());
		props.rethrowException();
	}

	/**
	 * Parse the optional bullet type or none.
	 * The method uses the parser of this class for reading the parameter.
	 * 
	 * @param line command line to be shown in case of errors.
	 * @return Type parsed for a paragraph.
	 * @throws MTextFormatException if a problem occurs.
	 */
	private BulletType parseBulletType(String line) throws MTextFormatException {
		String bulletName = mParamParser.nextParam(true).toLowerCase();
		BulletType result = BulletType.fromString(bulletName);
		if (result == null) {
			throw invalidParameter(MTextCommand.PAR, line, bulletName, mParamParser.getLastTokenOffset(), BulletType.getNames());
		}
		return result;
	}

    /**
	 * Parse the optional paragraph align type.
	 * The method uses the parser of this class for reading the parameter.
	 * 
	 * @param line command line to be shown in case of errors.
	 * @return Type parsed for a paragraph.
	 * @throws MTextFormatException if a problem occurs.
	 */
	private ParagraphAlign parseParagraphAlign(String line) throws MTextFormatException {
		String alignName = mParamParser.nextParam(true).toLowerCase();
		// Each alignment is accepted either as its single first letter or as its full name. For
		// example "j" and "justify" are accepted, but "ju" is not.
		switch (alignName.charAt(0)) {
		case 'j':
			if (alignName.length() == 1 || "justify".equals(alignName)) {
				return ParagraphAlign.ALIGN_JUSTIFY;
			}
			break;
		case 'l':
			if (alignName.length() == 1 || "left".equals(alignName)) {
				return ParagraphAlign.ALIGN_LEFT;
			}
			break;
		case 'r':
			if (alignName.length() == 1 || "right".equals(alignName)) {
				return ParagraphAlign.ALIGN_RIGHT;
			}
			break;
		case 'c':
			if (alignName.length() == 1 || "center".equals(alignName)) {
				return ParagraphAlign.ALIGN_CENTER;
			}
			break;
		case 'n':
			if (alignName.length() == 1 || "none".equals(alignName)) {
				return ParagraphAlign.ALIGN_NONE;
			}
			break;
		}
		throw invalidParameter(MTextCommand.PAR, line, alignName, mParamParser.getLastTokenOffset(), new String[] { "left", "right", "justify", "center", "none" });
	}

    /**
	 * Parse the optional paragraph tab stops.
	 * The method uses the parser of this class for reading the parameter.
	 * 
	 * @param originalLine command line to be shown in case of errors.
	 * @return Tab stops parsed for a paragraph.
	 * @throws MTextFormatException if a problem occurs.
	 */
	private List<TabStop> parseTabStops(String originalLine) throws MTextFormatException {
		// Tab stops must be enclosed in brackets, as in "(L 2cm, R 10cm)". Entries are separated
		// by commas.
		if (mParamParser.nextChar() != '(') {
			throw invalidParameter(MTextCommand.PAR, originalLine, (mParamParser.nextParam(false)), mParamParser.getLastTokenOffset(), ParserToken.createTabStop("("));
		}
		mParamParser.skip();
		List<TabStop> result = new ArrayList<TabStop>();
		String value;

		try {
			value = mParamParser.nextParamToRightBracket(true);
		} catch (InvalidParameterValueException e) {
			throw invalidParameter(MTextCommand.PAR, originalLine, e.getParameter(), e.getPosition(), ParserTokenType.TAB_STOPS);
		}

		if (mParamParser.nextChar() != ')') {
			throw invalidParameter(MTextCommand.PAR, originalLine, (mParamParser.nextParam(false)), mParamParser.getLastTokenOffset(), ParserToken.createTabStop(")"));
		}
		mParamParser.skip();
		StringTokenizer tok = new StringTokenizer(value, ",");

		while (tok.hasMoreTokens()) {
			String tab = tok.nextToken();
			tab = tab.trim();
			int pos = tab.indexOf(' ');
			// Every entry needs a type and an offset separated by a space. An entry with no space
			// is reported as missing the space.
			if (pos < 1) {
				throw invalidParameter(MTextCommand.PAR, originalLine, value, mParamParser.getLastTokenOffset(), (pos == 0 ? ParserToken.createTabStop(new String[] { "L", "R", "C", "D" })
						: ParserToken.createTabStop(" ")));
			}
			String ta = tab.substring(0, pos).toLowerCase();
			tab = tab.substring(pos + 1).trim();
			TabStop.Type type = null;
			// As with alignment, each type is accepted as a single letter or its full name. Note
			// that the full name for 'c' is "centered".
			switch (ta.charAt(0)) {
			case 'l':
				if (ta.length() == 1 || "left".equals(ta)) {
					type = TabStop.LEFT;
				}
				break;
			case 'r':
				if (ta.length() == 1 || "right".equals(ta)) {
					type = TabStop.RIGHT;
				}
				break;
			case 'c':
				if (ta.length() == 1 || "centered".equals(ta)) {
					type = TabStop.CENTERED;
				}
				break;
			case 'd':
				if (ta.length() == 1 || "decimal".equals(ta)) {
					type = TabStop.DECIMAL;
				}
				break;
			default:
				throw invalidParameter(
						MTextCommand.PAR, originalLine, value, mParamParser.getLastTokenOffset(),
						ParserToken.createTabStop(new String[] { "L", "left", "R", "right", "C", "centered", "D", "decimal" }));
			}

			// The last word may be an underline style or the unit of the offset. In "L 2 cm" it is
			// a unit, so the offset is "2 cm". In "L 2cm <style>" the last word is read as the
			// style.
			pos = tab.lastIndexOf(' ');
			String underline;
			if (pos > -1) {
				underline = tab.substring(pos + 1).trim();
				if (Constants.convertUnitName(underline) != null) {
					// Not a line style, add to offset
					ta = tab;
					underline = "";
				} else {
					ta = tab.substring(0, pos);
				}
			} else {
				ta = tab;
				underline = "";
			}

			int ofs;
				try {
					// The twip value is cast to int, so any fraction of a twip is dropped.
					ofs = (int) Constants.unitToTwips(ta);
				} catch (NumberFormatException e) {
					throw invalidParameter(
							MTextCommand.PAR, originalLine, value, mParamParser.getLastTokenOffset(), ParserToken.create(ParserTokenType.UNIT_VALUE));
				}
			// Entries without an underline style get DEFAULT.
			UnderlineStyle underlineStyle = UnderlineStyle.DEFAULT;
			if (underline.length() > 0) {
				try {
					underlineStyle = UnderlineStyle.valueOf(underline.toUpperCase());
				} catch (IllegalArgumentException e) {
					throw invalidParameter(MTextCommand.PAR, originalLine, underline, mParamParser.getLastTokenOffset(), ParserToken.createKeyword(UnderlineStyle.names()));
				}
			}
			result.add(new TabStop(ofs, type, underlineStyle));
		}
		return result;
	}
	private void expectEqChar(MTextCommand command, String lastToken) {
        // The character just before the current parser position must be '=', otherwise the key has
        // no value assignment.
        char prevChar = mParamParser.prevChar();
        if (prevChar != '=') {
        	throw invalidParameter(command, mParamParser.getOriginalLine(), lastToken, mParamParser.getLastTokenOffset(), "=");
        }
	}

    private boolean checkDuplicate(boolean checkDuplicates, Object value) {
    	// Reports a duplicate only when checking is enabled and a value is already present for the
    	// key.
    	return checkDuplicates ? (value != null) : false; 
    }

    /**
     * Parses the parameters of a .TABLE line and reports the table start, or the table end for
     * "END", to the handler. Errors from all parameters are gathered and raised together after the
     * table start has been reported.
     */
    private void parseTable(final String originalLine) throws MTextFormatException {

        // Parameters are parsed from the variable-resolved line, while error messages refer to the
        // original line.
        final String line = mHandler.resolveVariables(MTextCommand.TABLE, originalLine);

        // The start offset skips ".TABLE" plus one separator character, i.e. 6 + 1 = 7.
        mParamParser.reset(MTextCommand.TABLE, originalLine, line, ".TABLE".length() + 1);
        // ".TABLE END" in any letter case closes the table. It returns before any parameter is
        // parsed, so no table start is reported for this line.
        if ("END".equalsIgnoreCase(mParamParser.remaining().trim())) {
            mHandler.handleTableEnd();
            return;
        }

        String lastParam;
        // Each value stays null until its parameter is read. The handler call then substitutes
        // defaults for several of them: left 0, cols and rows -1, minSpace 0, and the table space
        // defaults for before and after.
        Integer before = null;
        Integer after = null;
        Integer cols = null;
        Integer rows = null;
        Integer left = null;
        int[] widthValues = null;
        Color backgroundColor = null;
        Color [] colColors = null;
        String paragraphStyle = null;
        String [] paragraphStyles = null;
        Boolean keepWithNext = null;
        Boolean keepWithPrevious = null;
        Boolean keep = null;
        Integer widows = null;
        Integer orphans = null;
        VerticalAlignment valign = null;
        Integer minSpace = null;
        ElementRoleType role = null;
        String id = null;
        TableBorderStyle style = null;

        // Only in SYNTAX_CHECK mode is a repeated parameter reported. In every other mode a repeat
        // silently overwrites the earlier value, so the last one wins.
        boolean checkDuplicates = RelaxedModeLevel.SYNTAX_CHECK.equals(mRelaxed);

        List<MTextFormatException> exceptions = new ArrayList<>();
        try {
            while(mParamParser.hasMore()) {
                try {
                    lastParam = mParamParser.nextEqDelimitedParam(true, true);
                    // Lowercasing makes parameter names case-insensitive; the name constants are
                    // lowercased as well so they compare directly.
                    lastParam = lastParam.toLowerCase();
                    boolean known = false;
                    // the value is parsed before a duplicate is reported
                    boolean throwDupException;
                    // Switching on the first character narrows the string comparisons to the names
                    // sharing that letter.
                    switch(lastParam.charAt(0)) {
                        case 'b':
                            if ("b" .equals(lastParam)) {
                                // The duplicate state is taken before the value is parsed, and the
                                // exception is thrown only afterwards. This way the parser ends up
                                // past the value, and the next loop pass starts at the next
                                // parameter instead of re-reading this value.
                                throwDupException = checkDuplicate(checkDuplicates, before);

                                expectEqChar(MTextCommand.TABLE, lastParam);
                                before = mParamParser.parseUnitValue(line, lastParam);

                                known = true;

                                // The new value has already replaced the earlier one, so even a
                                // reported duplicate leaves the last occurrence in effect.
                                if (throwDupException) {
                                    throw new DuplicateParameterException(lastParam);
                                }
                            }
                            else if ("bc".equals(lastParam) || TABLE_BACKGROUND_COLOR_ATTRIBUTE.equals(lastParam)) {
                                throwDupException = checkDuplicate(checkDuplicates, backgroundColor);

                                expectEqChar(MTextCommand.TABLE, lastParam);
                                backgroundColor = mParamParser.parseColor(MTextCommand.TABLE, originalLine, false);

                                known = true;

                                if (throwDupException) {
                                    throw new DuplicateParameterException(lastParam);
                                }
                            }
                            break;
                        case 'a':
                            if ("a" .equals(lastParam)) {
                                throwDupException = checkDuplicate(checkDuplicates, after);

                                expectEqChar(MTextCommand.TABLE, lastParam);
                                after = mParamParser.parseUnitValue(line, lastParam);

                                known = true;

                                if (throwDupException) {
                                    throw new DuplicateParameterException(lastParam);
                                }
                            }
                            break;
                        case 'c':
                            if ("cps".equals(lastParam) || TABLE_COLUMN_PARAGRAPH_STYLES_ATTRIBUTE.equals(lastParam)) {
                                expectEqChar(MTextCommand.TABLE, lastParam);
                                throwDupException = checkDuplicate(checkDuplicates, paragraphStyles);
                                paragraphStyles = parseParagraphStyles(MTextCommand.TABLE, originalLine);
                                known = true;

                                if (throwDupException) {
                                    throw new DuplicateParameterException(lastParam);
                                }
                            }
                            else if ("c".equals(lastParam) || "cols".equals(lastParam)) {
                                throwDupException = checkDuplicate(checkDuplicates, cols);

                                expectEqChar(MTextCommand.TABLE, lastParam);
                                cols = mParamParser.nextIntParam(1, true);
                                // At least one column is required; the reported range is 1 to
                                // Integer.MAX_VALUE. Rows get no such check here.
                                if (cols < 1) {
                                    throw invalidParameter(MTextCommand.TABLE, originalLine, String.valueOf(cols),
                                            mParamParser.getLastTokenOffset(), ParserToken.createRangeValue(1, Integer.MAX_VALUE));
                                }

                                known = true;

                                if (throwDupException) {
                                    throw new DuplicateParameterException(lastParam);
                                }
                            }
                            else if ("cc".equals(lastParam) || TABLE_COLUMN_COLORS_ATTRIBUTE.equals(lastParam)) {
                                throwDupException = checkDuplicate(checkDuplicates, colColors);

                                expectEqChar(MTextCommand.TABLE, lastParam);
                                colColors = parseColors(MTextCommand.TABLE, originalLine);
                                known = true;

                                if (throwDupException) {
                                    throw new DuplicateParameterException(lastParam);
                                }
                            }
                            break;
                        case 'r':
                            if ("r" .equals(lastParam) || "rows".equals(lastParam)) {
                                throwDupException = checkDuplicate(checkDuplicates, rows);

                                expectEqChar(MTextCommand.TABLE, lastParam);
                                // Rows are not range-checked here; an absent value reaches the
                                // handler as -1.
                                rows = mParamParser.nextIntParam(0, true);
                                known = true;

                                if (throwDupException) {
                                    throw new DuplicateParameterException(lastParam);
                                }
                            }
                            else if ("Role".toLowerCase().equals(lastParam)) {
                                throwDupException = checkDuplicate(checkDuplicates, role);
                                expectEqChar(MTextCommand.TABLE, lastParam);
                                role = getElementRoleParam(line, mParamParser);
                                known = true;

                                if (throwDupException) {
                                    throw new DuplicateParameterException(lastParam);
                                }
                            }
                            break;
                        case 's':
                            if ("s".equals(lastParam) || "style".equals(lastParam)) {
                                throwDupException = checkDuplicate(checkDuplicates, style);

                                expectEqChar(MTextCommand.TABLE, lastParam);
                                style = parseTableBorderStyle(MTextCommand.TABLE, originalLine);

                                known = true;

                                if (throwDupException) {
                                    throw new DuplicateParameterException(lastParam);
                                }
                            }
                            else if (PAR_SPACEAFTER_LOWERCASE.equals(lastParam)) {
                                // This shares the variable with "a", so "a" followed by
                                // "spaceAfter" counts as a duplicate of the same setting.
                                throwDupException = checkDuplicate(checkDuplicates, after);

                                expectEqChar(MTextCommand.TABLE, lastParam);
                                after = mParamParser.parseUnitValue(line, lastParam);

                                known = true;

                                if (throwDupException) {
                                    throw new DuplicateParameterException(lastParam);
                                }
                            }
                            else if (PAR_SPACEBEFORE_LOWERCASE.equals(lastParam)) {
                                // This shares the variable with "b", so "b" followed by
                                // "spaceBefore" counts as a duplicate of the same setting.
                                throwDupException = checkDuplicate(checkDuplicates, before);

                                expectEqChar(MTextCommand.TABLE, lastParam);
                                before = mParamParser.parseUnitValue(line, lastParam);

                                known = true;

                                if (throwDupException) {
                                    throw new DuplicateParameterException(lastParam);
                                }
                            }
                            break;
                        case 'l':
                            if ("l" .equals(lastParam) || "left".equals(lastParam)) {
                                throwDupException = checkDuplicate(checkDuplicates, left);

                                expectEqChar(MTextCommand.TABLE, lastParam);
                                left = mParamParser.parseUnitValue(line, lastParam);

                                known = true;

                                if (throwDupException) {
                                    throw new DuplicateParameterException(lastParam);
                                }
                            }
                            break;
                        case 'k':
                            // For the keep parameters no '=' is checked through expectEqChar;
                            // reading the value is left entirely to nextBooleanParam.
                            if ("kn" .equals(lastParam) || PAR_KEEPWITHNEXT_ATTRIBUTE.equals(lastParam)) {
                                throwDupException = checkDuplicate(checkDuplicates, keepWithNext);

                                keepWithNext = mParamParser.nextBooleanParam(false, true);

                                known = true;

                                if (throwDupException) {
                                    throw new DuplicateParameterException(lastParam);
                                }
                            }
                            else  if ("kp" .equals(lastParam) || PAR_KEEPWITHPREVIOUS_ATTRIBUTE.equals(lastParam)) {
                                throwDupException = checkDuplicate(checkDuplicates, keepWithPrevious);

                                keepWithPrevious = mParamParser.nextBooleanParam(false, true);
                                known = true;

                                if (throwDupException) {
                                    throw new DuplicateParameterException(lastParam);
                                }
                            }
                            else if ("keep".equals(lastParam)) {
                                throwDupException = checkDuplicate(checkDuplicates, keep);

                                keep = mParamParser.nextBooleanParam(false, true);
                                known = true;

                                if (throwDupException) {
                                    throw new DuplicateParameterException(lastParam);
                                }
                            }
                            break;
                        case 'v':
                            // vAlign is read without expectEqChar, and its raw value goes to
                            // parseVAlign.
                            if (PARAM_VALIGN_LOWERCASE.equals(lastParam)) {
                                throwDupException = checkDuplicate(checkDuplicates, valign);

                                String value = mParamParser.nextParam(true);
                                valign = parseVAlign(line, value);

                                known = true;

                                if (throwDupException) {
                                    throw new DuplicateParameterException(lastParam);
                                }
                            }
                            break;
                        case 'm':
                            if ("minspace".equals(lastParam)) {
                                throwDupException = checkDuplicate(checkDuplicates, minSpace);

                                expectEqChar(MTextCommand.TABLE, lastParam);
                                minSpace = mParamParser.parseUnitValue(line, lastParam);

                                known = true;

                                if (throwDupException) {
                                    throw new DuplicateParameterException(lastParam);
                                }
                            }
                            break;
                        case 'w':
                            if ("w".equals(lastParam) || "widths".equals(lastParam)) {
                                throwDupException = checkDuplicate(checkDuplicates, widthValues);

                                expectEqChar(MTextCommand.TABLE, lastParam);
                                // Widths must be written as a bracketed, comma-separated list, for
                                // example "w=(2cm,3cm)".
                                if (mParamParser.nextChar() != '(') {
                                    int pos = mParamParser.getPos();
                                    throw invalidParameter(MTextCommand.TABLE, originalLine, mParamParser.nextParam(false),
                                            pos, "(");
                                }
                                mParamParser.skip();
                                String value;
                                try {
                                    value = mParamParser.nextParamToRightBracket(true);
                                }
                                catch(InvalidParameterValueException ex) {
                                    // If the closing bracket is there, it is skipped before the
                                    // error is thrown, so parsing continues after the list.
                                    if (mParamParser.nextChar() != ')') {
                                        throw invalidParameter(MTextCommand.TABLE, originalLine, mParamParser.nextParam(false),
                                                mParamParser.getLastTokenOffset(), ")");
                                    }

                                    mParamParser.skip();

                                    throw invalidParameter(MTextCommand.TABLE, originalLine, ex.getParameter(),
                                            mParamParser.getLastTokenOffset(), ParserTokenType.INTEGER_LIST);
                                }
                                if (mParamParser.nextChar() != ')') {
                                    throw invalidParameter(MTextCommand.TABLE, originalLine, mParamParser.nextParam(false),
                                            mParamParser.getLastTokenOffset(), ")");
                                }
                                mParamParser.skip();

                                // StringTokenizer drops empty tokens, so "(1,,2)" gives two
                                // widths, not three. A list with no tokens gives a zero-length
                                // array.
                                StringTokenizer tok = new StringTokenizer(value, ",");
                                widthValues = new int[tok.countTokens()];
                                int idx = 0;
                                try {
                                    while(tok.hasMoreTokens()) {
                                        // Each width is converted to twips, and the cast drops any
                                        // fractional part.
                                        widthValues[idx++] = (int) Constants.unitToTwips(tok.nextToken().trim());
                                    }
                                } catch (NumberFormatException ex) {
                                    throw invalidNumericParameter(MTextCommand.TABLE, originalLine, value,
                                            mParamParser.getLastTokenOffset());
                                }

                                known = true;

                                if (throwDupException) {
                                    throw new DuplicateParameterException(lastParam);
                                }
                            }
                            else if ("widows".equals(lastParam)) {
                                throwDupException = checkDuplicate(checkDuplicates, widows);

                                widows = mParamParser.nextIntParam(0, true);
                                known = true;

                                if (throwDupException) {
                                    throw new DuplicateParameterException(lastParam);
                                }
                            }
                            break;
                        case 'o':
                            if ("orphans".equals(lastParam)) {
                                throwDupException = checkDuplicate(checkDuplicates, orphans);

                                orphans = mParamParser.nextIntParam(0, true);
                                known = true;

                                if (throwDupException) {
                                    throw new DuplicateParameterException(lastParam);
                                }
                            }
                            break;
                        case 'p':
                            if (TABLE_PARAGRAPH_STYLE_ATTRIBUTE.equals(lastParam)) {
                                throwDupException = checkDuplicate(checkDuplicates, paragraphStyle);

                                expectEqChar(MTextCommand.TABLE, lastParam);
                                paragraphStyle = mParamParser.nextAposParam(true);

                                known = true;

                                if (throwDupException) {
                                    throw new DuplicateParameterException(lastParam);
                                }
                            }
                            break;
                        case 'i':
                            if (TABLE_ID.equals(lastParam)) {
                                throwDupException = checkDuplicate(checkDuplicates, id);

                                // Id is read without expectEqChar, unlike paragraph style.
                                id = mParamParser.nextAposParam(true);

                                known = true;

                                if (throwDupException) {
                                    throw new DuplicateParameterException(lastParam);
                                }
                            }
                            break;
                    }

                    // A parameter counts as unknown when no case matches its first character, or
                    // when the case matches but none of its names do.
                    if (!known) {
                        // The offset is taken before the value is skipped, so the error points at
                        // the parameter name.
                        int pos = mParamParser.getLastTokenOffset();

                        // skip the value of the unknown parameter
                        mParamParser.skipRightEqPart();

                        throw invalidParameter(MTextCommand.TABLE, originalLine, lastParam,
                                pos, new String [] { TABLE_BACKGROUND_COLOR_ATTRIBUTE, "cols", TABLE_COLUMN_COLORS_ATTRIBUTE, "rows",
                                        "left", "style", "spaceAfter", "spaceBefore", "widths", TABLE_COLUMN_PARAGRAPH_STYLES_ATTRIBUTE,
                                        TABLE_PARAGRAPH_STYLE_ATTRIBUTE, "Role" });

                    }

                } catch(MTextFormatException ex) {
                    // Each parameter's error is collected here and the loop goes on with the next
                    // parameter; the parser has already been moved past the bad value.
                    exceptions.add(ex);
                }
            }

            // Errors are handed to checkExceptions only after every parameter has been read, so
            // one bad parameter does not stop the rest of the line from being parsed.
            checkExceptions(exceptions);
        } finally {
            // the table is started also when parameters were invalid
            mHandler.handleTableStart(style, (left != null) ? left.intValue() : 0,
                    (before != null) ? before.intValue() : Constants.DEFAULT_TABLE_SPACE_BEFORE,
                    (after != null) ? after.intValue() : Constants.DEFAULT_TABLE_SPACE_AFTER,
                    (cols != null) ? cols.intValue() : -1,
                    (rows != null) ? rows.intValue() : -1,
                    widthValues,
                    backgroundColor,
                    colColors,
                    paragraphStyle,
                    paragraphStyles,
                    keepWithPrevious,
                    keepWithNext,
                    valign,
                    (minSpace != null) ? minSpace : 0,
                    role,
                    id,
                    keep,
                    widows,
                    orphans);
        }
    }

    /**
     * Reads a bracketed list of colors, for example "(c1 c2)". An empty "()" gives an empty array.
     */
    private Color [] parseColors(MTextCommand command, String originalLine) {

        ArrayList<Color> colors = new ArrayList<>();

        if (mParamParser.nextChar() != '(') {
            throw invalidParameter(command, originalLine, mParamParser.nextParam(false),
                    mParamParser.getLastTokenOffset(), "(");
        }
        mParamParser.skip();

        while (mParamParser.nextChar() != ')') {
            // If the input ends before ')', the missing bracket is reported.
            if (!mParamParser.hasMore()) {
                throw invalidParameter(command, originalLine, mParamParser.nextParam(false),
                        mParamParser.getLastTokenOffset(), ")");
            }

            Color color = mParamParser.parseColor(command, originalLine, true, true, true);
            colors.add(color);
        }
        // This skips the closing ')' so the next parameter starts after the list.
        mParamParser.skip();

        return colors.toArray(new Color[colors.size()]);
    }

    /**
     * Reads a bracketed list of paragraph style names. An empty "()" gives an empty array.
     */
    private String [] parseParagraphStyles(MTextCommand command, String originalLine) {

        ArrayList<String> styles = new ArrayList<>();

        if (mParamParser.nextChar() != '(') {
            throw invalidParameter(command, originalLine, mParamParser.nextParam(false),
                    mParamParser.getLastTokenOffset(), "(");
        }
        mParamParser.skip();

        while (mParamParser.nextChar() != ')') {
            // If the input ends before ')', the missing bracket is reported.
            if (!mParamParser.hasMore()) {
                throw invalidParameter(command, originalLine, mParamParser.nextAposParam(false),
                        mParamParser.getLastTokenOffset(), ")");
            }

            String styleName = parseStyle(command, originalLine, true, true, true);
            styles.add(styleName);
        }
        mParamParser.skip();

        return styles.toArray(new String[styles.size()]);
    }

    /**
     * Reads a border style value up to the right bracket and maps it to a TableBorderStyle. Every
     * failure is reported as a format error at its position in the line.
     */
    private TableBorderStyle parseTableBorderStyle(MTextCommand command, String originalLine) throws MTextFormatException {

        String param;
        try {
            param = mParamParser.nextParamToRightBracket(false);
        } catch(InvalidParameterValueException ex) {
            throw invalidParameter(command, originalLine, ex.getParameter(),
                    ex.getPosition(), TableBorderStyle.getNames());
        }

        // Positions in errors from forName are relative to the value, so this offset is added to
        // place them within the line.
        int startPos = mParamParser.getLastTokenOffset();

        TableBorderStyle style;
        try {
            style = TableBorderStyle.forName(param);
        } catch(InvalidIntegerParameterValueException ex) {
            throw invalidNumericParameter(command, originalLine, ex.getParameter(),
                    startPos + ex.getPosition());
        } catch(InvalidParameterValueException ex) {
            throw invalidParameter(command, originalLine, ex.getParameter(),
                    startPos + ex.getPosition(), ex.getExpectedToken());
        }

        // A null result means the name is unknown; the valid style names are offered as expected
        // values.
        if (style == null) {
            throw invalidParameter(command, originalLine, param, startPos, TableBorderStyle.getNames());
        }

        return style;
    }

	/**
	 * Parses a ".ROW" command
	 * @param originalLine the command line; taken as basis for potential error reports
	 * @throws MTextFormatException
	 */
	private void parseRow(String originalLine) throws MTextFormatException
	{
		// The resolved line is parsed, while originalLine is kept for error reports.
		String line = mHandler.resolveVariables(MTextCommand.ROW, originalLine);
		// Starts the parser right after ".ROW ".
		mParamParser.reset(MTextCommand.ROW, originalLine, line, ".ROW".length() + 1);

		// Only a parameter list consisting of END alone ends the row; END mixed with other
		// parameters is reported as an unknown parameter.
		if ("END".equalsIgnoreCase(mParamParser.remaining().trim()))
		{
			// A .ROW END
			mHandler.handleTableRowEnd();
			return;
		}

		TableBorderStyle style = null;
		String parStyle = null;
		Color backgroundColor = null;
		Boolean keepWithNext = null;
		Boolean keepWithPrevious = null;
		VerticalAlignment valign = null;
		ElementRoleType role = null;
		String id = null;
		int columns = -1;

		// keep the execution as long as possible to check all parameters in order to detect also 
		// following issues 
		try 
		{
			// Errors are gathered per parameter so one bad parameter does not hide later ones;
			// they go to checkExceptions only after the whole line was read.
			List<MTextFormatException> errors = new ArrayList<MTextFormatException>();
			while (mParamParser.hasMore())
			{
				try
				{
					boolean accepted = false; 
					// Lowercased so matching is case-insensitive; the name constants above are
					// lowercased for the same reason.
					String param = mParamParser.nextEqDelimitedParam(true, true).toLowerCase();
					// Dispatches on the first letter, then compares the full name, so short
					// aliases such as "bc" share a case with the long names.
					switch (param.charAt(0))
					{
						case 'b' :
							if ("bc".equals(param) ||  
								TABLE_BACKGROUND_COLOR_ATTRIBUTE.equals(param)) 
							{
								backgroundColor = mParamParser.parseColor(MTextCommand.ROW, originalLine, 
									false);
								accepted = true;
							}
							break;
							
						case 'c' :
							if ("c".equals(param) || "cols".equals(param))
							{
								String cols = mParamParser.nextParam(true);
		
								try
								{
									columns = Integer.parseInt(cols);
									// Zero and negative counts are rejected, so -1 keeps meaning
									// that no count was specified.
									if (columns < 1)
										throw invalidParameter(MTextCommand.ROW, originalLine, cols, 
												mParamParser.getLastTokenOffset(), 
												ParserToken.createRangeValue(1, Integer.MAX_VALUE));
								}
								catch (NumberFormatException e)
								{
									throw invalidNumericParameter(MTextCommand.ROW, originalLine, cols, 
											mParamParser.getLastTokenOffset());
								}
								accepted = true;
							}
							break;
							
						case 'i':
							if (TABLE_ID.equals(param))
							{
								id = mParamParser.nextAposParam(true);
								accepted = true;
							}
							break;
							
						case 'k' :
							if ("kn".equals(param) ||  
								PAR_KEEPWITHNEXT_ATTRIBUTE.equals(param)) 
							{
								boolean value = mParamParser.nextBooleanParam(false, true);
								accepted = true;
								keepWithNext = Boolean.valueOf(value);
							}
							else if ("kp".equals(param) ||  
								PAR_KEEPWITHPREVIOUS_ATTRIBUTE.equals(param)) 
							{
								boolean value = mParamParser.nextBooleanParam(false, true);
								accepted = true;
								keepWithPrevious = Boolean.valueOf(value);
							}
							break;
							
						case 'p' :
							if (TABLE_PARAGRAPH_STYLE_ATTRIBUTE.equals(param))
							{
								parStyle = parseStyle(MTextCommand.ROW, originalLine, 
										false, false, true);
								accepted = true;
							}
							break;
							
						case 'r' :
							if ("Role".toLowerCase().equals(param))
							{
								role = getElementRoleParam(line, mParamParser);
								accepted = true;
							}
							break;
							
						case 's' :
							if ("s".equals(param) || "style".equals(param))
							{
								style = parseTableBorderStyle(MTextCommand.ROW, originalLine);
								accepted = true;
							}
							break;
							
						case 'v' :
							if (PARAM_VALIGN_LOWERCASE.equals(param))
							{
								String value = mParamParser.nextParam(true);
								valign = parseVAlign(line, value);
								accepted = true;
							}
							break;
							
						default : break;
					}
					
					if (!accepted)
					{
						int offset = mParamParser.getLastTokenOffset();
						// The value must be skipped before throwing, or the next loop pass would
						// read it as a parameter name and add a second, misleading error.
						mParamParser.skipRightEqPart(); // skip parameter value
						throw invalidParameter(MTextCommand.ROW, originalLine, param, offset,
							new String [] {
								TABLE_BACKGROUND_COLOR_ATTRIBUTE,
								"cols",
								"style"
								});
					}
				}
				catch (MTextFormatException e)
				{
					errors.add(e);
				}
			}
			
			checkExceptions(errors);
		}
		finally
		{
			// Runs in finally so the row start is always reported, even when a parameter failed or
			// checkExceptions gives up. The handler then gets whatever was parsed, with columns
			// still -1 when no valid cols value was given.
			mHandler.handleTableRowStart(style, columns, backgroundColor, 
					parStyle, keepWithPrevious, keepWithNext, valign, role, id);
		}
	}

	/**
	 * Parses a ".CELL" command
	 * @param originalLine the command line; taken as basis for potential error reports
	 * @throws MTextFormatException
	 */
	private void parseCell(String originalLine) throws MTextFormatException
	{
		String line = mHandler.resolveVariables(MTextCommand.CELL, originalLine);
		mParamParser.reset(MTextCommand.CELL, originalLine, line, ".CELL".length() + 1);

		if ("END".equalsIgnoreCase(mParamParser.remaining().trim()))
		{
			// A .CELL END
			mHandler.handleTableCellEnd();
			return;
		}

		Border leftBorder = null;
		Border rightBorder = null;
		Border topBorder = null;
		Border bottomBorder = null;
		Color backgroundColor = null;
		String parStyle = null;
		int width = 0;
		TableBorderStyle style = null;
		VerticalAlignment valign = null;
		Integer span = null;
		ElementRoleType role = null;
		String id = null;

		// keep the execution as long as possible to check all parameters in order to detect also 
		// following issues 
		try 
		{
			List<MTextFormatException> errors = new ArrayList<MTextFormatException>();
			while (mParamParser.hasMore())
			{
				try
				{
					String next = mParamParser.nextEqDelimitedParam(true, true);
					next = next.toLowerCase();
					
					boolean accepted = false;
					switch (next.charAt(0))
					{
						case 'b':
							if ("b".equals(next) ||
								"bottom".equals(next) )
							{
								bottomBorder = mParamParser.parseBorder(originalLine);
								accepted = true;
							}
							else if ("bc".equals(next) ||  
								TABLE_BACKGROUND_COLOR_ATTRIBUTE.equals(next)) 
							{
								backgroundColor = mParamParser.parseColor(MTextCommand.CELL, originalLine, 
									false);
								accepted = true;
							}
							break;
													
						case 'i':
							if (TABLE_ID.equals(next))
							{
								id = mParamParser.nextAposParam(true);
								accepted = true;
							}
							break;
							
						case 'l':
							if ("l".equals(next) ||
								"left".equals(next) )
							{
								leftBorder = mParamParser.parseBorder(originalLine);
								accepted = true;
							}
							break;
							
						case 'p' :
							if (TABLE_PARAGRAPH_STYLE_ATTRIBUTE.equals(next))
							{
								parStyle = parseStyle(MTextCommand.CELL, originalLine, 
										false, false, true);
								accepted = true;
							}
							break;

						case 'r':
							if ("r".equals(next) ||
								"right".equals(next) )
							{
								rightBorder = mParamParser.parseBorder(originalLine);
								accepted = true;
							}
							else if ("Role".toLowerCase().equals(next))
							{
								role = getElementRoleParam(line, mParamParser);
								accepted = true;
							}
							break;
							
						case 's':
							if ("s".equals(next) ||
								"style".equals(next) )
							{
								style = parseTableBorderStyle(MTextCommand.CELL, originalLine);
								accepted = true;
							}
							else if ("span".equals(next))
							{
								span = mParamParser.nextIntParam(1, true);
								accepted = true;
							}
							break;
							
						case 't':
							if ("t".equals(next) ||
								"top".equals(next) )
							{
								topBorder = mParamParser.parseBorder(originalLine);
								accepted = true;
							}
							break;
							
						case 'v':
							if (PARAM_VALIGN_LOWERCASE.equals(next))
							{
								String value = mParamParser.nextParam(true);
								valign = parseVAlign(line, value);
								accepted = true;
							}
							break;
							
						case 'w':
							if ("w".equals(next) ||
								"width".equals(next) )
							{
								width = mParamParser.parseUnitValue(line, next);
								accepted = true;
							}
							break;
							
						default: break;
					}
					
					if (!accepted)
					{
						int offset = mParamParser.getLastTokenOffset();
						mParamParser.skipRightEqPart(); // skip parameter value
						throw invalidParameter(MTextCommand.CELL, originalLine, next, offset,
							new String [] {
								"bottom",
								TABLE_BACKGROUND_COLOR_ATTRIBUTE,
								"left",
								"right",
								"top",
								"style",
								"width",
								"span"
								});
					}
				}
				catch (MTextFormatException e)
				{
					errors.add(e);
				}
			}
			
			checkExceptions(errors);
		}
		finally
		{
			// As in parseRow, the cell start is reported in every case, with width 0 and null for
			// every parameter that was missing or rejected.
			mHandler.handleTableCellStart(style, width, leftBorder, topBorder, rightBorder, bottomBorder, 
					backgroundColor, parStyle, valign, span, role, id);
		}
	}

	private VerticalAlignment parseVAlign(String line, String value)
	{
		try
		{
			// Uppercasing lets a value in any case match the enum constant names.
			return VerticalAlignment.valueOf(value.toUpperCase());
		}
		catch (IllegalArgumentException e)
		{
			throw invalidParameter(mParamParser.getCommand(), line, value, 
					mParamParser.getLastTokenOffset(), 
					ParserToken.create(ParserTokenType.KEYWORD, 
						getAllowedEnumValues(VerticalAlignment.class, true)));
		}
	}

	/**
	 * Tries to parse a style parameter. 
	 * <p>This method reads the style parameter as raw string up to the next 
	 * right bracket and uses this as style ID.</p><p>If the parameter is empty, 
	 * <code>null</code> is returned.</p>
	 * <p>An {@link InvalidParameterValueException} thrown by the parser is reported as 
	 * {@link MTextFormatException}.</p>
	 * @param command the current command being executing the parsing; required for reporting errors 
	 * @param originalLine the original line; required for error handling
	 * @param leftBracket flag if the left bracket ('(') has already been read
	 * @param multiple flag, if multiple values for the attribute may be specified. 
	 * @param required flag, if the value is required; currently not evaluated. 
	 * @return the style ID or <code>null</code> if the parameter is empty
	 * @throws MTextFormatException if the parameter value is invalid
	 */
	private String parseStyle(MTextCommand command, String originalLine, 
			boolean leftBracket, boolean multiple, boolean required) throws MTextFormatException
	{
		String style;
		try
		{
			// Do not skip leading and trailing whitespaces which may be necessary 
			// for the Paragraph Style parameter. 
			style = mParamParser.nextParamToRightBracket(leftBracket, multiple, false);
		}
		catch (InvalidParameterValueException e)
		{
			throw invalidParameter(command, originalLine, e.getParameter(), 
					mParamParser.getLastTokenOffset(), 
					ParserTokenType.COLOR);
		}

		// An empty style parameter yields null, which the callers pass on as no paragraph style.
		if (style.length() == 0)
		{
			return null;
		}
		else return style;
	}

	/**
	 * Multiplies by 50 in double so the product cannot overflow int before the cast; for example,
	 * 1440 twips give 72000.
	 */
	private int convertTwips(int value)
	{
		// Converts a twips value into the internal unit
		double result = value * 50D;
		// A double outside the int range is clamped to Integer.MIN_VALUE or Integer.MAX_VALUE by
		// this cast.
		return (int) result;
	}

	/**
	 * Handles the table tags "T ", "TR", "TD" and "TX"; a tag with any other prefix is ignored
	 * without error.
	 */
	private void parseTag(String originalLine, String tagName) throws MTextFormatException
	{
		int len = tagName.length();
		// The trailing space keeps "TR", "TD" and "TX" tags out of this branch; scanning starts at
		// that space.
		if (tagName.startsWith("T "))
		{
			int pos = "T".length();
			
			StringBuffer name = new StringBuffer();
			StringBuffer value = new StringBuffer();
			// Integer.MIN_VALUE marks a value that was not given; both r and c are required and
			// are checked after the loop.
			int rows = Integer.MIN_VALUE;
			int cols = Integer.MIN_VALUE;
			int left = 0;
			int [] colWidths = null;
			while (pos < len)
			{
				pos = nextJediInfoParam(pos, tagName, name, value);
				// An empty name means no further parameter, which ends the scan even if characters
				// remain.
				if (name.length() == 0)
					break;
				
				// Only the first letter of a name is checked, so any name starting with 'r', 'c',
				// 'l' or 'w' selects that value, and other names are ignored.
				switch (name.charAt(0))
				{
					case 'r' :
						rows = Integer.parseInt(value.toString());
						if (rows < 0)
							throw invalidParameter(MTextCommand.DSC, originalLine, tagName, 
									mParamParser.getLastTokenOffset(), 
									ParserToken.createRangeValue(0, Integer.MAX_VALUE));
						break;
						
					case 'c' :
						cols = Integer.parseInt(value.toString());
						if (cols < 0)
							throw invalidParameter(MTextCommand.DSC, originalLine, tagName, 
									mParamParser.getLastTokenOffset(), 
									ParserToken.createRangeValue(0, Integer.MAX_VALUE));
						break;
					
					case 'l' :
						left = convertTwips(Integer.parseInt(value.toString()));
						break;

					case 'w' :
						// Uses cols as parsed so far, so the 'c' entry has to come before 'w' in
						// the tag.
						colWidths = splitColumnWidths(value, cols);
						break;
				}
			}
			
			if (rows < 0)
				throw invalidParameter(MTextCommand.DSC, originalLine, tagName, 
						mParamParser.getLastTokenOffset(), "r");
			
			if (cols < 0)
				throw invalidParameter(MTextCommand.DSC, originalLine, tagName, 
						mParamParser.getLastTokenOffset(), "c");
			
			// Only the indent, the column and row counts and the widths come from the tag; every
			// other table property is passed as null or 0.
			mHandler.handleTableStart(
					null, // style
					left, // left indention
					0, // top spacing
					0, // bottom spacing
					cols, rows, 
					colWidths, 
					null, null, null, null, null, null, null, 
					0, 
					null, null, null, null, null);
			return;
		}

		if (tagName.startsWith("TR"))
		{
			int pos = "TR".length();
			
			StringBuffer name = new StringBuffer();
			StringBuffer value = new StringBuffer();
			// Stays Integer.MIN_VALUE when the tag has no c entry and is passed on unchanged.
			int cols = Integer.MIN_VALUE;
			while (pos < len)
			{
				pos = nextJediInfoParam(pos, tagName, name, value);
				if (name.length() == 0)
					break;
				
				switch (name.charAt(0))
				{
					case 'c' :
						cols = Integer.parseInt(value.toString());
						break;
				}
			}

			mHandler.handleTableRowStart(
					null, // table row style
					cols,
					null, // background color 
					null, null, null, // paragraph style, keep together  
					null, // vertical alignment 
					null, // role
					null); // id
			return;
		}
		
		if (tagName.startsWith("TD"))
		{
			StringBuffer name = new StringBuffer();
			StringBuffer value = new StringBuffer();
			int pos = "TD".length();			
			
			Border leftBorder = null;
			Border rightBorder = null;
			Border topBorder = null;
			Border bottomBorder = null;
			// Stays Integer.MIN_VALUE when the tag has no w entry.
			int innerWidth = Integer.MIN_VALUE;
			
			while (pos < len)
			{
				pos = nextJediInfoParam(pos, tagName, name, value);
				if (name.length() == 0)
					break;
				
				switch (name.charAt(0))
				{
					case 'w' :
						try
						{
							innerWidth = convertTwips(Integer.parseInt(value.toString()));
						}
						catch (NumberFormatException e)
						{
							throw invalidNumericParameter(MTextCommand.DSC, originalLine, 
									value.toString(), 
									mParamParser.getLastTokenOffset());
						}
						break;

					case 'l' :
						leftBorder = parseTableBorder(value.toString());
						break;
						
					case 'r' :
						rightBorder = parseTableBorder(value.toString());
						break;

					case 't' :
						topBorder = parseTableBorder(value.toString());
						break;
					case 'b' :
						bottomBorder = parseTableBorder(value.toString());
						break;
				}
			}

			mHandler.handleTableCellStart(
					null, // table cell style
					innerWidth,
					leftBorder, topBorder, rightBorder, bottomBorder,
					null, // background color 
					null, // paragraph property style
					null, // vertical alignment 
					null, // span
					null, // role
					null); // id
			return;
		}

		if (tagName.startsWith("TX"))
		{
			mHandler.handleTableExtraStart();
			return ;
		}
	}
	
	
	private void parseTextLine(String line) throws MTextFormatException
	{
		mHandler.handleTextLine(line);
	}

	private void parseTop(String originalLine) throws MTextFormatException
	{
		String resolvedLine = mHandler.resolveVariables(MTextCommand.TOP, originalLine);
		mParamParser.reset(MTextCommand.TOP, originalLine, resolvedLine, 5);

		// A bare .TOP reports an empty model name.
		if (!mParamParser.hasMore())
		{
			mHandler.handleTopModel("");
			return;
		}

		String paramStr = mParamParser.nextAposParam(true);

		switch (paramStr.charAt(0))
		{
			case '#' :
				mHandler.handleTopModel(paramStr);
				checkTooManyParameters(originalLine, 1);
				return;
				
			// Keywords are compared case-sensitively here, unlike the .ROW and .CELL parameters.
			case 'E' :
				if ("END".equals(paramStr))
				{
					mHandler.handleTopInline(false);
					checkTooManyParameters(originalLine, 1);
					return;
				}
				else if ("EXIT".equals(paramStr))
				{
					// Exit. An optional message when leaving is given as parameter
					mHandler.handleTopExit(mParamParser.remaining());
					return;
				}
				// An E or S word that matches none of the keywords falls through to the
				// invalid-parameter error; EXIT skips the parameter count check because the rest
				// of the line is its message.
				break;

			case 'S' :
				if ("START".equals(paramStr))
				{
					mHandler.handleTopInline(true);
					checkTooManyParameters(originalLine, 1);
					return;
				}
				break;
		}

		// Invalid parameter
		throw invalidParameter(MTextCommand.TOP, originalLine, paramStr.toString(), 
			mParamParser.getLastTokenOffset(), 
			ParserToken.create(ParserTokenType.KEYWORD_OR_MODEL, 
				new String [] {"END","EXIT","START"}));
	}


	private void parseTxt(String line) throws MTextFormatException
	{
		// The .TXT line is parsed without variable resolution.
		mParamParser.reset(MTextCommand.TXT, line, line, 5);
		
		VariableName var = mParamParser.nextTargetVariable();
		
		// Integer.MIN_VALUE marks that no length was given.
		int length = Integer.MIN_VALUE;
		if (mParamParser.isNextParamInteger())
			length = mParamParser.nextIntParam(Integer.MIN_VALUE, false);

		String description = mParamParser.remaining(); 
		mHandler.handleTxt(var, length, description);
	}
	
	private void parseXof(String line) throws MTextFormatException
	{
		mParamParser.reset(MTextCommand.XOF, line);
		mHandler.handleXOnOff(XOnOffValue.OFF);
		checkTooManyParameters(line, 0);
	}

	private void parseXon(String line) throws MTextFormatException
	{
		mParamParser.reset(MTextCommand.XON, line);
		XOnOffValue value = XOnOffValue.ON;
		
		// Check for optional 'FORCE'
		String param = mParamParser.nextParam(false);
		// FORCE is matched in any case.
		if ("FORCE".equalsIgnoreCase(param))
			value = XOnOffValue.FORCE;

		// Set model to "ON" or "FORCE"
		mHandler.handleXOnOff(value);
		checkTooManyParameters(line, 0);
	}

	private void parseXCaret(String line) throws MTextFormatException
	{
		mParamParser.reset(MTextCommand.XCARET, line);
		mHandler.handleXCaret();
		checkTooManyParameters(line, 0);
	}

	private void parseErr(String line) throws MTextFormatException
	{
		mParamParser.reset(MTextCommand.ERR, line, line, 5);
		String errorModel = mParamParser.nextAposParam(false);
		mHandler.handleErr(errorModel);

		// Check for too many parameters
		checkTooManyParameters(line, 1);
	}

	private void parseFixMe(String line) throws MTextFormatException
	{
		
		mParamParser.reset(MTextCommand.FIXME, line);
		String message = mParamParser.remaining();
		mHandler.handleFixMe(message);
	}
	
	private void parseCompatibility(String line) throws MTextFormatException
	{
		// The only recognized option is "textPosition", which currently has no effect.
		mParamParser.reset(MTextCommand.COMPATIBILITY, line);
		String next = mParamParser.nextEqDelimitedParam(true, true).toLowerCase();
		switch (next.charAt(0))
		{
			case 't' :
				if (next.equals("textposition"))
				{
					return;
				}
		}
	}
	
	
	private void parseToDo(String line) throws MTextFormatException
	{
		mParamParser.reset(MTextCommand.TODO, line);
		String message = mParamParser.remaining();
		mHandler.handleToDo(message);
	}

	private void parseTableHeaderFooter(String originalLine, boolean isHeader) throws MTextFormatException
	{
		MTextCommand command = isHeader ? MTextCommand.TABLEHEADER : MTextCommand.TABLEFOOTER;
		// Resolve all variables in the command line
		String line = mHandler.resolveVariables(command, originalLine);
		// ".TABLEHEADER" and ".TABLEFOOTER" have the same length, so one offset serves both
		// commands.
		mParamParser.reset(command, originalLine, line, ".TABLEHEADER".length() + 1);

		//	.TABLEHEADER
		//	.TABLEFOOTER
		//	.TABLEHEADER headerOnFirstPage
		//	.TABLEFOOTER footerOnLastPage
		
		if (!mParamParser.hasMore())
		{
			// Without parameters the header is shown on the first page, or the footer on the last
			// page.
			mHandler.handleTableHeaderFooterStart(isHeader, true);
			return;
		}
		
		if ("END".equalsIgnoreCase(mParamParser.remaining().trim()))
		{
			mHandler.handleTableHeaderFooterEnd(isHeader);
			return;
		}

		boolean onFirstLastPage = true;
		// keep the execution as long as possible to check all parameters in order to detect also 
		// following issues 
		try 
		{
			List<MTextFormatException> errors = new ArrayList<MTextFormatException>();
				while (mParamParser.hasMore())
				{
					try
					{
						String param = mParamParser.nextEqDelimitedParam(true, true).toLowerCase();
						// Only the option that matches the command kind is accepted, so
						// headerOnFirstPage on a footer is rejected.
						if (isHeader && TABLE_HEADER_ON_FIRST_PAGE.equals(param))
						{
							onFirstLastPage = mParamParser.nextBooleanParam(false, true);
						}
						else if (!isHeader && TABLE_FOOTER_ON_LAST_PAGE.equals(param))
						{
							onFirstLastPage = mParamParser.nextBooleanParam(false, true);
						}
						else
						{
							// The error names the option in its mixed-case spelling, although
							// matching is done in lowercase.
							String onPagePropertyNormalCase = isHeader ? 
									"headerOnFirstPage" : "footerOnLastPage";
							throw invalidParameter(command, originalLine, 
									param, mParamParser.getLastTokenOffset(), 
									ParserToken.createKeyword(
											new String[] {"END", onPagePropertyNormalCase}));
						}
					}

					catch (MTextFormatException e)
					{
						errors.add(e);
					}
				}
			checkExceptions(errors);
		}
		finally
		{
			// The header or footer start is always reported, even after parameter errors, with
			// onFirstLastPage still true unless a valid boolean was read.
			mHandler.handleTableHeaderFooterStart(isHeader, onFirstLastPage);
		}
	}
	
	/**
	 * Reads comma-separated decimal digits into cols slots, then converts each from twips. Each
	 * digit adds its value via c - 48, where 48 is '0'. For example, "1440,720" with cols 3 gives
	 * [1440, 720, 0] and then [72000, 36000, 0].
	 */
	private int[] splitColumnWidths(StringBuffer value, int cols)
	{
		int[] result = new int[cols];

		int idx = 0;
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			
			if (c == ',')
			{
				// Reaching cols ends the scan, so widths beyond the column count are dropped.
				if (++idx >= cols)
					break;
			}
			else result[idx] = result[idx] * 10 + ((int)c - 48);
		}
		
		// Convert twips into the internal unit
		for (int i = 0; i < result.length; i++)
			result[i] = convertTwips(result[i]);
			
		return result;
	}

	/**
	 * Sets the reference to the OCL model
	 * @param oclHandlerWrapper
	 */
	void setOclHandlerWrapper(OCLHandlerWrapper oclHandlerWrapper)
	{
		mOclHandlerWrapper = oclHandlerWrapper;
	}
	
	/**
	 * Obtains the OCL model reference
	 * @return the OCL handler wrapper associated with this document parser
	 */
	OCLHandlerWrapper getOclHandlerWrapper()
	{
		return mOclHandlerWrapper;
	}
    
    /**
     * Parse the settings for the id in <code>params</code>.
     * <p>
     *  If <code>params</code> contains a settings for the id an instance of {@link ParseIdResult} is returned where 
     *  {@link ParseIdResult#mRemainingParams} contains the part of <code>params</code> without
     *  the settings for the id. 
     *  <p>
     *   If <code>params</code> does not contain a settings for the id an instance of {@link ParseIdResult} is returned where
     *   {@link ParseIdResult#mId} is <code>null</code> and {@link ParseIdResult#mRemainingParams} is initialized with <code>params</code>. 
     *  </p>
     * </p>
     */
    public static ParseIdResult parseId(String params) {
        ParseIdResult result = new ParseIdResult();
        
        String idPrefix = "Id".toLowerCase() + "=";
        // The prefix is found case-insensitively, so "ID=" and "id=" both match. Only the first
        // occurrence is extracted.
        int pos = params.toLowerCase().indexOf(idPrefix);
        if (pos == -1) {
            // no id specified
            result.mRemainingParams = params;
            return result;
        }
        
        StringBuilder s = new StringBuilder();
        EditSet.extractNextParameter(params, pos, true, s);
        String id = s.toString();
        
        // The extracted text begins with the prefix as written in params. Cutting by prefix length
        // removes it whatever its case, e.g. "ID=a1" gives "a1".
        result.mId = id.substring(idPrefix.length());
        // Removal uses the extracted text in its original case, so the remaining params keep
        // everything around the id setting.
        result.mRemainingParams = params.replace(id, "");
        
        return result;
    }
    
    private int[] parseColumns(String originalLine) {
        // parse: (<tab1>, ..., <tabn>)
        // where each <tab> is a unit value
        if (mParamParser.nextChar() != '(') {
            throw invalidParameter(mParamParser.getCommand(), 
                                   originalLine, 
                                   mParamParser.nextParam(false), 
                                   mParamParser.getLastTokenOffset(), 
                                   ParserToken.createTabStop("("));
        }
        
        mParamParser.skip();
        List<Integer> result = new ArrayList<Integer>();
        String value;
        try {
            value = mParamParser.nextParamToRightBracket(true);
        } catch (InvalidParameterValueException e) {
            throw invalidParameter(mParamParser.getCommand(), 
                                   originalLine, 
                                   e.getParameter(), 
                                   e.getPosition(), 
                                   ParserTokenType.INTEGER_LIST);
        }
        
        // nextParamToRightBracket stops in front of the ')', so it must be the next character and
        // is consumed here.
        if (mParamParser.nextChar() != ')') {
            throw invalidParameter(mParamParser.getCommand(), 
                                   originalLine, 
                                   mParamParser.nextParam(false), 
                                   mParamParser.getLastTokenOffset(), 
                                   ParserToken.createTabStop(")"));
        }
        mParamParser.skip();

        // Commas come back as tokens so the loop can check that values and commas alternate. For
        // example, "10, 20" gives "10", ",", " 20". A blank entry such as "10, ,20" trims to an
        // empty token and is rejected.
        StringTokenizer tok = new StringTokenizer(value, ",", true);
        while (tok.hasMoreTokens()) {
            String col = tok.nextToken();
            col = col.trim();
            // Every column error reports the offset of the last token read, which is the whole
            // bracket content, not the position of the single column.
            if (col.length() == 0) {
                throw invalidParameter(mParamParser.getCommand(), 
                                       originalLine, 
                                       col, 
                                       mParamParser.getLastTokenOffset(), 
                                       ParserToken.create(ParserTokenType.INTEGER));
            }

            result.add(mParamParser.parseUnitValue(originalLine, 
                                                   col, 
                                                   mParamParser.getLastTokenOffset(), 
                                                   col, 
                                                   Constants.MTextUnit.MGRAF));

            if (tok.hasMoreTokens()) {
                String comma = tok.nextToken();
                if (!",".equals(comma)) {
                    throw invalidParameter(mParamParser.getCommand(), 
                                           originalLine, 
                                           col, 
                                           mParamParser.getLastTokenOffset(), 
                                           ParserToken.create(ParserTokenType.INTEGER));
                }
            }
        }
        
        // The list is copied into a primitive array in input order, one entry per column.
        int[] resultArray = new int[result.size()];
        for (int i = 0; i < result.size(); ++i) {
            resultArray[i] = result.get(i).intValue();
        }

        return resultArray;
    }
    
    private static String[] getAllowedEnumValues(Class<? extends Enum<?>> enumClass, boolean camelCase) {
        Enum[] enumConstants = enumClass.getEnumConstants();
        String[] result = new String[enumConstants.length];
        for (Enum<?> e : enumConstants) {
            // Each name is stored at its constant's ordinal, so the array follows declaration
            // order.
            result[e.ordinal()] = camelCase ? CamelCaseUtils.toCamelCase(e.name()) : e.name();
        }

        return result;
    }
    
    private static String[] getEnumNames(Enum<?>[] enums, boolean camelCase) {
        // Null and empty input both give an empty array, never null.
        if (enums == null || enums.length == 0) {
            return new String[0];
        }
        
        final String[] result = new String[enums.length];
        for (int i = 0, size = enums.length; i < size; ++i) {
            Enum<?> e = enums[i];
            result[i] = camelCase ? CamelCaseUtils.toCamelCase(e.name()) : e.name();
        }

        return result;
    }


    
    public static BreakType parseBreakType(String line, boolean allowColumn, CommandParameterParser parser) {
        // Lowercased before matching, so break type names are case-insensitive.
        String breakTypeName = parser.nextParam(true).toLowerCase();
        switch (breakTypeName.charAt(0)) {
            case 'n':
                if ("none".equals(breakTypeName)) {
                    return BreakType.NONE;
                }

                break;
            case 'p':
                if ("page".equals(breakTypeName)) {
                    return BreakType.PAGE_BREAK;
                }

                break;
            case 'f':
                if ("forced".equals(breakTypeName)) {
                    return BreakType.PAGE_BREAK_FORCED;
                } else if ("false".equals(breakTypeName)) {
                    // boolean false = NONE
                    return BreakType.NONE;
                }

                break;
            case 't':
                if ("true".equals(breakTypeName)) {
                    return BreakType.PAGE_BREAK;
                }

                break;
            case 'c':
                // "column" is accepted only when allowColumn is set; otherwise it falls through to
                // the error, which then does not list it.
                if ("column".equals(breakTypeName) && allowColumn) {
                    return BreakType.COLUMN_BREAK;
                }

                break;
        }
        
        // The error lists only the named break types. "true" and "false" are still accepted as
        // aliases for page and none.
        List<String> validValues = new ArrayList<String>();
        validValues.addAll(Arrays.asList("none", "page", "forced"));
        if (allowColumn) {
            validValues.add("column");
        }

        throw parser.invalidParameter(parser.getCommand(),
                                      line, 
                                      breakTypeName, 
                                      parser.getLastTokenOffset(), 
                                      validValues.toArray(new String[validValues.size()]));
    }
    
    public static ImageLayer parseImageLayer(String line, CommandParameterParser parser) {
        // Lowercased before matching, so layer names are case-insensitive.
        String layerName = parser.nextParam(true).toLowerCase();
        switch (layerName.charAt(0)) {
            case 'b':
                if ("barcode".equals(layerName)) {
                    return ImageLayer.BARCODE;
                }

                break;
            case 'i':
                if ("image".equals(layerName)) {
                    return ImageLayer.IMAGE;
                }

                break;
        }
        
        List<String> validValues = new ArrayList<String>();
        validValues.addAll(Arrays.asList("barcode", "image"));

        throw parser.invalidParameter(parser.getCommand(),
                                      line, 
                                      layerName, 
                                      parser.getLastTokenOffset(), 
                                      validValues.toArray(new String[validValues.size()]));
    }
    
    private FormFieldProperty.PrintRepresentation parsePrintRepresentation(String line) {
        String param = mParamParser.nextParam(true).toLowerCase();
        switch (param.charAt(0)) {
            case 'r':
                // Matching compares the lowercased parameter with toString(), so a constant only
                // matches if its toString() is all lowercase. The first-letter switch only narrows
                // the candidates before the exact comparison.
                if (FormFieldProperty.PrintRepresentation.RECTANGLE.toString().equals(param)) {
                    return FormFieldProperty.PrintRepresentation.RECTANGLE;
                }

                break;
            case 'c':
                if (FormFieldProperty.PrintRepresentation.CIRCLE.toString().equals(param)) {
                    return FormFieldProperty.PrintRepresentation.CIRCLE;
                }

                break;
        }
        
        List<String> validValues = new ArrayList<String>();
        validValues.add(FormFieldProperty.PrintRepresentation.CIRCLE.toString());
        validValues.add(FormFieldProperty.PrintRepresentation.RECTANGLE.toString());
        
        throw invalidParameter(mParamParser.getCommand(),
                               line,
                               param,
                               mParamParser.getLastTokenOffset(),
                               validValues.toArray(new String[validValues.size()]));
    }

    
    private PageSize parsePageSize(String originalLine, StringBuilder parsedValue) {
        // the page size can be specified by name or by dimensions
        // <pageName>, e.g. A4
        // (<page-width>, <page-height>)
        if (mParamParser.nextChar() == '(') {
            // parse custom page size
            mParamParser.skip();
            String value;
            try {
                value = mParamParser.nextParamToRightBracket(true);
            } catch (InvalidParameterValueException e) {
                throw invalidParameter(mParamParser.getCommand(), 
                                       originalLine, 
                                       e.getParameter(), 
                                       e.getPosition(), 
                                       ParserTokenType.PAPER_SIZE_NAME);
            }

            if (mParamParser.nextChar() != ')') {
                throw invalidParameter(mParamParser.getCommand(), 
                                       originalLine, 
                                       mParamParser.nextParam(false), 
                                       mParamParser.getLastTokenOffset(), 
                                       ParserToken.createTabStop(")"));
            }
            
            mParamParser.skip();

            // Exactly two values are required. A missing value makes nextToken throw
            // NoSuchElementException, which is turned into the same error as a third value.
            StringTokenizer tok = new StringTokenizer(value, ",");
            try {
                String w = tok.nextToken().trim();
                int newWidth = mParamParser.parseUnitValue(originalLine, w, mParamParser.getLastTokenOffset(), w, Constants.MTextUnit.MGRAF);
                String h = tok.nextToken().trim();
                int newHeight = mParamParser.parseUnitValue(originalLine, h, mParamParser.getLastTokenOffset(), h, Constants.MTextUnit.MGRAF);

                if (tok.hasMoreElements()) {
                    throw invalidParameter(mParamParser.getCommand(),
                                           originalLine,
                                           mParamParser.nextParam(false),
                                           mParamParser.getLastTokenOffset(),
                                           new String[] { "<width>", "<height>" });
                }

                // Bracketed dimensions always produce a size named "custom", with width and height
                // parsed as units in MGRAF.
                return new PageSize("custom", newWidth, newHeight);
            } catch (NoSuchElementException e) {
                throw invalidParameter(mParamParser.getCommand(),
                                       originalLine,
                                       mParamParser.nextParam(false),
                                       mParamParser.getLastTokenOffset(),
                                       new String[] { "<width>", "<height>" });
            }
        } else {
            // parse size name
            parsedValue.append(mParamParser.nextAposParam(true));
            return PageSize.getByName(parsedValue.toString());
        }
    }
    
    private Watermark parseWatermarkProp(String originalLine) {
        Watermark result;

        WatermarkLayerType layer = null;

        // Accepted forms are ('text', left, top), ('text', left, top, layer) or none.
        if (mParamParser.nextChar() == '(') {
            mParamParser.skip();
            try {
                String value = mParamParser.nextAposParam(true);
                int left = mParamParser.parseUnitValue(originalLine,
                                                       "Watermark",
                                                       mParamParser.getLastTokenOffset(),
                                                       mParamParser.nextParam(true),
                                                       Constants.MTextUnit.MGRAF);
                                
                int top = 0;
                // the top value might be followed by the layer type 
                // e.g. Watermark('watermark', <left>, <top>, layer)
                String topString = mParamParser.nextParam(true);
                // If the top value ends with ')', the call has no layer and nextParam has already
                // consumed the closing bracket, so only the ')' is stripped and nothing is
                // skipped.
                if (topString.endsWith(")")) {
                    top = mParamParser.parseUnitValue(originalLine,
                                                      "Watermark",
                                                      mParamParser.getLastTokenOffset(),
                                                      topString.substring(0, topString.length() - 1), 
                                                      Constants.MTextUnit.MGRAF);
                } else {
                    top = mParamParser.parseUnitValue(originalLine,
                                                      "Watermark",
                                                      mParamParser.getLastTokenOffset(),
                                                      topString, 
                                                      Constants.MTextUnit.MGRAF);
                    
                    // get the layer type
                    String layerString = mParamParser.nextParamToRightBracket(true);
                    if (layerString != null) {
                        layer = WatermarkLayerType.fromString(layerString);
                    }

                    mParamParser.skip();
                }                

                result = new Watermark(value, left, top, layer);
            } catch (InvalidParameterValueException e) {
                throw invalidParameter(mParamParser.getCommand(), 
                                       originalLine, 
                                       e.getParameter(), 
                                       e.getPosition(), 
                                       ParserTokenType.WATERMARK);
            }
        } else {
            String value = mParamParser.nextAposParam(true);
            // Outside brackets only "none" (in any case) is accepted, and it yields a null
            // watermark rather than an object.
            if (!"none".equalsIgnoreCase(value)) {
                throw invalidParameter(mParamParser.getCommand(), 
                                       originalLine, 
                                       value, 
                                       mParamParser.getLastTokenOffset(), 
                                       ParserTokenType.WATERMARK);
            }

            result = null;
        }

        return result;
    }
    
    private boolean setSectionPropertyValue(PropertyValues props, 
                                            DocumentSectionProperty property, 
                                            Object value,
                                            boolean layout) {
        // In a layout, properties not allowed there are left unset. The false result tells the
        // caller the value was skipped.
        if (layout && !property.isAllowedInLayout()) {
            // if the property is not allowed in layout skip it
            return false;
        }
        
        props.setValue(property, value, true);
        return true;
    }

    private boolean isAllowedProperty(boolean layout, DocumentSectionProperty property) {
        if (layout && !property.isAllowedInLayout()) {
            // if the property is not allowed in layout skip it
            return false;
        }        
        
        return true;
    }

    /**
     * With layout set, only properties allowed in layouts are accepted. In that mode "layout" and
     * "emptyBackPageLayout" name a parent layout instead of becoming property values. Errors are
     * collected per parameter, so one bad parameter does not stop the rest from being parsed.
     */
    ParseSectionPropertiesResult parseSectionProperties(String line, boolean layout) throws MTextFormatException {
        String paramValue, paramValueLowercase;
        int offset;

        PropertyValues result = new PropertyValues();
        // Duplicate detection is requested from setValue only at the SYNTAX_CHECK relaxed level.
        // Outside that level a repeated property is passed through without the flag.
        boolean checkDuplicates = RelaxedModeLevel.SYNTAX_CHECK.equals(mRelaxed);

        // Each failed parameter adds one entry here. Parsing then continues with the next
        // parameter, so a single pass can report several faults on one line.
        List<MTextFormatException> errors = new ArrayList<>();
        // This stays null unless a "layout" or "emptyBackPageLayout" parameter appears in layout
        // mode. If both appear, the one parsed last wins.
        String layoutParent = null;
        if (mParamParser.hasMore())
            while (mParamParser.hasMore()) {
                try {
                    // This reads the property name up to the '=' delimiter. The value is read
                    // afterwards by the branch that recognizes the name.
                    paramValue = mParamParser.nextEqDelimitedParam(true, true);

                    // -- parse the command parameters
                    paramValueLowercase = paramValue.toLowerCase();

                    // The flag starts as "unknown". Every branch that accepts a name and consumes
                    // its value must clear it; otherwise the name is reported as invalid below. A
                    // known name that isAllowedProperty rejects also leaves the flag set, so in
                    // layout mode a section-only property reads as an unknown one.
                    boolean bError = true;
                    // Dispatching on the first letter narrows the comparisons to the names
                    // starting with that letter. A new property must be added under the case of
                    // its first lowercase letter, or it is never matched.
                    switch (paramValueLowercase.charAt(0)) {
                    case 'a': // a,A

                        if (SECTION_ATTACHMENT_PAGE_RANGE_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.ATTACHMENT_PAGE_RANGE)) {
                            // The offset of the name token is captured before the value is read,
                            // so a bad range is reported at the property name.
                            offset = mParamParser.getLastTokenOffset();
                            try {
                                // The page range is written either as a bracketed list "(...)" or
                                // as a quoted string. In the bracketed form, the two skip calls
                                // consume the opening and closing brackets around the list.
                                if (mParamParser.nextChar() == '(') {
                                    mParamParser.skip();
                                    paramValue = mParamParser.nextParamToRightBracket(true, false, false);
                                    mParamParser.skip();
                                } else
                                    paramValue = mParamParser.nextAposParam(true);

                                // The PageRange constructor rejects a malformed range with
                                // IllegalArgumentException. The catch below turns that into a
                                // format error carrying the message text.
                                result.setValue(DocumentSectionProperty.ATTACHMENT_PAGE_RANGE, new PageRange(paramValue), checkDuplicates);
                                bError = false;
                            } catch (IllegalArgumentException ex) {
                                throw invalidParameter(mParamParser.getCommand(), line, ex.getMessage(), offset, ParserTokenType.WATERMARK);
                            }

                        } else if (SECTION_ATTACHMENT_URL_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.ATTACHMENT_URL)) {
                            paramValue = mParamParser.nextAposParam(true);
                            result.setValue(DocumentSectionProperty.ATTACHMENT_URL, paramValue, checkDuplicates);
                            bError = false;

                        } else if (SECTION_ATTACHMENT_LEFT_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.ATTACHMENT_LEFT)) {
                            Integer unitValue = mParamParser.parseUnitValue(line, paramValueLowercase);
                            result.setValue(DocumentSectionProperty.ATTACHMENT_LEFT, unitValue, checkDuplicates);
                            bError = false;

                        } else if (SECTION_ATTACHMENT_TOP_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.ATTACHMENT_TOP)) {
                            Integer unitValue = mParamParser.parseUnitValue(line, paramValueLowercase);
                            result.setValue(DocumentSectionProperty.ATTACHMENT_TOP, unitValue, checkDuplicates);
                            bError = false;

                        } else if (SECTION_ATTACHMENT_WIDTH_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.ATTACHMENT_WIDTH)) {
                            Integer unitValue = mParamParser.parseUnitValue(line, paramValueLowercase);
                            result.setValue(DocumentSectionProperty.ATTACHMENT_WIDTH, unitValue, checkDuplicates);
                            bError = false;

                        } else if (SECTION_ATTACHMENT_HEIGHT_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.ATTACHMENT_HEIGHT)) {
                            Integer unitValue = mParamParser.parseUnitValue(line, paramValueLowercase);
                            result.setValue(DocumentSectionProperty.ATTACHMENT_HEIGHT, unitValue, checkDuplicates);
                            bError = false;
                        }
                        break;

                    case 'b': // b,B

                        if (SECTION_BREAKAFTER_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.BREAK_AFTER)) {
                            BreakType value = parseBreakType(line, false, mParamParser);
                            result.setValue(DocumentSectionProperty.BREAK_AFTER, value, checkDuplicates);
                            bError = false;

                        } else if (SECTION_BREAKBEFORE_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.BREAK_BEFORE)) {
                            BreakType value = parseBreakType(line, false, mParamParser);
                            result.setValue(DocumentSectionProperty.BREAK_BEFORE, value, checkDuplicates);
                            bError = false;
                        }
                        break;

                    case 'c': // c, C

                        if (SECTION_CONTENTHEIGHT_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.LOGICAL_PAGE_HEIGHT)) {
                            Integer _unitValue = mParamParser.parseUnitValue(line, paramValueLowercase);
                            result.setValue(DocumentSectionProperty.LOGICAL_PAGE_HEIGHT, _unitValue, checkDuplicates);
                            bError = false;

                        } else if (SECTION_COLUMNCOUNT_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.COLUMN_COUNT)) {
                            result.setValue(DocumentSectionProperty.COLUMN_COUNT, mParamParser.nextIntParam(1, true), checkDuplicates);
                            bError = false;

                        } else if (SECTION_COLUMNGAP_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.COLUMN_GAP)) {
                            result.setValue(DocumentSectionProperty.COLUMN_GAP, mParamParser.parseUnitValue(line, paramValueLowercase), checkDuplicates);
                            bError = false;

                        } else if (SECTION_COLUMNLEFTS_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.COLUMN_LEFTS)) {
                            result.setValue(DocumentSectionProperty.COLUMN_LEFTS, parseColumns(line), checkDuplicates);
                            bError = false;

                        } else if (SECTION_COLUMNSMARGINRIGHT_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.COLUMNS_RIGHT_MARGIN)) {
                            Integer _unitValue = mParamParser.parseUnitValue(line, paramValueLowercase);
                            result.setValue(DocumentSectionProperty.COLUMNS_RIGHT_MARGIN, _unitValue, checkDuplicates);
                            bError = false;

                        } else if (SECTION_COPIES_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.COPIES)) {
                            result.setValue(DocumentSectionProperty.COPIES, mParamParser.nextIntParam(1, true), checkDuplicates);
                            bError = false;

                        } else if (SECTION_COLLATE_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.COLLATE)) {
                            result.setValue(DocumentSectionProperty.COLLATE, mParamParser.nextBooleanParam(true, true), checkDuplicates);
                            bError = false;
                        }
                        break;

                    case 'd': // d, D

                        if (SECTION_DUPLEXMODE_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.DUPLEX_MODE)) {
                            try {
                                paramValue = mParamParser.nextParam(true);
                                // The value is written in camel case in the document and converted
                                // to the enum constant name before valueOf. An unknown name makes
                                // valueOf throw IllegalArgumentException, which is reported with
                                // the list of allowed values.
                                String mode = CamelCaseUtils.fromCamelCase(paramValue);
                                DuplexMode value = DuplexMode.valueOf(mode);
                                result.setValue(DocumentSectionProperty.DUPLEX_MODE, value, checkDuplicates);
                                bError = false;
                            } catch (IllegalArgumentException e) {
                                throw invalidParameter(mParamParser.getCommand(), line, paramValue, mParamParser.getLastTokenOffset(), getAllowedEnumValues(DuplexMode.class, true));
                            }

                        } else if (SECTION_DESCRIPTION_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.DESCRIPTION)) {
                            paramValue = mParamParser.nextAposParam(true);
                            result.setValue(DocumentSectionProperty.DESCRIPTION, paramValue, checkDuplicates);
                            bError = false;

                        } else if (SECTION_DEFAULT_TABSTOP_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.DEFAULT_TABSTOP)) {
                            Integer _unitValue = mParamParser.parseUnitValue(line, paramValueLowercase);
                            result.setValue(DocumentSectionProperty.DEFAULT_TABSTOP, _unitValue, checkDuplicates);
                            bError = false;
                        }
                        break;

                    case 'e': // e, E

                        // These two checks are separate ifs rather than else-if. They cannot both
                        // match, because the names differ.
                        if (SECTION_ENDNOTE_SEPARATOR_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.ENDNOTE_SEPARATOR)) {
                            result.setValue(DocumentSectionProperty.ENDNOTE_SEPARATOR, parseNoteSeparator(line), checkDuplicates);
                            bError = false;
                        }

                        // Unlike the other properties, this one is not filtered by
                        // isAllowedProperty. In layout mode its value names the parent layout;
                        // otherwise it is parsed as a layout property with the flag true, where
                        // "layout" below passes false.
                        if (SECTION_EMPTY_BACK_PAGE_LAYOUT_PROPERTY_LOWERCASE.equals(paramValueLowercase)) {
                            if (!layout) {
                                SectionLayoutProperty layoutPropertyValue = parseSectionLayoutsProperty(line, true);
                                result.setValue(DocumentSectionProperty.EMPTY_BACK_PAGE_LAYOUT, layoutPropertyValue, checkDuplicates);
                            } else
                                layoutParent = mParamParser.nextAposParam(true);
                            bError = false;
                        }
                        break;

                    case 'f': // f, F

                        if (SECTION_FOOTER_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.FOOTER)) {
                            paramValue = mParamParser.nextAposParam(true);
                            // The value "none", in any letter case, selects the PageFooter.NONE
                            // marker instead of a footer named "none".
                            result.setValue(DocumentSectionProperty.FOOTER, "none".equalsIgnoreCase(paramValue) ? PageFooter.NONE : new PageFooter(paramValue), checkDuplicates);
                            bError = false;

                        } else if (SECTION_FOOTER_HEIGHT_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.FOOTER_HEIGHT)) {
                            Integer unitValue = mParamParser.parseUnitValue(line, paramValueLowercase);
                            result.setValue(DocumentSectionProperty.FOOTER_HEIGHT, unitValue, checkDuplicates);
                            bError = false;

                        } else if (SECTION_FOOTER_ON_LAST_PAGE_PROPERTY_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.FOOTER_ON_LAST_PAGE)) {
                            result.setValue(DocumentSectionProperty.FOOTER_ON_LAST_PAGE, mParamParser.nextBooleanParam(false, false), checkDuplicates);
                            bError = false;

                        } else if (SECTION_FOOTNOTE_SEPARATOR_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.FOOTNOTE_SEPARATOR)) {
                            result.setValue(DocumentSectionProperty.FOOTNOTE_SEPARATOR, parseNoteSeparator(line), checkDuplicates);
                            bError = false;

                        } else if (SECTION_FOOTNOTE_NUMBER_START_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.FOOTNOTE_NUMBER_START)) {
                            // Here success comes from setSectionPropertyValue instead of being set
                            // unconditionally. A false return leaves the flag set, so the
                            // parameter is reported as invalid. This path does not pass
                            // checkDuplicates.
                            bError = !setSectionPropertyValue(result, DocumentSectionProperty.FOOTNOTE_NUMBER_START, mParamParser.nextIntParam(0, false), layout);
                        }
                        break;

                    case 'h': // h, H

                        if (SECTION_HEADER_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.HEADER)) {
                            paramValue = mParamParser.nextAposParam(true);
                            // As with the footer, "none" in any letter case selects the
                            // PageHeader.NONE marker.
                            result.setValue(DocumentSectionProperty.HEADER, "none".equalsIgnoreCase(paramValue) ? PageHeader.NONE : new PageHeader(paramValue), checkDuplicates);
                            bError = false;

                        } else if (SECTION_HEADER_HEIGHT_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.HEADER_HEIGHT)) {
                            Integer unitValue = mParamParser.parseUnitValue(line, paramValueLowercase);
                            result.setValue(DocumentSectionProperty.HEADER_HEIGHT, unitValue, checkDuplicates);
                            bError = false;
                        }
                        break;

                    case 'i': // i, I

                        if (SECTION_ID_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.ID)) {
                            result.setValue(DocumentSectionProperty.ID, mParamParser.nextAposParam(true), checkDuplicates);
                            bError = false;
                        }
                        break;

                    case 'k': // k, K

                        if (SECTION_KEEP_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.KEEP)) {
                            result.setValue(DocumentSectionProperty.KEEP, mParamParser.nextBooleanParam(false, true), checkDuplicates);
                            bError = false;
                        }
                        break;

                    case 'l': // l, L

                        if (SECTION_LANDSCAPE_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.LANDSCAPE)) {
                            result.setValue(DocumentSectionProperty.LANDSCAPE, mParamParser.nextBooleanParam(false, true), checkDuplicates);
                            bError = false;

                        } else if (SECTION_LAYOUT_PROPERTY_LOWERCASE.equals(paramValueLowercase)) {
                            if (!layout) {
                                SectionLayoutProperty layoutPropertyValue = parseSectionLayoutsProperty(line, false);
                                result.setValue(DocumentSectionProperty.LAYOUT, layoutPropertyValue, checkDuplicates);
                            } else
                                layoutParent = mParamParser.nextAposParam(true);
                            bError = false;
                        }
                        break;

                    case 'm': // m, M

                        if (SECTION_MARGINLEFT_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.LEFT_INSET)) {
                            result.setValue(DocumentSectionProperty.LEFT_INSET, mParamParser.parseUnitValue(line, paramValueLowercase), checkDuplicates);
                            bError = false;

                        } else if (SECTION_MARGINRIGHT_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.RIGHT_INSET)) {
                            result.setValue(DocumentSectionProperty.RIGHT_INSET, mParamParser.parseUnitValue(line, paramValueLowercase), checkDuplicates);
                            bError = false;

                        } else if (SECTION_MARGINTOP_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.TOP_INSET)) {
                            result.setValue(DocumentSectionProperty.TOP_INSET, mParamParser.parseUnitValue(line, paramValueLowercase), checkDuplicates);
                            bError = false;

                        } else if (SECTION_MARGINBOTTOM_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.BOTTOM_INSET)) {
                            result.setValue(DocumentSectionProperty.BOTTOM_INSET, mParamParser.parseUnitValue(line, paramValueLowercase), checkDuplicates);
                            bError = false;
                        } else if (SECTION_MEDIUMMAP_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.MEDIUM_MAP)) {
                            paramValue = mParamParser.nextAposParam(true);
                            result.setValue(DocumentSectionProperty.MEDIUM_MAP, paramValue, checkDuplicates);
                            bError = false;

                        } else if (SECTION_MINSPACE_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.MIN_SPACE)) {
                            result.setValue(DocumentSectionProperty.MIN_SPACE, mParamParser.parseUnitValue(line, paramValueLowercase), checkDuplicates);
                            bError = false;
                        }
                        break;

                    case 'o': // o, O

                        if (SECTION_OUTPUTTRAY_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.OUTPUT_TRAY)) {
                            paramValue = mParamParser.nextAposParam(true);
                            result.setValue(DocumentSectionProperty.OUTPUT_TRAY, paramValue, checkDuplicates);
                            bError = false;

                        } else if (SECTION_OUTPUT_CONTROL_VALIDITY_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.OUTPUT_CONTROL_VALIDITY)) {
                            paramValue = mParamParser.nextParam(true);

                            // The camel-case value is mapped to the enum constant name outside the
                            // try. Only a failing valueOf is turned into the allowed-values error.
                            String enumName = CamelCaseUtils.fromCamelCase(paramValue);

                            try {
                                OutputControlValidity value = OutputControlValidity.valueOf(enumName);
                                result.setValue(DocumentSectionProperty.OUTPUT_CONTROL_VALIDITY, value, checkDuplicates);
                                bError = false;
                            } catch (IllegalArgumentException e) {
                                throw invalidParameter(mParamParser.getCommand(), line, paramValue, mParamParser.getLastTokenOffset(), getAllowedEnumValues(OutputControlValidity.class, true));
                            }

                        } else if (SECTION_OPTIONAL_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.OPTIONAL)) {
                            result.setValue(DocumentSectionProperty.OPTIONAL, mParamParser.nextBooleanParam(false, false), checkDuplicates);
                            bError = false;

                        } else if (SECTION_OPTIONAL_GROUP_ID_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.OPTIONAL_GROUP_ID)) {
                            result.setValue(DocumentSectionProperty.OPTIONAL_GROUP_ID, mParamParser.nextAposParam(true), checkDuplicates);
                            bError = false;
                        }
                        break;

                    case 'p': // p, P

                        if (SECTION_PAGESIDE_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.PAGE_SIDE)) {
                            try {
                                paramValue = mParamParser.nextParam(true);
                                String side = CamelCaseUtils.fromCamelCase(paramValue);
                                PageSide value = PageSide.valueOf(side);
                                result.setValue(DocumentSectionProperty.PAGE_SIDE, value, checkDuplicates);
                                bError = false;
                            } catch (IllegalArgumentException e) {
                                throw invalidParameter(mParamParser.getCommand(), line, paramValue, mParamParser.getLastTokenOffset(), getAllowedEnumValues(PageSide.class, true));
                            }

                        } else if (SECTION_PAPERSIZE_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.PAGE_SIZE)) {
                            StringBuilder parsedValue = new StringBuilder();
                            // parsePageSize returns null for an unrecognized paper size and writes
                            // the text it consumed into parsedValue. That text is quoted in the
                            // error.
                            PageSize pageSize = parsePageSize(line, parsedValue);
                            if (pageSize == null)
                                throw invalidParameter(mParamParser.getCommand(), line, parsedValue.toString(), mParamParser.getLastTokenOffset(), ParserTokenType.PAPER_SIZE_NAME);
                            result.setValue(DocumentSectionProperty.PAGE_SIZE, pageSize, checkDuplicates);
                            bError = false;

                        } else if (SECTION_PAPERSOURCE_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.PAPER_SOURCE)) {
                            paramValue = mParamParser.nextAposParam(true);
                            result.setValue(DocumentSectionProperty.PAPER_SOURCE, paramValue, checkDuplicates);
                            bError = false;

                        } else if (SECTION_PAGEPOS_LEFT_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.PAGE_LEFT_INSET)) {
                            result.setValue(DocumentSectionProperty.PAGE_LEFT_INSET, mParamParser.parseUnitValue(line, paramValueLowercase), checkDuplicates);
                            bError = false;

                        } else if (SECTION_PAGEPOS_TOP_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.PAGE_TOP_INSET)) {
                            result.setValue(DocumentSectionProperty.PAGE_TOP_INSET, mParamParser.parseUnitValue(line, paramValueLowercase), checkDuplicates);
                            bError = false;

                        } else if (SECTION_PAGE_NUMBER_START_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.PAGE_NUMBER_START)) {
                            // Same handling as the footnote number start: a false return from
                            // setSectionPropertyValue marks the parameter as invalid.
                            bError = !setSectionPropertyValue(result, DocumentSectionProperty.PAGE_NUMBER_START, mParamParser.nextIntParam(0, false), layout);

                        } else if (SECTION_PAR_STYLE_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.PARAGRAPH_STYLE)) {
                            result.setValue(DocumentSectionProperty.PARAGRAPH_STYLE, mParamParser.nextAposParam(true), checkDuplicates);
                            bError = false;

                        } else if (SECTION_PRODUCE_ENDNOTES_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.PRODUCE_ENDNOTES)) {
                            result.setValue(DocumentSectionProperty.PRODUCE_ENDNOTES, mParamParser.nextBooleanParam(false, false), checkDuplicates);
                            bError = false;
                        }
                        break;

                    case 'r': // r,R

                        // This name is lowercased inline instead of through a constant, so the
                        // comparison stays case-insensitive like the others.
                        if ("Role".toLowerCase().equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.ROLE)) {
                            ElementRoleType elementRole = getElementRoleParam(line, mParamParser);
                            result.setValue(DocumentSectionProperty.ROLE, elementRole, checkDuplicates);
                            bError = false;
                        }
                        break;

                    case 'u': // u,U

                        if (SECTION_USE_ATTACHMENT_PAGE_SIZES_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.USE_ATTACHMENT_PAGE_SIZES)) {
                            result.setValue(DocumentSectionProperty.USE_ATTACHMENT_PAGE_SIZES, mParamParser.nextBooleanParam(false, false), checkDuplicates);
                            bError = false;
                        }
                        break;

                    case 'w': // w,W

                        if (SECTION_WATERMARK_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.WATERMARK)) {
                            result.setValue(DocumentSectionProperty.WATERMARK, parseWatermarkProp(line), checkDuplicates);
                            bError = false;
                        }
                        break;
                    }

                    // This point is reached for names that are unknown, not allowed in the current
                    // mode, or rejected by setSectionPropertyValue.
                    if (bError) {
                        // The offset is taken before the value is skipped, so the error points at
                        // the property name.
                        offset = mParamParser.getLastTokenOffset();
                        // The unparsed value is skipped so that the next loop iteration starts at
                        // the following parameter rather than inside this value.
                        mParamParser.skipRightEqPart();
                        // The error lists the names a user could have written here: every
                        // parseable property, restricted in layout mode to those allowed in
                        // layouts.
                        DocumentSectionProperty[] allProperties = DocumentSectionProperty.listAllProperties();
                        final List<String> parseableProperties = new ArrayList<>();
                        for (DocumentSectionProperty name: allProperties) {
                            if (name.isParseable() && (layout == false || name.isAllowedInLayout()))
                                parseableProperties.add(name.getName());
                        }
                        throw invalidParameter(mParamParser.getCommand(), line, paramValueLowercase, offset, parseableProperties.toArray(new String[parseableProperties.size()]));
                    }
                }
                catch (MTextFormatException e) {
                    errors.add(e);
                }
            }

        // In relaxed syntax-check mode the caller gets the partial result together with the
        // collected errors. This lets the editor show every fault while still using the properties
        // that parsed.
        if (isRelaxed(RelaxedModeLevel.SYNTAX_CHECK))
            // -- in relaxed mode the errors are returned instead of thrown
            return new ParseSectionPropertiesResult(result, layoutParent, buildMultiException(errors));

        // Outside relaxed syntax-check mode the collected errors are handed to checkExceptions,
        // and the returned result carries no error object.
        checkExceptions(errors);

        return new ParseSectionPropertiesResult(result, layoutParent, null);
    }

    /**
     * Carries the parsed properties together with a deferred parse error, so callers can pass the
     * properties on before reporting the error.
     */
    private static class ParseSectionPropertiesResult {
        private final PropertyValues mProps;
        private final MTextFormatException mError;
        private final String mParentName;

        public ParseSectionPropertiesResult(PropertyValues props, String parentName,
                MTextFormatException error) {
            this.mProps = props;
            this.mError = error;
            this.mParentName = parentName;
        }

        public PropertyValues getProps() {
            return this.mProps;
        }

        /**
         * Does nothing when parsing produced no error.
         */
        public void rethrowException() {
            if ( mError != null ) {
                throw mError;
            }
        }

        public String getParentName() {
            return this.mParentName;
        }
    }
    /**
     * Positional parameters in this order: left, width, spaceBefore, spaceAfter, type, lineWidth,
     * color. The opening bracket is optional, but the closing one is required.
     */
    private NoteSeparator parseNoteSeparator(String line) {
        if ( mParamParser.nextChar() == '(' ) {
            mParamParser.skip();
        }
        Border.BorderType type = null;
        int left = mParamParser.parseUnitValue(line, "left");
        int width = mParamParser.parseUnitValue(line, "width");
        int spaceBefore = mParamParser.parseUnitValue(line, "spaceBefore");
        int spaceAfter = mParamParser.parseUnitValue(line, "spaceAfter");
        boolean typeSet = false;
        String param = mParamParser.nextParam(true);
        if ( param.length() > 0 ) {
            // A type starting with a digit is looked up by numeric id, any other text by name. An
            // empty type leaves type null without an error.
            if ( Character.isDigit(param.charAt(0)) ) {
                type = Border.BorderType.fromId(Integer.parseInt(param));
            } else {
                type = Border.BorderType.fromName(param);
            }
            typeSet = true;
        }
        int lineWidth = mParamParser.nextIntParam(0, true);
        Color color;
        try {
            color = mParamParser.parseColor(
                    MTextCommand.CELL, line, true);
        } catch ( MTextFormatException e ) {
            // The closing bracket is consumed before rethrowing, so the parser is positioned after
            // the separator.
            if ( mParamParser.nextChar() == ')' ) {
                mParamParser.skip();
            }
            throw e;
        }
        if ( mParamParser.nextChar() != ')' ) {
            throw invalidParameter(MTextCommand.SECTION, line,
                    (mParamParser.nextParam(false)),
                    mParamParser.getLastTokenOffset(),
                    ")");
        }
        mParamParser.skip();
        // An unknown type is reported only after the closing bracket has been checked and
        // consumed. A missing bracket is therefore reported first.
        if ( typeSet ) {
            // type attribute was given, but we could not parse the value
            if ( type == null ) {
                throw invalidParameter(MTextCommand.SECTION, line,
                        param,
                        mParamParser.getLastTokenOffset(),
                        Border.BorderType.getNames());
            }
        }
        return new NoteSeparator(type, left, width, spaceBefore, spaceAfter, lineWidth,
                color);
    }

    private void parseSection(String originalLine) throws MTextFormatException {
        String line = mHandler.resolveVariables(MTextCommand.SECTION, originalLine);
        // Parsing starts after the command name plus one separating character: ".SECTION" has 8
        // characters, so the offset is 9. Errors refer to originalLine, while values come from the
        // resolved line.
        mParamParser.reset(MTextCommand.SECTION, originalLine, line, (".SECTION").length() + 1);

        ParseSectionPropertiesResult props = parseSectionProperties(line, false);

        // The handler receives the properties before any deferred parse error is rethrown, so a
        // partly valid .SECTION line still reaches the handler. Swapping these two lines would
        // lose the section on the first bad parameter.
        mHandler.handleSection(props.getProps());
        props.rethrowException();
    }

    private void parseLayout(String originalLine) throws MTextFormatException {
        String line = mHandler.resolveVariables(MTextCommand.LAYOUT, originalLine);
        mParamParser.reset(MTextCommand.LAYOUT, originalLine, line,
                (".LAYOUT").length() + 1);
        // The layout name is given in apostrophes. The flag is true only when the parser is not
        // relaxed at the SYNTAX_CHECK level.
        String layoutName = mParamParser.nextAposParam(
                !isRelaxed(RelaxedModeLevel.SYNTAX_CHECK));

        ParseSectionPropertiesResult props = parseSectionProperties(line, true);

        // The layout is handed to the handler first and the deferred error is thrown afterwards,
        // the same order as in parseSection.
        mHandler.handleLayout(layoutName, props.getParentName(), props.getProps());
        props.rethrowException();
    }

    /**
     * Parses a bracketed, comma separated list of layout occurrence types, each
     * followed by a space and its layout name.
     * @param originalLine the original line to put into the exceptions
     * @param emptyBackPageLauout selects the set of allowed occurrence types
     * @return the parsed layout definitions
     * @throws MTextFormatException if the list is malformed or contains a type that is not allowed
     */
    private SectionLayoutProperty parseSectionLayoutsProperty(String originalLine,
            boolean emptyBackPageLauout) throws MTextFormatException {
        // Expects "(type name, type name, ...)". The whole bracket content is read first and then
        // split at commas, so a layout name cannot contain a comma. "()" yields an empty result.
        SectionLayoutProperty result
                = new SectionLayoutProperty(emptyBackPageLauout);
        char nextChar = mParamParser.nextChar();
        if ( nextChar != '(' ) {
            throw invalidParameter(MTextCommand.SECTION, originalLine,
                    (mParamParser.nextParam(false)),
                    mParamParser.getLastTokenOffset(),
                    ParserToken.create(ParserTokenType.SECTION_LAYOUTS, new String[]{"("}));
        }
        mParamParser.skip();
        String value;
        try {
             value = mParamParser.nextParamToRightBracket(true);
        } catch ( InvalidParameterValueException e ) {
            // A value error inside the brackets is reported with the allowed section layout tokens
            // as the expected input.
            throw invalidParameter(MTextCommand.SECTION, originalLine,
                    e.getParameter(), e.getPosition(),
                    ParserTokenType.SECTION_LAYOUTS);
        }
        char nextChar2 = mParamParser.nextChar();
        if ( nextChar2 != ')' ) {
            throw invalidParameter(MTextCommand.SECTION, originalLine,
                    (mParamParser.nextParam(false)),
                    mParamParser.getLastTokenOffset(),
                    ParserToken.create(ParserTokenType.SECTION_LAYOUTS, new String[]{")"}));
        }
        mParamParser.skip();
        // allowed parameters
        SectionLayoutOccurenceType[] allowedTypes =
                SectionLayoutOccurenceType.values(emptyBackPageLauout);
        StringTokenizer tok = new StringTokenizer(value, ",");
        while (tok.hasMoreTokens()) {
            String layout = tok.nextToken();
            layout = layout.trim();
            // After trim, pos is -1 when the entry has no space, and such an entry is rejected.
            // The layout name is everything after the first space and may itself contain spaces.
            int pos = layout.indexOf(' ');
            if ( pos < 1 ) {
                // All entry errors report the whole bracket content at the offset of the last
                // token, not the single failing entry.
                throw invalidParameter(MTextCommand.SECTION, originalLine, value,
                        mParamParser.getLastTokenOffset(), ParserToken.create(
                        ParserTokenType.SECTION_LAYOUTS, getEnumNames(allowedTypes, true)));
            }
            String typeString = layout.substring(0, pos);
            // The type is converted from camel case before the lookup, so the written form must
            // convert to an enum constant name.
            typeString = CamelCaseUtils.fromCamelCase(typeString);
            SectionLayoutOccurenceType type;
            try {
                type = SectionLayoutOccurenceType.valueOf(typeString);
            } catch ( IllegalArgumentException e ) {
                throw invalidParameter(MTextCommand.SECTION, originalLine, value,
                        mParamParser.getLastTokenOffset(), ParserToken.create(
                        ParserTokenType.SECTION_LAYOUTS, getEnumNames(allowedTypes, true)));
            }
            List<SectionLayoutOccurenceType> allowedTypeList
                    = Arrays.asList(allowedTypes);
            // valueOf accepts every constant of the enum, but only the types allowed for the given
            // emptyBackPageLauout flag pass here.
            if ( !allowedTypeList.contains(type) ) {
                throw invalidParameter(MTextCommand.SECTION, originalLine, value,
                        mParamParser.getLastTokenOffset(), ParserToken.create(
                        ParserTokenType.SECTION_LAYOUTS, getEnumNames(allowedTypes, true)));
            }
            String layoutName = layout.substring(pos + 1);
            result.putLayoutDefintion(type, layoutName);
        }
        return result;
    }

    /**
     * Tries to parse a variable; on errors in relaxed syntax tree mode, returns an
     * empty variable, otherwise the error is rethrown.
     * @param command the command this variable belongs to
     * @return the parsed variable or an empty one on errors in relaxed mode
     */
    private VariableName parseNextVariable(MTextCommand command) {
        try {
            // A leading '$' marks a provider name. Anything else is read as a target variable.
            if ( mParamParser.nextChar() == '$' ) {
                VariableName providerName = parseProviderName(command);
                // the .dsc command separates the provider name with a comma
                if ( MTextCommand.DSC.equals(command)
                        && mParamParser.remaining().startsWith(",") ) {
                    mParamParser.skip(1);
                }
                return providerName;
            } else {
                return mParamParser.nextTargetVariable();
            }
        } catch ( MTextFormatException e ) {
            // In SYNTAX_TREE relaxed mode an empty variable name replaces the error, so building
            // the tree can continue. In all other modes the error propagates.
            if ( isRelaxed(RelaxedModeLevel.SYNTAX_TREE) ) {
                return VariableName.newVariableName("", "");
            } else {
                throw e;
            }
       }
    }

    public MTextCommandSupportLevel getLastSupportLevel() {
        return mLastSupportLevel;
    }

    /**
     * Parses the parameters of an image command; parse errors are collected in errors.
     * @param originalLine the original line (for error reporting)
     * @param line the line with variables resolved
     */
    public void parseImageProperties(ImagePropertyMap props,
            final StringBuilder url,
            final List<MTextFormatException> errors,
            String originalLine,
            final String line, final boolean checkDuplicates) {
        // Same offset rule as for .SECTION: ".IMAGE" has 6 characters, so parsing starts at 7.
        mParamParser.reset(MTextCommand.IMAGE, originalLine, line, (".IMAGE").length() + 1);
        Integer left = null;
        Integer top = null;
        Integer width = null;
        Integer height = null;

        // With no parameters the loop is skipped, but the position is still set to (0, 0) below.
        if ( mParamParser.hasMore() ) {
            while (mParamParser.hasMore()) {
                try {
                    // Names are lowercased before matching, so every constant compared with equals
                    // must itself be lowercase. This is why the class constants call toLowerCase.
                    String next = mParamParser.nextEqDelimitedParam(true, true).toLowerCase();
                    boolean accepted = false;
                    mainswitch:
                    switch ( next.charAt(0) ) {
                        case 'l':
                            if ( CommandParameterParser.PARAM_LEFT_LOWERCASE.equalsIgnoreCase(next) ) {
                                if ( left != null ) {
                                    if ( checkDuplicates ) {
                                        // The value is skipped before throwing so the parser
                                        // stands at the next parameter when the loop continues.
                                        // Without checkDuplicates, the later value silently
                                        // replaces the earlier one.
                                        mParamParser.skipRightEqPart();
                                        throw new DuplicateParameterException(next);
                                    }
                                }
                                left = mParamParser.parseUnitValue(originalLine, next);
                                accepted = true;
                                break mainswitch;
                            }
                            if ( CommandParameterParser.PARAM_LINK_LOWERCASE.equalsIgnoreCase(next) ) {
                                String link = mParamParser.nextAposParam(false);
                                props.setLink(link);
                                accepted = true;
                                break mainswitch;
                            }
                            // Compared ignoring case because the literal is not lowercase, unlike
                            // the constants used with equals.
                            if ( "Layer".equalsIgnoreCase(next) ) {
                                ImageLayer layer = parseImageLayer(line, mParamParser);
                                props.setLayer(layer);
                                accepted = true;
                                break mainswitch;
                            }
                            break mainswitch;
                        case 't':
                            if ( CommandParameterParser.PARAM_TOP_LOWERCASE.equalsIgnoreCase(next) ) {
                                if ( top != null ) {
                                    if ( checkDuplicates ) {
                                        mParamParser.skipRightEqPart();
                                        throw new DuplicateParameterException(next);
                                    }
                                }
                                top = mParamParser.parseUnitValue(originalLine, next);
                                accepted = true;
                                break mainswitch;
                            }
                            break mainswitch;
                        case 'w':
                            if ( CommandParameterParser.PARAM_FRAME_WIDTH_LOWERCASE.equalsIgnoreCase(next) ) {
                                if ( width != null ) {
                                    if ( checkDuplicates ) {
                                        mParamParser.skipRightEqPart();
                                        throw new DuplicateParameterException(next);
                                    }
                                }
                                width = mParamParser.parseUnitValue(originalLine, next);
                                // an already set size unit or size fix flag is not an error here
                                try {
                                    props.setSizeUnit(ImageProperty.SizeUnit.MGRAF);
                                } catch ( DuplicateParameterException e ) {
                                    // ignored
                                }
                                try {
                                    props.setSizeFix(false);
                                } catch ( DuplicateParameterException e ) {
                                    // ignored
                                }
                                accepted = true;
                                break mainswitch;
                            }
                            if ( "Wrap".equalsIgnoreCase(next) ) {
                                String value = mParamParser.nextParam(true);
                                try {
                                    // The value is uppercased so any spelling of a Wrap constant
                                    // is accepted.
                                    ImageProperty.Wrap wrap = ImageProperty.Wrap.valueOf(value.toUpperCase());
                                    props.setWrap(wrap);
                                    accepted = true;
                                    break mainswitch;
                                } catch ( IllegalArgumentException e ) {
                                    throw invalidParameter(MTextCommand.IMAGE, originalLine,
                                            value,
                                            mParamParser.getLastTokenOffset(),
                                            ImageProperty.Wrap.names());
                                }
                            }
                            break mainswitch;
                        case 'h':
                            if ( CommandParameterParser.PARAM_FRAME_HEIGHT_LOWERCASE.equalsIgnoreCase(next) ) {
                                if ( height != null ) {
                                    if ( checkDuplicates ) {
                                        mParamParser.skipRightEqPart();
                                        throw new DuplicateParameterException(next);
                                    }
                                }
                                height = mParamParser.parseUnitValue(originalLine, next);
                                // an already set size unit or size fix flag is not an error here
                                try {
                                    props.setSizeUnit(ImageProperty.SizeUnit.MGRAF);
                                } catch ( DuplicateParameterException e ) {
                                    // ignored
                                }
                                try {
                                    props.setSizeFix(false);
                                } catch ( DuplicateParameterException e ) {
                                    // ignored
                                }
                                accepted = true;
                                break mainswitch;
                            }
                            if ( CommandParameterParser.PARAM_HIDDEN_LOWERCASE.equalsIgnoreCase(next) ) {
                                boolean hidden = mParamParser.nextBooleanParam(
                                        false, true);
                                props.setHidden(hidden);
                                accepted = true;
                                break mainswitch;
                            }
                            break mainswitch;
                        case 'a':
                            // Only RELATIVE is recorded as a relative position. Every other
                            // horizontal anchor value stores FALSE.
                            if ( PARAM_ANCHORX_LOWERCASE.equals(next) ) {
                                Anchor.Horizontal aX = parseHorizontalAnchor(line,
                                        mParamParser);
                                if ( Anchor.Horizontal.RELATIVE.equals(aX) ) {
                                    props.setPositionRelativeX(Boolean.TRUE);
                                } else {
                                    props.setPositionRelativeX(Boolean.FALSE);
                                }
                                accepted = true;
                                break mainswitch;
                            }
                            if ( PARAM_ANCHORY_LOWERCASE.equals(next) ) {
                                Anchor.Vertical aY = parseVerticalAnchor(line, mParamParser);
                                props.setVerticalAnchor(aY);
                                accepted = true;
                                break mainswitch;
                            }
                            break mainswitch;
                        case 'r':
                            if ( CommandParameterParser.PARAM_ROTATION_LOWERCASE.equals(next) ) {
                                int r = mParamParser.nextIntParam(0, true);
                                props.setRotation(r);
                                accepted = true;
                                break mainswitch;
                            }
                            // Lowercased here so equals matches the already lowercased name.
                            if ( "Role".toLowerCase().equals(next) ) {
                                ElementRoleType role = getElementRoleParam(line, mParamParser);
                                props.setRole(role);
                                accepted = true;
                                break mainswitch;
                            }
                            break mainswitch;
                        case 'u':
                            if ( CommandParameterParser.PARAM_URL_LOWERCASE.equalsIgnoreCase(next) ) {
                                String value = mParamParser.nextAposParam(false);
                                if ( checkDuplicates ) {
                                    // The value has already been read, so no skip is needed before
                                    // throwing. Duplicates are recognised only by a non-empty
                                    // buffer, so a second url after an empty one is appended
                                    // without an error.
                                    if ( url.length() > 0 ) {
                                        throw new DuplicateParameterException(next);
                                    }
                                }
                                url.append(value);
                                accepted = true;
                                break mainswitch;
                            }
                            break mainswitch;
                        case 'i':
                            if ( "id".equals(next) ) {
                                String id = mParamParser.nextAposParam(true);
                                props.setId(id);
                                accepted = true;
                                break mainswitch;
                            }
                            break mainswitch;
                        case 'b':
                            if ( CommandParameterParser.PARAM_BORDERED_LOWERCASE.equalsIgnoreCase(next) ) {
                                boolean bordered = mParamParser.nextBooleanParam(
                                        false, true);
                                if ( bordered ) {
                                    props.setBordered(Boolean.TRUE);
                                } else {
                                    props.setBordered(Boolean.FALSE);
                                }
                                accepted = true;
                                break mainswitch;
                            }
                            if ( "Bottom".equalsIgnoreCase(next) ) {
                                props.setBottom(mParamParser.parseUnitValue(originalLine, next));
                                accepted = true;
                                break mainswitch;
                            }
                            if ( "breakBefore".equalsIgnoreCase(next) ) {
                            	BreakType bt = parseBreakType(line, true, mParamParser);
                            	props.setBreakBefore(bt);
                            	accepted = true;
                                break mainswitch;
                            }
                            if ( "breakAfter".equalsIgnoreCase(next) ) {
                            	BreakType bt = parseBreakType(line, true, mParamParser);
                            	props.setBreakAfter(bt);
                            	accepted = true;
                                break mainswitch;
                            }
                            break mainswitch;
                       case 's':
                            if ( PAR_SPACEAFTER_RESOLUTION_LOWERCASE.equals(next) ) {
                                SpaceResolution resolution
                                        = getResolutionParam(next, mParamParser);
                                props.setSpaceAfterResolution(resolution);
                                accepted = true;
                                break mainswitch;
                            }
                            if ( PAR_SPACEBEFORE_RESOLUTION_LOWERCASE.equals(next) ) {
                                SpaceResolution resolution
                                        = getResolutionParam(next, mParamParser);
                                props.setSpaceBeforeResolution(resolution);
                                accepted = true;
                                break mainswitch;
                            }
                            break mainswitch;
                       case 'k':
                           if ( PAR_KEEPWITHNEXT_ATTRIBUTE.equals(next) ) {
                               boolean value = mParamParser.nextBooleanParam(false, true);
                               props.setBindWithNext(value);
                               accepted = true;
                               break mainswitch;
                           }
                           if ( PAR_KEEPWITHPREVIOUS_ATTRIBUTE.equals(next) ) {
                               boolean value = mParamParser.nextBooleanParam(false, true);
                               props.setBindWithPrevious(value);
                               accepted = true;
                               break mainswitch;
                           }
                           break;
                        case 'd':
                            if ( "description".equals(next) ) {
                                String desc = mParamParser.nextAposParam(false);
                                props.setDescription(desc);
                                accepted = true;
                                break;
                            }
                            break mainswitch;
                        case 'm':
                            if ( "minspace".equals(next) ) {
                                int value = mParamParser.parseUnitValue(line, next);
                                props.setMinimumSpace(value);
                                accepted = true;
                                break mainswitch;
                            }
                            break mainswitch;
                        case 'p':
                            if ( "prevwidows".equals(next) ) {
                                int value = mParamParser.nextIntParam(0, true);
                                props.setPrevWidows(value);
                                accepted = true;
                                break mainswitch;
                            }
                            break mainswitch;
                    }
                    // Names whose first letter matches no case, or that match no name within their
                    // case, end up here. Their value is skipped so the loop can resume at the next
                    // parameter.
                    if ( !accepted ) {
                        int offset = mParamParser.getLastTokenOffset();
                        // The offset is captured before the value is skipped, because skipping
                        // moves the last token offset past the offending name.
                        mParamParser.skipRightEqPart();
                        throw invalidParameter(mParamParser.getCommand(), originalLine, next,
                                offset,
                                new String[]{
                                CommandParameterParser.PARAM_LEFT_LOWERCASE,
                                CommandParameterParser.PARAM_TOP_LOWERCASE,
                                CommandParameterParser.PARAM_URL_LOWERCASE,
                                CommandParameterParser.PARAM_FRAME_WIDTH_LOWERCASE,
                                CommandParameterParser.PARAM_FRAME_HEIGHT_LOWERCASE,
                                CommandParameterParser.PARAM_ROTATION_LOWERCASE,
                                CommandParameterParser.PARAM_BORDERED_LOWERCASE,
                                CommandParameterParser.PARAM_HIDDEN_LOWERCASE,
                                "Wrap",
                                "Role",
                                "Id"});
                    }
                } catch (MTextFormatException e) {
                    // Each failed parameter is collected and parsing continues with the next one,
                    // so one line can report several errors.
                    errors.add(e);
                }
            }
        }
        // The position is always set, even when no parameters were given. A missing coordinate
        // becomes 0.
        props.setPosition(new Point(
                left == null ? 0 : left.intValue(), top == null ? 0 : top.intValue()));
        // a missing width or height is passed as -1
        if ( width != null || height != null ) {
            props.setSize(new Point(
                    width == null ? -1 : width.intValue(),
                    height == null ? -1 : height.intValue()));
        }
    }

    /**
     * The value is matched case-insensitively against the enum constants. An unknown value is
     * reported together with the allowed names.
     */
    protected ImageProperty.Wrap parseWrap(String line) {
        String value = mParamParser.nextParam(true);
        try {
            return ImageProperty.Wrap.valueOf(value.toUpperCase());
        } catch ( IllegalArgumentException e ) {
            throw invalidParameter(mParamParser.getCommand(), line,
                    value,
                    mParamParser.getLastTokenOffset(),
                    ParserToken.create(ParserTokenType.KEYWORD,
                            getAllowedEnumValues(ImageProperty.Wrap.class, false)));
        }
    }

    /**
     * Static so that other parsers can pass their own CommandParameterParser. Matching is
     * case-insensitive through toUpperCase.
     */
    public static Anchor.Horizontal parseHorizontalAnchor(String line,
            CommandParameterParser parser) {
        String value = parser.nextParam(true);
        try {
            Anchor.Horizontal anchor = Anchor.Horizontal.valueOf(
                    value.toUpperCase());
            return anchor;
        } catch ( IllegalArgumentException e ) {
            throw parser.invalidParameter(parser.getCommand(),
                    line, value, parser.getLastTokenOffset(),
                    ParserToken.create( ParserTokenType.KEYWORD,
                            getAllowedEnumValues(Anchor.Horizontal.class, false)));
        }
    }

    public static Anchor.Vertical parseVerticalAnchor(String line,
            CommandParameterParser parser) {
        String value = parser.nextParam(true);
        try {
            Anchor.Vertical anchor = Anchor.Vertical.valueOf(value.toUpperCase());
            return anchor;
        } catch ( IllegalArgumentException e ) {
            throw parser.invalidParameter(parser.getCommand(),
                    line, value, parser.getLastTokenOffset(),
                    ParserToken.create( ParserTokenType.KEYWORD,
                            getAllowedEnumValues(Anchor.Vertical.class, false)));
        }
    }

    /**
     * Sets default values for the image properties; duplicate parameter errors
     * from the setters are ignored.
     */
    private void setDefaultImageProperties(ImagePropertyMap properties) {
        try {
            properties.setSizeCL(new Point(-1, -1));
        } catch ( DuplicateParameterException e ) {
            // ignored
        }
        try {
            properties.setPosition(new Point(0, 0));
        } catch ( DuplicateParameterException e ) {
            // ignored
        }
        try {
            properties.setPositionRelativeX(false);
        } catch ( DuplicateParameterException e ) {
            // ignored
        }
        try {
            properties.setVerticalAnchor(Anchor.Vertical.ABSOLUTE);
        } catch ( DuplicateParameterException e ) {
            // ignored
        }
        try {
            properties.setSizeFix(Boolean.TRUE);
        } catch ( DuplicateParameterException e ) {
            // ignored
        }
        try {
            properties.setSizeUnit(ImageProperty.SizeUnit.FIX);
        } catch ( DuplicateParameterException e ) {
            // ignored
        }
        try {
            properties.setPositionUnit(ImageProperty.SizeUnit.INTERNAL);
        } catch ( DuplicateParameterException e ) {
            // ignored
        }
    }

	private void parseImage(String originalLine) throws MTextFormatException {
		String line = mHandler.resolveVariables(MTextCommand.IMAGE, originalLine);
		ParseIdResult res = parseId(line);
		
		List<MTextFormatException> errors = new ArrayList<MTextFormatException>();
		
		// Duplicate keys are rejected only at exactly SYNTAX_CHECK. SYNTAX_TREE is more relaxed
		// and still uses a plain HashMap.
		boolean checkDuplicates = RelaxedModeLevel.SYNTAX_CHECK.equals(mRelaxed);
		// unique keys are only enforced in SyntaxCheck mode
		HashMap propertiesMap = checkDuplicates ? new UniqueParamMap() : new HashMap();
		ImagePropertyMap props = new ImagePropertyMap(propertiesMap);
		StringBuilder urlStringBuilder = new StringBuilder();
		// With a UniqueParamMap, defaults put before parsing would make every explicitly given
		// parameter a duplicate. So that mode parses first, while the plain map takes defaults
		// first and lets parsed values overwrite them.
		if (checkDuplicates) {
			parseImageProperties(props, urlStringBuilder, errors, originalLine, line, true);
			setDefaultImageProperties(props);
		} else {
			setDefaultImageProperties(props);
			parseImageProperties(props, urlStringBuilder, errors, originalLine, line, false);
		}
		// Only STRICT aborts here, before the handler sees the image. Relaxed modes still hand the
		// image to the handler and report the collected errors afterwards.
		if (!isRelaxed(RelaxedModeLevel.SYNTAX_CHECK)) {
			checkExceptions(errors);
		}

		String url = urlStringBuilder.toString();
		if (url != null) {
			url = url.replace("\\", "/");	// fix source path if required
		}
		// The comparison runs after the backslash replacement and is case-sensitive.
		if ("MGRAF".equals(url)) {
			mHandler.handleGrfMgraf(props);
		} else {
			mHandler.handleImage(url, props, res.mId);
		}
		checkExceptions(errors);
	}

	/**
	 * The return value is meant to be passed as "previous" for the next command.
	 */
	public MTextCommand checkAllowedSequence(MTextCommand previous, MTextCommand current, String commandLine) {
		if (MTextCommand.SWITCH.equals(previous)) {
			if (!ALLOWED_AFTER_SWITCH.contains(current)) {
				MTextCommand[] array = ALLOWED_AFTER_SWITCH.toArray(new MTextCommand[ALLOWED_AFTER_SWITCH.size()]);
				// The allowed commands are sorted case-insensitively so the error message lists
				// them in a stable order.
				Arrays.sort(array, new Comparator(){
					public int compare(Object o1, Object o2) {
						return o1.toString().compareToIgnoreCase(o2.toString());
					}
				});
				throw new CommandNotAllowedHereException(current, previous, array, commandLine);
			} else {
				// DSC following SWITCH keeps SWITCH as the current command:
				return (MTextCommand.DSC.equals(current)) ? previous : current;
			}
		}
		return current;
	}
	
	
//Delegates to CommandParameterParser
	
	private boolean isRelaxed(RelaxedModeLevel level) {
		// This relies on the declaration order STRICT < SYNTAX_CHECK < SYNTAX_TREE. Reordering the
		// enum changes every relaxation check.
		if (mRelaxed.ordinal() >= level.ordinal()) {
			return true;
		}
		return false;
	}

	/**
	 * All these delegates share one stateful CommandParameterParser, so they move or read the same
	 * position.
	 */
	private int getPos() {
		return mParamParser.getPos();
	}

	private void skip(int count) {
		mParamParser.skip(count);
	}
	
	private void skip() {
		mParamParser.skip();
	}
	
	private boolean hasMore() {
		return mParamParser.hasMore();
	}
	
	private boolean hasMoreNoBlankSkip()
	{
		return mParamParser.hasMoreNoBlankSkip();
	}

	private char nextChar() {
		return mParamParser.nextChar();
	}
  
	private char currentChar() {
		return mParamParser.currentChar();
	}
	
	private char prevChar() {
		return mParamParser.prevChar();
	}
	
	private boolean isLetter(char c) {
		return Character.isLetter(c);
	}

	private boolean isNumber(char c) {
		return Character.isDigit(c);
	}
	
	private boolean isVariable(char c) {
		return (c == '*' || c == '$');
	}
  
	private Expression.FunctionType getFunctionType(final String value)
	{
		return Expression.FunctionType.getFunctionType(value);
	}
	
	private boolean isOperator(char c) {
		return Expression.OperatorType.isOperator(String.valueOf(c));
	}
	
	private Object[] concatArrays(Object[] a1, Object[] a2)
	{
		// the result is always an AssignToken array
		Expression.AssignToken[] concatenated = new Expression.AssignToken[a1.length + a2.length];
		// Every element of both inputs must be an Expression.AssignToken, otherwise the copy fails
		// with an ArrayStoreException.
		System.arraycopy(a1, 0, concatenated, 0, a1.length);
		System.arraycopy(a2, 0, concatenated, a1.length, a2.length);
		return concatenated;
	}
	
	public static class ParagraphPropertiesParseResult
	{
		private ParagraphAlign mAlign = null;
		private final HashMap mProperties;
		private List<TabStop> mTabs = null;
		private String mStyleName = null;
		private MTextFormatException mException;
		
		public ParagraphPropertiesParseResult(final boolean syntaxCheckMode) {
			mProperties = syntaxCheckMode ? new UniqueParamMap<String, Object>() : new HashMap<String, Object>();
		}

		ParagraphAlign getAlign()
		{
			return mAlign;
		}
		
		void setAlign(final ParagraphAlign align)
		{
			mAlign = align;
		}
		
		HashMap getProperties()
		{
			return mProperties;
		}
		
		List<TabStop> getTabs()
		{
			return mTabs;
		}
		
		void setTabs(final List<TabStop> tabs)
		{
			mTabs = tabs;
		}
		
		void setProperty(final String propertyName, final Object propertyValue, final String exceptionPropertyName)
		{
			// Outside syntax-check mode a repeated property silently replaces the earlier value.
			if (mProperties instanceof UniqueParamMap) {
				((UniqueParamMap)mProperties).put(propertyName, propertyValue, exceptionPropertyName);
			}
			else {
				mProperties.put(propertyName, propertyValue);
			}
		}
		
		Object getProperty(final String propertyName)
		{
			return mProperties.get(propertyName);
		}

		public String getStyleName() {
			return mStyleName;
		}

		public void setStyleName(final String styleName) {
			mStyleName = styleName;
		}
		
		void rethrowException()
		{
			if (mException != null) {
				throw mException;
			}
		}

	}

	/**
	 * Parser for the arithmetical assignment expressions.<br>
	 * <br>
	 * Supported operations are <code>*, /, +, -, %</code> on numbers, functions and
	 * {@link Expression.Variable}, grouped with the parentheses <code>(</code> and <code>)</code><br>
	 * <br>
	 * <code>Expression := Term SumOp<br>
	 * Term := Factor TermOp<br>
	 * Factor := Number | Variable | Expression | Function<br></code>
	 */
	public class AssignExpressionParser {
		
		/** The line that is parsed */
		private String mOriginalLine;

		/** The indexes in the line where a multiplication operator '*' was found */
		private ArrayList<Integer> mMulPos;

		public AssignExpressionParser(String originalLine) {
			mOriginalLine = originalLine;
		}

		Expression parse() {
			return exp();
		}

		private String translateSymbol(Expression.AssignSymbol symbol) {
			// The message key is built from the enum constant name, e.g.
			// "ASSIGN_SYNTAX_SYMBOL.LBRACKET".
			return Localizator.getMessage("ASSIGN_SYNTAX_SYMBOL." + symbol.name());
		}

		private String translateFunction(Expression.FunctionType func) {
			return Localizator.getMessage("ASSIGN_SYNTAX_FUNCTION." + func.name());
		}

		private String[] translateTokens(Expression.AssignToken[] tokens) {
			String ts[] = new String[tokens.length];
			for (int i = 0; i < tokens.length; i++) {
				// token type 2 is a function
				if (tokens[i].getType() == 2) {
					ts[i] = translateFunction((Expression.FunctionType) tokens[i]);
				}
				else {
					ts[i] = translateSymbol((Expression.AssignSymbol) tokens[i]);
				}
			}
			return ts;
		}

		private Expression.AssignToken[] getAllFunctions() {
			return Expression.FunctionType.values();
		}

		private MTextFormatException assignParseError(Expression.AssignToken[] expectedTokens, String found) {
			String[] tokens = translateTokens(expectedTokens);
			int pos = getPos();

			// finetuning for variables
			if (found == null) {
				// With no consumed text to report, the error shows the current character at the
				// current position.
				found = String.valueOf(currentChar());
			}
			else if (found.isEmpty()) {
				found = String.valueOf(currentChar());
			}
			else {
				// correct error position
				pos -= found.length();
			}

			return mParamParser.invalidToken(MTextCommand.ASSIGN, mOriginalLine, found, tokens, pos);
		}

		private MTextFormatException assignParseError(Expression.AssignToken[] expectedTokens) {
			return assignParseError(expectedTokens, null);
		}

		private MTextFormatException assignParseError(Expression.AssignToken expectedToken) {
			return assignParseError(new Expression.AssignToken[] { expectedToken }, null);
		}

		private MTextFormatException assignParseError(Expression.AssignToken expectedToken, String found) {
			return assignParseError(new Expression.AssignToken[] { expectedToken }, found);
		}

		/**
		 * Expression := Term SumOp<br>
		 * <br>
		 * SumOp := [+|-] Term SumOp|&lambda;
		 * 
		 * @return Expression
		 */
		private Expression exp() {
			Expression term = term();
			return sumOp(term);
		}

		private Expression sumOp(Expression expr) {
			if (hasMore()) {
				Expression.OperatorType operator;
				switch (mParamParser.nextChar()) {
					case '+':
						operator = Expression.OperatorType.PLUS;
						break;
					case '-':
						operator = Expression.OperatorType.MINUS;
						break;
					default:
						return expr;
				}
				skip();

				Expression term = term();
				// Recursing on the new sum keeps chains left-associative, so "a-b-c" becomes
				// ((a-b)-c); terms are parsed first, so "1+2*3" nests the product under the sum.
				Expression.Addition sum = new Expression.Addition(expr, operator, term);
				return sumOp(sum);
			}
			return expr;
		}

		/**
		 * Term := Factor TermOp<br>
		 * <br>
		 * TermOp := [*|/| %] Factor TermOp|&lambda;
		 * 
		 * @return Term
		 */
		private Expression term() {
			Expression factor = factor();
			return termOp(factor);
		}

		private Expression termOp(Expression expr) {
			if (hasMore()) {
				Expression.OperatorType operator;
				switch (nextChar()) {
					case '*': {
						operator = Expression.OperatorType.MULTIPLICATOR;
						// store the position of the multiplication operator
						if (mMulPos == null) {
							mMulPos = new ArrayList<Integer>();
						}
						mMulPos.add(getPos());
						break;
					}
					case '/':
						operator = Expression.OperatorType.DIVIDER;
						break;
					case '%':
						operator = Expression.OperatorType.MODULATOR;
						break;
					default:
						return expr;
				}

				skip();
				Expression factor = factor();
				// Same left-nesting as in sumOp: "8/4/2" becomes ((8/4)/2).
				Expression.Multiplication mul = new Expression.Multiplication(expr, operator, factor);
				return termOp(mul);
			}
			return expr;
		}

		/**
		 * Factor := Number | Variable | Expression | Function
		 */
		private Expression factor() {
			char ch = nextChar();
			if (ch == '(') {
				return parExpression();
			}
			// A leading '-' is read as the sign of a number literal, not as a subtraction.
			if (isNumber(ch) || ch == '-') {
				return number();
			}
			if (isVariable(ch)) {
				return variable();
			}
			if (isLetter(ch)) {
				return function();
			}

			// Any character that cannot start a factor ends here; the error lists every valid
			// start token plus all function names, since a letter may begin a function.
			Expression.AssignToken[] tokens = new Expression.AssignToken[] { Expression.AssignSymbol.NUMBER, Expression.AssignSymbol.VARIABLE, Expression.AssignSymbol.DATA_PROVIDER, Expression.AssignSymbol.LBRACKET, Expression.AssignSymbol.MINUS };
			Expression.AssignToken[] func = getAllFunctions();
			Expression.AssignToken[] result = (Expression.AssignToken[]) concatArrays(tokens, func);

			throw assignParseError(result);
		}

		/**
		 * Expression := '(' Expression ')'
		 * 
		 * @return Expression
		 */
		private Expression parExpression() {
			char ch = nextChar();
			if (ch != '(') {
				throw assignParseError(Expression.AssignSymbol.LBRACKET);
			}
			skip();
			Expression.ParExpression parExp = new Expression.ParExpression(exp());

			if (hasMore()) {
				ch = nextChar();
				if (ch == ')') {
					skip();
					return parExp;
				}
			}
			throw assignParseError(Expression.AssignSymbol.RBRACKET);
		}

		/**
		 * Variable := '*' VariableName | '$' DataProviderName
		 */
		private Expression variable() {
			char ch = mParamParser.nextChar();
			if (ch == '*') {
				StringBuilder name = new StringBuilder();
				StringBuilder index = new StringBuilder();

				int curPos = getPos();
				int newPos = EditSet.resolveVariableName(mOriginalLine, curPos, name, index);
				// An unchanged position means no name could be read after '*', which is reported
				// as a VARIABLE error.
				if (newPos != curPos) {
					// number of skip chars
					int step = newPos - curPos;
					// Advances past exactly the characters the resolver consumed.
					skip(step);

					VariableName varName = VariableName.newVariableName(name.toString(), index.toString());
					return new Expression.Variable(varName);
				}
				throw assignParseError(Expression.AssignSymbol.VARIABLE,null);
			}
			else if (ch == '$') {
				StringBuilder name = new StringBuilder();

				int curPos = getPos();
				int newPos = EditSet.resolveDataProviderName(mOriginalLine, curPos, true, name);
				// An unchanged position means no data provider name followed '$'.
				if (newPos != curPos) {
					// number of skip chars
					int step = newPos - curPos;
					skip(step);

					VariableName varName = VariableName.newDataProviderName(name.toString());
					return new Expression.Variable(varName);
				}
				throw assignParseError(Expression.AssignSymbol.DATA_PROVIDER,null);
			}
			throw assignParseError(new Expression.AssignToken[] { Expression.AssignSymbol.VARIABLE, Expression.AssignSymbol.DATA_PROVIDER  });
		}

		/**
		 * Function := funcName ParExpression | TwoArgsFunction | format
		 */
		private Expression function() {
			StringBuilder sb = new StringBuilder();
			char ch = nextChar();
			while (isLetter(ch)) {
				sb.append(ch);
				skip();
				if (hasMore()) {
					ch = nextChar();
				}
				else {
					break;
				}
			}

			if (sb.length() > 0) {
				// An unknown or empty name ends in the catch-all error below; an empty name makes
				// it report the current character instead.
				Expression.FunctionType fn = getFunctionType(sb.toString());
				if (fn != null) {
					switch (fn) {
						case ROUND:
						case POWER:
							return twoArgsFunc(fn);
						case FORMAT:
							return format();
						default:
							// Any function other than ROUND, POWER and FORMAT takes exactly one
							// parenthesised argument.
							return new Expression.SimpleFunction(fn, parExpression());
					}
				}
			}
			throw assignParseError(getAllFunctions(),sb.toString());
		}

		/**
		 * TwoArgsFunction := funcName '(' Expression ';' Expression ')'
		 * 
		 * @return TwoArgsFunction
		 */
		private Expression twoArgsFunc(Expression.FunctionType fn) {
			boolean lBracket = false;
			if (hasMore()) {
				char ch = nextChar();
				if (ch == '(') {
					skip();
					Expression arg1 = exp();
					Expression arg2;
					ch = nextChar();
					if (ch == ';') {
						skip();
						arg2 = exp();
					}
					else {
						// arg2 is optional for ROUND
						if (fn.equals(Expression.FunctionType.ROUND)) {
							// ROUND(x) is parsed as ROUND(x;0).
							arg2 = new Expression.Number("0");
						}
						else {
							throw assignParseError(Expression.AssignSymbol.SEMICOLON);
						}
					}

					if (hasMore()) {
						ch = nextChar();
						if (ch == ')') {
							skip();
							return new Expression.TwoArgsFunction(fn, arg1, arg2);
						}
					}
				}
				else {
					lBracket = true;
				}
			}
			else {
				lBracket = true;
			}

			if (lBracket) {
				// A missing '(' or end of input after the name is an LBRACKET error; anything else
				// reaching here lacks the closing ')'.
				throw assignParseError(Expression.AssignSymbol.LBRACKET);
			}
			throw assignParseError(Expression.AssignSymbol.RBRACKET);
		}

		/**
		 * format := format '(' formatPattern formatArguments ')'
		 * 
		 * @return Format Funktion
		 */
		private Expression format() {
			String format = null;
			boolean lBracket = false;
			List<Expression> exprs = new ArrayList<Expression>();

			if (hasMore()) {
				char ch = nextChar();
				if (ch == '(') {
					skip();
					format = getFormatPattern();
					exprs = getFormatExpressions();

					if (hasMore()) {
						ch = nextChar();
						if (ch == ')') {
							skip();
							// FORMAT needs a non-empty pattern and at least one argument, e.g.
							// FORMAT('p';*a).
							if (format != null && !exprs.isEmpty()) {
								return new Expression.Format(format, exprs);
							}
							throw assignParseError(Expression.FunctionType.FORMAT);
						}
					}
				}
				else {
					lBracket = true;
				}
			}
			else {
				lBracket = true;
			}

			if (lBracket) {
				throw assignParseError(Expression.AssignSymbol.LBRACKET);
			}
			throw assignParseError(Expression.AssignSymbol.RBRACKET);
		}

		/**
		 * Expression := ';' expression [';' expression]...
		 * 
		 * @return List<Expression>
		 */
		private List<Expression> getFormatExpressions() {
			List<Expression> exprs = new ArrayList<Expression>();
			// Each argument must be introduced by ';'; if the first character is not ';', the list
			// comes back empty and format() rejects it.
			if (hasMore()) {
				char ch = nextChar();
				while (ch == ';') {
					skip();
					if (!hasMore()) {
						// A trailing ';' at end of input stops the loop without adding an
						// argument.
						break;
					}
					exprs.add(exp());
					if (hasMore()) {
						ch = nextChar();
					}
				}
				return exprs;
			}
			throw assignParseError(Expression.AssignSymbol.SEMICOLON);
		}

		/**
		 * formatPattern := '\''Pattern'\''
		 * 
		 * @return Pattern
		 */
		private String getFormatPattern() {
			String format = null;
			if (hasMore()) {
				char ch = currentChar();
				if (currentChar() == '\'') {
					skip();
					if (hasMoreNoBlankSkip()) {
						ch = currentChar();
						StringBuilder sb = new StringBuilder();
						// The first apostrophe after the opening one ends the pattern, so a
						// pattern cannot contain an apostrophe.
						while (ch != '\'') {
							sb.append(ch);
							skip();
							if (hasMoreNoBlankSkip()) {
								ch = currentChar();
							}
							else {
								// Reaching end of input inside the pattern means the closing
								// apostrophe is missing.
								throw assignParseError(Expression.AssignSymbol.APOSTROPHE);
							}
						}
						skip();
						if (sb.length() > 0) {
							format = sb.toString();
						}
						else {
							// An empty pattern '' is rejected as a FORMAT error.
							throw assignParseError(Expression.FunctionType.FORMAT);
						}
					}
					else {
						throw assignParseError(Expression.AssignSymbol.APOSTROPHE);
					}
				}
				else {
					throw assignParseError(Expression.AssignSymbol.APOSTROPHE);
				}
			}
			else {
				throw assignParseError(Expression.AssignSymbol.APOSTROPHE);
			}
			return format;
		}

		private Expression number() {
			StringBuilder sb = new StringBuilder();
			if (hasMore()) {
				char ch = nextChar();

				// only allow leading number <0
				if (ch == '-') {
					// take the minus sign only if it is not preceded by an operator
					if (!isOperator(prevChar())) {
						// If the '-' follows an operator it is left unconsumed, the digit loop
						// sees '-', and the empty result raises a NUMBER error.
						sb.append(ch);
						skip();
						ch = nextChar();
					}
				}

				// digits, decimal point and the separators ',' and '\''
				while (isNumber(ch) || ch == '.' || ch == ',' || ch == '\'') {
					sb.append(ch);
					skip();

					if (hasMore()) {
						ch = nextChar();
					}
					else {
						break;
					}
				}
				
				if (sb.length() > 0) {
					String number = sb.toString();
					// All collected characters are validated together, so a run like "1'000.50"
					// either becomes one Number or raises a NUMBER error.
					if (Constants.validateMTextNumber(number,false)) {
						return new Expression.Number(number);
					}
				}
			}
			throw assignParseError(Expression.AssignSymbol.NUMBER);
		}
	}
}
