/*
 * Maps a Rotation part to and from the editor's index, its position in Rotation.values(). A null
 * or negative index from the editor gives null. A null or unmatched rotation gives -1 for the
 * editor.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;

public class RotationValueObject extends EnumerablePropertyValueObject<Rotation> {

	public RotationValueObject(PropertyValueObjectParent parent, Rotation value, String name) {
		super(parent, value, name);
	}

	@Override
	protected Rotation editorToProperty(Object value) {
		if (value == null) {
			return null;
		}
		int index = (Integer) value;
		if (index < 0) {
			return null;
		}
		// Non-negative indices must fall within Rotation.values().
		return Rotation.values()[index];
	}

	@Override
	protected Object propertyToEditor(Object value) {
		Rotation[] values = Rotation.values();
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
	protected Rotation[] getValues() {
		return Rotation.values();
	}

}
