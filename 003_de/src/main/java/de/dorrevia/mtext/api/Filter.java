package de.dorrevia.mtext.api;

/**
 * Basisklasse aller Filter fuer die einfachere Darstellung von Dokumenten
 * in Dokumentenlisten durch Filterung und Sortierung.
 * <p>
 *
 * @see FilterField
 * @see FilterFieldType
 * @see FilterComparison
 * @see CombinedFilter
 * @see AndFilter
 * @see OrFilter
 * @see SimpleFilter
 * @see StringFilter
 * @see DateFilter
 * @see NumericFilter
 * @see KeywordFilter
 */
public abstract class Filter implements Cloneable {

	/**
	 * This is the shared starting value for all filter hash codes, which subclasses extend with
	 * their own fields.
	 */
	protected static final int HASH_PRIME = 31;

	/**
	 * Prueft, ob der Filter leer ist.
	 *
	 * @return
	 *            <code>true</code> wenn der Filter leer ist;
	 *            <code>false</code> andernfalls.
	 */
	public abstract boolean isEmpty();


	@Override
	public Object clone() {
		try {
			// Filter implements Cloneable, so Object.clone does not throw here. The catch exists
			// only for the checked exception. The copy is shallow, so subclasses copy their
			// mutable fields themselves.
			Filter result = (Filter) super.clone();
			return result;
		} catch (CloneNotSupportedException except) {
			throw new UnsupportedOperationException(except);
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object object) {
		if (this == object) {
            return true;
        }
		if (object == null) {
            return false;
        }
		// This compares the exact class rather than using instanceof. Subclass equals methods can
		// therefore cast after super.equals returns true, and filters of different classes are
		// never equal.
		if (getClass() != object.getClass()) {
            return false;
        }

		return true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return HASH_PRIME;
	}

	/**
	 * Prueft zwei Objekte auf Gleichheit. Dabei wird beruecksichtigt, dass
	 * beide Objekte <code>null</code> sein koennen.
	 *
	 * @param objectA
	 *            Das erste Objekt oder <code>null</code>.
	 * @param objectB
	 *            Das zweite Objekt oder <code>null</code>.
	 *
	 * @return
	 *            <code>true</code>, wenn beide Objekte <code>null</code> sind oder
	 *            beide nicht <code>null</code> sind und die <code>equals</code>-Methode
	 *            des ersten Objektes mit dem zweiten Objekt als Parameter <code>true</code>
	 *            liefert;<br>
	 *            <code>false</code> in allen anderen Faellen.
	 *
	 */
	protected boolean isEqual(final Object objectA, final Object objectB) {
		// Two nulls are equal, and null against non-null is unequal. Otherwise the first object's
		// equals decides.
		if (objectA == null) {
			if (objectB == null) {
                return true;
            }
		} else {
			return objectA.equals(objectB);
		}

		return false;
	}

	/**
	 * Liefert den Filter als String fuer die Anfrage nach Dokumenten mittels <i>findDocument()</i>.
	 * {@link Filter#valueOf(String) }
	 *
	 * @return Filter als String.
	 */
	public abstract String toFilterString();

	/**
	 * Erzeugt aus einem String-Filter ein Filter Objekt.
	 *
	 * @param filterExpression Der zu parsende Filterausdruck.
	 *
	 * @return Der aus dem String-Filter erzeugte Filter.
	 *
	 * @throws FilterParseException Wenn der <code>filterExpression</code> nicht geparst werden konnte.
	 */
	public static Filter valueOf(final String filterExpression)
			throws FilterParseException {

		FilterScanner scanner = new FilterScanner(filterExpression);
		FilterGrammar grammar = new FilterGrammar (scanner);
		// getResult is read only after start has parsed the expression.
		grammar.start();
		Filter result = grammar.getResult();

		return result;
	}
}
