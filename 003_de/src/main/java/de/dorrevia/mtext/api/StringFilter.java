package de.dorrevia.mtext.api;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A filter for simple string fields, that use a comparison operator, a value and additional switches.
 */
public class StringFilter extends SimpleFilter {

    // ~ Instance fields ========================================================

    /**
     * The comparison to be used with filter.
     */
    private final FilterComparison mComparison;
    
    /**
     * The value to be used with filter.
     */
    private final String mValue;

    /**
     * Switch, if filter must be case sensitive.
     */
    private final boolean mCaseSensitive;
    
    /**
     * Switch, if an exact match must be used with filter.
     */
    private final boolean mExactMatch;

    // ~ Static fields/initializers =============================================

    static final String CASE_SENSITIVE_OPTION = "CS";

    static final String EXACT_MATCH_OPTION = "EM";

    // ~ Constructors ===========================================================

    /**
     * Construct StringFilter with the given filter field and the comparison type.
     * 
     * @param field the filter field
     * @param comparison the comparison type
     */
    public StringFilter(FilterField field, FilterComparison comparison) {
        super(field, FilterFieldType.STRING_FIELD);
        // Tested before the comparison kind is checked, so a missing comparison is reported as a
        // NullPointerException.
        if (comparison == null) {
            throw new NullPointerException("Comparison type must not be null.");
        }
        
        // Only null-check comparisons are meant to pass here, because this filter has no search
        // value. The other constructor turns the BadFilterComparisonException from this call into
        // a NullPointerException.
        checkNullComparisonType(comparison);
        
        mComparison = comparison;
        mValue = null;
        mCaseSensitive = false;
        mExactMatch = false;
    }

    /**
     * Construct StringFilter with the given filter field, the comparison type, a search
     * value, as well as the case sensitivity and exact match flags.
     * 
     * @param field the filter field
     * @param comparison the comparison type
     * @param searchValue the value to be searched
     * @param caseSensitive whether the filter match should be done case sensitive
     * @param exactMatch switch, if an exact match must be used with filter
     */
    public StringFilter(FilterField field, FilterComparison comparison, String searchValue, boolean caseSensitive, boolean exactMatch) {
        super(field, FilterFieldType.STRING_FIELD);
        if (comparison == null) {
            throw new NullPointerException("Comparison type must not be null.");
        }
        // A null search value is accepted only with a null-check comparison. Any other comparison
        // fails with a NullPointerException whose message names IS_NULL and IS_NOT_NULL.
        if (searchValue == null) {
            try {
                checkNullComparisonType(comparison);
            } catch (BadFilterComparisonException e) {
                String msg = MessageFormat.format(
                    "Search value must not be null or comparison type must be null-comparison: [{0},{1}]",
                    FilterComparison.IS_NULL.name(), FilterComparison.IS_NOT_NULL.name());
                throw new NullPointerException(msg);
            }
        }
        
        mComparison = comparison;

        // avoid confusion because of a search value being set and a
        // null check comparison been chosen.
        mValue = comparison.isNullComparisonType() ? null : searchValue;
        
        mCaseSensitive = caseSensitive;
        mExactMatch = exactMatch;
    }

    // ~ Methods
    // ================================================================

    /**
     * Provide search value assigned to filter.
     * 
     * @return the search value
     */
    public String getValue() {
        return mValue;
    }

    /**
     * Indicate, whether the assigned filter is case sensitive.
     * 
     * @return <code>true</code> if the assigned filter is case sensitive, otherwise
     *         <code>false</code>
     */
    public boolean isCaseSensitive() {
        return mCaseSensitive;
    }

    /**
     * Indicate, whether the assigned filter uses an exact match.
     * 
     * @return <code>true</code> if the assigned filter uses an exact match,
     *         otherwise <code>false</code>
     */
    public boolean isExactMatch() {
        return mExactMatch;
    }

    /**
     * Getter for the comparison.
     * 
     * @return the comparison type
     */
    public FilterComparison getComparison() {
        return mComparison;
    }

    /**
     * Provide hash code for this instance.
     * 
     * @return hash code for this instance
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false. Every field
        // compared in equals is mixed in, so equal filters get equal hash codes.
        result = prime * result + (this.mCaseSensitive ? 1231 : 1237);
        result = prime * result + ((this.mComparison == null) ? 0 : this.mComparison.hashCode());
        result = prime * result + (this.mExactMatch ? 1231 : 1237);
        result = prime * result + ((this.mValue == null) ? 0 : this.mValue.hashCode());
        return result;
    }

    /**
     * Compare instances for equality.
     * 
     * @param object the object to compare to
     * 
     * @return <code>true</code> if instances are considered to be equal, otherwise
     *         <code>false</code>
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) { return true; }
        if (!super.equals(object)) { return false; }
        // Reached only after super.equals has accepted the object, and this cast depends on that.
        StringFilter other = (StringFilter) object;
        if (!isEqual(mComparison, other.mComparison)) { return false; }
        if (!isEqual(this.mValue, other.mValue)) { return false; }
        if (this.mExactMatch != other.mExactMatch) { return false; }
        if (this.mCaseSensitive != other.mCaseSensitive) { return false; }
        return true;
    }

    /**
     * Provide standard filter string for a <code>StringFilter</code> instance.
     * 
     * @return string representation of the <code>StringFilter</code> instance
     */
    @Override
    public String toString() {
        StringBuffer result = new StringBuffer("filter '");
        result.append(getField());
        result.append(' ');
        result.append(mComparison.asOperator());
        // A null-check comparison prints only the operator, even if a value was passed in.
        if (mValue != null && !mComparison.isNullComparisonType()) {
            result.append(' ');
            result.append(mValue);
        }
        result.append('\'');
        return result.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toFilterString() {
        StringBuilder sb = new StringBuilder();
        // For field name, value a"b and both switches set, this builds (name <op> "a""b" [CS,EM]).
        // The field name is not quoted.
        sb.append('(').append(getField().getFieldName()).append(' ').append(mComparison.asOperator());
        if (mValue != null && !mComparison.isNullComparisonType()) {
            sb.append(' ');
            valueToFilterString(sb, mValue);

            // options
            if (mCaseSensitive || mExactMatch) {

                // list of applied options
                {
                    sb.append(' ').append('[');
                    List<String> list = new ArrayList<String>();
                    if (mCaseSensitive) list.add(CASE_SENSITIVE_OPTION);
                    if (mExactMatch) list.add(EXACT_MATCH_OPTION);

                    // options
                    for (int i = 0, sizei = list.size(); i < sizei; i++) {
                        // Options are joined by commas with no trailing comma. Case sensitivity
                        // always comes before exact match.
                        if (i > 0) sb.append(',');
                        String string = list.get(i);
                        sb.append(string);
                    }
                    sb.append(']');
                }

            }
        }
        sb.append(')');
        return sb.toString();
    }

    // ~ Methods
    // ........................................................................

    static void valueToFilterString(StringBuilder outBuffer, String string) {

        // append surrounding quotes
        outBuffer.append('"');

        // append value specified
        // (quotes inside value are doubled)
        int sizei = string.length();
        // Each double quote is doubled so the value stays readable between the surrounding quotes.
        // For example, a"b becomes "a""b" and an empty value becomes "". The string must not be
        // null, since length() would throw.
        for (int i = 0; i < sizei; i++) {
            char c = string.charAt(i);
            if (c == '"') {
                outBuffer.append('"').append('"');
            } else {
                outBuffer.append(c);
            }
        }

        // append surrounding quotes
        outBuffer.append('"');

    }

}
