/*
 * Shows a LineObject in the designer as a PolylineEx figure and exposes the line's start point,
 * end point and ID as editable properties. The figure takes the model's points when it is created.
 * Later, refreshBounds rebuilds the point list from the model, converts it to screen coordinates,
 * applies group translation and pushes it into the figure. Every setPoints call on the figure
 * re-checks whether a two-point line is axis-aligned and switches antialiasing to match. Property
 * reads ask the superclass first and answer the line keys only when it returns null.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.workbench.common.property.IReadOnlyPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.syntax.IIdentifiableSyntax;
import de.dorrevia.mtext.workbench.forms.figures.PolylineEx;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.IVectorGraphicChild;
import de.dorrevia.mtext.workbench.forms.model.LineObject;
import de.dorrevia.mtext.workbench.forms.model.PolyObject;
import de.dorrevia.mtext.workbench.forms.model.command.SetIdCommand;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.swt.SWT;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * Represents a line in the designer.
 *
 */
public class LineEditorPart extends PolyEditorPart {

	public LineEditorPart(LineObject model) {
		super(model);
	}

	protected IFigure createFigure() {
		
		PolylineEx result = new PolylineEx() {

			@Override
			public void setPoints(PointList points) {
				super.setPoints(points);
				checkAntialias();
			}

			// Only two-point lines are checked; for any other count the antialias setting is left
			// unchanged. Example: (0,500) to (2000,500) share y, so antialiasing is turned off,
			// while (0,0) to (10,20) turns it on.
			private void checkAntialias() {
				PointList points = getPoints();
				if (points.size() == 2) {
					boolean off = isVerticalOrHorizontalLine(points);
					setAntialias(off ? SWT.OFF : SWT.ON);
				}
			}

			@Override
			public void paint(Graphics graphics) {

				// setTransparency returns the alpha it replaced, and the finally block restores it
				// so the Graphics is reset even if painting throws.
				int alpha = setTransparency(graphics);
				try {
					super.paint(graphics);
				} finally {
					restoreTransparency(graphics, alpha);
				}

			}

		};


		result.setTolerance(2);
		createPolyNodes(result); 

		return result;
	}

	/**
	 * Returns true when the first and last points share an x or a y coordinate. Dividing both
	 * sides by 1000.0 still compares equal exactly when the integer coordinates are equal, and any
	 * interior points are ignored.
	 */
	protected boolean isVerticalOrHorizontalLine(PointList points) {
		Point firstPoint = points.getFirstPoint();
		Point lastPoint = points.getLastPoint();
		boolean result = false;
		if (firstPoint.x / 1000.0 == lastPoint.x / 1000.0
			|| firstPoint.y / 1000.0 == lastPoint.y / 1000.0) {
			result = true;
		}
		return result;
	}

	@Override
	protected void createPolyNodes(PolylineEx result)
	{
		// Copies the model's points into the figure in array order; createFigure calls this before
		// returning the figure.
		PolyObject model = (PolyObject) getModel();
		Point [] points = model.getPoints();
		for (int i = 0; i < points.length; i++) {
			result.addPoint(points[i]);
		}
	}
	
	/**
	 * Returns <code>false</code>.
	 * 
	 * @return false
	 */
	@Override
	boolean isFilledShape() {
		return false;
	}
	
	@Override
	protected void refreshBounds() {
		PointList pl = getPointList();

		// Converts the model coordinates in place before checkGroupTranslation, so the group step
		// sees screen values.
		DesignerXYLayoutPolicy.modelToScreen(pl);

		checkGroupTranslation(pl);
		
		PolylineEx poly = (PolylineEx)getFigure();
		// Goes through the overridden setPoints, which also re-evaluates antialiasing for the new
		// geometry.
		poly.setPoints(pl);

		// Now also update selection handles if part is selected...
		EditPart editPartParent = getParent();
		// Handles are rebuilt only for a selected line that is not inside a group; in GEF,
		// getSelected() above zero covers both the selected and the primary-selected state.
		if(!(editPartParent instanceof GroupEditorPart)) {
			for (EditPolicy ep: (Iterable<EditPolicy>) getEditPolicyIterable()) {
				if(ep instanceof PolyEditorHandlesPolicy && getSelected() > 0) {
					((PolyEditorHandlesPolicy)ep).addSelectionHandles();
				}
			}
		}
	}
	
