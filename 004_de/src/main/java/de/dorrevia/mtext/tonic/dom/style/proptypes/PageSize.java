/*
 * Defines named paper sizes and builds custom ones, using one name registry for both lookup and
 * serialization. Each predefined constant registers itself in BY_NAME from its constructor.
 * newPageSize prefers a registry hit by name and otherwise requires both dimensions. For
 * registered names the serialized width and height are suppressed, so the name alone carries the
 * size, and equality covers name, width and height.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.util.HashMap;
import java.util.Map;

public class PageSize
{
	/**
	 * Must stay declared above the constants, because static fields initialize in textual order
	 * and each constant's constructor puts itself into this map, which would still be null. Lookup
	 * is case-sensitive, so "a4" finds nothing.
	 */
	public static Map<String, PageSize> BY_NAME = new HashMap<String, PageSize>();

	/**
	 * ISO A, B and C series in portrait orientation, with width before height, in millimetres.
	 */
	public static final PageSize A10 = new PageSize("A10", new UnitValue(26.0, UnitValue.Unit.MM), new UnitValue(37.0, UnitValue.Unit.MM), true);
	public static final PageSize A9 = new PageSize("A9", new UnitValue(37.0, UnitValue.Unit.MM), new UnitValue(52.0, UnitValue.Unit.MM), true);
	public static final PageSize A8 = new PageSize("A8", new UnitValue(52.0, UnitValue.Unit.MM), new UnitValue(74.0, UnitValue.Unit.MM), true);
	public static final PageSize A7 = new PageSize("A7", new UnitValue(74.0, UnitValue.Unit.MM), new UnitValue(105.0, UnitValue.Unit.MM), true);
	public static final PageSize A6 = new PageSize("A6", new UnitValue(105.0, UnitValue.Unit.MM), new UnitValue(148.0, UnitValue.Unit.MM), true);
	public static final PageSize A5 = new PageSize("A5", new UnitValue(148.0, UnitValue.Unit.MM), new UnitValue(210.0, UnitValue.Unit.MM), true);
	public static final PageSize A4 = new PageSize("A4", new UnitValue(210.0, UnitValue.Unit.MM), new UnitValue(297.0, UnitValue.Unit.MM), true);
	public static final PageSize A3 = new PageSize("A3", new UnitValue(297.0, UnitValue.Unit.MM), new UnitValue(420.0, UnitValue.Unit.MM), true);
	public static final PageSize A2 = new PageSize("A2", new UnitValue(420.0, UnitValue.Unit.MM), new UnitValue(594.0, UnitValue.Unit.MM), true);
	public static final PageSize A1 = new PageSize("A1", new UnitValue(594.0, UnitValue.Unit.MM), new UnitValue(841.0, UnitValue.Unit.MM), true);
	public static final PageSize A0 = new PageSize("A0", new UnitValue(841.0, UnitValue.Unit.MM), new UnitValue(1189.0, UnitValue.Unit.MM), true);

	public static final PageSize B10 = new PageSize("B10", new UnitValue(31.0, UnitValue.Unit.MM), new UnitValue(44.0, UnitValue.Unit.MM), true);
	public static final PageSize B9 = new PageSize("B9", new UnitValue(44.0, UnitValue.Unit.MM), new UnitValue(62.0, UnitValue.Unit.MM), true);
	public static final PageSize B8 = new PageSize("B8", new UnitValue(62.0, UnitValue.Unit.MM), new UnitValue(88.0, UnitValue.Unit.MM), true);
	public static final PageSize B7 = new PageSize("B7", new UnitValue(88.0, UnitValue.Unit.MM), new UnitValue(125.0, UnitValue.Unit.MM), true);
	public static final PageSize B6 = new PageSize("B6", new UnitValue(125.0, UnitValue.Unit.MM), new UnitValue(176.0, UnitValue.Unit.MM), true);
	public static final PageSize B5 = new PageSize("B5", new UnitValue(176.0, UnitValue.Unit.MM), new UnitValue(250.0, UnitValue.Unit.MM), true);
	public static final PageSize B4 = new PageSize("B4", new UnitValue(250.0, UnitValue.Unit.MM), new UnitValue(353.0, UnitValue.Unit.MM), true);
	public static final PageSize B3 = new PageSize("B3", new UnitValue(353.0, UnitValue.Unit.MM), new UnitValue(500.0, UnitValue.Unit.MM), true);
	public static final PageSize B2 = new PageSize("B2", new UnitValue(500.0, UnitValue.Unit.MM), new UnitValue(707.0, UnitValue.Unit.MM), true);
	public static final PageSize B1 = new PageSize("B1", new UnitValue(707.0, UnitValue.Unit.MM), new UnitValue(1000.0, UnitValue.Unit.MM), true);
	public static final PageSize B0 = new PageSize("B0", new UnitValue(1000.0, UnitValue.Unit.MM), new UnitValue(1414.0, UnitValue.Unit.MM), true);

	public static final PageSize C10 = new PageSize("C10", new UnitValue(28.0, UnitValue.Unit.MM), new UnitValue(40.0, UnitValue.Unit.MM), true);
	public static final PageSize C9 = new PageSize("C9", new UnitValue(40.0, UnitValue.Unit.MM), new UnitValue(57.0, UnitValue.Unit.MM), true);
	public static final PageSize C8 = new PageSize("C8", new UnitValue(57.0, UnitValue.Unit.MM), new UnitValue(81.0, UnitValue.Unit.MM), true);
	public static final PageSize C7 = new PageSize("C7", new UnitValue(81.0, UnitValue.Unit.MM), new UnitValue(114.0, UnitValue.Unit.MM), true);
	public static final PageSize C6 = new PageSize("C6", new UnitValue(114.0, UnitValue.Unit.MM), new UnitValue(162.0, UnitValue.Unit.MM), true);
	public static final PageSize C5 = new PageSize("C5", new UnitValue(162.0, UnitValue.Unit.MM), new UnitValue(229.0, UnitValue.Unit.MM), true);
	public static final PageSize C4 = new PageSize("C4", new UnitValue(229.0, UnitValue.Unit.MM), new UnitValue(324.0, UnitValue.Unit.MM), true);
	public static final PageSize C3 = new PageSize("C3", new UnitValue(324.0, UnitValue.Unit.MM), new UnitValue(458.0, UnitValue.Unit.MM), true);
	public static final PageSize C2 = new PageSize("C2", new UnitValue(458.0, UnitValue.Unit.MM), new UnitValue(648.0, UnitValue.Unit.MM), true);
	public static final PageSize C1 = new PageSize("C1", new UnitValue(648.0, UnitValue.Unit.MM), new UnitValue(917.0, UnitValue.Unit.MM), true);
	public static final PageSize C0 = new PageSize("C0", new UnitValue(917.0, UnitValue.Unit.MM), new UnitValue(1297.0, UnitValue.Unit.MM), true);

	/**
	 * Letter and Legal are 8.5 inches wide, given in millimetres: 8.5 × 25.4 = 215.9.
	 */
	public static final PageSize LETTER = new PageSize("Letter", new UnitValue(215.9, UnitValue.Unit.MM), new UnitValue(279.4, UnitValue.Unit.MM), true);
	public static final PageSize LEGAL = new PageSize("Legal", new UnitValue(215.9, UnitValue.Unit.MM), new UnitValue(355.6, UnitValue.Unit.MM), true);

	/**
	 * Same instance as A4, not a separate registry entry.
	 */
	public static final PageSize DEFAULT = A4;

	private final String mName;
    private final UnitValue mWidth;
    private final UnitValue mHeight;

    /**
     * Only the predefined constants pass internal as true; sizes built by newPageSize are never
     * registered, so fromName cannot find them.
     */
    private PageSize(String name, UnitValue width, UnitValue height, boolean internal)
    {
    	this.mName = name;
    	this.mWidth = width;
    	this.mHeight = height;

    	if (internal)
    	{
    		BY_NAME.put(name, this);
    	}
    }


    @Override
    public String toString()
    {
    	// The width x height form, built from UnitValue.toString, appears only for a custom size
    	// created without a name.
    	if (this.mName != null)
    	{
    		return this.mName;
    	}

    	StringBuilder result = new StringBuilder();
    	result.append(this.mWidth);
    	result.append(" x ");
    	result.append(this.mHeight);

    	return result.toString();
    }

    public String getName()
    {
    	return mName;
    }

	public UnitValue getWidth()
	{
		return this.mWidth;
	}

	public UnitValue getHeight()
	{
		return mHeight;
	}

	/**
	 * Returns null when the name is registered, leaving newPageSize to rebuild the size from the
	 * name alone; a custom size named "Foo" misses the registry and so writes its dimensions.
	 */
	@Attribute(name="width")
	public UnitValue getSerializedWidth()
	{
		if ((mName != null) && (fromName(mName) != null))
		{
			return null;
		}
		else
		{
			return mWidth;
		}
	}

	@Attribute(name="height")
	public UnitValue getSerializedHeight()
	{
		if ((mName != null) && (fromName(mName) != null))
		{
			return null;
		}
		else
		{
			return mHeight;
		}
	}

	/**
	 * Plain HashMap lookup, so a null or unknown name returns null.
	 */
	public static PageSize fromName(String name)
    {
    	return BY_NAME.get(name);
    }

    /**
     * A registered name wins and any given dimensions are ignored; otherwise both dimensions must
     * be present; otherwise a SerializationException is thrown. Example: ("X", null, null) fails
     * with "Page size X is not known.", while ("", null, null) misses the registry and reports the
     * missing width or height.
     */
    public static PageSize newPageSize(
    		String name
    		, UnitValue serializedWidth
    		, UnitValue serializedHeight
    		) throws SerializationException
    {
    	if (name != null)
    	{
    		PageSize result = fromName(name);
    		if (result != null)
    		{
    			return result;
    		}
    	}

    	if (serializedWidth != null && serializedHeight != null)
    	{
    		// The given name is kept even when unknown, so toString shows that name rather than
    		// the dimensions.
    		return new PageSize(name, serializedWidth, serializedHeight, false);
    	}

    	String message;
    	if (name != null && name.length() != 0)
    	{
    		message = "Page size " + name + " is not known.";
    	}
    	else
    	{
    		message = "Page width or page height missing in the PageSize element.";
    	}

    	throw new SerializationException(message);
	}

	/**
	 * Hashes the same three fields that equals compares, so equal sizes hash alike.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.mHeight == null) ? 0 : this.mHeight.hashCode());
		result = prime * result + ((this.mName == null) ? 0 : this.mName.hashCode());
		result = prime * result + ((this.mWidth == null) ? 0 : this.mWidth.hashCode());
		return result;
	}


	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		// The name takes part, so an unnamed custom size of 210 x 297 mm is not equal to A4.
		PageSize other = (PageSize) obj;
		if (this.mHeight == null)
		{
			if (other.mHeight != null)
			{
				return false;
			}
		}
		else if (!this.mHeight.equals(other.mHeight))
		{
			return false;
		}
		if (this.mName == null)
		{
			if (other.mName != null)
			{
				return false;
			}
		}
		else if (!this.mName.equals(other.mName))
		{
			return false;
		}
		if (this.mWidth == null)
		{
			if (other.mWidth != null)
			{
				return false;
			}
		}
		else if (!this.mWidth.equals(other.mWidth))
		{
			return false;
		}
		return true;
	}
}
