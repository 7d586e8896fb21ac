package de.dorrevia.mtext.workbench.markingdesigner.model;

import de.dorrevia.moms.documentprocessor.operation.targetarea.TargetRectangleOperation;
import de.dorrevia.mtext.workbench.markingdesigner.model.events.SetBoundsEvent;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.AbstractMomsConfigurationObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.ModificationWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsObjectFactory;
import de.dorrevia.mtext.workbench.markingdesigner.utils.UnitConverter;

import org.eclipse.draw2d.geometry.Rectangle;

/**
 * This class is used as base class for all modification related designer
 * objects
 * 
 *
 */
public abstract class AbstractModificationDesignerObject extends AbstractDesignerObject
{
	
	/**
	 * The modificationWrapper handled by this designer object
	 */
	protected ModificationWrapper mModificationWrapper;

	/**
	 * Constructor
	 * 
	 * @param handler the MomsConfigurationHandler
	 * @param modificationWrapper the wrapper modeling the moms related data
	 * @param orientation the orientation
	 */
	public AbstractModificationDesignerObject(MomsConfigurationHandler handler,
			ModificationWrapper modificationWrapper, int orientation, double zoom)
	{
		super(handler, orientation, zoom);
		mModificationWrapper = modificationWrapper;
		// Position and size are read from the target rectangle in this order. Both assign mBounds
		// directly, so construction fires no events.
		updateBoundsFromLocation();
		updateBoundsFromSize();
	}

	/**
	 * validates the bounds
	 * 
	 * @param bounds the bounds to validate
	 * @return the validated bounds
	 */
	@Override
	protected Rectangle validateBounds(Rectangle bounds)
	{
		// Applies no constraints and returns a new Rectangle with the same values.
		return new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height);
	}

	/**
	 * Updates the underlying moms configuration from the bounds( containing the
	 * values from the draw2d model)
	 */
	@Override
	public void updateLocationFromBounds()
	{
		if (mModificationWrapper != null && mModificationWrapper.getOperation() != null)
		{
			// Only x and y are rewritten; the stored width and height are kept. For example,
			// bounds.x 100 at zoom 2 is written as round(px2mpt(50)).
			mModificationWrapper.setPositionX((int) Math.round(UnitConverter.px2mpt(mBounds.x / mZoom)));
			mModificationWrapper.setPositionY((int) Math.round(UnitConverter.px2mpt(mBounds.y / mZoom)));
		}
	}

	/**
	 * Updates the underlying moms configuration from the size ( containing the
	 * values from the draw2d model)
	 */
	public void updateSizeFromBounds()
	{
		if (mModificationWrapper != null && mModificationWrapper.getOperation() != null)
		{
			// Only width and height are rewritten; the stored origin is kept.
			mModificationWrapper.setWidth((int) Math.round(UnitConverter.px2mpt(mBounds.width / mZoom)));
			mModificationWrapper.setHeight((int) Math.round(UnitConverter.px2mpt(mBounds.height / mZoom)));
		}
	}

	/**
	 * Updates the location of the bounds from the values of the underlying
	 * configuration
	 */
	@Override
	public void updateBoundsFromLocation()
	{
		if (mModificationWrapper != null && mModificationWrapper.getOperation() != null)
		{
			TargetRectangleOperation operation = mModificationWrapper.getOperation();
			java.awt.Rectangle rect = operation.getTargetRectangle();
			// Assigns mBounds directly, bypassing setBounds. There is no validation or event, and
			// mSizeChanged stays as it was.
			this.mBounds = new Rectangle((int) Math.round(UnitConverter.mpt2px(rect.x) * mZoom),
					(int) Math.round(UnitConverter.mpt2px(rect.y) * mZoom), this.mBounds.width,
					this.mBounds.height);
		}
	}

	/**
	 * Updates the size of the bounds from the values of the underlying
	 * configuration
	 */
	public void updateBoundsFromSize()
	{
		if (mModificationWrapper != null && mModificationWrapper.getOperation() != null)
		{
			TargetRectangleOperation operation = mModificationWrapper.getOperation();
			java.awt.Rectangle rect = operation.getTargetRectangle();
			// Like the location update, this bypasses setBounds: no validation, event or
			// mSizeChanged update.
			this.mBounds = new Rectangle(this.mBounds.x,
					this.mBounds.y,
					(int) Math.round(UnitConverter.mpt2px(rect.width) * mZoom),
					(int) Math.round(UnitConverter.mpt2px(rect.height) * mZoom));
		}
	}

	/**
	 * Overwrite of the getAdapter method
	 * 
	 * @see IAdaptable
	 */
	@Override
	public Object getAdapter(final Class adapter)
	{
		if (adapter == AbstractMomsConfigurationObject.class)
		{
			// May be null when no modification wrapper is set.
			return mModificationWrapper;
		}
		return super.getAdapter(adapter);
	}

	/**
	 * returns the XPath for the current designer object
	 */
	@Override
	public String createXPath()
	{
		return this.mModificationWrapper == null ?
				null : this.mModificationWrapper.createXPath();
	}

	/**
	 * Defines that this modification is resizeable
	 */
	@Override
	public boolean isResizeable()
	{
		return true;
	}

	/**
	 * Overwrite of the setBounds method ensures that the data model and the
	 * draw2d model is synchronized
	 */
	@Override
	public void setBounds(Rectangle bounds, boolean fireEvent,
			boolean updatePosition, boolean updateSize)
	{
		// The base call gets fireEvent false, so it neither validates nor notifies. The event
		// below fires only after the size has been written to the configuration.
		super.setBounds(bounds, false, updatePosition, updateSize);
		// The base ignores updateSize, so the size is written here, after the base has written the
		// position.
		if (updateSize)
		{
			this.updateSizeFromBounds();
		}
		if (fireEvent)
			fireModelEvent(new SetBoundsEvent(this));
	}

	public void setModificationWrapper(ModificationWrapper modificationWrapper)
	{
		this.mModificationWrapper = modificationWrapper;
	}

	public ModificationWrapper getModificationWrapper()
	{
		return mModificationWrapper;
	}

	/**
	 * Overwrite of the clone method
	 */
	@Override
	public Object clone()
	{
		AbstractModificationDesignerObject result = (AbstractModificationDesignerObject) super.clone();
		if (mModificationWrapper != null && mModificationWrapper.getModification() != null)
		{

			// The clone is given the factory's wrapper instead of sharing the original's
			// reference. If the factory returns null, the whole clone returns null.
			ModificationWrapper modificationWrapper = MomsObjectFactory.cloneModificationWrapper(
					mModificationWrapper.getModification(),
					mHandler);
			if (modificationWrapper == null)
			{
				return null;
			}
			result.setModificationWrapper(modificationWrapper);
		}
		return result;
	}
}
