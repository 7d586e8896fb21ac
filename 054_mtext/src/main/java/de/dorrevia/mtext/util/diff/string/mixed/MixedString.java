package de.dorrevia.mtext.util.diff.string.mixed;

import de.dorrevia.mtext.util.diff.core.IDiffComparator;
import de.dorrevia.mtext.util.diff.core.IDiffString;
import de.dorrevia.mtext.util.diff.multilevel.IDiffStringCondenser;
import de.dorrevia.mtext.util.diff.string.MutableChar;
import de.dorrevia.mtext.util.diff.string.ObjectString;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * {@link de.dorrevia.mtext.util.diff.core.IDiffString} implementation that
 * can handle lists consisting of characters, strings and other objects.
 *
 * @param <E> The type of atomic elements to compare.
 *
 */
public class MixedString<E> implements IDiffString<E> {
	/** List containing characters, strings and objects. */
	private final List<E> mItems;

	/** Table containing the start indices of all items. */
	private final int[] mItemIndices;

	/** Start index related to global item table. */
	private final int mBeginIndex;

	/** End index related to global item table. */
	private final int mEndIndex;

	/**
	 * Constructor.
	 *
	 * @param items The items to compare.
	 */
	public MixedString(List<E> items) {
		mItems = items;
		// The table has items.size() + 1 entries and the last one is the total expanded length.
		// For items ["ab", X, "cde"] it is [0, 2, 3, 6], so the string has 6 elements.
		mItemIndices = computeItemIndices(mItems);
		mBeginIndex = 0;
		// A new string always spans the whole expanded list.
		mEndIndex = mItemIndices[items.size()];
	}

	/**
	 * Constructor.
	 *
	 * @param items The items to compare.
	 * @param itemIndices Indices fpr the start of every item.
	 * @param beginIndex The begin index.
	 * @param endIndex The end index.
	 */
	private MixedString(List<E> items,
						int[] itemIndices, int beginIndex, int endIndex) {
		mItems = items;
		mItemIndices = itemIndices;
		mBeginIndex = beginIndex;
		mEndIndex = endIndex;
	}

	/**
	 * Get the items.
	 *
	 * @return The list items.
	 */
	public List<E> getItems() {
		return mItems;
	}