	protected PointList getPointList() {
		
		Point[] points = ((LineObject)getModel()).getPoints();
		PointList pl = new PointList();
		
		for (int i = 0; i < points.length; i++) {
			pl.addPoint(points[i]);
		}
		
		return pl;
	}

	@Override
	public IPropertyDescriptor[] getPropertyDescriptors() {
		// The descriptors from PropertySourceDescriptors.LineShape.INSTANCE are adjusted in place
		// on each call before being returned.
		IPropertyDescriptor[] propertyDescriptors = PropertySourceDescriptors.LineShape.INSTANCE.getPropertyDescriptors();

		DesignerObject model = (DesignerObject) getModel();
		for (IPropertyDescriptor descriptor : propertyDescriptors) {
			
			// Inside a vector graphic, descriptors that support a read-only flag become read-only
			// unless the parent syntax is fixed size. For other models this flag is not touched
			// here.
			if (model instanceof IVectorGraphicChild) {
				boolean fixedSize = ((IVectorGraphicChild)model).getParentVectorGraphicSyntax().isFixedSize();
				if (descriptor instanceof IReadOnlyPropertyDescriptor) {
					((IReadOnlyPropertyDescriptor)descriptor).setReadOnly(!fixedSize);
				}
			}
			
			if ("ID_PROPERTY".equals(descriptor.getId())) {
				setPropertyDescriptorValidator(descriptor, new IdPropertyValidator((IIdentifiableSyntax)model.getElement()));
			}
		}

	    return propertyDescriptors;
	}

    @Override
    public Object getPropertyValue(Object id) {

        // Superclass properties take priority. A missing start or end point falls through, so the
        // method returns null.
        Object value = super.getPropertyValue(id);
        if (value == null) {

            LineObject model = (LineObject) getModel();

            if ("X_POS_START_PROPERTY".equals(id)) {

                Point point = model.getStartPoint();
                if (point != null) {
                    return new UnitValue(point.x, UnitValue.INTERNAL);
                }

            } else if ("Y_POS_START_PROPERTY".equals(id)) {

                Point point = model.getStartPoint();
                if (point != null) {
                    return new UnitValue(point.y, UnitValue.INTERNAL);
                }

            } else if ("X_POS_END_PROPERTY".equals(id)) {

                Point point = model.getEndPoint();
                if (point != null) {
                    return new UnitValue(point.x, UnitValue.INTERNAL);
                }

            } else if ("Y_POS_END_PROPERTY".equals(id)) {

                Point point = model.getEndPoint();
                if (point != null) {
                    return new UnitValue(point.y, UnitValue.INTERNAL);
                }

            } else if ("ID_PROPERTY".equals(id)) {

                String elementId = ((IIdentifiableSyntax)model.getElement()).getId(false);
                // A line without an ID yields an empty string instead of null.
                return elementId == null ? "" : elementId;

            }

        }

        return value;

    }

    @Override
    public void setPropertyValue(Object id, Object value) {

        LineObject model = (LineObject) getModel();

        if ("X_POS_START_PROPERTY".equals(id)) {

            // Coordinate values must be UnitValue instances; the internal value is truncated to an
            // int, so 1234.9 becomes 1234.
            int x = (int) ((UnitValue) value).getValue(UnitValue.INTERNAL);
            Point point = model.getStartPoint();
            point.x = x;
            // The edited point is passed back through setStartPoint instead of relying only on the
            // mutated Point.
            model.setStartPoint(point);

        } else if ("Y_POS_START_PROPERTY".equals(id)) {

            int y = (int) ((UnitValue) value).getValue(UnitValue.INTERNAL);
            Point point = model.getStartPoint();
            point.y = y;
            model.setStartPoint(point);

        }
        else if ("X_POS_END_PROPERTY".equals(id)) {

            int x = (int) ((UnitValue) value).getValue(UnitValue.INTERNAL);
            Point point = model.getEndPoint();
            point.x = x;
            model.setEndPoint(point);

        } else if ("Y_POS_END_PROPERTY".equals(id)) {

            int y = (int) ((UnitValue) value).getValue(UnitValue.INTERNAL);
            Point point = model.getEndPoint();
            point.y = y;
            model.setEndPoint(point);

        }
        else if ("ID_PROPERTY".equals(id)) {

            // The command is executed directly instead of being placed on a command stack.
            SetIdCommand cmd = new SetIdCommand(model, (String) value, getGuidelineHandler());
            cmd.execute();

        }
        else {
            super.setPropertyValue(id, value);
        }

    }

}
