/*
 * Edits a region's role with an index-based editor whose choices come from getValues: index 0
 * means no role and index 1 means ARTIFACT. editorToProperty and propertyToEditor convert between
 * those indices and RoleType values, and the displayed text is empty when no role is set.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;

public class RegionRoleTypeValueObject extends EnumerablePropertyValueObject<RoleType> {

	public RegionRoleTypeValueObject(PropertyValueObjectParent parent, RoleType value, String name) {
		super(parent, value, name);
	}

	@Override
	public RoleType editorToProperty(Object value) {
		if (value == null) {
			return null;
		}
		// Index 1 gives ARTIFACT; a null editor value gives null.
		int index = (Integer) value;
		return getValues()[index];
	}

	@Override
	public Object propertyToEditor(Object value) {
		if (value == null) {
			// Null maps to index 0, the no-role entry.
			return 0;
		}
		RoleType[] values = getValues();
		for (int i = 0; i < values.length; i++) {
			if (value.equals(values[i])) {
				return i;
			}
		}
		return -1;

	}

	@Override
	public String getValueString() {
		if (getValue() == null) {
			return "";
		}
		return super.getValueString();
	}

	@Override
	protected RoleType[] getValues() {
		// First entry stands for "no role"
		return new RoleType[] { null, RoleType.ARTIFACT };
	}

}
