/*
 * Shows an ellipse or arc shape and exposes its angles and id to the property sheet. The figure is
 * an Arc painted with a fill pattern and transparency; inside a virtual group its bounds come from
 * the model. Property reads defer to the superclass and answer the angle and id properties only
 * when it returns null. Writes for these run their commands directly, and refreshes push the
 * model's angles onto the figure.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.editor.model.AngleUnit;
import de.dorrevia.mtext.workbench.common.property.IReadOnlyPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.syntax.GrfVectorGraphicSyntax;
import de.dorrevia.mtext.workbench.common.syntax.IIdentifiableSyntax;
import de.dorrevia.mtext.workbench.forms.VGUtils;
import de.dorrevia.mtext.workbench.forms.figures.Arc;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.EllipseObject;
import de.dorrevia.mtext.workbench.forms.model.IVectorGraphicChild;
import de.dorrevia.mtext.workbench.forms.model.command.SetEllipseAnglesCommand;
import de.dorrevia.mtext.workbench.forms.model.command.SetIdCommand;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * <code>EditPart</code> to view a <code>EllipseObjects</code>
 */
public class EllipseEditorPart extends SimpleObjectEditorPart {
	public EllipseEditorPart(EllipseObject model) {
		super(model);
	}

	protected IFigure createFigure() {
		Arc result = new Arc() {
			@Override
			public void paintFigure(Graphics graphics) {
				Pattern pattern;
				// The previous alpha is saved and restored in the finally block even if fetching
				// the pattern or painting throws.
				int alpha = setTransparency(graphics);

				try {
					pattern = PatternHelper.getPattern(this,
							EllipseEditorPart.this.getModel(), graphics);
					super.paintFigure(graphics);
					PatternHelper.disposePattern(pattern, graphics);
				}
				finally {
					restoreTransparency(graphics, alpha);
				}
			}

			@Override
			public Rectangle getBounds() {
				Rectangle boundsRect;
				// Inside a virtual group figure, bounds are computed by VGUtils from the model
				// bounds rather than taken from the layout.
				if(VGUtils.isVirtualGroupFigure(this.getParent())) {
					boundsRect = VGUtils.createUpdatedScreenRectangle(EllipseEditorPart.this.getModel().getBounds());
				}
				else {
					boundsRect = super.getBounds();
				}
				return boundsRect;
			}
		};
		result.setAntialias(SWT.ON);
		result.setLineCap(SWT.CAP_ROUND);
		result.setTolerance(2);
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see de.dorrevia.mtext.workbench.forms.parts.SimpleObjectEditorPart#getPropertyDescriptors()
	 */
	@Override
	public IPropertyDescriptor[] getPropertyDescriptors() {
		IPropertyDescriptor[] propertyDescriptors = PropertySourceDescriptors.EllipseShape.INSTANCE.getPropertyDescriptors();
		DesignerObject model = getModel();

		// Read-only flags are set only for vector-graphic children and only on descriptors that
		// support them.
		for(IPropertyDescriptor descriptor:propertyDescriptors) {
			// Nur Kinder von vektorgraphischen Syntaxen mit fester Größe dürfen in Formularen
			// skaliert werden
			if(model instanceof IVectorGraphicChild) {
				GrfVectorGraphicSyntax parentGraphicSyntax = ((IVectorGraphicChild) model).getParentVectorGraphicSyntax();
				// A missing parent syntax counts as not fixed size, so the descriptor becomes
				// read-only.
				boolean fixedSize = parentGraphicSyntax != null ? parentGraphicSyntax.isFixedSize() : false;
				if(descriptor instanceof IReadOnlyPropertyDescriptor) {
					((IReadOnlyPropertyDescriptor) descriptor).setReadOnly(!fixedSize);
				}
			}
			if ("ID_PROPERTY".equals(descriptor.getId())) {
				// The validator is bound to the model's element, which must be an
				// IIdentifiableSyntax.
				setPropertyDescriptorValidator(descriptor, new IdPropertyValidator((IIdentifiableSyntax) model.getElement()));
			}
		}
		return propertyDescriptors;
	}

	/**
	 * Get property value for related property id
	 *
	 * @param id property id
	 * @return property value
	 * @see de.dorrevia.mtext.workbench.forms.parts.SimpleObjectEditorPart#getPropertyValue(java.lang.Object)
	 */
	@Override
	public Object getPropertyValue(Object id) {
		// The superclass answers first; the properties below are looked up only when it returns
		// null for the id.
		Object value = super.getPropertyValue(id);

		if (value == null) {
			EllipseObject model = (EllipseObject) getModel();

			if ("ANGLE_START_PROPERTY".equals(id)) {
				return new AngleUnit(model.getStartAngle(), AngleUnit.DEGREE);
			}
			else if ("ANGLE_END_PROPERTY".equals(id)) {
				// The end property is backed by the model's arc angle, reported in degrees.
				return new AngleUnit(model.getArcAngle(), AngleUnit.DEGREE);
			}
			else if ("ID_PROPERTY".equals(id)) {
				String elementId = ((IIdentifiableSyntax) getModel().getElement()).getId(false);
				// A missing id is shown as an empty string.
				return elementId == null ? "" : elementId;
			}
		}
		return value;

	}

	/**
	 * Set property value fo related property id
	 *
	 * @param id    property id
	 * @param value property value
	 * @see de.dorrevia.mtext.workbench.forms.parts.SimpleObjectEditorPart#setPropertyValue(java.lang.Object,
	 *      java.lang.Object)
	 */
	@Override
	public void setPropertyValue(Object id, Object value) {
		EllipseObject model = (EllipseObject) getModel();

		if ("ANGLE_START_PROPERTY".equals(id)) {
			// Fractional degrees are truncated toward zero by the cast, so 45.9 becomes 45; the
			// command receives null for the end angle.
			int angle = (int) ((AngleUnit) value).getValue(AngleUnit.DEGREE);
			SetEllipseAnglesCommand cmd = new SetEllipseAnglesCommand(model, angle, null);
			cmd.execute();
		}
		else if ("ANGLE_END_PROPERTY".equals(id)) {
			int angle = (int) ((AngleUnit) value).getValue(AngleUnit.DEGREE);
			SetEllipseAnglesCommand cmd = new SetEllipseAnglesCommand(model, null, angle);
			cmd.execute();
		}
		else if ("ID_PROPERTY".equals(id)) {
			// The guideline handler is passed along with the new id.
			SetIdCommand cmd = new SetIdCommand(model, (String) value, getGuidelineHandler());
			cmd.execute();
		}
		else {
			super.setPropertyValue(id, value);
		}
	}

	/**
	 * Set visual properties
	 *
	 * @see de.dorrevia.mtext.workbench.forms.parts.SimpleObjectEditorPart#refreshVisualProperties() 
	 */
	@Override
	protected void refreshVisualProperties() {
		// The superclass refresh runs first, then the model's angles are copied onto the Arc and
		// it is repainted.
		super.refreshVisualProperties();
		EllipseObject model = (EllipseObject) getModel();
		Arc fig = (Arc) getFigure();
		fig.setAngles(model.getStartAngle(), model.getArcAngle());
		fig.repaint();
	}
}
