/*
 * Pairs a region model with the name of its parent layout and supplies a display label for the
 * region.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors;

import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.RegionModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.RegionProperties;

public class RegionOrderItem {

	RegionModel mRegionModel;
	private String mParentLayout;

	public RegionOrderItem(RegionModel regionModel, String parentLayoutName) {
		mRegionModel = regionModel;
		mParentLayout = parentLayoutName;
	}

	/**
	 * Falls back to a fixed placeholder when the region has no NAME value, so the label is never
	 * null.
	 */
	public String getRegionLabel() {
		String name = mRegionModel.get(RegionProperties.NAME);
		if (name == null)
			name = "<No name>";
		return name;
	}

	public String getParentLayout() {
		return mParentLayout;
	}

	public RegionModel getRegionModel() {
		return mRegionModel;
	}
}
