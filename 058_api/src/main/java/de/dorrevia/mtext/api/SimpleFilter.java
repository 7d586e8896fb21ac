package de.dorrevia.mtext.api;

/**
 * Base class for all filter types that compare one single field with a value.
 *  
 */
public abstract class SimpleFilter extends Filter {
	/**
	 * The field that is to be filtered by this filter. 
	 */
	private FilterField mField;
	
	//-----------------------------------------------------------------------------------------------
	// methods for construction and after construction
	//-----------------------------------------------------------------------------------------------
	public SimpleFilter (FilterField aField, FilterFieldType aDataType) {
		// The field's declared type must equal the type the subclass passes in; a null field
		// throws NullPointerException here, before any check.
		if (!aField.getType().equals(aDataType)) {
			throw new IllegalArgumentException("Illegal field type for " + getClass().getName());
		}
		mField = aField;
	}

	/**
	 * @return Returns the "field".
	 */
	public FilterField getField() {
		return mField;
	}
	
	//-----------------------------------------------------------------------------------------------
	// hashCode and equals methods
	//-----------------------------------------------------------------------------------------------
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Combines the Filter hash with the field using 31 as multiplier; a null field adds 0.
		result = prime * result + (mField == null ? 0 : mField.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object object) {
		if (this == object)
			return true;
		if (!super.equals(object))
			return false;
		
		// The cast relies on super.equals having already returned false for any object that is not
		// a SimpleFilter.
		SimpleFilter other = (SimpleFilter) object;
		return isEqual(mField, other.mField);
	}	
	
	
	//-----------------------------------------------------------------------------------------------
	// methods to override from generic filter
	//-----------------------------------------------------------------------------------------------
	/**
	 * Returns the constant <code>false</code>.
	 * The reason to override it in SimpleFilter is,
	 * because a subclass should make its decision depending on the used operator.
	 * @return The constant <code>false</code>.
	 */
	@Override
	public boolean isEmpty() {
		return false;
	}

	/**
	 * Returns a string, describing this filter.
	 * The format of the result should be like <code>
	 * filter on <u>mField</u> field</code>
	 * @return An Informational String about this filter.
	 */
	@Override
	public String toString() {
		return "filter on '" + mField + "' field";
	}
	
	
	/**
	 * Accepts only null-type comparisons; otherwise the exception lists IS_NULL and IS_NOT_NULL as
	 * allowed names, plus the rejected one.
	 */
	protected void checkNullComparisonType (FilterComparison aComparison) {
		if (!aComparison.isNullComparisonType()) {
			String fc [];
			fc = new String [] {FilterComparison.IS_NULL.name(), FilterComparison.IS_NOT_NULL.name()};
			throw new BadFilterComparisonException (fc, aComparison.name());
		}
	}	
}
