package de.dorrevia.mtext.workbench.markingdesigner.model;

import de.dorrevia.mtext.workbench.common.util.ImageUtils;
import de.dorrevia.mtext.workbench.markingdesigner.model.events.ModelEvent;
import de.dorrevia.mtext.workbench.markingdesigner.model.events.SetBoundsEvent;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * This class is used as base class for the model. This class handles basic
 * operations for handling the Draw2D model and basic interaction with the MOMS
 * classes
 * 
 * 
 */
public abstract class AbstractDesignerObject implements IAdaptable, Cloneable
{

	/**
	 * These sizes set the initial bounds. createFigureImage also uses them when a dimension is
	 * zero or negative.
	 */
	public static final int DEFAULT_WIDTH = 50;
	public static final int DEFAULT_HEIGHT = 50;
	private ArrayList<ModelListener> mModelListeners;
	protected AbstractDesignerObject mParent;
	/**
	 * Starts true, so an object whose bounds were never set reports a changed size.
	 */
	private boolean mSizeChanged = true;

	protected Rectangle mBounds;
	protected int mCurrentOrientation;
	protected MomsConfigurationHandler mHandler;
	/**
	 * Scale from converted pixels to draw2d coordinates. Positions are multiplied by it when read
	 * from the configuration and divided by it when written back. 1 means unscaled.
	 */
	protected double mZoom = 1;

	/**
	 * Returns the MomsConfigurationHandler, which handles the configuration
	 * 
	 * @return the MomsConfigurationHandler, which handles the configuration
	 */
	public MomsConfigurationHandler getHandler()
	{
		return mHandler;
	}

	/**
	 * Returns the orientation of the modification
	 * 
	 * @return orientation of the modification (0 =landscape, 1 =portrait)
	 */
	public int getCurrentOrientation()
	{
		return mCurrentOrientation;
	}

	/**
	 * Constructor
	 * 
	 * @param handler
	 *            MomsConfigurationHandler, which handles the configuration
	 * @param orientation
	 *            orientation of the modification (0 =landscape, 1 =portrait)
	 */
	public AbstractDesignerObject(
			final MomsConfigurationHandler handler, final int orientation,
			double zoom)
	{
		// getDefaultWidth and getDefaultHeight are overridable and run here, before any subclass
		// field is initialised. Overrides must not depend on subclass fields.
		mBounds = new Rectangle(0, 0, getDefaultWidth(), getDefaultHeight());
		mCurrentOrientation = orientation;
		mHandler = handler;
		mZoom = zoom;
	}

	/**
	 * Returns the default height of this designer object
	 * 
	 * @return the default height of this designer object
	 */
	protected int getDefaultHeight()
	{
		return DEFAULT_HEIGHT;
	}

	/**
	 * Return the default width of this designer object
	 * 
	 * @return The default width of this designer object
	 */
	protected int getDefaultWidth()
	{
		return DEFAULT_WIDTH;
	}

	/**
	 * Returns the bounds of this designer object
	 * 
	 * @return the bounds of this designer object
	 */
	public Rectangle getBounds()
	{
		return mBounds;
	}

	/**
	 * validates the bounds of this designer object, will be overridden by the
	 * the sub classes
	 * 
	 * @param bounds
	 *            the bounds to check
	 * @return the checked bounds
	 */
	protected abstract Rectangle validateBounds(Rectangle bounds);

	/**
	 * Sets the bounds of this designer object
	 * 
	 * @param bounds
	 *            the new bounds of this designer object
	 */
	public void setBounds(Rectangle bounds, boolean fireEvent,
			boolean updatePosition, boolean updateSize)
	{
		// validate the bounds before setting them
		Rectangle newBounds = fireEvent ? validateBounds(bounds) : bounds;
		// newBounds is validated only when fireEvent is true. The size check compares against the
		// old bounds before they are replaced. A pure move, such as 10,10,50,50 to 20,20,50,50,
		// leaves mSizeChanged false.
		mSizeChanged = mBounds.width != newBounds.width
				|| mBounds.height != newBounds.height;
		// Without validation the caller's Rectangle is stored as is. Later changes to that object
		// show up in these bounds.
		mBounds = newBounds;

		// updateSize is ignored here; only subclasses act on it.
		if (updatePosition)
		{
			// The configuration position is written before listeners are notified, so listeners
			// see it already updated.
			updateLocationFromBounds();
		}
		if (fireEvent)
			fireModelEvent(new SetBoundsEvent(this));
	}

	/**
	 * Default adaptable method
	 * 
	 * @see IAdaptable
	 */
	@Override
	public Object getAdapter(final Class adapter)
	{
		return null;
	}

	/**
	 * Returns whether the size of this designer object has changed by the last
	 * bounds update
	 * 
	 * @return whether the size of this designer object has changed by the last
	 *         bounds update
	 */
	public boolean isSizeChanged()
	{
		return mSizeChanged;
	}

