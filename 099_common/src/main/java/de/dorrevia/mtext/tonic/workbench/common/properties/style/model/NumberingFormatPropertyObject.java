package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormat;

/**
 * Property object for properties with a {@link NumberingFormat} value.
 * 
 * 
 */
public class NumberingFormatPropertyObject extends EnumerablePropertyObject<NumberingFormat> {

	public NumberingFormatPropertyObject(IStyleObject parent, Property property, NumberingFormat propertyValue) {
		super(parent, property, propertyValue);
	}

	/**
	 * The index counts constants in declaration order, so reordering NumberingFormat changes which
	 * format an index selects. Index -1 yields null.
	 */
	protected NumberingFormat editorToProperty(Object value) {
		int index = (Integer) value;
		return index == -1 ? null : NumberingFormat.values()[index];
	}

	protected Object propertyToEditor(Object value) {
		NumberingFormat[] values = NumberingFormat.values();
		if (values == null) {
			return -1;
		}

		// Stays -1 when the value matches no constant.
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
		return NumberingFormat.values();
	}

}
