package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.editor.controller.bordereditor.Border;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Manages possibly different property values of a {@link LineStyle} of all borders of a border model
 */
public class BorderProperties
{
	/**
	 * Each array holds one slot per Border, indexed by ordinal; null means the value is unset or
	 * unknown for that border.
	 */
	final LineType[] mLineTypes = new LineType[Border.values().length];
	final UnitValue[] mLineWidths = new UnitValue[Border.values().length];
	final Color[] mLineColors = new Color[Border.values().length];
	/**
	 * Only four slots, indexed by the ordinals of TOP, RIGHT, BOTTOM and LEFT, which must stay
	 * below 4. Inner borders are mapped onto pairs of these slots.
	 */
	final UnitValue[] mPaddings = new UnitValue[4];
	final UnitValue[] mMargins = new UnitValue[4];

	/**
	 * Borders present in the current model. The common-value getters compare only these borders
	 * beyond the first one.
	 */
	private Set mBordersPresetnInCurrentModel = Collections.EMPTY_SET;

	/**
	 * Initializes the border properties from the given border model
	 * 
	 * @param borderModel
	 *            the new border model - all {@link LineStyle} of the model are copied to the properties
	 */
	public void setInitialLineStyles(Map<Border, LineStyle> borderModel)
	{
		// A null or empty model clears all line values. A non-empty model overwrites only the
		// borders it contains, so other slots keep their earlier values.
		if (borderModel == null || borderModel.isEmpty())
		{
			mBordersPresetnInCurrentModel = Collections.EMPTY_SET;
			Arrays.fill(mLineTypes, null);
			Arrays.fill(mLineWidths, null);
			Arrays.fill(mLineColors, null);
		}
		else
		{
			// Keeps the map's key set view, so later key changes in the map show up here.
			mBordersPresetnInCurrentModel = borderModel.keySet();

			borderModel.forEach((border, lineStyle) ->
			{
				int ordinal = border.ordinal();
				// A null line style clears all three values of that border.
				mLineTypes[ordinal] = (lineStyle == null) ? null : lineStyle.getStyle();
				mLineWidths[ordinal] = (lineStyle == null) ? null : lineStyle.getWidth();
				mLineColors[ordinal] = (lineStyle == null) ? null : lineStyle.getColor();
			});
		}
	}
	
	/**
	 * A null margin clears all four slots.
	 */
	public void setInitialMargins(Indents margin)
	{
		mMargins[Border.TOP.ordinal()] = (margin == null) ? null : margin.getTop();
		mMargins[Border.RIGHT.ordinal()] = (margin == null) ? null : margin.getRight();
		mMargins[Border.BOTTOM.ordinal()] = (margin == null) ? null : margin.getBottom();
		mMargins[Border.LEFT.ordinal()] = (margin == null) ? null : margin.getLeft();
	}

	
	public void setInitialPaddings(Indents padding)
	{
		mPaddings[Border.TOP.ordinal()] = (padding == null) ? null : padding.getTop();
		mPaddings[Border.RIGHT.ordinal()] = (padding == null) ? null : padding.getRight();
		mPaddings[Border.BOTTOM.ordinal()] = (padding == null) ? null : padding.getBottom();
		mPaddings[Border.LEFT.ordinal()] = (padding == null) ? null : padding.getLeft();
	}
	
	/**
	 * Changes the line type of the given borders to a common value
	 * 
	 * @param borders
	 *            the borders to change
	 * @param lineType
	 *            the new line type
	 */
	public void setLineType(Border[] borders, LineType lineType)
	{
		for (Border border : borders)
			mLineTypes[border.ordinal()] = lineType;
	}

	/**
	 * Changes the line color of the given borders to a common value
	 * 
	 * @param borders
	 *            the borders to change
	 * @param lineColor
	 *            the new line color
	 */
	public void setLineColor(Border[] borders, Color lineColor)
	{
		for (Border border : borders)
			mLineColors[border.ordinal()] = lineColor;
	}

