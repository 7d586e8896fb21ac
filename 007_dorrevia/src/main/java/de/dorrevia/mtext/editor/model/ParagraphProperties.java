/*
 * Declares only getters for a paragraph's formatting settings, each with a matching string key, so
 * a setting can be read through its typed getter or by name through getPropertyValue.
 * isPropertySet and isPropertySetFromModel take the same key names. The key constants also fill
 * PROPERTY_NAMES, which lists every key in declaration order, and BULLET_PROPERTY_NAMES picks out
 * the bullet subset. ParagraphStartMarker reads settings by name and layers its own values over a
 * style and the defaults.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;

import java.util.HashMap;
import java.util.Locale;

/**
 * Interface for all properties that we can store with a paragraph.
 */
public interface ParagraphProperties
{
    /**
     * Getters return object types such as Integer and Boolean instead of primitives, so an
     * implementation can return null; ParagraphStartMarker, when reading by name, treats a null
     * from its own map as unset and moves on to the style and then to the default.
     */
    BulletType getBulletType();

    FontData getBulletFont();

    Character getBulletChar();

    String getBulletPrefix();

    String getBulletPostfix();

    Integer getBulletNumberValue();

    Integer getBulletLevel();

    /**
     * Getter names do not always match their key names: getLeftIndent, getRightIndent and
     * getFirstIndent pair with INDENT_LEFT, INDENT_RIGHT and INDENT_FIRST, and getLink pairs with
     * LINK_STYLE, so trace a setting by its key rather than by its getter name.
     */
    Integer getLeftIndent();

    Integer getRightIndent();

    Boolean getRightIndentCalculated();

    Integer getFirstIndent();

    Locale getLocale();

    Boolean getModelAligned();

    CommandBox getBoxStart();

    CommandBox getBoxEnd();

    Integer getTopLineDistance();

    Boolean getBindLines();

    Boolean getBindWithNext();

    Boolean getBindWithPrevious();

    Integer getSpaceBefore();

    Integer getSpaceAfter();

    BreakType getBreakAfter();

    BreakType getBreakBefore();

    Boolean getUnderlineThroughTabs();

    GraphicsBulletData getBulletGraphicsData();

    Color getBulletColor();

    Color getBulletBgColor();

    /**
     * Declared with the raw HashMap type, so the compiler checks neither key nor value types and
     * callers must cast what they read.
     */
    HashMap getBulletDefaults();

    Integer getOrphans();

    Integer getWidows();

    Integer getMinimumSpace();

    Integer getPrevWidows();

    Boolean getFirstLevelBulletDot();

    FontData getDefaultFont();

    Color getDefaultColor();

    Color getBackgroundColor();

    SpaceResolution getSpaceBeforeResolution();

    SpaceResolution getSpaceAfterResolution();

    Boolean getFirstIndentCompatibility();

    Boolean getReduceMultipleBlanks();

    CaseCorrectionType getNextCaseCorrection();

    Boolean getSpaceAfterFromBlankLine();

    Boolean getTextThroughEmptyTabs();

    LineSpacing getLineSpacing();

    OnOffType getHyphenation();

    OnOffType getSpellcheck();

    ElementRoleType getRole();

    String getId();

    Boolean getRemoveBlanksInfrontPunctuation();

    Border getFrameBottom();

    Border getFrameTop();

    Border getFrameLeft();

    Border getFrameRight();

    Color getFrameBackgroundColor();

    LinkStyle getLink();

    Boolean getFrameThroughSpacing();

    /**
     * ParagraphStartMarker passes the result of toHashMap to the ParagraphPropertiesMap
     * constructor to build its own map from another map's contents.
     */
    HashMap toHashMap();

    /**
     * The propertyName argument is meant to be one of the key constants below; the result is typed
     * Object, so callers cast it to the getter's type, as ParagraphStartMarker does with Integer
     * for the indent and spacing keys.
     */
    Object getPropertyValue( String propertyName );

    /**
     * Unlike the getters, both queries return primitive boolean, so they always give an answer and
     * never null, and they take the same key names as getPropertyValue.
     */
    boolean isPropertySetFromModel( String propertyName );

    boolean isPropertySet( String propertyName );

