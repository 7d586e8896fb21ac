package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

/**
 * Wraps a HashMap and gives strongly typed access to all paragraph properties contained in this map.
 * 
 */
public class ParagraphPropertiesMap implements ParagraphProperties
{
    /**
     * Maps property names to their values.
     */
    private final HashMap mProperties;

    /**
     * Maps property names to their default values.
     */
    private static final HashMap DEFAULTS = new HashMap();

    /**
     * Contains the frequently used value 0 as an Integer instance.
     */
    private static final Integer ZERO = 0;

    /**
     * Java runs static initializers in textual order, and a static field read by simple name
     * before its declaration does not compile. This block must therefore stay below the
     * declarations of DEFAULTS and ZERO.
     */
    static
    {
        // Defaults are read only through getDefaultValue; the typed getters never consult this
        // map. Not every name in PROPERTY_CLASSES has an entry here. Each default must have the
        // class that PROPERTY_CLASSES lists for the same key, because a default written into the
        // map is cast by the typed getter like any other value.
        DEFAULTS.put("BULLET_TYPE", BulletType.NONE);
        // new Character and new Integer create fresh boxed objects, so compare these defaults with
        // equals, not ==.
        DEFAULTS.put("BULLET_CHAR", new Character('*'));
        DEFAULTS.put("BULLET_PREFIX", "");
        DEFAULTS.put("BULLET_POSTFIX", "");
        // Integer.MAX_VALUE leaves no headroom above it. Incrementing a number taken from this
        // default wraps to Integer.MIN_VALUE (-2147483648) instead of growing.
        DEFAULTS.put("BULLET_NUMBER_VALUE", new Integer(Integer.MAX_VALUE));
        DEFAULTS.put("BULLET_LEVEL", new Integer(1));
        // One shared Integer serves every zero-valued numeric default, such as the indents and
        // spacing. Integer is immutable, so the sharing cannot leak changes between properties.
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
        // A single GraphicsBulletData instance is created here and returned by every
        // getDefaultValue("BULLET_GRAPHICS_DATA") call. Any state changed on it is seen by all
        // later callers.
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
    	DEFAULTS.put("HYPHENATION", OnOffType.ON);
    	DEFAULTS.put("SPELLCHECK", OnOffType.ON);
    	DEFAULTS.put("REMOVE_BLANKS_INFRONT_PUNCTUATION", Boolean.FALSE);
    	DEFAULTS.put("FRAME_BACKGROUND_COLOR", Color.NONE);
    	// FRAME_THROUGH_SPACING is the only Boolean default that is TRUE. HYPHENATION and
    	// SPELLCHECK also default to on, through OnOffType.ON.
    	DEFAULTS.put("FRAME_THROUGH_SPACING", Boolean.TRUE);
    }

    /**
     * Returns the default value for a property
     *
     * @param propertyName the name of the property
     * @return the default value, null if no default exists
     */
    public static Object getDefaultValue(String propertyName)
    {
        // Returns null for properties that have no entry in DEFAULTS, such as LOCALE, BULLET_FONT,
        // ORPHANS and the frame borders, and for unknown names. The result is the shared default
        // instance itself, not a copy.
        return DEFAULTS.get(propertyName);
    }

    /**
     * The map of properties classes.
     */
    private static final HashMap PROPERTY_CLASSES = new HashMap();
    /**
     * Contains names of properties which hold twips values.
     */
    private static final HashSet TWIPS_PROPERTIES = new HashSet();

    /**
     * This block must likewise stay below the declarations of PROPERTY_CLASSES and
     * TWIPS_PROPERTIES, for the same textual-order rule.
     */
    static
    {
        // Every key written by a typed setter appears here, and convertPropertyValue rejects any
        // name missing from this map. A name listed here but absent from DEFAULTS, such as LOCALE
        // or FRAME_TOP, gets null from getDefaultValue.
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

        // A twip is 1/20 of a point, so 1440 twips make an inch. For example, 720 is half an inch
        // and 240 is 12 points. Only these seven names make isTwipsProperty return true, and all
        // of them map to Integer in PROPERTY_CLASSES.
        TWIPS_PROPERTIES.add("INDENT_LEFT");
        TWIPS_PROPERTIES.add("INDENT_RIGHT");
        TWIPS_PROPERTIES.add("INDENT_FIRST");
        TWIPS_PROPERTIES.add("TOP_LINE_DISTANCE");
        TWIPS_PROPERTIES.add("SPACE_BEFORE");
        TWIPS_PROPERTIES.add("SPACE_AFTER");
        TWIPS_PROPERTIES.add("MINIMUM_SPACE");
    }

    /**
     * Constructs a new ParagraphPropertiesMap instance with empty properties.
     */
    public ParagraphPropertiesMap()
    {
        // Supplies a fresh map, so instances made this way share no state with any other map.
        this(new HashMap());
    }

    /**
     * Constructs a new ParagraphPropertiesMap instance with the given properties map. This map instance
     * will be referenced by this constructor so any changes via this ParagraphPropertiesMap instance will
     * affect the original HashMap.
     *
     * @param properties the properties map
     */
    public ParagraphPropertiesMap(HashMap properties)
    {
        // The map is kept by reference, not copied. Writes through this instance show up in the
        // caller's map, and writes there show up here. Values must already have the classes listed
        // in PROPERTY_CLASSES, or the typed getters throw ClassCastException when they cast them.
        mProperties = properties;
    }

    /**
     * Returns the raw value of a property.
     *
     * @return the raw value of a property.
     */
    public Object getPropertyValue(String name)
    {
        // A null result means either that the key is absent or that it is mapped to null.
        // isPropertySet tells the two cases apart.
        return mProperties.get(name);
    }

    /**
     * Returns false, because this implementation does not wrap the reference properties
     * of a paragraph model.
     *
     * @param name the property name
     * @return false
     * @see ParagraphProperties#isPropertySetFromModel(String)
     */
    public boolean isPropertySetFromModel(String name)
    {
        // Always false, because every value in this class comes from the wrapped map. None is ever
        // reported as coming from a paragraph model.
        return false;
    }

    /**
     * Returns true, if the property is set. If the property is set to null, then it returns also true.
     *
     * @see ParagraphProperties#isPropertySet(String)
     */
    public boolean isPropertySet(String name)
    {
        // Counts keys mapped to null, unlike the typed isXxxSet methods. For a property set to
        // null the two answers differ: true here, false there.
        return mProperties.containsKey(name);
    }

    /**
     * Returns an iterator which contains the property names.
     *
     * @return an iterator
     */
    public Iterator getPropertyNames()
    {
        // The iterator runs over the live key set. Removing through it removes the property.
        // Adding a property that is not yet in the map while iterating makes the next step throw
        // ConcurrentModificationException, as with any HashMap iterator.
        return mProperties.keySet().iterator();
    }

    /**
     * Gets the BulletType property. This property holds the type of the bullet for the paragraph.
     *
     * @see #setBulletType
     */
    public BulletType getBulletType()
    {
        // Returns only what is stored in this map and never falls back to DEFAULTS. An unset
        // property gives null here, so callers that need the default must ask getDefaultValue
        // themselves. Every typed getter below follows the same rule.
        return (BulletType) getPropertyValue("BULLET_TYPE");
    }

    /**
     * Sets the BulletType property. This property holds the type of the bullet for the paragraph.
     *
     * @see #getBulletType
     */
    public void setBulletType(BulletType value)
    {
        // Stores the value without any type or range check. A null value does not remove the key;
        // it stays in the map mapped to null. Every typed setter below behaves the same way.
        mProperties.put("BULLET_TYPE", value);
    }

    /**
     * Returns true, if the BULLET_TYPE property is set.
     *
     * @see #getBulletType
     */
    public boolean isBulletTypeSet()
    {
        // Tests for a non-null value, not for the key. After setBulletType(null) the key still
        // exists, so isPropertySet("BULLET_TYPE") and getPropertyNames report it while this
        // returns false. Every isXxxSet method below follows the same rule.
        return getPropertyValue("BULLET_TYPE") != null;
    }

