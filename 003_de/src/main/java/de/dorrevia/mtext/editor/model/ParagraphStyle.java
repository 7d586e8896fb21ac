/*
 * Defines a named paragraph style that stores its own alignment, tab stops and property map and
 * inherits every value it leaves unset from a chain of parent styles. Alignment, tab-stop and
 * property lookups climb mParent until a level supplies a value; at the end of the chain they fall
 * back to ALIGN_LEFT, null, or caller-supplied defaults. createFromParagraphProperties builds a
 * new style from a paragraph's current values and can fold automatic parents into it. The compare
 * methods test whether a style reproduces a paragraph, a single value or another style, after
 * inheritance is applied. A read-only flag blocks setAlign and makes getProperties hand out a
 * fresh map, and the nested ParagraphStyleValues records a style with its parent named rather than
 * linked, so a ParagraphStyleManager can rebuild it later.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.util.debug.Debug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class ParagraphStyle implements Comparable
{
    /**
     * Used for both WIDOWS and ORPHANS of non-explicit paragraphs, both when a style is created
     * from a paragraph and when one is compared against it.
     */
    private static final Integer NON_EXPLICIT_WIDOWS = Integer.valueOf(0);
    
    private ParagraphAlign mAlign;
    /**
     * Null means the tab stops are inherited from the parent; an empty list is kept as is and
     * hides the parent's tabs.
     */
    private List<TabStop> mTabStops;
    private final ParagraphPropertiesMap mProperties;
    private final ParagraphStyle mParent;
    private final String mName;
    // Flag whether this style has been created when reading the model.
    private final boolean mModelGenerated;
    /**
     * Only setAlign and getProperties check this flag.
     */
    private boolean mReadOnly;
    
    // Position (document offset) where this style has been created upon
    // reading the model.
    private int mPosition;

    /**
     * Align and tab stops stay null here, so both are inherited through the parent chain.
     */
    ParagraphStyle(ParagraphStyle parent, String name, boolean modelGenerated, int position)
    {
        mParent = parent;
        mName = name;
        mProperties = new ParagraphPropertiesMap();
        mModelGenerated = modelGenerated;
        mPosition = position;
    }

    ParagraphStyle(ParagraphStyle parent, String name, ParagraphAlign align,
            List<TabStop> tabStops, HashMap properties, boolean modelGenerated, int position)
    {
        this(parent, name, align, tabStops == null ? null : tabStops.iterator(), properties, modelGenerated, position);
    }

    ParagraphStyle(ParagraphStyle parent, String name, ParagraphAlign align,
            Iterator<TabStop> tabStops, HashMap properties, boolean modelGenerated, int position)
    {
        mParent = parent;
        mName = name;
        mAlign = align;
        // Stops whose type equals TabStop.INVALID are dropped. A non-null iterator that yields
        // nothing, or only invalid stops, leaves an empty own list, which then hides the parent's
        // tabs.
        if(tabStops != null)
        {
            mTabStops = new ArrayList<TabStop>();
            while(tabStops.hasNext())
            {
                TabStop tabStop = (TabStop)tabStops.next();
                if(!tabStop.getType().equals(TabStop.INVALID))
                {
                    mTabStops.add(tabStop);
                }
            }
        }
        mProperties = properties == null ? 
            new ParagraphPropertiesMap() : new ParagraphPropertiesMap(properties);
        mModelGenerated = modelGenerated;
        mPosition = position;
    }
    
    /**
     * Creates a ParagraphStyle instance from the properties of the referenced
     * Paragraph. Properties that are set from the model are not copied.
     * @param name the name of the style to be created
     * @param paragraph the Paragraph to use
     * @param defaultStyle use as default style if the paragraph does not have a
     *        reference style
     * @param referenceAutomaticParent if false, the properties of automatic
     *        parent styles are merged into the created style
     */
    static ParagraphStyle createFromParagraphProperties(String name, Paragraph paragraph, ParagraphStyle defaultStyle, boolean referenceAutomaticParent)
    {
        // The result values.
        ParagraphStyle style = paragraph.getStyle(true);
        // The paragraph's style from getStyle(true) becomes the parent; the supplied default is
        // used only when the paragraph has none.
        if(style == null) style = defaultStyle;
        ParagraphAlign align;
        List<TabStop> tabs;
        // A model-aligned paragraph leaves align and tabs null, so the new style inherits both
        // from its parent instead of copying the paragraph's values.
        if(paragraph.isModelAligned())
        {
            align = null;
            tabs = null;
        }
        else
        {
            align = paragraph.getAlign();
            tabs = paragraph.getTabStops();
        }
        
        // Analyze properties of the specified paragraph.
        HashMap<String, Object> properties = paragraph.getProperties();
        // An explicit paragraph without properties keeps a null map unless automatic parents are
        // merged below; a non-explicit one always gets a map to receive the compatibility values.
        if(properties == null && !paragraph.isExplicit())
        {
            properties = new HashMap<String, Object>();
        }
        if(!referenceAutomaticParent)
        {
            // Climbs through consecutive automatic ancestors, copying their non-null values only
            // for keys the map does not contain yet, so nearer values win; the first non-automatic
            // ancestor, or null, becomes the new parent. Example: paragraph INDENT_LEFT=100 under
            // an automatic parent with INDENT_LEFT=50 and SPACE_AFTER=10 yields INDENT_LEFT=100
            // and SPACE_AFTER=10.
            while(style != null && style.isAutomatic())
            {
                if(properties == null) properties = new HashMap<String, Object>();
                HashMap<Object, Object> props = style.getProperties().toHashMap();
                Iterator<Map.Entry<Object, Object>> it = props.entrySet().iterator();
                while (it.hasNext())
                {
                    Map.Entry<Object, Object> e =  it.next();
                    Object key = e.getKey();
                    if(!properties.containsKey(key))
                    {
                        Object value = e.getValue();
                        if(value != null)
                        {
                            properties.put((String)key, value);
                        }
                    }
                }
                style = style.getParent();
            }
        }
        if(properties != null)
        {
            if(!paragraph.isExplicit())
            {
                // Non-explicit paragraphs get fixed widow, orphan and
                // first indent compatibility values.
                properties.put("ORPHANS", NON_EXPLICIT_WIDOWS);
                properties.put("WIDOWS", NON_EXPLICIT_WIDOWS);
                properties.put("FIRST_INDENT_COMPATIBILITY", Boolean.TRUE);
            }
            // Removals and replacements are only collected during the loop and applied afterwards,
            // because removing keys while iterating the entry set would break the iterator.
            ArrayList<String> remove = new ArrayList<String>();
            HashMap<String, Object> replace = new HashMap<String, Object>();
            Iterator<Map.Entry<String, Object>> it = properties.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry<String, Object> e = it.next();
                String key = e.getKey();
                Object value = e.getValue();
                // EXPLICIT_NULL is replaced by the property's default when one exists; otherwise
                // it ends up null and the key is removed, just like keys that were plain null.
                if(value == Paragraph.EXPLICIT_NULL)
                {
                    value = ParagraphPropertiesMap.getDefaultValue(key);
                    if(value != null) replace.put(key, value);
                }
                if(value == null) remove.add(key);
            }
            Iterator<String> removeKeys = remove.iterator();
            while(removeKeys.hasNext())
            {
                String key = removeKeys.next();
                properties.remove(key);
            }
            it = replace.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry<String, Object> e =  it.next();
                String key = e.getKey();
                Object value = e.getValue();
                properties.put(key, value);
            }
        }
        if(properties != null)
        {
            // Properties the model set on the paragraph are dropped last, so they are removed even
            // when they are the compatibility values added above.
            ArrayList remove = new ArrayList();
            Iterator<String> propertyNames = properties.keySet().iterator();
            while (propertyNames.hasNext())
            {
                String property = (String)propertyNames.next();
                if(paragraph.isPropertySetFromModel(property))
                {
                    remove.add(property);
                }
            }
            propertyNames = remove.iterator();
            while (propertyNames.hasNext())
            {
                properties.remove(propertyNames.next());
            }
        }
        // A style built this way is never marked model-generated and always records position 0.
        return(new ParagraphStyle(
            style, name, align, tabs, properties, false, 0));
    }

    public String getName()
    {
        return(mName);
    }

    /**
     * Climbs the parent chain one level at a time; if no level has the name, the result is null,
     * never a default.
     */
    public Object getPropertyValue(String name)
    {
        Object result = mProperties == null ? null : mProperties.getPropertyValue(name);
        if((result == null) && (mParent != null))
        {
            return(mParent.getPropertyValue(name));
        }
        return(result);
    }

    public Object getPropertyValue(String name, boolean fromBuiltInStyle)
    {
        // With fromBuiltInStyle false, reaching a built-in style ends the lookup with null;
        // isBuiltIn always returns false in this class.
        if(!fromBuiltInStyle && isBuiltIn())
        {
            return(null);
        }
        Object result = mProperties == null ? null : mProperties.getPropertyValue(name);
        if((result == null) && (mParent != null))
        {
            return(mParent.getPropertyValue(name, fromBuiltInStyle));
        }
        return(result);
    }
    
    Object getPropertyValue(String name, Map<String, Object> defaults)
    {
        Object result = getPropertyValue(name);
        // Caller defaults apply only when the whole chain returns null; compare passes
        // Collections.EMPTY_MAP to turn this fallback off.
        return(result == null ? (Object)defaults.get(name) : result);
    }
    
    public ParagraphAlign getAlign()
    {
        if(mAlign != null) return(mAlign);
        if(mParent != null) return(mParent.getAlign());
        // ALIGN_LEFT is the fallback at the top of the chain, so this method never returns null.
        return(ParagraphAlign.ALIGN_LEFT);
    }

    public void setAlign(ParagraphAlign align)
    {
        if(!mReadOnly)
        {
            mAlign = align;
        }
    }
    
    /**
     * Reports only this style's own alignment; a value inherited from a parent does not count.
     */
    public boolean isAlignSet()
    {
        if(mAlign != null) return(true);
        return(false);
    }
    
    public ParagraphPropertiesMap getProperties()
    {
        // A writable style exposes its live map; a read-only one returns a new
        // ParagraphPropertiesMap built from the contents of toHashMap.
        return !mReadOnly ? mProperties : (new ParagraphPropertiesMap(mProperties.toHashMap()));
    }

    public ParagraphPropertiesMap getProperties(boolean includeParent)
    {
        if(includeParent)
        {
            HashMap<String, Object> result = getAllProperties();
            return(new ParagraphPropertiesMap(result));
        }
        return(getProperties());
    }
    
    HashMap<String, Object> getAllProperties()
    {
        // Walks from this style up through its parents and keeps the first value found for each
        // key, so a child's value shadows the same key on any ancestor.
        HashMap<String, Object> result = new HashMap<String, Object>();
        ParagraphStyle style = this;
        while(style != null)
        {
            ParagraphPropertiesMap props = style.getProperties();
            if(props != null)
            {
                Iterator<String> keys = props.getPropertyNames();
                while (keys.hasNext())
                {
                    String key = keys.next();
                    if(!result.containsKey(key))
                    {
                        result.put(key, props.getPropertyValue(key));
                    }
                }
            }
            style = style.getParent();
        }
        return(result);
    }
    
    public ParagraphStyle getParent()
    {
        return(mParent);
    }
    
    public int getTabStopCount()
    {
        // An own list, even an empty one, is counted in place of the parent's tabs, the same
        // precedence getTabStops uses.
        if(mTabStops != null)
        {
            return(mTabStops.size());
        }
        if(mParent != null)
        {
            return(mParent.getTabStopCount());
        }
        return(0);
    }
    
    public List<TabStop> getTabStops()
    {
        return(getTabStops(true));
    }
    
    public List<TabStop> getTabStops(boolean clone)
    {
        if(mTabStops != null)
        {
            // With clone true, callers receive a shallow ArrayList copy they can edit without
            // changing the stored list, though the TabStop objects are shared; with false, they
            // get the stored list itself.
            return clone ? (List<TabStop>)((ArrayList)mTabStops).clone() : mTabStops;
        }
        if(mParent != null)
        {
            return(mParent.getTabStops(clone));
        }
        return(null);
    }
    
    public TabStop getTabStop(int index) throws IndexOutOfBoundsException
    {
        // A negative index fails at once. Otherwise the own list is walked, counting the index
        // down to 0, and the parent answers only when this style has no list of its own.
        if(index < 0) throw new IndexOutOfBoundsException(
            "TabStop index out of bounds. Requested " + index + 
            " available " + getTabStopCount());
        if(mTabStops != null)
        {
            Iterator it = mTabStops.iterator();
            while(it.hasNext())
            {
                TabStop result = (TabStop)it.next();
                if(index == 0) return(result);
                index--;
            }
        }
        else if(mParent != null)
        {
            return(mParent.getTabStop(index));
        }
        // Reached when the index is at or past the size of the own list, and also when no style in
        // the chain has any tabs.
        throw new IndexOutOfBoundsException(
                "TabStop index out of bounds. Requested " + index + 
                " available " + getTabStopCount());        
    }
    
    TabStop getLastTabStop()
    {
        if(mTabStops == null) return(null);
        if(mTabStops.isEmpty()) return(null);
        // Looks only at this style's own tabs and orders them by TabStop's natural ordering; stops
        // that compare as equal collapse in the TreeSet, which does not change which one is last.
        SortedSet<TabStop> sortedTabs = new TreeSet<TabStop>();
        sortedTabs.addAll(mTabStops);
        return(sortedTabs.last());
    }
    
    public boolean isModelGenerated()
    {
        return(mModelGenerated);
    }
    
    public int getPosition()
    {
        return(mPosition);
    }
    
    public boolean isAutomatic()
    {
        // Automatic styles are recognised solely by their name starting with AutomaticStyle.
        return(mName.startsWith("AutomaticStyle"));
    }
    
    public boolean isBuiltIn()
    {
        return false;
    }
    
    private boolean compareValues(Object value1, Object value2)
    {
        // Null counts as equal to null and to any empty collection, so a missing tab list matches
        // an empty one; in every other case equals decides.
        if(value1 == null)
        {
            if(value2 instanceof Set)
            {
                return(((Set)value2).isEmpty());
            }
            else if(value2 instanceof Collection)
            {
                return(((Collection)value2).isEmpty());
            }
            else if(value2 == null)
            {
                return(true);
            }
            return(false);
        }
        if(value2 == null)
        {
            if(value1 instanceof Set)
            {
                return(((Set)value1).isEmpty());
            }
            else if(value1 instanceof Collection)
            {
                return(((Collection)value1).isEmpty());
            }
            return(false);
        }
        return(value1.equals(value2));
    }
    
    // Properties that are not compared.
    private static final HashSet IGNORED_STYLES = new HashSet();
    static
    {
        IGNORED_STYLES.add("BULLET_DEFAULTS");
    }
    
    public boolean compare(String propertyName, Object value)
    {
        return(compareValues(getPropertyValue(propertyName), value));
    }

    public boolean compare(ParagraphAlign align)
    {
        return(compareValues(getAlign(), align));
    }
    
    public boolean compare(List<TabStop> tabs)
    {
        return(compareValues(getTabStops(), tabs));
    }

    public boolean compare(Paragraph paragraph, Map<String, Object> styleDefaults)
    {
        // A model-generated style is rejected outright when its recorded position lies after the
        // paragraph's document offset.
        if(mModelGenerated && (mPosition > paragraph.getDocumentOffset()))
        {
            return(false);
        }
        if(!compareValues(getAlign(), paragraph.getAlign()))
        {
            return(false);
        }
        // Uncloned lists are used because they are only read here.
        if(!compareValues(
            getTabStops(false), paragraph.getTabStops(false)))
        {
            return(false);
        }
        for(int i = 0; i < ParagraphProperties.PROPERTY_NAMES.length; i++)
        {
            String prop = ParagraphProperties.PROPERTY_NAMES[i];
            if(!IGNORED_STYLES.contains(prop))
            {
                // A property the model set on the paragraph must not also come from this style
                // chain; EMPTY_MAP keeps caller defaults out of this check.
                if(paragraph.isPropertySetFromModel(prop) && 
                    (getPropertyValue(prop, Collections.EMPTY_MAP) != null))
                {
                    return(false);
                }
                // EXPLICIT_NULL resolves to the property's default, or, when that is null, to the
                // value from the paragraph's style.
                Object value = paragraph.getPropertyValue(prop, false);
                if(value == Paragraph.EXPLICIT_NULL)
                {
                    value = ParagraphPropertiesMap.getDefaultValue(prop);
                    if(value == null)
                    {
                        value = paragraph.getStyleProperty(prop);
                    }
                }
                // Mirrors createFromParagraphProperties: for a non-explicit paragraph, a missing
                // WIDOWS or ORPHANS compares as 0 and a missing FIRST_INDENT_COMPATIBILITY as
                // true.
                if(!paragraph.isExplicit() && (value == null))
                {
                    if("WIDOWS".equals(prop) || 
                        "ORPHANS".equals(prop))
                    {
                        value = NON_EXPLICIT_WIDOWS;
                    }
                    if("FIRST_INDENT_COMPATIBILITY".equals(prop))
                    {
                        value = Boolean.TRUE;
                    }
                }
                Object thisValue = getPropertyValue(prop, styleDefaults);
                // When the style has a value but the paragraph has none, the paragraph side takes
                // the default; for example, a style whose INDENT_LEFT equals the default matches a
                // paragraph without INDENT_LEFT.
                if(value == null && (thisValue != null))
                {
                    value = ParagraphPropertiesMap.getDefaultValue(prop);
                }
                // A paragraph BULLET_NUMBER_VALUE of Integer.MAX_VALUE counts as unset when the
                // style has no value for it.
                if(thisValue == null && 
                   "BULLET_NUMBER_VALUE".equals(prop) &&
                   (value instanceof Integer) &&
                   (((Integer)value).intValue() == Integer.MAX_VALUE))
                {
                    value = null;
                }
                if(!compareValues(thisValue, value))
                {
                    return(false);
                }
            }
        }
        return(true);
    }
    
    public boolean compare(Object obj)
    {
        if(compareTo(obj) == 0)
        {
            return(true);
        }
        return(false);
    }
    
    /**
     * Returns 0 on a match and 1 for any difference, whichever side differs; null gives -1. All
     * values are compared after inheritance, so a style and one with the same values flattened
     * into it compare as 0.
     */
    public int compareTo(Object obj)
    {
        if(obj == null) return(-1);
        if(obj == this) return(0);
        if(!(obj instanceof ParagraphStyle)) return(1);
        ParagraphStyle style = (ParagraphStyle)obj;
        if(!compareValues(getAlign(), style.getAlign()))
        {
            return(1);
        }
        if(!compareValues(getTabStops(), style.getTabStops()))
        {
            return(1);
        }
        for(int i = 0; i < ParagraphProperties.PROPERTY_NAMES.length; i++)
        {
            String prop = ParagraphProperties.PROPERTY_NAMES[i];
            if(!IGNORED_STYLES.contains(prop))
            {
                Object value = style.getPropertyValue(prop);
                if(!compareValues(getPropertyValue(prop), value))
                {
                    return(1);
                }
            }
        }
        return(0);
    }
    
    /**
     * Compares this ParagraphStyle and the argument style by comparing the
     * properties that have been set explicitly for this ParagraphStyle and
     * its parents. If the argument style does not have a value for such a
     * property, the default value of the property is used for the comparison.
     * @param other the ParagraphStyle to compare
     * @return the number of compared explicit properties if the argument
     *         style does not contradict them, otherwise -1
     */
    public int compareExplicitProperties(ParagraphStyle other)
    {
        int result = 0;
        if(mAlign != null)
        {
            if(!compareValues(mAlign, other.getAlign()))
            {
                return(-1);
            }
            result++;
        }
        // Each own property counts once. For example, an own align and two matching properties
        // give 3, and the parent's count is then added, so a key set at two levels is counted
        // twice.
        if(mProperties != null)
        {
            Iterator<String> it = mProperties.getPropertyNames();
            while(it.hasNext())
            {
                String property = it.next();
                Object propertyValue = mProperties.getPropertyValue(property);
                Object otherValue = other.getPropertyValue(property);
                if(propertyValue != null && otherValue == null)
                {
                    // Only return a defined default value as the content of
                    // a property to be compared. 
                    otherValue = ParagraphPropertiesMap.getDefaultValue(property);
                }
                if(!compareValues(propertyValue, otherValue))
                {
                    return -1;
                }
                result++;
            }
        }
        // A conflict anywhere up the parent chain turns the whole result into -1.
        if(mParent != null)
        {
            int parentResult = mParent.compareExplicitProperties(other);
            if(parentResult < 0) return(-1);
            result += parentResult;
        }
        return(result);
    }
    
    public String toString()
    {
        StringBuffer result = new StringBuffer();
        result.append("Style ");
        result.append(getName());
        listProperties(result);
        return(result.toString());
    }
    
    private void listProperties(StringBuffer result)
    {
        // Lists only this style's own alignment and properties; inherited values and tab stops are
        // left out.
        if(mAlign != null)
        {
            result.append(" align=");
            result.append(mAlign);
        }
        if(mProperties != null)
        {
        	Iterator it = mProperties.getPropertyNames();
        	while(it.hasNext())
        	{
                result.append(" ");
                String name = (String)it.next();
                result.append(name);
                result.append("=");
                result.append(mProperties.getPropertyValue(name));
            }
        }
    }
    
    void debugDocumentContent(int errorLevel)
    {
        StringBuffer text = new StringBuffer();
        text.append("<style ");
        text.append(getName());
        listProperties(text);
        text.append("/>");
        Debug.message(text.toString(), errorLevel);
    }

    /**
     * Compares own, uninherited fields against raw values; the parent is matched by name only.
     */
    public boolean equals(String parentStyleName, ParagraphAlign align,
            List<TabStop> tabs, HashMap<String, Object> properties)
    {
        if(mAlign == null)
        {
            if(align != null) return(false);
        }
        else if(!mAlign.equals(align))
        {
            return(false);
        }
        if(mParent == null)
        {
            if(parentStyleName != null) return(false);
        }
        else
        {
            // A null parent name is checked against a parent named default.
            if(parentStyleName == null) parentStyleName = "default";
            if(!mParent.getName().equals(parentStyleName)) return(false);
        }
        if(mProperties == null)
        {
            if(properties != null) return(false);
        }
        else
        {
            // Both constructors always set mProperties, so this comparison is the branch actually
            // taken.
            if(!mProperties.equals(new ParagraphPropertiesMap(properties)))
            {
                return(false);
            }
        }
        if(mTabStops == null)
        {
            if(tabs != null) return(false);
        }
        else
        {
            // List equality depends on order, so the same stops in a different order do not match.
            if(!mTabStops.equals(tabs)) return(false);
        }
        return(true);
    }
    
    /**
     * Snapshot that names the parent instead of holding it, so create can rebuild the style
     * through a manager that returns the current parent instance.
     */
    static class ParagraphStyleValues
    {
        private final ParagraphAlign mAlign;
        private final List<TabStop> mTabStops;
        private final ParagraphPropertiesMap mProperties;
        private final String mParent;
        private final String mName;
        private final boolean mModelGenerated;
        private final int mPosition;
        
        ParagraphStyleValues(ParagraphStyle source)
        {
            mAlign = source.mAlign;
            // The tab list is copied into a new ArrayList, and null stays null so that inheritance
            // survives the round trip.
            if(source.mTabStops != null)
            {
                mTabStops = new ArrayList<TabStop>();
                mTabStops.addAll(source.mTabStops);
            }
            else
            {
                mTabStops = null;
            }
            if(source.mProperties != null)
            {
                mProperties = new ParagraphPropertiesMap(source.mProperties.toHashMap());
            }
            else
            {
                mProperties = null;
            }
            if(source.mParent != null)
            {
                mParent = source.mParent.getName();
            }
            else
            {
                mParent = null;
            }
            mName = source.mName;
            mModelGenerated = source.mModelGenerated;
            mPosition = source.mPosition;
        }
        
        ParagraphStyle create(ParagraphStyleManager manager)
        {
            ParagraphStyle parent = null;
            if(mParent != null)
            {
                // The parent is looked up by name when create runs, so a parent added to the
                // manager after this call is not picked up.
                parent = manager.getStyle(mParent);
            }
            HashMap properties = mProperties == null ? null : mProperties.toHashMap();
            return(manager.createStyle(parent, mName, mAlign, mTabStops, properties, mModelGenerated, mPosition));
        }
        
        String getParent()
        {
            return(mParent);
        }
        
        String getName()
        {
            return(mName);
        }
    }

    public boolean isReadOnly()
    {
        return mReadOnly;
    }
    
    /**
     * Switching this on makes setAlign ignore later calls and makes getProperties return a new map
     * instead of the live one.
     */
    public void setReadOnly(boolean readOnly)
    {
        mReadOnly = readOnly;
    }
}
