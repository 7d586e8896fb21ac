package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.workbench.common.parts.PrecisionSnapToGeometry;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerGraphicalEditor;
import de.dorrevia.mtext.workbench.forms.editors.GuidelineHandler;
import de.dorrevia.mtext.workbench.forms.model.ContainerObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.ModelEvent;
import de.dorrevia.mtext.workbench.forms.model.ModelListener;
import de.dorrevia.mtext.workbench.forms.model.PropertyChangeEvent;
import de.dorrevia.mtext.workbench.forms.model.SetBoundsEvent;
import de.dorrevia.mtext.workbench.forms.model.StructureChangeEvent;
import de.dorrevia.mtext.workbench.forms.model.command.SetBoundsCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.CompoundSnapToHelper;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.SnapToGeometry;
import org.eclipse.gef.SnapToGrid;
import org.eclipse.gef.SnapToHelper;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.rulers.RulerProvider;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Defines the common base class for all parts of the designer.
 */
public abstract class DesignerEditorPart extends AbstractGraphicalEditPart
		implements ModelListener, Cloneable
{
	/**
	 * The model is set by the constructor and replaced only in clone(parent). A null model is
	 * tolerated by activate, deactivate and getModelChildren, but not by getBounds.
	 */
	private DesignerObject	mModel;
	private boolean mReadOnly;

	public DesignerEditorPart(DesignerObject model)
	{
		mModel	= model;
	}

	public void setReadOnly(boolean readOnly) {
		mReadOnly = readOnly;
	}
	
	public boolean isReadOnly() {
		return mReadOnly;
	}

	
	/**
	 * @see org.eclipse.gef.EditPart#getModel()
	 */
	public DesignerObject getModel()
	{
		return mModel;
	}

	
	/**
     * Overwritten to obtain the list of installed policies from a template method.
     */
    protected final void createEditPolicies() {
    	// Global policies are installed even in read-only mode. The read-only flag is read only at
    	// this point, so it must be set before the policies are created; changing it later neither
    	// adds nor removes policies.
    	createEditPoliciesGlobal();
    	if (isReadOnly()) {
    		// Do not add any edit policies in readonly mode
    		return;
    	}
    	createEditPoliciesModifying();
    }
    
    abstract void createEditPoliciesModifying();
    abstract void createEditPoliciesGlobal();

    
	/**
	 * @see org.eclipse.gef.EditPart#activate()
	 */
	public void activate()
	{
		// Listening starts after activation and, in deactivate, stops before it, so modelChanged
		// only runs while the part is active.
		super.activate();
		if (mModel != null) {
			mModel.addModelListener(this);
		}
	}

	
	/**
	 * @see org.eclipse.gef.EditPart#deactivate()
	 */
	public void deactivate()
	{
		if (mModel != null) {
			mModel.removeModelListener(this);
		}
		super.deactivate();
	}

	
	/**
	 * @see org.eclipse.gef.editparts.AbstractEditPart#getModelChildren()
	 */
	protected List getModelChildren()
	{
		// Only container models have children; all other models report the shared immutable empty
		// list.
		if (mModel instanceof ContainerObject) {
			return ((ContainerObject) mModel).getChildList();
		}
		else {
			return Collections.EMPTY_LIST;
		}
	}

	
	/**
	 * Returns the bounds of the model in screen coordinates.
	 */
	Rectangle getBounds()
	{
		// A copy of the model bounds is converted, so the model itself is never changed. Screen
		// conversion must come before the group step, because that step also works on
		// screen-converted values.
		PrecisionRectangle bounds = new PrecisionRectangle(getModel().getBounds());
		// Adjust bounds from modelized coordinates to screen coordinates for display.
		DesignerXYLayoutPolicy.modelToScreen(bounds);
		checkGroupTranslation(bounds);
		return bounds;
	}
	
	/**
	 * Scale is a percentage. Example: scale.x 50, bounds.x 200, converted translation.x 40, group
	 * x 100 gives 100 + 20 - 100 = 20, so the result is relative to the group origin. Each product
	 * is truncated to int separately.
	 */
	void checkGroupTranslation(Rectangle bounds) {
		EditPart editPartParent = getParent();
		// If my parent is a group, then we translate my bounds to global coordinates
		// in terms of the root.
		if (editPartParent instanceof GroupEditorPart) {
			GroupEditorPart group = (GroupEditorPart) editPartParent;
			Point translation = group.getTranslation();
			// Adjust translation from modelized coordinates to screen coordinates for display.
			DesignerXYLayoutPolicy.modelToScreen(translation);
			Point scale = group.getScale();
			// Adjust all displayed children x,y values due to the zoom factor.
			Rectangle groupBounds = group.getBounds();
			
			/* Translate bounds additionally to group operations ('scaleThenMove').
			 * Due to the scale we have to do some multiplication on the old x,y coordinates.
			 * Due to the translation we have to do some addition with the translation values.
			 */
			bounds.x = (int)(bounds.x * (scale.x / 100.0)) 
						+ (int)(translation.x * (scale.x / 100.0)) - groupBounds.x;
			/* Translate bounds additionally to group operations.
			 * Due to the scale we have to do some multiplication on the old x,y coordinates.
			 * Due to the translation we have to do some addition with the translation values.
			 */
			bounds.y = (int)(bounds.y * (scale.y / 100.0)) 
						+ (int)(translation.y * (scale.y / 100.0)) - groupBounds.y;
			// Integer division truncates: a width of 101 at 50 percent becomes 50.
			bounds.width = bounds.width * scale.x / 100;
			bounds.height = bounds.height * scale.y / 100;
		}
	}
	
	/**
	 * Unlike the Rectangle variant, the group origin is not subtracted here. The points are
	 * changed in place.
	 */
	void checkGroupTranslation(PointList points) {
		EditPart editPartParent = getParent();
		// If my parent is a group, then we translate my bounds to global coordinates
		// in terms of the root.
		if (editPartParent instanceof GroupEditorPart) {
			GroupEditorPart group = (GroupEditorPart) editPartParent;
			Point translation = group.getTranslation();
			// Adjust translation from modelized coordinates to screen coordinates for display.
			DesignerXYLayoutPolicy.modelToScreen(translation);
			Point scale = group.getScale();
			for ( int i = 0; i < points.size(); i++) {
				Point position = points.getPoint(i);
				// Adjust all displayed children x,y values due to the zoom factor.
				/* First: Due to the scale we have to do some multiplication on the old x,y coordinates.
				 * Then: Due to the translation we have to do some addition with the translation values.
				 */
				position.x = (int)(position.x * (scale.x / 100.0)) + (int)(translation.x * (scale.x / 100.0));
				/* First: Due to the scale we have to do some multiplication on the old x,y coordinates.
				 * Then: Due to the translation we have to do some addition with the translation values.
				 */
				position.y = (int)(position.y * (scale.y / 100.0)) + (int)(translation.y * (scale.y / 100.0));
				// Draw2d's PointList.getPoint(int) returns a copy, so the changed point must be
				// written back.
				points.setPoint(position, i);
			}
		}
	}

	
	/**
	 * Template method to implement update of bounds.
	 */
	protected abstract void refreshBounds();
	
	/**
	 * Template method to implement update of more visual properties.
	 */
	protected abstract void refreshVisualProperties();
	
	
	/**
	 * @see org.eclipse.gef.EditPart#refreshVisuals()
	 */
	protected final void refreshVisuals()
	{
		// Final, so subclasses supply behaviour through refreshBounds and refreshVisualProperties.
		// Bounds are refreshed before the other visual properties.
		super.refreshVisuals();
		refreshBounds();
		refreshVisualProperties();
	}


	/**
	 * @see de.dorrevia.mtext.workbench.forms.model.ModelListener#modelChanged(de.dorrevia.mtext.workbench.forms.model.ModelEvent)
	 */
	public void modelChanged(ModelEvent event)
	{
		// A bounds change redraws everything, a property change refreshes only non-bounds visuals,
		// and a structure change rebuilds the children. Any other event is ignored.
		if (event instanceof SetBoundsEvent) {
			refreshVisuals();
		}
		else if (event instanceof PropertyChangeEvent) {
			refreshVisualProperties();
		}
		else if (event instanceof StructureChangeEvent) {
			refreshChildren();
		}
	}

	
	/**
	 * @see org.eclipse.gef.editparts.AbstractEditPart#addChild(org.eclipse.gef.EditPart, int)
	 */
	protected void addChild(EditPart child, int index)
	{
		super.addChild(child, index);
	}
	

	/**
	 * Creates a command to move and resize this part. This part is asked
	 * by the GEF framework whenever the part is dragged or resized.
	 * Moving or resizing of parts is done at the whole with a 'SetBoundsCommand'.
	 * 
	 * @param moveDelta move transformation applied to part
	 * @param sizeDelta size transformation applied to part
	 */
	protected Command createChangeConstraintCommand(Point moveDelta, Dimension sizeDelta)
	{
		return new SetBoundsCommand(getModel(), moveDelta, sizeDelta);
	}


	@SuppressWarnings("unchecked")
	private boolean isViewerPropertySet(String property) {
		// A missing property and false both yield false. A value that is not a Boolean throws
		// ClassCastException.
		Boolean val = (Boolean) getViewer().getProperty(property);
		if (val != null && val.booleanValue()) {
			return true;
		}
		
		return false;
	}
	  
	  
	/**
	 * Overwritten to provide a better SnapToHelper. We adapt the request for
	 * {@link SnapToHelper} as the object has to react to a property change now.
	 * But this property can be set by the application after initialisation of
	 * the object.
	 * 
	 * @see org.eclipse.gef.GraphicalEditPart#getAdapter(java.lang.Class)
	 */
	@SuppressWarnings("unchecked")
	public Object getAdapter(Class adapter)
	{
		// The helper is rebuilt on every request, so viewer properties switched after creation
		// still take effect. With no snapping enabled this returns null, and a single strategy is
		// returned unwrapped.
		if (adapter == SnapToHelper.class) {
			// Check if guidelines enabled
            List<SnapToHelper> snapStrategies = new ArrayList<SnapToHelper>();
            if (isViewerPropertySet(RulerProvider.PROPERTY_RULER_VISIBILITY)) {
            	snapStrategies.add(new PrecisionSnapToGuides(this, 1000.0));
            }
            
            // Check if snap to geometry is enabled
            if (isViewerPropertySet(SnapToGeometry.PROPERTY_SNAP_ENABLED)) {
            	snapStrategies.add(new PrecisionSnapToGeometry(this, 1000.0));
            }

            // Check if snap to grid is enabled
            if (isViewerPropertySet(SnapToGrid.PROPERTY_GRID_ENABLED)) {
            	snapStrategies.add(new PrecisionSnapToGrid(this));
            }

            if (snapStrategies.size() == 0)
                return null;
            if (snapStrategies.size() == 1)
                return snapStrategies.get(0);

            // The order guides, geometry, grid matters: CompoundSnapToHelper consults its helpers
            // in array order.
            SnapToHelper[] ss = snapStrategies.toArray(new SnapToHelper[snapStrategies
                    .size()]);
            return new CompoundSnapToHelper(ss);
        }
       	return super.getAdapter(adapter);
	}
	

	/**
	 * Clones the object.
	 * 
	 * @see java.lang.Object#clone()
	 */
	public Object clone()
	{
		return clone(null);
	}


	/**
	 * Does a clone of the object.
	 * 
	 * @param parent	the parent of the cloned object
	 * 
	 * @see de.dorrevia.mtext.workbench.forms.parts.DesignerEditorPart#clone()
	 */
	public Object clone(DesignerObject parent)
	{
		DesignerEditorPart result;
		try {
			// super.clone is shallow. Only the model is deep-cloned under the given parent, and
			// the figure is cleared.
			result	= (DesignerEditorPart) super.clone();
		}
		catch (CloneNotSupportedException e) {
			// This class is Cloneable, so this path is not expected; it is wrapped to keep clone()
			// free of checked exceptions.
			throw new RuntimeException(e);
		}
		// Create a clone of the model
		result.mModel	= (DesignerObject) mModel.clone(parent);
		// Remove a shallow copy of figure. It then later will be newly created
		// when the shared GraphicalViewer sets the EditParts parent to the EditPart
		result.setFigure(null);
		return result;
	}
	
	//-------------------------------------------------------------------------
	/**
	 * Attempts to get the original descriptor at first if this is a
	 * {@link PropertySourceDescriptors.HelpContextPropertyDescriptor}.
	 * Then it sets the validator as a new value in this
	 * <code>PropertyDescriptor</code>.
	 *
	 * @param descriptor The {@link PropertyDescriptor} to adjust.
	 * @param validator A new validator for this descriptor.
	 */
	protected void setPropertyDescriptorValidator(IPropertyDescriptor descriptor, 
												  ICellEditorValidator validator) {
		
		// The wrapper is unwrapped first because only the underlying descriptor can receive the
		// validator. Descriptors that are not PropertyDescriptor are left unchanged.
		if (descriptor instanceof PropertySourceDescriptors.HelpContextPropertyDescriptor) {
			descriptor = ((PropertySourceDescriptors.HelpContextPropertyDescriptor) descriptor)
				    		  .getOriginal();
		}
		if (descriptor instanceof PropertyDescriptor) {
			PropertyDescriptor d = (PropertyDescriptor) descriptor;
			d.setValidator(validator);
		}
	}
	
	protected GuidelineHandler getGuidelineHandler() {
		// Requires the active editor to be a MultiPageEditorPart whose selected page is a
		// FormsDesignerGraphicalEditor; otherwise a ClassCastException is thrown.
		MultiPageEditorPart editor = (MultiPageEditorPart) Workbench.getInstance()
							.getActiveWorkbenchWindow().getActivePage()
							.getActiveEditor();
		return ((FormsDesignerGraphicalEditor)editor.getSelectedPage()).getGuidelineHandler();
	}
	//-------------------------------------------------------------------------

	
	//-------------------------------------------------------------------------
	/**
	 * Returns a primary value or - if it is null - a default value, that is useable
	 * in any case as a replacement.
	 *
	 */
	protected Object getPrimaryValueOrDefault(Object primaryValue, Object secondaryDefaultValue) {
		// Only null triggers the default; other values, even empty ones, are returned as is.
		return (primaryValue != null)?primaryValue:secondaryDefaultValue;
	}
	
	//-------------------------------------------------------------------------
	
	
}
