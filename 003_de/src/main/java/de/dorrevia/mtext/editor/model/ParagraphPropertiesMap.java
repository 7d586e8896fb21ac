/*
 * Stores paragraph formatting properties in one HashMap keyed by property name strings, with a
 * typed getter, setter and is-set check for each name. Every typed getter reads through
 * getPropertyValue and casts the result, and every setter writes directly into the same map, so
 * each accessor's string key must match the keys used in the static tables. Three static tables
 * give a default value per name, the expected value class per name, and the names whose values are
 * lengths in twips. convertPropertyValue combines the class table with PropertyValueFactory to
 * turn raw input into typed values. The getters never apply defaults: an unset property reads as
 * null, and defaults come only from getDefaultValue.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

/**
 * Not synchronized: setters and merge change a plain HashMap in place, and the map itself may be
 * shared with whoever passed it to the constructor.
 */
public class ParagraphPropertiesMap implements ParagraphProperties
{
    /**
     * Backing store keyed by names such as "INDENT_LEFT". A key can be present with a null value
     * after a setter is passed null, and several checks below treat that case differently.
     */
    private final HashMap mProperties;
    /**
     * Default value per property name, read only through getDefaultValue. Names without an entry
     * here, such as BULLET_FONT, LOCALE or the four FRAME_ borders, yield null from it.
     */
    private static final HashMap DEFAULTS;
    /**
     * One shared boxed zero. It is the default for seven properties: the three indents,
     * TOP_LINE_DISTANCE, SPACE_BEFORE, SPACE_AFTER and PREV_WIDOWS.
     */
    private static final Integer ZERO = Integer.valueOf(0);
    /**
     * Expected value class per property name. convertPropertyValue uses it to choose a factory,
     * and a name absent from this table cannot be converted at all.
     */
    private static final HashMap PROPERTY_CLASSES;
    /**
     * Names whose Integer values are lengths in twips, a twentieth of a point. It holds seven
     * names. Other Integer properties such as BULLET_LEVEL, ORPHANS, WIDOWS and PREV_WIDOWS are
     * not in it.
     */
    private static final HashSet TWIPS_PROPERTIES;
    /**
     * Runs once when the class loads, so all three tables are filled before any static method can
     * read them. Nothing in this class changes them afterwards.
     */
    static
    {
        DEFAULTS = new HashMap();
        DEFAULTS.put("BULLET_TYPE", BulletType.NONE);
        // The char literal is autoboxed to Character, which matches the Character class listed for
        // BULLET_CHAR in PROPERTY_CLASSES.
        DEFAULTS.put("BULLET_CHAR", '*');
        DEFAULTS.put("BULLET_PREFIX", "");
        DEFAULTS.put("BULLET_POSTFIX", "");
        // Unlike the other numeric defaults this one is Integer.MAX_VALUE, not zero.
        DEFAULTS.put("BULLET_NUMBER_VALUE", Integer.MAX_VALUE);
        // Autoboxed to Integer 1, so the bullet level default starts at one rather than at zero.
        DEFAULTS.put("BULLET_LEVEL", 1);
        DEFAULTS.put("INDENT_LEFT", ZERO);
        DEFAULTS.put("INDENT_RIGHT", ZERO);
        DEFAULTS.put("INDENT_RIGHT_CALCULATED", Boolean.FALSE);
        DEFAULTS.put("INDENT_FIRST", ZERO);
        DEFAULTS.put("MODEL_ALIGNED", Boolean.FALSE);
        DEFAULTS.put("TOP_LINE_DISTANCE", ZERO);
        DEFAULTS.put("BIND_LINES", Boolean.FALSE);
        DEFAULTS.put("BIND_WITH_NEXT", Boolean.FALSE);
        DEFAULTS.put("BIND_WITH_PREVIOUS", Boolean.FALSE);
        DEFAULTS.put("SPACE_BEFORE", ZERO);
        DEFAULTS.put("SPACE_AFTER", ZERO);
        DEFAULTS.put("BREAK_AFTER", BreakType.NONE);
        DEFAULTS.put("BREAK_BEFORE", BreakType.NONE);
        DEFAULTS.put("UNDERLINE_THROUGH_TABS", Boolean.FALSE);
        // A single GraphicsBulletData object is created here. Every
        // getDefaultValue("BULLET_GRAPHICS_DATA") call returns that same object, so any change
        // made to it through one caller is seen by all the others.
        DEFAULTS.put("BULLET_GRAPHICS_DATA", new GraphicsBulletData());
        DEFAULTS.put("PREV_WIDOWS", ZERO);
        DEFAULTS.put("FIRST_LEVEL_BULLET_DOT", Boolean.FALSE);
        DEFAULTS.put("DEFAULT_COLOR", Color.BLACK);
        DEFAULTS.put("BACKGROUND_COLOR", Color.NONE);
        DEFAULTS.put("SPACE_BEFORE_RESOLUTION", SpaceResolution.COMBINE);
        DEFAULTS.put("SPACE_AFTER_RESOLUTION", SpaceResolution.COMBINE);
        DEFAULTS.put("FIRST_INDENT_COMPATIBILITY", Boolean.FALSE);
        DEFAULTS.put("REDUCE_MULTIPLE_BLANKS", Boolean.FALSE);
        DEFAULTS.put("NEXT_CASE_CORRECTION", CaseCorrectionType.NONE);
        DEFAULTS.put("TEXT_THROUGH_EMPTY_TABS", Boolean.FALSE);
        DEFAULTS.put("LINE_SPACING", LineSpacing.DEFAULT);
        // Hyphenation and spellcheck default to ON, while the Boolean switches in this table
        // default to off.
        DEFAULTS.put("HYPHENATION", OnOffType.ON);
        DEFAULTS.put("SPELLCHECK", OnOffType.ON);
        DEFAULTS.put("REMOVE_BLANKS_INFRONT_PUNCTUATION", Boolean.FALSE);
        DEFAULTS.put("FRAME_BACKGROUND_COLOR", Color.NONE);
        // FRAME_THROUGH_SPACING is the only Boolean defaulting to TRUE. The other eleven Boolean
        // defaults are all FALSE.
        DEFAULTS.put("FRAME_THROUGH_SPACING", Boolean.TRUE);
        PROPERTY_CLASSES = new HashMap();
        TWIPS_PROPERTIES = new HashSet();

        PROPERTY_CLASSES.put("BULLET_TYPE", BulletType.class);
        PROPERTY_CLASSES.put("BULLET_FONT", FontData.class);
        PROPERTY_CLASSES.put("BULLET_CHAR", Character.class);
        PROPERTY_CLASSES.put("BULLET_PREFIX", String.class);
        PROPERTY_CLASSES.put("BULLET_POSTFIX", String.class);
        PROPERTY_CLASSES.put("BULLET_NUMBER_VALUE", Integer.class);
        PROPERTY_CLASSES.put("BULLET_LEVEL", Integer.class);
        PROPERTY_CLASSES.put("INDENT_LEFT", Integer.class);
        PROPERTY_CLASSES.put("INDENT_RIGHT", Integer.class);
        PROPERTY_CLASSES.put("INDENT_RIGHT_CALCULATED", Boolean.class);
        PROPERTY_CLASSES.put("INDENT_FIRST", Integer.class);
        PROPERTY_CLASSES.put("LOCALE", Locale.class);
        PROPERTY_CLASSES.put("MODEL_ALIGNED", Boolean.class);
        PROPERTY_CLASSES.put("BOX_START", CommandBox.class);
        PROPERTY_CLASSES.put("BOX_END", CommandBox.class);
        PROPERTY_CLASSES.put("TOP_LINE_DISTANCE", Integer.class);
        PROPERTY_CLASSES.put("BIND_LINES", Boolean.class);
        PROPERTY_CLASSES.put("BIND_WITH_NEXT", Boolean.class);
        PROPERTY_CLASSES.put("BIND_WITH_PREVIOUS", Boolean.class);
        PROPERTY_CLASSES.put("SPACE_BEFORE", Integer.class);
        PROPERTY_CLASSES.put("SPACE_AFTER", Integer.class);
        PROPERTY_CLASSES.put("BREAK_AFTER", BreakType.class);
        PROPERTY_CLASSES.put("BREAK_BEFORE", BreakType.class);
        PROPERTY_CLASSES.put("UNDERLINE_THROUGH_TABS", Boolean.class);
        PROPERTY_CLASSES.put("BULLET_GRAPHICS_DATA", GraphicsBulletData.class);
        // BULLET_DEFAULTS is typed as a raw HashMap, so converting it needs a factory registered
        // for HashMap itself. verifyPropertyConversion checks for one.
        PROPERTY_CLASSES.put("BULLET_DEFAULTS", HashMap.class);
        PROPERTY_CLASSES.put("ORPHANS", Integer.class);
        PROPERTY_CLASSES.put("WIDOWS", Integer.class);
        PROPERTY_CLASSES.put("MINIMUM_SPACE", Integer.class);
        PROPERTY_CLASSES.put("PREV_WIDOWS", Integer.class);
        PROPERTY_CLASSES.put("FIRST_LEVEL_BULLET_DOT", Boolean.class);
        PROPERTY_CLASSES.put("DEFAULT_FONT", FontData.class);
        PROPERTY_CLASSES.put("DEFAULT_COLOR", Color.class);
        PROPERTY_CLASSES.put("BACKGROUND_COLOR", Color.class);
        PROPERTY_CLASSES.put("SPACE_BEFORE_RESOLUTION", SpaceResolution.class);
        PROPERTY_CLASSES.put("SPACE_AFTER_RESOLUTION", SpaceResolution.class);
        PROPERTY_CLASSES.put("FIRST_INDENT_COMPATIBILITY", Boolean.class);
        PROPERTY_CLASSES.put("REDUCE_MULTIPLE_BLANKS", Boolean.class);
        PROPERTY_CLASSES.put("NEXT_CASE_CORRECTION", CaseCorrectionType.class);
        PROPERTY_CLASSES.put("SPACE_AFTER_FROM_BLANK_LINE", Boolean.class);
        PROPERTY_CLASSES.put("TEXT_THROUGH_EMPTY_TABS", Boolean.class);
        PROPERTY_CLASSES.put("LINE_SPACING", LineSpacing.class);
        PROPERTY_CLASSES.put("HYPHENATION", OnOffType.class);
        PROPERTY_CLASSES.put("SPELLCHECK", OnOffType.class);
        PROPERTY_CLASSES.put("ROLE", ElementRoleType.class);
        PROPERTY_CLASSES.put("ID", String.class);
        PROPERTY_CLASSES.put("REMOVE_BLANKS_INFRONT_PUNCTUATION", Boolean.class);
        PROPERTY_CLASSES.put("FRAME_BOTTOM", Border.class);
        PROPERTY_CLASSES.put("FRAME_TOP", Border.class);
        PROPERTY_CLASSES.put("FRAME_LEFT", Border.class);
        PROPERTY_CLASSES.put("FRAME_RIGHT", Border.class);
        PROPERTY_CLASSES.put("BULLET_COLOR", Color.class);
        PROPERTY_CLASSES.put("BULLET_BG_COLOR", Color.class);
        PROPERTY_CLASSES.put("FRAME_BACKGROUND_COLOR", Color.class);
        PROPERTY_CLASSES.put("LINK_STYLE", LinkStyle.class);
        PROPERTY_CLASSES.put("FRAME_THROUGH_SPACING", Boolean.class);

        // Only these seven names make isTwipsProperty return true. The other Integer properties
        // are not reported as twips.
        TWIPS_PROPERTIES.add("INDENT_LEFT");
        TWIPS_PROPERTIES.add("INDENT_RIGHT");
        TWIPS_PROPERTIES.add("INDENT_FIRST");
        TWIPS_PROPERTIES.add("TOP_LINE_DISTANCE");
        TWIPS_PROPERTIES.add("SPACE_BEFORE");
        TWIPS_PROPERTIES.add("SPACE_AFTER");
        TWIPS_PROPERTIES.add("MINIMUM_SPACE");
    }

