/*
 * Maps a SeparatorType part to and from the editor's index, its position in
 * SeparatorType.values(), where -1 means null. editorToProperty gives null for -1, and
 * propertyToEditor gives -1 for a null or unmatched value.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SeparatorType;

public class SeparatorTypeValueObject extends EnumerablePropertyValueObject<SeparatorType> {

	public SeparatorTypeValueObject(PropertyValueObjectParent parent, SeparatorType value, String name) {
		super( parent, value, name);
	}

	@Override
	protected SeparatorType editorToProperty(Object value) {
		int index = (Integer) value;
		return index == -1 ? null : SeparatorType.values()[index];
	}

	@Override
	protected Object propertyToEditor(Object value) {
		SeparatorType[] values = SeparatorType.values();
		if (value == null) {
			return -1;
		}
		int index = -1;
		for (int i = 0; i < values.length; i++) {
			if (value.equals(values[i])) {
				index = i;
				break;
			}
		}
		return index;
	}

	@Override
	protected SeparatorType[] getValues() {
		return SeparatorType.values();
	}
}
