package de.dorrevia.mtext.workbench.markingdesigner.model.property;

import de.dorrevia.mtext.workbench.markingdesigner.model.AbstractModificationDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;

/**
 * @see de.dorrevia.mtext.workbench.markingdesigner.model.property.AbstractModificationPropertySource
 */
public class HideAreaPropertySource extends AbstractModificationPropertySource {
	/**
     * @param momsConfigurationHandler handler for accessing the configuration file
     * @param model transformation model to use
     */
	public HideAreaPropertySource(MomsConfigurationHandler momsConfigurationHandler, AbstractModificationDesignerObject model) {
        // Hide areas add no properties of their own. Everything shown comes from
        // AbstractModificationPropertySource.
        super(momsConfigurationHandler, model); 
	}
}
