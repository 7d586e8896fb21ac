/*
 * Data record for setting a property, pairing the property name with a value that may be any
 * object, stored as passed.
 */
package de.dorrevia.mtext.tonic.dom.operation.data;

import de.dorrevia.mtext.tonic.dom.element.TreePosition;

public class SetProperty extends AbstractOperationData {

	private final String mPropertyName;
	private final Object mValue;

	public SetProperty(boolean inverted, TreePosition position, TreePosition instance, String propertyName,
			Object value) {
		super(inverted, position, instance);
		mPropertyName = propertyName;
		mValue = value;
	}

	public String getPropertyName() {
		return mPropertyName;
	}

	public Object getValue() {
		return mValue;
	}
}
