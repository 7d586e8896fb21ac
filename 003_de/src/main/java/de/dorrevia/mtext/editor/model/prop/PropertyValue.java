package de.dorrevia.mtext.editor.model.prop;

/**
 * represents a single set property.
 *
 * @param <T> type of property value.
 */
public class PropertyValue<T> {

	/**
	 * the property type.
	 */
	private final Property<T> mProperty;

	/**
	 * the property value.
	 */
	private final T mValue;

	/**
	 * property from some model instead of the dialog.
	 */
	private boolean mFromModel;

	/**
	 * default constructor.
	 *
	 * @param property the property type.
	 * @param value    property value.
	 */
	protected PropertyValue(final Property<T> property, final T value) {
		mProperty = property;
		mValue = value;
	}

	/**
	 * @return property value.
	 */
	public T getValue() {
		return mValue;
	}

	/**
	 * @return property type.
	 */
	public Property getProperty() {
		return mProperty;
	}

	/**
	 * @return {@code true} if this property is explicitely set to some value.
	 */
	public boolean isSet() {
		// A value of null counts as "not set", even when null was passed explicitly.
		if (mValue == null) {
			return false;
		}
		return true;
	}

	/**
	 * @return property value from model instead of the dialog?
	 */
	public boolean isFromModel() {
		return mFromModel;
	}

	/**
	 * Sets the property value context.
	 *
	 * @param context the property value context.
	 */
	public void setContext(PropertyValueContext context) {
		// The context is read once, when the value is created; later changes to the provider do
		// not affect this value.
		mFromModel = context.isFromModel();
	}

	/**
	 * @return true, if value is set to default value.
	 */
	public boolean isDefault() {
		T defaultValue = mProperty.getDefaultValue();
		// An unset value counts as default only if the property default is also null.
		if (!isSet()) {
			if (defaultValue == null) {
				return true;
			}
			return false;
		} else {
			// Uses the value's equals, so a set value with a null default is never default.
			return this.mValue.equals(defaultValue);
		}
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		new PropertyValuesWriter(true).writePropertyValue(result, this);
		return result.toString();
	}
}
