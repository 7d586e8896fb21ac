/*
 * Declares the fixed set of section-level properties of the editor model as typed constants of
 * Property, all in the SECTION category. Each constant is built by the one private constructor
 * from eight arguments: a name string, a value class, a default value, the writeDefault and clone
 * flags, a value formatter, and two flags stored only here, parseable and allowed-in-layout.
 * listAllProperties returns every constant in declaration order in a fresh array.
 * getLayoutProperties filters that array once into a static list, which later calls return as it
 * stands. A new constant must also be added to listAllProperties, or neither method will see it.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.prop.Property;
import de.dorrevia.mtext.editor.model.prop.PropertyCategory;
import de.dorrevia.mtext.editor.model.prop.PropertyValueFormatter;
import de.dorrevia.mtext.editor.model.prop.PropertyValueFormatters;

import java.util.ArrayList;

/**
 * T is the value type each constant carries. The constructor is private, so the constants declared
 * below are the only instances and can be compared by reference.
 */
public class DocumentSectionProperty<T> extends Property<T>
{
    /**
     * Read through isParseable. getLayoutProperties keeps a constant only when this field and
     * mAllowedInLayout are both true.
     */
    private final boolean mParseable;
    /**
     * In every constant declared here, this flag being true also means mParseable is true. So for
     * the current set, the filter in getLayoutProperties is decided by this flag alone.
     */
    private final boolean mAllowedInLayout;
    /**
     * Cache for getLayoutProperties. It is null until that method's first call and then holds the
     * filtered list from then on. Despite the m prefix it is static, so one list serves the whole
     * class.
     */
    private static ArrayList<DocumentSectionProperty> mLayoutProperties;

    /**
     * The first seven arguments go to Property, with the category fixed to SECTION, and the last
     * two are kept in this class. Every call site below passes name, value class, default,
     * writeDefault, clone, formatter, parseable, allowedInLayout in that order. For example,
     * LANDSCAPE is Boolean, default false, writeDefault false, clone true, DEFAULT formatter,
     * parseable, and allowed in layout.
     */
    private DocumentSectionProperty(String name, Class<T> clazz, T defaultValue, boolean writeDefault,
                                    boolean clone, PropertyValueFormatter<?> valueFormatter, boolean parseable,
                                    boolean allowedInLayout)
    {
        super(PropertyCategory.SECTION, name, clazz, defaultValue, writeDefault, clone, valueFormatter);
        mParseable = parseable;
        mAllowedInLayout = allowedInLayout;
    }

    /**
     * Returns the last constructor argument. It is true for 19 of the 68 constants declared here,
     * and those 19 are exactly what getLayoutProperties returns.
     */
    public boolean isAllowedInLayout()
    {
        return mAllowedInLayout;
    }

    /**
     * Returns the second-to-last constructor argument. It is false for 16 constants: the box and
     * frame entries, the text-frame entries, LOGICAL_PAGE_HEIGHT_PSZ, LEFT_MARGIN_OVERRIDE and
     * FRAME_BACKGROUND_COLOR.
     */
    public boolean isParseable()
    {
        return mParseable;
    }

    /**
     * The name strings are package-private, so other classes in this package can read them. The
     * string stored as the property name here is ContentHeight, which is not the Java field name.
     */
    static final String LOGICAL_PAGE_HEIGHT_NAME = "ContentHeight";

    /**
     * An Integer with a null default. It is formatted by SIZE_MPT rather than the SIZE formatter
     * used by the margin and frame sizes. Being parseable and allowed in layout, it is the first
     * entry of the list from getLayoutProperties.
     */
    public static final DocumentSectionProperty<Integer> LOGICAL_PAGE_HEIGHT =
            new DocumentSectionProperty<Integer>(
                    LOGICAL_PAGE_HEIGHT_NAME,
                    Integer.class,
                    null,
                    false,
                    true,
                    PropertyValueFormatters.SIZE_MPT,
                    true,
                    true);

    static final String BREAK_BEFORE_NAME = "BreakBefore";

    /**
     * Default BreakType.NONE with the SECTION_BREAK formatter. It is parseable but built with
     * allowedInLayout false, so getLayoutProperties leaves it out.
     */
    public static final DocumentSectionProperty<BreakType> BREAK_BEFORE =
            new DocumentSectionProperty<BreakType>(
                    BREAK_BEFORE_NAME,
                    BreakType.class,
                    BreakType.NONE,
                    false,
                    false,
                    PropertyValueFormatters.SECTION_BREAK,
                    true,
                    false);
    static final String BREAK_AFTER_NAME = "BreakAfter";

    /**
     * Differs from BREAK_BEFORE only in its name and in writeDefault. writeDefault is true here
     * and false for every other constant in this class.
     */
    public static final DocumentSectionProperty<BreakType> BREAK_AFTER =
            new DocumentSectionProperty<BreakType>(
                    BREAK_AFTER_NAME,
                    BreakType.class,
                    BreakType.NONE,
                    true,
                    false,
                    PropertyValueFormatters.SECTION_BREAK,
                    true,
                    false);

    static final String LANDSCAPE_NAME = "Landscape";

