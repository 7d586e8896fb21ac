package de.dorrevia.mtext.workbench.markingdesigner.model;

import de.dorrevia.mtext.workbench.markingdesigner.model.events.SetBoundsEvent;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.ModificationWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;
import de.dorrevia.mtext.workbench.markingdesigner.model.property.MoveAreaPropertySource;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Extends the AbstractModificationDesignerObject class and creates a new sub model MoveAreaTargetDesignerObject to
 * represent the location to which the source is moved.<br>
 */
public class MoveAreaDesignerObject extends AbstractModificationDesignerObject {
	/**
	 * Shares this object's wrapper and derives its bounds from this object's bounds. It is never
	 * null after construction.
	 */
	private MoveAreaTargetDesignerObject mTarget;

	/**
	 * Creates a new MoveAreaDesignerObject.
	 * 
	 * @param momsConfigurationHandler the MomsConfigurationHandler
	 */
	public MoveAreaDesignerObject(MomsConfigurationHandler momsConfigurationHandler) {
		this(momsConfigurationHandler, null, momsConfigurationHandler.getCurrentOrientation(), momsConfigurationHandler.getEditor().getZoomManager().getZoom());
	}

	/**
	 * Creates a new MoveAreaDesignerObject.
	 * 
	 * @param momsConfigurationHandler the MomsConfigurationHandler
	 * @param modificationWrapper the ModificationWrapper
	 * @param orientation the orientation of the page (0 for landscape, 1 for portrait)
	 * @param zoom the zoom to be set for the designer object
	 */
	public MoveAreaDesignerObject(MomsConfigurationHandler momsConfigurationHandler, ModificationWrapper modificationWrapper, int orientation, double zoom) {
		super(momsConfigurationHandler, modificationWrapper, orientation, zoom);
		// Created after the superclass constructor, because the target's constructor reads this
		// object's bounds as its source.
		mTarget = new MoveAreaTargetDesignerObject(momsConfigurationHandler, modificationWrapper, this, orientation, zoom);
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getAdapter(Class adapter) {
		if (adapter == IPropertySource.class) { return new MoveAreaPropertySource(mHandler, this); }
		return super.getAdapter(adapter);
	}

	/**
	 * Returns the designer object representing the target location of the moved area.
	 * 
	 * @return the target designer object
	 */
	public MoveAreaTargetDesignerObject getTarget() {
		return mTarget;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setModificationWrapper(ModificationWrapper modificationWrapper) {
		super.setModificationWrapper(modificationWrapper);
		// Keeps the target on the same operation as the source.
		mTarget.setModificationWrapper(modificationWrapper);
	}

	/**
	 * The copy gets a target of its own on the copy's wrapper. The shallow copy shares the
	 * original's target, which the superclass hands the copy's wrapper, so that target gets the
	 * original's wrapper back.
	 */
	@Override
	public Object clone() {
		MoveAreaDesignerObject result = (MoveAreaDesignerObject) super.clone();
		if (result != null) {
			mTarget.setModificationWrapper(mModificationWrapper);
			result.mTarget = new MoveAreaTargetDesignerObject(mHandler, result.mModificationWrapper, result, mCurrentOrientation, mZoom);
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setBounds(Rectangle bounds, boolean fireEvent, boolean updatePosition, boolean updateSize) {
		super.setBounds(bounds, fireEvent, updatePosition, updateSize);
		// Runs after super.setBounds, so the target reads the source's new bounds. Moving the
		// source moves the target by the same amount, and resizing it resizes the target.
		if (updatePosition) mTarget.updateBoundsFromLocation();
		if (updateSize) mTarget.updateBoundsFromSize();
		// The target fires its own event, so its figure refreshes alongside the source's.
		if (fireEvent) mTarget.fireModelEvent(new SetBoundsEvent(mTarget));
	}
}
