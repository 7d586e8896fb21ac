package de.dorrevia.mtext.api;

/**
 * Filter fuer Dokument ID Felder.
 */
public class DocumentIdentSimpleFilter
extends DocumentIdentFilter {

	/**
	 * Erzeugt einen neuen Filter fuer das Feld
	 * <code>FilterField.DOCUMENT_IDENT_FIELD</code>, mit dem angegebenen Wert.
	 * 
	 * @param value
	 *            Der Wert der Dokument ID, der durch den Filter verglichen
	 *            werden soll.
	 */
	public DocumentIdentSimpleFilter(final long value) {
		super();
		
		mValue = value;
	}


	/**
	 * Liefert den Vergleichswert des Filters.
	 * 
	 * @return Der Vergleichswert.
	 */
	public long getValue() {
		return mValue;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// This folds the high 32 bits into the low ones like Long.hashCode. For example, 20 stays
		// 20 and 2^32 becomes 1.
		result = prime * result + (int) (mValue ^ (mValue >>> 32));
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
		final DocumentIdentSimpleFilter other = (DocumentIdentSimpleFilter) object;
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
		final StringBuilder result = new StringBuilder();
		result.append("document ident filter ID = ");
		result.append(mValue);

		return result.toString();
	}

	@Override
	public String toFilterString() {
		//(ID = 20)
		final StringBuilder result = new StringBuilder();

		// A value of 20 gives "(<field name> = 20)".
		result
				.append("(")
				.append(this.getField().getFieldName())
				.append(" = ")
				.append(String.valueOf(mValue))
				.append(')');

		return result.toString();
	}

	/**
	 * Vergleichswert des Filters.
	 */
	private long mValue;


	/**
	 * Ueberschreibt den in dieser Klasse gehaltenen Wert innerhalb des Filters.
	 *
	 * @param value Der neue Wert fuer den Filter.
	 */
	public void setValue(final long value) {
		// hashCode and equals depend on this value, so changing it while the filter sits in a
		// hash-based collection leaves it unfindable there.
		this.mValue = value;
	}
}
