/*
 * Turns each marker's numeric IMarker.SEVERITY attribute into a label for a marker view column,
 * giving an empty string for a null or deleted marker or when reading fails.
 */
package de.dorrevia.mtext.workbench.afpviewer.markerfields;

import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.editors.AFPViewerEditor;

import org.eclipse.core.resources.IMarker;
import org.eclipse.ui.views.markers.MarkerField;
import org.eclipse.ui.views.markers.MarkerItem;

public class SeverityField extends MarkerField
{

	public String getValue(MarkerItem item)
	{
		try
		{
			StringBuilder message = new StringBuilder();
			if ((item.getMarker() != null) && item.getMarker().exists())
			{
				// The attribute is unboxed from Integer, so a marker without a severity makes this
				// throw and the catch below returns an empty cell.
				int severity = (Integer) item.getMarker().getAttribute(
					IMarker.SEVERITY);
				switch (severity)
				{
					case IMarker.SEVERITY_ERROR:
						message.append("Error");
						break;
					case IMarker.SEVERITY_WARNING:
						message.append("Warning");
						break;
					case IMarker.SEVERITY_INFO:
						message.append("Info");
						break;
					// Any value other than the three IMarker constants, for example 5, shows as
					// "Unknown severity".
					default:
						message.append("Unknown severity");
						break;
				}
			}
			else
				message.append("");
			return message.toString();
		}
		catch (Exception e)
		{
			AFPViewerPlugin.logError(AFPViewerEditor.class,
				"Error retrieving marker attribute \""
					+ IMarker.SEVERITY + "\"", e);
			return "";
		}
	}

}
