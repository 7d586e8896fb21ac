/*
 * Represents a list-valued marker type property for property editing. Edits go through
 * PlotMarkerTypeListCellEditor, and the display text joins the localized name of each entry with
 * ", ". The static string helpers are also used by the list dialog for its table rows and combo
 * labels.
 */
package de.dorrevia.mtext.tonic.workbench.charts.style;

import de.dorrevia.mtext.tonic.charts.style.proptypes.PlotMarkerType;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.workbench.charts.Messages;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.IStyleObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.PropertyObject;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class PlotMarkerTypeListObject extends PropertyObject<PlotMarkerType[]>
{
	public PlotMarkerTypeListObject(IStyleObject parent, Property property, PlotMarkerType[] propertyValue)
    {
	    super(parent, property, propertyValue);
	}

	@Override
	protected CellEditor constructCellEditor(Composite parent)
	{
		return new PlotMarkerTypeListCellEditor(parent);
	}

	@Override
	public String getValueString()
	{
		PlotMarkerType[] value = getValue();
		return getValueString(value);
	}
	
	/**
	 * Returns an empty string for a null or empty array. For two entries the result is the first
	 * name, ", ", then the second name. A null entry adds an empty name between the separators.
	 */
	static String getValueString(PlotMarkerType[] value)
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
			result.append(getValueString(value[i]));
		}
		
		return result.toString();
	}

	/**
	 * Looks up the localized name under the prefix "PlotMarkerType." followed by the value's
	 * toString().
	 */
	static String getValueString(PlotMarkerType value)
	{
		if (value == null)
		{
			return "";
		}
		else
		{
			return Messages.getString("PlotMarkerType." + value.toString());
		}
	}
}
