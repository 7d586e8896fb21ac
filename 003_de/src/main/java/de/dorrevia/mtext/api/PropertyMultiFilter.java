package de.dorrevia.mtext.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Property filter on one of the entered values.
 * 
 * <p>
 * Supported fields that can be filtered are:
 * <ul>
 * <li>property values</li>
 * </ul>
 * 
 * @see Configuration#MTEXT_FILTER_BEAN_KEY
 * @see FilterFactory
 */
public class PropertyMultiFilter extends PropertyFilter {

	/** a collection of the values that should be compared. */
	private List<String> mValues = new ArrayList<>();

	/**
	 * Creates a filter on a property without values.
	 * 
	 * @param name
	 *            the property name.
	 */
	public PropertyMultiFilter(String name) {
		// Starts with an empty value list; values can be added later with addValue.
		super(name);
	}

	/**
	 * Creates a filter on a property with a string filter and the given values
	 * and with the configured property query mode.
	 * 
	 * @param name
	 *            the property name.
	 * @param values
	 *            the filter values.
	 */
	public PropertyMultiFilter(String name, String[] values) {
		this(name, (FilterMode) null, values);
	}

	/**
	 * Creates a filter on a property with a string filter and the given values
	 * and with the configured property query mode.
	 * 
	 * @param name
	 *            the property name.
	 * @param values
	 *            the iterator over filter values.
	 */
	public PropertyMultiFilter(String name, Iterator<String> values) {
		this(name, (FilterMode) null, values);
	}

	/**
	 * Creates a filter on a property with a string filter and the given values
	 * and with the configured property query mode.
	 * 
	 * @param name
	 *            the property name.
	 * @param values
	 *            the filter values.
	 */
	public PropertyMultiFilter(String name, List<String> values) {
		// The list's elements are copied at construction, so later changes to that list do not
		// affect the filter. A null list throws NullPointerException.
		this(name, (FilterMode) null, values.iterator());
	}
	
	/**
	 * Creates a filter on a property with a string filter and no values with
	 * given property query mode.
	 * 
	 * @param name
	 *            the property name.
	 * @param mode
	 *            the mode for the filter
	 */
	public PropertyMultiFilter(String name, FilterMode mode) {
		super(name, mode);
	}

	/**
	 * Creates a filter on a property with a string filter and the given values
	 * and with the given property query mode.
	 * 
	 * @param name
	 *            the property name.
	 * @param mode
	 *            the mode for the filter
	 * @param values
	 *            the filter values.
	 */
	public PropertyMultiFilter(String name, FilterMode mode, String[] values) {
		super(name, mode);
		// Copies the array element by element, keeping duplicates, order and null entries. A null
		// array throws NullPointerException.
		for (String value : values) {
			mValues.add(value);
		}
	}

	/**
	 * Creates a filter on a property with a string filter and the given values
	 * and with the given property query mode.
	 * 
	 * @param name
	 *            the property name.
	 * @param mode
	 *            the mode for the filter
	 * @param values
	 *            the iterator over filter values.
	 */
	public PropertyMultiFilter(String name, FilterMode mode, Iterator<String> values) {
		super(name, mode);
		// Drains the iterator into this filter's own list.
		while (values.hasNext()) {
			mValues.add(values.next());
		}
	}

	/**
	 * Creates a filter on a property with a string filter and the given values
	 * and with the given property query mode.
	 * 
	 * @param name
	 *            the property name.
	 * @param mode
	 *            the mode for the filter
	 * @param values
	 *            the filter values.
	 */
	public PropertyMultiFilter(String name, FilterMode mode, List<String> values) {
		this(name, mode, values.iterator());
	}
	
	/**
	 * @return The number of values for this filter.
	 */
	public int valuesCount() {
		return mValues.size();
	}

	/**
	 * Gets the value by the given index.
	 * 
	 * @param index
	 *            the index to the value
	 * 
	 * @return the value at the given index
	 */
	public String getValue(int index) {
		// An index outside 0 to valuesCount()-1 throws IndexOutOfBoundsException.
		return mValues.get(index);
	}

	/**
	 * Adds a value to the filter.
	 * 
	 * @param value
	 *            the particular value to compare with
	 */
	public void addValue(String value) {
		mValues.add(value);
	}

	/**
	 * Removes a value from this filter by index.
	 * 
	 * @param index
	 *            the index of the particular value on this filter to remove
	 */
	public void removeValue(int index) {
		// Later values shift down one index. For example, removing index 0 from [a,b,c] leaves b
		// at index 0.
		mValues.remove(index);
	}

	/**
	 * Gets the values of this filter.
	 * 
	 * @return an iterator on the filter values
	 */
	public Iterator<String> getValues() {
		// The iterator runs over the live list. Its remove changes this filter, and adding values
		// while iterating makes it fail.
		return mValues.iterator();
	}

	/**
	 * Gets the values of this filter as an array.
	 * 
	 * @return an array of the filter values
	 */
	public String[] getValuesArray() {
		// Returns a fresh array, so changes to it do not reach the filter.
		return mValues.toArray(new String[mValues.size()]);
	}

	/**
	 * Creates a copy of this filter with its own value list.
	 * 
	 * @return a copy of this filter
	 * 
	 * @see Object#clone()
	 */
	public Object clone() {
		// Gives the clone its own list; otherwise addValue on the copy would also change the
		// original.
		PropertyMultiFilter result = (PropertyMultiFilter) super.clone();
		result.mValues = new ArrayList<>(mValues);
		return result;
	}

	public int hashCode() {
		int parent = super.hashCode();
		// List hashing depends on order, so values [a,b] and [b,a] hash differently.
		return parent * 31 + ((mValues == null) ? 0 : mValues.hashCode());
	}

	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}

		if (!super.equals(object)) {
			return false;
		}

		// This cast depends on super.equals returning false for any object that is not a
		// PropertyMultiFilter.
		PropertyMultiFilter other = (PropertyMultiFilter) object;

		return isEqual(mValues, other.mValues);
	}

	/**
	 * Name "p", values a and b, and no mode give "property filter 'p in 'a','b'' (using default
	 * query mode)".
	 */
	public String toString() {
		StringBuilder result = new StringBuilder("property filter '");
		result.append(getName());
		result.append(" in ");
		Iterator<String> values = getValues();
		while (values.hasNext()) {
			result.append("'");
			result.append(values.next());
			result.append("'");
			if (values.hasNext()) {
				result.append(",");
			}
		}
		result.append("' (using ");
		result.append(FilterMode.toString(getMode()));
		result.append(")");
		return result.toString();
	}

	/**
	 * Builds "(name[mode] in (v1,v2,...))". For example, name p with IS_IN gives "(p [IN] in
	 * (...))". An empty value list gives "(p in ())".
	 */
	public String toFilterString() {
		StringBuilder sb = new StringBuilder();
		sb.append('(');

		sb.append(getName());

		sb.append(modeToFilterString());
		sb.append(' ');
		sb.append("in");
		sb.append(' ');
		sb.append('(');

		boolean first = true;
		for (String value : mValues) {
			if (!first) {
				sb.append(',');
			} else {
				first = false;
			}
			// Quoting of each value is left to StringFilter, the same way as in
			// PropertySimpleFilter.
			StringFilter.valueToFilterString(sb, value);
		}

		// End value list
		sb.append(')');

		// End filter section
		sb.append(')');

		String result = sb.toString();
		return result;
	}
}
