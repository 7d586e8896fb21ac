/*
 * Callback for guideline attachment changes; each method receives the affected guidelines and the
 * region model they were attached to or detached from.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors;

import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.Guideline;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.RegionModel;

public interface GuidelineHandlerListener
{

	void guideLinesDetached( Guideline[] guidelines, RegionModel model );

	void guideLinesAttached( Guideline[] guidelines, RegionModel model );

}