    /**
     * Reads only the static table and never looks at any instance, so it returns the same value
     * for every paragraph. It returns null for unknown names and for known names without a
     * default, for example "LOCALE" or "ORPHANS".
     */
    public static Object getDefaultValue(final String propertyName)
    {
        return DEFAULTS.get(propertyName);
    }

    /**
     * Keeps the given map itself, not a copy. Later setters therefore write into the caller's map,
     * and changes the caller makes show up in the getters.
     */
    public ParagraphPropertiesMap(final HashMap properties)
    {
        mProperties = properties;
    }

    /**
     * Starts with an empty map, so every typed getter returns null and every is-set check returns
     * false until a setter runs.
     */
    public ParagraphPropertiesMap()
    {
        this(new HashMap());
    }

    @Override
    public Object getPropertyValue(final String name)
    {
        // Raw lookup shared by all typed getters. It returns null both for an absent key and for a
        // key stored with null, and it never falls back to DEFAULTS.
        return mProperties.get(name);
    }

    @Override
    public boolean isPropertySetFromModel(final String name)
    {
        // Returns false for every name, whatever the map holds.
        return false;
    }

    @Override
    public boolean isPropertySet(final String name)
    {
        // Uses containsKey, so a key stored with a null value counts as set here, while the typed
        // isXxxSet checks require a non-null value. For example, after setBulletType(null),
        // isPropertySet("BULLET_TYPE") is true but isBulletTypeSet() is false.
        return mProperties.containsKey(name);
    }

