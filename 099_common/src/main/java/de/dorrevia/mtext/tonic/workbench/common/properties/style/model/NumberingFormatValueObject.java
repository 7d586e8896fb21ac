/*
 * Maps a numbering format value to its position in NumberingFormat.values() for the editor and
 * back. Null and -1 stand for each other in both directions.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormat;

/**
 * Value object for the numbering format value.
 * 
 * 
 */
public class NumberingFormatValueObject extends EnumerablePropertyValueObject<NumberingFormat> {

	public NumberingFormatValueObject(PropertyValueObjectParent parent, NumberingFormat value, String name) {
		super(parent, value, name);
	}

	/**
	 * The index is a position in declaration order. Index -1 yields null.
	 */
	protected NumberingFormat editorToProperty(Object value) {
		int index = (Integer) value;
		// Example: index 0 returns the first declared format.
		return index == -1 ? null : NumberingFormat.values()[index];
	}

	protected Object propertyToEditor(Object value) {
		NumberingFormat[] values = NumberingFormat.values();
		if (value == null) {
			return -1;
		}

		// A value matching no constant also yields -1, which editorToProperty turns back into
		// null.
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
	protected NumberingFormat[] getValues() {
		// Supplies the constants in the same order the indices refer to.
		return NumberingFormat.values();
	}

}
