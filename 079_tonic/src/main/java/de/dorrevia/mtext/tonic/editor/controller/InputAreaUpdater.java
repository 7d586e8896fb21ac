/*
 * Computes and applies the changes that turn an input area built from one list of contribution
 * instances into one built from another list. update wraps both lists in a RootItem, lets the
 * inner InputAreaElementUpdater diff the two item trees into patches, and then applies those
 * patches to the given UI element. InputAreaItemHandler reads titles, values, data nodes,
 * validation values and children from the items, while the caller's InputAreaElementHandler
 * carries out the changes on UI elements. Besides value and child changes, the diff also sets part
 * instance and group on part selector children and re-adds selector tab key handlers for items
 * that need navigation.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.validation.ValidationValue;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;

import java.util.AbstractList;
import java.util.List;

public class InputAreaUpdater<E> {
    /**
     * Created once in the constructor; update casts it back to InputAreaElementUpdater, so it has
     * to stay that subclass.
     */
    private final UIElementUpdater<Item, Key, E> mUpdater;

    /**
     * Identifies an item by a hash and a part instance index; two keys are equal only when both
     * numbers match, and hashCode mixes the same two numbers, so equal keys hash alike.
     */
    public static class Key {
        private final int mHash;
        private final int mPartInstanceIndex;

        Key(int hash, int partInstanceIndex) {
            this.mHash = hash;
            this.mPartInstanceIndex = partInstanceIndex;
        }

        public int getHash() {
            return this.mHash;
        }

        @Override
        public int hashCode() {
            // Example: Key(0, 0) gives 31 * (31 * 1 + 0) + 0 = 961, and Key(1, 2) gives 31 * (31 +
            // 1) + 2 = 994.
            final int prime = 31;
            int result = 1;
            result = prime * result + this.mHash;
            result = prime * result + this.mPartInstanceIndex;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (!(obj instanceof Key))
                return false;
            Key other = (Key) obj;
            if (this.mHash != other.mHash)
                return false;
            if (this.mPartInstanceIndex != other.mPartInstanceIndex)
                return false;
            return true;
        }

    }

    /**
     * An entry in the tree being diffed; in diffChildren, canBePatchedBy decides whether an old
     * child is updated in place from the new one or removed and replaced by it.
     */
    public interface Item<T extends AbstractInputAreaContributionInstance> {
        Key getKey();

        List<T> getItemChildren();

        String getTitle();

        int getItemDescendantCount();

        Object getValue();

        boolean canBePatchedBy(Item testee);
    }

    /**
     * Items that also supply a data node and validation values; InputAreaItemHandler returns these
     * only for items of this type and null for all others.
     */
    public interface InputAreaContributionItem extends Item<InputAreaContributionInstance> {
        ValidationValue[] getValidationValues();

        DataNode getDataNode();
    }

    /**
     * Children of a part selector; diffPartSelectorChildValues compares their part instance and
     * group.
     */
    public interface PartSelectorChildItem extends Item<AbstractInputAreaContributionInstance> {
        AbstractPartInstance getInstance();

        String getGroup();
    }

    /**
     * Synthetic top of the tree, so both contribution lists can be diffed as one tree; its
     * children are the given list itself, not a copy.
     */
    private static class RootItem implements Item {

        private final List<AbstractInputAreaContributionInstance> mInputAreaContributions;

        private RootItem(List<AbstractInputAreaContributionInstance> inputAreaContributions) {
            this.mInputAreaContributions = inputAreaContributions;
        }

        /**
         * All RootItems are equal, share hash 31 and return Key(0, 0), so the old and new roots
         * always match each other whatever lists they hold.
         */
        @Override
        public boolean equals(Object obj) {
            return obj instanceof RootItem;
        }

        @Override
        public int hashCode() {
            return 31;
        }

        @Override
        public Key getKey() {
            return new Key(0, 0);
        }

        @Override
        public List<AbstractInputAreaContributionInstance> getItemChildren() {
            return this.mInputAreaContributions;
        }

        /**
         * Counts each contribution plus everything below it; example: two children with 3 and 0
         * descendants give (1 + 3) + (1 + 0) = 5.
         */
        @Override
        public int getItemDescendantCount() {
            int result = 0;
            for (AbstractInputAreaContributionInstance instance : mInputAreaContributions) {
                result += 1 + instance.getItemDescendantCount();
            }
            return result;
        }

        @Override
        public String getTitle() {
            return null;
        }

        @Override
        public Object getValue() {
            return null;
        }

        @Override
        public boolean canBePatchedBy(Item testee) {
            return false;
        }

    }

    /**
     * Item handler that also exposes the part instance and group of part selector children.
     */
    public interface IInputAreaItemHandler extends UIElementUpdater.ItemHandler<Item, Key> {
        AbstractPartInstance getItemInstance(PartSelectorChildItem item);

        String getItemGroup(PartSelectorChildItem item);
    }

    /**
     * Most methods delegate straight to the item; the data node and validation lookups return null
     * for items that are not InputAreaContributionItems.
     */
    private static class InputAreaItemHandler implements IInputAreaItemHandler {

        @Override
        public String getItemTitle(Item item) {
            return item.getTitle();
        }

        /**
         * Recurses through the children view, adding one for each child plus that child's own
         * count; a leaf returns 0.
         */
        @Override
        public int getDescendantCount(Item parent) {
            int result = 0;
            for (Item child : getChildren(parent)) {
                result += getDescendantCount(child) + 1;
            }
            return result;
        }

        @Override
        public Key getKey(Item item) {
            return item.getKey();
        }

        @Override
        public Object getItemValue(Item item) {
            return item.getValue();
        }

        @Override
        public DataNode getItemDataNode(Item item) {
            if (item instanceof InputAreaContributionItem) {
                return ((InputAreaContributionItem) item).getDataNode();
            }
            return null;
        }

        @Override
        public ValidationValue[] getItemValidationValues(Item item) {
            if (item instanceof InputAreaContributionItem) {
                return ((InputAreaContributionItem) item).getValidationValues();
            }
            return null;
        }

        /**
         * Returns a live view, not a copy: size and get read the parent's list on every call, and
         * an entry that is not an Item comes back as null.
         */
        @Override
        public List<Item> getChildren(Item parent) {
            final List<AbstractInputAreaContributionInstance> children = parent.getItemChildren();
            return new AbstractList<Item>() {

                @Override
                public Item get(int index) {
                    AbstractInputAreaContributionInstance child = children.get(index);
                    if (child instanceof Item) {
                        return (Item) child;
                    }
                    return null;
                }

                @Override
                public int size() {
                    return children.size();
                }

            };
        }

        @Override
        public AbstractPartInstance getItemInstance(PartSelectorChildItem item) {
            return item.getInstance();
        }

        @Override
        public String getItemGroup(PartSelectorChildItem item) {
            return item.getGroup();
        }

        /**
         * Only contribution instances can need navigation, and AbstractUIContributionManager
         * decides for them; every other item, RootItem included, answers false.
         */
        private boolean needNavigationHandler(Item item) {
            if (item instanceof AbstractInputAreaContributionInstance) {
                return AbstractUIContributionManager.needNavigationHandler((AbstractInputAreaContributionInstance) item);
            }
            return false;
        }

    }

    /**
     * Element handler with the extra operations called by the part selector patches and the tab
     * key handler patches.
     */
    public interface InputAreaElementHandler<I, E> extends UIElementUpdater.ElementHandler<I, E> {

        void setPartInstance(E element, AbstractPartInstance instance);

        void setGroup(E element, String group);

        void unregisterSelectorTabKeyEventHandlers();

        void addSelectorTabKeyEventHandler(E element, I item);

    }

    InputAreaUpdater(InputAreaElementHandler<Item, E> elementHandler) {
        mUpdater = new InputAreaElementUpdater<E>(elementHandler, new InputAreaItemHandler());
    }

    /**
     * Drops every registered selector tab key handler before diffing, because walk adds a handler
     * patch for each new item it visits that needs navigation, even an unchanged one; applying the
     * patches then registers the current set afresh.
     */
    void update(E uiElement, List<AbstractInputAreaContributionInstance> oldContributions,
            List<AbstractInputAreaContributionInstance> newContributions) {
        ((InputAreaElementUpdater<E>) mUpdater).unregisterSelectorTabKeyEventHandlers();
        UIElementUpdater<Item, Key, E>.Patches patches = mUpdater.diff(new RootItem(oldContributions),
                new RootItem(newContributions));
        mUpdater.patch(uiElement, patches);
    }

    public class InputAreaElementUpdater<C> extends UIElementUpdater<Item, Key, C> {

        InputAreaElementUpdater(InputAreaElementHandler<Item, C> elementHandler, InputAreaItemHandler itemHandler) {
            super(elementHandler, itemHandler);
        }

        private InputAreaItemHandler getItemHandler() {
            return (InputAreaItemHandler) this.mItemHandler;
        }

        private InputAreaElementHandler<Item, C> getElementHandler() {
            return (InputAreaElementHandler<Item, C>) this.mElementHandler;
        }

        @Override
        protected void walk(Item aItem, Item bItem, UIElementUpdater<Item, Key, C>.Patches patches, int index) {
            // The handler patch is added before the identity check, so an item that is the same
            // object on both sides still gets its handler back after update cleared them all.
            if (bItem != null && getItemHandler().needNavigationHandler(bItem)) {
                patches.appendPatch(index, new AddSelectorTabKeyEventHandlerPatch(bItem));
            }
            if (aItem == bItem) {
                return;
            }
            // A missing new item means the old one is removed; otherwise values, part selector
            // fields and children are compared in that order, each adding its patches under this
            // index.
            if (bItem == null) {
                patches.appendPatch(index, new RemovePatch());
            } else {
                diffValues(aItem, bItem, patches, index);
                diffPartSelectorChildValues(aItem, bItem, patches, index);
                diffChildren(aItem, bItem, patches, index);
            }
        }

        private void diffPartSelectorChildValues(Item aItem, Item bItem, UIElementUpdater<Item, Key, C>.Patches patches,
                int index) {
            // Runs only when both items are part selector children; a mixed pair adds no patch
            // here.
            if (aItem != null && bItem != null && aItem instanceof PartSelectorChildItem
                    && bItem instanceof PartSelectorChildItem) {
                AbstractPartInstance aInstance = getItemHandler().getItemInstance((PartSelectorChildItem) aItem);
                AbstractPartInstance bInstance = getItemHandler().getItemInstance((PartSelectorChildItem) bItem);
                if (!bInstance.equals(aInstance)) {
                    patches.appendPatch(index, new SetInstancePatch(bInstance));
                }
                String aGroup = getItemHandler().getItemGroup((PartSelectorChildItem) aItem);
                String bGroup = getItemHandler().getItemGroup((PartSelectorChildItem) bItem);
                // Null-aware group comparison: a group that went away becomes SetGroupPatch(null),
                // a new or changed group is set, and two nulls or equal strings add nothing.
                if (bGroup == null) {
                    if (aGroup != null) {
                        patches.appendPatch(index, new SetGroupPatch(null));
                    }
                } else if (!bGroup.equals(aGroup)) {
                    patches.appendPatch(index, new SetGroupPatch(bGroup));
                }
            }
        }

        /**
         * Lines the new children up with the old ones through reorder, then pairs them by
         * position; patches that add, replace or reorder children go under the parent's index,
         * while each kept child is walked at its own depth-first index.
         */
        @Override
        protected void diffChildren(Item aItem, Item bItem, UIElementUpdater<Item, Key, C>.Patches patches, int index) {
            List<Item> aChildren = getItemHandler().getChildren(aItem);
            UIElementUpdater<Item, Key, C>.ReorderResult reorderResult = reorder(aChildren,
                    mItemHandler.getChildren(bItem));
            List<Item> bChildren = reorderResult.getReorderedChildren();

            int aLen = aChildren.size();
            int bLen = bChildren.size();
            // Loops over the longer list, so surplus old children meet a null new child and
            // surplus new children a null old one.
            int len = aLen > bLen ? aLen : bLen;
            // Keeps the parent's index, because index itself advances through the subtree below.
            int patchIndex = index;

            for (int i = 0; i < len; i++) {
                Item aChild = i < aLen ? aChildren.get(i) : null;
                Item bChild = i < bLen ? bChildren.get(i) : null;
                // Index counts the old tree depth-first: each child takes one slot and its old
                // descendants the following ones. Example: parent at 0 with children A (2
                // descendants) and B: A is walked at 1, index then becomes 3, and B is walked at
                // 4.
                index++;
                // A new child without an old one is appended under the parent; the loop does not
                // walk into it.
                if (aChild == null) {
                    if (bChild != null) {
                        patches.appendPatch(patchIndex, new AppendPatch(bChild));
                    }
                    continue;
                }
                // When the old child cannot be patched by the new one, a remove and an append are
                // recorded, and index skips the old child's descendants so later siblings keep
                // their positions.
                if (!aChild.canBePatchedBy(bChild)) {
                    patches.appendPatch(patchIndex, new RemovePatch());
                    patches.appendPatch(patchIndex, new AppendPatch(bChild));
                    index += mItemHandler.getDescendantCount(aChild);
                    // After a replacement the loop moves on, so later children are still compared
                    // in this pass.
                    continue;
                }
                walk(aChild, bChild, patches, index);
                index += mItemHandler.getDescendantCount(aChild);
            }

            // The reorder patch, if any, comes after all child patches of this parent.
            if (reorderResult.getPatch() != null) {
                patches.appendPatch(patchIndex, reorderResult.getPatch());
            }
        }

        /**
         * Sets the new part instance on the element through the element handler when the patches
         * are applied.
         */
        private class SetInstancePatch extends Patch {

            private final AbstractPartInstance mInstance;

            SetInstancePatch(AbstractPartInstance value) {
                mInstance = value;
            }

            @Override
            void apply(C element) {
                getElementHandler().setPartInstance(element, mInstance);
            }

        }

        /**
         * Sets the element's group, or clears it when the stored group is null.
         */
        private class SetGroupPatch extends Patch {

            private final String mGroup;

            SetGroupPatch(String group) {
                mGroup = group;
            }

            @Override
            void apply(C element) {
                getElementHandler().setGroup(element, mGroup);
            }

        }

        /**
         * Registers a selector tab key handler for the item on the element when the patches are
         * applied.
         */
        private class AddSelectorTabKeyEventHandlerPatch extends Patch {

            private final Item mItem;

            public AddSelectorTabKeyEventHandlerPatch(Item item) {
                mItem = item;
            }

            @Override
            void apply(C element) {
                getElementHandler().addSelectorTabKeyEventHandler(element, mItem);
            }

        }

        private void unregisterSelectorTabKeyEventHandlers() {
            getElementHandler().unregisterSelectorTabKeyEventHandlers();
        }

    }

}
