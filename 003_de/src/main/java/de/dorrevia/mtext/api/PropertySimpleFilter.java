package de.dorrevia.mtext.api;

import java.util.ArrayList;

/**
 * A simple property filter on one property value.
 * 
 * <p>
 * Supported target fields that can be filtered are:
 * <ul>
 * <li>property value(s)</li>
 * </ul>
 * 
 * @see Configuration#MTEXT_FILTER_BEAN_KEY
 * @see SimpleFilter
 * @see FilterFactory
 * @see FilterComparison
 */
public class PropertySimpleFilter extends PropertyFilter {

	/** The comparison used for filtering. */
	private final FilterComparison mComparison;

	/** The value to be filtered on. */
	private String mValue;

	/**
	 * A property filter on a property with a specific comparison operator.
	 * Only string comparison types and null comparison types are accepted;
	 * for null comparison types the value is ignored.
	 * 
	 * @param name
	 *            the name of the property. This name must not be
	 *            <code>null</code>.
	 * @param mode
	 *            the mode for the filter. If <code>null</code> the default
	 *            property mode is used when applying the filter.
	 * @param comparison
	 *            the type of comparison to be done. Must not be <code>null</code>.
	 * @param value
	 *            the constant value to compare the property with.
	 */
	public PropertySimpleFilter(String name, FilterMode mode, FilterComparison comparison, String value) {
		// Java requires the super call first, so the null-name check comes after it. A failed
		// check still prevents the instance from being returned.
		super(name, mode);
		// Unlike PropertyFilter, this class rejects a null property name.
		if (name == null) {
			throw new NullPointerException("Property name must not be null.");
		}

		if (comparison == null) {
			throw new NullPointerException("Comparison type must not be null.");
		}

		// Null comparison types discard the given value, so such a filter always starts with a
		// null value.
		if (comparison.isNullComparisonType()) {
			value = null;
		}

		// Only string and null comparison types are allowed. Any other type throws
		// BadFilterComparisonException carrying a name list and the rejected value.
		if (! comparison.isStringComparisonType() && 
				! comparison.isNullComparisonType()) {
			ArrayList<String> expected = new ArrayList<String>();
			// Collects the names for idents 0 through 10, eleven entries. Each of these idents
			// must map to a comparison, or c.name() fails with NullPointerException.
			for (int i = 0; i <= 10; i++) {
				FilterComparison c = FilterComparison.fromIdent(i);
				expected.add(c.name());
			}
			throw new BadFilterComparisonException(expected
				.toArray(new String[expected.size()]),
				value);
		}

		mComparison = comparison;
		mValue = value;
	}

	/**
	 * A property filter on a property with a specific comparison operator and
	 * no constant comparison value. Only null comparison types are valid.
	 * 
	 * @param name
	 *            the name of the property. This name must not be <code>null</code>.
	 * @param mode
	 *            the mode for the filter. If <code>null</code> the default
	 *            property mode is used when applying the filter.
	 * @param comparison
	 *            the type of comparison to be done. Must not be
	 *            <code>null</code> and must be a null comparison type.
	 */
	public PropertySimpleFilter(String name, FilterMode mode, FilterComparison comparison) {
		super(name, mode);
		if (name == null) {
			throw new NullPointerException("Property name must not be null.");
		}

		if (comparison == null) {
			throw new NullPointerException("Comparison type must not be null.");
		}

		// This check is the only validation of the comparison type in this constructor.
		checkNullComparisonType(comparison);

		mComparison = comparison;
		// This constructor never stores a value; setValue can add one later.
		mValue = null;
	}

	/**
	 * A property filter on a property with a specific comparison operator and
	 * the default property filter mode.
	 * 
	 * <p>See {@link #PropertySimpleFilter(String,PropertyFilter.FilterMode,FilterComparison,String)}.
	 * 
	 * @param name
	 *            the name of the property. This name must not be
	 *            <code>null</code>.
	 * @param comparison
	 *            the type of comparison to be done. Must not be <code>null</code>.
	 * @param value
	 *            the constant value to compare the property with.
	 */
	public PropertySimpleFilter(String name, FilterComparison comparison, String value) {
		// A null mode selects the default property mode.
		this(name, null, comparison, value);
	}

	/**
	 * Creates a property value filter with a specific comparison operator and
	 * no constant comparison value, using the default property filter mode.
	 * 
	 * <p>See {@link #PropertySimpleFilter(String,PropertyFilter.FilterMode,FilterComparison)}.
	 * 
	 * @param name
	 *            the name of the property. This name must not be
	 *            <code>null</code>.
	 * @param comparison
	 *            the type of comparison to be done. Must be a null comparison
	 *            type.
	 */
	public PropertySimpleFilter(String name, FilterComparison comparison) {
		// A null mode selects the default property mode.
		this(name, null, comparison);
	}

	/**
	 * @return the value with which to compare the values. This can be
	 *         <code>null</code> if the comparison type implies a null value.
	 * 
	 * @see #setValue(String)
	 */
	public String getValue() {
		return mValue;
	}

	/**
	 * @return the comparison with which to compare the values.
	 * 
	 * @see FilterComparison
	 */
	public FilterComparison getComparison() {
		return mComparison;
	}

	/**
	 * mValue can change through setValue. Mutating a filter stored in a hash-based collection
	 * changes its hash and makes it unfindable there.
	 */
	public int hashCode() {
		int result = super.hashCode();
		result = result * 31 + ((mComparison == null) ? 0 : mComparison.hashCode());
		result = result * 31 + ((mValue == null) ? 0 : mValue.hashCode());
		return result;
	}

	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}

		if (!super.equals(object)) {
			return false;
		}

		// This cast depends on super.equals returning false for any object that is not a
		// PropertySimpleFilter.
		PropertySimpleFilter other = (PropertySimpleFilter) object;

		if (!isEqual(mComparison, other.mComparison)
			|| !isEqual(mValue, other.mValue)) {
			return false;
		}

		return true;
	}

	public String toString() {
		StringBuilder result = new StringBuilder("property filter '");
		result.append(getName());
		// No spaces surround the operator, and a null value prints as "null" after it.
		result.append(mComparison.asOperator());
		result.append(mValue);
		result.append("' (using ");
		result.append(FilterMode.toString(getMode()));
		result.append(")");
		return result.toString();
	}

	/**
	 * Builds "(name[mode] op value)". For example, name p with EXISTS gives "(p [EX] op ...)"; for
	 * null comparisons the value part is omitted.
	 */
	public String toFilterString() {
		StringBuilder sb = new StringBuilder();
		sb.append('(');

		sb.append(getName());

		sb.append(modeToFilterString());
		sb.append(' ');
		sb.append(getComparison().asOperator());

		// The value is written only for non-null comparison types, so a value set on a null-type
		// filter never reaches the filter string.
		if (! getComparison().isNullComparisonType()) {
			sb.append(' ');
			StringFilter.valueToFilterString(sb, mValue);
		}

		// End filter section
		sb.append(')');

		return sb.toString();
	}

	/**
	 * Sets the constant value to compare the property with.
	 * 
	 * <p>It is possible to set the value to <code>null</code> even if the
	 * current comparison type is a non-null comparison type.
	 * 
	 * @param value the new value to compare the property with.
	 * 					
	 * @see #getValue()	
	 */
	public void setValue(String value) {
		// Not checked against the comparison type. Null is accepted even for string comparisons.
		mValue = value;
	}
}
