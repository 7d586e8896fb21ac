/*
 * Describes an immutable filter on a string field, combining a comparison, an optional search
 * value and flags for case sensitivity and exact matching. The constructors check the arguments: a
 * null comparison is rejected, and a search value may be missing only when the comparison is a
 * null comparison type (IS_NULL or IS_NOT_NULL). For null comparison types the stored value is
 * always null, so equals, hashCode and toString see no leftover search value. The field type is
 * fixed to STRING_FIELD.
 */
package de.dorrevia.mtext.docstore.model;

import de.dorrevia.mtext.api.BadFilterComparisonException;
import de.dorrevia.mtext.api.FilterComparison;
import de.dorrevia.mtext.api.FilterField;
import de.dorrevia.mtext.api.FilterFieldType;

import java.text.MessageFormat;

public class StringListFilter extends SimpleListFilter
{
    // ===========================================================================================
    // Member variables
    // ===========================================================================================

    private final ListFilterComparison mComparison;
    private final String mValue;
    private final boolean mCaseSensitive;
    private final boolean mExactMatch;

    // ===========================================================================================
    // Constructors
    // ===========================================================================================

    /**
     * Creates a new filter on a string value without a search value. The comparison type
     * must be a null comparison type.
     */
    public StringListFilter(FilterField field, ListFilterComparison comparison)
    {
        super(field, FilterFieldType.STRING_FIELD);

        // Checked before checkNullComparisonType, so a null comparison gives a clear
        // NullPointerException instead of failing inside that check.
        if(comparison == null)
            throw new NullPointerException("Comparison type may not be null.");
        // Throws if the comparison needs a search value, because this constructor has none; the
        // exception is unchecked, since the constructor declares no throws clause.
        checkNullComparisonType(comparison);

        mComparison = comparison;
        mValue = null;
        mCaseSensitive = false;
        mExactMatch = false;
    }

    /**
     * Creates a new filter on a string value. If the comparison type is a null comparison type
     * (IS_NULL, IS_NOT_NULL), the value is ignored and may be null.
     */
    public StringListFilter(FilterField field, ListFilterComparison comparison, String value,
        boolean caseSensitive, boolean exactMatch)
    {
        super(field, FilterFieldType.STRING_FIELD);

        if(comparison == null)
            throw new NullPointerException("Comparison type may not be null.");
        // Only a missing value needs the check; with a value present, any comparison is accepted.
        if(value == null)
            try {
                checkNullComparisonType(comparison);
            } catch (BadFilterComparisonException e) {
                // Turns the comparison error into a NullPointerException, since the real problem
                // is the missing value; the message names the two null comparison types.
                throw new NullPointerException(MessageFormat.format("Search value may not be null or comparison type must be null-comparison: [{0},{1}]",
                    FilterComparison.IS_NULL.name(), FilterComparison.IS_NOT_NULL.name()));
            }

        mComparison = comparison;
        // Drops any given value for null comparison types, so two IS_NULL filters on the same
        // field compare equal whatever value was passed.
        mValue = comparison.isNullComparisonType() ? null : value;
        mCaseSensitive = caseSensitive;
        mExactMatch = exactMatch;
    }

    // ===========================================================================================
    // Setter and getter methods
    // ===========================================================================================

    /**
     * Returns the search string.
     */
    public String getValue()
    {
        return mValue;
    }

    public boolean isCaseSensitive()
    {
        return mCaseSensitive;
    }

    public boolean isExactMatch()
    {
        return mExactMatch;
    }

    /**
     * Returns the comparison type between the found and the searched value.
     */
    public ListFilterComparison getComparison()
    {
        return mComparison;
    }

    @Override
    public int hashCode() {
        int ret;

        ret = super.hashCode();
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false; the fields are
        // combined in a fixed order with multiplier 31.
        ret = 31*ret + (mCaseSensitive ? 1231 : 1237);
        ret = 31*ret + (mComparison == null ? 0 : mComparison.hashCode());
        ret = 31*ret + (mExactMatch ? 1231 : 1237);
        return 31*ret + (mValue == null ? 0 : mValue.hashCode());
    }

    @Override
    public boolean equals(Object object) {
        if(this == object)
            return true;

        if(!super.equals(object))
            return false;

        StringListFilter other = (StringListFilter)object;
        // All four fields must match; field and field type are already compared by super.equals.
        if(isEqual(mComparison, other.mComparison))
            if(isEqual(mValue, other.mValue))
                if(mExactMatch == other.mExactMatch)
                    if(mCaseSensitive == other.mCaseSensitive)
                        return true;

        return false;
    }

    @Override
    public String toString()
    {
        StringBuffer ret;

        ret = new StringBuffer("filter '");
        ret.append(getField());
        ret.append(mComparison.asOperator());
        // The value is printed only for comparisons that take one, giving text like "filter '"
        // plus field, operator and value, closed by a quote.
        if(mValue != null)
            if(!mComparison.isNullComparisonType())
                ret.append(mValue);
        ret.append('\'');
        return ret.toString();
    }
}
