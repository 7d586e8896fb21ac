package de.dorrevia.mtext.editor.model;
import de.dorrevia.mtext.editor.device.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class Paragraph extends AbstractSectionContent implements Element, DocumentSectionElement, ParagraphProperties, ResolvedParagraphProperties, HasBindProperties {

    /**
     * Dedicated HashMap.get(...) return object for paragraph properties that are explicitly set to null.
     */
    final static Object EXPLICIT_NULL = new Object();

    /**
     * Hashmap containing all paragraph properties.
     */
    private HashMap<String, Object> mProperties = null;

    /**
     * Hashmap containing all properties that are set from the model and must not be overwritten.
     */
    private HashMap mPropertiesSetFromModel = null;

    private ParagraphStyle mStyle = null;

    /**
     * A sorted set (ordered by spelling error start offset) of the spelling errors in this paragraph; <CODE>null</CODE>
     * if there is no spelling error in this paragraph
     */
    private SortedSet<SpellingError> mSpellingErrors;

    /**
     * Set property value.
     *
     * @param name  property name
     * @param value the value to set; must be of the specified type for the property as enumerated by
     *              {@link ParagraphProperties};
     *              giving a value equal to the current style property value removes the property value from this paragraph;
     *              <code>null</code> removes the property value from this paragraph
     * @throws IllegalArgumentException thrown if the name does not correspond to a property
     * @throws ClassCastException       thrown if the wrong value type has been specified.
     * @see ParagraphPropertiesMap
     */
    public void setPropertyValue(String name, Object value) {
        initProperties();
        // null and EXPLICIT_NULL skip the name and type checks and the default and style
        // comparison.
        if ((value != null) && (value != EXPLICIT_NULL)) {
            // check property name/value
            Class clz = ParagraphPropertiesMap.getPropertyClass(name);
            if (clz == null) {
                throw new IllegalArgumentException("Unknown paragraph property " + name + " : " + value);
            }
            if (!clz.isInstance(value)) {
                throw new ClassCastException("Invalid property value: " + name + ", " + value + " is " + value.getClass().getName() + ", expected " + clz);
            }
            // translate default property values
            Object defaultValue = ParagraphPropertiesMap.getDefaultValue(name);
            // Some defaults depend on context. LOCALE falls back to the document locale, which
            // requires getDocument() here. Explicit paragraphs use
            // EXPLICIT_PAR_DEFAULT_ORPHANS_WIDOWS for WIDOWS and ORPHANS.
            if (defaultValue == null) {
                if ("LOCALE".equals(name)) {
                    defaultValue = getDocument().getLocale();
                }
                if (isExplicit()) {
                    if ("WIDOWS".equals(name)) {
                        defaultValue = new Integer(EXPLICIT_PAR_DEFAULT_ORPHANS_WIDOWS);
                    } else if ("ORPHANS".equals(name)) {
                        defaultValue = new Integer(EXPLICIT_PAR_DEFAULT_ORPHANS_WIDOWS);
                    }
                }
            }
            // do not set property if equal to style
            Object valueInStyle = ((mStyle == null) ? null : mStyle.getPropertyValue(name));
            // A value equal to the style's value is dropped, so the paragraph inherits from the
            // style again.
            if ((valueInStyle != null) && value.equals(valueInStyle)) {
                value = null;
            }
            // do not set property if equal to default value, except INDENT_FIRST
            else if (!"INDENT_FIRST".equals(name) && value.equals(defaultValue)) {
                Object currentValue = mProperties.get(name);
                if ((valueInStyle == null) || value.equals(valueInStyle)) {
                    if (currentValue == null || value.equals(currentValue)) {
                        value = null;
                    }
                }
            }
        }
        // EXPLICIT_NULL bypasses the box and bullet handling and is stored as is at the put below,
        // masking the style value.
        if (value != EXPLICIT_NULL) {
            if ("BOX_START".equals(name)) {
                // The box commands are stored by setBoxStart and setBoxEnd, which also reparent
                // them. The early return keeps the put and remove below from running a second
                // time. A null value detaches the previous box.
                setBoxStart((CommandBox) value); // separate treatment for BoxStart/BoxEnd
                return;
            } else if ("BOX_END".equals(name)) {
                setBoxEnd((CommandBox) value);
                return;
            } else if ("BIND_WITH_PREVIOUS".equals(name)) {
                // The section flag is only ever raised here. Setting the property to false or null
                // leaves it as it is.
                if (Boolean.TRUE.equals(value)) {
                    // set bindWithPrevious at section for faster page flow
                    ((AbstractDocumentSection) getParent()).setHasBindWithPrevious(true);
                }
            } else if ("PREV_WIDOWS".equals(name)) {
                if (value != null) {
                    // set hasPrevWidows at section for faster page flow
                    ((AbstractDocumentSection) getParent()).setHasPrevWidows(true);
                }
            } else if ("BULLET_FONT".equals(name)) {
                if (value != null) {
                    FontData newBulletFont = (FontData) value;
                    // The new bullet font is merged into the current effective bullet font rather
                    // than replacing it. This must run before the put, because getBulletFont reads
                    // the stored value.
                    FontData bulletFont = getBulletFont();
                    if (bulletFont != null) {
                        int changeStyles = 4095;
                        if (newBulletFont.getFontInformation() instanceof ExtendedFontInformation) {
                            ExtendedFontInformation efi = (ExtendedFontInformation) newBulletFont.getFontInformation();
                            // Subtraction binds tighter than &, so this is (changeStyles - 16) &
                            // (4095 - undefined attributes). With 4095 and no undefined attributes
                            // the mask is 4079 & 4095 = 4079.
                            changeStyles = changeStyles - 16 & 4095 - efi.getUndefinedAttributes();
                        }
                        value = bulletFont.getModified(newBulletFont.getFontInformation(), changeStyles);
                    }
                }
            } else if ("BULLET_GRAPHICS_DATA".equals(name)) {
                if (value != null) {
                    GraphicsBulletData newGrBullet = (GraphicsBulletData) value;
                    GraphicsBulletData grBullet = getBulletGraphicsData();
                    if (grBullet != null) {
                        // Graphics bullet data is merged into the current data in the same way,
                        // not replaced.
                        value = grBullet.modify(newGrBullet);
                    }
                }
            }
        }
        if (value == null) {
            mProperties.remove(name);
        } else {
            mProperties.put(name, value);
        }
    }

    private void resetPropertyValue(String name, boolean enforceDefault) {
        // With enforceDefault and a style value, EXPLICIT_NULL is stored to mask the style.
        // Otherwise the own value is removed and the style value shows through again.
        if (enforceDefault && (getStyleProperty(name) != null)) {
            setPropertyValue(name, EXPLICIT_NULL); // explicitly reset to default
        } else if (mProperties != null) {
            if ("BOX_START".equals(name)) {
                setBoxStart(null); // separate treatment for BoxStart/BoxEnd
                return;
            } else if ("BOX_END".equals(name)) {
                setBoxEnd(null);
                return;
            }
            mProperties.remove(name);
        }
    }

    /**
     * Returns this paragraph's <code>BulletType</code>. Returns {@link BulletType#NONE} if none has been
     * specified, otherwise the effective bullet type value is returned.
     *
     * @return the bullet type
     */
    @Override
    public BulletType getBulletType() {
        // Reads only the paragraph's own property, not the default, so an unset value yields NONE.
        BulletType result = (BulletType) getPropertyValue("BULLET_TYPE");
        if (result == null) {
            result = BulletType.NONE;
        }
        return result;
    }

    /**
     * Returns the graphics data for the bullet; uses {@link #getBulletColor()} for the bullet color
     * and returns <code>null</code> if no graphics data set.
     *
     * @return the bullet graphics data; <CODE>null</CODE> if no data set
     */
    @Override
    public GraphicsBulletData getBulletGraphicsData() {
        GraphicsBulletData bulletData = (GraphicsBulletData) getPropertyValueOrDefault("BULLET_GRAPHICS_DATA");
        if (bulletData != null) {
            Color color = getBulletColor();
            if (color != null) {
                bulletData = bulletData.modify(color);
            } else {
                // use default format from first non-marker Letter
                FontData defaultFont = findDefaultBulletFont();
                bulletData = bulletData.modify(defaultFont.getColor());
            }
        }
        return bulletData;
    }

    /**
     * Returns the bullet color value.
     *
     * @return the bullet color
     */
    @Override
    public Color getBulletColor() {
        return (Color) getPropertyValueOrDefault("BULLET_COLOR");
    }

    /**
     * Returns the bullet background color value.
     *
     * @return the bullet background color
     */
    @Override
    public Color getBulletBgColor() {
        return (Color) getPropertyValueOrDefault("BULLET_BG_COLOR");
    }

    /**
     * Returns the left indent.
     *
     * @return the left indent
     */
    @Override
    public Integer getLeftIndent() {
        return (Integer) getPropertyValueOrDefault("INDENT_LEFT");
    }

    /**
     * Returns the right indent.
     *
     * @return the right indent
     */
    @Override
    public Integer getRightIndent() {
        return (Integer) getPropertyValueOrDefault("INDENT_RIGHT");
    }

    /**
     * Returns the indent of the first paragraph line.
     *
     * @return the first line indent
     */
    @Override
    public Integer getFirstIndent() {
        return (Integer) getPropertyValueOrDefault("INDENT_FIRST");
    }

    /**
     * Returns the information whether the right indent must be calculated.
     *
     * @return the information whether the right indent must be calculated
     */
    @Override
    public Boolean getRightIndentCalculated() {
        return (Boolean) getPropertyValueOrDefault("INDENT_RIGHT_CALCULATED");
    }

    /**
     * Returns the bullet font, with color and background color if set in this paragraph.
     * If no bullet font is specified explicitly, the font of the first non-marker <code>Letter</code>
     * is returned.
     *
     * @return the bullet font
     */
    @Override
    public FontData getBulletFont() {
        FontData result = (FontData) getPropertyValue("BULLET_FONT");
        Color color = (Color) getPropertyValue("BULLET_COLOR");
        Color bgColor = (Color) getPropertyValue("BULLET_BG_COLOR");
        FontData defaultFont = findDefaultBulletFont();
        // Colors set on this paragraph override the font's own colors. Without them, the color and
        // background of the default bullet font are applied, even to an explicit BULLET_FONT.
        if (color == null) {
            if (result != null) {
                result = result.getModifiedColor(defaultFont.getColor());
            } else {
                result = defaultFont;
            }
        } else {
            if (result != null) {
                result = result.getModifiedColor(color);
            } else {
                result = defaultFont.getModifiedColor(color);
            }
        }
        if (bgColor == null) {
            result = result.getModifiedBgColor(defaultFont.getBackgroundColor());
        } else {
            result = result.getModifiedBgColor(bgColor);
        }
        return result;
    }

    /**
     * The font of the first non-marker Letter is used, and the element font if there is none. In
     * both cases the style is modified with the arguments 0 and 111.
     */
    FontData findDefaultBulletFont() {
        int cnt = getChildCount();
        for (int i = 0; i < cnt; i++) {
            Element e = getChild(i);
            if (e instanceof Letter) {
                if (!((Letter) e).isMarker()) { // markers can be in bullet
                    // use this font as default, but remove all styles
                    FontData bulletFont = ((Letter) e).getFont();
                    bulletFont = bulletFont.getModifiedStyle(0, 111);
                    return bulletFont;
                }
            }
        }
        // no Letter => use the element font
        FontData bulletFont = getElementFont();
        // remove all styles
        bulletFont = bulletFont.getModifiedStyle(0, 111);
        return bulletFont;
    }

    /**
     * Returns the character/symbol used for the bullet.
     *
     * @return the bullet character
     */
    @Override
    public Character getBulletChar() {
        return (Character) getPropertyValueOrDefault("BULLET_CHAR");
    }

    /**
     * Returns the prefix for the bullet.
     *
     * @return the prefix
     */
    @Override
    public String getBulletPrefix() {
        return (String) getPropertyValueOrDefault("BULLET_PREFIX");
    }

    /**
     * Returns the postfix for the bullet.
     *
     * @return the postfix
     */
    @Override
    public String getBulletPostfix() {
        return (String) getPropertyValueOrDefault("BULLET_POSTFIX");
    }

    /**
     * Returns the number value of a numbered bullet list item on this paragraph.
     *
     * @return the numbered list item value; <CODE>null</CODE> if not set or set to <CODE>Integer.MAX_VALUE</CODE>
     */
    @Override
    public Integer getBulletNumberValue() {
        Integer result = (Integer) getPropertyValue("BULLET_NUMBER_VALUE");
        // Integer.MAX_VALUE is treated as no number set.
        if (result != null && result.intValue() == Integer.MAX_VALUE) {
            return null;
        }
        return result;
    }

    /**
     * Returns the bullet level.
     *
     * @return the bullet level
     */
    @Override
    public Integer getBulletLevel() {
        return (Integer) getPropertyValueOrDefault("BULLET_LEVEL");
    }

    @Override
    public HashMap getBulletDefaults() {
        return (HashMap) getPropertyValue("BULLET_DEFAULTS");
    }

    /**
     * Returns the spell checking <CODE>Locale</CODE> of the paragraph.
     *
     * @return the spell checking <CODE>Locale</CODE> of the paragraph; if not set or set to the default hyphenation
     *         locale, the locale returned by the superclass
     */
    @Override
    public Locale getLocale() {
        Locale locale = (Locale) getPropertyValue("LOCALE");
        // A locale equal to the default hyphenation locale counts as unset. getDocumentLocale
        // below always skips this paragraph's own value.
        return ((locale == null) || locale.equals(Constants.DEFAULT_HYPHENATION_LOCALE))
                ? super.getLocale()
                : locale;
    }

    Locale getDocumentLocale() {
        return super.getLocale();
    }

    /**
     * Returns the model align state of the paragraph.
     *
     * @return the model align state of the paragraph
     */
    @Override
    public Boolean getModelAligned() {
        return (Boolean) getPropertyValueOrDefault("MODEL_ALIGNED");
    }

    /**
     * Returns the model align state of the paragraph.
     *
     * @return the model align state of the paragraph; if not set, <code>false</code> is returned
     */
    public boolean isModelAligned() {
        Boolean result = (Boolean) getPropertyValue("MODEL_ALIGNED");
        return (result == null) ? false : result.booleanValue();
    }

    void setModelAligned(boolean value) {
        if (value) {
            setPropertyValue("MODEL_ALIGNED", value);
        } else {
            // false resets with enforcement, so a style value for MODEL_ALIGNED is masked by
            // EXPLICIT_NULL.
            resetPropertyValue("MODEL_ALIGNED", true);
        }
    }

    /**
     * Returns the box start command of this paragraph, if any.
     *
     * @return the box start property
     */
    @Override
    public CommandBox getBoxStart() {
        return (CommandBox) getPropertyValue("BOX_START");
    }

    void setBoxStart(CommandBox value) {
        CommandBox previous = getBoxStart();
        // The same instance is a no-op. Otherwise the previous box is detached before the new one
        // is attached to this paragraph.
        if (value == previous) {
            return;
        }
        if (previous != null) {
            previous.setParent(null);
        }
        if (value != null) {
            value.setParent(this);
            initProperties();
            mProperties.put("BOX_START", value);
        } else {
            if (mProperties != null) {
                mProperties.remove("BOX_START");
            }
        }
    }

    /**
     * Returns the box end command of this paragraph, if any.
     *
     * @return the box end property
     */
    @Override
    public CommandBox getBoxEnd() {
        return (CommandBox) getPropertyValue("BOX_END");
    }

    void setBoxEnd(CommandBox value) {
        CommandBox previous = getBoxEnd();
        // Same reparenting rule as for the box start.
        if (value == previous) {
            return;
        }
        if (previous != null) {
            previous.setParent(null);
        }
        if (value != null) {
            value.setParent(this);
            initProperties();
            mProperties.put("BOX_END", value);
        } else {
            if (mProperties != null) {
                mProperties.remove("BOX_END");
            }
        }
    }

    /**
     * Returns this paragraph's top line distance.
     *
     * @return the top line distance, if set; <code>null</code> otherwise
     */
    @Override
    public Integer getTopLineDistance() {
        return (Integer) getPropertyValue("TOP_LINE_DISTANCE");
    }

    /**
     * Reads the old value, so it must be called before the property changes.
     */
    void handleUndoSetProperty(String propertyName, Object newValue) {
        Object oldValue = getPropertyValue(propertyName);
        HashMap oldProp = new HashMap();
        oldProp.put(propertyName, oldValue);
        HashMap newProp = new HashMap();
        newProp.put(propertyName, newValue);
        int ofs = getStartOffset();
        UndoSetParagraphProperties undo = new UndoSetParagraphProperties(false, ofs, ofs, oldProp, newProp, null, null);
        getDocument().getUndoManager().addUndo(undo);
    }

    void setTopLineDistance(Integer value, boolean undoable) {
        if (undoable) {
            // The undo step is recorded first, so it captures the value before the change.
            handleUndoSetProperty("TOP_LINE_DISTANCE", value);
        }
        if (value == null) {
            resetPropertyValue("TOP_LINE_DISTANCE", true);
        } else {
            setPropertyValue("TOP_LINE_DISTANCE", value);
        }
    }

    /**
     * Returns a map of the paragraph properties as enumerated by {@link ParagraphProperties#PROPERTY_NAMES}.
     *
     * @return a map containing all properties, except BREAK_AFTER set to NONE and properties that are <code>null</code>
     */
    @Override
    public HashMap toHashMap() {
        HashMap result = new HashMap();
        for (int i = 0; i < ParagraphProperties.PROPERTY_NAMES.length; i++) {
            String name = ParagraphProperties.PROPERTY_NAMES[i];
            Object value = getPropertyValue(name);
            // BREAK_AFTER set to NONE and null values are left out of the map.
            if (!"BREAK_AFTER".equals(name) ||
                    !BreakType.NONE.equals(value)) {
                if (value != null) {
                    result.put(name, value);
                }
            }
        }
        return result;
    }

    @Override
    void setParagraphProperties(int from, int to, HashMap properties, HashMap propertiesSetFromModel, boolean undoable) {
        setParagraphProperties(from, to, properties, propertiesSetFromModel, undoable, true);
    }

    void setParagraphProperties(int from, int to, HashMap properties, HashMap propertiesSetFromModel, boolean undoable, boolean fireEvents) {
        // A range ending exactly at this paragraph's start does not cover it. With from = 0, to =
        // 50 and a start offset of 50 nothing is set. With from == to == 50 the caret is inside
        // and the properties apply.
        if ((from < to) && (to == getStartOffset())) {
            return;
        }
        if (undoable) {
            // Undo is registered before any property is touched. It covers the paragraph from its
            // start to its end offset minus one.
            UndoSetParagraphProperties undo = new UndoSetParagraphProperties(false, getStartOffset(), getEndOffset() - 1, mProperties, properties, mPropertiesSetFromModel, propertiesSetFromModel);
            getDocument().getUndoManager().addUndo(undo);
        }

        // Bullet defaults are saved before the loop, because storeBulletDefaults reads the still
        // unchanged level. The HashMap iteration order could otherwise apply BULLET_LEVEL first.
        Object bulletLevel = properties.get("BULLET_LEVEL");
        if (bulletLevel instanceof Integer) {
            storeBulletDefaults((Integer) bulletLevel); // store defaults for new bullet level
        }

        Iterator it = properties.entrySet().iterator();
        Map.Entry e;
        Object key, value;
        while (it.hasNext()) {
            e = (Map.Entry) it.next();
            key = e.getKey();
            value = e.getValue();
            if (value != null) {
                setPropertyValue((String) key, value);
                continue;
            }
            // A null value in the map means reset to default, with the style value masked.
            resetPropertyValue((String) key, true);
        }

        // Changing the locale damages the whole paragraph, so every word is spell-checked again.
        if ("LOCALE" != null && properties.containsKey("LOCALE")) { // spell checking: force reruns of current word
            damageWord(0, getLength() - 1);
        }
        // Set-from-model flags are only added here. The reset path removes them.
        if (propertiesSetFromModel != null) {
            // set properties from model in this paragraph
            it = propertiesSetFromModel.keySet().iterator();
            while (it.hasNext()) {
                key = it.next();
                setPropertySetFromModel((String) key, true);
            }
        }
        // Passing false lets callers apply several changes before a single update.
        if (fireEvents) {
            // fire event to allow for update
            firePartChanged();
        }
    }

    /**
     * Snapshots the bullet properties under the old level in BULLET_DEFAULTS. This happens only
     * when a bullet type other than NONE is active and the level actually changes.
     */
    private void storeBulletDefaults(Integer newLevel) {
        if (newLevel != null && !BulletType.NONE.equals(getBulletType())) {
            Integer oldLevel = getBulletLevel();
            if (oldLevel != null && !oldLevel.equals(newLevel)) {
                HashMap defaults = (HashMap) getPropertyValue("BULLET_DEFAULTS");
                if (defaults == null) {
                    defaults = new HashMap();
                    setPropertyValue("BULLET_DEFAULTS", defaults);
                }
                HashMap values = new HashMap();
                defaults.put(oldLevel, values);
                for (int i = 0; i < BULLET_DEFAULTS_PROPERTIES.length; i++) {
                    values.put(BULLET_DEFAULTS_PROPERTIES[i], getPropertyValue(BULLET_DEFAULTS_PROPERTIES[i]));
                }
            }
        }
    }

    private static final String[] BULLET_DEFAULTS_PROPERTIES;

    @Override
    void resetParagraphProperties(int from, int to, boolean enforceDefaults, HashMap properties, HashMap
            propertiesSetFromModel, boolean undoable) {
        // Nothing can be reset when there are neither own properties nor a style.
        if ((mProperties == null || mProperties.isEmpty()) && mStyle == null) {
            return;
        }
        if ((from < to) && (to == getStartOffset())) {
            return;
        }
        UndoSetParagraphProperties undo = null;
        if (undoable) {
            // Raw own values are recorded before anything changes. A recorded value may be null or
            // EXPLICIT_NULL.
            HashMap undoProperties = new HashMap();
            Iterator it = properties.keySet().iterator();
            Object key, value;
            while (it.hasNext()) {
                key = it.next();
                value = (mProperties == null) ? null : mProperties.get(key);
                undoProperties.put(key, value);
            }
            undo = new UndoSetParagraphProperties(true, getStartOffset(), getEndOffset() - 1, null, undoProperties,
                    null, null, enforceDefaults);
            getDocument().getUndoManager().addUndo(undo);
        }
        // store the defaults of the current bullet level
        storeBulletDefaults(-1);
        Iterator it = properties.entrySet().iterator();
        Map.Entry e;
        Object value, styleValue;
        String prop;
        while (it.hasNext()) {
            e = (Map.Entry) it.next();
            prop = (String) e.getKey();
            // Skipped so that the snapshot just stored survives the reset.
            if ("BULLET_DEFAULTS".equals(prop)) {
                continue;
            }
            value = e.getValue();
            if (value != null) {
                styleValue = (mStyle == null) ? null : mStyle.getPropertyValue(prop);
                // With undo, a value that differs from the style is kept and recorded as an
                // original property. Otherwise the property is reset.
                if (undoable &&
                        styleValue != null && !value.equals(styleValue)) {
                    // keep the value differing from the style and remember it for undo
                    setPropertyValue(prop, value);
                    if (undo != null) {
                        undo.addOriginalProperty(prop, value);
                    }
                } else {
                    resetPropertyValue(prop, enforceDefaults);
                }
            }
            // Properties with a null value are not reset, but they still lose their set-from-model
            // flag.
            if (propertiesSetFromModel != null && propertiesSetFromModel.containsKey(prop)) {
                // remove from propertiesSetFromModel in this paragraph
                setPropertySetFromModel(prop, false);
            }
        }
        firePartChanged(); // fire event to allow for update
    }

    void resetAllProperties() {
        mProperties = null;
        mPropertiesSetFromModel = null;
    }

    HashMap getPropertiesSetFromModel() {
        // Returns a shallow copy, so callers cannot change the set of flags held here.
        return (mPropertiesSetFromModel == null) ? null : (HashMap) mPropertiesSetFromModel.clone();
    }

    /**
     * CommandBox values are compared with equalBox, other values with equals. Two nulls are equal.
     */
    private boolean compareObjects(Object o1, Object o2) {
        if (o1 == null) {
            if (o2 == null) {
                return true;
            }
            return false;
        } else {
            if (o1 instanceof CommandBox) {
                return ((CommandBox) o1).equalBox(o2);
            } else {
                return o1.equals(o2);
            }
        }
    }

    @Override
    void getParagraphProperties(int from, int to, boolean common, boolean includeStyles, HashMap result) {
        // Records which keys were already taken, so the first source wins: own properties, then
        // getStyle(false), then getStyle(true).
        HashSet included = new HashSet();
        if (mProperties != null) {
            Set<Map.Entry<String, Object>> properties = mProperties.entrySet();
            Iterator<Map.Entry<String, Object>> it = properties.iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> entry = it.next();
                Object key = entry.getKey();
                Object value = entry.getValue();
                addPropertyValue(common, key, value, result, included);
            }
        }
        if (includeStyles) {
            ParagraphStyle style = getStyle(false);
            if (style != null) {
                addStyleProperties(common, result, included, style);
            }
            style = getStyle(true);
            if (style != null) {
                addStyleProperties(common, result, included, style);
            }
        }
    }

    @Override
    void getParagraphPropertyValues(int from, int to, Set<String> properties, HashMap<String, Object> result) {
        Iterator<String> keys = properties.iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = getPropertyValueOrDefault(key);
            // Merges values across paragraphs. The first paragraph's value is stored, and a later
            // differing value yields null, or for graphics bullet data the result of match. Once
            // an entry is null it stays null.
            if (result.containsKey(key)) {
                Object previous = result.get(key);
                if (previous != null && !compareObjects(value, previous)) {
                    if (previous instanceof GraphicsBulletData) {
                        result.put(key, ((GraphicsBulletData) previous).match(value));
                    } else {
                        result.put(key, null);
                    }
                }
            } else {
                result.put(key, value);
            }
        }
    }

    @Override
    void getParagraphPropertyNames(int from, int to, boolean includeStyles, Set<String> result) {
        if (mProperties != null) {
            Set<String> properties = mProperties.keySet();
            Iterator<String> it = properties.iterator();
            while (it.hasNext()) {
                result.add(it.next());
            }
        }
        if (includeStyles) {
            ParagraphStyle style = getStyle(false);
            addStylePropertyNames(result, style);
            style = getStyle(true);
            addStylePropertyNames(result, style);
        }
    }

    private void addStylePropertyNames(Set<String> result, ParagraphStyle style) {
        if (style != null) {
            Map<String, Object> styleProperties = style.getAllProperties();
            Iterator<String> keys = styleProperties.keySet().iterator();
            while (keys.hasNext()) {
                result.add((String) keys.next());
            }
        }
    }

    private void addStyleProperties(boolean common, HashMap result, HashSet included, ParagraphStyle style) {
        Map<String, Object> styleProperties = style.getAllProperties();
        for (Map.Entry<String, Object> e : styleProperties.entrySet()) {
            String key = e.getKey();
            addPropertyValue(common, key, e.getValue(), result, included);
        }
    }

    /**
     * EXPLICIT_NULL is reported as null. In common mode, a value differing from the one an earlier
     * paragraph put into result turns that entry into null.
     */
    private void addPropertyValue(boolean common, Object key, Object value, HashMap result, HashSet included) {
        if (value == EXPLICIT_NULL) {
            value = null;
        }
        if (!included.contains(key)) {
            included.add(key);
            if (common && result.containsKey(key)) {
                Object previous = result.get(key);
                if (!compareObjects(value, previous)) {
                    result.put(key, null);
                }
            } else {
                result.put(key, value);
            }
        }
    }

    boolean hasBoxLineProperties() {
        if (mProperties == null) {
            return false;
        }
        Object boxLine = mProperties.get("BOX_END");
        if (boxLine != null) {
            return true;
        }
        boxLine = mProperties.get("BOX_START");
        if (boxLine != null) {
            return true;
        }
        return false;
    }

    /* -------------------------------------------------------------------------------------
     * Spelling Stuff
     * ------------------------------------------------------------------------------------- */

    private SortedSet createSpellingErrorList() {
        // Creation is guarded so that concurrent callers share one list. The list itself is
        // wrapped as a synchronized set.
        synchronized (this) {
            if (mSpellingErrors == null) {
                mSpellingErrors = Collections.synchronizedSortedSet(new TreeSet<SpellingError>());
            }
            return mSpellingErrors;
        }
    }

    private SortedSet getSpellingErrorList() {
        synchronized (this) {
            return mSpellingErrors;
        }
    }

    @Override
    void addSpellingError(int documentOffset, int length, List<String> suggestions, boolean isBlacklistError) {
        // Offsets are stored relative to the paragraph start.
        SpellingError addedSpellingError = new SpellingError(documentOffset - getStartOffset(), length, suggestions, isBlacklistError);
        /* this entry will be blacklisted, if it exists another error entry which has the same offset as this entry
         * it must be an entry which was not marked as blacklist
         * if so we must delete it
         * there must always be maximum one blacklist entry at the same position
         */
        if (addedSpellingError.mRepresentsBlacklistError) {
            SortedSet spellingErrors = getSpellingErrorList();
            if (spellingErrors != null && spellingErrors.size() > 0) {
                // The set is ordered by start offset. The first error in this tail starts at or
                // after the new error's offset, and it is replaced only if it starts exactly
                // there.
                spellingErrors = spellingErrors.tailSet(new SpellingError(addedSpellingError.mFrom, 0, null, false));
                if (spellingErrors != null && spellingErrors.size() > 0) {
                    int offset = addedSpellingError.mFrom;
                    if (offset == ((SpellingError) spellingErrors.first()).mFrom) {
                        getSpellingErrorList().remove(spellingErrors.first());
                    }
                }
            }
        }

        createSpellingErrorList().add(addedSpellingError);
        getDocument().fireSpellCheckStateChanged(documentOffset, length);
    }

    @Override
    void removeSpellingError(int documentOffset, int length) {
        removeSpellingErrors(documentOffset, length);
    }

    void removeSpellingErrors(int documentOffset, int length) {
        SortedSet spellingErrors = getSpellingErrorList();
        if (spellingErrors != null) {
            int from = documentOffset - getStartOffset();
            int to = from + length;
            List toDelete = new ArrayList();
            // The lookup starts at from - length so that errors starting before the range but
            // reaching into it are visited. With from = 10 and length = 3 the scan starts at 7 and
            // stops at the first error starting after 13.
            SortedSet candidates = spellingErrors.tailSet(new SpellingError(from - length, 0, null, false));
            Iterator it = candidates.iterator();
            // determine spelling errors to delete
            while (it.hasNext()) {
                SpellingError se = (SpellingError) it.next();
                int start = se.getFrom();
                int end = start + se.getLength();
                if (start > to) {
                    break;
                }
                if (AbstractDocumentPart.testIntervalIntersection(from, to, start, end)) {
                    toDelete.add(se);
                }
            }
            // delete the spelling errors
            int cnt = toDelete.size();
            for (int i = 0; i < cnt; i++) {
                spellingErrors.remove(toDelete.get(i));
            }
            // The event fires whenever the list exists, even if nothing was removed.
            getDocument().fireSpellCheckStateChanged(documentOffset, length);
        }
    }

    @Override
    void removeAllSpellingErrors() {
        synchronized (this) {
            mSpellingErrors = null;
        }
    }

    /**
     * Returns 0 if an element is no word delimiter, 1 if it is a word delimiter and 2 if it represents a
     * sentence delimiter.
     */
    private int isWordDelimiterAt(int index) {
        // Elements other than Letter and HyphenationMark count as word delimiters. Hyphenation
        // marks never split a word.
        Element e = getChild(index);
        if (e instanceof Letter) {
            char c = ((Letter) e).getCharacter();
            if (Constants.isSentenceSeparator(c)) {
                return 2;
            } else if (Constants.isWordSeparator(c)) {
                return 1;
            } else {
                return 0;
            }
        } else if (e instanceof HyphenationMark) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Default for WIDOWS and ORPHANS on explicit paragraphs, used in setPropertyValue.
     */
    public static int EXPLICIT_PAR_DEFAULT_ORPHANS_WIDOWS = 2;
}
