/*
 * Leaf property that shows width and height as "W x H" in the plugin's default unit.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.property;

import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.UnitValue;

public class PageSizeProperty extends LeafProperty {
	private UnitValue mWidth;
	private UnitValue mHeight;

	public PageSizeProperty(String id, UnitValue width, UnitValue height) {
		super(id, "");
		mWidth = width;
		mHeight = height;
	}

	@Override
	public String getPropertyValue() {
		// The unit is read on every call, so a changed preference shows on the next refresh; the
		// inherited formatter is bypassed.
		UnitValue.Unit unit = AFPViewerPlugin.getPreferences().getDefaultUnit();
		return String.format("%s x %s", mWidth.toString(unit), mHeight.toString(unit));
	}
}