    /**
     * A Boolean with a non-null default of false, unlike COLLATE, OPTIONAL or PRODUCE_ENDNOTES,
     * which pass null as the default.
     */
    public static final DocumentSectionProperty<Boolean> LANDSCAPE =
            new DocumentSectionProperty<Boolean>(
                    LANDSCAPE_NAME,
                    Boolean.class,
                    false,
                    false,
                    true,
                    PropertyValueFormatters.DEFAULT,
                    true,
                    true);

    /**
     * Every name here in upper case with underscores belongs to a constant built with parseable
     * false: boxes, frames and text frames. Camel-case names belong to parseable constants, except
     * PageHeightPSZ and MarginLeftOverride.
     */
    static final String BOX_START_NAME = "BOX_START";

    /**
     * Holds a CommandBox with a null default and the NULL formatter, and is neither parseable nor
     * allowed in layout. BOX_END below is built the same way under its own name.
     */
    public static final DocumentSectionProperty<CommandBox> BOX_START =
            new DocumentSectionProperty<CommandBox>(
                    BOX_START_NAME,
                    CommandBox.class,
                    null,
                    false,
                    false,
                    PropertyValueFormatters.NULL,
                    false,
                    false);
    static final String BOX_END_NAME = "BOX_END";

    public static final DocumentSectionProperty<CommandBox> BOX_END =
            new DocumentSectionProperty<CommandBox>(
                    BOX_END_NAME,
                    CommandBox.class,
                    null,
                    false,
                    false,
                    PropertyValueFormatters.NULL,
                    false,
                    false);

    static final String LOGICAL_PAGE_HEIGHT_PSZ_NAME = "PageHeightPSZ";

    /**
     * A Boolean with a null default and the NULL formatter. Like the box entries it is neither
     * parseable nor allowed in layout, so getLayoutProperties never returns it.
     */
    public static final DocumentSectionProperty<Boolean> LOGICAL_PAGE_HEIGHT_PSZ =
            new DocumentSectionProperty<Boolean>(
                    LOGICAL_PAGE_HEIGHT_PSZ_NAME,
                    Boolean.class,
                    null,
                    false,
                    false,
                    PropertyValueFormatters.NULL,
                    false,
                    false);

    static final String HEADER_NAME = "Header";

    /**
     * HEADER and FOOTER share HEADER_FORMATTER although their value classes differ, PageHeader
     * versus PageFooter. Both default to null, use clone true, and are part of the layout list.
     */
    public static final DocumentSectionProperty<PageHeader> HEADER =
            new DocumentSectionProperty<PageHeader>(
                    HEADER_NAME,
                    PageHeader.class,
                    null,
                    false,
                    true,
                    PropertyValueFormatters.HEADER_FORMATTER,
                    true,
                    true);
    static final String FOOTER_NAME = "Footer";

    public static final DocumentSectionProperty<PageFooter> FOOTER =
            new DocumentSectionProperty<PageFooter>(
                    FOOTER_NAME,
                    PageFooter.class,
                    null,
                    false,
                    true,
                    PropertyValueFormatters.HEADER_FORMATTER,
                    true,
                    true);
    static final String LEFT_INSET_NAME = "MarginLeft";

    /**
     * The four margin constants all use the SIZE formatter and clone true, and are all parseable
     * and allowed in layout. LEFT_INSET, TOP_INSET and BOTTOM_INSET pass null as the default,
     * while RIGHT_INSET passes 0.
     */
    public static final DocumentSectionProperty<Integer> LEFT_INSET =
            new DocumentSectionProperty<Integer>(
                    LEFT_INSET_NAME,
                    Integer.class,
                    null,
                    false,
                    true,
                    PropertyValueFormatters.SIZE,
                    true,
                    true);
    static final String RIGHT_INSET_NAME = "MarginRight";

    public static final DocumentSectionProperty<Integer> RIGHT_INSET =
            new DocumentSectionProperty<Integer>(
                    RIGHT_INSET_NAME,
                    Integer.class,
                    0,
                    false,
                    true,
                    PropertyValueFormatters.SIZE,
                    true,
                    true);
    static final String TOP_INSET_NAME = "MarginTop";

    public static final DocumentSectionProperty<Integer> TOP_INSET =
            new DocumentSectionProperty<Integer>(
                    TOP_INSET_NAME,
                    Integer.class,
                    null,
                    false,
                    true,
                    PropertyValueFormatters.SIZE,
                    true,
                    true);
    static final String BOTTOM_INSET_NAME = "MarginBottom";

    public static final DocumentSectionProperty<Integer> BOTTOM_INSET =
            new DocumentSectionProperty<Integer>(
                    BOTTOM_INSET_NAME,
                    Integer.class,
                    null,
                    false,
                    true,
                    PropertyValueFormatters.SIZE,
                    true,
                    true);
    static final String TEXTFRAME_POSITION_NAME = "TEXTFRAME_POSITION";

    /**
     * Holds a Point from the device package. The text-frame group (position, anchor, width,
     * height, vertical alignment and both overflows) is built with parseable and allowedInLayout
     * both false.
     */
    public static final DocumentSectionProperty<Point> TEXTFRAME_POSITION =
            new DocumentSectionProperty<Point>(
                    TEXTFRAME_POSITION_NAME,
                    Point.class,
                    null,
                    false,
                    false,
                    PropertyValueFormatters.DEFAULT,
                    false,
                    false);
    static final String TEXTFRAME_ANCHOR_NAME = "TEXTFRAME_ANCHOR";
    /**
     * The only text-frame constant with a non-null default, Anchor.ABSOLUTE. Every other
     * text-frame entry passes null.
     */
    public static final DocumentSectionProperty<Anchor> TEXTFRAME_ANCHOR =
            new DocumentSectionProperty<Anchor>(
                    TEXTFRAME_ANCHOR_NAME,
                    Anchor.class,
                    Anchor.ABSOLUTE,
                    false,
                    false,
                    PropertyValueFormatters.DEFAULT,
                    false,
                    false);
    static final String TEXTFRAME_WIDTH_NAME = "TEXTFRAME_WIDTH";

