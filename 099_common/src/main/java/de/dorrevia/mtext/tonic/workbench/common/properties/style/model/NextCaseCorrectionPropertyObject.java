/*
 * Maps a next-case-correction property to an editor index and back. The index is the constant's
 * position in NextCaseCorrection.values(), and -1 stands for no value.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.NextCaseCorrection;

/**
 * Property object for properties with a {@link NextCaseCorrection} value.
 * 
 * 
 */
public class NextCaseCorrectionPropertyObject extends EnumerablePropertyObject<NextCaseCorrection> {

	public NextCaseCorrectionPropertyObject(IStyleObject parent, Property property, NextCaseCorrection propertyValue) {
		super(parent, property, propertyValue);
	}

	protected NextCaseCorrection editorToProperty(Object value) {
		int index = (Integer) value;
		// Example: index 0 gives the first declared constant, so reordering the enum changes which
		// constant an index selects.
		return index == -1 ? null : NextCaseCorrection.values()[index];
	}

	protected Object propertyToEditor(Object value) {
		NextCaseCorrection[] values = NextCaseCorrection.values();
		if (values == null) {
			return -1;
		}

		int index = -1;
		// Linear search; a value matching no constant leaves the index at -1.
		for (int i = 0; i < values.length; i++) {
			if (value.equals(values[i])) {
				index = i;
				break;
			}
		}
		return index;
	}

	@Override
	protected NextCaseCorrection[] getValues() {
		// Supplies the constants in the order the indices refer to.
		return NextCaseCorrection.values();
	}

}
