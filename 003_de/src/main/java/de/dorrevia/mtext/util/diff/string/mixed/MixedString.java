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
 * A sequence whose items expand into elements: a String item gives one char per position, an
 * IDivisible gives as many as its length, and any other item (null included) gives one element.
 * Substrings share the item list and index array with their parent and differ only in begin and
 * end.
 */
public class MixedString<E> implements IDiffString<E> {

	/** list of items */
	private final List<E> mItems;

	/** array of item indices; maps item indices to expanded indices. mItemIndices[mItems.size()] contains expanded string length */
	private final int[] mItemIndices;

	/** inclusive begin index of the substring */
	private final int mBeginIndex;

	/** exclusive end index of the substring */
	private final int mEndIndex;

	/**
	 * Condenser for {@link MixedString}
	 * @param <E> type of string's elements
	 */
	public static class ObjectCondenser<E> implements IDiffStringCondenser<E, MixedString<E>, CondensedObjectString<E>> {
		/** the comparator used for differential processing */
		private final IDiffComparator<E> mComparator;

		/**
		 * Create instance without comparator
		 */
		public ObjectCondenser() {
			this(null);
		}

		public ObjectCondenser(IDiffComparator<E> comparator) {
			mComparator = comparator;
		}

		@Override
		public CondensedObjectString<E> getCondensedString(MixedString<E> expandedString) {
			// Expanded bounds become item indices. A bound inside an item maps to that item, so
			// expanding back rounds it down to the item's start.
			int condensedBeginIndex = expandedString.findItemIndex(expandedString.mBeginIndex);
			int condensedEndIndex = expandedString.findItemIndex(expandedString.mEndIndex);
			return new CondensedObjectString<E>(expandedString.mItems, expandedString.mItemIndices, condensedBeginIndex, condensedEndIndex);
		}

		@Override
		public int expandIndex(CondensedObjectString<E> condensedString, int condensedIndex) {
			// Maps an item index to its expanded start through the array shared with the
			// MixedString. The index mItems.size() gives the total length.
			return condensedString.mExpandedIndices[condensedIndex];
		}

		@Override
		public int condenseIndex(CondensedObjectString<E> condensedString, int expandedIndex) {
			int[] expandedIndices = condensedString.mExpandedIndices;
			// Same search as findItemIndex, over the same array, so an expanded index maps to the
			// item that contains it.
			int itemIndex = Arrays.binarySearch(expandedIndices, expandedIndex); // begin index is 0
			if (itemIndex < 0) {
				itemIndex = -2 - itemIndex; // see Arrays#binarySearch() documentation
			}
			while (itemIndex + 1 < expandedIndices.length && expandedIndices[itemIndex + 1] <= expandedIndex) {
				// go to the right
				itemIndex++;
			}
			return itemIndex;
		}

		@Override
		public MixedString<E> getExpandedString(CondensedObjectString<E> condensedString) {
			int expandedBeginIndex = expandIndex(condensedString, condensedString.getBeginIndex());
			int expandedEndIndex = expandIndex(condensedString, condensedString.getEndIndex());
			return new MixedString<E>(condensedString.getItems(), condensedString.mExpandedIndices, expandedBeginIndex, expandedEndIndex);
		}

		@Override
		public IDiffComparator<E> getComparator() {
			return mComparator;
		}
	}

	/**
	 * Condenser for {@link MixedString} with {@link IDiffStringCondenser} implementation that does not use
	 * condensing at all. It does not need any configuration.
	 * @param <E> type of string's elements
	 */
	public static class IdentityCondenser<E> implements IDiffStringCondenser<E, MixedString<E>, MixedString<E>> {

		@Override
		public MixedString<E> getCondensedString(MixedString<E> expandedString) {
			return expandedString;
		}

		@Override
		public int expandIndex(MixedString<E> condensedString, int condensedIndex) {
			return condensedIndex;
		}

		@Override
		public int condenseIndex(MixedString<E> condensedString, int expandedIndex) {
			return expandedIndex;
		}