    /**
     * Uses the SIZE formatter with a null default and clone false. TEXTFRAME_HEIGHT below is built
     * the same way.
     */
    public static final DocumentSectionProperty<Integer> TEXTFRAME_WIDTH =
            new DocumentSectionProperty<Integer>(
                    TEXTFRAME_WIDTH_NAME,
                    Integer.class,
                    null,
                    false,
                    false,
                    PropertyValueFormatters.SIZE,
                    false,
                    false);
    static final String DUPLEX_MODE_NAME = "DuplexMode";

    /**
     * Enum-valued, so it uses the ENUM formatter, as PAGE_SIDE, OUTPUT_CONTROL_VALIDITY and both
     * overflow constants also do. It is parseable, but allowedInLayout is false, so it stays out
     * of the layout list.
     */
    public static final DocumentSectionProperty<DuplexMode> DUPLEX_MODE =
            new DocumentSectionProperty<DuplexMode>(
                    DUPLEX_MODE_NAME,
                    DuplexMode.class,
                    null,
                    false,
                    true,
                    PropertyValueFormatters.ENUM,
                    true,
                    false);
    static final String OUTPUT_TRAY_NAME = "OutputTray";

    /**
     * One of three String constants that getLayoutProperties returns, with PAPER_SOURCE and
     * MEDIUM_MAP. The other String entries (DESCRIPTION, PARAGRAPH_STYLE, ATTACHMENT_URL, ID,
     * OPTIONAL_GROUP_ID) are parseable but not allowed in layout.
     */
    public static final DocumentSectionProperty<String> OUTPUT_TRAY =
            new DocumentSectionProperty<String>(
                    OUTPUT_TRAY_NAME,
                    String.class,
                    null,
                    false,
                    true,
                    PropertyValueFormatters.DEFAULT,
                    true,
                    true);
    static final String COPIES_NAME = "Copies";

    /**
     * An Integer using the DEFAULT formatter rather than SIZE, with a null default and clone
     * false. COLLATE below is its Boolean companion with the same flags.
     */
    public static final DocumentSectionProperty<Integer> COPIES =
            new DocumentSectionProperty<Integer>(
                    COPIES_NAME,
                    Integer.class,
                    null,
                    false,
                    false,
                    PropertyValueFormatters.DEFAULT,
                    true,
                    false);
    static final String COLLATE_NAME = "Collate";

    public static final DocumentSectionProperty<Boolean> COLLATE =
            new DocumentSectionProperty<Boolean>(
                    COLLATE_NAME,
                    Boolean.class,
                    null,
                    false,
                    false,
                    PropertyValueFormatters.DEFAULT,
                    true,
                    false);
    static final String PAPER_SOURCE_NAME = "PaperSource";

    public static final DocumentSectionProperty<String> PAPER_SOURCE =
            new DocumentSectionProperty<String>(
                    PAPER_SOURCE_NAME,
                    String.class,
                    null,
                    false,
                    true,
                    PropertyValueFormatters.DEFAULT,
                    true,
                    true);
    static final String PAGE_SIDE_NAME = "PageSide";

    /**
     * Enum-valued with a null default, parseable and outside the layout list, like DUPLEX_MODE.
     */
    public static final DocumentSectionProperty<PageSide> PAGE_SIDE =
            new DocumentSectionProperty<PageSide>(
                    PAGE_SIDE_NAME,
                    PageSide.class,
                    null,
                    false,
                    false,
                    PropertyValueFormatters.ENUM,
                    true,
                    false);
    static final String PAGE_SIZE_NAME = "PaperSize";

    /**
     * Passes the Constants.DEFAULT_PAGE_SIZE reference as the default, so every use of that
     * default refers to the same object. Clone is true and PAGE_SIZE_FORMATTER formats the value.
     */
    public static final DocumentSectionProperty<PageSize> PAGE_SIZE =
            new DocumentSectionProperty<PageSize>(
                    PAGE_SIZE_NAME,
                    PageSize.class,
                    Constants.DEFAULT_PAGE_SIZE,
                    false,
                    true,
                    PropertyValueFormatters.PAGE_SIZE_FORMATTER,
                    true,
                    true);
    static final String DESCRIPTION_NAME = "Description";

    /**
     * A String with clone true that is parseable but built with allowedInLayout false, so it is
     * not among the layout properties.
     */
    public static final DocumentSectionProperty<String> DESCRIPTION =
            new DocumentSectionProperty<String>(
                    DESCRIPTION_NAME,
                    String.class,
                    null,
                    false,
                    true,
                    PropertyValueFormatters.DEFAULT,
                    true,
                    false);
    static final String MEDIUM_MAP_NAME = "MediumMap";

