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

/**
 * This class provides a paragraph style. The ParagraphStyle will be created
 * by the {@link ParagraphStyleManager}
 */
public class ParagraphStyle implements Comparable
{
    /**
     * Zero is written for both WIDOWS and ORPHANS of non-explicit paragraphs, here and in
     * compare(Paragraph, Map), so both sides agree.
     */
    private static final Integer NON_EXPLICIT_WIDOWS = Integer.valueOf(0);

    private final String mName;
    private ParagraphAlign mAlign;
    private List<TabStop> mTabStops;
    private final ParagraphPropertiesMap mProperties;
    private final ParagraphStyle mParent;
    private boolean mReadOnly;
    private final boolean mModelGenerated;
    private int mPosition;

    /**
     * Base constructor for a ParagraphStyle without align and tab stops.
     * <p>
     * The own element properties ({@link #getProperties()}) will be empty.
     * </p>
     *
     * @param parent a parent paragraph style or null for no parent
     * @param name the style (id) name
     * @param modelGenerated whether this style is model generated or not
     * @param position the current document position
     */
    ParagraphStyle(ParagraphStyle parent, String name, boolean modelGenerated, int position)
    {
    	mParent = parent;
        mName = name;
        mProperties = new ParagraphPropertiesMap();
        mModelGenerated = modelGenerated;
        mPosition = position;
    }

    /**
     * Complete constructor for a ParagraphStyle.
     *
     * @param parent a parent paragraph style or null for no parent
     * @param name the style (id) name
     * @param align the paragraph align
     * @param tabStops the tab stops
     * @param properties the paragraph properties
     */
    ParagraphStyle(ParagraphStyle parent, String name, ParagraphAlign align, List<TabStop> tabStops,
            HashMap properties, boolean modelGenerated, int position)
    {
        // A null list becomes a null iterator, so the style keeps no tab stops of its own and
        // inherits its parent's.
        this(parent, name, align, tabStops == null ? null : tabStops.iterator(), properties, modelGenerated, position);
    }

    /**
     * Complete constructor for a ParagraphStyle. Tab stops of type INVALID are skipped.
     *
     * @param parent a parent paragraph style or null for no parent
     * @param name the style (id) name
     * @param align the paragraph align
     * @param tabStops the tab stops
     * @param properties the paragraph properties
     */
    ParagraphStyle(ParagraphStyle parent, String name, ParagraphAlign align, Iterator<TabStop> tabStops,
            HashMap properties, boolean modelGenerated, int position)
    {
    	mParent = parent;
        mName = name;

        mAlign = align;
        // Null means inherit the tab stops from the parent. An empty iterator gives an empty list
        // instead, which hides the parent's tab stops, so the style then has zero tab stops.
        if (tabStops != null)
        {
            mTabStops = new ArrayList<>();
            while (tabStops.hasNext())
            {
            	TabStop tabStop = tabStops.next();
            	// INVALID entries are dropped here, so indexes in getTabStop count only the stops
            	// that were kept.
            	if (!tabStop.getType().equals(TabStop.INVALID))
            	{
            		mTabStops.add(tabStop);
            	}
            }
        }

        // The passed map is wrapped in a new ParagraphPropertiesMap. Null gives an empty map, so
        // mProperties is set in every constructor.
        mProperties = properties == null ? new ParagraphPropertiesMap() : new ParagraphPropertiesMap(properties);
        mModelGenerated = modelGenerated;
        mPosition = position;
    }

