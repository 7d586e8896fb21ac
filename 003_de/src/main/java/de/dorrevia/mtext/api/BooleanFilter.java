package de.dorrevia.mtext.api;

/**
 * Filter fuer Wahrheitswert-Felder.
 *
 */
public class BooleanFilter extends SimpleFilter {

	/**
	 * Erzeugt einen neuen Wahrheitswert-Filter fuer das angegebene Feld 
	 * mit dem angegebenen Vergleichswert.
	 * 
	 * @param field
	 *            Das Feld, das gefiltert werden soll; darf nicht 
	 *            <code>null</code> sein und muss vom Typ
	 *                FilterFieldType.BOOLEAN_FIELD gebildet sein.
	 * 
	 * @param value
	 *            Der Vergleichswert. 
	 * 
	 * @throws NullPointerException Wenn das angegebene Feld <code>null</code> ist.
	 * @throws IllegalArgumentException Wenn ein Feld angegeben wird,
	 *            das keinen Wahrheitswert-Typ hat.
	 */
	public BooleanFilter(final FilterField field, final boolean value) {
		super(field, FilterFieldType.BOOLEAN_FIELD);
		
		mValue = value;
	}

	/**
	 * Liefert den Vergleichswert des Filters.
	 * 
	 * @return Der Vergleichswert.
	 */
	public boolean isValue() {
		return mValue;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false. With a superclass
		// hash h, true gives 31 * h + 1231.
		result = prime * result + (mValue ? 1231 : 1237);
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object object) {
		if (this == object) {
            return true;
        }
		if (!super.equals(object)) {
            return false;
        }
		// The cast relies on the superclass equals having already rejected objects of another
		// class.
		BooleanFilter other = (BooleanFilter) object;
		if (mValue != other.mValue) {
            return false;
        }
		return true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuffer result = new StringBuffer("filter '");
		result.append(getField());
		result.append(" is ");
		result.append(mValue);
		result.append("'");
		return result.toString();
	}

	@Override
	public String toFilterString() {
		
		// Produces e.g. "(<field name> is true)", with the value written as true or false and no
		// quoting.
		return "(" +
				this.getField().getFieldName() + 
				" is " + 
				mValue +
				")";
	}

	/**
	 * Vergleichswert des Filters.
	 */
	private boolean mValue;
}
