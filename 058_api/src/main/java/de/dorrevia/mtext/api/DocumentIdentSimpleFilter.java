package de.dorrevia.mtext.api;

/**
 * Simple filter for comparing document ID's with a single given value. 
 * 
 * The filter is always of field DOCUMENT_IDENT and field type DOCUMENT_IDENT.
 * For the comparison = the value is a long number. 
 * For more information see the superclass SimpleFilter.
 * 
 * @see FilterField, SimpleFilter, FilterGrammar
 **/
public class DocumentIdentSimpleFilter extends DocumentIdentFilter 
{
	//
	// constructors
	//
	public DocumentIdentSimpleFilter( final long value ) {
		// Every long is accepted, including 0 and negative values.
		mValue = value;
	}
	 
	//
	// methods
	//
	public long getValue() {
		return mValue;
	}

	public int hashCode() {
		int result = super.hashCode();
		// Folds the 64-bit value into 32 bits the same way Long.hashCode does.
		result = result * 31 + ( int ) ( mValue ^ ( mValue >>> 32 ) );
		return result;
	}

	public boolean equals( final Object object ) {
		if ( this == object ) {
			return true;
		}
		if ( !super.equals( object ) ) {
			return false;
		}
		DocumentIdentSimpleFilter other = ( DocumentIdentSimpleFilter ) object;

		// Plain numeric equality on the ID.
		return mValue == other.mValue;
	}

	public String toString() {
		StringBuilder result = new StringBuilder( "document ident filter ID = " );
		result.append( mValue );
		return result.toString();
	}

	/**
	 * For the value 42 this gives "(<fieldName> = 42)".
	 */
	public String toFilterString() {
		final StringBuilder result = new StringBuilder();
		result.append( "(" );
		result.append( getField().getFieldName() );
		result.append( " " );
		result.append( SIMPLE_FILTER_COMPARISON );
		result.append( " " );
		result.append( String.valueOf( mValue ) );
		result.append( ')' );
		return result.toString();
	}

	/**
	 * Changing the value changes equals and hashCode. Do not call this while the filter sits in a
	 * hash-based collection.
	 */
	public void setValue( final long value ) {
		mValue = value;
	}

	private long mValue;
	private static final String SIMPLE_FILTER_COMPARISON= "=";
}