    /**
     * Gets the BulletFont property. This property holds the font of the bullet.
     *
     * @see #setBulletFont
     */
    public FontData getBulletFont()
    {
        return (FontData) getPropertyValue("BULLET_FONT");
    }

    /**
     * Sets the BulletFont property. This property holds the font of the bullet.
     *
     * @see #getBulletFont
     */
    public void setBulletFont(FontData value)
    {
        mProperties.put("BULLET_FONT", value);
    }

    /**
     * Returns true, if the BULLET_FONT property is set.
     *
     * @see #getBulletFont
     */
    public boolean isBulletFontSet()
    {
        return getPropertyValue("BULLET_FONT") != null;
    }

    /**
     * Gets the BulletChar property. This property holds the character for a bullet which consist of a single
     * char.
     *
     * @see #setBulletChar
     */
    public Character getBulletChar()
    {
        return (Character) getPropertyValue("BULLET_CHAR");
    }

    /**
     * Sets the BulletChar property. This property holds the character for a bullet which consist of a single
     * char.
     *
     * @see #getBulletChar
     */
    public void setBulletChar(Character value)
    {
        mProperties.put("BULLET_CHAR", value);
    }

    /**
     * Returns true, if the BULLET_CHAR property is set.
     *
     * @see #getBulletChar
     */
    public boolean isBulletCharSet()
    {
        return getPropertyValue("BULLET_CHAR") != null;
    }

    /**
     * Gets the BulletPrefix property. This property holds a prefix which is prepend to the number of a numeric
     * bullet.
     *
     * @see #setBulletPrefix
     */
    public String getBulletPrefix()
    {
        return (String) getPropertyValue("BULLET_PREFIX");
    }

    /**
     * Sets the BulletPrefix property. This property holds a prefix which is prepend to the number of a numeric
     * bullet.
     *
     * @see #getBulletPrefix
     */
    public void setBulletPrefix(String value)
    {
        mProperties.put("BULLET_PREFIX", value);
    }

    /**
     * Returns true, if the BULLET_PREFIX property is set.
     *
     * @see #getBulletPrefix
     */
    public boolean isBulletPrefixSet()
    {
        return getPropertyValue("BULLET_PREFIX") != null;
    }

    /**
     * Gets the BulletPostfix property. This property holds a postfix which is appended to the number of a numeric
     * bullet.
     *
     * @see #setBulletPostfix
     */
    public String getBulletPostfix()
    {
        return (String) getPropertyValue("BULLET_POSTFIX");
    }

    /**
     * Sets the BulletPostfix property. This property holds a postfix which is appended to the number of a numeric
     * bullet.
     *
     * @see #getBulletPostfix
     */
    public void setBulletPostfix(String value)
    {
        mProperties.put("BULLET_POSTFIX", value);
    }

    /**
     * Returns true, if the BULLET_POSTFIX property is set.
     *
     * @see #getBulletPostfix
     */
    public boolean isBulletPostfixSet()
    {
        return getPropertyValue("BULLET_POSTFIX") != null;
    }

    /**
     * Gets the BulletNumberValue property. This property holds the number value of the bullet.
     *
     * @see #setBulletNumberValue
     */
    public Integer getBulletNumberValue()
    {
        // Unset gives null, not the Integer.MAX_VALUE default. Unboxing the result to int without
        // a null check throws NullPointerException.
        return (Integer) getPropertyValue("BULLET_NUMBER_VALUE");
    }

    /**
     * Sets the BulletNumberValue property. This property holds the number value of the bullet.
     *
     * @see #getBulletNumberValue
     */
    public void setBulletNumberValue(Integer value)
    {
        mProperties.put("BULLET_NUMBER_VALUE", value);
    }

    /**
     * Returns true, if the BULLET_NUMBER_VALUE property is set.
     *
     * @see #getBulletNumberValue
     */
    public boolean isBulletNumberValueSet()
    {
        return getPropertyValue("BULLET_NUMBER_VALUE") != null;
    }

    /**
     * Gets the BulletLevel property. This property holds the numeric level of the bullet.
     *
     * @see #setBulletLevel
     */
    public Integer getBulletLevel()
    {
        return (Integer) getPropertyValue("BULLET_LEVEL");
    }

    /**
     * Sets the BulletLevel property. This property holds the numeric level of the bullet.
     *
     * @see #getBulletLevel
     */
    public void setBulletLevel(Integer value)
    {
        mProperties.put("BULLET_LEVEL", value);
    }

    /**
     * Returns true, if the BULLET_LEVEL property is set.
     *
     * @see #getBulletLevel
     */
    public boolean isBulletLevelSet()
    {
        return getPropertyValue("BULLET_LEVEL") != null;
    }

    /**
     * Gets the LeftIndent property. This property holds the offset of the paragraph from the editor border.
     * Measured in twips.
     *
     * @see #setLeftIndent
     */
    public Integer getLeftIndent()
    {
        return (Integer) getPropertyValue("INDENT_LEFT");
    }

    /**
     * Sets the LeftIndent property. This property holds the offset of the paragraph from the editor border.
     * Measured in twips.
     *
     * @see #getLeftIndent
     */
    public void setLeftIndent(Integer value)
    {
        mProperties.put("INDENT_LEFT", value);
    }

    /**
     * Returns true, if the INDENT_LEFT property is set.
     *
     * @see #getLeftIndent
     */
    public boolean isLeftIndentSet()
    {
        return getPropertyValue("INDENT_LEFT") != null;
    }

    /**
     * Gets the RightIndent property. This property holds the distance to the right border of the paragraph.
     * Measured in twips.
     *
     * @see #setRightIndent
     */
    public Integer getRightIndent()
    {
        return (Integer) getPropertyValue("INDENT_RIGHT");
    }

    /**
     * Sets the RightIndent property. This property holds the distance to the right border of the paragraph.
     * Measured in twips.
     *
     * @see #getRightIndent
     */
    public void setRightIndent(Integer value)
    {
        mProperties.put("INDENT_RIGHT", value);
    }

    /**
     * Returns true, if the INDENT_RIGHT property is set.
     *
     * @see #getRightIndent
     */
    public boolean isRightIndentSet()
    {
        return getPropertyValue("INDENT_RIGHT") != null;
    }    

    /**
     * Gets the RightIndentCalculated property. This property holds value if the right indent is automatically calculated or not.
     *
     * @see #setRightIndentCalculated
     */
    public Boolean getRightIndentCalculated()
    {
        // Unset gives null rather than FALSE. Using the result directly in a condition unboxes it
        // and throws NullPointerException when the property is unset.
        return (Boolean) getPropertyValue("INDENT_RIGHT_CALCULATED");
    }

    /**
     * Sets the RightIndentCalculated property. This property holds if the right indent is automatically calculated.
     *
     * @see #getRightIndentCalculated
     */
    public void setRightIndentCalculated(Boolean value)
    {
        mProperties.put("INDENT_RIGHT_CALCULATED", value);
    }

    /**
     * Returns true, if the RightIndentCalculated property is set.
     *
     * @see #getRightIndentCalculated
     */
    public boolean isRightIndentCalculatedSet()
    {
        return getPropertyValue("INDENT_RIGHT_CALCULATED") != null;
    }    

    
    /**
     * Gets the FirstIndent property. This property holds the indentation of the first line of the paragraph.
     * This property is relative to the LEFT_INDENT property. Measured in twips.
     *
     * @see #setFirstIndent
     */
    public Integer getFirstIndent()
    {
        // The value is an offset from the left indent, so the first line starts at INDENT_LEFT +
        // INDENT_FIRST. For example, 720 + 360 = 1080 twips. A negative value such as -360 starts
        // the first line at 360, left of the other lines.
        return (Integer) getPropertyValue("INDENT_FIRST");
    }

    /**
     * Sets the FirstIndent property. This property holds the indentation of the first line of the paragraph.
     * This property is relative to the LEFT_INDENT property. Measured in twips.
     *
     * @see #getFirstIndent
     */
    public void setFirstIndent(Integer value)
    {
        mProperties.put("INDENT_FIRST", value);
    }

