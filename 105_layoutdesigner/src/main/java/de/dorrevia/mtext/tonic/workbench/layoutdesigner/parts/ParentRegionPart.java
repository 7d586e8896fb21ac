/*
 * Edit part for a parent region. It reuses RegionPart's figure and caption but draws both in light
 * grey, deactivates itself as soon as it is built, and installs
 * LayoutDesignerIndelibleComponentEditPolicy in place of the region edit policy.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts;

import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.ParentRegionModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.property.IPropertyDescriptorFactory;
import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.swt.graphics.Color;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class ParentRegionPart extends RegionPart {
	/**
	 * Created once and shared by every instance for both the border and the caption.
	 */
	private static final Color PARENT_REGION_COLOR = ResourceHelper.getColor(192, 192, 192);

	public ParentRegionPart(ParentRegionModel model) {
		super(model);
		deactivate();
	}

	protected IFigure createFigure() {
		// The cast holds because RegionPart.createFigure builds a RoundedRectangle.
		RoundedRectangle parentRegionFigure = (RoundedRectangle) super.createFigure();
		parentRegionFigure.setBorder(new LineBorder(PARENT_REGION_COLOR));
		return parentRegionFigure;
	}

	@Override
	protected Color getTextColor() {
		return PARENT_REGION_COLOR;
	}

	protected void createEditPolicies() {
		installEditPolicy("ComponentEditPolicy", new LayoutDesignerIndelibleComponentEditPolicy());
	}

	@Override
	protected PropertyDescriptor createPropertyDescriptor(Property prop, IPropertyDescriptorFactory factory, String displayName) {
		// A plain PropertyDescriptor has no cell editor, so values show in the property sheet but
		// cannot be edited there; the factory is ignored.
		return new PropertyDescriptor(prop, displayName);
	}
}
