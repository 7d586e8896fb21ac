package de.dorrevia.mtext.workbench.markingdesigner.model;

import de.dorrevia.moms.documentprocessor.operation.PageOperationLocation;
import de.dorrevia.mtext.workbench.markingdesigner.model.events.PropertyChangeEvent;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.AbstractMomsConfigurationObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MarkingFormatWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MarkingWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsObjectFactory;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.TestValue;
import de.dorrevia.mtext.workbench.markingdesigner.utils.UnitConverter;

import org.eclipse.draw2d.geometry.Rectangle;

/**
 * This class is used as base class for all marking related designer objects
 * 
 * 
 */
public abstract class AbstractMarkingDesignerObject extends AbstractDesignerObject
{

	protected MarkingFormatWrapper mMarkingFormatWrapper;

	/**
	 * Constructor
	 * 
	 * @param handler
	 *            MomsConfigurationHandler for handeling the MOMS related
	 *            configuration
	 * @param markingFormatWrapper
	 *            the markingFormatWrapper handled by this Designer object
	 * @param orientation
	 *            the orientation of the marking
	 */
	public AbstractMarkingDesignerObject(MomsConfigurationHandler handler,
			MarkingFormatWrapper markingFormatWrapper, int orientation,
			double zoom)
	{
		super(handler, orientation, zoom);
		mMarkingFormatWrapper = markingFormatWrapper;
		// Must run after the wrapper is assigned, or the null check skips it and x and y stay 0.
		// setBounds calls validateBounds before subclass constructors have run. No listeners exist
		// yet, so the event reaches nobody.
		updateBoundsFromLocation();
	}

	/**
	 * Returns the MarkingWrapper, which handles the current marking based
	 * configuration
	 * 
	 * @return a MarkingWrapper, which handles the current marking based
	 *         configuration
	 */
	public MarkingWrapper getMarkingWrapper()
	{
		if (mMarkingFormatWrapper != null)
		{
			// The marking wrapper is the format wrapper's parent. The result is null when there is
			// no format wrapper.
			return mMarkingFormatWrapper.getParent();
		}
		return null;
	}

	/**
	 * @return the markingFormatWrapper
	 */
	public MarkingFormatWrapper getMarkingFormatWrapper()
	{
		return mMarkingFormatWrapper;
	}

	/**
	 * @param markingFormatWrapper
	 *            the markingFormatWrapper to set
	 */
	public void setMarkingFormatWrapper(MarkingFormatWrapper markingFormatWrapper)
	{
		mMarkingFormatWrapper = markingFormatWrapper;
	}

	/**
	 * Override of clone
	 */
	@Override
	public Object clone()
	{
		AbstractMarkingDesignerObject result = (AbstractMarkingDesignerObject) super.clone();
		if (mMarkingFormatWrapper != null && mMarkingFormatWrapper.getMarkingFormat() != null)
		{

			// The clone is given the wrapper returned by the factory rather than the original's
			// reference. This requires the format wrapper to have a parent marking wrapper.
			MarkingFormatWrapper formatWrapper = MomsObjectFactory
					.cloneMarkingFormatWrapper(mHandler.createMarkingWrapper(""),
							mMarkingFormatWrapper.getMarkingFormat(),
							mMarkingFormatWrapper.getParent().getMarking(),
							mHandler);
			if (formatWrapper == null)
			{
				// If the factory returns null, the whole clone returns null, so callers must
				// handle a null result.
				return null;
			}
			result.setMarkingFormatWrapper(formatWrapper);
		}
		return result;
	}

	/**
	 * Override of the getAdapter method
	 * 
	 * @see IAdaptable
	 */
	@Override
	public Object getAdapter(final Class adapter)
	{
		if (adapter == AbstractMomsConfigurationObject.class)
		{
			// May be null when no format wrapper is set.
			return mMarkingFormatWrapper;
		}
		return super.getAdapter(adapter);
	}

