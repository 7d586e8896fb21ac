/*
 * Edit part for a rounded rectangle that paints the figure, exposes radius and id properties, and
 * keeps the figure's corners in step with the model. The figure paints with the part's
 * transparency and pattern. Inside a virtual group it reports bounds taken from the model instead
 * of its layout bounds. Property reads try the superclass first and fall back to radius and id
 * only when it returns null; writes go through commands. refreshVisualProperties converts the
 * model radius to screen units for the corner size.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.workbench.common.property.IReadOnlyPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.syntax.IIdentifiableSyntax;
import de.dorrevia.mtext.workbench.forms.VGUtils;
import de.dorrevia.mtext.workbench.forms.figures.RoundedRectangleEx;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.IVectorGraphicChild;
import de.dorrevia.mtext.workbench.forms.model.RoundedRectangleObject;
import de.dorrevia.mtext.workbench.forms.model.command.SetIdCommand;
import de.dorrevia.mtext.workbench.forms.model.command.SetRoundedRectAttrCommand;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * 
 * A rectangle with round corners and its properties.
 * 
 */
public class RoundRectangleEditorPart extends SimpleObjectEditorPart {

	public RoundRectangleEditorPart(RoundedRectangleObject model) {
		super(model);
	}

	protected IFigure createFigure() {
		RoundedRectangleEx result = new RoundedRectangleEx() {

			public void paintFigure(Graphics graphics) {
				// The returned alpha is restored in the finally block, so the transparency is
				// reset even if painting throws.
				int alpha = setTransparency(graphics);
				try {
					Pattern pattern = PatternHelper.getPattern(this, getModel(),
							graphics);
					super.paintFigure(graphics);
					PatternHelper.disposePattern(pattern, graphics);
				} finally {
					restoreTransparency(graphics, alpha);
				}
			}
        
            // fill using the figure's own bounds, not the ones returned by
            // the overridden getBounds()
            protected void fillShape(Graphics graphics)
            {
            	// Fills within super.getBounds(), the figure's stored bounds, because the
            	// getBounds override below may return a model-derived rectangle instead.
            	graphics.fillRoundRectangle(super.getBounds(), corner.width, corner.height);
            }
			
            public Rectangle getBounds()
            {
            	Rectangle boundsRect;
            	// Inside a virtual group the bounds come from the model through VGUtils, not from
            	// the stored layout bounds.
            	if (VGUtils.isVirtualGroupFigure(this.getParent()))
				{
					boundsRect = VGUtils.createUpdatedScreenRectangle(
							   				getModel().getBounds());
				}
				else
				{
					boundsRect = super.getBounds();
				}
            	
				return boundsRect;
            }
            
            public void setBounds(Rectangle rect)
            {
            	super.setBounds(rect);
            }
            
		};
		result.setXOR(false);
		result.setAntialias(SWT.ON);
		result.setLineCap(SWT.CAP_ROUND);
		result.setTolerance(2);

		return result;
	}

    public IPropertyDescriptor[] getPropertyDescriptors() {
    	IPropertyDescriptor[] propertyDescriptors = super.getPropertyDescriptors();
    	DesignerObject model = getModel();
		for (IPropertyDescriptor descriptor : propertyDescriptors) {
			// For a vector graphic child, every read-only-capable descriptor except radius is
			// editable only when the parent vector graphic has a fixed size; the radius descriptor
			// is left unchanged.
			if (model instanceof IVectorGraphicChild
					&& ((IVectorGraphicChild) model)
							.getParentVectorGraphicSyntax() != null) {
				boolean fixedSize = ((IVectorGraphicChild) model)
						.getParentVectorGraphicSyntax().isFixedSize();
				if (descriptor instanceof IReadOnlyPropertyDescriptor
						&& !"RADIUS_PROPERTY"
								.equals(descriptor.getId()))
					((IReadOnlyPropertyDescriptor) descriptor)
							.setReadOnly(!fixedSize);
			}
            if ("ID_PROPERTY".equals(descriptor.getId()))
            {
                // The id validator is bound to this part's element, cast to IIdentifiableSyntax.
                setPropertyDescriptorValidator(descriptor, new  IdPropertyValidator(
                        (IIdentifiableSyntax) model.getElement()));
            }
		}
		return propertyDescriptors;
	}

	protected PropertySourceDescriptors getPropertySourceDescriptors() {
		return PropertySourceDescriptors.RectangleShape.INSTANCE;
	}

	public Object getPropertyValue(Object id) {
		Object value = super.getPropertyValue(id);
		// Radius and id are looked up only when the superclass returns null for the id.
		if (value == null) {
			RoundedRectangleObject model = (RoundedRectangleObject) getModel();
			if ("RADIUS_PROPERTY"
					.equals(id)) {
				return new UnitValue(model.getRadius(), UnitValue.INTERNAL);
			}
            else if ("ID_PROPERTY"
                    .equals(id))
            {
                String elementId = ((IIdentifiableSyntax) getModel().getElement())
                        .getId(false);
                // A missing id is shown as an empty string.
                return elementId == null ? "" : elementId;
            }
		}
		return value;
	}

	public void setPropertyValue(Object id, Object value) {
		if ("RADIUS_PROPERTY"
				.equals(id)) {
			// The cast truncates toward zero, so a radius of 7.9 internal units is stored as 7.
			int radius = (int) ((UnitValue) value)
					.getValue(UnitValue.INTERNAL);
			SetRoundedRectAttrCommand cmd = new SetRoundedRectAttrCommand(
					(RoundedRectangleObject) getModel(), radius);
			cmd.execute();
		}
        else if ("ID_PROPERTY"
                .equals(id))
        {
            // SetIdCommand also gets the guideline handler along with the model and new id.
            SetIdCommand cmd = new SetIdCommand(getModel(), (String) value,
                    getGuidelineHandler());
            cmd.execute();
        }
        else
			super.setPropertyValue(id, value);
	}

	protected void refreshVisualProperties() {
		super.refreshVisualProperties();
		RoundedRectangleObject model = (RoundedRectangleObject) getModel();
		RoundedRectangle fig = (RoundedRectangle) getFigure();
		// The screen radius is truncated to an int and used for both the corner width and the
		// corner height.
		int screenRadius = (int) DesignerXYLayoutPolicy.modelToScreen(model
				.getRadius());
		fig.setCornerDimensions(new Dimension(screenRadius, screenRadius));
		fig.repaint();
	}
}