    /**
     * Returns true, if the INDENT_FIRST property is set.
     *
     * @see #getFirstIndent
     */
    public boolean isFirstIndentSet()
    {
        return getPropertyValue("INDENT_FIRST") != null;
    }

    /**
     * Gets the Locale property. This property holds the locale of the paragraph. It is used for hyphenation and
     * spellchecking.
     *
     * @see #setLocale
     */
    public Locale getLocale()
    {
        return (Locale) getPropertyValue("LOCALE");
    }

    /**
     * Sets the Locale property. This property holds the locale of the paragraph. It is used for hyphenation and
     * spellchecking.
     *
     * @see #getLocale
     */
    public void setLocale(Locale value)
    {
        mProperties.put("LOCALE", value);
    }

    /**
     * Returns true, if the LOCALE property is set.
     *
     * @see #getLocale
     */
    public boolean isLocaleSet()
    {
        return getPropertyValue("LOCALE") != null;
    }

    /**
     * Gets the ModelAligned property. This is true, if the line is aligned with a model command.
     *
     * @see #setModelAligned
     */
    public Boolean getModelAligned()
    {
        return (Boolean) getPropertyValue("MODEL_ALIGNED");
    }

    /**
     * Sets the ModelAligned property. This is true, if the line is aligned with a model command.
     *
     * @see #getModelAligned
     */
    public void setModelAligned(Boolean value)
    {
        mProperties.put("MODEL_ALIGNED", value);
    }

    /**
     * Returns true, if the MODEL_ALIGNED property is set.
     *
     * @see #getModelAligned
     */
    public boolean isModelAlignedSet()
    {
        return getPropertyValue("MODEL_ALIGNED") != null;
    }

    /**
     * Gets the BoxStart property. This property holds a command box instance that defines the opening
     * (usually the symbol ") at the beginning of the paragraph. 
     *
     * @see #setBoxStart
     */
    public CommandBox getBoxStart()
    {
        return (CommandBox) getPropertyValue("BOX_START");
    }

    /**
     * Sets the BoxStart property. This property holds a command box instance that defines the opening
     * (usually the symbol ") at the beginning of the paragraph. 
     *
     * @see #getBoxStart
     */
    public void setBoxStart(CommandBox value)
    {
        mProperties.put("BOX_START", value);
    }

    /**
     * Returns true, if the BOX_START property is set.
     *
     * @see #getBoxStart
     */
    public boolean isBoxStartSet()
    {
        return getPropertyValue("BOX_START") != null;
    }

    /**
     * Gets the BoxEnd property. This property holds a command box instance that defines the ending
     * (usually the symbol ") at the ending of the paragraph. 
     *
     * @see #setBoxEnd
     */
    public CommandBox getBoxEnd()
    {
        return (CommandBox) getPropertyValue("BOX_END");
    }

    /**
     * Sets the BoxEnd property. This property holds a command box instance that defines the ending
     * (usually the symbol ") at the ending of the paragraph. 
     *
     * @see #getBoxEnd
     */
    public void setBoxEnd(CommandBox value)
    {
        mProperties.put("BOX_END", value);
    }

    /**
     * Returns true, if the BOX_END property is set.
     *
     * @see #getBoxEnd
     */
    public boolean isBoxEndSet()
    {
        return getPropertyValue("BOX_END") != null;
    }

    /**
     * Gets the TopLineDistance property. This property holds the distance of the topmost line to the
     * top border of the paragraph. All other lines will left aligned at this value. Measured in twips.
     *
     * @see #setTopLineDistance
     */
    public Integer getTopLineDistance()
    {
        return (Integer) getPropertyValue("TOP_LINE_DISTANCE");
    }

    /**
     * Sets the TopLineDistance property. This property holds the distance of the topmost line to the
     * top border of the paragraph. All other lines will left aligned at this value. Measured in twips.
     *
     * @see #getTopLineDistance
     */
    public void setTopLineDistance(Integer value)
    {
        mProperties.put("TOP_LINE_DISTANCE", value);
    }

    /**
     * Returns true, if the TOP_LINE_DISTANCE property is set.
     *
     * @see #getTopLineDistance
     */
    public boolean isTopLineDistanceSet()
    {
        return getPropertyValue("TOP_LINE_DISTANCE") != null;
    }

    /**
     * Gets the BindLines property. If this property is true, all lines of the paragraph will always shown on
     * the same page.
     *
     * @see #setBindLines
     */
    public Boolean getBindLines()
    {
        return (Boolean) getPropertyValue("BIND_LINES");
    }

    /**
     * Sets the BindLines property. If this property is true, all lines of the paragraph will always shown on
     * the same page.
     *
     * @see #getBindLines
     */
    public void setBindLines(Boolean value)
    {
        mProperties.put("BIND_LINES", value);
    }

    /**
     * Returns true, if the BIND_LINES property is set.
     *
     * @see #getBindLines
     */
    public boolean isBindLinesSet()
    {
        return getPropertyValue("BIND_LINES") != null;
    }

    /**
     * Gets the BindWithNext property. If this property is true, the paragraph will be shown on the same page
     * as the next paragraph.
     *
     * @see #setBindWithNext
     */
    public Boolean getBindWithNext()
    {
        return (Boolean) getPropertyValue("BIND_WITH_NEXT");
    }

    /**
     * Sets the BindWithNext property. If this property is true, the paragraph will be shown on the same page
     * as the next paragraph.
     *
     * @see #getBindWithNext
     */
    public void setBindWithNext(Boolean value)
    {
        mProperties.put("BIND_WITH_NEXT", value);
    }

    /**
     * Returns true, if the BIND_WITH_NEXT property is set.
     *
     * @see #getBindWithNext
     */
    public boolean isBindWithNextSet()
    {
        return getPropertyValue("BIND_WITH_NEXT") != null;
    }

    /**
     * Gets the BindWithPrevious property. If this property is true, the paragraph will be shown on the same
     * page as the previous paragraph.
     *
     * @see #setBindWithPrevious
     */
    public Boolean getBindWithPrevious()
    {
        return (Boolean) getPropertyValue("BIND_WITH_PREVIOUS");
    }

    /**
     * Sets the BindWithPrevious property. If this property is true, the paragraph will be shown on the same
     * page as the previous paragraph.
     *
     * @see #getBindWithPrevious
     */
    public void setBindWithPrevious(Boolean value)
    {
        mProperties.put("BIND_WITH_PREVIOUS", value);
    }

    /**
     * Returns true, if the BIND_WITH_PREVIOUS property is set.
     *
     * @see #getBindWithPrevious
     */
    public boolean isBindWithPreviousSet()
    {
        return getPropertyValue("BIND_WITH_PREVIOUS") != null;
    }

    /**
     * Gets the SpaceBefore property. This is additional space that is added before the paragraph. Measured in
     * twips.
     *
     * @see #setSpaceBefore
     */
    public Integer getSpaceBefore()
    {
        return (Integer) getPropertyValue("SPACE_BEFORE");
    }

    /**
     * Sets the SpaceBefore property. This is additional space that is added before the paragraph. Measured in
     * twips.
     *
     * @see #getSpaceBefore
     */
    public void setSpaceBefore(Integer value)
    {
        mProperties.put("SPACE_BEFORE", value);
    }

    /**
     * Returns true, if the SPACE_BEFORE property is set.
     *
     * @see #getSpaceBefore
     */
    public boolean isSpaceBeforeSet()
    {
        return getPropertyValue("SPACE_BEFORE") != null;
    }

    /**
     * Gets the SpaceAfter property. This is additional space that is added after the paragraph. Measured in
     * twips.
     *
     * @see #setSpaceAfter
     */
    public Integer getSpaceAfter()
    {
        return (Integer) getPropertyValue("SPACE_AFTER");
    }

    /**
     * Sets the SpaceAfter property. This is additional space that is added after the paragraph. Measured in
     * twips.
     *
     * @see #getSpaceAfter
     */
    public void setSpaceAfter(Integer value)
    {
        mProperties.put("SPACE_AFTER", value);
    }

