package de.dorrevia.mtext.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Filter fuer Dokument ID Felder mit einer Liste von zu vergleichenden Werten.
 */
public class DocumentIdentMultiFilter
extends DocumentIdentFilter {

	/**
	 * Erzeugt einen neuen Filter mit leerer Wertliste.
	 */
	public DocumentIdentMultiFilter() {
		super();
	}

	/**
	 * Erzeugt einen neuen Filter fuer das Feld
	 * <code>FilterField.DOCUMENT_IDENT_FIELD</code>, mit den
	 * uebergebenen Werten.
	 * 
	 * @param values
	 *            Folge der zu vergleichenden Dokument IDs; darf nicht
	 *            <code>null</code> sein.
	 */
	public DocumentIdentMultiFilter(final long[] values) {
		super();
		
		// Each long is boxed into the list. Duplicates and order are kept.
		for (long value : values) {
			mValues.add(value);
		}
	}

	/**
	 * Erzeugt einen neuen Filter fuer das Feld
	 * <code>FilterField.DOCUMENT_IDENT_FIELD</code>, mit den mit
	 * dem Iterator gelieferten Element-Werten.
	 * 
	 * @param values
	 *            Iterator-Funktion, die die Folge der zu vergleichenden
	 *            Dokument IDs liefert; darf nicht <code>null</code> sein.
	 */
	public DocumentIdentMultiFilter(final Iterator<Long> values) {
		super();
		
		while (values.hasNext()) {
			Long value = values.next();
			// Null elements are skipped rather than stored, so getValue can unbox every entry.
			if (value != null) {
                mValues.add(value);
            }
		}
	}

	/**
	 * Erzeugt einen neuen Filter fuer das Feld
	 * <code>FilterField.DOCUMENT_IDENT_FIELD</code>, mit den
	 * uebergebenen Werten.
	 * 
	 * @param values
	 *            Liste der zu vergleichenden Dokument IDs; darf nicht <code>null</code> sein.
	 */
	public DocumentIdentMultiFilter(final List<Long> values) {
		// The list's null elements are skipped the same way. The list is read once and not kept.
		this(values.iterator());
	}

	/**
	 * Liefert die Anzahl der Werte der Wertliste und damit die Anzahl der Elemente
	 * der <code>IN-Liste</code>.
	 * 
	 * @return Die Anzahl der Werte der Wertliste.
	 */
	public int valuesCount() {
		return mValues.size();
	}

	/**
	 * Liefert den Wert des Indexes in der Wertliste des Filters.
	 * 
	 * @param index
	 *            Der Index, dessen Dokument ID-Werts geliefert werden soll.
	 * 
	 * @return Die Dokument ID-Wert des Indexes.
	 */
	public long getValue(final int index) {
		// Unboxing never meets null, because every constructor and addValue store only non-null
		// values.
		return mValues.get(index).longValue();
	}

	/**
	 * Anhaengen eines Wertes in die Wertliste des Filters.
	 * 
	 * @param value
	 *            Der anzuhaengende Wert fuer das Feld
	 *            <code>FilterField.DOCUMENT_IDENT_FIELD</code>.
	 */
	public void addValue(final long value) {
		mValues.add(value);
	}

	/**
	 * Loescht den Wert des Indexes aus der Wertliste des Filters.
	 * 
	 * @param index
	 *            Der Index, der entfernt werden soll.
	 */
	public void removeValue(final int index) {
		// With an int argument this is ArrayList.remove(int), so it removes by position, not by
		// document ID.
		mValues.remove(index);
	}

	/**
	 * Iteriert ueber alle Elemente der Liste der Dokument IDs.
	 * 
	 * @return Der Iterator ueber alle zu vergleichenden Dokument IDs.
	 */
	public Iterator<Long> getValues() {
		// The iterator runs over the live list, so removing through it changes the filter.
		return mValues.iterator();
	}

	/**
	 * Liefert die Werte der Filterelemente innerhalb der <code>IN-Liste</code> als 
	 * Array von <code>long</code>.
	 * 
	 * @return Das Array der Elementwerte.
	 */
	public long[] getValuesArray() {
		long[] result = new long[mValues.size()];

		for (int index = 0; index < result.length; index++) {
			result[index] = getValue(index);
		}
		
		return result;
	}
	
	@Override
	public Object clone() {
		DocumentIdentMultiFilter result = (DocumentIdentMultiFilter) super.clone();
		// Copying the list keeps value changes on the clone from reaching the original.
		result.mValues = new ArrayList<Long>(mValues);
		return result;
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// List hash and equality depend on order and count duplicates, so the values 1, 2 and the
		// values 2, 1 give different filters.
		result = prime * result + (mValues == null ? 0 : mValues.hashCode());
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
		DocumentIdentMultiFilter other = (DocumentIdentMultiFilter) object;
		return isEqual(mValues, other.mValues);
	}

	@Override
	public String toString() {
		final StringBuilder result = new StringBuilder();
		result.append("document ident filter ID in ");
		for (Iterator<Long> values = getValues(); values.hasNext(); ) {
			result.append(String.valueOf(values.next()));
			if (values.hasNext()) {
                result.append(", ");
            }
		}
		return result.toString();
	}

	@Override
	public String toFilterString() {
		// (ID in (id1, id2, ..))
		final StringBuilder result = new StringBuilder("(");
		result
				.append(this.getField().getFieldName())
				.append(" ")
				.append("in")
				.append(" (");

		// Values 5 and 7 give "(<field name> in (5, 7))". With no values the result is "(<field
		// name> in ())".
		for (Iterator<Long> values = getValues(); values.hasNext(); ) {
			result.append(String.valueOf(values.next()));
			if (values.hasNext()) {
                result.append(", ");
            }
		}
		
		result.append("))");
		
		return result.toString();
	}

	/**
	 * Liste der Werte, die fuer den Vergleich verwendet werden.
	 */
	private ArrayList<Long> mValues = new ArrayList<Long>();
}
