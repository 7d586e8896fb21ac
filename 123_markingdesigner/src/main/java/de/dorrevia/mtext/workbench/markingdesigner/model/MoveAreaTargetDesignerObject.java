/*
 * Models the destination of a move-area operation as a second designer object whose bounds follow
 * a source object. Its position is the source's bounds shifted by the operation's translate X/Y,
 * converted with UnitConverter and scaled by zoom. Moving it writes the offset from the source
 * back into the modification. Its size is copied from the source and kept when the target is
 * dragged.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model;

import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DynamicMoveAreaOperation;
import de.dorrevia.moms.documentprocessor.operation.targetarea.MoveAreaOperation;
import de.dorrevia.mtext.workbench.markingdesigner.model.events.SetBoundsEvent;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.ModificationWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;
import de.dorrevia.mtext.workbench.markingdesigner.model.property.MoveAreaPropertySource;
import de.dorrevia.mtext.workbench.markingdesigner.utils.UnitConverter;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Represents the target of MoveAreaOperation in the marking designer editor.
 */
public class MoveAreaTargetDesignerObject extends AbstractModificationDesignerObject {
	/**
	 * Source object whose bounds anchor this target and whose properties the target shows.
	 */
	private MoveAreaDesignerObject mSource;

	/**
	 * Creates a new MoveAreaTargetDesignerObject.
	 * 
	 * @param momsConfigurationHandler the MomsConfigurationHandler
	 * @param modificationWrapper the ModificationWrapper
	 * @param source the MoveAreaDesignerObject used as source
	 * @param orientation the orientation of the page (0 for landscape, 1 for portrait)
	 * @param zoom the zoom to be set for the designer object
	 */
	public MoveAreaTargetDesignerObject(MomsConfigurationHandler momsConfigurationHandler, ModificationWrapper modificationWrapper,
			MoveAreaDesignerObject source, int orientation, double zoom) {
		super(momsConfigurationHandler, modificationWrapper, orientation, zoom);
		mSource = source;
		// Runs after mSource is set, because bounds are left unchanged while the source is null.
		updateBoundsFromLocation();
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getAdapter(Class adapter) {
		if (adapter == IPropertySource.class) {
			// Built on the source, so selecting either object edits the same move settings.
			return new MoveAreaPropertySource(mHandler, mSource);
		}
		return super.getAdapter(adapter);
	}

	/**
	 * {@inheritDoc}
	 */
	public void updateBoundsFromLocation() {
		MoveAreaDesignerObject source = getSource();
		if (mModificationWrapper != null && source != null && mModificationWrapper.getOperation() instanceof MoveAreaOperation) {
			MoveAreaOperation operation = (MoveAreaOperation)mModificationWrapper.getOperation();
			// Example: if mpt2px gives 10 px and zoom is 1.5, x is 15.
			int x = (int)Math.round(UnitConverter.mpt2px(operation.getTranslateX()) * mZoom);
			int y = (int)Math.round(UnitConverter.mpt2px(operation.getTranslateY()) * mZoom);
			// Copying keeps the translate from shifting the source's own bounds.
			mBounds = source.getBounds().getCopy().translate(x, y);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void updateLocationFromBounds() {
		MoveAreaDesignerObject source = getSource();
		if (mModificationWrapper != null && source != null && mModificationWrapper.getOperation() instanceof MoveAreaOperation) {
			// Writes to the modification's target rectangle operation, cast to
			// DynamicMoveAreaOperation, not to the operation read by updateBoundsFromLocation.
			DynamicMoveAreaOperation operation = (DynamicMoveAreaOperation)mModificationWrapper.getModification().getTargetRectangleOperation();
			// Inverse of updateBoundsFromLocation: target x 130, source x 100 and zoom 2 store
			// px2mpt(15), rounded.
			operation.setTranslateX((int)Math.round(UnitConverter.px2mpt((mBounds.x - source.getBounds().x) / mZoom)));
			operation.setTranslateY((int)Math.round(UnitConverter.px2mpt((mBounds.y - source.getBounds().y) / mZoom)));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void updateBoundsFromSize() {
		MoveAreaDesignerObject source = getSource();
		if (source != null) {
			// Size always mirrors the source's current bounds.
			mBounds.setSize(source.getBounds().getCopy().getSize());
		}
	}

	public MoveAreaDesignerObject getSource() {
		return mSource;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setBounds(Rectangle bounds, boolean fireEvent, boolean updatePosition, boolean updateSize) {
		// Only event-firing calls are validated; updateSize is ignored because size comes from
		// updateBoundsFromSize.
		Rectangle newBounds = fireEvent ? validateBounds(bounds) : bounds;
		mBounds = newBounds;
		if (updatePosition) updateLocationFromBounds();
		if (fireEvent) fireModelEvent(new SetBoundsEvent(this));
	}

	/**
	 * {@inheritDoc}
	 */
	protected Rectangle validateBounds(Rectangle bounds) {
		// we must not change the width and height of the target
		return new Rectangle(bounds.x, bounds.y, mBounds.width, mBounds.height);
	}
}
