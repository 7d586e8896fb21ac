/*
 * Holds the names of style property values as string constants, and two helpers that return fixed,
 * ordered lists built from some of them. The constants are compile-time string constants, so Java
 * copies their values into the classes that use them. A changed value reaches those classes only
 * after they are recompiled. Most values repeat the constant's name in camel case, but a few
 * differ, so callers should refer to the constant rather than to its spelled-out name.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style;

import java.util.ArrayList;
import java.util.List;

/**
 * The class is final and has only static members, so it is used through its constants and static
 * methods and cannot be subclassed.
 */
public final class PropertyValuesNames {

    /**
     * These are the four side names. getIndentsPropertiesListNames returns them in an order that
     * differs from the order declared here.
     */
    public static final String BOTTOM_PROPERTY_VALUE = "Bottom";
    public static final String LEFT_PROPERTY_VALUE = "Left";
    public static final String RIGHT_PROPERTY_VALUE = "Right";
    public static final String TOP_PROPERTY_VALUE = "Top";

    public static final String COLOR_PROPERTY_VALUE = "Color";
    public static final String LINE_TYPE_PROPERTY_VALUE = "LineType";
    public static final String WIDTH_PROPERTY_VALUE = "Width";
    public static final String HEIGHT_PROPERTY_VALUE = "Height";

    /**
     * The value is the short "Type" rather than "LineSpacingType", so code that builds the name
     * from the constant's identifier will not match it.
     */
    public static final String LINE_SPACING_TYPE_PROPERTY_VALUE = "Type";
    public static final String VALUE_PROPERTY_VALUE = "Value";

    public static final String DISTANCE_PROPERTY_VALUE = "Distance";
    public static final String RESOLUTION_PROPERTY_VALUE = "Resolution";
    public static final String COLUMN_DEFINITION_PROPERTY_VALUE = "ColumnDefinition";
    public static final String GAP_PROPERTY_VALUE = "Gap";
    public static final String RULE_PROPERTY_VALUE = "Rule";
    public static final String LEVEL_PROPERTY_VALUE = "Level";
    public static final String DEFINITION_PROPERTY_VALUE = "Definition";
    public static final String FIRST_LINE_INDENT_PROPERTY_VALUE = "FirstLineIndent";
    public static final String INDENT_PROPERTY_VALUE = "Indent";
    public static final String NUMBER_PROPERTY_VALUE = "Number";
    public static final String SEPARATOR_PROPERTY_VALUE = "Separator";
    public static final String TAB_PROPERTY_VALUE = "Tab";
    public static final String TAB_TYPE_PROPERTY_VALUE = "TabType";
    public static final String POSITION_PROPERTY_VALUE = "Position";

    public static final String UNDERLINE_STYLE_PROPERTY_VALUE = "UnderlineStyle";

    public static final String NAME_PROPERTY_VALUE = "Name";

    public static final String ROTATION_PROPERTY_VALUE = "Rotation";

    public static final String PRODUCE_ON_LAST_PAGE_PROPERTY_VALUE = "ProduceOnLastPage";
    public static final String LAST_PAGE_SCOPE_PROPERTY_VALUE = "LastPageScope";

    public static final String ANCHOR_PROPERTY_VALUE = "Anchor";

    /**
     * getPageLayoutsPropertiesListNames returns these four page names in this same order.
     */
    public static final String FIRST_PAGE_PROPERTY_VALUE = "FirstPage";
    public static final String FRONT_PAGE_PROPERTY_VALUE = "FrontPage";
    public static final String BACK_PAGE_PROPERTY_VALUE = "BackPage";
    public static final String DEFAULT_PAGE_PROPERTY_VALUE = "DefaultPage";

    public static final String LANDSCAPE_PROPERTY_VALUE = "Landscape";
    public static final String OUTPUT_TRAY_PROPERTY_VALUE = "OutputTray";
    public static final String REGIONS_PROPERTY_VALUE = "Regions";
    public static final String PAPER_SOURCE_PROPERTY_VALUE = "PaperSource";

    public static final String RENDERERMETADATA_KEYS_PROPERTY_VALUE = "RendererMetadataKeys";

    public static final String PARENT_LAYOUT_PROPERTY_VALUE = "ParentLayout";

    public static final String DECIMAL_SEPARATOR_PROPERTY_VALUE = "DecimalSeparator";
    public static final String GROUPING_SEPARATOR_PROPERTY_VALUE = "GroupingSeparator";
    public static final String SYMBOL_PROPERTY_VALUE = "Symbol";

    public static final String URI_PROPERTY_VALUE = "Uri";

    public static final String NUMBERING_FORMAT_PROPERTY_VALUE = "NumberingFormat";
    public static final String START_VALUE_PROPERTY_VALUE = "StartValue";
    public static final String RESTART_VALUE_PROPERTY_VALUE = "RestartValue";

    public static final String REGION_PROPERTY_VALUE = "Region";

    public static final String PATTERN_PROPERTY_VALUE = "Pattern";

    public static final String PAGE_SIZE_PROPERTY_VALUE = "PageSize";

    public static final String ROLE_PROPERTY_VALUE = "Role";

    public static final String LANGUAGE_PROPERTY_VALUE = "Language";
    public static final String COUNTRY_PROPERTY_VALUE = "Country";
    public static final String VARIANT_PROPERTY_VALUE = "Variant";
    /**
     * Unlike the constants around them, these three end in DEFINITION instead of PROPERTY_VALUE,
     * and each value ends in "Level".
     */
    public static final String IMAGE_LEVEL_DEFINITION = "ImageLevel";
    public static final String SYMBOL_LEVEL_DEFINITION = "SymbolLevel";
    public static final String TEXT_LEVEL_DEFINITION = "TextLevel";

    public static final String PAGE_LAYOUTS_PARENT_PROPERTY_VALUE = "PageLayoutsParent";

    public static final String HTML_EVENT_PROPERTY_VALUE = "HTMLEvent";
    public static final String HTML_EVENT_NAME_PROPERTY_VALUE = "HTMLEventName";
    public static final String HTML_EVENT_SCRIPT_PROPERTY_VALUE = "HTMLEventScript";

    public static final String FONT_FAMILY_PROPERTY_VALUE = "FontFamily";
    public static final String FONT_SIZE_PROPERTY_VALUE = "FontSize";
    public static final String FONT_STYLE_PROPERTY_VALUE = "FontStyle";

    public static final String LINE_STYLE_PROPERTY_VALUE = "LineStyle";

    /**
     * Builds a new ArrayList on each call, so a caller may change the result without affecting any
     * other caller. The content is always FirstPage, FrontPage, BackPage, DefaultPage, in that
     * order.
     */
    public static List<String> getPageLayoutsPropertiesListNames() {
        List<String> result = new ArrayList<>();

        result.add(FIRST_PAGE_PROPERTY_VALUE);
        result.add(FRONT_PAGE_PROPERTY_VALUE);
        result.add(BACK_PAGE_PROPERTY_VALUE);
        result.add(DEFAULT_PAGE_PROPERTY_VALUE);

        return result;
    }

    /**
     * Also returns a new mutable list on each call. It is ordered Top, Right, Left, Bottom, not in
     * the Bottom, Left, Right, Top order of the declarations, and any caller that reads it by
     * position relies on this order.
     */
    public static List<String> getIndentsPropertiesListNames() {
        List<String> result = new ArrayList<>();

        result.add(TOP_PROPERTY_VALUE);
        result.add(RIGHT_PROPERTY_VALUE);
        result.add(LEFT_PROPERTY_VALUE);
        result.add(BOTTOM_PROPERTY_VALUE);

        return result;
    }
}
