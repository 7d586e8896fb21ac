/*
 * Filters on one named property that is compared with a single string value, or tested for null,
 * under an optional query mode. The four-argument constructor accepts only string or null
 * comparison types and drops the value for null comparisons. The three-argument constructor stores
 * no value and leaves checking the comparison to checkNullComparisonType. The shorter constructors
 * pass a null mode, meaning the default. The value stays mutable through setValue, and hashCode
 * and equals cover the comparison and value on top of name and mode.
 */
package de.dorrevia.mtext.api;

import java.util.ArrayList;

/**
 * A {@link PropertyFilter} that compares a property with a single value.
 *
 */
public class PropertySimpleFilter extends PropertyFilter {

    private final FilterComparison mComparison;
    private String mValue;

    public PropertySimpleFilter(String name,
                                PropertyFilter.FilterMode mode,
                                FilterComparison comparison,
                                String value) {
        super(name, mode);

        if (name == null) {
            throw new NullPointerException("Property name must not be null.");
        }
        if (comparison == null) {
            throw new NullPointerException(
                    "Comparison type must not be null.");
        }

        // A null comparison discards any supplied value, so passing "abc" with a null comparison
        // type still stores null.
        if (comparison.isNullComparisonType()) {
            value = null;
        }

        // Rejects any comparison that is neither a string nor a null type; the rejected value is
        // carried in the exception.
        if (!comparison.isStringComparisonType() &&
                !comparison.isNullComparisonType()) {
            ArrayList<String> expected = new ArrayList<>();
            // Lists the names for identifiers 0 through 10 inclusive, eleven entries, as the
            // accepted comparisons.
            for (int i = 0; i <= 10; i++) {
                FilterComparison c = FilterComparison.fromIdent(i);
                expected.add(c.name());
            }
            throw new BadFilterComparisonException(expected.toArray(new String[expected.size()]),
                    value);
        }

        mComparison = comparison;
        mValue = value;
    }

     public PropertySimpleFilter(String name,
                                PropertyFilter.FilterMode mode,
                                FilterComparison comparison) {
        super(name, mode);

        if (name == null) {
            throw new NullPointerException("Property name must not be null.");
        }
        if (comparison == null) {
            throw new NullPointerException(
                    "Comparison type must not be null.");
        }

         // Unlike the four-argument constructor, this path checks the comparison only through
         // checkNullComparisonType and never stores a value.
         checkNullComparisonType(comparison);

        mComparison = comparison;
        mValue = null;
    }

    public PropertySimpleFilter(String name, FilterComparison comparison, String value) {
        this(name, null, comparison, value);
    }

    public PropertySimpleFilter(String name, FilterComparison comparison) {
        this(name, null, comparison);
    }

    /**
     * Returns the comparison value of the property filter.
     * @return comparison value
     */
    public String getValue() {
        return mValue;
    }

    /**
     * Returns the comparison type that is used by the filter.
     * @return comparison type
     */
    public FilterComparison getComparison() {
        return mComparison;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Adds comparison and value to the name-and-mode hash, so changing the value through
        // setValue changes the hash code too.
        result = result * 31 + (mComparison == null ? 0 : mComparison.hashCode());
        result = result * 31 + (mValue == null ? 0 : mValue.hashCode());
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!super.equals(object)) {
            return false;
        }
        PropertySimpleFilter other = (PropertySimpleFilter)object;
        return isEqual(mComparison, other.mComparison) &&
            isEqual(mValue, other.mValue);
    }

    /**
     * Returns a Java representation of the filter.
     * @return string representation
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("property filter '");
        result.append(getName());
        // No space is inserted between name and operator here, and StringBuilder writes a null
        // value as the text "null".
        result.append(mComparison.asOperator());
        result.append(mValue);
        result.append("' (using ");
        result.append(PropertyFilter.FilterMode.toString(getMode()));
        result.append(")");

        return result.toString();
    }

    /** {@inheritDoc} */
    @Override
    public String toFilterString() {
        StringBuilder sb = new StringBuilder();
        sb.append('(');
        sb.append(getName());
        sb.append(modeToFilterString());
        sb.append(' ');
        sb.append(mComparison.asOperator());
        // Null comparisons take no operand, so for name "status" with no mode the result is
        // "(status " plus the operator plus ")". Other types add a space and then the value as
        // StringFilter writes it.
        if (!mComparison.isNullComparisonType()) {
            sb.append(' ');
            StringFilter.valueToFilterString(sb, mValue);
        }
        sb.append(')');
        return sb.toString();
    }

    /**
     * Accepts any value, including for a null comparison type; toFilterString omits it in that
     * case, but toString, equals and hashCode still see it.
     */
    public void setValue(String value) {
        mValue = value;
    }


}
