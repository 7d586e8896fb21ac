/*
 * Computes the differences between two versions of an item tree and replays them onto a parallel
 * tree of UI elements. diff walks the old and new items together and numbers the old tree's nodes
 * in depth-first pre-order, with the root as 0. It files each Patch under the number of the node
 * it acts on. Child lists are matched by key through reorder, which also yields a
 * ReorderChildrenPatch when sibling order changes. patch later maps those numbers to live elements
 * by walking the old item tree beside the element tree, then applies each patch list in ascending
 * index order.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.validation.ValidationValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UIElementUpdater<I, K, E>
{
	protected final ElementHandler<I, E> mElementHandler;
	protected final ItemHandler<I, K>    mItemHandler;

	/**
	 * A single change applied to the element found at the pre-order index it is filed under.
	 */
	protected abstract class Patch
	{
		abstract void apply(E element);
	}

	/**
	 * Emitted by walk when an old child has no counterpart in the new tree; it drops the element
	 * together with its subtree.
	 */
	protected class RemovePatch extends Patch
	{
		protected RemovePatch()
		{
		}

		void apply(E element)
		{
			mElementHandler.removeElementIncludingChildren(element);
		}

		public String toString()
		{
			return "Remove";
		}
	}

	/**
	 * Filed under the parent's index, so apply receives the parent element and builds a child for
	 * mItem there.
	 */
	protected class AppendPatch extends Patch
	{
		private final I mItem;

		AppendPatch(I item)
		{
			mItem = item;
		}

		void apply(E element)
		{
			mElementHandler.createElementForItem(element, mItem);
		}

		public String toString()
		{
			return "Append[" + mItem.toString() + "]";
		}
	}

	/**
	 * The recorded index is the position in the child list as it stands after all earlier removes,
	 * not in the original list.
	 */
	private class Remove
	{
		private final K mKey;
		private final int mFromIndex;

		Remove(K key, int fromIndex)
		{
			mKey = key;
			mFromIndex = fromIndex;
		}

		K getKey()
		{
			return mKey;
		}

		int getFromIndex()
		{
			return mFromIndex;
		}

		public String toString()
		{
			return "R[" + mKey + "," + mFromIndex + "]";
		}
	}

	/**
	 * The target position is an index in the new child order.
	 */
	private class Insert
	{
		private final K mKey;
		private final int mToIndex;

		Insert(K key, int toIndex)
		{
			mKey = key;
			mToIndex = toIndex;
		}

		K getKey()
		{
			return mKey;
		}

		int getToIndex()
		{
			return mToIndex;
		}

		public String toString()
		{
			return "I[" + mKey.toString() + "," + mToIndex + "]";
		}
	}

	private class ReorderChildrenPatch extends Patch
	{
		private ReorderChildrenPatch()
		{
			mRemoves = new ArrayList<Remove>();
			mInserts = new ArrayList<Insert>();
		}

		private final List<Remove> mRemoves;
		private final List<Insert> mInserts;

		List<Remove> getRemoves()
		{
			return mRemoves;
		}

		List<Insert> getInserts()
		{
			return mInserts;
		}

		/**
		 * Runs in two phases: detach, then reinsert. Each remove index refers to the list already
		 * shortened by earlier removes, so the removal is mirrored on the local copy of children
		 * to keep later indices aligned. Detached elements are kept by key so that the inserts can
		 * put the same element objects back. A remove index past the end of the list is skipped.
		 */
		void apply(E element)
		{
			Map<K, E> removedElements = new HashMap<K, E>();
			List<E> insertedElements = new ArrayList<E>();
			List<E> children = new ArrayList<E>(mElementHandler.getChildren(element));
			// first remove all to be removed elements but only store them in a temp map
			for (Remove remove : mRemoves)
			{
				int removeI = remove.getFromIndex();
				if (removeI < children.size())
				{
					E removedElement = children.get(removeI);
					removedElements.put(remove.getKey(), removedElement);
					mElementHandler.removeElement(removedElement);
					children.remove(removeI);
				}
			}
			// insert elements from temp map
			for (Insert insert : mInserts)
			{
				E elementToInsert = removedElements.get(insert.getKey());
				// If the same element is inserted a second time, its target index is shifted by
				// one.
				boolean elementInserted = insertedElements.contains(elementToInsert);
				mElementHandler.insertElementAt(
					element,
					elementToInsert,
					insert.getToIndex() + (elementInserted ? 1 : 0));
				if (!elementInserted)
				{
					insertedElements.add(elementToInsert);
				}
			}
		}

		public String toString()
		{
			return "Reorder[" + mInserts.toString() + ", " + mRemoves.toString() + "]";
		}
	}

	private class SetValuePatch extends Patch
	{
		private final Object mValue;

		SetValuePatch(Object value)
		{
			mValue = value;
		}

		void apply(E element)
		{
			mElementHandler.setElementValue(element, mValue);
		}
	}

	private class SetTitlePatch extends Patch
	{
		private final String mValue;

		SetTitlePatch(String value)
		{
			mValue = value;
		}

		void apply(E element)
		{
			mElementHandler.setElementTitle(element, mValue);
		}
	}

	private class SetDataNodePatch extends Patch
	{
		private final DataNode mDataNode;

		SetDataNodePatch(DataNode dataNode)
		{
			mDataNode = dataNode;
		}

		void apply(E element)
		{
			mElementHandler.setElementDataNode(element, mDataNode);
		}
	}

	private class SetValidationValuesPatch extends Patch
	{
		private final ValidationValue[] mValidationValues;

		SetValidationValuesPatch(ValidationValue[] validationValues)
		{
			mValidationValues = validationValues;
		}

		void apply(E element)
		{
			mElementHandler.setElementValidationValues(element, mValidationValues);
		}
	}

	public class Patches
	{
		/**
		 * Maps a pre-order index to its patches, kept in the order they were appended.
		 */
		private final Map<Integer, List<Patch>> mPatches = new HashMap<Integer, List<Patch>>();
		/**
		 * The old root, kept so that patch can rebuild the same numbering over the element tree.
		 */
		private final I                         mItem;

		Patches(I item)
		{
			mItem = item;
		}

		void appendPatch(int index, Patch patch)
		{
			List<Patch> patchList = mPatches.get(index);
			if (patchList == null)
			{
				patchList = new ArrayList<Patch>();
				mPatches.put(index, patchList);
			}
			patchList.add(patch);
		}

		List<Patch> getPatches(int index)
		{
			return mPatches.get(index);
		}

		boolean isEmpty()
		{
			return mPatches.isEmpty();
		}

		I getItem()
		{
			return mItem;
		}

		/**
		 * Sorts a copy of the keys; patch applies lists in this order, and the binary search in
		 * indexInRange needs it ascending.
		 */
		List<Integer> getSortedIndices()
		{
			List<Integer> result = copy(mPatches.keySet());
			Collections.sort(result);
			return result;
		}

		Set<Integer> getIndices()
		{
			return mPatches.keySet();
		}

		public String toString()
		{
			return mPatches.toString();
		}
	}

	UIElementUpdater(ElementHandler elementHandler, ItemHandler itemHandler)
	{
		mElementHandler = elementHandler;
		mItemHandler = itemHandler;
	}

	public static <T> List<T> copy(Collection<T> source)
	{
		List<T> result = new ArrayList<T>(source.size());
		for (T item : source)
		{
			result.add(item);
		}
		return result;
	}

	/**
	 * The roots must be equal because no patch exists to replace the root element; only its values
	 * and descendants can change.
	 */
	public Patches diff(I a, I b)
	{
		Patches patches = new Patches(a);
		if (!a.equals(b))
		{
			throw new IllegalArgumentException(
				"Root elements must equal, replacing of the root element is not supported.");
		}
		walk(a, b, patches, 0);
		return patches;
	}

	/**
	 * Two references to the same instance are treated as unchanged without comparing anything. A
	 * missing new item means the old node at this index is removed.
	 */
	protected void walk(I a, I b, Patches patches, int index)
	{
		if (a == b)
		{
			return;
		}
		if (b == null)
		{
			patches.appendPatch(index, new RemovePatch());
		}
		else
		{
			diffValues(a, b, patches, index);
			diffChildren(a, b, patches, index);
		}
	}

	/**
	 * Values and titles are compared with equals, and null in b clears the old value. The DataNode
	 * is compared by reference. Validation arrays are compared element by element: two empty
	 * arrays give no patch, while null against empty does give one.
	 */
	protected void diffValues(I a, I b, Patches patches, int index)
	{
		if (a == null || b == null)
		{
			// can't diff without a and b
			return;
		}

		Object aValue = mItemHandler.getItemValue(a);
		Object bValue = mItemHandler.getItemValue(b);
		if (bValue == null)
		{
			if (aValue == null)
			{
				// no value in both, no diff
			}
			else
			{
				patches.appendPatch(index, new SetValuePatch(null));
			}
		}
		else if (!bValue.equals(aValue))
		{
			patches.appendPatch(index, new SetValuePatch(bValue));
		}
		String aTitle = mItemHandler.getItemTitle(a);
		String bTitle = mItemHandler.getItemTitle(b);
		if (bTitle == null)
		{
			if (aTitle == null)
			{
				// no title in both, no diff
			}
			else
			{
				patches.appendPatch(index, new SetTitlePatch(null));
			}
		}
		else if (!bTitle.equals(aTitle))
		{
			patches.appendPatch(index, new SetTitlePatch(bTitle));
		}
		DataNode aNode = mItemHandler.getItemDataNode(a);
		DataNode bNode = mItemHandler.getItemDataNode(b);
		if (aNode != bNode)
		{
			patches.appendPatch(index, new SetDataNodePatch(bNode));
		}
		ValidationValue[] aValidationValues = mItemHandler.getItemValidationValues(a);
		ValidationValue[] bValidationValues = mItemHandler.getItemValidationValues(b);
		if (bValidationValues == null)
		{
			if (aValidationValues == null)
			{
				// no validation values in both, no diff
			}
			else
			{
				patches.appendPatch(index, new SetValidationValuesPatch(null));
			}
		}
		else
		{
			if (aValidationValues == null)
			{
				patches.appendPatch(index, new SetValidationValuesPatch(bValidationValues));
			}
			else
			{
				if (bValidationValues.length != aValidationValues.length)
				{
					patches.appendPatch(index, new SetValidationValuesPatch(bValidationValues));
				}
				else
				{
					if (aValidationValues.length != 0)
					{
						if (!Arrays.equals(aValidationValues, bValidationValues))
						{
							patches.appendPatch(index, new SetValidationValuesPatch(bValidationValues));
						}
					}
				}
			}
		}
	}

	/**
	 * index is a running pre-order counter over the old tree. For example, if the parent is 3 and
	 * its first child has 2 descendants, that child is 4 and the next sibling is 7.
	 */
	protected void diffChildren(I a, I b, Patches patches, int index)
	{
		List<I> aChildren = mItemHandler.getChildren(a);
		ReorderResult reorderResult = reorder(aChildren, mItemHandler.getChildren(b));
		List<I> bChildren = reorderResult.getReorderedChildren();
		int aLen = aChildren.size();
		int bLen = bChildren.size();
		int len = aLen > bLen ? aLen : bLen;
		// Keeps the parent's own number, because index is advanced past each child below.
		int patchIndex = index;

		for (int i = 0; i < len; i++)
		{
			I aChild = i < aLen ? aChildren.get(i) : null;
			I bChild = i < bLen ? bChildren.get(i) : null;
			index++;
			if (aChild == null)
			{
				if (bChild != null)
				{
					// A new child has no old element to act on, so its creation is filed under the
					// parent.
					patches.appendPatch(patchIndex, new AppendPatch(bChild));
				}
				else
				{
					// nothing to do
				}
			}
			else
			{
				// bChild is null for a deleted slot, so walk files a RemovePatch at the child's
				// own index. The skip uses aChild's descendant count because the numbering follows
				// the old tree.
				walk(aChild, bChild, patches, index);
				index += mItemHandler.getDescendantCount(aChild);
			}
		}
		// The reorder patch is added after the AppendPatches for this parent, so it runs once the
		// new child elements exist.
		if (reorderResult.getPatch() != null)
		{
			patches.appendPatch(patchIndex, reorderResult.getPatch());
		}
	}

	protected class ReorderResult
	{
		private final List<I> mReorderedChildren;
		private final ReorderChildrenPatch mPatch;

		ReorderResult(List<I> reorderedChildren, ReorderChildrenPatch patch)
		{
			mReorderedChildren = reorderedChildren;
			mPatch = patch;
		}

		List<I> getReorderedChildren()
		{
			return mReorderedChildren;
		}

		ReorderChildrenPatch getPatch()
		{
			return mPatch;
		}
	}

	/**
	 * Builds newChildren aligned with aChildren. Slot i holds the new child with a[i]'s key, or
	 * null when that child was deleted, and new-only children follow at the end. This lets
	 * diffChildren pair old and new children by position. The method then simulates turning
	 * newChildren into b's order. For example, with a [x,y] and b [y,x]: k=0 wants y but sees x,
	 * whose position in b is 1 = k+1, so it adds Insert(y,0). At k=1, x matches. The leftover y
	 * becomes R(y,1). Applying this gives [Y,X].
	 */
	protected ReorderResult reorder(List<I> aChildren, List<I> bChildren)
	{
		Map<K, Integer> aKeys = keyMap(aChildren);
		Map<K, Integer> bKeys = keyMap(bChildren);

		List<I> newChildren = new ArrayList<I>();
		int deletedItems = 0;
		for (int i = 0; i < aChildren.size(); i++)
		{
			I aItem = aChildren.get(i);
			K aItemKey = mItemHandler.getKey(aItem);
			if (bKeys.containsKey(aItemKey))
			{
				int itemIndex = bKeys.get(aItemKey);
				newChildren.add(bChildren.get(itemIndex));
			}
			else
			{
				// item was deleted and needs not to be reordered
				deletedItems++;
				newChildren.add(null);
			}
		}

		// add non existing entries, need the reorder patch then
		for (int i = 0; i < bChildren.size(); i++)
		{
			I bItem = bChildren.get(i);
			K bItemKey = mItemHandler.getKey(bItem);
			if (!aKeys.containsKey(bItemKey))
			{
				newChildren.add(bItem);
			}
		}

		List<I> simulate = copy(newChildren);
		int simulateIndex = 0;

		ReorderChildrenPatch patch = new ReorderChildrenPatch();
		for (int k = 0; k < bChildren.size(); k++)
		{
			I wantedItem = bChildren.get(k);
			I simulateItem = simulateIndex < simulate.size() ? simulate.get(simulateIndex) : null;
			// ignore gaps
			while (simulateItem == null && simulateIndex < simulate.size())
			{
				patch.getRemoves().add(remove(simulate, simulateIndex, null));
				simulateItem = simulateIndex < simulate.size() ? simulate.get(simulateIndex) : null;
			}
			K wantedItemKey = mItemHandler.getKey(wantedItem);
			if (simulateItem != null && mItemHandler.getKey(simulateItem).equals(wantedItemKey))
			{
				//All good, go on.
				simulateIndex++;
			}
			else if (simulateItem != null)
			{
				// find items that should get removed to match the order
				K simulateItemKey = mItemHandler.getKey(simulateItem);
				// If the item under the cursor belongs at k+1, only the wanted item is out of
				// place, so it is inserted and the cursor stays. Otherwise the current item is
				// moved out first.
				if (bKeys.get(simulateItemKey) != k + 1)
				{
					patch.getRemoves().add(remove(simulate, simulateIndex, simulateItemKey));
					simulateItem = simulateIndex < simulate.size() ? simulate.get(simulateIndex) : null;
					// check again for non null simulate item after removal
					if (simulateItem != null && mItemHandler.getKey(simulateItem).equals(wantedItemKey))
					{
						simulateIndex++;
					}
					else
					{
						patch.getInserts().add(new Insert(wantedItemKey, k));
					}
				}
				else
				{
					patch.getInserts().add(new Insert(wantedItemKey, k));
				}
			}
			else
			{
				patch.getInserts().add(new Insert(wantedItemKey, k));
			}
		}
		// Items left after matching are removed; these removals detach the elements that the
		// recorded inserts put back.
		while (simulateIndex < simulate.size())
		{
			I simulateItem = simulate.get(simulateIndex);
			patch.getRemoves().add(
				remove(simulate, simulateIndex, simulateItem == null ? null : mItemHandler.getKey(simulateItem)));
		}

		// When the only removes are the deleted slots and there are no inserts, the RemovePatches
		// from walk already cover the change.
		if (patch.getRemoves().size() == deletedItems && patch.getInserts().isEmpty())
		{
			// only deleted items, no reorder inserts
			return new ReorderResult(newChildren, null);
		}
		return new ReorderResult(newChildren, patch);
	}

	/**
	 * Mutates simulate, so the recorded index matches the shortened list that
	 * ReorderChildrenPatch.apply replays.
	 */
	private Remove remove(List<I> simulate, int simulateIndex, K key)
	{
		simulate.remove(simulateIndex);
		return new Remove(key, simulateIndex);
	}

	/**
	 * If sibling keys repeat, the later index overwrites the earlier one.
	 */
	private Map<K, Integer> keyMap(List<I> children)
	{
		Map<K, Integer> result = new HashMap<K, Integer>();
		for (int i = 0; i < children.size(); i++)
		{
			I child = children.get(i);
			result.put(mItemHandler.getKey(child), i);
		}
		return result;
	}

	/**
	 * All indices are resolved to elements before any patch runs, so positions are looked up in
	 * the unmodified element tree.
	 */
	public void patch(E element, Patches patches)
	{
		if (patches.isEmpty())
		{
			return;
		}
		Map<Integer, E> elementIndex = elementIndex(element, patches);
		for (Integer index : patches.getSortedIndices())
		{
			applyPatches(element, elementIndex.get(index), patches.getPatches(index));
		}

	}

	/**
	 * Indices that resolved to no element are skipped.
	 */
	private void applyPatches(E rootElement, E element, List<Patch> patches)
	{
		if (element == null)
		{
			return;
		}
		for (Patch patch : patches)
		{
			patch.apply(element);
		}
	}

	private Map<Integer, E> elementIndex(E element, Patches patches)
	{
		List<Integer> indices = patches.getSortedIndices();
		Map<Integer, E> result = new HashMap<Integer, E>();
		recurseElementIndex(element, patches.getItem(), indices, result, 0);
		return result;
	}

	/**
	 * Walks the old item tree beside the element tree and assumes item child i corresponds to
	 * element child i. A child's subtree covers the range index to index plus descendant count;
	 * the walk descends only if some patched index falls in that range.
	 */
	private void recurseElementIndex(E element, I item, List<Integer> indices, Map<Integer, E> result, int index)
	{
		if (element == null)
		{
			return;
		}
		if (indexInRange(indices, index, index))
		{
			result.put(index, element);
		}
		List<I> itemChildren = mItemHandler.getChildren(item);
		List<E> elementChildren = mElementHandler.getChildren(element);
		if (elementChildren.size() > 0)
		{
			for (int i = 0; i < itemChildren.size(); i++)
			{
				index++;
				I childItem = itemChildren.get(i);
				int nextIndex = index + mItemHandler.getDescendantCount(childItem);
				if (indexInRange(indices, index, nextIndex))
				{
					recurseElementIndex(elementChildren.get(i), childItem, indices, result, index);
				}
				// Jumps to the last descendant so that the next increment lands on the following
				// sibling.
				index = nextIndex;
			}
		}
	}

	/**
	 * Binary search over the sorted indices for any value in the range left to right, inclusive.
	 * For example, with [0,4,9] and the range 5..8: the middle value 4 is below 5, so the search
	 * narrows to [9]; 9 is above 8, so it returns false.
	 */
	private boolean indexInRange(List<Integer> indices, int left, int right)
	{
		if (indices.size() == 0)
		{
			return false;
		}
		int minIndex = 0;
		int maxIndex = indices.size() - 1;

		while (minIndex <= maxIndex)
		{
			int currentIndex = (maxIndex + minIndex) / 2;
			int currentItem = indices.get(currentIndex);

			if (minIndex == maxIndex)
			{
				if (currentItem < left || currentItem > right)
				{
					return false;
				}
				return true;
			}

			if (currentItem < left)
			{
				minIndex = currentIndex + 1;
			}
			else if (currentItem <= right)
			{
				return true;
			}
			else
			{
				maxIndex = currentIndex - 1;
			}
		}
		return false;
	}

	/**
	 * getDescendantCount must count every node below the item at all depths, or the numbering in
	 * diffChildren and recurseElementIndex will disagree. Keys should be unique among siblings,
	 * because keyMap keeps one index per key.
	 */
	public interface ItemHandler<I, K>
	{
		K getKey(I item);

		List<I> getChildren(I item);

		Object getItemValue(I item);

		String getItemTitle(I item);

		ValidationValue[] getItemValidationValues(I item);

		DataNode getItemDataNode(I item);

		int getDescendantCount(I item);
	}

	/**
	 * insertElementAt receives the parent element and a child position. ReorderChildrenPatch
	 * detaches with removeElement and later reinserts the same element, while RemovePatch uses
	 * removeElementIncludingChildren.
	 */
	public interface ElementHandler<I, E>
	{
		void removeElement(E element);

		void removeElementIncludingChildren(E element);

		void createElementForItem(E element, I item);

		void insertElementAt(E rootElement, E element, int index);

		List<E> getChildren(E element);

		void setElementValue(E element, Object value);

		void setElementDataNode(E element, DataNode node);

		void setElementTitle(E element, String title);

		void setElementValidationValues(E element, ValidationValue[] validationValues);
	}
}
