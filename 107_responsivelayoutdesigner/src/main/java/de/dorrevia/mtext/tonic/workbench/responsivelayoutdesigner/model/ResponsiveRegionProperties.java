/*
 * Declares the three properties of a region model: its name and the start and end cells of its
 * rectangle. Region models have no child properties. copyProperties converts resolver coordinates
 * into draw2d points.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model;

import de.dorrevia.mtext.tonic.responsive.resolve.RegionCoordinate;
import de.dorrevia.mtext.tonic.workbench.core.property.AbstractProperties;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import org.eclipse.draw2d.geometry.Point;

public class ResponsiveRegionProperties extends AbstractProperties {

	public static final Property<String> NAME = new Property<String>("Name", String.class);
	/**
	 * Each Point stores the row index in x and the column index in y, not screen coordinates.
	 */
	public static final Property<Point> STARTING_COORDINATE = new Property<Point>("StartingCoordinate", Point.class);
	public static final Property<Point> ENDING_COORDINATE = new Property<Point>("EndingCoordinate", Point.class);

	private static final Property[] PROPERTY_NAMES = { //
			NAME, //
			STARTING_COORDINATE, //
			ENDING_COORDINATE, //
	};

	@Override
	@SuppressWarnings("rawtypes")
	public Property[] getPropertyNames() {
		return PROPERTY_NAMES;
	}

	/**
	 * Regions are leaves, so there are no child property names and getChildProperty always returns
	 * null.
	 */
	private static final Property[] CHILDREN_PROPERTY_NAMES = {};

	@Override
	@SuppressWarnings("rawtypes")
	public Property[] getChildrenPropertyNames() {
		return CHILDREN_PROPERTY_NAMES;
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Property getChildProperty(BasicModel child) {
		return null;
	}

	public static void copyProperties(String regionName //
			, RegionCoordinate startingCoordinate //
			, RegionCoordinate endingCoordinate //
			, BasicModel target) {
		target.set(NAME, regionName);

		// A region starting at row 2, column 0 is stored as Point(2, 0).
		target.set(STARTING_COORDINATE, new Point(startingCoordinate.getRowIndex(), startingCoordinate.getColumnIndex()));
		target.set(ENDING_COORDINATE, new Point(endingCoordinate.getRowIndex(), endingCoordinate.getColumnIndex()));
	}

}
