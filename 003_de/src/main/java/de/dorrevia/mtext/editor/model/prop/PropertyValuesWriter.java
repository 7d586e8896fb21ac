package de.dorrevia.mtext.editor.model.prop;

/**
 * converts property values to string.
 *
 *
 */
public class PropertyValuesWriter {

	/**
	 * Has some property been written so far?
	 */
	protected boolean mLastWritten;

	/**
	 * Write PropertyValues from models if not present in dialog?
	 */
	private final boolean mWriteModelSetProps;

	/**
	 * Default constructor. Constructs a PropertyValuesWriter that does not write properties set by model.
	 */
	public PropertyValuesWriter() {
		this(false);
	}

	/**
	 * Constructor that can specify whether properties from model should be written.
	 *
	 * @param writeModelSetProps true, if properties set in model should be written.
	 */
	public PropertyValuesWriter(boolean writeModelSetProps) {
		mWriteModelSetProps = writeModelSetProps;
	}

	/**
	 * Writes a property value.
	 *
	 * @param result result string builder.
	 * @param value  the property value.
	 * @return true, if property value was written.
	 */
	public <T> boolean writePropertyValue(StringBuilder result, PropertyValue<T> value) {
		return writePropertyValue(result, value, null);
	}

	/**
	 * Writes a property value. Does not write property if value is equal to default and no current value is given.
	 *
	 * @param result       result string builder.
	 * @param value        the property value.
	 * @param currentValue current property value retrieved from a current states provider.
	 * @return true, if property value was written.
	 */
	private <T> boolean writePropertyValue(StringBuilder result, PropertyValue<T> value, PropertyValue<T>
			currentValue) {
		final Property<T> property = value.getProperty();
		PropertyValueFormatter<T> valueFormatter = property.getValueFormatter();
		// Skip when the value is unset and the formatter cannot write null, when it comes from a
		// model and the writer excludes model values, or when it equals the default while
		// writeDefault is off and there is no current value to override.
		if ((!value.isSet() && !valueFormatter.supportsNull()) || (value.isFromModel() && !mWriteModelSetProps) || (
				value.isDefault()
						&& !property.isWriteDefault()
						&& currentValue == null)) {
			return false;
		}
		// The NULL formatter counts as written but appends nothing.
		if (PropertyValueFormatters.NULL == valueFormatter) {
			return true;
		}
		// Each entry is written as a leading space followed by name=value.
		result.append(' ');
		result.append(property.getName());
		result.append('=');
		valueFormatter.format(result, value.getValue());
		return true;
	}

	/**
	 * @return true, if given property value is same as current value.
	 */
	private <T> boolean sameAsCurrent(PropertyValue<T> value, PropertyValue<?> currentValue) {
		Property property = value.getProperty();
		// Properties not flagged as clone are never treated as unchanged, so they are always
		// written.
		if (!property.isClone() || currentValue == null) {
			return false;
		}
		// A current value that is set differs from an unset new value, so that case falls through
		// to false.
		if (!currentValue.isSet() && !value.isSet()) {
			return true;
		} else if (currentValue.isSet() && currentValue.getValue().equals(value.getValue())) {
			return true;
		}
		return false;
	}

	/**
	 * write values to string builder.
	 *
	 * @param result         the string builder.
	 * @param propertyValues the values to write.
	 */
	public void write(final StringBuilder result, final PropertyValues propertyValues) {
		write(result, propertyValues, null);
	}

	/**
	 * Writes property values into stringbuilder and optionally take care of differencing state between current model
	 * and written properties.
	 *
	 * @param result         target string builder.
	 * @param propertyValues property values to write.
	 * @param currentState   current state to take into account when writing propertyValues.
	 * @return {@code true}, if something was written to result string builder.
	 */
	public boolean write(final StringBuilder result, final PropertyValues propertyValues, final PropertyValues
			currentState) {
		// The flag lives in a field because the anonymous actions update it, so one writer
		// instance serves one write call at a time.
		mLastWritten = false;
		if (currentState != null) {
			currentState.each(new PropertyValues.PropertyValueAction() {
				@Override
				public void run(PropertyValue value) {
					Property property = value.getProperty();
					if (!property.isClone()) {
						// A non-cloned property present in the current state but missing from the
						// values makes the result true, even though nothing is appended.
						if (propertyValues.<Object>get(property) == null) {
							mLastWritten = true;
						}
					}
				}
			});
		}
		propertyValues.each(new PropertyValues.PropertyValueAction() {
            @SuppressWarnings("unchecked")
			@Override
			public void run(@SuppressWarnings("rawtypes") final PropertyValue value) {
				PropertyValue currentValue = currentState != null ? currentState.get(value.getProperty()) : null;
				boolean propWritten = false;
				boolean same = sameAsCurrent(value, currentValue);
				if (!same) {
					propWritten = writePropertyValue(result, value, currentValue);
				}
				if (!same && currentState != null) {
					// The written value is stored back into currentState, which mutates the
					// argument and fires its listeners.
					currentState.set(value.getProperty(), value);
				}
				mLastWritten |= propWritten;
			}
		});
		return mLastWritten;
	}

}
