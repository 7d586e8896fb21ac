/*
 * Describes one configuration entry: the category and name it is read from, the class its value is
 * parsed to, the fallback default, a description and an optional constraint. Configuration.resolve
 * reads all of these. The key "category.name" drives ordering, and equality and hashing use the
 * same two fields.
 */
package de.dorrevia.base.configuration;

import de.dorrevia.base.configuration.constraints.IValueConstraint;

public class ConfigurationEntryDescriptor<T> implements Comparable<ConfigurationEntryDescriptor<T>>
{
	protected String mName;
	protected String mCategory;
	protected Class<T> mType;
	protected T mDefaultValue;
	protected String mDescription;
	protected IValueConstraint<T> mValueConstraint;

	public ConfigurationEntryDescriptor(String category, String name, Class<T> type, T defaultValue, String description) {
		mCategory = category;
		mName = name;
		mType = type;
		mDefaultValue = defaultValue;
		mDescription = description;
	}

	/**
	 * Replaces any earlier constraint rather than adding to it. Returning this allows the call to
	 * be chained onto the constructor or a factory call.
	 */
	public ConfigurationEntryDescriptor<T> addValueConstraint(IValueConstraint<T> constraint) {
		mValueConstraint = constraint;
		return this;
	}

	public IValueConstraint<T> getValueConstraint() {
		return mValueConstraint;
	}

	public String getCategory() {
		return mCategory;
	}

	public String getName() {
		return mName;
	}

	public Class<T> getType() {
		return mType;
	}

	public T getDefaultValue() {
		return mDefaultValue;
	}

	public String getDescription() {
		return mDescription;
	}

	/**
	 * For category "db" and name "port" the key is "db.port", which is also what toString returns
	 * and what Configuration logs.
	 */
	public String getKey() {
		return mCategory + "." + mName;
	}

	@Override
	public int compareTo(ConfigurationEntryDescriptor o) {
		return getKey().compareTo(o.getKey());
	}

	@Override
	public int hashCode() {
		return mCategory.hashCode() + mName.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ConfigurationEntryDescriptor))
			return false;
		ConfigurationEntryDescriptor other = (ConfigurationEntryDescriptor)o;
		return mCategory.equals(other.mCategory) && mName.equals(other.mName);
	}

	@Override
	public String toString() {
		return getKey();
	}
}
