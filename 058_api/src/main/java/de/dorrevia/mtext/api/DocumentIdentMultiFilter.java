package de.dorrevia.mtext.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Simple filter for comparing document IDs to be in multiple given values. 
 * 
 * The filter is always of field DOCUMENT_IDENT and field type DOCUMENT_IDENT.
 * For the comparison IN the values are a list of long numbers. 
 * For more information see the superclass SimpleFilter.
 * 
 * @see FilterField, SimpleFilter, FilterGrammar
 **/
public class DocumentIdentMultiFilter extends DocumentIdentFilter
{
	//
	// constructors
	//
	public DocumentIdentMultiFilter() {
	}

	/**
	 * Create a new document ident multi filter with long search values.
	 *
	 * @param values	the search values to be set for the filter
	 **/
	public DocumentIdentMultiFilter( final long[] values ) {
		// Keeps order and duplicates. A null array throws NullPointerException.
		for( long value : values ) {
			mValues.add( Long.valueOf( value ) );
		}
	}

	/**
	 * Null elements are skipped. Order and duplicates are kept, and the iterator is consumed.
	 */
	public DocumentIdentMultiFilter( final Iterator<Long> values ) {
		while( values.hasNext() ) {
			Long value = values.next();
			if( value != null ) {
				mValues.add( value );
			}
		}
	}

	public DocumentIdentMultiFilter( final List<Long> values ) {
		this( values.iterator() );
	}

 
	//
	// methods
	//
	public int valuesCount() {
		return mValues.size();
	}

        /**
         * An index outside 0..valuesCount()-1 throws IndexOutOfBoundsException.
         */
        public long getValue( final int index ) {
                return (mValues.get( index )).longValue();
        }

        public void addValue( final long value ) {
                mValues.add( Long.valueOf( value ) );
        }

        /**
         * The int parameter picks ArrayList.remove(int), so this removes by position, not by
         * value.
         */
        public void removeValue( final int index ) {
                mValues.remove( index );
        }

        /**
         * This iterator runs over the internal list. Its remove changes the filter, and adding
         * values while iterating makes it fail.
         */
        public Iterator<Long> getValues() {
                return mValues.iterator();
        }

        public long[] getValuesArray() {
                final long[] result = new long[ mValues.size() ];
                for( int i = 0; i < result.length; i++ ) {
                        result[i] = getValue(i);
                }
                return result;
        }

	public Object clone() {

		// The clone gets its own list, so adding or removing values on it leaves the original
		// untouched.
		final DocumentIdentMultiFilter result= ( DocumentIdentMultiFilter ) super.clone();

		// clone internal values list
		result.mValues= new ArrayList<Long>( mValues );

		// return the filter
		return result;
	}

	public int hashCode() {
		final int parent = super.hashCode();
		// The list hash depends on order, which matches equals.
		return parent * 31 + ( mValues == null ? 0 : mValues.hashCode() );
	}

	public boolean equals( Object object ) {
		if ( this == object ) {
			return true;
		}
		if ( !super.equals( object ) ) {
			return false;
		}

		DocumentIdentMultiFilter other = ( DocumentIdentMultiFilter ) object;

		// Order and duplicates count, so the values [1, 2] and [2, 1] are not equal.
		return isEqual( mValues, other.mValues );
	}

	public String toString() {
		final StringBuilder result= new StringBuilder( "document ident filter ID in " );
		final Iterator<Long> values= getValues();
		while ( values.hasNext() ) {
			result.append( String.valueOf( values.next() ) );
			if ( values.hasNext() ) {
				result.append( ", " );
			}
		}
		return result.toString();
	}

	/**
	 * For the values 5 and 7 this gives "(<fieldName> in (5, 7))". With no values it gives
	 * "(<fieldName> in ())".
	 */
	public String toFilterString() {
		final StringBuilder result= new StringBuilder( "(" );
		result.append( getField().getFieldName() );
		result.append( " " );
		result.append( MULTI_FILTER_COMPARISON );
		result.append( " (" );
		final Iterator<Long> values= getValues();
		while ( values.hasNext() ) {
			result.append( String.valueOf( values.next() ) );
			if ( values.hasNext() ) {
				result.append( ", " );
			}
		}
		result.append( "))" );
		return result.toString();
	}

	//
	// fields
	//
	private ArrayList<Long> mValues= new ArrayList<Long>();
	private static final String MULTI_FILTER_COMPARISON= "in";
}