    /**
     * Creates a new paragraph style from the current paragraph properties.
     * The style of the paragraph (or the passed default style) will be used as parent.
     *
     * @param name the name of the paragraph style
     * @param paragraph the paragraph containing the property values instance
     * @return a resulting paragraph style object initialized with the current paragraph properties
     */
    static ParagraphStyle createFromParagraphProperties(String name, Paragraph paragraph, ParagraphStyle defaultStyle,
    		boolean referenceAutomaticParent)
    {
    	// The new style's parent is the paragraph's own style, or the passed default when the
    	// paragraph has none.
    	ParagraphStyle style = paragraph.getStyle(true);
    	if (style == null)
    	{
    		style = defaultStyle;
    	}
		ParagraphAlign align;
		List<TabStop> tabs;
		// Model-aligned paragraphs store no align and no tab stops, so the style inherits both
		// from its parent.
		if (paragraph.isModelAligned())
		{
			align = null;
			tabs = null;
		}
		else
		{
			align = paragraph.getAlign();
			tabs = paragraph.getTabStops();
		}
		HashMap<String, Object> properties = paragraph.getProperties();
		// An explicit paragraph without properties keeps null here. The map steps below are then
		// skipped unless automatic parents are merged in.
		if (properties == null && !paragraph.isExplicit())
		{
			properties = new HashMap<>();
		}
		// The walk folds every automatic ancestor into this map, and the first non-automatic
		// ancestor, or null, becomes the parent. Nearer values win. If the paragraph sets SIZE and
		// the parent AutomaticStyle0 sets SIZE and BOLD, the paragraph's SIZE is kept and BOLD is
		// added.
		if (!referenceAutomaticParent)
		{
			// skip automatic parent styles in order to retrieve stored properties
			while (style != null && style.isAutomatic())
			{
				if (properties == null)
				{
					properties = new HashMap<>();
				}
				HashMap<Object,Object> props = style.getProperties().toHashMap();
				for (Map.Entry e : props.entrySet())
				{
					Object key = e.getKey();
					if (!properties.containsKey(key))
					{
						Object value = e.getValue();
						if (value != null)
						{
							properties.put((String)key, value);
						}
					}
				}

				style = style.getParent();
			}
		}
		if (properties != null)
		{
			if (!paragraph.isExplicit())
			{
				// These overrides match the adjustments in compare(Paragraph, Map), so the style
				// built here compares equal to its paragraph.
				properties.put("WIDOWS", NON_EXPLICIT_WIDOWS);
				properties.put("ORPHANS", NON_EXPLICIT_WIDOWS);
				properties.put("FIRST_INDENT_COMPATIBILITY", Boolean.TRUE);
			}
			// Removals and replacements are collected first and applied after the loop, because
			// changing the map while iterating its entry set would throw
			// ConcurrentModificationException.
			ArrayList<String> remove = new ArrayList<>();
			HashMap<String, Object> replace = new HashMap<>();
			for (Iterator<Map.Entry<String, Object>> it = properties.entrySet().iterator(); it.hasNext(); )
			{
				Map.Entry<String, Object> e = it.next();
				String key = e.getKey();
				Object value = e.getValue();
				// EXPLICIT_NULL becomes the property's default. Without a default, the key is
				// removed and the value is inherited from the parent instead.
				if (value == Paragraph.EXPLICIT_NULL)
				{
					value = ParagraphPropertiesMap.getDefaultValue(key);
					if (value != null)
					{
						replace.put(key, value);
					}

				}
				if (value == null)
				{
					remove.add(key);
				}
			}
			for (String key : remove)
			{
				properties.remove(key);
			}
			for (Map.Entry<String, Object> e : replace.entrySet())
			{
				properties.put(e.getKey(), e.getValue());
			}
		}

		if (properties != null)
		{
	        // Remove properties set from model
			ArrayList remove = new ArrayList();
	        for (Iterator it = properties.keySet().iterator(); it.hasNext(); )
	        {
	        	String property = (String)it.next();
	        	if (paragraph.isPropertySetFromModel(property))
	        	{
	        		remove.add(property);
	        	}
	        }
	        for (Iterator it = remove.iterator(); it.hasNext(); )
	        {
	        	properties.remove(it.next());
	        }
		}

		// Styles built here are never model generated and always have position 0.
		return new ParagraphStyle(style, name, align, tabs, properties, false, 0);
    }