    public static final DocumentSectionProperty<String> MEDIUM_MAP =
            new DocumentSectionProperty<String>(
                    MEDIUM_MAP_NAME,
                    String.class,
                    null,
                    false,
                    true,
                    PropertyValueFormatters.DEFAULT,
                    true,
                    true);
    static final String PAGE_LEFT_INSET_NAME = "PagePosLeft";

    /**
     * PAGE_LEFT_INSET and PAGE_TOP_INSET use SIZE and clone true like the four margins. They are
     * built with allowedInLayout false, so unlike LEFT_INSET they stay out of getLayoutProperties.
     */
    public static final DocumentSectionProperty<Integer> PAGE_LEFT_INSET =
            new DocumentSectionProperty<Integer>(
                    PAGE_LEFT_INSET_NAME,
                    Integer.class,
                    null,
                    false,
                    true,
                    PropertyValueFormatters.SIZE,
                    true,
                    false);
    static final String PAGE_TOP_INSET_NAME = "PagePosTop";

    public static final DocumentSectionProperty<Integer> PAGE_TOP_INSET =
            new DocumentSectionProperty<Integer>(
                    PAGE_TOP_INSET_NAME,
                    Integer.class,
                    null,
                    false,
                    true,
                    PropertyValueFormatters.SIZE,
                    true,
                    false);
    static final String WATERMARK_NAME = "Watermark";

    /**
     * Uses WATERMARK_FORMATTER with a null default and clone true. It is parseable and allowed in
     * layout, so it is in the layout list.
     */
    public static final DocumentSectionProperty<Watermark> WATERMARK =
            new DocumentSectionProperty<Watermark>(
                    WATERMARK_NAME,
                    Watermark.class,
                    null,
                    false,
                    true,
                    PropertyValueFormatters.WATERMARK_FORMATTER,
                    true,
                    true);
    static final String COLUMN_COUNT_NAME = "ColumnCount";

    /**
     * The only column constant with a non-null default other than 0, namely 1. COLUMN_GAP and
     * COLUMNS_RIGHT_MARGIN pass 0 and COLUMN_LEFTS passes null. All four are parseable and not
     * allowed in layout.
     */
    public static final DocumentSectionProperty<Integer> COLUMN_COUNT =
            new DocumentSectionProperty<Integer>(
                    COLUMN_COUNT_NAME,
                    Integer.class,
                    1,
                    false,
                    false,
                    PropertyValueFormatters.DEFAULT,
                    true,
                    false);
    static final String COLUMN_GAP_NAME = "ColumnGap";

    public static final DocumentSectionProperty<Integer> COLUMN_GAP =
            new DocumentSectionProperty<Integer>(
                    COLUMN_GAP_NAME,
                    Integer.class,
                    0,
                    false,
                    false,
                    PropertyValueFormatters.SIZE,
                    true,
                    false);
    static final String COLUMN_LEFTS_NAME = "ColumnLefts";

    /**
     * The only array-valued constant in this class: an int[] with the SIZE_LIST formatter and
     * clone false.
     */
    public static final DocumentSectionProperty<int[]> COLUMN_LEFTS =
            new DocumentSectionProperty<int[]>(
                    COLUMN_LEFTS_NAME,
                    int[].class,
                    null,
                    false,
                    false,
                    PropertyValueFormatters.SIZE_LIST,
                    true,
                    false);
    /**
     * Does not have a corresponding command (e.g. <code>\MarginLeftOverride:50pt</code>)
     */
    static final String LEFT_MARGIN_OVERRIDE_NAME = "MarginLeftOverride";

    /**
     * Built with parseable false, so isParseable reports false for it, and with a default of 0 and
     * clone true. It is the only camel-case name outside the layout list for that reason besides
     * PageHeightPSZ.
     */
    public static final DocumentSectionProperty<Integer> LEFT_MARGIN_OVERRIDE =
            new DocumentSectionProperty<Integer>(
                    LEFT_MARGIN_OVERRIDE_NAME,
                    Integer.class,
                    0,
                    false,
                    true,
                    PropertyValueFormatters.SIZE,
                    false,
                    false);
    static final String COLUMNS_RIGHT_MARGIN_NAME = "ColumnsMarginRight";

    public static final DocumentSectionProperty<Integer> COLUMNS_RIGHT_MARGIN =
            new DocumentSectionProperty<Integer>(
                    COLUMNS_RIGHT_MARGIN_NAME,
                    Integer.class,
                    0,
                    false,
                    false,
                    PropertyValueFormatters.SIZE,
                    true,
                    false);
    static final String HEADER_HEIGHT_NAME = "HeaderHeight";

    /**
     * HEADER_HEIGHT and FOOTER_HEIGHT both default to 0, use SIZE and clone true, and are allowed
     * in layout. Both therefore appear in getLayoutProperties along with HEADER and FOOTER.
     */
    public static final DocumentSectionProperty<Integer> HEADER_HEIGHT =
            new DocumentSectionProperty<Integer>(
                    HEADER_HEIGHT_NAME,
                    Integer.class,
                    0,
                    false,
                    true,
                    PropertyValueFormatters.SIZE,
                    true,
                    true);
    static final String FOOTER_HEIGHT_NAME = "FooterHeight";

