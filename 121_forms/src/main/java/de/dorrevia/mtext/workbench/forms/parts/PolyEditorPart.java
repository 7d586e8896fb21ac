/*
 * Base edit part for polygon and polyline shapes; it maps a PolyObject's points onto a PolylineEx
 * figure and exposes them as properties. createPolyNodes and refreshBounds copy the model points
 * into the figure. refreshBounds also converts them to screen units, adjusts them for groups and
 * re-adds handles while the part is selected. Point editing goes through a PolyEditorHandlesPolicy
 * in the bendpoint role, which relies on getPoint, getPointCount and the coordinate translators
 * here. Points, ID and the polygon flag are read and written through the property source methods,
 * and all other properties go to the base class.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.workbench.common.property.IReadOnlyPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.syntax.IIdentifiableSyntax;
import de.dorrevia.mtext.workbench.forms.figures.PolylineEx;
import de.dorrevia.mtext.workbench.forms.model.IVectorGraphicChild;
import de.dorrevia.mtext.workbench.forms.model.PolyObject;
import de.dorrevia.mtext.workbench.forms.model.command.SetIdCommand;
import de.dorrevia.mtext.workbench.forms.model.command.SetPointsCommand;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Translatable;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

public abstract class PolyEditorPart extends SimpleObjectEditorPart {
	
	PolyEditorPart(PolyObject model) {
		super(model);
	}
	
	protected void refreshBounds() {
		Point[] points = ((PolyObject)getModel()).getPoints();
		PolylineEx poly = (PolylineEx)getFigure();
		PointList pl = new PointList();
		for (int i = 0; i < points.length; i++)
			pl.addPoint(points[i]);
		// Points are converted to screen units and then adjusted for an enclosing group before the
		// figure gets them.
		DesignerXYLayoutPolicy.modelToScreen(pl);
		checkGroupTranslation(pl);
		poly.setPoints(pl);
		
		// refresh selection handles
		EditPart editPartParent = this.getParent();
		// Parts inside a group show no handles, matching createSelectionHandles in the policy.
		if (editPartParent instanceof GroupEditorPart) 
			return;
		
		for (EditPolicy ep : (Iterable<EditPolicy>) getEditPolicyIterable()) {
			if (ep instanceof PolyEditorHandlesPolicy) {
				// Handles are re-added only while the part is selected (any value above zero), so
				// they follow the new point positions.
				if (getSelected() > 0) {
					((PolyEditorHandlesPolicy)ep).addSelectionHandles();
				}
			}
		}
	}
	
	protected void createPolyNodes(PolylineEx result) {
		PolyObject model = (PolyObject)getModel(); 
		Point[] points = model.getPoints();
		// Copies the model points into the new figure as they are, without the screen conversion
		// that refreshBounds applies.
		for (int i = 0; i < points.length; i++)
			result.addPoint(points[i]);
	}
	
	@Override
	protected void createEditPoliciesModifying() {
		super.createEditPoliciesModifying();
		
		// Installing null leaves the primary drag role empty; the point handles in the bendpoint
		// role do the editing.
		installEditPolicy(EditPolicy.PRIMARY_DRAG_ROLE, null);
		
		installEditPolicy(EditPolicy.CONNECTION_BENDPOINTS_ROLE,
				new PolyEditorHandlesPolicy(this));
	}
	
	@Override
	protected void createEditPoliciesGlobal() {
		super.createEditPoliciesGlobal();
	}	

	public Point getPoint(int index) {
		PolyObject model = (PolyObject)getModel();
		return model.getPoint(index);
	}
	
	int getPointCount() {
		PolyObject model = (PolyObject)getModel();
		return model.getPointCount();
	}

	/**
	 * Uses the figure's coordinate system; the policy and the locator use these methods to move
	 * between the figure's coordinates and absolute space.
	 */
	public void translateToAbsolute(Translatable t) {
		getFigure().translateToAbsolute(t);
	}
	
	public void translateToRelative(Translatable t) {
		getFigure().translateToRelative(t);
	}
	
	// ---- property source ----
	
	/**
	 * @see IPropertySource#getPropertyDescriptors()
	 */
	public IPropertyDescriptor[] getPropertyDescriptors() {
		PolyObject model = (PolyObject)getModel();
		
		IPropertyDescriptor[] propertyDescriptors = super.getPropertyDescriptors();
		for (IPropertyDescriptor descriptor : propertyDescriptors) {
			// Inside a vector graphic, descriptors that support it are read-only whenever the
			// parent graphic is not fixed size, and editable when it is.
			if (model instanceof IVectorGraphicChild) {
				boolean fixedSize = model.getParentVectorGraphicSyntax().isFixedSize();
				if (descriptor instanceof IReadOnlyPropertyDescriptor) {
					((IReadOnlyPropertyDescriptor)descriptor).setReadOnly(!fixedSize);					
				}
			}
			if ("ID_PROPERTY".equals(descriptor.getId())) {
				// The ID descriptor gets a validator bound to this shape's element.
				setPropertyDescriptorValidator(descriptor, new IdPropertyValidator((IIdentifiableSyntax)model.getElement())); 
			}
		}
		
		return propertyDescriptors;
	}	

	protected PropertySourceDescriptors getPropertySourceDescriptors() {
		PolyObject model = (PolyObject)getModel();
		return model.isPolygon() ? PropertySourceDescriptors.PolyShape.INSTANCE : PropertySourceDescriptors.PolyLineShape.INSTANCE;
	}	
	
	/**
	 * @see IPropertySource#getPropertyValue(java.lang.Object)
	 */
	public Object getPropertyValue(Object id) {
		Object value = super.getPropertyValue(id);
		// These fallbacks are used only when the base class supplies no value. The polygon flag
		// reads 0 for a polygon and 1 for a polyline, and a missing ID reads as an empty string.
		if (value == null) {
			PolyObject model = (PolyObject)getModel();
			if ("POINTS_PROPERTY".equals(id)) return model.getPoints();
			if ("POLYGON_PROPERTY".equals(id)) return model.isPolygon() ? 0 : 1;
			if ("ID_PROPERTY".equals(id)) {
				String elementId = ((IIdentifiableSyntax)getModel().getElement()).getId(false);
				return elementId == null ? "" : elementId;
			}		
	    } 
		return value;
	}
	
	/**
	 * @see IPropertySource#setPropertyValue(java.lang.Object, 
	 * java.lang.Object)
	 */
	public void setPropertyValue(Object id, Object value) {
		PolyObject model = (PolyObject)getModel();
		if ("POINTS_PROPERTY".equals(id)) {
			// The point array is copied into a PointList and the command is executed at once.
			Point[] points = (Point[])value;
			PointList pl = new PointList();
			for (int j = 0; j < points.length; j++)
				pl.addPoint(points[j]);
			SetPointsCommand cmd = new SetPointsCommand(model, pl);
			cmd.execute(); 
		} else if ("ID_PROPERTY".equals(id)) {
			SetIdCommand cmd = new SetIdCommand(model, (String)value, getGuidelineHandler());
			cmd.execute();
		} else if ("POLYGON_PROPERTY".equals(id)) {
			// ignore modification because property is read-only
		} else 
			super.setPropertyValue(id, value);
	}
	

}