    /**
     * Returns the paragraph style name
     * @return the paragraph style name
     */
    public String getName()
    {
        return mName;
    }

    /**
     * Returns the value of a paragraph property or null if the property is not set
     *
     * <p>
     * If the property value is not explicitly set on this style the value will be
     * retrieved from the parent style if there is one.
     *
     * @param name the name of the requested paragraph property
     * @return the value of the paragraph property or null if the property is not set
     * @see de.dorrevia.mtext.editor.model.ParagraphProperties
     */
    public Object getPropertyValue(String name)
    {
    	// A null value counts as unset. Lookup walks up the parent chain, so storing null can
    	// never hide a parent's value.
    	Object result = mProperties == null ? null : mProperties.getPropertyValue(name);
    	if (result == null && mParent != null)
    	{
    		return mParent.getPropertyValue(name);
    	}
    	return result;
    }

    /**
     * Returns the value of a paragraph property or null if the property is not set
     *
     * <p>
     * If this is a built-in style and fromBuiltInStyle is false, null is returned.
     *
     * @param name the name of the requested paragraph property
     * @param fromBuiltInStyle true if property must be retrieved even if part of built-in style
     * @return the value of the paragraph property or null if the property is not set
     * @see de.dorrevia.mtext.editor.model.ParagraphProperties
     */
    public Object getPropertyValue(String name, boolean fromBuiltInStyle)
    {
    	// The built-in check runs again at each level. With fromBuiltInStyle false, the walk ends
    	// with null at the first built-in style in the chain.
    	if (fromBuiltInStyle || !isBuiltIn())
    	{
	        Object result = mProperties == null ? null : mProperties.getPropertyValue(name);
	        if (result == null && mParent != null)
	        {
	            return mParent.getPropertyValue(name, fromBuiltInStyle);
	        }
	        return result;
    	}
    	else
    	{
    		return null;
    	}
    }

    /**
     * Returns the value of a paragraph property or the default from the passed map
     * if the property is not set
     *
     * @param name the name of the requested paragraph property
     * @param defaults the map where we get the default property from if not set so far
     * @return the value of the paragraph property or the default value
     * @see de.dorrevia.mtext.editor.model.ParagraphProperties
     */
    Object getPropertyValue(String name, Map<String, Object> defaults)
    {
    	// The defaults map is only consulted when the whole parent chain yields null. An empty map
    	// makes this a plain chain lookup.
    	Object result = getPropertyValue(name);
    	return result == null ? defaults.get(name) : result;
    }

    /**
     * Returns the current paragraph align
     * @return the current paragraph align
     */
    public ParagraphAlign getAlign()
    {
    	// The align comes from the nearest style that sets one, and is ALIGN_LEFT when none in the
    	// chain does.
    	if (mAlign != null)
    	{
    		return mAlign;
    	}
    	else if (mParent != null)
    	{
    		return mParent.getAlign();
    	}
    	return ParagraphAlign.ALIGN_LEFT;
    }

    /**
     * Sets the paragraph align
     * @param align the paragraph align
     */
    public void setAlign(ParagraphAlign align)
    {
        // On a read-only style the call is ignored without any error.
        if (!mReadOnly)
        {
            mAlign = align;
        }
    }

    /**
     * Returns whether this style has an align set or not. Otherwise the align is
     * retrieved from a parent style.
     * @return true if an align is set
     */
    public boolean isAlignSet()
    {
    	return mAlign != null;
    }

    /**
     * Returns this paragraph styles properties
     * @return on readonly styles a clone, otherwise the style properties directly
     */
    public ParagraphPropertiesMap getProperties()
    {
    	// A read-only style hands out a copy, so changes made through the returned map are lost.
    	// Writable styles return the live map.
    	return mReadOnly ? new ParagraphPropertiesMap(mProperties.toHashMap()) : mProperties;
    }

