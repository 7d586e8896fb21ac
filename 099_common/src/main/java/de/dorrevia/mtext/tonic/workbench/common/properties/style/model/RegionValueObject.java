/*
 * Lets each part of a Region be edited as its own child value. The child's name picks the one
 * Region part to replace. A new Region is built from that value plus the other eight parts of the
 * current Region, and applyValue stores it. getChildDefaultValue answers the same names from the
 * default Region.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.marker.PageNumberScope;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RegionAnchor;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RegionProduceOnLastPage;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;

import java.util.List;

public class RegionValueObject extends ParentedPropertyValueObject<Region> {

	public RegionValueObject(PropertyValueObjectParent parent, Region value, String name) {
		super(parent, value, name);
	}

	@Override
	public void changeValue(PropertyValueObject child, String name, Object value, List<Integer> sourceObjectPath) {
		Region objectValue = getValue();

		// Each of the nine parts is taken from value when name matches its label and is otherwise
		// kept from the current Region. An unmatched name rebuilds the Region with every part
		// unchanged.
		String regionName = name.equals("Name") ? (String) value : objectValue.getName();

		RegionAnchor left = name.equals("Left") ? (RegionAnchor) value : objectValue.getLeft();
		RegionAnchor top = name.equals("Top") ? (RegionAnchor) value : objectValue.getTop();
		RegionAnchor right = name.equals("Right") ? (RegionAnchor) value : objectValue.getRight();
		RegionAnchor bottom = name.equals("Bottom") ? (RegionAnchor) value : objectValue.getBottom();

		RoleType role = name.equals("Role") ? (RoleType) value : objectValue.getRole();

		// The child label "Rotation" maps to the content rotation part.
		Rotation contentRotation = name.equals("Rotation") ? (Rotation) value : objectValue.getContentRotation();

		RegionProduceOnLastPage produceOnLastPage = name.equals("ProduceOnLastPage")
				? (RegionProduceOnLastPage) value : objectValue.getProduceOnLastPage();
		PageNumberScope lastPageScope = name.equals("LastPageScope")
				? (PageNumberScope) value : objectValue.getLastPageScope();

		// The casts above require value to have the matched part's type; a mismatch throws
		// ClassCastException before anything is applied.
		applyValue(new Region(regionName, left, top, right, bottom, role, contentRotation, produceOnLastPage,
				lastPageScope), sourceObjectPath);
	}

	/**
	 * Uses the same child labels as changeValue; any other name yields null.
	 */
	@Override
	public Object getChildDefaultValue(String name) {
		Region defaultRegion = getDefaultValue();

		if (name.equals("Name")) {
			return defaultRegion.getName();
		} else if (name.equals("Left")) {
			return defaultRegion.getLeft();
		} else if (name.equals("Top")) {
			return defaultRegion.getTop();
		} else if (name.equals("Right")) {
			return defaultRegion.getRight();
		} else if (name.equals("Bottom")) {
			return defaultRegion.getBottom();
		} else if (name.equals("Role")) {
			return defaultRegion.getRole();
		} else if (name.equals("Rotation")) {
			return defaultRegion.getContentRotation();
		} else if (name.equals("ProduceOnLastPage")) {
			return defaultRegion.getProduceOnLastPage();
		} else if (name.equals("LastPageScope")) {
			return defaultRegion.getLastPageScope();
		}
		return null;
	}

}
