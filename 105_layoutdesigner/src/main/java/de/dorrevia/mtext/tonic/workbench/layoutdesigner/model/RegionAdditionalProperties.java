/*
 * Defines width and height properties for a region. It also defines two temporary properties, for
 * an original page size and orientation, which getPropertyNames does not return.
 * createAdditionalProperties fills width and height from the region's bounds within a given page
 * layout, both in mpt.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.model;

import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.workbench.core.property.AbstractProperties;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import org.eclipse.draw2d.geometry.PrecisionRectangle;

public class RegionAdditionalProperties extends AbstractProperties {

	// Region
	public static final Property<UnitValue> WIDTH = new Property<UnitValue>("width", UnitValue.class);
	public static final Property<UnitValue> HEIGHT = new Property<UnitValue>("height", UnitValue.class);
	public static final Property<PageSize> TEMP_ORIG_PAGE_SIZE = new Property<PageSize>("TempOrigPageSize",
			PageSize.class);
	public static final Property<Boolean> TEMP_ORIG_LANDSCAPE = new Property<Boolean>("TempOrigLandscape",
			Boolean.class);

	/**
	 * Only WIDTH and HEIGHT are listed; the two temporary properties stay out of the property
	 * list.
	 */
	private static final Property[] PROPERTY_NAMES = { RegionAdditionalProperties.WIDTH, RegionAdditionalProperties.HEIGHT };

	@Override
	public Property[] getPropertyNames() {
		return PROPERTY_NAMES;
	}

	private static final Property[] CHILDREN_PROPERTY_NAMES = new Property[0];

	@Override
	public Property getChildProperty(BasicModel child) {
		return null;
	}

	@Override
	public Property[] getChildrenPropertyNames() {
		return CHILDREN_PROPERTY_NAMES;
	}

	/**
	 * Reads the region's precise bounds relative to the page layout and stores their width and
	 * height as MPT UnitValues. For example, a 200.5 by 100 rectangle yields width 200.5 MPT and
	 * height 100 MPT. The position of the bounds is not kept.
	 */
	public static void createAdditionalProperties(RegionModel target, PageLayoutModel result) {

		PrecisionRectangle rectangle = target.getBounds(result);
		UnitValue width = UnitValue.valueOf(rectangle.preciseWidth(), UnitValue.Unit.MPT);
		UnitValue height = UnitValue.valueOf(rectangle.preciseHeight(), UnitValue.Unit.MPT);
		target.set(RegionAdditionalProperties.WIDTH, width);
		target.set(RegionAdditionalProperties.HEIGHT, height);

	}

}