    /**
     * Returns all paragraph styles properties including inherited values
     *
     * @param includeParent if set to true and the style has a parent the returned
     *   map will contain the merged properties of this style and its parent styles. It
     *   will not modify this style.
     *
     * @return a map containing all style properties of this style and its parents
     *
     * @see #getPropertyValue(String)
     */
    public ParagraphPropertiesMap getProperties(boolean includeParent)
    {
    	if (includeParent)
    	{
	        HashMap<String,Object> result = getAllProperties();
	        return new ParagraphPropertiesMap(result);
    	}
    	else
    	{
    		return getProperties();
    	}
    }

    /**
     * Merges properties up the chain, and the nearest style wins for each key. Read-only ancestors
     * are copied on each call.
     */
    HashMap<String,Object> getAllProperties()
    {
        HashMap<String,Object> result = new HashMap<>();
        ParagraphStyle style = this;
        while (style != null)
        {
	        ParagraphPropertiesMap props = style.getProperties();
	        if (props != null)
	        {
                Iterator<String> keys = props.getPropertyNames();
	        	while (keys.hasNext())
	        	{
                    String key = keys.next();
	        		if (!result.containsKey(key))
	        		{
	        			result.put(key, props.getPropertyValue(key));
	        		}
	        	}
	        }

	        style = style.getParent();
	    }
        return result;
    }

    /**
     * Returns the base style this style is inherited from or null if this
     * style has no parent
     * @return the base style or null if there is none
     */
    public ParagraphStyle getParent()
    {
    	return mParent;
    }

    /**
     * Returns the number of custom tab positions.
     *
     * @return the number of custom tab positions
     */
    public int getTabStopCount()
    {
        // A list of its own, even an empty one, hides the parent's tab stops.
        if (mTabStops != null)
        {
            return mTabStops.size();
        }
        if (mParent != null)
        {
        	return mParent.getTabStopCount();
        }
        return 0;
    }

    /**
     * Returns a copy of the custom tab position list or null if there are none.
     *
     * @return the tab stops or null if there are none
     */
    public List<TabStop> getTabStops()
    {
        return getTabStops(true);
    }

    /**
     * Returns the custom tab position list or null if there are none.
     *
     * @param clone true if a copy of the original list is supposed to be created
     * @return the tab stops or null if there are none
     */
    public List<TabStop> getTabStops(boolean clone)
    {
        if (mTabStops != null)
        {
        	// The cast holds because the constructor always builds an ArrayList. The clone is
        	// shallow: TabStop instances are shared, and with clone false the caller gets the live
        	// list.
        	return clone ? (ArrayList<TabStop>)((ArrayList<TabStop>)mTabStops).clone() : mTabStops;
        }
        if (mParent != null)
        {
        	return mParent.getTabStops(clone);
        }
        return null;
    }

    /**
     * Returns the tab stop identified by the passed index.
     * <p>
     * Tab stop indexes start with zero. See {@link #getTabStopCount()} for the current number of tab stops.
     * </p>
     *
     * @param index the requested tab stop index
     * @return the tab stop identified by the passed index
     * @throws IndexOutOfBoundsException if no tab stop for the passed index exists
     */
    public TabStop getTabStop(final int index) throws IndexOutOfBoundsException
    {
        // The message reports the count resolved through the parent chain.
        if (index < 0)
        {
            throw new IndexOutOfBoundsException("TabStop index out of bounds. Requested " +
                index + " available " + getTabStopCount());
        }

        int i = index;
        if (mTabStops != null)
        {
            for (Iterator it = mTabStops.iterator(); it.hasNext(); )
            {
            	TabStop result = (TabStop)it.next();
            	if (i == 0)
            	{
            		return result;
            	}
            	i--;
            }
        }
        else if (mParent != null)
        {
        	return mParent.getTabStop(index);
        }
        // Reached when the index is at or past this style's own count, or when no style in the
        // chain has tab stops.
        throw new IndexOutOfBoundsException("TabStop index out of bounds. Requested " +
            index + " available " + getTabStopCount());
    }

