/*
 * Turns a PDF text field's per-character width and maximum length into a CSS "width" property.
 * Relative character widths become "ch" units. Absolute widths are multiplied out in mpt and
 * written as a percentage of the parent width given to the constructor, or as an absolute value
 * through TypesConverter when that width is not positive.
 */
package de.dorrevia.mtext.css.tonic.fill;

import de.dorrevia.mtext.css.CssGroupBuilder;
import de.dorrevia.mtext.css.CssStyleBuilder;
import de.dorrevia.mtext.css.tonic.PropertyGroupFiller;
import de.dorrevia.mtext.css.tonic.TypesConverter;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFTextFieldPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class PDFTextFieldPropertyGroupFiller implements PropertyGroupFiller<PDFTextFieldPropertyGroup>
{
	private final int mParentWidth;

	public PDFTextFieldPropertyGroupFiller(int parentWidth)
	{
		mParentWidth = parentWidth;
	}

	@Override
	public Class<PDFTextFieldPropertyGroup> getTarget()
	{
		return PDFTextFieldPropertyGroup.class;
	}

	@Override
	public void fill(CssGroupBuilder groupBuilder, CssStyleBuilder builder,
		PDFTextFieldPropertyGroup propertyGroup)
	{
		UnitValue charWidth = propertyGroup.getCharWidth();
		Integer maxLength = propertyGroup.getMaxLength();
		// No width is written when either value is missing or the maximum length is zero or
		// negative.
		if (charWidth != null && (maxLength != null && maxLength > 0))
		{
			if (charWidth.isRelative())
			{
				// A relative width of 60 with maxLength 10 gives 60 * 10 / 100 = 6, written as
				// "6ch".
				double value = charWidth.getValue(UnitValue.Unit.RELATIVE, 2) * maxLength / 100.0;
				DecimalFormatSymbols symbols = new DecimalFormatSymbols();
				// Fixes the decimal point so locales that use a comma still produce a number CSS
				// can read.
				symbols.setDecimalSeparator('.');
				DecimalFormat fmt = new DecimalFormat("#.##", symbols);
				builder.addProperty("width", fmt.format(value) + "ch");
			}
			else
			{
				UnitValue multiplied = UnitValue.fromMpt(maxLength * charWidth.getMpt());
				if (mParentWidth > 0)
				{
					// A product of 5000 mpt in a parent width of 20000 gives 25%, and the cast
					// drops any fraction.
					int percent = (int)(100.0 * ((double)multiplied.getMpt() / mParentWidth));
					builder.addProperty("width", percent + "%");
				}
				else
				{
					builder.addProperty("width", TypesConverter.convert(multiplied));
				}
			}
		}
	}

	@Override
	public PDFTextFieldPropertyGroup adapt(PropertyValues properties)
	{
		return new PropertyGroupAdapters.PDFTextFieldPropertyGroupAdapter(properties);
	}

}