    public static final DocumentSectionProperty<Integer> FOOTER_HEIGHT =
            new DocumentSectionProperty<Integer>(
                    FOOTER_HEIGHT_NAME,
                    Integer.class,
                    0,
                    false,
                    true,
                    PropertyValueFormatters.SIZE,
                    true,
                    true);
    static final String DEFAULT_TABSTOP_NAME = "DefaultTabStop";

    /**
     * A SIZE-formatted Integer with a null default and clone true. It is parseable but not allowed
     * in layout.
     */
    public static final DocumentSectionProperty<Integer> DEFAULT_TABSTOP =
            new DocumentSectionProperty<Integer>(
                    DEFAULT_TABSTOP_NAME,
                    Integer.class,
                    null,
                    false,
                    true,
                    PropertyValueFormatters.SIZE,
                    true,
                    false);
    static final String PAGE_NUMBER_START_NAME = "PageNumberStart";

    /**
     * An Integer with the DEFAULT formatter and a null default. FOOTNOTE_NUMBER_START at the end
     * of the class is built with identical flags.
     */
    public static final DocumentSectionProperty<Integer> PAGE_NUMBER_START =
            new DocumentSectionProperty<Integer>(
                    PAGE_NUMBER_START_NAME,
                    Integer.class,
                    null,
                    false,
                    false,
                    PropertyValueFormatters.DEFAULT,
                    true,
                    false);
    static final String OUTPUT_CONTROL_VALIDITY_NAME = "OutputControlValidity";

    /**
     * Enum-valued with a non-null default of OutputControlValidity.NEXT_PAGE. It is parseable and
     * excluded from the layout list.
     */
    public static final DocumentSectionProperty<OutputControlValidity> OUTPUT_CONTROL_VALIDITY =
            new DocumentSectionProperty<OutputControlValidity>(
                    OUTPUT_CONTROL_VALIDITY_NAME,
                    OutputControlValidity.class,
                    OutputControlValidity.NEXT_PAGE,
                    false,
                    false,
                    PropertyValueFormatters.ENUM,
                    true,
                    false);
    static final String FOOTER_ON_LAST_PAGE_NAME = "FooterOnLastPage";

    /**
     * A Boolean defaulting to false with clone true, and allowed in layout. KEEP below has the
     * same default but clone false and no layout permission.
     */
    public static final DocumentSectionProperty<Boolean> FOOTER_ON_LAST_PAGE =
            new DocumentSectionProperty<Boolean>(
                    FOOTER_ON_LAST_PAGE_NAME,
                    Boolean.class,
                    false,
                    false,
                    true,
                    PropertyValueFormatters.DEFAULT,
                    true,
                    true);
    static final String KEEP_NAME = "Keep";

    public static final DocumentSectionProperty<Boolean> KEEP =
            new DocumentSectionProperty<Boolean>(
                    KEEP_NAME,
                    Boolean.class,
                    false,
                    false,
                    false,
                    PropertyValueFormatters.DEFAULT,
                    true,
                    false);
    static final String LAYOUT_NAME = "Layout";

    /**
     * Its value is a SectionLayoutProperty, and the constant is itself allowed in layout, so
     * getLayoutProperties includes LAYOUT. EMPTY_BACK_PAGE_LAYOUT has the same type, formatter and
     * clone flag but is excluded.
     */
    public static final DocumentSectionProperty<SectionLayoutProperty> LAYOUT =
            new DocumentSectionProperty<SectionLayoutProperty>(
                    LAYOUT_NAME,
                    SectionLayoutProperty.class,
                    null,
                    false,
                    true,
                    PropertyValueFormatters.LAYOUT_PROPERTY_FORMATTER,
                    true,
                    true);
    static final String MIN_SPACE_NAME = "MinSpace";

    /**
     * An Integer with a default of 0 and the SIZE formatter. It is parseable but not in the layout
     * list.
     */
    public static final DocumentSectionProperty<Integer> MIN_SPACE =
            new DocumentSectionProperty<Integer>(
                    MIN_SPACE_NAME,
                    Integer.class,
                    0,
                    false,
                    false,
                    PropertyValueFormatters.SIZE,
                    true,
                    false);
    static final String TEXTFRAME_HEIGHT_NAME = "TEXTFRAME_HEIGHT";

    public static final DocumentSectionProperty<Integer> TEXTFRAME_HEIGHT =
            new DocumentSectionProperty<Integer>(
                    TEXTFRAME_HEIGHT_NAME,
                    Integer.class,
                    null,
                    false,
                    false,
                    PropertyValueFormatters.SIZE,
                    false,
                    false);

    static final String TEXTFRAME_VERTICAL_ALIGNMENT_NAME = "TEXTFRAME_VERTICAL_ALIGNMENT";

    /**
     * Uses the DEFAULT formatter with a null default. It is neither parseable nor allowed in
     * layout, like the rest of the text-frame group.
     */
    public static final DocumentSectionProperty<VerticalAlignment> TEXTFRAME_VERTICAL_ALIGNMENT =
            new DocumentSectionProperty<VerticalAlignment>(
                    TEXTFRAME_VERTICAL_ALIGNMENT_NAME,
                    VerticalAlignment.class,
                    null,
                    false,
                    false,
                    PropertyValueFormatters.DEFAULT,
                    false,
                    false);

    static final String PARAGRAPH_STYLE_NAME = "ParStyle";