    /**
     * Looks only at this style's own tab stops, never the parent's. The last stop is taken in
     * TabStop's natural order, and stops that compare equal collapse into one.
     */
    TabStop getLastTabStop()
    {
    	if (mTabStops == null)
    	{
    		return null;
    	}
    	if (mTabStops.isEmpty())
    	{
    		return null;
    	}
    	SortedSet<TabStop> sortedTabs = new TreeSet<>();
    	sortedTabs.addAll(mTabStops);
    	return sortedTabs.last();
    }

    /**
     * Returns whether this paragraph style is autogenerated or not
     * @return true if this style is autogenerated
     */
    public boolean isModelGenerated()
    {
    	return mModelGenerated;
    }

    /**
     * Returns the position of this model element
     * @return the position of this model element
     */
    public int getPosition()
    {
        return mPosition;
    }

    /**
     * Returns whether this is an automatic style this style was created to
     * store automatic style states.
     * @return whether this is an automatic style or not
     */
    public boolean isAutomatic()
    {
    	// A case-sensitive prefix test, so names such as AutomaticStyle0 and AutomaticStyleX3 both
    	// count as automatic.
    	return mName.startsWith(ParagraphStyleManager.AUTOMATIC_STYLE_NAME);
    }

    /**
     * Returns whether this is a built-in style this style must not be retrieved from
     * and stored to MText. The list of built-in styles is implementor-fixed.
     * @return whether this is a built-in style or not
     */
    public boolean isBuiltIn()
    {
    	return false;
    }

    /**
     * Null matches an empty collection, so null compared with an empty list gives true. Null
     * against any other non-null value, including an empty string, gives false.
     */
    private boolean compareValues(Object value1, Object value2)
    {
    	if (value1 == null)
    	{
    		if (value2 instanceof Set)
    		{
    			return ((Set)value2).isEmpty();
    		}
    		if (value2 instanceof Collection)
    		{
    			return ((Collection)value2).isEmpty();
    		}
    		return value2 == null;
    	}
    	else if (value2 == null)
    	{
    		if (value1 instanceof Set)
    		{
    			return ((Set)value1).isEmpty();
    		}
    		if (value1 instanceof Collection)
    		{
    			return ((Collection)value1).isEmpty();
    		}
    		return false;
    	}
    	else
    	{
        	return value1.equals(value2);
    	}
    }

    /**
     * Properties named here are left out of both property comparison loops.
     */
    private static final HashSet IGNORED_STYLES = new HashSet();
    static
    {
    	IGNORED_STYLES.add("BULLET_DEFAULTS");
    }

    public boolean compare(String propertyName, Object value)
    {
		return compareValues(getPropertyValue(propertyName), value);
    }

    public boolean compare(ParagraphAlign align)
    {
		return compareValues(getAlign(), align);
    }

    public boolean compare(List<TabStop> tabs)
    {
		return compareValues(getTabStops(), tabs);
    }

