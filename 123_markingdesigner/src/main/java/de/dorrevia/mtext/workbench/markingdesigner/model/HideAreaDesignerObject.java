package de.dorrevia.mtext.workbench.markingdesigner.model;

import de.dorrevia.mtext.workbench.markingdesigner.model.moms.ModificationWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;
import de.dorrevia.mtext.workbench.markingdesigner.model.property.HideAreaPropertySource;

import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Responsible for drawing the HideAreaOperation based on its configuration.
 */
public class HideAreaDesignerObject extends AbstractModificationDesignerObject {

	/**
	 * Creates a new HideAreaDesignerObject.
	 * 
	 * @param momsConfigurationHandler the MomsConfigurationHandler
	 */
	public HideAreaDesignerObject(MomsConfigurationHandler momsConfigurationHandler) {
		// This constructor serves reflective creation through DesignerObjectFactory.getNewObject.
		// The wrapper starts out null, and orientation and zoom come from the handler's current
		// state, so the handler must already have an editor with a zoom manager.
		this(momsConfigurationHandler, null, momsConfigurationHandler.getCurrentOrientation(), momsConfigurationHandler.getEditor().getZoomManager().getZoom());
	}

	/**
	 * Creates a new HideAreaDesignerObject.
	 * 
	 * @param momsConfigurationHandler the MomsConfigurationHandler
	 * @param modificationWrapper the ModificationWrapper
	 * @param orientation the orientation of the page (0 for landscape, 1 for portrait)
	 * @param zoom the zoom to be set for the designer object
	 */
	public HideAreaDesignerObject(MomsConfigurationHandler momsConfigurationHandler, ModificationWrapper modificationWrapper, int orientation, double zoom) {
		super(momsConfigurationHandler, modificationWrapper, orientation, zoom);
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getAdapter(Class adapter) {
		// A new property source is built on every call, bound to this object.
		if (adapter == IPropertySource.class) { return new HideAreaPropertySource(mHandler, this); }
		return super.getAdapter(adapter);
	}
}
