/*
 * Brings a UI element of type E up to date with a new list of guide-area contributions by diffing
 * it against the old list and applying the patches through a UIElementUpdater. Each list is
 * wrapped in a RootItem so the updater sees two single-rooted trees. GuideAreaItemHandler adapts
 * Item to the updater's ItemHandler, exposing key, children, value, title and descendant count,
 * with no data node and no validation values.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.validation.ValidationValue;

import java.util.AbstractList;
import java.util.List;

public class GuideAreaUpdater<E> {

	public static interface Item {
		public Key getKey();
		public List<GuideAreaContributionItem> getChildren();
	    public String getValue();
	    public String getTitle();
		int getDescendantCount();
	}
	
	/**
	 * Built once in the constructor and reused by every update call.
	 */
	private final UIElementUpdater<Item, Key, E> mUpdater;
	
	static class GuideAreaItemHandler implements UIElementUpdater.ItemHandler<Item, Key> {

		private GuideAreaItemHandler() {
		}

		@Override
		public Key getKey(final Item item) {
			return item.getKey();
		}

		@Override
		public List<Item> getChildren(final Item parent) {
			final List<GuideAreaContributionItem> children = parent.getChildren();
			// Java generics do not treat List<GuideAreaContributionItem> as List<Item>, so this
			// read-only wrapper adapts the list without copying it; later changes to the
			// underlying list show through.
			return new AbstractList<Item>() {
				@Override
				public Item get(final int index) {
					return children.get(index);
				}

				@Override
				public int size() {
					return children.size();
				}
			};
		}
		
		@Override
		public Object getItemValue(final Item item) {
			return item.getValue();
		}
		
		@Override
		public DataNode getItemDataNode(final Item item) {
			return null;
		}
		
	    @Override
		public int getDescendantCount(final Item parent) {
	    	return parent.getDescendantCount();
	    }

	    @Override
	    public String getItemTitle(final Item item) {
	        return item.getTitle();
	    }

	    @Override
	    public ValidationValue[] getItemValidationValues(final Item item) {
	        return null;
	    }
	}
	
	/**
	 * Keys compare by both ints, so Key(7, 0) and Key(7, 1) are different keys.
	 */
	public static class Key {
		private final int mHash;
		private final int mInstance;
		Key(final int hash, final int instance) {
			mHash = hash;
			mInstance = instance;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + mHash;
			result = prime * result + mInstance;
			return result;
		}
		@Override
		public boolean equals(final Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			final Key other = (Key) obj;
			if (mHash != other.mHash)
				return false;
			if (mInstance != other.mInstance)
				return false;
			return true;
		}
		
		
		
	}
	
	/**
	 * Every RootItem equals every other, shares hash 31 and returns Key(-1, -1). The old and new
	 * roots therefore always match, and the diff works on their children.
	 */
	private static class RootItem implements Item {
		private final List<GuideAreaContributionItem> mChildren;
		private RootItem(final List<GuideAreaContributionItem> children) {
			mChildren = children;
		}
		@Override
		public boolean equals(final Object obj) {
			return (obj instanceof RootItem);
		}
		@Override
		public int hashCode() {
			return 31;
		}
		
		@Override
		public Key getKey() {
			return new Key(-1, -1);
		}
		
		@Override
		public List<GuideAreaContributionItem> getChildren() {
			return mChildren;
		}
		
		@Override
		public String getValue() {
			return null;
		}
		
		@Override
        public String getTitle() {
            return null;
        }

		/**
		 * Counts the whole subtree: each child contributes 1 plus its own descendants. For
		 * example, two children with 3 and 0 descendants give (1 + 3) + (1 + 0) = 5.
		 */
		@Override
		public int getDescendantCount() {
            int result = 0;
            for (final GuideAreaContributionItem item : mChildren) {
                result += (1 + item.getDescendantCount());
            }
            return result;
		}
	}
	
	GuideAreaUpdater(final UIElementUpdater.ElementHandler<Item, E> elementHandler) {
		mUpdater = new UIElementUpdater<Item, Key, E>(elementHandler, new GuideAreaItemHandler());
	}

	/**
	 * The diff must run before the patch, since the patches describe how to turn the old tree into
	 * the new one on this element.
	 */
	void update(final E uiElement, final List<GuideAreaContributionItem> oldContributions, final List<GuideAreaContributionItem> newContributions) {
		final UIElementUpdater<Item, Key, E>.Patches patches = mUpdater.diff(new RootItem(oldContributions), new RootItem(newContributions));
		mUpdater.patch(uiElement, patches);
	}

}