    public boolean compare(Paragraph paragraph, Map<String, Object> styleDefaults)
    {
    	// A model-generated style placed after the paragraph's offset never matches that
    	// paragraph.
    	if (mModelGenerated && mPosition > paragraph.getDocumentOffset())
    	{
    		return false;
    	}
		if (!compareValues(getAlign(), paragraph.getAlign()))
		{
			return false;
		}
		// Uncloned lists are enough here, since they are only read.
		if (!compareValues(getTabStops(false), paragraph.getTabStops(false)))
		{
			return false;
		}
        for (int i = 0; i < ParagraphProperties.PROPERTY_NAMES.length; i++)
        {
        	String prop = ParagraphProperties.PROPERTY_NAMES[i];
        	if (!IGNORED_STYLES.contains(prop))
        	{
            	// A property set from the model must stay unset along this style's chain.
            	// Otherwise the style does not match.
            	if (paragraph.isPropertySetFromModel(prop))
            	{
            		if (getPropertyValue(prop, Collections.EMPTY_MAP) != null)
            		{
            			return false;
            		}
            	}
        		Object value = paragraph.getPropertyValue(prop, false);
        		// EXPLICIT_NULL resolves to the property default, then to the value from the
        		// paragraph's style.
        		if (value == Paragraph.EXPLICIT_NULL)
        		{
        			value = ParagraphPropertiesMap.getDefaultValue(prop);
        			if (value == null)
        			{
        				value = paragraph.getStyleProperty(prop);
        			}
        		}
        		if (!paragraph.isExplicit() && value == null)
        		{
        			// Adjust non explicit default values
        			if ("WIDOWS".equals(prop) ||
        				"ORPHANS".equals(prop))
        			{
        				value = NON_EXPLICIT_WIDOWS;
        			}
        			if ("FIRST_INDENT_COMPATIBILITY".equals(prop))
        			{
        				value = Boolean.TRUE;
        			}
        		}
        		Object thisValue = getPropertyValue(prop, styleDefaults);
        		// An unset paragraph value is compared as the default, so a style that stores the
        		// default value still matches.
        		if (value == null && thisValue != null)
        		{
        			value = ParagraphPropertiesMap.getDefaultValue(prop);
        		}
        		// A BULLET_NUMBER_VALUE of Integer.MAX_VALUE counts as unset when the style
        		// resolves no value.
        		if (thisValue == null &&
        			"BULLET_NUMBER_VALUE".equals(prop) &&
        			value instanceof Integer && ((Integer)value).intValue() == Integer.MAX_VALUE)
        		{
        			value = null;
        		}
        		if (!compareValues(thisValue, value))
        		{
        			return false;
        		}
        	}
        }
        return true;
    }

    public boolean compare(Object obj)
    {
   		return compareTo(obj) == 0;
    }

	/**
	 * Compares this paragraph style (+parents) with another one.
	 *
	 * @return 0 for no differences, -1 for null, 1 otherwise
	 */
	@Override
	public int compareTo(Object obj)
	{
		if (obj == null)
		{
			return -1;
		}
		if (obj == this)
		{
			return 0;
		}
		if (!(obj instanceof ParagraphStyle))
		{
			return 1;
		}
		ParagraphStyle style = (ParagraphStyle)obj;
		if (!compareValues(this.getAlign(), style.getAlign()))
		{
			return 1;
		}
		if (!compareValues(getTabStops(), style.getTabStops()))
		{
			return 1;
		}
        for (int i = 0; i < ParagraphProperties.PROPERTY_NAMES.length; i++)
        {
        	String prop = ParagraphProperties.PROPERTY_NAMES[i];
        	if (!IGNORED_STYLES.contains(prop))
        	{
	    		Object value = style.getPropertyValue(prop);
	        	if (!compareValues(getPropertyValue(prop), value))
	        	{
	        		return 1;
	        	}
        	}
        }
		return 0;
	}

	/**
	 * Returns -1 at the first mismatch. Otherwise it returns how many explicitly set values
	 * matched: for example, a set align and two matching properties count 3, plus the parent's
	 * result. Tab stops are not compared.
	 */
	public int compareExplicitProperties(ParagraphStyle other)
	{
		int result = 0;
		if (mAlign != null)
		{
			if (!compareValues(mAlign, other.getAlign()))
			{
				return -1;
			}
			result++;
		}
		if (mProperties != null)
		{
			for (Iterator it = mProperties.getPropertyNames(); it.hasNext(); )
			{
				String property = (String)it.next();
				Object propertyValue = mProperties.getPropertyValue(property);
				Object otherValue = other.getPropertyValue(property);
				// When the other style leaves a property unset, it is compared as that property's
				// default.
				if (propertyValue != null && otherValue == null)
				{
					otherValue = ParagraphPropertiesMap.getDefaultValue(property);
				}
				if (!compareValues(propertyValue, otherValue))
				{
					return -1;
				}
				result++;
			}
		}
		if (mParent != null)
		{
			int parentResult = mParent.compareExplicitProperties(other);
			if (parentResult < 0)
			{
				return -1;
			}
			result += parentResult;
		}
		return result;
	}

