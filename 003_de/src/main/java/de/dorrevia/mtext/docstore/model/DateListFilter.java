/*
 * A SimpleListFilter on a date field that pairs a comparison with a value. The comparison-only
 * constructor accepts only what checkNullComparisonType allows. The other constructor accepts a
 * null value only under the same check and drops any value when the comparison is a null
 * comparison. clone copies a Date value, equality and hash cover comparison and value, and
 * toString shows field, operator and value.
 */
package de.dorrevia.mtext.docstore.model;

import de.dorrevia.mtext.api.BadFilterComparisonException;
import de.dorrevia.mtext.api.FilterComparison;
import de.dorrevia.mtext.api.FilterField;
import de.dorrevia.mtext.api.FilterFieldType;

import java.text.MessageFormat;
import java.util.Date;

public class DateListFilter extends SimpleListFilter {

    /**
     * Typed Object, so any value can be stored, but clone copies only Date instances.
     */
    private Object mValue;

    private ListFilterComparison mComparison;

    public DateListFilter(FilterField field, ListFilterComparison comparison) {
        super(field, FilterFieldType.DATE_FIELD);
        if (comparison == null)
            throw new NullPointerException("Comparison type may not be null.");
        // Called before the fields are set, so a rejected comparison leaves no filter behind.
        checkNullComparisonType(comparison);
        mValue = null;
        mComparison = comparison;
    }

    public DateListFilter(FilterField field, ListFilterComparison comparison, Object value) {
        super(field, FilterFieldType.DATE_FIELD);
        if (comparison == null)
            throw new NullPointerException("Comparison type may not be null.");
        // A null value passes only when checkNullComparisonType accepts the comparison; otherwise
        // its BadFilterComparisonException becomes a NullPointerException naming IS_NULL and
        // IS_NOT_NULL.
        if (value == null) {
            try {
                checkNullComparisonType(comparison);
            } catch (BadFilterComparisonException e) {
                String msg = MessageFormat.format("Search value may not be null or comparison type must be null-comparison: [{0},{1}]", FilterComparison.IS_NULL.name(), FilterComparison.IS_NOT_NULL.name());
                throw new NullPointerException(msg);
            }
        }
        // A value given with a null comparison is dropped, so two such filters compare equal and
        // hash alike whatever value was passed.
        mValue = comparison.isNullComparisonType() ? null : value;
        mComparison = comparison;
    }

    public Object getValue() {
        return mValue;
    }

    public ListFilterComparison getComparison() {
        return mComparison;
    }

    public Object clone() {
        DateListFilter result = (DateListFilter) super.clone();
        // Date is mutable, so the copy gets its own Date and changing one filter's value cannot
        // affect the other.
        result.mValue = (mValue instanceof Date) ? ((Date) mValue).clone() : mValue;
        return result;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + (mComparison == null ? 0 : mComparison.hashCode());
        result = prime * result + (mValue == null ? 0 : mValue.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (!super.equals(object))
            return false;
        DateListFilter other = (DateListFilter) object;
        if (isEqual(mComparison, other.mComparison) && isEqual(mValue, other.mValue))
            return true;
        return false;
    }

    public String toString() {
        StringBuffer result = new StringBuffer("filter '");
        result.append(getField());
        result.append(mComparison.asOperator());
        // For null comparisons only the operator follows the field, giving "filter 'F<operator>'"
        // with no value.
        if (mValue != null && !mComparison.isNullComparisonType())
            result.append(mValue);
        result.append("'");
        return result.toString();
    }
}
