/*
 * Fills a marker view column with the string a marker holds under the key
 * AFPViewerEditor.getResourceField() names, in the same way as the path column: empty for a null
 * or deleted marker, logged and empty on any read failure.
 */
package de.dorrevia.mtext.workbench.afpviewer.markerfields;

import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.editors.AFPViewerEditor;

import org.eclipse.ui.views.markers.MarkerField;
import org.eclipse.ui.views.markers.MarkerItem;

public class ResourceField extends MarkerField
{

	@Override
	public String getValue(MarkerItem item)
	{
		try
		{
			if ((item.getMarker() == null) || !item.getMarker().exists())
				return "";
			return (String) item.getMarker().getAttribute(
				AFPViewerEditor.getResourceField());
		}
		catch (Exception e)
		{
			AFPViewerPlugin.logError(AFPViewerEditor.class,
				"Error retrieving marker attribute \""
					+ AFPViewerEditor.getResourceField() + "\"", e);
			return "";
		}
	}

}
