package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.proptypes.LineType;

/**
 * Value object for the line type value.
 * 
 * 
 */
public class LineTypeValueObject extends EnumerablePropertyValueObject<LineType> {

	public LineTypeValueObject(PropertyValueObjectParent parent, LineType value, String name) {
		super(parent, value, name);
	}

	/**
	 * The index is the position in LineType.values(). An index of -1 yields null.
	 */
	protected LineType editorToProperty(Object value) {
		int index = (Integer) value;
		return index == -1 ? null : LineType.values()[index];
	}

	protected Object propertyToEditor(Object value) {
		LineType[] values = LineType.values();
		if (value == null) {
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

	protected LineType[] getValues() {
		return LineType.values();
	}
}