    /**
     * Returns true, if the SPACE_AFTER property is set.
     *
     * @see #getSpaceAfter
     */
    public boolean isSpaceAfterSet()
    {
        return getPropertyValue("SPACE_AFTER") != null;
    }

    /**
     * Gets the BreakAfter property. This property holds a BreakType object that defines a break which should
     * be shown after the paragraph.
     *
     * @see #setBreakAfter
     */
    public BreakType getBreakAfter()
    {
        return (BreakType) getPropertyValue("BREAK_AFTER");
    }

    /**
     * Sets the BreakAfter property. This property holds a BreakType object that defines a break which should
     * be shown after the paragraph.
     *
     * @see #getBreakAfter
     */
    public void setBreakAfter(BreakType value)
    {
        mProperties.put("BREAK_AFTER", value);
    }

    /**
     * Returns true, if the BREAK_AFTER property is set.
     *
     * @see #getBreakAfter
     */
    public boolean isBreakAfterSet()
    {
        return getPropertyValue("BREAK_AFTER") != null;
    }

    /**
     * Gets the BreakBefore property. This property holds a BreakType object that defines a break which should
     * be shown before the paragraph.
     *
     * @see #setBreakBefore
     */
    public BreakType getBreakBefore()
    {
        return (BreakType) getPropertyValue("BREAK_BEFORE");
    }

    /**
     * Sets the BreakBefore property. This property holds a BreakType object that defines a break which should
     * be shown before the paragraph.
     *
     * @see #getBreakBefore
     */
    public void setBreakBefore(BreakType value)
    {
        mProperties.put("BREAK_BEFORE", value);
    }

    /**
     * Returns true, if the BREAK_BEFORE property is set.
     *
     * @see #getBreakBefore
     */
    public boolean isBreakBeforeSet()
    {
        return getPropertyValue("BREAK_BEFORE") != null;
    }

    /**
     * Gets the UnderlineThroughTabs property. If this property is true, tabs are not ignored for underlining
     * and strokeout.
     *
     * @see #setUnderlineThroughTabs
     */
    public Boolean getUnderlineThroughTabs()
    {
        return (Boolean) getPropertyValue("UNDERLINE_THROUGH_TABS");
    }

    /**
     * Sets the UnderlineThroughTabs property. If this property is true, tabs are not ignored for underlining
     * and strokeout.
     *
     * @see #getUnderlineThroughTabs
     */
    public void setUnderlineThroughTabs(Boolean value)
    {
        mProperties.put("UNDERLINE_THROUGH_TABS", value);
    }

    /**
     * Returns true, if the UNDERLINE_THROUGH_TABS property is set.
     *
     * @see #getUnderlineThroughTabs
     */
    public boolean isUnderlineThroughTabsSet()
    {
        return getPropertyValue("UNDERLINE_THROUGH_TABS") != null;
    }

    /**
     * Gets the BulletGraphicsData property. This property holds the graphics bullet data.
     *
     * @see #setBulletGraphicsData
     */
    public GraphicsBulletData getBulletGraphicsData()
    {
        return (GraphicsBulletData) getPropertyValue("BULLET_GRAPHICS_DATA");
    }

    /**
     * Sets the BulletGraphicsData property. This property holds the graphics bullet data.
     *
     * @see #getBulletGraphicsData
     */
    public void setBulletGraphicsData(GraphicsBulletData value)
    {
        mProperties.put("BULLET_GRAPHICS_DATA", value);
    }

    /**
     * Returns true, if the BULLET_GRAPHICS_DATA property is set.
     *
     * @see #getBulletGraphicsData
     */
    public boolean isBulletGraphicsDataSet()
    {
        return getPropertyValue("BULLET_GRAPHICS_DATA") != null;
    }

    /**
     * Gets the BulletDefaults property. This property contains a map of character properties which are used
     * to let a bullet number depend on the first word of the paragraph.
     *
     * @see #setBulletDefaults
     */
    public HashMap getBulletDefaults()
    {
        // Returns the stored map itself, so changes to it alter this property without any setter
        // call. toHashMap shares the same map.
        return (HashMap) getPropertyValue("BULLET_DEFAULTS");
    }

    /**
     * Sets the BulletDefaults property. This property contains a map of character properties which are used
     * to let a bullet number depend on the first word of the paragraph.
     *
     * @see #getBulletDefaults
     */
    public void setBulletDefaults(HashMap value)
    {
        mProperties.put("BULLET_DEFAULTS", value);
    }

    /**
     * Returns true, if the BULLET_DEFAULTS property is set.
     *
     * @see #getBulletDefaults
     */
    public boolean isBulletDefaultsSet()
    {
        return getPropertyValue("BULLET_DEFAULTS") != null;
    }

    /**
     * Gets the Orphans property. This property gives the minimum number of lines of a paragraph which must be shown
     * on the current page if a text continues on the next page.
     *
     * @see #setOrphans
     */
    public Integer getOrphans()
    {
        // This is a line count, not a length, so it is not in TWIPS_PROPERTIES. There is no
        // default, so an unset value gives null.
        return (Integer) getPropertyValue("ORPHANS");
    }

    /**
     * Sets the Orphans property. This property gives the minimum number of lines of a paragraph which must be shown
     * on the current page if a text continues on the next page.
     *
     * @see #getOrphans
     */
    public void setOrphans(Integer value)
    {
        mProperties.put("ORPHANS", value);
    }

    /**
     * Returns true, if the ORPHANS property is set.
     *
     * @see #getOrphans
     */
    public boolean isOrphansSet()
    {
        return getPropertyValue("ORPHANS") != null;
    }

    /**
     * Gets the Widows property. This property gives the minimum number of lines of a paragraph which must be shown
     * on the next page if a text continues on that page.
     *
     * @see #setWidows
     */
    public Integer getWidows()
    {
        return (Integer) getPropertyValue("WIDOWS");
    }

    /**
     * Sets the Widows property. This property gives the minimum number of lines of a paragraph which must be shown
     * on the next page if a text continues on that page.
     *
     * @see #getWidows
     */
    public void setWidows(Integer value)
    {
        mProperties.put("WIDOWS", value);
    }

    /**
     * Returns true, if the WIDOWS property is set.
     *
     * @see #getWidows
     */
    public boolean isWidowsSet()
    {
        return getPropertyValue("WIDOWS") != null;
    }

    /**
     * Gets the MinimumSpace property. This property holds a minimum space value. Measured in twips.
     *
     * @see #setMinimumSpace
     */
    public Integer getMinimumSpace()
    {
        // Measured in twips like the indents, but unlike them it has no entry in DEFAULTS.
        // getDefaultValue("MINIMUM_SPACE") returns null rather than zero.
        return (Integer) getPropertyValue("MINIMUM_SPACE");
    }

    /**
     * Sets the MinimumSpace property. This property holds a minimum space value. Measured in twips.
     *
     * @see #getMinimumSpace
     */
    public void setMinimumSpace(Integer value)
    {
        mProperties.put("MINIMUM_SPACE", value);
    }

    /**
     * Returns true, if the MINIMUM_SPACE property is set.
     *
     * @see #getMinimumSpace
     */
    public boolean isMinimumSpaceSet()
    {
        return getPropertyValue("MINIMUM_SPACE") != null;
    }

    /**
     * Gets the PrevWidows property.
     *
     * @see #setPrevWidows
     */
    public Integer getPrevWidows()
    {
        // Unlike WIDOWS and ORPHANS, this count has a default of zero in DEFAULTS. That default is
        // still returned only by getDefaultValue, never by this getter.
        return (Integer) getPropertyValue("PREV_WIDOWS");
    }

    /**
     * Sets the PrevWidows property.
     *
     * @see #getPrevWidows
     */
    public void setPrevWidows(Integer value)
    {
        mProperties.put("PREV_WIDOWS", value);
    }

