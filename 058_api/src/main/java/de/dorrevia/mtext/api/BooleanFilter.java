package de.dorrevia.mtext.api;

/** Representation of a comparison of a specified field with a specified boolean
 * value. Only the equals operator is supported.<br>
 * Example.<br>
 * <pre>
 * DocumentsFields.MODIFIABLE is true
 * </pre>
 * @see DocumentsFields
 */
public class BooleanFilter extends SimpleFilter {
	private boolean mValue;

	/**
	 * Creates a new BooleanFilter for the specified field and value.
	 * @param aField a documents search field
	 * @param aValue the value to compare
	 */	
	public BooleanFilter(FilterField aField, boolean aValue) {
		super(aField, FilterFieldType.BOOLEAN_FIELD);
		mValue = aValue;
	}
	
	/** Returns the specified value.
	 * @return the specified value
	 */
	public boolean isValue() {
		return mValue;
	}
	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		final int PRIME = 31;
		int result = super.hashCode();
		// 1231 and 1237 are the values Boolean.hashCode returns for true and false.
		result = PRIME * result + (mValue ? 1231 : 1237);
		return result;
	}
	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// The cast relies on super.equals having already rejected objects of another class.
		final BooleanFilter other = (BooleanFilter) obj;
		if(mValue == other.mValue) return true;
		
		return false;
	}
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Uses the field's toString, while toFilterString uses getFieldName.
		StringBuffer result =  new StringBuffer("filter '");
		result.append(getField());
		result.append(" is ");
		result.append(mValue);
		result.append("'");
		return result.toString();
	}
    /**
     * @see de.dorrevia.mtext.api.SimpleFilter#toFilterString()
     */
    public String toFilterString() {
        // A field named X with true gives "(X is true)".
        return "(" 
                + getField().getFieldName() 
                + " is " 
                + mValue
                + ")";
    }
	
}
