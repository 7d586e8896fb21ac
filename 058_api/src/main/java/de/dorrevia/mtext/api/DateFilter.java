/*
 * Describes a filter condition on a date field: a comparison plus either a Date, an Integer that
 * is accepted only with OLDER_THAN, or no value for null comparisons. The constructors check the
 * comparison against the value, equals and hashCode use the comparison and value on top of the
 * superclass state, and toFilterString renders the condition in grammar form, formatting Dates
 * with the grammar's default date format.
 */
package de.dorrevia.mtext.api;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;

public class DateFilter extends SimpleFilter {

	//
	// constructors
	//	
	public DateFilter( final FilterField field, final FilterComparison comparison ) {
		// This form has no value, so the comparison must be a null-comparison type; otherwise
		// checkNullComparisonType throws.
		super( field, FilterFieldType.DATE_FIELD );
		if ( comparison == null ) {
			throw new NullPointerException( "Comparison type may not be null." );
		} else {
			checkNullComparisonType( comparison );
		}
		
		mComparison = comparison;
		mValue      = null;
	}

	public DateFilter( final FilterField field, final FilterComparison comparison,
					   final Date value ) {
		this( value, field, comparison );
	}

	public DateFilter( final FilterField field, final FilterComparison comparison,
					   final Integer value ) {
		this( value, field, comparison );

		// This runs only after the shared constructor has stored the value, so an Integer with any
		// other comparison is rejected here.
		if ( !FilterComparison.OLDER_THAN.equals( comparison ) ) {
			throw new IllegalArgumentException(
				"The comparison must be FilterComparison.OLDER_THAN if the compared value " +
				"is an integer." );
		}
	}

	/**
	 * Both constructors that take a value go through here; putting the value first keeps this
	 * signature apart from the public (field, comparison, Date) one.
	 */
	private DateFilter( final Object value, final FilterField field,
						final FilterComparison comparison ) {
		super( field, FilterFieldType.DATE_FIELD );

		if ( comparison == null ) {
			throw new NullPointerException( "Comparison type may not be null." );
		}
		// A null value is allowed only with a null comparison; the comparison failure is rethrown
		// as a NullPointerException that names both allowed types.
		if ( value == null ) {
			try {
				checkNullComparisonType( comparison );
			} catch ( final BadFilterComparisonException filterComparisonExc ) {
				final String msg = MessageFormat.format( "Search value may not be null or comparison " +
														"type must be null-comparison: [{0},{1}]",
														FilterComparison.IS_NULL.name(),
														FilterComparison.IS_NOT_NULL.name() );
				throw new NullPointerException( msg );
			}
		}

		// Null comparisons drop any given value, so two such filters on the same field compare
		// equal whatever value was passed.
		mValue = comparison.isNullComparisonType() ? null : value;
		mComparison = comparison;
	}

	//
	// methods
	//
	public Object getValue() {
		return mValue;
	}

	public FilterComparison getComparison() {
		return mComparison;
	}

	public Object clone() {
		// Date is mutable, so the clone gets its own copy; an Integer or null is shared as it is.
		DateFilter result= ( DateFilter ) super.clone();

		// clone internal date
		result.mValue= mValue instanceof Date ? ( ( Date ) mValue ).clone() : mValue;

		// return the filter
		return result;
	}

	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + ( mComparison == null ? 0 : mComparison.hashCode() );
		result = 31 * result + ( mValue == null ? 0 : mValue.hashCode() );
		return result;
	}

	public boolean equals( final Object object ) {
		if ( this == object ) {
			return true;
		}
		if ( !super.equals( object ) ) {
			return false;
		}

		DateFilter other = ( DateFilter ) object;
		return isEqual( mComparison, other.mComparison ) && isEqual( mValue, other.mValue );
	}

	public String toString() {
		final StringBuffer result = new StringBuffer( "filter '" );
		result.append( getField() );
		result.append( ' ' )
			  .append( mComparison.asOperator() );
		// The value is printed only when it exists and the comparison actually uses one.
		if ( mValue != null && !mComparison.isNullComparisonType() ) {
			result.append( ' ' )
				  .append( mValue );
		}
		result.append( "'" );
		return result.toString();
	}

	/**
	 * Used only for Date values in toFilterString; each filter holds its own instance.
	 */
	private final DateFormat mDateFormat = FilterGrammar.createDateFormatDefault();

	public String toFilterString() {
		String valueString = "";
		if ( mValue != null ) {
			valueString =
				( mValue instanceof Date ) ? mDateFormat.format( mValue ) : mValue.toString();
		}
		final StringBuilder sb = new StringBuilder();
		sb.append( '(' );
		sb.append( getField().getFieldName() );
		sb.append( ' ' );
		sb.append( mComparison.asOperator() );
		// The result reads "(field operator value)", with the value written through
		// StringFilter.valueToFilterString; a null comparison gives just "(field operator)".
		if ( mValue != null && !mComparison.isNullComparisonType() ) {
			sb.append( ' ' );
			StringFilter.valueToFilterString( sb, valueString );
		}
		sb.append( ')' );
		final String result = sb.toString();
		return result;
	}

	//
	// fields
	//
	private Object           mValue;
	private FilterComparison mComparison;
}
