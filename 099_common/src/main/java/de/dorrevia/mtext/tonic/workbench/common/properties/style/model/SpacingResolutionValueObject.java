/*
 * Edits a SpacingResolution with an editor whose first entry is empty and stands for null. Editor
 * indices are shifted by one against SpacingResolution.values(), so the first enum constant is
 * index 1. getTranslatedValues puts "" before the translated labels so they line up with those
 * indices.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.proptypes.SpacingResolution;

public class SpacingResolutionValueObject extends EnumerablePropertyValueObject<SpacingResolution> {

	public SpacingResolutionValueObject(PropertyValueObjectParent parent, SpacingResolution value, String name) {
		super(parent, value, name);
	}

	@Override
	protected SpacingResolution editorToProperty(Object value) {
		int index = (Integer) value;
		// Index 0 or any negative index gives null.
		if (index < 1) {
			return null;
		}
		return SpacingResolution.values()[index - 1];
	}

	@Override
	protected Object propertyToEditor(Object value) {
		if (value == null) {
			return 0;
		}
		SpacingResolution[] values = SpacingResolution.values();
		// A null or unmatched value gives 0, the empty entry.
		for (int i = 0; i < values.length; i++) {
			if (value.equals(values[i])) {
				return i + 1;
			}
		}
		return 0;
	}

	@Override
	protected String[] getTranslatedValues() {
		String[] values = super.getTranslatedValues();
		String[] result = new String[values.length + 1];
		result[0] = "";
		System.arraycopy(values, 0, result, 1, values.length);
		return result;
	}

	@Override
	protected SpacingResolution[] getValues() {
		return SpacingResolution.values();
	}

}
