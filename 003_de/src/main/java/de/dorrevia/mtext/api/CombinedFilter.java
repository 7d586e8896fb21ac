package de.dorrevia.mtext.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Basisklasse fuer kombinierte Filter. Ein kombinierter Filter verbindet beliebig viele andere
 * Filter mittels boolescher Operatoren. Das ist abhaengig von der abgeleiteten Klasse.
 * Implementiert werden:
 * <li><code>OrFilter</code> und
 * <li><code>AndFilter</code>.
 *
 * @see OrFilter
 * @see AndFilter
 */
public abstract class CombinedFilter extends ComplexFilter {

	/**
	 * Erzeugt einen neuen kombinierten Filter, der mit den 
	 * uebergebenen Filtern gefuellt wird.
	 * 
	 * @param conditions
	 *            Die einzelnen Filter, die in den kombinierten Filter
	 *            aufgenommen werden; bei <code>null</code> bleibt der
	 *            Filter leer.
	 */
	public CombinedFilter(final Filter[] conditions) {
		super();
		
		// A null array leaves the filter without subfilters. Elements are taken over unchecked and
		// in array order.
		if (conditions != null) {
			for (int i = 0; i < conditions.length; i++) {
								mConditions.add(conditions[i]);
			}
		}
	}

	
	/**
	 * Liefert die Anzahl der Teilfilter des kombinierten Filters.
	 * 
	 * @return Die Anzahl der Teilfilter.
	 */
	public int size() {
		return mConditions.size();
	}
	
	/**
	 * Liefert den Teilfilter des angegebenen Indexes.
	 * 
	 * @param index
	 *            Der Index, fuer den der Teilfilter geliefert werden soll.
	 *            
	 * @return Der Teilfilter des angegebenen Indexes.
	 * 
	 * @throws IndexOutOfBoundsException
	 *             Wenn der angegebene Index nicht innerhalb des gueltigen
	 *             Bereichs liegt.
	 */
	public Filter get(final int index) {
		return mConditions.get(index);
	}

	/**
	 * Haengt einen neuen Teilfilter an den kombinierten Filter an.
	 * 
	 * @param value
	 *            Der anzuhaengende Teilfilter; darf nicht <code>null</code>
	 *            sein.
	 */
	public void add(final Filter value) {
		mConditions.add(value);
	}

	/**
	 * Loescht den Teilfilter des angegebenen Indexes aus dem kombinierten
	 * Filter.
	 * 
	 * @param index
	 *            Der Index des zu loeschenden Teilfilters.
	 * 
	 * @throws IndexOutOfBoundsException
	 *             Wenn der angegebene Index nicht innerhalb des gueltigen
	 *             Bereichs liegt.
	 */
	public void remove(final int index) {
		mConditions.remove(index);
	}

	/**
	 * Iteriert ueber alle Teilfilter des <code>CombinedFilters</code>.
	 *
	 * @return Iterator ueber die Teilfilter in der Reihenfolge ihrer Indizes.
	 */
	public Iterator<Filter> subfilters() {
		// The iterator runs over the live list, so removing through it removes from the filter.
		return mConditions.iterator();
	}

	@Override
	public Object clone() {
		CombinedFilter result = (CombinedFilter) super.clone();
		// super.clone copies only the list reference. A new list lets the clone add or remove
		// subfilters without touching the original, while the subfilter objects themselves stay
		// shared.
		result.mConditions = new ArrayList<Filter>(mConditions);
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + (mConditions == null ? 0 : mConditions.hashCode());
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
		final CombinedFilter other = (CombinedFilter) object;
		// List equality depends on order, so the same subfilters in another order are not equal.
		return isEqual(mConditions, other.mConditions);
	}

	
	@Override
	public boolean isEmpty() {
		// A filter with no subfilters counts as empty, and so does one whose subfilters are all
		// empty. One non-empty subfilter makes the whole filter non-empty.
		for (int index = 0; index < size(); index++) {
			if (! get(index).isEmpty()) {
                return false;
            }
		}
		return true;
	}

	/**
	 * The operator is inserted only between subfilters. For subfilters a and b with " and ", the
	 * result is "combined filter (a) and (b)".
	 */
	public String toString(final String operator) {
		StringBuffer result = new StringBuffer("combined filter ");
		Iterator subfilters = subfilters();
		while (subfilters.hasNext()) {
			result.append("(");
			result.append(subfilters.next().toString());
			result.append(")");
			if (subfilters.hasNext()) {
                result.append(operator);
            }
		}
		return result.toString();
	}

	/**
	 * Liste der Teilfilter des <code>CombinedFilters</code>.
	 */
	private List<Filter> mConditions = new ArrayList<Filter>();

}