	/**
	 * Updates the bounds of the draw2d model(containing figure) from the values
	 * of the moms data model
	 */
	@Override
	public void updateBoundsFromLocation()
	{
		if (mMarkingFormatWrapper != null)
		{

			// Orientation 0 is landscape and 1 is portrait; any other value leaves the bounds
			// unchanged. Each coordinate is round(mpt2px(position) * zoom). For example, a
			// position that converts to 10.3 px becomes 21 at zoom 2.
			if (mCurrentOrientation == 0)
			{
				int x = (int) Math.round(UnitConverter.mpt2px(mMarkingFormatWrapper.getMarkingFormat()
						.getDynamicPageOperationLocationLandscape()
						.getPositionX())
						* mZoom);
				int y = (int) Math.round(UnitConverter.mpt2px(mMarkingFormatWrapper.getMarkingFormat()
						.getDynamicPageOperationLocationLandscape()
						.getPositionY())
						* mZoom);
				Rectangle newBounds = new Rectangle(x, y, mBounds.width,
						mBounds.height);
				// The bounds are validated and listeners notified. updatePosition is false, so the
				// position just read is not written back to the configuration.
				setBounds(newBounds, true, false, false);
			}
			else if (mCurrentOrientation == 1)
			{
				int x = (int) Math.round(UnitConverter.mpt2px(mMarkingFormatWrapper.getMarkingFormat()
						.getDynamicPageOperationLocationPortrait()
						.getPositionX())
						* mZoom);
				int y = (int) Math.round(UnitConverter.mpt2px(mMarkingFormatWrapper.getMarkingFormat()
						.getDynamicPageOperationLocationPortrait()
						.getPositionY())
						* mZoom);
				Rectangle newBounds = new Rectangle(x, y, mBounds.width,
						mBounds.height);
				setBounds(newBounds, true, false, false);
			}
		}
	}

	/**
	 * Updates the translation values of the moms ( data) data model from the
	 * values of draw2d model( containing figure)
	 */
	@Override
	public void updateLocationFromBounds()
	{
		if (mMarkingFormatWrapper != null)
		{
			// This reverses updateBoundsFromLocation: pixels are divided by zoom, converted, then
			// rounded to whole configuration units. Only the current orientation's location is
			// written; the other keeps its stored values.
			if (mCurrentOrientation == 0)
			{
				PageOperationLocation locationLandscape = mMarkingFormatWrapper.getMarkingFormat()
						.getDynamicPageOperationLocationLandscape();
				locationLandscape.setPositionX((int) Math.round(UnitConverter.px2mpt(mBounds.x
						/ mZoom)));
				locationLandscape.setPositionY((int) Math.round(UnitConverter.px2mpt(mBounds.y
						/ mZoom)));
			}
			else if (mCurrentOrientation == 1)
			{
				PageOperationLocation locationPortrait = mMarkingFormatWrapper.getMarkingFormat()
						.getDynamicPageOperationLocationPortrait();
				locationPortrait.setPositionX((int) Math.round(UnitConverter.px2mpt(mBounds.x
						/ mZoom)));
				locationPortrait.setPositionY((int) Math.round(UnitConverter.px2mpt(mBounds.y
						/ mZoom)));
			}
		}
	}

	/**
	 * This method is used to update the test value of the current marking. In
	 * addition an event will be fired to all models which are using the same
	 * marking, to trigger the refresh of the marking image
	 * 
	 * @param value
	 *            TestValue to update
	 */
	public void setTestValue(TestValue value)
	{
		MarkingWrapper markingWrapper = getMarkingWrapper();
		// Requires a format wrapper, because getMarkingWrapper returns null without one.
		markingWrapper.setTestValue(value);
		// Only when the parent is a DesignerObjectContainer: siblings sharing this marking wrapper
		// get a PropertyChangeEvent so their images refresh. This object itself gets no event.
		if (mParent instanceof DesignerObjectContainer)
		{
			for (AbstractDesignerObject model : ((DesignerObjectContainer) mParent).getChildren())
			{
				if (model instanceof AbstractMarkingDesignerObject &&
						!model.equals(this))
				{
					if (markingWrapper.equals(((AbstractMarkingDesignerObject) model).getMarkingWrapper()))
					{
						model.fireModelEvent(new PropertyChangeEvent(model));
					}
				}
			}
		}
	}

	/**
	 * This method changes the test value for the current marking based on the
	 * test value type and the MomsConfigurationHandler
	 * 
	 * @return true, if the test value was changed correctly, false if the
	 *         update failed
	 */
	public boolean changeTestValue()
	{
		MarkingWrapper markingWrapper = getMarkingWrapper();
		TestValue testValue = markingWrapper.getTestValue();
		// The handler builds a new test value from the current bytes. A null result leaves the
		// stored test value unchanged and returns false.
		testValue = mHandler.createTestValue(testValue
				.getBytes(), markingWrapper);
		if (testValue != null)
		{
			setTestValue(testValue);
			return true;
		}
		return false;
	}

	/**
	 * Returns the XPath for the current marking
	 */
	@Override
	public String createXPath()
	{
		// Returns null when no format wrapper is set.
		return this.mMarkingFormatWrapper == null ? null : this.mMarkingFormatWrapper.createXPath();
	}

}
