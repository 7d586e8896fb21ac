/*
 * Leaf property whose name is the raw id, not a Messages lookup; value handling is inherited
 * unchanged.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.property;

import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ValueFormatter;

public class LeafPropertyUntouched extends LeafProperty {
	public LeafPropertyUntouched(String id, String value) {
		super(id, value);
	}

	public LeafPropertyUntouched(String id, ValueFormatter valueFormatter) {
		super(id, valueFormatter);
	}

	@Override
	public String getPropertyName() {
		return mID;
	}
}