    public Iterator getPropertyNames()
    {
        // Iterates over the live key set of the backing map. Iterator.remove deletes the property
        // itself, and adding a new key with a setter during the iteration usually makes the next
        // step throw ConcurrentModificationException.
        return mProperties.keySet().iterator();
    }

    @Override
    public BulletType getBulletType()
    {
        // Casts the raw value. An unset key gives null. A value of another class, placed in a map
        // handed to the constructor, fails here with ClassCastException.
        return (BulletType) getPropertyValue("BULLET_TYPE");
    }

    public void setBulletType(final BulletType value)
    {
        // Overwrites any earlier value. Passing null keeps the key in the map with a null value
        // rather than removing it, which still affects size, isPropertySet and equals.
        mProperties.put("BULLET_TYPE", value);
    }

    public boolean isBulletTypeSet()
    {
        // True only for a non-null value, so a key stored as null counts as unset here.
        if (getPropertyValue("BULLET_TYPE") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public FontData getBulletFont()
    {
        return (FontData) getPropertyValue("BULLET_FONT");
    }

    public void setBulletFont(final FontData value)
    {
        mProperties.put("BULLET_FONT", value);
    }

    public boolean isBulletFontSet()
    {
        if (getPropertyValue("BULLET_FONT") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public Character getBulletChar()
    {
        // Returns null when unset, not the '*' held in DEFAULTS. The default is only reachable
        // through getDefaultValue("BULLET_CHAR").
        return (Character) getPropertyValue("BULLET_CHAR");
    }

    public void setBulletChar(final Character value)
    {
        mProperties.put("BULLET_CHAR", value);
    }

    public boolean isBulletCharSet()
    {
        if (getPropertyValue("BULLET_CHAR") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public String getBulletPrefix()
    {
        return (String) getPropertyValue("BULLET_PREFIX");
    }

    public void setBulletPrefix(final String value)
    {
        mProperties.put("BULLET_PREFIX", value);
    }

    public boolean isBulletPrefixSet()
    {
        if (getPropertyValue("BULLET_PREFIX") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public String getBulletPostfix()
    {
        return (String) getPropertyValue("BULLET_POSTFIX");
    }

    public void setBulletPostfix(final String value)
    {
        mProperties.put("BULLET_POSTFIX", value);
    }

    public boolean isBulletPostfixSet()
    {
        if (getPropertyValue("BULLET_POSTFIX") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public Integer getBulletNumberValue()
    {
        // Null when unset. The Integer.MAX_VALUE default shows up only through getDefaultValue.
        return (Integer) getPropertyValue("BULLET_NUMBER_VALUE");
    }

    public void setBulletNumberValue(final Integer value)
    {
        mProperties.put("BULLET_NUMBER_VALUE", value);
    }

    public boolean isBulletNumberValueSet()
    {
        if (getPropertyValue("BULLET_NUMBER_VALUE") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public Integer getBulletLevel()
    {
        return (Integer) getPropertyValue("BULLET_LEVEL");
    }

    public void setBulletLevel(final Integer value)
    {
        mProperties.put("BULLET_LEVEL", value);
    }

    public boolean isBulletLevelSet()
    {
        if (getPropertyValue("BULLET_LEVEL") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public Integer getLeftIndent()
    {
        // INDENT_LEFT is in TWIPS_PROPERTIES, so the Integer is a length in twips. For example,
        // 1440 means one inch and 720 means half an inch.
        return (Integer) getPropertyValue("INDENT_LEFT");
    }

    public void setLeftIndent(final Integer value)
    {
        // No range check is made: negative or very large Integer values are stored exactly as
        // given.
        mProperties.put("INDENT_LEFT", value);
    }

    public boolean isLeftIndentSet()
    {
        if (getPropertyValue("INDENT_LEFT") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public Integer getRightIndent()
    {
        return (Integer) getPropertyValue("INDENT_RIGHT");
    }

    public void setRightIndent(final Integer value)
    {
        mProperties.put("INDENT_RIGHT", value);
    }

    public boolean isRightIndentSet()
    {
        if (getPropertyValue("INDENT_RIGHT") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public Boolean getRightIndentCalculated()
    {
        return (Boolean) getPropertyValue("INDENT_RIGHT_CALCULATED");
    }

    public void setRightIndentCalculated(final Boolean value)
    {
        mProperties.put("INDENT_RIGHT_CALCULATED", value);
    }

    public boolean isRightIndentCalculatedSet()
    {
        if (getPropertyValue("INDENT_RIGHT_CALCULATED") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public Integer getFirstIndent()
    {
        return (Integer) getPropertyValue("INDENT_FIRST");
    }

    public void setFirstIndent(final Integer value)
    {
        mProperties.put("INDENT_FIRST", value);
    }

    public boolean isFirstIndentSet()
    {
        if (getPropertyValue("INDENT_FIRST") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public Locale getLocale()
    {
        // LOCALE has no DEFAULTS entry, so both this getter and getDefaultValue("LOCALE") return
        // null until a locale is set.
        return (Locale) getPropertyValue("LOCALE");
    }

    public void setLocale(final Locale value)
    {
        mProperties.put("LOCALE", value);
    }

    public boolean isLocaleSet()
    {
        if (getPropertyValue("LOCALE") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public Boolean getModelAligned()
    {
        return (Boolean) getPropertyValue("MODEL_ALIGNED");
    }

    public void setModelAligned(final Boolean value)
    {
        mProperties.put("MODEL_ALIGNED", value);
    }

    public boolean isModelAlignedSet()
    {
        if (getPropertyValue("MODEL_ALIGNED") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public CommandBox getBoxStart()
    {
        return (CommandBox) getPropertyValue("BOX_START");
    }

    public void setBoxStart(final CommandBox value)
    {
        // The CommandBox is stored by reference, so later changes to that object are visible
        // through getBoxStart.
        mProperties.put("BOX_START", value);
    }

    public boolean isBoxStartSet()
    {
        if (getPropertyValue("BOX_START") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public CommandBox getBoxEnd()
    {
        return (CommandBox) getPropertyValue("BOX_END");
    }

    public void setBoxEnd(final CommandBox value)
    {
        mProperties.put("BOX_END", value);
    }

    public boolean isBoxEndSet()
    {
        if (getPropertyValue("BOX_END") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public Integer getTopLineDistance()
    {
        return (Integer) getPropertyValue("TOP_LINE_DISTANCE");
    }

    public void setTopLineDistance(final Integer value)
    {
        mProperties.put("TOP_LINE_DISTANCE", value);
    }

    public boolean isTopLineDistanceSet()
    {
        if (getPropertyValue("TOP_LINE_DISTANCE") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public Boolean getBindLines()
    {
        return (Boolean) getPropertyValue("BIND_LINES");
    }

    public void setBindLines(final Boolean value)
    {
        mProperties.put("BIND_LINES", value);
    }

    public boolean isBindLinesSet()
    {
        if (getPropertyValue("BIND_LINES") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public Boolean getBindWithNext()
    {
        return (Boolean) getPropertyValue("BIND_WITH_NEXT");
    }

    public void setBindWithNext(final Boolean value)
    {
        mProperties.put("BIND_WITH_NEXT", value);
    }

    public boolean isBindWithNextSet()
    {
        if (getPropertyValue("BIND_WITH_NEXT") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public Boolean getBindWithPrevious()
    {
        return (Boolean) getPropertyValue("BIND_WITH_PREVIOUS");
    }

    public void setBindWithPrevious(final Boolean value)
    {
        mProperties.put("BIND_WITH_PREVIOUS", value);
    }

    public boolean isBindWithPreviousSet()
    {
        if (getPropertyValue("BIND_WITH_PREVIOUS") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public Integer getSpaceBefore()
    {
        // A twips property. Here zero means an explicitly stored zero, while null means the key
        // was never set or was set to null.
        return (Integer) getPropertyValue("SPACE_BEFORE");
    }

    public void setSpaceBefore(final Integer value)
    {
        mProperties.put("SPACE_BEFORE", value);
    }

    public boolean isSpaceBeforeSet()
    {
        if (getPropertyValue("SPACE_BEFORE") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public Integer getSpaceAfter()
    {
        return (Integer) getPropertyValue("SPACE_AFTER");
    }

    public void setSpaceAfter(final Integer value)
    {
        mProperties.put("SPACE_AFTER", value);
    }

    public boolean isSpaceAfterSet()
    {
        if (getPropertyValue("SPACE_AFTER") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public BreakType getBreakAfter()
    {
        return (BreakType) getPropertyValue("BREAK_AFTER");
    }

    public void setBreakAfter(final BreakType value)
    {
        mProperties.put("BREAK_AFTER", value);
    }

    public boolean isBreakAfterSet()
    {
        if (getPropertyValue("BREAK_AFTER") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public BreakType getBreakBefore()
    {
        return (BreakType) getPropertyValue("BREAK_BEFORE");
    }

    public void setBreakBefore(final BreakType value)
    {
        mProperties.put("BREAK_BEFORE", value);
    }

    public boolean isBreakBeforeSet()
    {
        if (getPropertyValue("BREAK_BEFORE") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public Boolean getUnderlineThroughTabs()
    {
        return (Boolean) getPropertyValue("UNDERLINE_THROUGH_TABS");
    }

    public void setUnderlineThroughTabs(final Boolean value)
    {
        mProperties.put("UNDERLINE_THROUGH_TABS", value);
    }

    public boolean isUnderlineThroughTabsSet()
    {
        if (getPropertyValue("UNDERLINE_THROUGH_TABS") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public GraphicsBulletData getBulletGraphicsData()
    {
        return (GraphicsBulletData) getPropertyValue("BULLET_GRAPHICS_DATA");
    }

    public void setBulletGraphicsData(final GraphicsBulletData value)
    {
        mProperties.put("BULLET_GRAPHICS_DATA", value);
    }

    public boolean isBulletGraphicsDataSet()
    {
        if (getPropertyValue("BULLET_GRAPHICS_DATA") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public HashMap getBulletDefaults()
    {
        // Returns the stored HashMap object itself, not a copy. Changes made to the returned map
        // alter this property's value directly.
        return (HashMap) getPropertyValue("BULLET_DEFAULTS");
    }

    public void setBulletDefaults(final HashMap value)
    {
        mProperties.put("BULLET_DEFAULTS", value);
    }

    public boolean isBulletDefaultsSet()
    {
        if (getPropertyValue("BULLET_DEFAULTS") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public Integer getOrphans()
    {
        // ORPHANS and WIDOWS have no DEFAULTS entry, while PREV_WIDOWS defaults to zero. Of the
        // three, only PREV_WIDOWS gets a value from getDefaultValue.
        return (Integer) getPropertyValue("ORPHANS");
    }

    public void setOrphans(final Integer value)
    {
        mProperties.put("ORPHANS", value);
    }

    public boolean isOrphansSet()
    {
        if (getPropertyValue("ORPHANS") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public Integer getWidows()
    {
        return (Integer) getPropertyValue("WIDOWS");
    }

    public void setWidows(final Integer value)
    {
        mProperties.put("WIDOWS", value);
    }

    public boolean isWidowsSet()
    {
        if (getPropertyValue("WIDOWS") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public Integer getMinimumSpace()
    {
        // MINIMUM_SPACE is a twips property with no default, so it reads null until it is set.
        return (Integer) getPropertyValue("MINIMUM_SPACE");
    }

    public void setMinimumSpace(final Integer value)
    {
        mProperties.put("MINIMUM_SPACE", value);
    }

    public boolean isMinimumSpaceSet()
    {
        if (getPropertyValue("MINIMUM_SPACE") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public Integer getPrevWidows()
    {
        return (Integer) getPropertyValue("PREV_WIDOWS");
    }

    public void setPrevWidows(final Integer value)
    {
        mProperties.put("PREV_WIDOWS", value);
    }

    public boolean isPrevWidowsSet()
    {
        if (getPropertyValue("PREV_WIDOWS") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public Boolean getFirstLevelBulletDot()
    {
        return (Boolean) getPropertyValue("FIRST_LEVEL_BULLET_DOT");
    }

    public void setFirstLevelBulletDot(final Boolean value)
    {
        mProperties.put("FIRST_LEVEL_BULLET_DOT", value);
    }

    public boolean isFirstLevelBulletDotSet()
    {
        if (getPropertyValue("FIRST_LEVEL_BULLET_DOT") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public FontData getDefaultFont()
    {
        return (FontData) getPropertyValue("DEFAULT_FONT");
    }

    public void setDefaultFont(final FontData value)
    {
        mProperties.put("DEFAULT_FONT", value);
    }

    public boolean isDefaultFontSet()
    {
        if (getPropertyValue("DEFAULT_FONT") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public Color getDefaultColor()
    {
        // Despite the name, this reads only the stored value. Color.BLACK comes back only from
        // getDefaultValue("DEFAULT_COLOR").
        return (Color) getPropertyValue("DEFAULT_COLOR");
    }

    public void setDefaultColor(final Color value)
    {
        mProperties.put("DEFAULT_COLOR", value);
    }

    public boolean isDefaultColorSet()
    {
        if (getPropertyValue("DEFAULT_COLOR") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public Color getBackgroundColor()
    {
        return (Color) getPropertyValue("BACKGROUND_COLOR");
    }

    public void setBackgroundColor(final Color value)
    {
        mProperties.put("BACKGROUND_COLOR", value);
    }

    public boolean isBackgroundColorSet()
    {
        if (getPropertyValue("BACKGROUND_COLOR") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public SpaceResolution getSpaceBeforeResolution()
    {
        // Null when unset. The COMBINE default from DEFAULTS is not applied here.
        return (SpaceResolution) getPropertyValue("SPACE_BEFORE_RESOLUTION");
    }

    public void setSpaceBeforeResolution(final SpaceResolution value)
    {
        mProperties.put("SPACE_BEFORE_RESOLUTION", value);
    }

    public boolean isSpaceBeforeResolutionSet()
    {
        if (getPropertyValue("SPACE_BEFORE_RESOLUTION") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public SpaceResolution getSpaceAfterResolution()
    {
        return (SpaceResolution) getPropertyValue("SPACE_AFTER_RESOLUTION");
    }

    public void setSpaceAfterResolution(final SpaceResolution value)
    {
        mProperties.put("SPACE_AFTER_RESOLUTION", value);
    }

    public boolean isSpaceAfterResolutionSet()
    {
        if (getPropertyValue("SPACE_AFTER_RESOLUTION") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public Boolean getFirstIndentCompatibility()
    {
        return (Boolean) getPropertyValue("FIRST_INDENT_COMPATIBILITY");
    }

    public void setFirstIndentCompatibility(final Boolean value)
    {
        mProperties.put("FIRST_INDENT_COMPATIBILITY", value);
    }

    public boolean isFirstIndentCompatibilitySet()
    {
        if (getPropertyValue("FIRST_INDENT_COMPATIBILITY") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public Boolean getReduceMultipleBlanks()
    {
        return (Boolean) getPropertyValue("REDUCE_MULTIPLE_BLANKS");
    }

    public void setReduceMultipleBlanks(final Boolean value)
    {
        mProperties.put("REDUCE_MULTIPLE_BLANKS", value);
    }

    public boolean isReduceMultipleBlanksSet()
    {
        if (getPropertyValue("REDUCE_MULTIPLE_BLANKS") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public CaseCorrectionType getNextCaseCorrection()
    {
        return (CaseCorrectionType) getPropertyValue("NEXT_CASE_CORRECTION");
    }

    public void setNextCaseCorrection(final CaseCorrectionType value)
    {
        mProperties.put("NEXT_CASE_CORRECTION", value);
    }

    public boolean isNextCaseCorrectionSet()
    {
        if (getPropertyValue("NEXT_CASE_CORRECTION") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public Boolean getSpaceAfterFromBlankLine()
    {
        // The only Boolean property without a DEFAULTS entry, so getDefaultValue returns null for
        // it rather than FALSE.
        return (Boolean) getPropertyValue("SPACE_AFTER_FROM_BLANK_LINE");
    }

    public void setSpaceAfterFromBlankLine(final Boolean value)
    {
        mProperties.put("SPACE_AFTER_FROM_BLANK_LINE", value);
    }

    public boolean isSpaceAfterFromBlankLineSet()
    {
        if (getPropertyValue("SPACE_AFTER_FROM_BLANK_LINE") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public Boolean getTextThroughEmptyTabs()
    {
        return (Boolean) getPropertyValue("TEXT_THROUGH_EMPTY_TABS");
    }

    public void setTextThroughEmptyTabs(final Boolean value)
    {
        mProperties.put("TEXT_THROUGH_EMPTY_TABS", value);
    }

    public boolean isTextThroughEmptyTabsSet()
    {
        if (getPropertyValue("TEXT_THROUGH_EMPTY_TABS") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public LineSpacing getLineSpacing()
    {
        return (LineSpacing) getPropertyValue("LINE_SPACING");
    }

    public void setLineSpacing(final LineSpacing value)
    {
        mProperties.put("LINE_SPACING", value);
    }

    public boolean isLineSpacingSet()
    {
        if (getPropertyValue("LINE_SPACING") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public OnOffType getHyphenation()
    {
        // A null result means unset. The ON value exists only in DEFAULTS.
        return (OnOffType) getPropertyValue("HYPHENATION");
    }

    public void setHyphenation(final OnOffType value)
    {
        mProperties.put("HYPHENATION", value);
    }

    public boolean isHyphenationSet()
    {
        if (getPropertyValue("HYPHENATION") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public OnOffType getSpellcheck()
    {
        return (OnOffType) getPropertyValue("SPELLCHECK");
    }

    public void setSpellcheck(final OnOffType value)
    {
        mProperties.put("SPELLCHECK", value);
    }

    public boolean isSpellcheckSet()
    {
        if (getPropertyValue("SPELLCHECK") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public ElementRoleType getRole()
    {
        return (ElementRoleType) getPropertyValue("ROLE");
    }

    public void setRole(final ElementRoleType value)
    {
        mProperties.put("ROLE", value);
    }

    public boolean isRoleSet()
    {
        if (getPropertyValue("ROLE") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public String getId()
    {
        // ID has no default, so a paragraph without one reads null here.
        return (String) getPropertyValue("ID");
    }

    public void setId(final String value)
    {
        mProperties.put("ID", value);
    }

    public boolean isIdSet()
    {
        if (getPropertyValue("ID") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public Boolean getRemoveBlanksInfrontPunctuation()
    {
        return (Boolean) getPropertyValue("REMOVE_BLANKS_INFRONT_PUNCTUATION");
    }

    public void setRemoveBlanksInfrontPunctuation(final Boolean value)
    {
        mProperties.put("REMOVE_BLANKS_INFRONT_PUNCTUATION", value);
    }

    public boolean isRemoveBlanksInfrontPunctuationSet()
    {
        if (getPropertyValue("REMOVE_BLANKS_INFRONT_PUNCTUATION") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public Border getFrameBottom()
    {
        // The four FRAME_ borders are separate keys with no defaults. Setting one leaves the other
        // three null.
        return (Border) getPropertyValue("FRAME_BOTTOM");
    }

    public void setFrameBottom(final Border value)
    {
        mProperties.put("FRAME_BOTTOM", value);
    }

    public boolean isFrameBottomSet()
    {
        if (getPropertyValue("FRAME_BOTTOM") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public Border getFrameTop()
    {
        return (Border) getPropertyValue("FRAME_TOP");
    }

    public void setFrameTop(final Border value)
    {
        mProperties.put("FRAME_TOP", value);
    }

    public boolean isFrameTopSet()
    {
        if (getPropertyValue("FRAME_TOP") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public Border getFrameLeft()
    {
        return (Border) getPropertyValue("FRAME_LEFT");
    }

    public void setFrameLeft(final Border value)
    {
        mProperties.put("FRAME_LEFT", value);
    }

    public boolean isFrameLeftSet()
    {
        if (getPropertyValue("FRAME_LEFT") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public Border getFrameRight()
    {
        return (Border) getPropertyValue("FRAME_RIGHT");
    }

    public void setFrameRight(final Border value)
    {
        mProperties.put("FRAME_RIGHT", value);
    }

    public boolean isFrameRightSet()
    {
        if (getPropertyValue("FRAME_RIGHT") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public Color getBulletColor()
    {
        // BULLET_COLOR and BULLET_BG_COLOR have no defaults, unlike DEFAULT_COLOR and
        // BACKGROUND_COLOR, so both read null until set.
        return (Color) getPropertyValue("BULLET_COLOR");
    }

    public void setBulletColor(final Color value)
    {
        mProperties.put("BULLET_COLOR", value);
    }

    public boolean isBulletColorSet()
    {
        if (getPropertyValue("BULLET_COLOR") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public Color getBulletBgColor()
    {
        return (Color) getPropertyValue("BULLET_BG_COLOR");
    }

    public void setBulletBgColor(final Color value)
    {
        mProperties.put("BULLET_BG_COLOR", value);
    }

    public boolean isBulletBgColorSet()
    {
        if (getPropertyValue("BULLET_BG_COLOR") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public Color getFrameBackgroundColor()
    {
        return (Color) getPropertyValue("FRAME_BACKGROUND_COLOR");
    }

    public void setFrameBackgroundColor(final Color value)
    {
        mProperties.put("FRAME_BACKGROUND_COLOR", value);
    }

    public boolean isFrameBackgroundColorSet()
    {
        if (getPropertyValue("FRAME_BACKGROUND_COLOR") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public LinkStyle getLink()
    {
        // The accessor name differs from its key. The value lives under "LINK_STYLE", which is the
        // name to use with getPropertyValue, isPropertySet and convertPropertyValue.
        return (LinkStyle) getPropertyValue("LINK_STYLE");
    }

    public void setLink(final LinkStyle value)
    {
        mProperties.put("LINK_STYLE", value);
    }

    public boolean isLinkSet()
    {
        if (getPropertyValue("LINK_STYLE") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public Boolean getFrameThroughSpacing()
    {
        // Reads null when unset even though DEFAULTS holds TRUE for it. Treating null as false
        // here would therefore disagree with the stored default.
        return (Boolean) getPropertyValue("FRAME_THROUGH_SPACING");
    }

    public void setFrameThroughSpacing(final Boolean value)
    {
        mProperties.put("FRAME_THROUGH_SPACING", value);
    }

    public boolean isFrameThroughSpacingSet()
    {
        if (getPropertyValue("FRAME_THROUGH_SPACING") != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public HashMap toHashMap()
    {
        // HashMap.clone is shallow. The result is a new map, so adding or removing its entries
        // leaves this object unchanged, but its values are the same objects; a BULLET_DEFAULTS
        // map, for example, stays shared.
        return (HashMap) mProperties.clone();
    }

    public Integer size()
    {
        // Counts keys, including those stored with null values, so it can exceed the number of
        // typed is-set checks that return true. The int is autoboxed to Integer.
        return mProperties.size();
    }

    public static Class getPropertyClass(final String property)
    {
        // Returns null for a name not in PROPERTY_CLASSES. convertPropertyValue turns that null
        // into PropertyClassNotRegisteredException.
        return (Class) PROPERTY_CLASSES.get(property);
    }

    public static boolean isTwipsProperty(final String property)
    {
        // True for exactly the seven names added in the static block. The lookup is exact and
        // case-sensitive, so "indent_left" gives false.
        return TWIPS_PROPERTIES.contains(property);
    }

    /**
     * Package-private. Asks PropertyValueFactory for a factory for each of eighteen value classes
     * in a fixed order. It throws a plain Exception naming the first class with no factory, so the
     * later checks do not run. It returns normally only when all eighteen lookups are non-null.
     */
    static void verifyPropertyConversion() throws Exception
    {
        // Because the thrown type is java.lang.Exception, every caller must catch or declare it.
        if (PropertyValueFactory.getPropertyValueFactory(BulletType.class) == null)
        {
            throw new Exception("No factory registered for property type " + BulletType.class.getName());
        }
        if (PropertyValueFactory.getPropertyValueFactory(Character.class) == null)
        {
            throw new Exception("No factory registered for property type " + Character.class.getName());
        }
        if (PropertyValueFactory.getPropertyValueFactory(String.class) == null)
        {
            throw new Exception("No factory registered for property type " + String.class.getName());
        }
        if (PropertyValueFactory.getPropertyValueFactory(Integer.class) == null)
        {
            throw new Exception("No factory registered for property type " + Integer.class.getName());
        }
        if (PropertyValueFactory.getPropertyValueFactory(Boolean.class) == null)
        {
            throw new Exception("No factory registered for property type " + Boolean.class.getName());
        }
        if (PropertyValueFactory.getPropertyValueFactory(Locale.class) == null)
        {
            throw new Exception("No factory registered for property type " + Locale.class.getName());
        }
        if (PropertyValueFactory.getPropertyValueFactory(CommandBox.class) == null)
        {
            throw new Exception("No factory registered for property type " + CommandBox.class.getName());
        }
        if (PropertyValueFactory.getPropertyValueFactory(BreakType.class) == null)
        {
            throw new Exception("No factory registered for property type " + BreakType.class.getName());
        }
        if (PropertyValueFactory.getPropertyValueFactory(GraphicsBulletData.class) == null)
        {
            throw new Exception("No factory registered for property type " + GraphicsBulletData.class.getName());
        }
        if (PropertyValueFactory.getPropertyValueFactory(HashMap.class) == null)
        {
            throw new Exception("No factory registered for property type " + HashMap.class.getName());
        }
        if (PropertyValueFactory.getPropertyValueFactory(Color.class) == null)
        {
            throw new Exception("No factory registered for property type " + Color.class.getName());
        }
        if (PropertyValueFactory.getPropertyValueFactory(SpaceResolution.class) == null)
        {
            throw new Exception("No factory registered for property type " + SpaceResolution.class.getName());
        }
        if (PropertyValueFactory.getPropertyValueFactory(CaseCorrectionType.class) == null)
        {
            throw new Exception("No factory registered for property type " + CaseCorrectionType.class.getName());
        }
        if (PropertyValueFactory.getPropertyValueFactory(LineSpacing.class) == null)
        {
            throw new Exception("No factory registered for property type " + LineSpacing.class.getName());
        }
        if (PropertyValueFactory.getPropertyValueFactory(OnOffType.class) == null)
        {
            throw new Exception("No factory registered for property type " + OnOffType.class.getName());
        }
        if (PropertyValueFactory.getPropertyValueFactory(ElementRoleType.class) == null)
        {
            throw new Exception("No factory registered for property type " + ElementRoleType.class.getName());
        }
        if (PropertyValueFactory.getPropertyValueFactory(Border.class) == null)
        {
            throw new Exception("No factory registered for property type " + Border.class.getName());
        }
        if (PropertyValueFactory.getPropertyValueFactory(LinkStyle.class) == null)
        {
            throw new Exception("No factory registered for property type " + LinkStyle.class.getName());
        }
    }

    /**
     * Converts in two steps: the property name selects the target class from PROPERTY_CLASSES,
     * then PropertyValueFactory converts the raw value to that class, receiving the name and the
     * compatibility converter as well. For example, "INDENT_LEFT" resolves to Integer.class before
     * the factory runs, while an unknown name such as "FOO" stops at the class lookup.
     */
    public static Object convertPropertyValue(final String property, final Object value, final ICompatibilityConverter compatibilityConverter)
        throws IPropertyValueFactory.PropertyConversionException, IPropertyValueFactory.PropertyClassNotRegisteredException
    {
        final Class propertyClass = ParagraphPropertiesMap.getPropertyClass(property);
        // Checked before delegating, so an unknown name is reported with its own exception type
        // and never reaches the factory with a null class.
        if (propertyClass == null)
        {
            throw new IPropertyValueFactory.PropertyClassNotRegisteredException(property);
        }
        return PropertyValueFactory.convertPropertyValue(propertyClass, property, value, compatibilityConverter);
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        // Requires the exact same class, so an instance of a subclass never equals a plain
        // ParagraphPropertiesMap, even with identical entries.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        // From here, equality depends only on the maps' entries. A key stored as null differs from
        // an absent key, so a map holding ID=null is not equal to an empty one.
        final ParagraphPropertiesMap other = (ParagraphPropertiesMap) obj;
        // The null branch applies only when the constructor received null; two such instances
        // compare equal.
        if (mProperties == null)
        {
            if (other.mProperties != null)
            {
                return false;
            }
        } else if (!mProperties.equals(other.mProperties))
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        // Delegates to the map, so equal instances give equal hash codes. Any setter or merge
        // changes the hash, so an instance used as a HashMap key or set element must not be
        // modified while it is stored there.
        return mProperties.hashCode();
    }

    @Override
    public String toString()
    {
        // Prints the backing map's entries, for example {INDENT_LEFT=200, ID=p1}, in HashMap
        // iteration order, which is unspecified. A null map prints as "[]".
        return mProperties == null ? "[]" : mProperties.toString();
    }

    /**
     * Copies every entry of the argument into this map and overwrites entries with the same name,
     * including with null values; the argument itself is not changed. For example, merging
     * {INDENT_LEFT=200} into {INDENT_LEFT=100, SPACE_BEFORE=50} gives {INDENT_LEFT=200,
     * SPACE_BEFORE=50}. A null argument throws NullPointerException.
     */
    public void merge(final ParagraphPropertiesMap properties)
    {
        mProperties.putAll(properties.mProperties);
    }
}
