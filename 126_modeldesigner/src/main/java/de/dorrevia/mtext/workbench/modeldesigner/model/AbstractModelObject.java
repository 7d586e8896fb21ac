package de.dorrevia.mtext.workbench.modeldesigner.model;

import de.dorrevia.mtext.editor.model.IDialogItem;
import de.dorrevia.mtext.editor.model.IDialogItemSize;
import de.dorrevia.mtext.editor.ui.ModelDialogFactory;
import de.dorrevia.mtext.util.source.IRootSyntaxElement;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.AbstractFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ModelDialogSyntax;
import de.dorrevia.mtext.workbench.modeldesigner.dialogitem.ModelDialogFactoryProvider;
import de.dorrevia.mtext.workbench.modeldesigner.model.event.ModelEvent;
import de.dorrevia.mtext.workbench.modeldesigner.model.event.SetBoundsEvent;
import de.dorrevia.mtext.workbench.modeldesigner.model.property.AbstractModelObjectPropertySource;

import java.util.ArrayList;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Editor model for one dialog item. It wraps a syntax element, keeps screen bounds and writes them
 * back to the element, and notifies its listeners of changes.
 */
public abstract class AbstractModelObject implements IAdaptable, Cloneable
{
	/**
	 * Evaluate default width from the control size of the dialog item
	 */
	public int getDefaultWidth()
	{
		// This is called from the constructor, so overrides run before subclass fields are set.
		// The default is 100 unless the element reports a positive control width.
		IDialogItem dialogItem = getDialogItem();
				
		if (dialogItem instanceof IDialogItemSize)
		{
			de.dorrevia.mtext.editor.device.Point size = getModelDialogFactory().getControlSize(dialogItem);
			int width = size.getX();
			if (width > 0)
				return width;
		}

		return 100;
	}
	
	/**
	 * Same rule as the width: the factory's control height is used only if it is positive.
	 * Otherwise the height is 20.
	 */
	public int getDefaultHeight()
	{
		IDialogItem dialogItem = getDialogItem();
		if (dialogItem instanceof IDialogItemSize)
		{
			de.dorrevia.mtext.editor.device.Point size = getModelDialogFactory().getControlSize(dialogItem);
			int height = size.getY();
			if (height > 0)
				return height;
		}
	
		return 20;		
	}
	
	private ArrayList<ModelListener>	mModelListeners;
	
	/**
	 * Current bounds with modified size and position
	 */
	private Rectangle	mBounds;
	
	/**
	 * Flag indicating updates are performed and recursive calls should be avoided
	 */
	private boolean	mUpdating;
	
	/**
	 * Modified child syntax element
	 */
	protected ISyntaxElement	mElement;
	
	/**
	 * Read by the default-size methods during construction, so it is assigned before the bounds
	 * are computed.
	 */
	protected final ModelDialogFactoryProvider	mDialogFactoryProvider;
	
	protected AbstractModelObject	mParent;
	
	public AbstractModelObject(ISyntaxElement element,
		ModelDialogFactoryProvider dialogFactoryProvider)
	{
		mElement = element;
		mDialogFactoryProvider = dialogFactoryProvider;
		
		// mElement and the factory provider must already be set, because the default-size
		// overrides read both.
		mBounds = new Rectangle(0, 0, getDefaultWidth(), getDefaultHeight());
	}

	/**
	 * The list is created on first use. Adding the same listener twice makes it notified twice.
	 */
	public void addModelListener(ModelListener listener)
	{
		if (mModelListeners == null)
			mModelListeners = new ArrayList<ModelListener>();
		mModelListeners.add(listener);
	}
	
	public void removeModelListener(ModelListener listener)
	{
		if (mModelListeners == null)
			return;
		// Removes one occurrence only. Unknown listeners are ignored.
		mModelListeners.remove(listener);
	}	
	
	/**
	 * Listeners are called in the order they were added. With no listeners the event is dropped.
	 */
	public void fireModelEvent(ModelEvent event)
	{
		if (mModelListeners != null)
		{
			for(ModelListener listener : mModelListeners)
				listener.modelChanged(event);
			return;
		}
	}

	/**
	 * Try to set the update in progress flag and returns true if the update
	 * can be performed or false if update is already running (avoiding
	 * recursive calls).
	 * 
	 * @return true means can update, false means do not update again.
	 */
	synchronized boolean beginUpdate()
	{
		// A nested call while an update is running is dropped, not queued.
		if (mUpdating)
			return false;
		mUpdating = true;
		return true;
	}
	
	synchronized void endUpdate()
	{
		mUpdating = false;
	}
	
	public Rectangle getBounds()
	{
		return mBounds;
	}
	
	public ISyntaxElement getElement()
	{
		return mElement;
	}
	
	public void setElement(ISyntaxElement element)
	{
		mElement = element;
	}		
		
	/**
	 * Returns the dialog item for this model object
	 * 
	 * @return dialog item, maybe null
	 */
	public IDialogItem getDialogItem()
	{		
		return mElement instanceof IDialogItem ? (IDialogItem)mElement : null;
	}

	ModelDialogFactory getModelDialogFactory()
	{
		return mDialogFactoryProvider.getModelDialogFactory();
	}
	