    /**
     * A String with clone true that is parseable but outside the layout list.
     */
    public static final DocumentSectionProperty<String> PARAGRAPH_STYLE =
            new DocumentSectionProperty<String>(
                    PARAGRAPH_STYLE_NAME,
                    String.class,
                    null,
                    false,
                    true,
                    PropertyValueFormatters.DEFAULT,
                    true,
                    false);

    static final String ATTACHMENT_URL_NAME = "AttachmentURL";

    /**
     * The attachment constants (URL, page range, use of page sizes, and left, top, width and
     * height) all pass null as the default and clone false. All are parseable, and none are
     * allowed in layout.
     */
    public static final DocumentSectionProperty<String> ATTACHMENT_URL =
            new DocumentSectionProperty<String>(
                    ATTACHMENT_URL_NAME,
                    String.class,
                    null,
                    false,
                    false,
                    PropertyValueFormatters.DEFAULT,
                    true,
                    false);

    static final String ATTACHMENT_PAGE_RANGE_NAME = "AttachmentPageRange";

    /**
     * The only constant using PAGE_RANGE_FORMATTER. Its value class is PageRange.
     */
    public static final DocumentSectionProperty<PageRange> ATTACHMENT_PAGE_RANGE =
            new DocumentSectionProperty<PageRange>(
                    ATTACHMENT_PAGE_RANGE_NAME,
                    PageRange.class,
                    null,
                    false,
                    false,
                    PropertyValueFormatters.PAGE_RANGE_FORMATTER,
                    true,
                    false);

    static final String USE_ATTACHMENT_PAGE_SIZES_NAME = "UseAttachmentPageSizes";

    public static final DocumentSectionProperty<Boolean> USE_ATTACHMENT_PAGE_SIZES =
            new DocumentSectionProperty<Boolean>(
                    USE_ATTACHMENT_PAGE_SIZES_NAME,
                    Boolean.class,
                    null,
                    false,
                    false,
                    PropertyValueFormatters.DEFAULT,
                    true,
                    false);
    static final String OPTIONAL_NAME = "Optional";

    /**
     * OPTIONAL, ID, OPTIONAL_GROUP_ID and ROLE share the same flags: null default, clone false,
     * DEFAULT formatter, parseable, not in layout.
     */
    public static final DocumentSectionProperty<Boolean> OPTIONAL =
            new DocumentSectionProperty<Boolean>(
                    OPTIONAL_NAME,
                    Boolean.class,
                    null,
                    false,
                    false,
                    PropertyValueFormatters.DEFAULT,
                    true,
                    false);
    static final String ID_NAME = "Id";

    public static final DocumentSectionProperty<String> ID =
            new DocumentSectionProperty<String>(
                    ID_NAME,
                    String.class,
                    null,
                    false,
                    false,
                    PropertyValueFormatters.DEFAULT,
                    true,
                    false);

    static final String OPTIONAL_GROUP_ID_NAME = "OptionalGroupId";

    public static final DocumentSectionProperty<String> OPTIONAL_GROUP_ID =
            new DocumentSectionProperty<String>(
                    OPTIONAL_GROUP_ID_NAME,
                    String.class,
                    null,
                    false,
                    false,
                    PropertyValueFormatters.DEFAULT,
                    true,
                    false);

    static final String ROLE_NAME = "Role";

    public static final DocumentSectionProperty<ElementRoleType> ROLE =
            new DocumentSectionProperty<ElementRoleType>(
                    ROLE_NAME,
                    ElementRoleType.class,
                    null,
                    false,
                    false,
                    PropertyValueFormatters.DEFAULT,
                    true,
                    false);

    static final String FOOTNOTE_SEPARATOR_NAME = "FootnoteSeparator";

    /**
     * FOOTNOTE_SEPARATOR and ENDNOTE_SEPARATOR both receive the same
     * NoteSeparator.DEFAULT_SEPARATOR reference as their default, with clone true. Both are
     * allowed in layout and form the last two entries of the list from getLayoutProperties.
     */
    public static final DocumentSectionProperty<NoteSeparator> FOOTNOTE_SEPARATOR =
            new DocumentSectionProperty<NoteSeparator>(
                    FOOTNOTE_SEPARATOR_NAME,
                    NoteSeparator.class,
                    NoteSeparator.DEFAULT_SEPARATOR,
                    false,
                    true,
                    PropertyValueFormatters.DEFAULT,
                    true,
                    true);

    static final String ENDNOTE_SEPARATOR_NAME = "EndnoteSeparator";

    public static final DocumentSectionProperty<NoteSeparator> ENDNOTE_SEPARATOR =
            new DocumentSectionProperty<NoteSeparator>(
                    ENDNOTE_SEPARATOR_NAME,
                    NoteSeparator.class,
                    NoteSeparator.DEFAULT_SEPARATOR,
                    false,
                    true,
                    PropertyValueFormatters.DEFAULT,
                    true,
                    true);

    static final String PRODUCE_ENDNOTES_NAME = "ProduceEndnotes";

    /**
     * A Boolean with a null default, parseable and outside the layout list.
     */
    public static final DocumentSectionProperty<Boolean> PRODUCE_ENDNOTES =
            new DocumentSectionProperty<Boolean>(
                    PRODUCE_ENDNOTES_NAME,
                    Boolean.class,
                    null,
                    false,
                    false,
                    PropertyValueFormatters.DEFAULT,
                    true,
                    false);