	/**
	 * Changes the line width of the given borders to a common value
	 * 
	 * @param borders
	 *            the borders to change
	 * @param lineWidth
	 *            the new line width
	 * @return true if the properties have actually changed
	 */
	public boolean setLineWidth(Border[] borders, UnitValue lineWidth)
	{
		// Copy first so the whole array can be compared after the write, by the values' equals.
		UnitValue[] original = Arrays.copyOf(mLineWidths, mLineWidths.length);

		for (Border border : borders)
			mLineWidths[border.ordinal()] = lineWidth;

		return !Arrays.equals(original, mLineWidths);
	}

	
	/**
	 * INNER_HORIZONTAL writes the TOP and BOTTOM slots, and INNER_VERTICAL writes LEFT and RIGHT.
	 * Example: {INNER_VERTICAL, TOP} sets LEFT, RIGHT and TOP. Returns true only if at least one
	 * slot's value changed.
	 */
	private static boolean setIndents(UnitValue[] indents, Border[] borders, UnitValue indentValue)
	{
		UnitValue[] original = Arrays.copyOf(indents, indents.length);

		for (Border border : borders)
		{
			switch(border)
			{
				case INNER_HORIZONTAL:
					indents[Border.TOP.ordinal()] = indentValue;
					indents[Border.BOTTOM.ordinal()] = indentValue;
					break;
				case INNER_VERTICAL:
					indents[Border.LEFT.ordinal()] = indentValue;
					indents[Border.RIGHT.ordinal()] = indentValue;
					break;
				default:
					indents[border.ordinal()] = indentValue;
			}
		}

		return !Arrays.equals(original, indents);
	}
	
	/**
	 * Changes the padding of the given borders to a common value
	 * 
	 * @param borders
	 *            The borders to change
	 * @param padding
	 *            The new padding
	 * @return true if the properties have actually changed
	 */
	public boolean setPadding(Border[] borders, UnitValue padding)
	{
		return setIndents(mPaddings, borders, padding);
	}

	
	/**
	 * Changes the margin of the given borders to a common value
	 * 
	 * @param borders
	 *            The borders to change
	 * @param margin
	 *            The new margin
	 * @return true if the properties have actually changed
	 */
	public boolean setMargin(Border[] borders, UnitValue margin)
	{
		return setIndents(mMargins, borders, margin);
	}

	
	/**
	 * Gets common/same line type of the given borders
	 * 
	 * @return the line type or 'null' if the line type differs between the borders
	 */
	public LineType getCommonLineType(Border[] borders)
	{
		// An empty array never reaches the index, because hasEqualProperties returns false first.
		// The value returned is that of the first border.
		return hasEqualProperties(mLineTypes, borders, mBordersPresetnInCurrentModel) ? mLineTypes[borders[0].ordinal()] : null;
	}

	/**
	 * Gets common/same line color of the given borders
	 * 
	 * @return the line color or 'null' if the line color differs between the borders
	 */
	public Color getCommonLineColor(Border[] borders)
	{
		return hasEqualProperties(mLineColors, borders, mBordersPresetnInCurrentModel) ? mLineColors[borders[0].ordinal()] : null;
	}

	/**
	 * Gets common/same line width of the given borders
	 * 
	 * @return the line width or 'null' if the line width differs between the borders
	 */
	public UnitValue getCommonLineWidth(Border[] borders)
	{
		return hasEqualProperties(mLineWidths, borders, mBordersPresetnInCurrentModel) ? mLineWidths[borders[0].ordinal()] : null;
	}

	/**
	 * Gets common/same padding of the given borders
	 * 
	 * @return the padding or 'null' if the padding differs between the borders
	 */
	public UnitValue getCommonPadding(Border[] borders)
	{
		return getEqualIndentProperty(mPaddings, borders);
	}

	/**
	 * Gets common/same margin of the given borders
	 * 
	 * @return the margin or 'null' if the margin differs between the borders
	 */
	public UnitValue getCommonMargin(Border[] borders)
	{
		return getEqualIndentProperty(mMargins, borders);
	}

	
	private static UnitValue getEqualIndentProperty(UnitValue[] indents, Border[] borders)
	{
		// The set drops duplicates, such as TOP given together with INNER_HORIZONTAL. Its order is
		// arbitrary, which is harmless because all values must match.
		Set<Border> newBorders = new HashSet<>();
		
		for (Border border : borders)
		{
			if (border.equals(Border.INNER_HORIZONTAL))
			{
				newBorders.add(Border.TOP);
				newBorders.add(Border.BOTTOM);
			}
			else if (border.equals(Border.INNER_VERTICAL))
			{
				newBorders.add(Border.LEFT);
				newBorders.add(Border.RIGHT);
			}
			else
				newBorders.add(border);
		}

		borders = newBorders.toArray(new Border[newBorders.size()]);

		// All borders count here, so every mapped slot is compared.
		return hasEqualProperties(indents, borders, EnumSet.allOf(Border.class)) ? indents[borders[0].ordinal()] : null;
	}
	
	
	/**
	 * Returns false for an empty array or a null first value. The first border is always checked.
	 * Later borders are skipped when not in the model, and a later null counts as different.
	 */
	private static boolean hasEqualProperties(Object[] properties, Border[] borders, Set<Border> bordersInCurrentModel)
	{
		if (borders.length < 1)
			return false;

		Object first = properties[borders[0].ordinal()];
		if (first == null)
			return false;
		for (int i = 1; i < borders.length; i++)
		{
			if (bordersInCurrentModel.contains(borders[i]) && !first.equals(properties[borders[i].ordinal()]))
				return false;
		}
		return true;
	}

