/*
 * Keeps a UI element's guide area tree in step with lists of contribution items. update wraps the
 * old and new top-level lists in root items, has the generic element updater diff the two trees,
 * and applies the resulting patches to the given UI element. The item handler adapts the Item
 * interface to what the updater needs: keys, children, values, titles and descendant counts. It
 * reports no data node and no validation values. The element handler given at construction does
 * the UI-side work.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.validation.ValidationValue;

import java.util.AbstractList;
import java.util.List;

@SuppressWarnings("javadoc")
public class GuideAreaUpdater<E> {
    /**
     * Built once in the constructor with the guide area item handler, then reused for every
     * update.
     */
    private final UIElementUpdater<Item, Key, E> mUpdater;

    /**
     * Identifies an item across updates; two keys are equal exactly when both of their ints match.
     */
    public static class Key {
        private final int mHash;
        private final int mInstance;

        Key(int hash, int instance) {
            mHash = hash;
            mInstance = instance;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // e.g. hash 5 and instance 2 give 31 * (31 * 1 + 5) + 2 = 31 * 36 + 2 = 1118.
            result = prime * result + mHash;
            result = prime * result + mInstance;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Key other = (Key) obj;
            if (mHash != other.mHash)
                return false;
            if (mInstance != other.mInstance)
                return false;
            return true;
        }
    }

    /**
     * Instances of this class will be used to display a tree structure inside the guide area view.
     */
    public static interface Item {
        Key getKey();

        List<GuideAreaContributionItem> getChildren();

        String getValue();

        String getTitle();

        int getDescendantCount();
    }

    /**
     * A synthetic top node holding the top-level items; it never carries a value or a title.
     */
    private static class RootItem implements Item {
        private final List<GuideAreaContributionItem> mChildren;

        private RootItem(List<GuideAreaContributionItem> children) {
            mChildren = children;
        }

        @Override
        public boolean equals(Object obj) {
            // All root items are equal and share one fixed hash, so an old root and a new root
            // always compare equal whatever children they hold.
            return obj instanceof RootItem;
        }

        @Override
        public int hashCode() {
            return 31;
        }

        @Override
        public Key getKey() {
            // Each call builds a new key, but every root key (-1, -1) equals every other.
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

        @Override
        public int getDescendantCount() {
            int result = 0;
            for (GuideAreaContributionItem item : mChildren) {
                result += 1 + item.getDescendantCount();
            }
            return result;
        }
    }

    private static class GuideAreaItemHandler implements UIElementUpdater.ItemHandler<Item, Key> {
        @Override
        public Key getKey(Item item) {
            return item.getKey();
        }

        @Override
        public List<Item> getChildren(Item parent) {
            final List<GuideAreaContributionItem> children = parent.getChildren();
            // This is a read-only view over the child list with no copy, only widening the element
            // type to Item; changes to the backing list show through.
            return new AbstractList<Item>() {

                @Override
                public Item get(int index) {
                    return children.get(index);
                }

                @Override
                public int size() {
                    return children.size();
                }
            };
        }

        @Override
        public Object getItemValue(Item item) {
            return item.getValue();
        }

        @Override
        public DataNode getItemDataNode(Item item) {
            // Guide area items are not bound to data nodes, and getItemValidationValues likewise
            // returns null because they carry no validation values.
            return null;
        }

        @Override
        public int getDescendantCount(Item parent) {
            return parent.getDescendantCount();
        }

        @Override
        public String getItemTitle(Item item) {
            return item.getTitle();
        }

        @Override
        public ValidationValue[] getItemValidationValues(Item item) {
            return null;
        }
    }

    GuideAreaUpdater(UIElementUpdater.ElementHandler<Item, E> elementHandler) {
        mUpdater = new UIElementUpdater<Item, Key, E>(elementHandler, new GuideAreaItemHandler());
    }

    void update(E uiElement, List<GuideAreaContributionItem> oldContributions,
            List<GuideAreaContributionItem> newContributions) {
        // Only the children of the two roots differ, so the patches describe how the old top-level
        // list turns into the new one.
        UIElementUpdater<Item, Key, E>.Patches patches = mUpdater.diff(new RootItem(oldContributions),
                new RootItem(newContributions));
        mUpdater.patch(uiElement, patches);
    }
}
