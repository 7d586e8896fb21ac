/*
 * Computes a new LINE_SPACING value for a paragraph style that keeps the paragraph's current
 * spacing type and takes its amount from the request. evaluateStyle reads the current spacing from
 * the paragraph and hands it to createLineSpacingFrom. That method rejects an invalid request when
 * the current spacing is valid, and otherwise falls back to a default amount for the type.
 */
package de.dorrevia.mtext.tonic.editor.controller.action;

import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AlignIndentProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AlignIndentPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineSpacingType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue.Unit;

public class LineSpacingStyleChange extends AbstractStyleChange<LineSpacing, AlignIndentPropertyGroup>
{
	private final Par mPar;
	private final UnitValue mData;
	private final int mSelectionFontSize;

	public LineSpacingStyleChange(final Par par, final UnitValue data, final int selectionFontSize)
	{
		super(AlignIndentProperties.LINE_SPACING);
		mPar = par;
		mData = data;
		mSelectionFontSize = selectionFontSize;
	}

	@Override
	public PropertyValues evaluateStyle()
	{
		// The current spacing supplies only the type. A null spacing leaves newValue null, and
		// that null goes on to createPropertyValue.
		LineSpacing pattern = mPar.getStyle().getLineSpacing();
		return createLineSpacingFrom(pattern, mData);
	}

	private PropertyValues createLineSpacingFrom(final LineSpacing pattern, final UnitValue data)
	{
		LineSpacing newValue = null;

		if (pattern != null)
		{
			switch (pattern.getType())
			{
				case FIXED:
				case LEADING:
				case AT_LEAST:
				case PROPORTIONAL:
					newValue = new LineSpacing(pattern.getType(), data);
					// An invalid request over a valid current spacing is dropped. Only when both
					// are invalid does the code pick a per-type default.
					if (!newValue.isValid())
					{
						if (pattern.isValid())
						{
							return PropertyValues.NO_CHANGE;
						}
						else
						{
							switch (pattern.getType())
							{
								case FIXED:
									// The selection font size is divided by 1000 and used as
									// points, so 12000 gives a fixed spacing of 12.0 pt.
									newValue = new LineSpacing(pattern.getType(), UnitValue.valueOf(mSelectionFontSize/1000.0, Unit.PT));
									break;
								case LEADING:
								case AT_LEAST:
									newValue = new LineSpacing(pattern.getType(), UnitValue.valueOf(0, Unit.PT));
									break;
								case PROPORTIONAL:
									newValue = new LineSpacing(LineSpacingType.PROPORTIONAL, UnitValue.valueOf(100, Unit.RELATIVE));
									break;
								default:
									break;
							}
						}
					}
					break;
				default:
					// Spacing types outside the four listed here are never rewritten.
					return PropertyValues.NO_CHANGE;
			}
		}

		return createPropertyValue(newValue);
	}
}