    /**
     * Each key string equals its constant name without the _PROPERTY suffix, for example
     * INDENT_LEFT_PROPERTY is "INDENT_LEFT"; these strings are what getPropertyValue and the
     * isPropertySet queries receive, so changing one changes the key every caller uses.
     */
    String BULLET_TYPE_PROPERTY = "BULLET_TYPE";
    String BULLET_FONT_PROPERTY = "BULLET_FONT";
    String BULLET_CHAR_PROPERTY = "BULLET_CHAR";
    String BULLET_PREFIX_PROPERTY = "BULLET_PREFIX";
    String BULLET_POSTFIX_PROPERTY = "BULLET_POSTFIX";
    String BULLET_NUMBER_VALUE_PROPERTY = "BULLET_NUMBER_VALUE";
    String BULLET_LEVEL_PROPERTY = "BULLET_LEVEL";
    String INDENT_LEFT_PROPERTY = "INDENT_LEFT";
    String INDENT_RIGHT_PROPERTY = "INDENT_RIGHT";
    String INDENT_RIGHT_CALCULATED_PROPERTY = "INDENT_RIGHT_CALCULATED";
    String INDENT_FIRST_PROPERTY = "INDENT_FIRST";
    String LOCALE_PROPERTY = "LOCALE";
    String MODEL_ALIGNED_PROPERTY = "MODEL_ALIGNED";
    String BOX_START_PROPERTY = "BOX_START";
    String BOX_END_PROPERTY = "BOX_END";
    String TOP_LINE_DISTANCE_PROPERTY = "TOP_LINE_DISTANCE";
    String BIND_LINES_PROPERTY = "BIND_LINES";
    String BIND_WITH_NEXT_PROPERTY = "BIND_WITH_NEXT";
    String BIND_WITH_PREVIOUS_PROPERTY = "BIND_WITH_PREVIOUS";
    String SPACE_BEFORE_PROPERTY = "SPACE_BEFORE";
    String SPACE_AFTER_PROPERTY = "SPACE_AFTER";
    String BREAK_AFTER_PROPERTY = "BREAK_AFTER";
    String BREAK_BEFORE_PROPERTY = "BREAK_BEFORE";
    String UNDERLINE_THROUGH_TABS_PROPERTY = "UNDERLINE_THROUGH_TABS";
    String BULLET_GRAPHICS_DATA_PROPERTY = "BULLET_GRAPHICS_DATA";
    String BULLET_COLOR_PROPERTY = "BULLET_COLOR";
    String BULLET_BG_COLOR_PROPERTY = "BULLET_BG_COLOR";
    String BULLET_DEFAULTS_PROPERTY = "BULLET_DEFAULTS";
    String ORPHANS_PROPERTY = "ORPHANS";
    String WIDOWS_PROPERTY = "WIDOWS";
    String MINIMUM_SPACE_PROPERTY = "MINIMUM_SPACE";
    String PREV_WIDOWS_PROPERTY = "PREV_WIDOWS";
    String FIRST_LEVEL_BULLET_DOT_PROPERTY = "FIRST_LEVEL_BULLET_DOT";
    String DEFAULT_FONT_PROPERTY = "DEFAULT_FONT";
    String DEFAULT_COLOR_PROPERTY = "DEFAULT_COLOR";
    String BACKGROUND_COLOR_PROPERTY = "BACKGROUND_COLOR";
    String SPACE_BEFORE_RESOLUTION_PROPERTY = "SPACE_BEFORE_RESOLUTION";
    String SPACE_AFTER_RESOLUTION_PROPERTY = "SPACE_AFTER_RESOLUTION";
    String FIRST_INDENT_COMPATIBILITY_PROPERTY = "FIRST_INDENT_COMPATIBILITY";
    String REDUCE_MULTIPLE_BLANKS_PROPERTY = "REDUCE_MULTIPLE_BLANKS";
    String NEXT_CASE_CORRECTION_PROPERTY = "NEXT_CASE_CORRECTION";
    String SPACE_AFTER_FROM_BLANK_LINE_PROPERTY = "SPACE_AFTER_FROM_BLANK_LINE";
    String TEXT_THROUGH_EMPTY_TABS_PROPERTY = "TEXT_THROUGH_EMPTY_TABS";
    String LINE_SPACING_PROPERTY = "LINE_SPACING";
    String HYPHENATION_PROPERTY = "HYPHENATION";
    String SPELLCHECK_PROPERTY = "SPELLCHECK";
    String ROLE_PROPERTY = "ROLE";
    String ID_PROPERTY = "ID";
    String REMOVE_BLANKS_INFRONT_PUNCTUATION_PROPERTY = "REMOVE_BLANKS_INFRONT_PUNCTUATION";
    String FRAME_BOTTOM_PROPERTY = "FRAME_BOTTOM";
    String FRAME_TOP_PROPERTY = "FRAME_TOP";
    String FRAME_LEFT_PROPERTY = "FRAME_LEFT";
    String FRAME_RIGHT_PROPERTY = "FRAME_RIGHT";
    String FRAME_BACKGROUND_COLOR_PROPERTY = "FRAME_BACKGROUND_COLOR";
    String LINK_STYLE_PROPERTY = "LINK_STYLE";
    String FRAME_THROUGH_SPACING_PROPERTY = "FRAME_THROUGH_SPACING";

