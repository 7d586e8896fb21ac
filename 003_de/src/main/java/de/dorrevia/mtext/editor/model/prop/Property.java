package de.dorrevia.mtext.editor.model.prop;

/**
 * represents a single property type.
 *
 * @param <T> type of property.
 */
public class Property<T> {

	/**
	 * category of property.
	 */
	private final PropertyCategory mCategory;

	/**
	 * name of property.
	 */
	private final String mName;

	/**
	 * unique (within category) identifier of property.
	 */
	private final int mIdent;

	/**
	 * variable that contains generic type.
	 */
	private final Class<T> mClass;

	/**
	 * default value of property.
	 */
	private T mDefaultValue;

	/**
	 * is property cloned (e.g. when adding new object).
	 */
	private final boolean mClone;

	/**
	 * value formatter of property.
	 */
	private final PropertyValueFormatter<?> mValueFormatter;

	/**
	 * force writing of default values.
	 */
	private final boolean mWriteDefault;

	/**
	 * constructor.
	 *
	 * @param category category of property.
	 * @param name     name of property.
	 * @param clazz    type variable. Necessary because of limited Java generics.
	 */
	public Property (final PropertyCategory category, final String name, final Class<T> clazz) {
		// Passes no value formatter, so getValueFormatter returns null here; the constructors
		// taking a clone flag use PropertyValueFormatters.DEFAULT instead. Clone is true and
		// writeDefault is false.
		this(category, name, clazz, null, false, true, null);
	}

	/**
	 * constructor setting default value.
	 *
	 * @param category     category of property.
	 * @param name         name of property.
	 * @param clazz        type variable. Necessary because of limited Java generics.
	 * @param defaultValue default value of property.
	 */
	public Property (final PropertyCategory category, final String name, final Class<T> clazz, T defaultValue) {
		this(category, name, clazz, defaultValue, false, true, null);
	}

	/**
	 * constructor setting default value.
	 *
	 * @param category     category of property.
	 * @param name         name of property.
	 * @param clazz        type variable. Necessary because of limited Java generics.
	 * @param defaultValue default value of property.
	 * @param clone        does this property clone.
	 */
	public Property (final PropertyCategory category, final String name, final Class<T> clazz, T defaultValue, boolean
			clone) {
		this(category, name, clazz, defaultValue, false, clone, PropertyValueFormatters.DEFAULT);
	}

	/**
	 * constructor setting default value.
	 *
	 * @param category       category of property.
	 * @param name           name of property.
	 * @param clazz          type variable. Necessary because of limited Java generics.
	 * @param defaultValue   default value of property.
	 * @param clone          does this property clone.
	 * @param valueFormatter special value formatter.
	 */
	public Property (final PropertyCategory category, final String name, final Class<T> clazz, T defaultValue,
					 boolean clone, PropertyValueFormatter<?> valueFormatter) {
		this(category, name, clazz, defaultValue, false, clone, valueFormatter);
	}

	/**
	 * constructor setting default value.
	 *
	 * @param category       category of property.
	 * @param name           name of property.
	 * @param clazz          type variable. Necessary because of limited Java generics.
	 * @param defaultValue   default value of property.
	 * @param writeDefault   always write property.
	 * @param clone          does this property clone.
	 * @param valueFormatter special value formatter.
	 */
	public Property (final PropertyCategory category, final String name, final Class<T> clazz, T defaultValue, boolean
			writeDefault, boolean clone, PropertyValueFormatter<?> valueFormatter) {
		mCategory = category;
		mName = name;
		// Registers this property in its category under its name while the remaining fields are
		// still unassigned, so the category sees the instance before construction finishes.
		mCategory.getProperties().put(name, this);
		mClass = clazz;
		// The ident comes from the category counter, so it depends on the order in which
		// properties of a category are constructed. PropertyValues uses it as a list index, so it
		// must stay unique within the category.
		mIdent = mCategory.nextId();
		mDefaultValue = defaultValue;
		mWriteDefault = writeDefault;
		mClone = clone;
		mValueFormatter = valueFormatter;
	}

	/**
	 * @return name of property.
	 */
	public String getName() {
		return mName;
	}

	/**
	 * @return internal ident of property.
	 */
	public int getIdent() {
		return mIdent;
	}

	/**
	 * Creates a {@link PropertyValue} instance for the property that acts as a helper to set properties.
	 *
	 * @param value value of property.
	 * @return newly created value for this property.
	 */
	public PropertyValue<T> createValue(final T value) {
		return new PropertyValue<T>(this, value);
	}

	/**
	 * sets default value of property.
	 *
	 * @param value value of property.
	 */
	public void setDefaultValue(T value) {
		// The default is mutable. PropertyValue.isDefault and PropertyValues.getValue read it at
		// call time, so a change affects values that were created earlier.
		mDefaultValue = value;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hash and equality use only category and ident; name, type and default are ignored, so
		// the two methods stay consistent.
		result = prime * result + ((mCategory == null) ? 0 : mCategory.hashCode());
		result = prime * result + mIdent;
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Property other = (Property) obj;
		// Categories are compared by reference, which matches PropertyCategory being used as an
		// EnumMap key.
		if (mCategory != other.mCategory) {
			return false;
		}
		if (mIdent != other.mIdent) {
			return false;
		}
		return true;
	}

	/**
	 * category is read-only.
	 *
	 * @return category of property.
	 */
	public PropertyCategory getCategory() {
		return mCategory;
	}

	/**
	 * @return default value of property.
	 */
	public T getDefaultValue() {
		return mDefaultValue;
	}

	/**
	 * @return force writing of default value.
	 */
	public boolean isWriteDefault() {
		return mWriteDefault;
	}

	/**
	 * @return {@code true} if property is cloned, e.g. on creating a new object.
	 */
	public boolean isClone() {
		return mClone;
	}

	/**
	 * @return type of property.
	 */
	public Class<T> getType() {
		return mClass;
	}

	public PropertyValueFormatter<T> getValueFormatter() {
		// Unchecked cast: nothing verifies that the stored formatter handles T.
		return (PropertyValueFormatter<T>) mValueFormatter;
	}

	@Override
	public String toString() {
		return mName;
	}

}