    /**
     * Returns true, if the PREV_WIDOWS property is set.
     *
     * @see #getPrevWidows
     */
    public boolean isPrevWidowsSet()
    {
        return getPropertyValue("PREV_WIDOWS") != null;
    }

    /**
     * Gets the FirstLevelBulletDot property. If this is on, the dot of the character of the first level bullet will
     * be used, else the full character is used.
     *
     * @see #setFirstLevelBulletDot
     */
    public Boolean getFirstLevelBulletDot()
    {
        return (Boolean) getPropertyValue("FIRST_LEVEL_BULLET_DOT");
    }

    /**
     * Sets the FirstLevelBulletDot property. If this is on, the dot of the character of the first level bullet will
     * be used, else the full character is used.
     *
     * @see #getFirstLevelBulletDot
     */
    public void setFirstLevelBulletDot(Boolean value)
    {
        mProperties.put("FIRST_LEVEL_BULLET_DOT", value);
    }

    /**
     * Returns true, if the FIRST_LEVEL_BULLET_DOT property is set.
     *
     * @see #getFirstLevelBulletDot
     */
    public boolean isFirstLevelBulletDotSet()
    {
        return getPropertyValue("FIRST_LEVEL_BULLET_DOT") != null;
    }

    /**
     * Gets the DefaultFont property. This is the font that is used for typesetting.
     *
     * @see #setDefaultFont
     */
    public FontData getDefaultFont()
    {
        // DEFAULT_FONT has no entry in DEFAULTS, so null here means no font has been set and
        // getDefaultValue offers no fallback either.
        return (FontData) getPropertyValue("DEFAULT_FONT");
    }

    /**
     * Sets the DefaultFont property. This is the font that is used for typesetting.
     *
     * @see #getDefaultFont
     */
    public void setDefaultFont(FontData value)
    {
        mProperties.put("DEFAULT_FONT", value);
    }

    /**
     * Returns true, if the DEFAULT_FONT property is set.
     *
     * @see #getDefaultFont
     */
    public boolean isDefaultFontSet()
    {
        return getPropertyValue("DEFAULT_FONT") != null;
    }

    /**
     * Gets the Default color. This is the text color that is used for typesetting.
     *
     * @see #setDefaultColor
     */
    public Color getDefaultColor()
    {
        return (Color) getPropertyValue("DEFAULT_COLOR");
    }

    /**
     * Sets the Default color. This is the text color that is used for typesetting.
     *
     * @see #getDefaultColor
     */
    public void setDefaultColor(Color value)
    {
        mProperties.put("DEFAULT_COLOR", value);
    }

    /**
     * Returns true, if the DEFAULT_COLOR property is set.
     *
     * @see #getDefaultColor
     */
    public boolean isDefaultColorSet()
    {
        return getPropertyValue("DEFAULT_COLOR") != null;
    }

    /**
     * Gets the Background color. This is the color that is used for the background of the paragraph.
     *
     * @see #setBackgroundColor
     */
    public Color getBackgroundColor()
    {
        return (Color) getPropertyValue("BACKGROUND_COLOR");
    }

    /**
     * Sets the Background color. This is the color that is used for the background of the paragraph.
     *
     * @see #getBackgroundColor
     */
    public void setBackgroundColor(Color value)
    {
        mProperties.put("BACKGROUND_COLOR", value);
    }

    /**
     * Returns true, if the BACKGROUND_COLOR property is set.
     *
     * @see #getBackgroundColor
     */
    public boolean isBackgroundColorSet()
    {
        return getPropertyValue("BACKGROUND_COLOR") != null;
    }

    /**
     * Gets the SpaceBeforeResolution property. Whether to combine space from the previous paragraph or take maximum value.
     *
     * @see #setSpaceBeforeResolution
     */
    public SpaceResolution getSpaceBeforeResolution()
    {
        return (SpaceResolution) getPropertyValue("SPACE_BEFORE_RESOLUTION");
    }

    /**
     * Sets the SpaceBeforeResolution property. Whether to combine space from the previous paragraph or take maximum value.
     *
     * @see #getSpaceBeforeResolution
     */
    public void setSpaceBeforeResolution(SpaceResolution value)
    {
        mProperties.put("SPACE_BEFORE_RESOLUTION", value);
    }

    /**
     * Returns true, if the SPACE_BEFORE_RESOLUTION property is set.
     *
     * @see #getSpaceBeforeResolution
     */
    public boolean isSpaceBeforeResolutionSet()
    {
        return getPropertyValue("SPACE_BEFORE_RESOLUTION") != null;
    }
    
    /**
     * Gets the SpaceAfterResolution property. Whether to combine space from the next paragraph or take maximum value.
     *
     * @see #setSpaceAfterResolution
     */
    public SpaceResolution getSpaceAfterResolution()
    {
        return (SpaceResolution) getPropertyValue("SPACE_AFTER_RESOLUTION");
    }

    /**
     * Sets the SpaceAfterResolution property. Whether to combine space from the next paragraph or take maximum value.
     *
     * @see #getSpaceAfterResolution
     */
    public void setSpaceAfterResolution(SpaceResolution value)
    {
        mProperties.put("SPACE_AFTER_RESOLUTION", value);
    }

    /**
     * Returns true, if the SPACE_AFTER_RESOLUTION property is set.
     *
     * @see #getSpaceAfterResolution
     */
    public boolean isSpaceAfterResolutionSet()
    {
        return getPropertyValue("SPACE_AFTER_RESOLUTION") != null;
    }

    /**
     * Returns if compatibitiy mode for Masterword compatibility is active. If this value is true,
     * the first line is indent by max(0, leftIndent + firstIndent).
     *
     * @see #setFirstIndentCompatibility
     */
    public Boolean getFirstIndentCompatibility()
    {
        // With the flag on, the documented rule clamps at zero: a left indent of 720 and a first
        // indent of -1080 give max(0, -360) = 0, where the plain sum would be -360. This method
        // only returns the flag and does not perform that computation.
        return (Boolean) getPropertyValue("FIRST_INDENT_COMPATIBILITY");
    }

    /**
     * Sets if compatibitiy mode for Masterword compatibility is active. If this value is true,
     * the first line is indent by max(0, leftIndent + firstIndent).
     *
     * @see #getFirstIndentCompatibility
     */
    public void setFirstIndentCompatibility(Boolean value)
    {
        mProperties.put("FIRST_INDENT_COMPATIBILITY", value);
    }

    /**
     * Returns true, if the FIRST_INDENT_COMPATIBILITY property is set.
     *
     * @see #getFirstIndentCompatibility
     */
    public boolean isFirstIndentCompatibilitySet()
    {
        return getPropertyValue("FIRST_INDENT_COMPATIBILITY") != null;
    }

    
    /**
     * Returns the value of the {@code REDUCE_MULTIPLE_BLANKS} property.
     *
     * @return the value of the {@code REDUCE_MULTIPLE_BLANKS} property
     * 
     * @see #setReduceMultipleBlanks
     */
    public Boolean getReduceMultipleBlanks()
    {
        return (Boolean) getPropertyValue("REDUCE_MULTIPLE_BLANKS");
    }

    /**
     * Sets the {@code REDUCE_MULTIPLE_BLANKS} property of the paragraph.
     *
     * @param value the new value for the property
     * @see #getReduceMultipleBlanks
     */
    public void setReduceMultipleBlanks(Boolean value)
    {
        mProperties.put("REDUCE_MULTIPLE_BLANKS", value);
    }

    /**
     * Returns true, if the REDUCE_MULTIPLE_BLANKS property is set.
     *
     * @return true, if the REDUCE_MULTIPLE_BLANKS property is set.
     * @see #getReduceMultipleBlanks
     */
    public boolean isReduceMultipleBlanksSet()
    {
        return getPropertyValue("REDUCE_MULTIPLE_BLANKS") != null;
    }

    
    /**
     * Returns the value of the {@code NEXT_CASE_CORRECTION} property.
     *
     * @return the value of the {@code NEXT_CASE_CORRECTION} property
     * 
     * @see #setNextCaseCorrection
     */
    public CaseCorrectionType getNextCaseCorrection()
    {
        return (CaseCorrectionType) getPropertyValue("NEXT_CASE_CORRECTION");
    }

