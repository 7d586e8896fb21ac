/*
 * Supplies a marker view column with the string each marker holds under the key from
 * AFPViewerEditor.getPathField(); a null or deleted marker shows an empty cell.
 */
package de.dorrevia.mtext.workbench.afpviewer.markerfields;

import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.editors.AFPViewerEditor;

import org.eclipse.ui.views.markers.MarkerField;
import org.eclipse.ui.views.markers.MarkerItem;

public class PathField extends MarkerField
{

	public String getValue(MarkerItem item)
	{
		try
		{
			if ((item.getMarker() == null) || !item.getMarker().exists())
				return "";
			return (String) item.getMarker().getAttribute(
				AFPViewerEditor.getPathField());
		}
		catch (Exception e)
		{
			// Any failed read, such as a value that fails the String cast, is logged and shown as
			// empty.
			AFPViewerPlugin.logError(AFPViewerEditor.class,
				"Error retrieving marker attribute \""
					+ AFPViewerEditor.getPathField() + "\"", e);
			return "";
		}
	}

}
