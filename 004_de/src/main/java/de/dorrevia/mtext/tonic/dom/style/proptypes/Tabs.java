/*
 * Keeps an ordered, possibly duplicate list of Tab entries parsed from a source attribute and
 * gives read-only iteration, positional sorting and constant resolution. Tab.Builder fills it
 * through the package-private add when a Tabs object is passed as its context, so a built tab
 * joins this list in build order. resolve returns either this instance or a fresh Tabs whose
 * constant-based positions were replaced.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.AbstractConstant;
import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.UnitValueConstantValue;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SourceTrackPrimitiveValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Used to mapped source code attribute value from primitive string onto list
 * of {@link Tab}s.
 *
 */
public class Tabs implements Iterable<Tab>, SourceTrackPrimitiveValue, Constants.SupportsConstants<Tabs> {

	private final List<Tab> mValues = new ArrayList<Tab>();

	public Tabs() {

	}

	public Tabs(Collection<Tab> values) {
		mValues.addAll(values);
	}

	public Tabs(Tab[] values) {
		for (Tab tab : values) {
			mValues.add(tab);
		}
	}

	/**
	 * Package-private so that only code in this package, such as Tab.Builder.initialize, can grow
	 * the list after construction.
	 */
	void add(Tab value) {
		mValues.add(value);
	}

	public Iterable<Tab> getTabs() {
		return this;
	}

	/**
	 * The wrapper's remove throws UnsupportedOperationException, so callers cannot shrink the list
	 * through iteration.
	 */
	@Override
	public Iterator iterator() {
		return new UnmodifiableIterator(mValues.iterator());
	}

	/**
	 * Orders ascending by position truncated to whole milipoints, so every tab needs a non-null
	 * position; e.g. 1 cm gives 28346 and 0.5 inch gives 36000, so the 1 cm tab comes first.
	 * Collections.sort is stable, so equal truncated values keep insertion order.
	 */
	public void sort() {
		Collections.sort(mValues, new Comparator<Tab>() {

			@Override
			public int compare(Tab o1, Tab o2) {
				return o1.getPosition().getMpt() - o2.getPosition().getMpt();
			}
		});
	}

	public int size() {
		return mValues.size();
	}

	public boolean isEmpty() {
		return mValues.isEmpty();
	}

	public Object[] toArray() {
		return mValues.toArray();
	}

	public <T> T[] toArray(T[] a) {
		return mValues.toArray(a);
	}

	public Tab get(int index) {
		return mValues.get(index);
	}

	// **************************************************
	// ** Logical Methods
	// **************************************************
	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (this == obj)
			return true;
		if (getClass() != obj.getClass())
			return false;
		final Tabs other = (Tabs) obj;
		// List equality is order-sensitive, so the same tabs in a different order are unequal
		// until both are sorted.
		if (!this.mValues.equals(other.mValues))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		return mValues.hashCode();
	}

	public String toString() {
		return mValues.toString();
	}

	private static class UnmodifiableIterator implements Iterator {

		private final Iterator mDelegate;

		public UnmodifiableIterator(Iterator delegate) {
			mDelegate = delegate;
		}

		@Override
		public boolean hasNext() {
			return mDelegate.hasNext();
		}

		@Override
		public Object next() {
			return mDelegate.next();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int hashCode() {
			return mDelegate.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this)
				return true;
			return mDelegate.equals(obj);
		}
	}

	// **********************************************
	// ** builder
	// **********************************************
	public static Builder builder() {
		return new Builder();
	}

	public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<Tabs> {

		@Override
		protected Tabs createInstance() {
			return new Tabs();
		}
	}

	/**
	 * @param constants Resolves {@link UnitValue} constants.  
	 */
	@Override
	public Tabs resolve(Map<String, AbstractConstant> constants) throws SerializationException {
		// Copy-on-write: result stays null until the first constant position, so a list without
		// constants costs no allocation.
		List<Tab> result = null;

		for (int i = 0; i < mValues.size(); i++) {
			Tab tab = mValues.get(i);

			if (tab.getPosition() instanceof UnitValueConstantValue) {
				if (result == null) {
					result = new ArrayList<Tab>();

					// Earlier tabs had no constant position, so they are copied unchanged to keep
					// their order.
					for (int j = 0; j < i; j++) {
						result.add(mValues.get(j));
					}
				}

				UnitValueConstantValue value = (UnitValueConstantValue) tab.getPosition();
				value.setSpecialConverter(new DualUnitValueConverter());
				UnitValue valueConstant = value.resolve(constants);

				// A new Tab replaces the old one, keeping its type and underline style and leaving
				// the original Tab untouched.
				tab = new Tab(valueConstant, tab.getTabType(), tab.getUnderlineStyle());
			}

			if (result != null) {
				result.add(tab);
			}
		}

		return result == null ? this : new Tabs(result);
	}
}
