package de.dorrevia.mtext.api;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class StringFilter extends SimpleFilter  {
	private final FilterComparison mComparison;
	private final String mValue;
	private final boolean mCaseSensitive;
	private final boolean mExactMatch;
	
	/** Constraint option code for case-sensitivity */
	final static String CASE_SENSITIVE_OPTION = "CS";
	/** Constraint option code for equality constraint */
	final static String EXACT_MATCH_OPTION = "EM";
	
	/**
	 * Constructor to build a {@link StringFilter}, which can be used to perform a search against a null value in a {@link StringDataField}. 
	 * @param aField the field to be evaluated
	 * @param aComparison the comparison type of this filter. This must be a NULL- type of {@link FilterComparison}.
	 * @throws NullPointerException if the comparison type is <code>null</code>.
	 * @throws BadFilterComparisonException an incorrect filter comparison type was used 
	 */
	public StringFilter(FilterField aField, FilterComparison aComparison) {
		// The superclass throws IllegalArgumentException unless the field is a string field.
		super(aField, FilterFieldType.STRING_FIELD);
		if (aComparison == null) {
			throw new NullPointerException("Comparison type must not be null.");
		}
		// Only a null-type comparison is accepted, because this constructor never carries a search
		// value.
		checkNullComparisonType(aComparison);		// throws BadFilterComparisonException
		mComparison = aComparison;
		mValue = null;
		mCaseSensitive = false;
		mExactMatch = false;
	}	
	
	/**
	 * Constructor to build a {@link StringFilter}. 
	 * @param aField the field to be evaluated
	 * @param aComparison the match type of this filter
	 * @param aValue the value to match the field. This must be have a non-<code>null</code> value in case of a non-NULL-type comparison.
	 * @param aCase <code>true</code> if the match value is case-sensitive
	 * @param aExact <code>true</code> if the match value should match the field value exactly. If <code>false</code>, a substring match will
	 * be performed.
	 * @throws NullPointerException if the comparison type is <code>null</code> or <em>aValue</em> is <code>null</code> but the comparison type is not a NULL- type.
	 */
	public StringFilter(FilterField aField, FilterComparison aComparison, String aValue, boolean aCase, boolean aExact) {
		super(aField, FilterFieldType.STRING_FIELD);
		if (aComparison == null) {
			throw new NullPointerException("Comparison type must not be null.");
		}
		// A null value is allowed only with a null-type comparison; the
		// BadFilterComparisonException is rethrown as NullPointerException naming both allowed
		// comparisons.
		if (aValue == null) {
			try {
				checkNullComparisonType(aComparison);
			} catch (BadFilterComparisonException eae) {
				// change Exception type
				String msg;
				msg = MessageFormat.format("Search value must not be null or comparison type must be null-comparison: [{0},{1}]",
						FilterComparison.IS_NULL.name(), FilterComparison.IS_NOT_NULL.name());
				throw new NullPointerException(msg);
			}
		}
		mComparison = aComparison;
		// A value given together with a null-type comparison is dropped, so such filters compare
		// equal whatever value was passed.
		mValue = aComparison.isNullComparisonType() ? null : aValue;
		mCaseSensitive = aCase;
		mExactMatch = aExact;
	}

	/**
	 * Returns the search value, or <code>null</code> if this filter has a NULL- type comparison (with no match value). 
	 * @return the search value
	 */
	public String getValue() {
		return mValue;
	}

	/**
	 * Indicates whether this filter searches case-sensitively.
	 * @return <code>true</code> if the search is performed case-sensitively.
	 */
	public boolean isCaseSensitive() {
		return mCaseSensitive;
	}
	
	/**
	 * Indicates whether the search value must exactly match the field value.
	 * @return <code>true</code> if the value must match exactly, <code>false</code> if
	 * the search value just needs to be a substring of the field value. 
	 */
	public boolean isExactMatch() {
		return mExactMatch;
	}	

	/**
	 * @return the comparison mode
	 */
	public FilterComparison getComparison() {
		return mComparison;
	}	
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// 1231 and 1237 are the hash codes Boolean uses for true and false.
		result = prime * result + (mCaseSensitive ? 1231 : 1237);
		result = prime * result + (mComparison == null ? 0 : mComparison.hashCode());
		result = prime * result + (mExactMatch ? 1231 : 1237);
		result = prime * result + (mValue == null ? 0 : mValue.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object aObject) {
		if (this == aObject)
			return true;
		if (!super.equals(aObject))
			return false;
		
		final StringFilter that = (StringFilter) aObject;
		return isEqual(this.mComparison, that.mComparison) &&
					isEqual(this.mValue, that.mValue) &&
					this.mExactMatch == that.mExactMatch &&
					this.mCaseSensitive == that.mCaseSensitive;
	}
	
	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.api.SimpleFilter#toString()
	 */
	@Override
	public String toString() {
		StringBuffer result;
		result = new StringBuffer ("filter '");
		result.append(getField());
		result.append(' ');
		result.append(mComparison.asOperator());
		// Null-type comparisons print only the field and the operator.
		if (mValue != null && !mComparison.isNullComparisonType()) {
			result.append(' ');
			result.append(mValue);
		}
		result.append('\'');
		return result.toString();
	}
	
	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.api.Filter#toFilterString()
	 */
	@Override
	public String toFilterString() {
		StringBuilder sb = new StringBuilder();
		// Uses the field name rather than the field's toString form; the whole result is always
		// enclosed in parentheses.
		sb.append('(').append(getField().getFieldName()).append(' ').append(mComparison.asOperator());
		if (mValue != null && !mComparison.isNullComparisonType()) {
			sb.append(' ');
			StringFilter.valueToFilterString(sb, mValue);
			// The option block appears only if a flag is set, and CS always precedes EM; e.g.
			// value a"b with both flags yields "a""b" [CS,EM].
			if (mCaseSensitive || mExactMatch) {
				sb.append(' ').append('[');
				List<String> list = new ArrayList<String>();
				if (mCaseSensitive) {
					list.add(CASE_SENSITIVE_OPTION);
				}
				if (mExactMatch) {
					list.add(EXACT_MATCH_OPTION);
				}
				int sizei = list.size();
				for (int i = 0; i < sizei; i++) {
					if (i > 0) {
						sb.append(',');
					}
					String string = list.get(i);
					sb.append(string);
				}
				sb.append(']');
			}
		}
		sb.append(')');		
		return sb.toString();
	}
	/**
	 * Wraps the value in double quotes and doubles each embedded quote; a null string throws
	 * NullPointerException.
	 */
	static void valueToFilterString (StringBuilder outBuffer, String string) {
		outBuffer.append('"');
		int sizei = string.length();
		for (int i = 0; i < sizei; i ++) {
			char c = string.charAt(i);
			if (c == '"') {
				outBuffer.append('"').append('"');
			} else {
				outBuffer.append(c);
			}
		}
		outBuffer.append('"');
	}
}