	/**
	 * Gets the {@link LineStyle} for a specific border constructed from the individual property values
	 * 
	 * @param border
	 *            The border for which to get the {@link LineStyle}
	 * @return A new {@link LineStyle}
	 */
	public LineStyle getLineStyleForBorder(Border border)
	{
		return LineStyle.withoutDefaults(mLineWidths[border.ordinal()],
																		mLineTypes[border.ordinal()],
																		mLineColors[border.ordinal()]);
	}

	/**
	 * Creates a new {@link EnumMap} for the given borders from the property values
	 * 
	 * @param preset
	 *            The {@link Preset} that determines for which borders to create entries
	 */
	public EnumMap<Border, LineStyle> createEnumMap(Preset preset)
	{
		EnumMap<Border, LineStyle> bordersLineStyles = new EnumMap<Border, LineStyle>(Border.class);
		// An entry is made for every border of the preset, even when all of its values are null.
		for (Border border : preset.getBorders())
			bordersLineStyles.put(border, getLineStyleForBorder(border));
		return bordersLineStyles;
	}

	/**
	 * Checks if a set of borders of a border model is valid for a specific preset All
	 * 
	 * @param preset
	 *            The preset for which to check the border set
	 * @param borders
	 *            The border set
	 * @return Flag, if the border set is valid for the preset
	 */
	public static boolean bordersAreValidForPresetAll(Preset preset, Set<Border> borders)
	{
		// True only for ALL with all four outer borders and at least one inner border.
		if (preset == Preset.ALL &&
				borders.contains(Border.LEFT) && borders.contains(Border.TOP) && borders.contains(Border.RIGHT) && borders.contains(Border.BOTTOM) &&
				(borders.contains(Border.INNER_HORIZONTAL) || borders.contains(Border.INNER_VERTICAL)))
			return true;
				
		return false;
	}

	/**
	 * VERTICAL sets left and right, and HORIZONTAL sets top and bottom. This matches the slot
	 * mapping in setIndents. OUTER, ALL and INNER fall through to setting all four.
	 */
	public static Indents createModifiedIndents(UnitValue unitValue, Preset preset)
	{
		UnitValue left = null;
		UnitValue top = null;
		UnitValue right = null;
		UnitValue bottom = null;
		
		switch(preset)
		{
			case LEFT:
				left = unitValue;
				break;
			case RIGHT:
				right = unitValue;
				break;
			case TOP:
				top = unitValue;
				break;
			case BOTTOM:
				bottom = unitValue;
				break;
			case VERTICAL:
				left = right = unitValue;
				break;
			case HORIZONTAL:
				top = bottom = unitValue;
				break;
				default:
					left = top = right = bottom = unitValue;
		}

		return new Indents(left, top, right, bottom);
	}
	
	public static enum Preset
	{
		// @formatter:off

	    OUTER(Border.TOP, Border.RIGHT, Border.BOTTOM, Border.LEFT),
	    TOP(Border.TOP),
	    ALL(Border.TOP, Border.RIGHT, Border.BOTTOM, Border.LEFT, Border.INNER_HORIZONTAL, Border.INNER_VERTICAL),
	    LEFT(Border.LEFT),
	    INNER(Border.INNER_HORIZONTAL, Border.INNER_VERTICAL),
	    RIGHT(Border.RIGHT),
	    VERTICAL(Border.INNER_VERTICAL),
	    BOTTOM(Border.BOTTOM),
	    HORIZONTAL(Border.INNER_HORIZONTAL);

		// @formatter:on

		private Border[] mBorders;

		
		private Preset(Border... borders)
		{
			mBorders = borders;
		}

		/**
		 * Returns the preset's own array, so callers must not modify it.
		 */
		public Border[] getBorders()
		{
			return mBorders;
		}
	}
}
