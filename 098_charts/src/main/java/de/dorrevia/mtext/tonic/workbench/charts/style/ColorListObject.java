package de.dorrevia.mtext.tonic.workbench.charts.style;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.IStyleObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.PropertyObject;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * A chart's list of series colors in the style view, edited with the ColorListCellEditor and shown
 * as one comma-separated line, as PlotMarkerTypeListObject shows the plot markers. Written from its
 * callers (ChartsPlugin, ColorListCellEditor): no part holds it.
 */
public class ColorListObject extends PropertyObject<Color[]>
{
	public ColorListObject(IStyleObject parent, Property property, Color[] propertyValue)
	{
		super(parent, property, propertyValue);
	}

	@Override
	protected CellEditor constructCellEditor(Composite parent)
	{
		return new ColorListCellEditor(parent);
	}

	@Override
	public String getValueString()
	{
		return getValueString(getValue());
	}

	static String getValueString(Color[] value)
	{
		if (value == null)
		{
			return "";
		}
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < value.length; i++)
		{
			if (i > 0)
			{
				result.append(", ");
			}
			result.append(value[i] == null ? "" : value[i].toString());
		}
		return result.toString();
	}
}