	/**
	 * Tell whether the element is one of the items of the list (same reference)
	 * @param element element to look for
	 * @return true if the element is an item of the list
	 */
	private boolean isItem(final Object element) {
		for (E item : mItems) {
			if (item == element) {
				return true;
			}
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public int length() {
		return mEndIndex - mBeginIndex;
	}

	/** {@inheritDoc} */
	@Override
	public E elementAt(int i, E oldElement) {
		// Callers index relative to this view, but the item table is global, so the view offset is
		// added first.
		i += mBeginIndex;
		int itemIndex = findItemIndex(i);
		Object item = mItems.get(itemIndex);

		Object result = null;
		if (item instanceof String) {
			MutableChar resultChar;
			// Only an object of exactly MutableChar is reused. The same object is then overwritten
			// and returned, so callers must not keep an element across calls.
			if (oldElement != null && oldElement.getClass() == MutableChar.class && !isItem(oldElement)) {
				resultChar = (MutableChar)oldElement;
			} else {
				resultChar = new MutableChar();
			}

			String itemAsString = (String)item;
			// This is the offset inside the string item. With table [0, 2, 3, 6], global index 4
			// lies in item 2, at char 4 - 3 = 1.
			resultChar.setValue(itemAsString.charAt(i - mItemIndices[itemIndex]));
			result = (E)resultChar;
		} else if (item instanceof IDivisible) {
			IDivisible itemAsDivisible = (IDivisible)item;
			// A divisible item gets its local offset and the reuse object, and decides itself what
			// to return.
			result = (E)itemAsDivisible.elementAt(i - mItemIndices[itemIndex], (Object)oldElement);
		} else {
			// Any other object is a single element and is returned as is.
			result = (E)item;
		}

		return (E)result;
	}

	/** {@inheritDoc} */
	@Override
	public MixedString<E> substring(int beginIndex, int endIndex) {
		// Substrings share the items and the table. The arguments are relative to this view, so
		// both are shifted by mBeginIndex.
		return new MixedString<E>(mItems, mItemIndices,
								  mBeginIndex + beginIndex, mBeginIndex + endIndex);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		E currentElement = null;
		sb.append("[");
		int len = length();
		if (len > 0) {
			currentElement = elementAt(0, currentElement);
			sb.append(currentElement);
		}

		// The first element is handled apart so ", " goes only between elements.
		for (int i=1; i<len; i++) {
			sb.append(", ");
			currentElement = elementAt(i, currentElement);
			sb.append(currentElement);
		}
		sb.append("]");

		return sb.toString();
	}

	/** {@inheritDoc} */
	@Override
	public int getBeginIndex() {
		return mBeginIndex;
	}

	/** {@inheritDoc} */
	@Override
	public int getEndIndex() {
		return mEndIndex;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		final int prime = 31;
		int hash = 1;
		int length = length();
		E element = null;
		for (int i=0; i<length; i++) {
			element = elementAt(i, element);
			// The hash is built element by element, like equals, so equal strings get equal
			// hashes. Each element is hashed before the reuse object changes.
			hash = hash * prime + Objects.hashCode(element);
		}
		return hash;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MixedString<?>)) {
			return false;
		}
		MixedString<E> objAsMixedString = (MixedString<E>)obj;

		int length = length();
		if (length != objAsMixedString.length()) {
			return false;
		}

		E elementA = null;
		E elementB = null;
		for (int i=0; i< length; i++) {
			// Each side has its own reuse object, so reading from one string never overwrites the
			// element just read from the other.
			elementA = elementAt(i, elementA);
			elementB = objAsMixedString.elementAt(i, elementB);
			if (elementA != elementB &&
				!elementA.equals(elementB)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Compute the item indices.
	 *
	 * @param items The items to compute the indices for.
	 */
	private int[] computeItemIndices(List<E> items) {
		int itemsLength = items.size();
		int[] result = new int[itemsLength + 1];

		int currentExpandedIndex = 0;
		for (int i=0; i<itemsLength; i++) {
			Object currentItem = items.get(i);
			// Each item's start is recorded before the running length advances.
			result[i] = currentExpandedIndex;

			if (currentItem instanceof String) {
				// An empty string adds nothing, so its start equals the next item's start.
				// findItemIndex has to handle that duplicate.
				currentExpandedIndex += ((String)currentItem).length();
			} else if (currentItem instanceof IDivisible) {
				currentExpandedIndex += ((IDivisible)currentItem).length();
			} else {
				// Non-string, non-divisible items count as one element.
				currentExpandedIndex++;
			}
		}
		result[itemsLength] = currentExpandedIndex;

		return result;
	}

	/**
	 * Finds the distance string item at the given index and returns
	 * its number.
	 *
	 * @param index The index to search the object for.
	 * @return The number of the object containing the given index
	 *   or -1 if the object was not found (e.g. when the string is
	 *   empty).
	 */
	private int findItemIndex(int index) {
		// On a miss, binarySearch returns -(insertionPoint) - 1, and -2 minus that value gives the
		// item that starts before the index. With table [0, 2, 3, 6] and index 4, the search
		// returns -4, and -2 + 4 = 2.
		int foundIndex = Arrays.binarySearch(mItemIndices, index);
		if (foundIndex < 0) {
			foundIndex = -2 - foundIndex;
		}
		// Duplicate starts from zero-length items may give any of them. The loop moves on to the
		// last entry whose start is <= index, which is the item that really holds the index. An
		// index equal to the total length ends on the sentinel entry items.size().
		while (foundIndex + 1 < mItemIndices.length &&
			   mItemIndices[foundIndex + 1] <= index) {
			foundIndex++;
		}
		return foundIndex;
	}

	/**
	 * An {@link IDiffStringCondenser} implementation for
	 * {@link MixedString} objects.
	 *
	 * @param <E> The type of atomic elements to compare.
	 *
	 */
	public static class IdentityCondenser<E> implements
		IDiffStringCondenser<E, MixedString<E>, MixedString<E>> {

		/** Default constructor. */
		public IdentityCondenser() {
			super();
		}

		/** {@inheritDoc} */
		@Override
		public MixedString<E> getCondensedString(MixedString<E> expandedString) {
			return expandedString;
		}

		/** {@inheritDoc} */
		@Override
		public int expandIndex(MixedString<E> condensedString, int condensedIndex) {
			return condensedIndex;
		}

		/** {@inheritDoc} */
		@Override
		public int condenseIndex(MixedString<E> condensedString, int expandedIndex) {
			return expandedIndex;
		}

		/** {@inheritDoc} */
		@Override
		public MixedString<E> getExpandedString(MixedString<E> condensedString) {
			return condensedString;
		}

		/** {@inheritDoc} */
		@Override
		public IDiffComparator<E> getComparator() {
			return null;
		}
	}

	/**
	 * An {@link IDiffStringCondenser} implementation that handles
	 * {@link MixedString} objects containing only string-like objects
	 * (character, string, object).
	 *
	 * @param <E> The type of atomic elements to compare.
	 *
	 */
	public static class ObjectCondenser<E> implements
		IDiffStringCondenser<E, MixedString<E>, CondensedObjectString<E>> {
		/** Comparator for comparing objects. */
		private final IDiffComparator<E> mComparator;

		/** Default constructor. */
		public ObjectCondenser() {
			this(null);
		}

		/**
		 * Constructor.
		 * @param comparator Comparator for comparing character containers.
		 */
		public ObjectCondenser(IDiffComparator<E> comparator) {
			mComparator = comparator;
		}

		/** {@inheritDoc} */
		@Override
		public CondensedObjectString<E> getCondensedString(MixedString<E> expandedString) {
			// The expanded bounds are mapped to item numbers. An end at the total length maps to
			// items.size(), so the last item is included.
			int condensedBeginIndex = expandedString.findItemIndex(expandedString.mBeginIndex);
			int condensedEndIndex = expandedString.findItemIndex(expandedString.mEndIndex);

			return new CondensedObjectString<>(
				expandedString.mItems,
				expandedString.mItemIndices,
				condensedBeginIndex, condensedEndIndex);
		}

		/** {@inheritDoc} */
		@Override
		public int expandIndex(CondensedObjectString<E> condensedString, int condensedIndex) {
			// The start of an item in the expanded string. The sentinel entry maps items.size() to
			// the total length.
			return condensedString.mExpandedIndices[condensedIndex];
		}

		/** {@inheritDoc} */
		@Override
		public int condenseIndex(CondensedObjectString<E> condensedString, int expandedIndex) {
			int[] expandedIndices = condensedString.mExpandedIndices;
			// This is the same search as findItemIndex, run on the condensed string's table.
			int foundIndex = Arrays.binarySearch(expandedIndices, expandedIndex);
			if (foundIndex < 0) {
				foundIndex = -2 - foundIndex;
			}
			while (foundIndex + 1 < expandedIndices.length &&
				   expandedIndices[foundIndex + 1] <= expandedIndex) {
				foundIndex++;
			}
			return foundIndex;
		}

		/** {@inheritDoc} */
		@Override
		public MixedString<E> getExpandedString(CondensedObjectString<E> condensedString) {
			// The expanded view spans from the first element of the begin item to the start of the
			// end item.
			int expandedBeginIndex = expandIndex(condensedString, condensedString.getBeginIndex());
			int expandedEndIndex = expandIndex(condensedString, condensedString.getEndIndex());

			return new MixedString<>(
				condensedString.getItems(),
				condensedString.mExpandedIndices,
				expandedBeginIndex, expandedEndIndex);
		}

		/** {@inheritDoc} */
		@Override
		public IDiffComparator<E> getComparator() {
			return mComparator;
		}
	}

	/**
	 * A condensed variant of {@link MixedString}.
	 *
	 * @param <E> The type of atomic elements to compare.
	 *
	 */
	public static class CondensedObjectString<E> extends ObjectString<E> {
		/** Table containing the start indices of all items. */
		private final int[] mExpandedIndices;

		/**
		 * Constructor.
		 *
		 * @param items The list items.
		 * @param expandedIndices Expanded indices.
		 * @param beginIndex The begin index.
		 * @param endIndex The end index.
		 */
		private CondensedObjectString(List<E> items,
									  int[] expandedIndices,
									  int beginIndex, int endIndex) {
			super(items, beginIndex, endIndex);
			mExpandedIndices = expandedIndices;
		}

		/** {@inheritDoc} */
		@Override
		public CondensedObjectString<E> substring(int beginIndex, int endIndex) {
			// Offsets are relative to this view and shifted by its begin index. The expanded table
			// is shared.
			return new CondensedObjectString<E>(getItems(), mExpandedIndices,
										   getBeginIndex() + beginIndex, getBeginIndex() + endIndex);
		}
	}

}
