/*
 * Paper sizes as width and height pairs, with named A, B and C series plus Letter and Legal
 * constants, each listed with width below height. Equality allows a difference of 1 in width and
 * in height. getFormatName uses that to match a size against the 35 known formats, turning a
 * landscape size to portrait first.
 */
package de.dorrevia.moms.controljob.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PageDimension implements Serializable
{
	public static final PageDimension A0 = new PageDimension(841, 1189, "A0");
	public static final PageDimension A1 = new PageDimension(594, 841, "A1");
	public static final PageDimension A2 = new PageDimension(420, 594, "A2");
	public static final PageDimension A3 = new PageDimension(297, 420, "A3");
	public static final PageDimension A4 = new PageDimension(210, 297, "A4");
	public static final PageDimension A5 = new PageDimension(148, 210, "A5");
	public static final PageDimension A6 = new PageDimension(105, 148, "A6");
	public static final PageDimension A7 = new PageDimension(74, 105, "A7");
	public static final PageDimension A8 = new PageDimension(52, 74, "A8");
	public static final PageDimension A9 = new PageDimension(37, 52, "A9");
	public static final PageDimension A10 = new PageDimension(26, 37, "A10");

	public static final PageDimension B0 = new PageDimension(1000, 1414, "B0");
	public static final PageDimension B1 = new PageDimension(707, 1000, "B1");
	public static final PageDimension B2 = new PageDimension(500, 707, "B2");
	public static final PageDimension B3 = new PageDimension(353, 500, "B3");
	public static final PageDimension B4 = new PageDimension(250, 353, "B4");
	public static final PageDimension B5 = new PageDimension(176, 250, "B5");
	public static final PageDimension B6 = new PageDimension(125, 176, "B6");
	public static final PageDimension B7 = new PageDimension(88, 125, "B7");
	public static final PageDimension B8 = new PageDimension(62, 88, "B8");
	public static final PageDimension B9 = new PageDimension(44, 62, "B9");
	public static final PageDimension B10 = new PageDimension(31, 44, "B10");

	public static final PageDimension C0 = new PageDimension(917, 1297, "C0");
	public static final PageDimension C1 = new PageDimension(648, 917, "C1");
	public static final PageDimension C2 = new PageDimension(458, 648, "C2");
	public static final PageDimension C3 = new PageDimension(324, 458, "C3");
	public static final PageDimension C4 = new PageDimension(229, 324, "C4");
	public static final PageDimension C5 = new PageDimension(162, 229, "C5");
	public static final PageDimension C6 = new PageDimension(114, 162, "C6");
	public static final PageDimension C7 = new PageDimension(81, 114, "C7");
	public static final PageDimension C8 = new PageDimension(57, 81, "C8");
	public static final PageDimension C9 = new PageDimension(40, 57, "C9");
	public static final PageDimension C10 = new PageDimension(28, 40, "C10");

	public static final PageDimension LETTER = new PageDimension(216, 279, "Letter");
	public static final PageDimension LEGAL = new PageDimension(216, 356, "Legal");

	/**
	 * The same object as A4, not a copy; the setters would change both.
	 */
	public static final PageDimension DEFAULT = A4;

	private static final List<PageDimension> PAGE_FORMATS_A = Arrays.asList(A0, A1, A2, A3, A4, A5, A6, A7, A8, A9, A10);

	private static final List<PageDimension> PAGE_FORMATS_B = Arrays.asList(B0, B1, B2, B3, B4, B5, B6, B7, B8, B9, B10);

	private static final List<PageDimension> PAGE_FORMATS_C = Arrays.asList(C0, C1, C2, C3, C4, C5, C6, C7, C8, C9, C10);

	/**
	 * Filled in the static block in the order A, B, C, Letter, Legal; indexOf returns the first
	 * match in that order.
	 */
	private static final List<PageDimension> PAGE_FORMATS = new ArrayList<>();
	static
	{
		PAGE_FORMATS.addAll(PAGE_FORMATS_A);
		PAGE_FORMATS.addAll(PAGE_FORMATS_B);
		PAGE_FORMATS.addAll(PAGE_FORMATS_C);
		PAGE_FORMATS.add(LETTER);
		PAGE_FORMATS.add(LEGAL);
	}

	/**
	 * Example: 298 x 211 is wider than tall, so it is probed as 211 x 298. That is within 1 of
	 * A4's 210 x 297 in both values, giving "A4". A size near no entry, such as 300 x 400, gives
	 * null. The argument must be non-null. The probe carries no name, so a found name always comes
	 * from the list entry.
	 */
	public static String getFormatName(PageDimension pageDimension)
	{
		if (pageDimension.width > pageDimension.height)
		{
			pageDimension = new PageDimension(pageDimension.height, pageDimension.width);
		}

		int index = PAGE_FORMATS.indexOf(pageDimension);
		if (index < 0)
		{
			return null;
		}

		return PAGE_FORMATS.get(index).getFormatName();
	}

	private int width;

	private int height;

	private String formatName;

	/**
	 * Leaves width and height at 0 and formatName null.
	 */
	public PageDimension()
	{
	}

	public PageDimension(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	public PageDimension(int width, int height, String formatName)
	{
		this(width, height);
		this.formatName = formatName;
	}

	/**
	 * Ignores formatName, so new PageDimension(211, 296) equals A4.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof PageDimension))
		{
			return false;
		}

		PageDimension dimension = (PageDimension) o;
		return matchWithTolerance(dimension.width, width) && matchWithTolerance(dimension.height, height);
	}

	/**
	 * True when the two values differ by at most 1: 210 and 211 match, while 210 and 212 don't.
	 */
	public static boolean matchWithTolerance(int first, int second)
	{
		if (first == second)
		{
			return true;
		}
		else if (first == second + 1 || first == second - 1)
		{
			return true;
		}

		return false;
	}
	
	/**
	 * Every instance lands in the same hash bucket, so a HashMap or HashSet keyed by dimensions
	 * compares entries through equals and its tolerance.
	 */
	@Override
	public int hashCode()
	{
		// equals() accepts a tolerance, so equal dimensions may differ in width and height;
		// only a constant keeps the hash code consistent with equals().
		return 0;
	}
	
	/**
	 * A4 prints as "A4, width: 210, height: 297"; an unnamed size such as new PageDimension(100,
	 * 200) prints as "width: 100, height: 200".
	 */
	@Override
	public String toString()
	{
		return (formatName != null ? formatName + ", " : "") + "width: " + width + ", height: " + height;
	}
	
	/**
	 * Copies width and height only. A4.clone() has a null formatName and prints without the "A4, "
	 * prefix, though the static getFormatName still maps it to "A4".
	 */
	@Override
	public PageDimension clone()
	{
		return new PageDimension(width, height);
	}
	
	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public String getFormatName()
	{
		return formatName;
	}

	public void setFormatName(String formatName)
	{
		this.formatName = formatName;
	}

}
