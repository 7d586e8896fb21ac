/*
 * Models one column definition as a child value with its own Width, Gap and Rule children, and
 * rebuilds a whole ColumnDefinition on every edit.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

import java.util.List;

public class ColumnDefinitionValueObject extends
		ParentedPropertyValueObject<ColumnDefinition>
{
	public ColumnDefinitionValueObject(PropertyValueObjectParent parent,
			ColumnDefinition value, String name)
	{
		super(parent, value, name);
	}

	public void changeValue(PropertyValueObject child, String name, Object value,
			List<Integer> sourceObjectPath)
	{
		// The current value must be non-null, because each unedited part is read from it. A name
		// other than the three parts copies all of them.
		ColumnDefinition objectValue = getValue();
		UnitValue width = name.equals("Width") ? (UnitValue) value
				: objectValue.getWidth();
		UnitValue gap = name.equals("Gap") ? (UnitValue) value
				: objectValue.getGap();
		LineStyle rule = name.equals("Rule") ? (LineStyle) value
				: objectValue.getRule();

		applyValue(new ColumnDefinition(width, gap, rule), sourceObjectPath);
	}

	public Object getChildDefaultValue(String name)
	{
		// Width and Gap come from this object's default definition, while Rule and any other name
		// get null.
		ColumnDefinition defaultColumnDefinition = getDefaultValue();

		if (name.equals("Width"))
		{
			return defaultColumnDefinition.getWidth();
		}
		else if (name.equals("Gap"))
		{
			return defaultColumnDefinition.getGap();
		}

		return null;
	}
}