    /**
     * Holds all 56 keys, in the same order as the constants above and the getters; a new setting
     * needs a getter, a constant and an entry here, or anything that walks this array will not see
     * it.
     */
    String[] PROPERTY_NAMES = { //
        BULLET_TYPE_PROPERTY, //
        BULLET_FONT_PROPERTY, //
        BULLET_CHAR_PROPERTY, //
        BULLET_PREFIX_PROPERTY, //
        BULLET_POSTFIX_PROPERTY, //
        BULLET_NUMBER_VALUE_PROPERTY, //
        BULLET_LEVEL_PROPERTY, //
        INDENT_LEFT_PROPERTY, //
        INDENT_RIGHT_PROPERTY, //
        INDENT_RIGHT_CALCULATED_PROPERTY, //
        INDENT_FIRST_PROPERTY, //
        LOCALE_PROPERTY, //
        MODEL_ALIGNED_PROPERTY, //
        BOX_START_PROPERTY, //
        BOX_END_PROPERTY, //
        TOP_LINE_DISTANCE_PROPERTY, //
        BIND_LINES_PROPERTY, //
        BIND_WITH_NEXT_PROPERTY, //
        BIND_WITH_PREVIOUS_PROPERTY, //
        SPACE_BEFORE_PROPERTY, //
        SPACE_AFTER_PROPERTY, //
        BREAK_AFTER_PROPERTY, //
        BREAK_BEFORE_PROPERTY, //
        UNDERLINE_THROUGH_TABS_PROPERTY, //
        BULLET_GRAPHICS_DATA_PROPERTY, //
        BULLET_COLOR_PROPERTY, //
        BULLET_BG_COLOR_PROPERTY, //
        BULLET_DEFAULTS_PROPERTY, //
        ORPHANS_PROPERTY, WIDOWS_PROPERTY, MINIMUM_SPACE_PROPERTY, //
        PREV_WIDOWS_PROPERTY, //
        FIRST_LEVEL_BULLET_DOT_PROPERTY, //
        DEFAULT_FONT_PROPERTY, //
        DEFAULT_COLOR_PROPERTY, //
        BACKGROUND_COLOR_PROPERTY, //
        SPACE_BEFORE_RESOLUTION_PROPERTY, //
        SPACE_AFTER_RESOLUTION_PROPERTY, //
        FIRST_INDENT_COMPATIBILITY_PROPERTY, //
        REDUCE_MULTIPLE_BLANKS_PROPERTY, //
        NEXT_CASE_CORRECTION_PROPERTY, //
        SPACE_AFTER_FROM_BLANK_LINE_PROPERTY, //
        TEXT_THROUGH_EMPTY_TABS_PROPERTY, //
        LINE_SPACING_PROPERTY, //
        HYPHENATION_PROPERTY, //
        SPELLCHECK_PROPERTY, //
        ROLE_PROPERTY, //
        ID_PROPERTY, //
        REMOVE_BLANKS_INFRONT_PUNCTUATION_PROPERTY, //
        FRAME_BOTTOM_PROPERTY, //
        FRAME_TOP_PROPERTY, //
        FRAME_LEFT_PROPERTY, //
        FRAME_RIGHT_PROPERTY, //
        FRAME_BACKGROUND_COLOR_PROPERTY, //
        LINK_STYLE_PROPERTY, //
        FRAME_THROUGH_SPACING_PROPERTY, //
    };

    /**
     * Holds the 11 keys whose names start with BULLET_, in the same relative order as in
     * PROPERTY_NAMES; every entry also appears in that full list.
     */
    String[] BULLET_PROPERTY_NAMES = { //
        BULLET_TYPE_PROPERTY, //
        BULLET_FONT_PROPERTY, //
        BULLET_CHAR_PROPERTY, //
        BULLET_PREFIX_PROPERTY, //
        BULLET_POSTFIX_PROPERTY, //
        BULLET_NUMBER_VALUE_PROPERTY, //
        BULLET_LEVEL_PROPERTY, //
        BULLET_GRAPHICS_DATA_PROPERTY, //
        BULLET_COLOR_PROPERTY, //
        BULLET_BG_COLOR_PROPERTY, //
        BULLET_DEFAULTS_PROPERTY, //
    };
}
