package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.proptypes.LineSpacingType;

/**
 * Value object for the line spacing type value.
 * 
 * 
 */
public class LineSpacingTypeValueObject extends EnumerablePropertyValueObject<LineSpacingType> {

	public LineSpacingTypeValueObject(PropertyValueObjectParent parent, LineSpacingType value, String name) {
		super(parent, value, name);
	}

	/**
	 * The editor value is a position in declaration order, so index 0 selects the first constant.
	 * An index of -1 yields null.
	 */
	protected LineSpacingType editorToProperty(Object value) {
		int index = (Integer) value;
		return index == -1 ? null : LineSpacingType.values()[index];
	}

	protected Object propertyToEditor(Object value) {
		LineSpacingType[] values = LineSpacingType.values();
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

	protected LineSpacingType[] getValues() {
		return LineSpacingType.values();
	}
}