    /**
     * Sets the {@code NEXT_CASE_CORRECTION} property of the paragraph.
     *
     * @param value the new value for the property
     * @see #getNextCaseCorrection
     */
    public void setNextCaseCorrection(CaseCorrectionType value)
    {
        mProperties.put("NEXT_CASE_CORRECTION", value);
    }

    /**
     * Returns true, if the NEXT_CASE_CORRECTION property is set.
     *
     * @return true, if the NEXT_CASE_CORRECTION property is set.
     * @see #getNextCaseCorrection
     */
    public boolean isNextCaseCorrectionSet()
    {
        return getPropertyValue("NEXT_CASE_CORRECTION") != null;
    }

    /**
     * Returns the value of the {@code SPACE_AFTER_FROM_BLANK_LINE} property.
     *
     * @return the value of the {@code SPACE_AFTER_FROM_BLANK_LINE} property
     * 
     * @see #setSpaceAfterFromBlankLine
     */
    public Boolean getSpaceAfterFromBlankLine()
    {
        return (Boolean) getPropertyValue("SPACE_AFTER_FROM_BLANK_LINE");
    }

    /**
     * Sets the {@code SPACE_AFTER_FROM_BLANK_LINE} property of the paragraph.
     *
     * @param value the new value for the property
     * @see #getSpaceAfterFromBlankLine
     */
    public void setSpaceAfterFromBlankLine(Boolean value)
    {
        mProperties.put("SPACE_AFTER_FROM_BLANK_LINE", value);
    }

    /**
     * Returns true, if the SPACE_AFTER_FROM_BLANK_LINE property is set.
     *
     * @return true, if the SPACE_AFTER_FROM_BLANK_LINE property is set.
     * @see #getSpaceAfterFromBlankLine
     */
    public boolean isSpaceAfterFromBlankLineSet()
    {
        return getPropertyValue("SPACE_AFTER_FROM_BLANK_LINE") != null;
    }

    /**
     * Returns the value of the {@code TEXT_THROUGH_EMPTY_TABS} property.
     *
     * @return the value of the {@code TEXT_THROUGH_EMPTY_TABS} property
     * 
     * @see #setTextThroughEmptyTabs
     */
    public Boolean getTextThroughEmptyTabs()
    {
        return (Boolean) getPropertyValue("TEXT_THROUGH_EMPTY_TABS");
    }

    /**
     * Sets the {@code TEXT_THROUGH_EMPTY_TABS} property of the paragraph.
     *
     * @param value the new value for the property
     * @see #getTextThroughEmptyTabs
     */
    public void setTextThroughEmptyTabs(Boolean value)
    {
        mProperties.put("TEXT_THROUGH_EMPTY_TABS", value);
    }

    /**
     * Returns true, if the TEXT_THROUGH_EMPTY_TABS property is set.
     *
     * @return true, if the TEXT_THROUGH_EMPTY_TABS property is set.
     * @see #getTextThroughEmptyTabs
     */
    public boolean isTextThroughEmptyTabsSet()
    {
        return getPropertyValue("TEXT_THROUGH_EMPTY_TABS") != null;
    }
    
    /**
     * Returns the value of the {@code LINE_SPACING} property.
     *
     * @return the value of the {@code LINE_SPACING} property
     * 
     * @see #setLineSpacing
     */
    public LineSpacing getLineSpacing()
    {
        return (LineSpacing) getPropertyValue("LINE_SPACING");
    }

    /**
     * Sets the {@code LINE_SPACING} property of the paragraph.
     *
     * @param value the new value for the property
     * @see #getLineSpacing
     */
    public void setLineSpacing(LineSpacing value)
    {
        mProperties.put("LINE_SPACING", value);
    }

    /**
     * Returns true, if the LINE_SPACING property is set.
     *
     * @return true, if the LINE_SPACING property is set.
     * @see #getLineSpacing
     */
    public boolean isLineSpacingSet()
    {
        return getPropertyValue("LINE_SPACING") != null;
    }    

    /**
     * Returns the value of the {@code HYPHENATION} property.
     *
     * @return the value of the {@code HYPHENATION} property
     * 
     * @see #setHyphenation
     */
    public OnOffType getHyphenation()
    {
        return (OnOffType) getPropertyValue("HYPHENATION");
    }

    /**
     * Sets the {@code HYPHENATION} property of the paragraph.
     *
     * @param value the new value for the property
     * @see #getHyphenation
     */
    public void setHyphenation(OnOffType value)
    {
        mProperties.put("HYPHENATION", value);
    }

    /**
     * Returns true, if the HYPHENATION property is set.
     *
     * @return true, if the HYPHENATION property is set.
     * @see #getHyphenation
     */
    public boolean isHyphenationSet()
    {
        return getPropertyValue("HYPHENATION") != null;
    }    

    /**
     * Returns the value of the {@code SPELLCHECK} property.
     *
     * @return the value of the {@code SPELLCHECK} property
     * 
     * @see #setSpellcheck
     */
    public OnOffType getSpellcheck()
    {
        return (OnOffType) getPropertyValue("SPELLCHECK");
    }

    /**
     * Sets the {@code SPELLCHECK} property of the paragraph.
     *
     * @param value the new value for the property
     * @see #getSpellcheck
     */
    public void setSpellcheck(OnOffType value)
    {
        mProperties.put("SPELLCHECK", value);
    }

    /**
     * Returns true, if the SPELLCHECK property is set.
     *
     * @return true, if the SPELLCHECK property is set.
     * @see #getSpellcheck
     */
    public boolean isSpellcheckSet()
    {
        return getPropertyValue("SPELLCHECK") != null;
    }    

    /**
     * Gets the Role property. This property holds the role of the paragraph.
     *
     * @see #setRole
     */
    public ElementRoleType getRole()
    {
        return (ElementRoleType) getPropertyValue("ROLE");
    }

    /**
     * Sets the Role property. This property holds the role of the paragraph.
     *
     * @see #getRole
     */
    public void setRole(ElementRoleType value)
    {
        mProperties.put("ROLE", value);
    }

    /**
     * Returns true, if the ROLE property is set.
     *
     * @see #getRole
     */
    public boolean isRoleSet()
    {
        return getPropertyValue("ROLE") != null;
    }    
    
    /**
     * Returns the ID attribute of the element.
     *
     * @return the ID attribute of the element
     * 
     * @see #setId
     */
    public String getId()
    {
        return (String) getPropertyValue("ID");
    }

    /**
     * Sets the ID attribute of the element.
     *
     * @param value the new id
     * @see #getId
     */
    public void setId(String value)
    {
    	mProperties.put("ID", value);
    }

    /**
     * Returns true, if the ID property is set.
     *
     * @return true, if the ID property is set.
     * @see #getId
     */
    public boolean isIdSet()
    {
        return getPropertyValue("ID") != null;
    }    
    
    
    /**
     * Returns the REMOVE_BLANKS_INFRONT_PUNCTUATION property which tells if blanks should be removed in front of punctuation chars.
     *
     * @return the value of the REMOVE_BLANKS_INFRONT_PUNCTUATION property.
     * 
     * @see #setRemoveBlanksInfrontPunctuation
     */
    public Boolean getRemoveBlanksInfrontPunctuation()
    {
        return (Boolean) getPropertyValue("REMOVE_BLANKS_INFRONT_PUNCTUATION");
    }

    /**
     * Sets the REMOVE_BLANKS_INFRONT_PUNCTUATION property of the paragraph.
     *
     * @param value the new value for the property
     * @see #getRemoveBlanksInfrontPunctuation
     */
    public void setRemoveBlanksInfrontPunctuation(Boolean value)
    {
        mProperties.put("REMOVE_BLANKS_INFRONT_PUNCTUATION", value);
    }