		@Override
		public MixedString<E> getExpandedString(MixedString<E> condensedString) {
			return condensedString;
		}

		@Override
		public IDiffComparator<E> getComparator() {
			// This condenser has no comparator.
			return null;
		}
	}

	/**
	 * A condensed object string is actually just a substring of a complete mixed string.
	 * To support the "condensedIndex / expandedIndex" mapping, it uses the same array {@link MixedString#mItemIndices}
	 * that is also used by MixedString.
	 *
	 * @param <E> type of the strings elements 
	 */
	public static class CondensedObjectString<E> extends ObjectString<E> {
		private final int[] mExpandedIndices;

		/**
		 * Private constructor without any sanity checks
		 */
		private CondensedObjectString(List<E> items, int[] expandedIndices, int beginIndex, int endIndex) {
			super(items, beginIndex, endIndex);
			mExpandedIndices = expandedIndices;
		}
		
		/**
		 * Return the substring relative to this string
		 * @param beginIndex begin index
		 * @param endIndex end index
		 */
		@Override
		public CondensedObjectString<E> substring(int beginIndex, int endIndex) {
			// Arguments are relative to this string. The stored indices stay absolute because
			// mExpandedIndices is addressed by item index of the whole list.
			return new CondensedObjectString<E>(getItems(), mExpandedIndices, getBeginIndex() + beginIndex, getBeginIndex() + endIndex);
		}
	}

	/**
	 * Constructor
	 * @param items items of the string
	 */
	public MixedString(final List<E> items) {
		mItems = items;
		mItemIndices = computeItemIndices(mItems);
		mBeginIndex = 0; // inclusive
		// The end is the total expanded length. An empty item list gives the array {0}, so the
		// string is empty.
		mEndIndex = mItemIndices[items.size()]; // exclusive
	}

	/**
	 * Compute mItemIndices
	 * @return item indices array
	 * @param items items
	 */
	private int[] computeItemIndices(final List<E> items) {
		final int itemsLength = items.size();
		// Example: items ["ab", x, "cde"] give {0, 2, 3, 6}. An empty String item adds 0, so
		// neighbouring entries can be equal.
		int[] result = new int[itemsLength + 1];
		int currentExpandedIndex = 0;
		for (int i = 0; i < itemsLength; i++) {
			final E currentItem = items.get(i);
			result[i] = currentExpandedIndex;
			if (currentItem instanceof String) {
				currentExpandedIndex += ((String)currentItem).length();
			}
			else if (currentItem instanceof IDivisible) {
				currentExpandedIndex += ((IDivisible)currentItem).length();
			}
			else {
				// Non-String, non-IDivisible items, null included, take exactly one position.
				currentExpandedIndex++;
			}
		}
		result[itemsLength] = currentExpandedIndex;
		return result;
	}