	/**
	 * Copies the draw2d rectangle into the device rectangle field by field. Nothing is written
	 * when the element is not a dialog item.
	 */
	private void updateModelFromBounds()
	{
		IDialogItem dialogItem = getDialogItem();
		Rectangle bounds = this.getBounds();
		de.dorrevia.mtext.editor.device.Rectangle r = 
			new de.dorrevia.mtext.editor.device.Rectangle(bounds.x, bounds.y,
				bounds.width, bounds.height); 
		if (dialogItem != null)
			getModelDialogFactory().setModelFromBounds(r, dialogItem);
	}
	
	/**
	 * Verify bounds and returns updated values:
	 * - position/size may be fit into required ranges 
	 * @param bounds
	 */
	protected abstract Rectangle validateBounds(Rectangle bounds);
	
	/**
	 * Set bounds and fire one corresponding {@link SetBoundsEvent}.
	 * 
	 * @param bounds
	 */
	public void setBounds(Rectangle bounds)
	{		
		// Subclasses may adjust the requested size here, for example by keeping the current
		// height. The event fires after the stored bounds and the model are updated.
		Rectangle newBounds = validateBounds(bounds);
		setBoundsInternal(newBounds);

		fireModelEvent(new SetBoundsEvent(this));
	}
	
	/**
	 * Set Bounds without any validation (e.g. on creation).
	 * The method will not fire an event.
	 *  
	 */
	public void setBoundsInternal(Rectangle bounds)
	{
		// A nested call during an update returns without storing anything.
		if (!beginUpdate())
			return;

		// A negative width or height marks an auto-sized element. Only a non-positive dimension is
		// replaced. For example, (10, 5, -1, 30) becomes (10, 5, defaultWidth, 30), and (10, 5, 0,
		// -1) gets both defaults.
		if (bounds.width < 0 || bounds.height < 0)
		{
			// use default values for automatically sized elements
			
			Dimension size = bounds.getSize();
			int width = size.width > 0 ? size.width : getDefaultWidth();
			int height = size.height > 0 ? size.height : getDefaultHeight();
			
			bounds = new Rectangle(bounds.getLocation().x, bounds.getLocation().y,
				width, height);				
		}

		this.mBounds = bounds;
		
		// The bounds must be stored before this call, because updateModelFromBounds reads them
		// through getBounds().
		updateModelFromBounds();
		
		endUpdate();
	}
	
	public Object getAdapter(Class adapter)
	{
		// Only property sources are offered. Their help context id is null.
		if (adapter == IPropertySource.class)
				return new AbstractModelObjectPropertySource(this) {
				
				protected String getHelpContextId()
				{
					return null;
				}
			};
		return null;
	}
	
	/**
	 * Dispose internal element by deleting from source code.
	 */
	public void dispose()
	{
		ISyntaxElement parent = mElement.getParent();
		if (mElement != null && parent != null){
		     parent.remove(mElement, true);
		}
		mElement.setSourceCode(null);			
	}
	/**
	 * Default: reports success without changing anything.
	 */
	public boolean remove(AbstractModelObject child) {
		return true;
	}
	public void add(AbstractModelObject child) {
	}
	public AbstractModelObject getParent() {
		return mParent;
	}
	public void setParent(AbstractModelObject mParent) {
		this.mParent = mParent;
	}
	
	public Object clone()
	{
		AbstractModelObject result;
		try
		{
			// Shallow copy, so bounds and parent are shared with the original.
			result = (AbstractModelObject)super.clone();
		}
		catch(CloneNotSupportedException ex)
		{
			// should not happen
			throw new RuntimeException(ex); 
		}	
		
		// The copy starts without listeners, so the original's listeners are not told about the
		// copy's changes.
		result.mModelListeners = null;
		
		// The element must be an AbstractFieldSyntax. The copy gets its own element so that
		// editing it leaves the original's source untouched.
		AbstractFieldSyntax newElement = (AbstractFieldSyntax)getElement().clone();
		// update sub nodes
		newElement.fullUpdate();
		result.setElement(newElement);
		
		return result;
	}
	
	/**
	 * Returns the name of the object to be displayed in the GUI
	 */
	public abstract String getDisplayName();
	
	/**
	 * Flag, if this object requires a refresh when the parent object in the 
	 * model changes.
	 */
	public boolean needsRefreshOnParentChange()
	{
		return false;
	}
	
	public ModelDialogFactoryProvider getDialogFactoryProvider()
	{
		return mDialogFactoryProvider;
	}
	
	public IRootSyntaxElement getRootSyntax()
	{
		// The element's root is preferred. The provider's root is used only when there is no
		// element.
		if (mElement != null)
			return mElement.getRoot();
		if (mDialogFactoryProvider != null)
			return mDialogFactoryProvider.getRootSyntax();
		return null;
	}

	/**
	 * Update the internal variable like checkbox, listbox, ... to avoid conflicts with
	 * duplicate IDs after renaming the dialog itself: needs to generate new unique names of local elements
	 * 
	 * @param dialog the dialog to be required to fetch an unique variable name from
	 */
	public void updateLocalVariable(ModelDialogSyntax dialog)
	{
		// nothing to do here - needs to be overridden in derived classes
	}

}