    /**
     * Returns true, if the REMOVE_BLANKS_INFRONT_PUNCTUATION property is set.
     *
     * @return true, if the REMOVE_BLANKS_INFRONT_PUNCTUATION property is set.
     * @see #getRemoveBlanksInfrontPunctuation
     */
    public boolean isRemoveBlanksInfrontPunctuationSet()
    {
        return getPropertyValue("REMOVE_BLANKS_INFRONT_PUNCTUATION") != null;
    }
    
    /**
     * Returns the FRAME_BOTTOM property.
     *
     * @return the value of the FRAME_BOTTOM property.
     * 
     * @see #setFrameBottom
     */
    public Border getFrameBottom()
    {
        return (Border) getPropertyValue("FRAME_BOTTOM");
    }

    /**
     * Sets the FRAME_BOTTOM property of the paragraph.
     *
     * @param value the new value for the property
     * @see #getFrameBottom
     */
    public void setFrameBottom(Border value)
    {
        mProperties.put("FRAME_BOTTOM", value);
    }

    /**
     * Returns true, if the FRAME_BOTTOM property is set.
     *
     * @return true, if the FRAME_BOTTOM property is set.
     * @see #getFrameBottom
     */
    public boolean isFrameBottomSet()
    {
        return getPropertyValue("FRAME_BOTTOM") != null;
    }    
    
    /**
     * Returns the FRAME_TOP property.
     *
     * @return the value of the FRAME_TOP property.
     * 
     * @see #setFrameTop
     */
    public Border getFrameTop()
    {
        return (Border) getPropertyValue("FRAME_TOP");
    }

    /**
     * Sets the FRAME_TOP property of the paragraph.
     *
     * @param value the new value for the property
     * @see #getFrameTop
     */
    public void setFrameTop(Border value)
    {
        mProperties.put("FRAME_TOP", value);
    }

    /**
     * Returns true, if the FRAME_TOP property is set.
     *
     * @return true, if the FRAME_TOP property is set.
     * @see #getFrameTop
     */
    public boolean isFrameTopSet()
    {
        return getPropertyValue("FRAME_TOP") != null;
    }    

    /**
     * Returns the FRAME_LEFT property.
     *
     * @return the value of the FRAME_LEFT property.
     * 
     * @see #setFrameLeft
     */
    public Border getFrameLeft()
    {
        return (Border) getPropertyValue("FRAME_LEFT");
    }

    /**
     * Sets the FRAME_LEFT property of the paragraph.
     *
     * @param value the new value for the property
     * @see #getFrameLeft
     */
    public void setFrameLeft(Border value)
    {
        mProperties.put("FRAME_LEFT", value);
    }

    /**
     * Returns true, if the FRAME_LEFT property is set.
     *
     * @return true, if the FRAME_LEFT property is set.
     * @see #getFrameLeft
     */
    public boolean isFrameLeftSet()
    {
        return getPropertyValue("FRAME_LEFT") != null;
    }    
    
    /**
     * Returns the FRAME_RIGHT property.
     *
     * @return the value of the FRAME_RIGHT property.
     * 
     * @see #setFrameRight
     */
    public Border getFrameRight()
    {
        return (Border) getPropertyValue("FRAME_RIGHT");
    }

    /**
     * Sets the FRAME_RIGHT property of the paragraph.
     *
     * @param value the new value for the property
     * @see #getFrameRight
     */
    public void setFrameRight(Border value)
    {
        mProperties.put("FRAME_RIGHT", value);
    }

    /**
     * Returns true, if the FRAME_RIGHT property is set.
     *
     * @return true, if the FRAME_RIGHT property is set.
     * @see #getFrameRight
     */
    public boolean isFrameRightSet()
    {
        return getPropertyValue("FRAME_RIGHT") != null;
    }    

    /**
     * Gets the BULLET_COLOR property.
     *
     * @see #setBulletColor
     */
    public Color getBulletColor()
    {
        return (Color) getPropertyValue("BULLET_COLOR");
    }

    /**
     * Sets the BULLET_COLOR property.
     *
     * @see #getBulletColor
     */
    public void setBulletColor(Color value)
    {
        mProperties.put("BULLET_COLOR", value);
    }

    /**
     * Returns true, if the BULLET_COLOR property is set.
     *
     * @return true, if the BULLET_COLOR property is set.
     * @see #getBulletColor
     */
    public boolean isBulletColorSet()
    {
        return getPropertyValue("BULLET_COLOR") != null;
    }
    
    /**
     * Returns the BULLET_BG_COLOR property.
     *
     * @return the value of the BULLET_BG_COLOR property.
     * 
     * @see #setBulletBgColor
     */
    public Color getBulletBgColor()
    {
        return (Color) getPropertyValue("BULLET_BG_COLOR");
    }

    /**
     * Sets the BULLET_BG_COLOR property.
     *
     * @param value the new value for the property
     * @see #getBulletBgColor
     */
    public void setBulletBgColor(Color value)
    {
        mProperties.put("BULLET_BG_COLOR", value);
    }

    /**
     * Returns true, if the BULLET_BG_COLOR property is set.
     *
     * @return true, if the BULLET_BG_COLOR property is set.
     * @see #getBulletBgColor
     */
    public boolean isBulletBgColorSet()
    {
        return getPropertyValue("BULLET_BG_COLOR") != null;
    }    
    

    /**
     * Gets the FrameBackgroundColor property. This is the color that is used for the background of the paragraph.
     *
     * @return the FRAME_BACKGROUND_COLOR property value
     * 
     * @see #setFrameBackgroundColor
     */
    public Color getFrameBackgroundColor()
    {
        return (Color) getPropertyValue("FRAME_BACKGROUND_COLOR");
    }

    /**
     * Sets the FrameBackgroundColor property. This is the color that is used for the background of the paragraph.
     *
     * @param value the new value
     * @see #getFrameBackgroundColor
     */
    public void setFrameBackgroundColor(Color value)
    {
        mProperties.put("FRAME_BACKGROUND_COLOR", value);
    }

    /**
     * Returns true, if the FRAME_BACKGROUND_COLOR property is set.
     *
     * @return true, if the FRAME_BACKGROUND_COLOR property is set
     * 
     * @see #getFrameBackgroundColor
     */
    public boolean isFrameBackgroundColorSet()
    {
        return getPropertyValue("FRAME_BACKGROUND_COLOR") != null;
    }
    
    /**
     * Returns the LINK_STYLE property.
     *
     * @return the value of the LINK_STYLE property.
     * 
     * @see #setLink
     */
    public LinkStyle getLink()
    {
        // The key is LINK_STYLE, which does not follow from the method name. Generic lookups
        // through getPropertyValue, isPropertySet or convertPropertyValue must use "LINK_STYLE".
        return (LinkStyle) getPropertyValue("LINK_STYLE");
    }

    /**
     * Sets the LINK_STYLE property of the paragraph.
     *
     * @param value the new value for the property
     * @see #getLink
     */
    public void setLink(LinkStyle value)
    {
        mProperties.put("LINK_STYLE", value);
    }

    /**
     * Returns true, if the LINK_STYLE property is set.
     *
     * @return true, if the LINK_STYLE property is set.
     * @see #getLink
     */
    public boolean isLinkSet()
    {
        return getPropertyValue("LINK_STYLE") != null;
    }    
    
    /**
     * Returns the value of the {@link ParagraphProperties#FRAME_THROUGH_SPACING FRAME_THROUGH_SPACING} property.
     *
     * @return the value of the property or null if the property is not set.
     * 
     * @see #setFrameThroughSpacing
     */
    public Boolean getFrameThroughSpacing()
    {
        // Returns null when unset, even though DEFAULTS holds TRUE for this key. To get the
        // effective value, a caller must combine this result with
        // getDefaultValue("FRAME_THROUGH_SPACING").
        return (Boolean) getPropertyValue("FRAME_THROUGH_SPACING");
    }

    /**
     * Sets the {@link ParagraphProperties#FRAME_THROUGH_SPACING FRAME_THROUGH_SPACING} property.
     *
     * @param value the new value for the property
     * @see #getFrameThroughSpacing
     */
    public void setFrameThroughSpacing(Boolean value)
    {
        mProperties.put("FRAME_THROUGH_SPACING", value);
    }