	/**
	 * Private constructor
	 * @param items items
	 * @param itemIndices item indices (from parent, as they are already computed)
	 * @param beginIndex absolute begin index
	 * @param endIndex absolute end index
	 */
	private MixedString(final List<E> items, int[] itemIndices, int beginIndex, int endIndex) {
		mItems = items;
		mItemIndices = itemIndices;
		mBeginIndex = beginIndex; // inclusive
		mEndIndex = endIndex; // exclusive
	}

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

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public int length() {
		return mEndIndex - mBeginIndex;
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public E elementAt(int i, E oldElement) {
		final int elementIndex = mBeginIndex + i;
		final int itemIndex = findItemIndex(elementIndex);
		final E item = mItems.get(itemIndex);

		if (item instanceof String) {
			MutableChar result;
			// Only an exact MutableChar is reused, and it is changed in place, so a caller must
			// not keep an element that it passes back in.
			if (oldElement != null && oldElement.getClass() == MutableChar.class && !isItem(oldElement)) {
				// reuse old element
				result = (MutableChar)oldElement;
			}
			else {
				// create new element
				result = new MutableChar();
			}
			final String itemAsString = (String)item;
			// Offset within the item: with {0, 2, 3, 6}, expanded index 4 is item 2, char 1.
			result.setValue(itemAsString.charAt(elementIndex - mItemIndices[itemIndex]));
			return (E)result;
		}
		else if (item instanceof IDivisible<?>) {
			// a divisible item delivers elements of the string's element type
			@SuppressWarnings("unchecked")
			final IDivisible<E> itemAsDivisible = (IDivisible<E>)item;
			// The divisible item gets the offset local to itself, not the expanded index.
			oldElement = itemAsDivisible.elementAt(elementIndex - mItemIndices[itemIndex], oldElement);
			return oldElement;
		}
		else {
			return item;
		}
	}

	/**
	 * {@inheritDoc}<br/>
	 * Note that here, {@link #substring(int, int)} acts relative to this MixedString. This means
	 * for a MixedString substring=something[15:20], substring.substring(2, 3) will access array entry
	 * 17.
	 */
	@Override
	public MixedString<E> substring(int beginIndex, int endIndex) {
		// New bounds are absolute. The item list and index array are shared, so the indices
		// describe the list as it was when this string's root was built.
		return new MixedString<E>(mItems, mItemIndices, mBeginIndex + beginIndex, mBeginIndex + endIndex);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		E currentElement = null;
		sb.append("[");
		final int len = length();
		if (len > 0) {
			currentElement = elementAt(0, currentElement);
			sb.append(currentElement);
		}
		for (int i = 1; i < len; i++) {
			sb.append(", ");
			currentElement = elementAt(i, currentElement);
			sb.append(currentElement);
		}
		sb.append("]");
		return sb.toString();
	}
	
	@Override
	public int getBeginIndex() {
		return mBeginIndex;
	}
	@Override
	public int getEndIndex() {
		return mEndIndex;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int hash = 1;
		final int length = length();
		E element = null;
		for (int i = 0; i < length; i++) {
			element = elementAt(i, element);
			// The hash runs over expanded elements in order, as equals does, so neither item
			// boundaries nor the begin index affect it.
			hash = hash * prime + Objects.hashCode(element);
		}
		return hash;
	}
	
	@Override
	public boolean equals(Object obj) {
		if ( !(obj instanceof MixedString<?>)) {
			return false;
		}
		@SuppressWarnings("unchecked")
		final MixedString<E> objAsMixedString = (MixedString<E>)obj;
		final int length = length();
		if (length != objAsMixedString.length()) {
			return false;
		}
		E elementA = null;
		E elementB = null;
		for (int i = 0; i < length; i++) {
			elementA = elementAt(i, elementA);
			elementB = objAsMixedString.elementAt(i, elementB);
			// Elements match if they are the same reference (both null included) or if
			// elementA.equals(elementB).
			if (elementA != elementB && (elementA == null || !elementA.equals(elementB))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Find item index for char number expandedIndex (taking expansion into account):<br/>
	 * {0, 1, 2, 3, 5, 15, 16, 17, 18}<br/>
	 * Search 3 => return 3<br/>
	 * Search 4 => return 3<br/>
	 * Search 15 => return 5<br/>
	 * @param expandedIndex expanded index
	 * @return item index of the fragment, which should be passed to 'elementAt()'
	 */
	private int findItemIndex(final int expandedIndex) {
		int itemIndex = Arrays.binarySearch(mItemIndices, expandedIndex); // begin index is 0
		if (itemIndex < 0) {
			// A miss returns -(insertion point) - 1, so -2 - result is the item starting just
			// below. Searching 4 in {0, 2, 3, 6} returns -4, which gives 2.
			itemIndex = -2 - itemIndex; // see Arrays#binarySearch() documentation
		}
		// Steps past zero-length items, whose starts repeat, so the result is the last item
		// starting at or before expandedIndex. The total length maps to mItems.size().
		while (itemIndex + 1 < mItemIndices.length && mItemIndices[itemIndex + 1] <= expandedIndex) {
			// go to the right
			itemIndex++;
		}
		return itemIndex;
	}
}
