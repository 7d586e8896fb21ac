/*
 * Edits a font size property with a cell editor from CellEditorFactories and formats it through a
 * static helper shared with FontSizeValueObject. Constant values are shown by their toString.
 * Relative sizes appear as the number followed by a percent sign. All other units are converted to
 * points, and the result is then localized.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.FontSizeConstantValue;
import de.dorrevia.mtext.tonic.swt.controls.UnitValueActionAdapter;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.CellEditorFactories;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class FontSizePropertyObject extends PropertyObject<FontSize>
{
	public FontSizePropertyObject(IStyleObject parent, Property property, FontSize propertyValue)
	{
		super(parent, property, propertyValue);
	}

	@Override
	public CellEditor constructCellEditor(Composite parent)
	{
		return CellEditorFactories.createCellEditor(FontSize.class, parent, null);
	}

	@Override
	public String getValueString()
	{
		return getValueString(getValue());
	}

	static String getValueString(FontSize fontSize)
	{
		if (fontSize == null)
		{
			return "";
		}
		
		if (fontSize instanceof Constants.SupportsConstants)
		{
			return fontSize.toString();
		}
		
		UnitValue.Unit unit = fontSize.getUnit();
		// Double.toString always includes a decimal point, so a relative value of 120 becomes
		// "120.0%" before localization.
		boolean relativeSize = unit == UnitValue.Unit.RELATIVE;

		StringBuilder sb = new StringBuilder();
		if (relativeSize)
		{
			sb.append(Double.toString(fontSize.getValue(unit)));
			sb.append('%');
		}
		else
		{
			// Absolute sizes are shown in points whatever unit they were stored in, followed by
			// the PT unit's string form.
			sb.append(Double.toString(fontSize.getValue(UnitValue.Unit.PT, 1)));
			sb.append(UnitValue.Unit.PT.toString());
		}
		return UnitValueActionAdapter.localize(sb.toString());
	}

	@Override
	public void restoreDefaultConstantValue()
	{
		// The default constant is stored as a FontSizeConstantValue built from an empty string.
		changeValue(new FontSizeConstantValue(""));
	}
}
