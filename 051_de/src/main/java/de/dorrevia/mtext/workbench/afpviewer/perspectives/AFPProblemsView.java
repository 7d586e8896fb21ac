/*
 * Defines a marker view whose rows and columns come from the marker content generator registered
 * under MARKER_GENERATOR_ID, which the constructor hands to MarkerSupportView.
 */
package de.dorrevia.mtext.workbench.afpviewer.perspectives;

import org.eclipse.ui.views.markers.MarkerSupportView;

public class AFPProblemsView extends MarkerSupportView
{

	/** View id */
	public static final String VIEW_ID = "de.dorrevia.mtext.workbench.afpviewer.AFPProblemsView";

	public static final String MARKER_GENERATOR_ID = "de.dorrevia.mtext.workbench.afpviewer.AFPMarkerGenerator";

	public AFPProblemsView()
	{
		super(MARKER_GENERATOR_ID);
	}

}