    /**
     * Returns true, if the {@link ParagraphProperties#FRAME_THROUGH_SPACING FRAME_THROUGH_SPACING} property is set.
     *
     * @return true, if the property is set.
     * @see #getFrameThroughSpacing
     */
    public boolean isFrameThroughSpacingSet()
    {
        return getPropertyValue("FRAME_THROUGH_SPACING") != null;
    }

    /**
     * Returns a copy of the internal properties map.
     *
     * @return a copy of the internal properties map
     */
    public HashMap toHashMap()
    {
        // HashMap.clone is shallow, so keys and values are shared with this map. Changing a
        // mutable value, such as the BULLET_DEFAULTS map, through the copy also changes it here.
        // Adding or removing entries in the copy does not affect this instance.
        return (HashMap) mProperties.clone();
    }

    /**
     * Returns the number of properties.
     *
     * @return the number of properties
     */
    public Integer size()
    {
        // The int size is autoboxed. Compare results with equals or intValue, not ==, because only
        // values from -128 to 127 are guaranteed to be cached.
        return mProperties.size();
    }

    /**
     * Returns the property type for a property.
     *
     * @param property the name of the property
     * @return the property class
     */
    public static Class getPropertyClass(String property)
    {
        // Returns null for names without an entry. convertPropertyValue turns that null into
        // PropertyClassNotRegisteredException.
        return (Class) PROPERTY_CLASSES.get(property);
    }

    /**
     * Returns true if the property holds a dimension value measured in twips.
     *
     * @param property the name of the property
     * @return true if the property holds a dimension value measured in twips.
     */
    public static boolean isTwipsProperty(String property)
    {
        // Counts such as ORPHANS and WIDOWS, and all non-Integer properties, return false here.
        // Only the seven names in TWIPS_PROPERTIES are measured in twips.
        return TWIPS_PROPERTIES.contains(property);
    }

    /**
     * Ensures that the used PropertyValueFactory instances are registered correctly.
     */
    static void verifyPropertyConversion() throws Exception
    {
        // The checks run in order and throw at the first listed class that has no registered
        // factory, naming that class in the message. Classes after it are not checked in that run.
        // Each check is independent, so the order only decides which missing class is reported
        // first.
        if (PropertyValueFactory.getPropertyValueFactory(BulletType.class) == null) {
            throw new Exception("No factory registered for property type " + BulletType.class.getName());
        }
        if (PropertyValueFactory.getPropertyValueFactory(Character.class) == null) {
            throw new Exception("No factory registered for property type " + Character.class.getName());
        }
        if (PropertyValueFactory.getPropertyValueFactory(String.class) == null) {
            throw new Exception("No factory registered for property type " + String.class.getName());
        }
        if (PropertyValueFactory.getPropertyValueFactory(Integer.class) == null) {
            throw new Exception("No factory registered for property type " + Integer.class.getName());
        }
        if (PropertyValueFactory.getPropertyValueFactory(Boolean.class) == null) {
            throw new Exception("No factory registered for property type " + Boolean.class.getName());
        }
        if (PropertyValueFactory.getPropertyValueFactory(Locale.class) == null) {
            throw new Exception("No factory registered for property type " + Locale.class.getName());
        }
        if (PropertyValueFactory.getPropertyValueFactory(CommandBox.class) == null) {
            throw new Exception("No factory registered for property type " + CommandBox.class.getName());
        }
        if (PropertyValueFactory.getPropertyValueFactory(BreakType.class) == null) {
            throw new Exception("No factory registered for property type " + BreakType.class.getName());
        }
        if (PropertyValueFactory.getPropertyValueFactory(GraphicsBulletData.class) == null) {
            throw new Exception("No factory registered for property type " + GraphicsBulletData.class.getName());
        }
        if (PropertyValueFactory.getPropertyValueFactory(HashMap.class) == null) {
            throw new Exception("No factory registered for property type " + HashMap.class.getName());
        }
        if (PropertyValueFactory.getPropertyValueFactory(Color.class) == null) {
            throw new Exception("No factory registered for property type " + Color.class.getName());
        }
        if (PropertyValueFactory.getPropertyValueFactory(SpaceResolution.class) == null) {
            throw new Exception("No factory registered for property type " + SpaceResolution.class.getName());
        }
        if (PropertyValueFactory.getPropertyValueFactory(CaseCorrectionType.class) == null) {
            throw new Exception("No factory registered for property type " + CaseCorrectionType.class.getName());
        }
    	if (PropertyValueFactory.getPropertyValueFactory(LineSpacing.class) == null) {
            throw new Exception("No factory registered for property type " + LineSpacing.class.getName());
        }
    	if (PropertyValueFactory.getPropertyValueFactory(OnOffType.class) == null) {
            throw new Exception("No factory registered for property type " + OnOffType.class.getName());
        }
    	if (PropertyValueFactory.getPropertyValueFactory(ElementRoleType.class) == null) {
            throw new Exception("No factory registered for property type " + ElementRoleType.class.getName());
        }
    	if (PropertyValueFactory.getPropertyValueFactory(Border.class) == null) {
            throw new Exception("No factory registered for property type " + Border.class.getName());
        }
    	if (PropertyValueFactory.getPropertyValueFactory(LinkStyle.class) == null) {
            throw new Exception("No factory registered for property type " + LinkStyle.class.getName());
        }
    }
    
    /**
     * Converts the given property value to the correct class.
     * @param property the property name
     * @param value the property value
     * @param compatibilityConverter the compatibility converter
     * @return the converted property value
     * 
     * @throws IPropertyValueFactory.PropertyConversionException if the conversion fails
     * @throws IPropertyValueFactory.PropertyClassNotRegisteredException the property class has not been registered
     */
    public static Object convertPropertyValue(String property, Object value, ICompatibilityConverter compatibilityConverter)
            throws IPropertyValueFactory.PropertyConversionException, IPropertyValueFactory.PropertyClassNotRegisteredException
    {
        // The class comes from PROPERTY_CLASSES only. A name without an entry there cannot be
        // converted, even if it has a typed setter or a default.
        Class propertyClass = getPropertyClass(property);
        if (propertyClass == null) {
            // Unknown names fail here, before any factory is consulted, and the exception carries
            // the property name.
            throw new IPropertyValueFactory.PropertyClassNotRegisteredException(property);
        }
        // The factory receives both the class and the property name; the compatibility converter
        // is passed on unchanged.
        return PropertyValueFactory.convertPropertyValue(propertyClass, property, value, compatibilityConverter);
    }    

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Using getClass instead of instanceof means a subclass instance never equals a
		// ParagraphPropertiesMap, even with the same entries. This keeps equals symmetric.
		if (getClass() != obj.getClass())
			return false;
		ParagraphPropertiesMap other = (ParagraphPropertiesMap) obj;
		// Two instances that both lack a map count as equal.
		if (mProperties == null) {
			if (other.mProperties != null)
				return false;
		} else if (!mProperties.equals(other.mProperties))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Consistent with equals, since HashMap.hashCode is the sum of its entry hashes. The code
		// changes whenever a property is added or replaced, so an instance must not be modified
		// while it is a key in a hash collection.
		return mProperties.hashCode();
	}

	@Override
	public String toString() {
		// An instance without a map prints as "[]". Otherwise the output is the map's own format,
		// for example {INDENT_LEFT=720}.
		return mProperties == null ? "[]" : mProperties.toString();
	}

	/**
	 * merges the properties provided as parameter to this instance. 
	 * @param properties the properties to merge into this instance
	 */
    public void merge(ParagraphPropertiesMap properties) {
    	// putAll copies every entry of the argument, so its values win on duplicate keys. That
    	// includes entries mapped to null, which overwrite a non-null value here. Keys present
    	// only in this instance are kept. Values are shared, not copied, and the argument's map is
    	// left unchanged. A null argument throws NullPointerException.
    	mProperties.putAll(properties.mProperties);    	
    }
}