    @Override
    public String toString()
    {
    	StringBuffer result = new StringBuffer();
    	result.append("Style ");
    	result.append(getName());
    	listProperties(result);

    	return result.toString();
    }

    private void listProperties(StringBuffer result)
    {
    	if (mAlign != null)
    	{
    		result.append(" align=");
    		result.append(mAlign);
    	}
    	if (mProperties != null)
    	{
    		for (Iterator it = mProperties.getPropertyNames(); it.hasNext(); )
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
     * Compares this style's own values, not inherited ones. A null parentStyleName matches only a
     * style with no parent, and is read as "default" when a parent exists.
     */
    public boolean equals(String parentStyleName, ParagraphAlign align, List<TabStop> tabs, HashMap<String,Object> properties)
    {
		if (mAlign == null)
		{
			if (align != null)
			{
				return false;
			}
		}
		else if (!mAlign.equals(align))
		{
			return false;
		}
		if (mParent == null)
		{
			if (parentStyleName != null)
			{
				return false;
			}
		}
		else
		{
			if (parentStyleName == null)
			{
				parentStyleName = "default";
			}
			if (!mParent.getName().equals(parentStyleName))
			{
				return false;
			}
		}
		if (mProperties == null)
		{
			if (properties != null)
			{
				return false;
			}
		}
		else if (!mProperties.equals(new ParagraphPropertiesMap(properties)))
		{
			return false;
		}
		if (mTabStops == null)
		{
			if (tabs != null)
			{
				return false;
			}
		}
		else if (!mTabStops.equals(tabs))
		{
			return false;
		}
		return true;
    }

    /**
     * A snapshot that holds the parent by name, so the style can be rebuilt in a manager. The tab
     * list is copied, but TabStop instances are shared. The read-only flag is not kept.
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
            if (source.mTabStops != null)
            {
                mTabStops = new ArrayList<>();
                mTabStops.addAll(source.mTabStops);
            }
            else
            {
                mTabStops = null;
            }
            if (source.mProperties != null)
            {
                mProperties = new ParagraphPropertiesMap(source.mProperties.toHashMap());
            }
            else
            {
                mProperties = null;
            }
        	if (source.mParent != null)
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

        /**
         * The parent is looked up by name at rebuild time. An unknown name gives null, and the
         * manager then substitutes its default style. Registering replaces any style of the same
         * name.
         */
        ParagraphStyle create(ParagraphStyleManager manager)
        {
        	ParagraphStyle parent = null;
        	if (mParent != null)
        	{
        		parent = manager.getStyle(mParent);
        	}
            HashMap properties = mProperties == null ? null : mProperties.toHashMap();
            return manager.createStyle(parent, mName, mAlign, mTabStops, properties, mModelGenerated, mPosition);
        }

        String getParent()
        {
            return mParent;
        }

        String getName()
        {
            return mName;
        }

    }

    /**
     * Returns true if this paragraph style is read only. If this paragraph style is
     * read only no changes can be made to it.
     *
     * @return true if this paragraph style is read only
     */
    public boolean isReadOnly()
    {
        return mReadOnly;
    }

    /**
     * Sets the read only flag on this paragraph style. If this paragraph style is
     * read only no changes can be made to it.
     *
     * @param readOnly the value to set, true for readonly, false for not read only
     */
    public void setReadOnly(boolean readOnly)
    {
        // Affects only setAlign and getProperties.
        mReadOnly = readOnly;
    }
}
