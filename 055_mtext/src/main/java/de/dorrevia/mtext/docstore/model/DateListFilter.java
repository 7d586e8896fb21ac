package de.dorrevia.mtext.docstore.model;

import de.dorrevia.mtext.api.BadFilterComparisonException;
import de.dorrevia.mtext.api.FilterComparison;
import de.dorrevia.mtext.api.FilterField;
import de.dorrevia.mtext.api.FilterFieldType;

import java.text.MessageFormat;
import java.util.Date;

/**
 * Filter on a date field with a comparison and, for comparisons that need one, a value.
 */
public class DateListFilter extends SimpleListFilter {
    private Object mValue;
    private ListFilterComparison mComparison;

    /**
     * The DateListFilter constructor for IS_NULL & IS_NOT_NULL comparison types.
     * @param filterField must not be null
     * @param filterComparison must be compatible to NULL compare types
     */
    public DateListFilter(FilterField filterField, ListFilterComparison filterComparison) {
        super(filterField, FilterFieldType.DATE_FIELD);

        if (null == filterComparison) {
            throw new NullPointerException("Comparison type may not be null.");
        }
        // This constructor takes no value, so only a null comparison type is accepted.
        checkNullComparisonType(filterComparison);

        mValue = null; // value is only used in case of non-NULL compareTypes
        mComparison = filterComparison;
    }

    /**
     * The DateListFilter constructor for non-null comparison types.
     * @param filterField must not be null
     * @param filterComparison must not be null
     * @param filterValue may only be null for NULL comparison types
     */
    public DateListFilter(FilterField filterField, ListFilterComparison filterComparison, Object filterValue) {
        super(filterField, FilterFieldType.DATE_FIELD);

        if (null == filterComparison) {
            throw new NullPointerException("Comparison type may not be null.");
        }
        // A null value is allowed only with a null comparison. Otherwise the comparison error is
        // rethrown as a NullPointerException naming IS_NULL and IS_NOT_NULL.
        if (null == filterValue) {
            try {
                checkNullComparisonType(filterComparison);
            } catch (BadFilterComparisonException e) {
                final String msg = MessageFormat.format("Search value may not be null or comparison type must be null-comparison: [{0},{1}]",
                            FilterComparison.IS_NULL.name(), FilterComparison.IS_NOT_NULL.name());
                throw new NullPointerException(msg);
            }
        }

        // Any value given with a null comparison is dropped, so equals and hashCode do not depend
        // on it.
        mValue = filterComparison.isNullComparisonType() ? null : filterValue; // enforce mValue always be null in case of NULL comparison types
        mComparison = filterComparison;
    }

    /**
     * @return the value used for comparison. may also be null, in this case, the comparison must not need a value
     */
    public Object getValue() {
        return mValue;
    }

    /**
     * @return the comparison type used for this filter.
     */
    public ListFilterComparison getComparison() {
        return mComparison;
    }

    public Object clone() {
        DateListFilter result = (DateListFilter)super.clone();
        // A Date value is cloned so the copy can be changed without affecting this filter. Other
        // values are shared.
        result.mValue = (mValue instanceof Date) ? (((Date)mValue).clone()) : mValue;
        return result;
    }

    public int hashCode() {
        int result = super.hashCode();

        result = 31 * result + (null == mComparison ? 0 : mComparison.hashCode());
        result = 31 * result + (null != mValue ? mValue.hashCode() : 0);

        return result;
    }

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (!super.equals(object)) {
            return false;
        }

        DateListFilter other = (DateListFilter)object;

        return isEqual(mComparison, other.mComparison) && isEqual(mValue, other.mValue);
    }

    public String toString() {
        StringBuffer result = new StringBuffer("filter '");

        result.append(getField());

        result.append(mComparison.asOperator());

        // The value is printed only for comparisons that use one.
        if (mValue != null && !mComparison.isNullComparisonType()) {
            result.append(mValue);
        }

        result.append("'");

        return result.toString();
    }
}