	/**
	 * Sets whether the size of this designer object has changed
	 * 
	 * @param sizeChanges
	 */
	public void setSizeChanged(boolean sizeChanges)
	{
		mSizeChanged = sizeChanges;
	}

	/**
	 * Adds a model listener
	 * 
	 * @param listener
	 *            the model listener to add
	 */
	public void addModelListener(final ModelListener listener)
	{
		// The list is created lazily. clone resets it to null.
		if (mModelListeners == null)
		{
			mModelListeners = new ArrayList<ModelListener>();
		}
		// Duplicates are kept, so a listener added twice receives every event twice.
		mModelListeners.add(listener);
	}

	/**
	 * Removes a listener
	 * 
	 * @param listener
	 *            the listener to remove
	 */
	public void removeModelListener(final ModelListener listener)
	{
		if (mModelListeners == null)
		{
			return;
		}
		// Removes a single occurrence of the listener.
		mModelListeners.remove(listener);
	}

	/**
	 * Returns the parent designer object, if defined
	 * 
	 * @return the parent designer object, if defined
	 */
	public AbstractDesignerObject getParent()
	{
		return mParent;
	}

	/**
	 * Sets the parent designer object
	 * 
	 * @param designerObject
	 *            the parent designer object
	 */
	public void setParent(final AbstractDesignerObject designerObject)
	{
		mParent = designerObject;
	}

	/**
	 * Fires an model event to all registered model listeners
	 * 
	 * @param event
	 *            the event, which should be fired
	 */
	public void fireModelEvent(final ModelEvent event)
	{
		if (mModelListeners != null)
		{
			// This loop walks the live list. A listener that adds or removes listeners on this
			// object inside modelChanged makes the iterator throw ConcurrentModificationException.
			for (final ModelListener listener : mModelListeners)
			{
				listener.modelChanged(event);
			}
		}
	}

	/**
	 * Default implementation, needs to be overwritten in other classes
	 * 
	 * @param model
	 * @return true, if the dropped element was removed from this designer
	 *         object, false otherwise
	 */
	public boolean remove(AbstractDesignerObject model)
	{
		// The default does nothing and reports success.
		return true;
	}

	/**
	 * Default implementation, needs to be overwritten in other classes
	 * 
	 * @param model
	 */
	public void add(AbstractDesignerObject model)
	{

	}

	/**
	 * Overwrite of clone method
	 * 
	 * @see Cloneable#clone()
	 */
	@Override
	public Object clone()
	{
		AbstractDesignerObject result;
		try
		{
			// The copy is shallow: mBounds, mParent and mHandler are the same references as in the
			// original.
			result = (AbstractDesignerObject) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// This class implements Cloneable, so Object.clone does not throw here.
			throw new RuntimeException(e);
		}
		// The copy starts with no listeners, so events on it never reach the original's listeners.
		result.mModelListeners = null;
		return result;
	}

	/**
	 * Updates the location ( the target rectangle) of the underlying moms
	 * configuration objects from the bounds( of the draw2d model) of the
	 * current designer object
	 */
	public abstract void updateLocationFromBounds();

	/**
	 * Updates the bounds of the draw2d model from the location of the moms
	 * configuration objects which are handeled by the current designer object
	 */
	public abstract void updateBoundsFromLocation();

	/**
	 * This method is used to create the figure image of the current designer
	 * object
	 * 
	 * @return the created image
	 */
	public BufferedImage createFigureImage()
	{
		// Works on a copy, so replacing a dimension does not alter mBounds.
		Rectangle bounds = getBounds().getCopy();
		// Zero or negative sizes fall back to the defaults. For example, 0 x 30 becomes 50 x 30
		// with the base defaults.
		if (bounds.width <= 0)
		{
			bounds.width = getDefaultWidth();
		}
		if (bounds.height <= 0)
		{
			bounds.height = getDefaultHeight();
		}
		BufferedImage image = ImageUtils.createEmptyBufferedImage(bounds);
		// The bounds then take the created image's size.
		updateBoundsFromImage(image);
		return image;
	}

	/**
	 * This method is used to update the bounds of the current designer object
	 * based on the size of the given image
	 * 
	 * @param image
	 *            the image to calculate the size from
	 */
	public void updateBoundsFromImage(BufferedImage image)
	{
		if (image != null)
		{
			Rectangle rectangle = new Rectangle(getBounds().x, getBounds().y,
					image.getWidth(), image.getHeight());
			// Keeps x and y. The bounds are stored without validation, event or configuration
			// update; only mSizeChanged is recomputed.
			setBounds(rectangle, false, false, false);
		}
	}

	/**
	 * Returns whether the current designer object is resizable or not
	 * 
	 * @return true, if the designer object is resizable
	 */
	public boolean isResizeable()
	{
		return false;
	}

	/**
	 * Returns the XPath of the given figure, will be overwritten by the next
	 * lower objects
	 * 
	 * @return the XPath of the given figure
	 */
	public abstract String createXPath();

	/**
	 * Get the actual zoom of this modification
	 */
	public double getZoom()
	{
		return mZoom;
	}
}