    static final String FRAME_TOP_NAME = "FRAME_TOP";

    /**
     * The four frame borders hold Border values with a null default, the NULL formatter, clone
     * false, and both flags false. They are listed top, bottom, left, right, both in declaration
     * and in listAllProperties.
     */
    public static final DocumentSectionProperty<Border> FRAME_TOP =
            new DocumentSectionProperty<Border>(
                    FRAME_TOP_NAME,
                    Border.class,
                    null,
                    false,
                    false,
                    PropertyValueFormatters.NULL,
                    false,
                    false);

    static final String FRAME_BOTTOM_NAME = "FRAME_BOTTOM";

    public static final DocumentSectionProperty<Border> FRAME_BOTTOM =
            new DocumentSectionProperty<Border>(
                    FRAME_BOTTOM_NAME,
                    Border.class,
                    null,
                    false,
                    false,
                    PropertyValueFormatters.NULL,
                    false,
                    false);

    static final String FRAME_LEFT_NAME = "FRAME_LEFT";

    public static final DocumentSectionProperty<Border> FRAME_LEFT =
            new DocumentSectionProperty<Border>(
                    FRAME_LEFT_NAME,
                    Border.class,
                    null,
                    false,
                    false,
                    PropertyValueFormatters.NULL,
                    false,
                    false);

    static final String FRAME_RIGHT_NAME = "FRAME_RIGHT";

    public static final DocumentSectionProperty<Border> FRAME_RIGHT =
            new DocumentSectionProperty<Border>(
                    FRAME_RIGHT_NAME,
                    Border.class,
                    null,
                    false,
                    false,
                    PropertyValueFormatters.NULL,
                    false,
                    false);

    static final String EMPTY_BACK_PAGE_LAYOUT_NAME = "EmptyBackPageLayout";

    /**
     * Same type and formatter as LAYOUT, but built with allowedInLayout false, so
     * getLayoutProperties skips it even though it is parseable.
     */
    public static final DocumentSectionProperty<SectionLayoutProperty> EMPTY_BACK_PAGE_LAYOUT =
            new DocumentSectionProperty<SectionLayoutProperty>(
                    EMPTY_BACK_PAGE_LAYOUT_NAME,
                    SectionLayoutProperty.class,
                    null,
                    false,
                    true,
                    PropertyValueFormatters.LAYOUT_PROPERTY_FORMATTER,
                    true,
                    false);

    static final String TEXTFRAME_HORIZONTAL_OVERFLOW_NAME = "TEXTFRAME_HORIZONTAL_OVERFLOW";

    /**
     * Enum-valued with the ENUM formatter, yet neither parseable nor allowed in layout.
     * TEXTFRAME_VERTICAL_OVERFLOW below is built the same way.
     */
    public static final DocumentSectionProperty<OverflowType> TEXTFRAME_HORIZONTAL_OVERFLOW =
            new DocumentSectionProperty<OverflowType>(
                    TEXTFRAME_HORIZONTAL_OVERFLOW_NAME,
                    OverflowType.class,
                    null,
                    false,
                    false,
                    PropertyValueFormatters.ENUM,
                    false,
                    false);

    static final String TEXTFRAME_VERTICAL_OVERFLOW_NAME = "TEXTFRAME_VERTICAL_OVERFLOW";

    public static final DocumentSectionProperty<OverflowType> TEXTFRAME_VERTICAL_OVERFLOW =
            new DocumentSectionProperty<OverflowType>(
                    TEXTFRAME_VERTICAL_OVERFLOW_NAME,
                    OverflowType.class,
                    null,
                    false,
                    false,
                    PropertyValueFormatters.ENUM,
                    false,
                    false);

    static final String ATTACHMENT_LEFT_NAME = "AttachmentLeft";

    /**
     * Position and size of an attachment, all SIZE-formatted with null defaults, parseable but
     * kept out of the layout list.
     */
    public static final DocumentSectionProperty<Integer> ATTACHMENT_LEFT =
            new DocumentSectionProperty<Integer>(
                    ATTACHMENT_LEFT_NAME,
                    Integer.class,
                    null,
                    false,
                    false,
                    PropertyValueFormatters.SIZE,
                    true,
                    false);

    static final String ATTACHMENT_TOP_NAME = "AttachmentTop";

    public static final DocumentSectionProperty<Integer> ATTACHMENT_TOP =
            new DocumentSectionProperty<Integer>(
                    ATTACHMENT_TOP_NAME,
                    Integer.class,
                    null,
                    false,
                    false,
                    PropertyValueFormatters.SIZE,
                    true,
                    false);

    static final String ATTACHMENT_WIDTH_NAME = "AttachmentWidth";

    public static final DocumentSectionProperty<Integer> ATTACHMENT_WIDTH =
            new DocumentSectionProperty<Integer>(
                    ATTACHMENT_WIDTH_NAME,
                    Integer.class,
                    null,
                    false,
                    false,
                    PropertyValueFormatters.SIZE,
                    true,
                    false);

    static final String ATTACHMENT_HEIGHT_NAME = "AttachmentHeight";

