/*
 * Defines named paper sizes as constants with width and height in millimetres, each entered into a
 * shared name table during class initialization. newPageSize looks up a name in that table first;
 * otherwise it builds a custom size from explicit dimensions, which is never added to the table.
 * For sizes whose name is in the table, the serialized width and height are omitted, so such a
 * size is written by name only and read back as the same constant. Equality and hashing use name,
 * width and height.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.util.HashMap;
import java.util.Map;

public class PageSize {

	/**
	 * Must stay above the constants: static initializers run in text order and each registering
	 * constructor puts itself here. Keys are matched exactly, so "a4" is not found.
	 */
	public static Map<String, PageSize> BY_NAME = new HashMap<String, PageSize>();

	/**
	 * ISO 216 A series in portrait form, width before height.
	 */
	public static final PageSize A10 = new PageSize("A10", new UnitValue(26.0, UnitValue.Unit.MM),
			new UnitValue(37.0, UnitValue.Unit.MM), true);
	public static final PageSize A9 = new PageSize("A9", new UnitValue(37.0, UnitValue.Unit.MM),
			new UnitValue(52.0, UnitValue.Unit.MM), true);
	public static final PageSize A8 = new PageSize("A8", new UnitValue(52.0, UnitValue.Unit.MM),
			new UnitValue(74.0, UnitValue.Unit.MM), true);
	public static final PageSize A7 = new PageSize("A7", new UnitValue(74.0, UnitValue.Unit.MM),
			new UnitValue(105.0, UnitValue.Unit.MM), true);
	public static final PageSize A6 = new PageSize("A6", new UnitValue(105.0, UnitValue.Unit.MM),
			new UnitValue(148.0, UnitValue.Unit.MM), true);
	public static final PageSize A5 = new PageSize("A5", new UnitValue(148.0, UnitValue.Unit.MM),
			new UnitValue(210.0, UnitValue.Unit.MM), true);
	public static final PageSize A4 = new PageSize("A4", new UnitValue(210.0, UnitValue.Unit.MM),
			new UnitValue(297.0, UnitValue.Unit.MM), true);
	public static final PageSize A3 = new PageSize("A3", new UnitValue(297.0, UnitValue.Unit.MM),
			new UnitValue(420.0, UnitValue.Unit.MM), true);
	public static final PageSize A2 = new PageSize("A2", new UnitValue(420.0, UnitValue.Unit.MM),
			new UnitValue(594.0, UnitValue.Unit.MM), true);
	public static final PageSize A1 = new PageSize("A1", new UnitValue(594.0, UnitValue.Unit.MM),
			new UnitValue(841.0, UnitValue.Unit.MM), true);
	public static final PageSize A0 = new PageSize("A0", new UnitValue(841.0, UnitValue.Unit.MM),
			new UnitValue(1189.0, UnitValue.Unit.MM), true);

	/**
	 * B series, same layout as the A series.
	 */
	public static final PageSize B10 = new PageSize("B10", new UnitValue(31.0, UnitValue.Unit.MM),
			new UnitValue(44.0, UnitValue.Unit.MM), true);
	public static final PageSize B9 = new PageSize("B9", new UnitValue(44.0, UnitValue.Unit.MM),
			new UnitValue(62.0, UnitValue.Unit.MM), true);
	public static final PageSize B8 = new PageSize("B8", new UnitValue(62.0, UnitValue.Unit.MM),
			new UnitValue(88.0, UnitValue.Unit.MM), true);
	public static final PageSize B7 = new PageSize("B7", new UnitValue(88.0, UnitValue.Unit.MM),
			new UnitValue(125.0, UnitValue.Unit.MM), true);
	public static final PageSize B6 = new PageSize("B6", new UnitValue(125.0, UnitValue.Unit.MM),
			new UnitValue(176.0, UnitValue.Unit.MM), true);
	public static final PageSize B5 = new PageSize("B5", new UnitValue(176.0, UnitValue.Unit.MM),
			new UnitValue(250.0, UnitValue.Unit.MM), true);
	public static final PageSize B4 = new PageSize("B4", new UnitValue(250.0, UnitValue.Unit.MM),
			new UnitValue(353.0, UnitValue.Unit.MM), true);
	public static final PageSize B3 = new PageSize("B3", new UnitValue(353.0, UnitValue.Unit.MM),
			new UnitValue(500.0, UnitValue.Unit.MM), true);
	public static final PageSize B2 = new PageSize("B2", new UnitValue(500.0, UnitValue.Unit.MM),
			new UnitValue(707.0, UnitValue.Unit.MM), true);
	public static final PageSize B1 = new PageSize("B1", new UnitValue(707.0, UnitValue.Unit.MM),
			new UnitValue(1000.0, UnitValue.Unit.MM), true);
	public static final PageSize B0 = new PageSize("B0", new UnitValue(1000.0, UnitValue.Unit.MM),
			new UnitValue(1414.0, UnitValue.Unit.MM), true);

	/**
	 * C series, same layout as the A series.
	 */
	public static final PageSize C10 = new PageSize("C10", new UnitValue(28.0, UnitValue.Unit.MM),
			new UnitValue(40.0, UnitValue.Unit.MM), true);
	public static final PageSize C9 = new PageSize("C9", new UnitValue(40.0, UnitValue.Unit.MM),
			new UnitValue(57.0, UnitValue.Unit.MM), true);
	public static final PageSize C8 = new PageSize("C8", new UnitValue(57.0, UnitValue.Unit.MM),
			new UnitValue(81.0, UnitValue.Unit.MM), true);
	public static final PageSize C7 = new PageSize("C7", new UnitValue(81.0, UnitValue.Unit.MM),
			new UnitValue(114.0, UnitValue.Unit.MM), true);
	public static final PageSize C6 = new PageSize("C6", new UnitValue(114.0, UnitValue.Unit.MM),
			new UnitValue(162.0, UnitValue.Unit.MM), true);
	public static final PageSize C5 = new PageSize("C5", new UnitValue(162.0, UnitValue.Unit.MM),
			new UnitValue(229.0, UnitValue.Unit.MM), true);
	public static final PageSize C4 = new PageSize("C4", new UnitValue(229.0, UnitValue.Unit.MM),
			new UnitValue(324.0, UnitValue.Unit.MM), true);
	public static final PageSize C3 = new PageSize("C3", new UnitValue(324.0, UnitValue.Unit.MM),
			new UnitValue(458.0, UnitValue.Unit.MM), true);
	public static final PageSize C2 = new PageSize("C2", new UnitValue(458.0, UnitValue.Unit.MM),
			new UnitValue(648.0, UnitValue.Unit.MM), true);
	public static final PageSize C1 = new PageSize("C1", new UnitValue(648.0, UnitValue.Unit.MM),
			new UnitValue(917.0, UnitValue.Unit.MM), true);
	public static final PageSize C0 = new PageSize("C0", new UnitValue(917.0, UnitValue.Unit.MM),
			new UnitValue(1297.0, UnitValue.Unit.MM), true);

	/**
	 * Inch sizes converted at 25.4 mm per inch: 8.5 in gives 215.9 mm, 11 in gives 279.4 mm, 14 in
	 * gives 355.6 mm. Lookup uses the mixed-case names "Letter" and "Legal".
	 */
	public static final PageSize LETTER = new PageSize("Letter", new UnitValue(215.9d, UnitValue.Unit.MM),
			new UnitValue(279.4d, UnitValue.Unit.MM), true);
	public static final PageSize LEGAL = new PageSize("Legal", new UnitValue(215.9d, UnitValue.Unit.MM),
			new UnitValue(355.6d, UnitValue.Unit.MM), true);

	/**
	 * Alias of the A4 instance, so the name table has no extra entry for it.
	 */
	public static final PageSize DEFAULT = A4;

	private final String mName;

	private final UnitValue mWidth;

	private final UnitValue mHeight;

	/**
	 * Only the constants pass true. A second registration under an existing name would replace the
	 * table entry.
	 */
	private PageSize(String name, UnitValue width, UnitValue height, boolean internal) {
		this.mName = name;
		this.mWidth = width;
		this.mHeight = height;
		if (internal) {
			BY_NAME.put(name, this);
		}
	}

	/**
	 * Unnamed sizes print as "width x height" using UnitValue's text form.
	 */
	@Override
	public String toString() {
		if (mName != null) {
			return mName;
		}
		StringBuilder result = new StringBuilder();
		result.append(mWidth);
		result.append(" x ");
		result.append(mHeight);
		return result.toString();
	}

	public String getName() {
		return mName;
	}

	public UnitValue getWidth() {
		return mWidth;
	}

	public UnitValue getHeight() {
		return mHeight;
	}

	/**
	 * Returns the width for an unnamed size or for a name absent from the table, and null for a
	 * registered size: A4 yields null, so only its name is written.
	 */
	@Attribute(name = "width")
	public UnitValue getSerializedWidth() {
		return (mName == null ? mWidth : (fromName(mName) == null ? mWidth : null));
	}

	/**
	 * Same rule as getSerializedWidth, applied to the height.
	 */
	@Attribute(name = "height")
	public UnitValue getSerializedHeight() {
		return (mName == null ? mHeight : (fromName(mName) == null ? mHeight : null));
	}

	public static PageSize fromName(String name) {
		return BY_NAME.get(name);
	}

	/**
	 * A registered name wins even when dimensions are given: "A4" with 100 mm by 100 mm returns
	 * the A4 constant. Otherwise both dimensions are required. Without them, a null or empty name
	 * reports the missing dimensions, and any other name is reported as unknown.
	 */
	public static PageSize newPageSize(String name, UnitValue serializedWidth, UnitValue serializedHeight)
			throws SerializationException {
		if (name != null) {
			PageSize result = fromName(name);
			if (result != null) {
				return result;
			}
		}
		if (serializedWidth != null && serializedHeight != null) {
			return new PageSize(name, serializedWidth, serializedHeight, false);
		}
		String message;
		if (name == null || name.length() == 0) {
			message = "Page width or page height missing in the PageSize element.";
		} else {
			message = "Page size " + name + " is not known.";
		}
		throw new SerializationException(message);
	}

	/**
	 * Uses the same three fields as equals, so equal sizes hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mHeight == null) ? 0 : mHeight.hashCode());
		result = prime * result + ((mName == null) ? 0 : mName.hashCode());
		result = prime * result + ((mWidth == null) ? 0 : mWidth.hashCode());
		return result;
	}

	/**
	 * Names take part in the comparison, so an unnamed 210 by 297 mm size is not equal to A4.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PageSize other = (PageSize) obj;
		if (mHeight == null) {
			if (other.mHeight != null)
				return false;
		} else if (!mHeight.equals(other.mHeight))
			return false;
		if (mName == null) {
			if (other.mName != null)
				return false;
		} else if (!mName.equals(other.mName))
			return false;
		if (mWidth == null) {
			if (other.mWidth != null)
				return false;
		} else if (!mWidth.equals(other.mWidth))
			return false;
		return true;
	}

}