    public static final DocumentSectionProperty<Integer> ATTACHMENT_HEIGHT =
            new DocumentSectionProperty<Integer>(
                    ATTACHMENT_HEIGHT_NAME,
                    Integer.class,
                    null,
                    false,
                    false,
                    PropertyValueFormatters.SIZE,
                    true,
                    false);
    static final String FRAME_BACKGROUND_COLOR_NAME = "FRAME_BACKGROUND_COLOR";
    /**
     * Holds a Color from the device package. It is built like the frame borders except that it
     * uses the DEFAULT formatter instead of NULL.
     */
    public static final DocumentSectionProperty<Color> FRAME_BACKGROUND_COLOR =
            new DocumentSectionProperty<Color>(
                    FRAME_BACKGROUND_COLOR_NAME,
                    Color.class,
                    null,
                    false,
                    false,
                    PropertyValueFormatters.DEFAULT,
                    false,
                    false);
    static final String FOOTNOTE_NUMBER_START_NAME = "FootnoteNumberStart";

    /**
     * Last constant declared and the last element of listAllProperties. Any constant added after
     * it must also be appended to that array.
     */
    public static final DocumentSectionProperty<Integer> FOOTNOTE_NUMBER_START =
            new DocumentSectionProperty<Integer>(
                    FOOTNOTE_NUMBER_START_NAME,
                    Integer.class,
                    null,
                    false,
                    false,
                    PropertyValueFormatters.DEFAULT,
                    true,
                    false);

    /**
     * Creates a new array on each call, so a caller may reorder or overwrite it without affecting
     * the constants or later calls. It holds all 68 constants of this class once each, in
     * declaration order. A constant missing here is invisible to getLayoutProperties.
     */
    public static DocumentSectionProperty[] listAllProperties()
    {
        return new DocumentSectionProperty[] {
        LOGICAL_PAGE_HEIGHT,
        BREAK_BEFORE,
        BREAK_AFTER,
        LANDSCAPE,
        BOX_START,
        BOX_END,
        LOGICAL_PAGE_HEIGHT_PSZ,
        HEADER,
        FOOTER,
        LEFT_INSET,
        RIGHT_INSET,
        TOP_INSET,
        BOTTOM_INSET,
        TEXTFRAME_POSITION,
        TEXTFRAME_ANCHOR,
        TEXTFRAME_WIDTH,
        DUPLEX_MODE,
        OUTPUT_TRAY,
        COPIES,
        COLLATE,
        PAPER_SOURCE,
        PAGE_SIDE,
        PAGE_SIZE,
        DESCRIPTION,
        MEDIUM_MAP,
        PAGE_LEFT_INSET,
        PAGE_TOP_INSET,
        WATERMARK,
        COLUMN_COUNT,
        COLUMN_GAP,
        COLUMN_LEFTS,
        LEFT_MARGIN_OVERRIDE,
        COLUMNS_RIGHT_MARGIN,
        HEADER_HEIGHT,
        FOOTER_HEIGHT,
        DEFAULT_TABSTOP,
        PAGE_NUMBER_START,
        OUTPUT_CONTROL_VALIDITY,
        FOOTER_ON_LAST_PAGE,
        KEEP,
        LAYOUT,
        MIN_SPACE,
        TEXTFRAME_HEIGHT,
        TEXTFRAME_VERTICAL_ALIGNMENT,
        PARAGRAPH_STYLE,
        ATTACHMENT_URL,
        ATTACHMENT_PAGE_RANGE,
        USE_ATTACHMENT_PAGE_SIZES,
        OPTIONAL,
        ID,
        OPTIONAL_GROUP_ID,
        ROLE,
        FOOTNOTE_SEPARATOR,
        ENDNOTE_SEPARATOR,
        PRODUCE_ENDNOTES,
        FRAME_TOP,
        FRAME_BOTTOM,
        FRAME_LEFT,
        FRAME_RIGHT,
        EMPTY_BACK_PAGE_LAYOUT,
        TEXTFRAME_HORIZONTAL_OVERFLOW,
        TEXTFRAME_VERTICAL_OVERFLOW,
                ATTACHMENT_LEFT,
                ATTACHMENT_TOP,
                ATTACHMENT_WIDTH,
                ATTACHMENT_HEIGHT,
                FRAME_BACKGROUND_COLOR,
                FOOTNOTE_NUMBER_START
        };
    }

    /**
     * Builds the list on the first call only, by walking listAllProperties in order and keeping
     * constants that are both parseable and allowed in layout. With the current flags that gives
     * 19 properties, beginning LOGICAL_PAGE_HEIGHT, LANDSCAPE, HEADER, FOOTER and ending
     * FOOTNOTE_SEPARATOR, ENDNOTE_SEPARATOR. The cached list object itself is returned, so a
     * change one caller makes is seen by every later caller.
     */
    public static ArrayList<DocumentSectionProperty> getLayoutProperties()
    {
        // Both flags are final and the constants fixed, so filtering once gives the same result as
        // filtering on every call.
        if (mLayoutProperties == null)
        {
            mLayoutProperties = new ArrayList<DocumentSectionProperty>();
            for (DocumentSectionProperty property : listAllProperties())
            {
                // For example, BREAK_BEFORE passes the first test but fails the second and is
                // skipped. LEFT_MARGIN_OVERRIDE fails the first test. LANDSCAPE passes both and is
                // added.
                if (property.isParseable() && property.isAllowedInLayout())
                {
                    mLayoutProperties.add(property);
                }
            }
        }
        return mLayoutProperties;
    }
}
