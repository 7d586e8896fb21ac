/*
 * Turns two lists of input-area contributions into patches and applies them to a UI element, so
 * the element is changed in place instead of rebuilt. update wraps the old and new lists in root
 * items and hands them to an InputAreaElementUpdater, whose walk and diffChildren compare the two
 * trees node by node and queue patches by depth-first index. The item handler tells the diff about
 * each item (children, key, title, value, descendant count), and the element handler given at
 * construction is what the patches finally call. Before each diff all selector tab key handlers
 * are unregistered, and walk queues a fresh one for each item it visits in the new tree that needs
 * navigation.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.validation.ValidationValue;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;

import java.util.AbstractList;
import java.util.List;

/**
 * The constructor and update are package-private, so instances are created and driven from this
 * package; one instance reuses the same updater across all updates.
 */
public class InputAreaUpdater<E> {

    /**
     * Typed as the generic updater; update casts it back to InputAreaElementUpdater to reach the
     * handler unregistering.
     */
    private final UIElementUpdater<Item, Key, E> mUpdater;

    /**
     * Adapts Item objects to the generic item-handler contract; it holds no state, so a fresh
     * instance per updater is enough.
     */
    static class InputAreaItemHandler implements IInputAreaItemHandler {

        private InputAreaItemHandler() {
        }

        @Override
        public String getItemTitle(Item item) {
            return item.getTitle();
        }

        @Override
        public int getDescendantCount(Item item) {
            // Counts all items below the given one by recursing through getChildren: an item with
            // children X and Y, where X has one child, gives (1+1)+(0+1)=3.
            int result = 0;
            for (Item child : getChildren(item)) {
                result += getDescendantCount(child) + 1;
            }
            return result;
        }

        @Override
        public InputAreaUpdater.Key getKey(Item item) {
            return item.getKey();
        }

        @Override
        public Object getItemValue(Item item) {
            return item.getValue();
        }

        @Override
        public DataNode getItemDataNode(Item item) {
            // Only contribution items carry a data node; every other item kind yields null, and
            // the same holds for validation values below.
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

        @Override
        public List<Item> getChildren(Item item) {
            // Returns a read-only view rather than a copy: each get reads the item's current child
            // list, and a child that does not implement Item shows up as null at its position, so
            // indexes and size still match the backing list.
            List<AbstractInputAreaContributionInstance> children = item.getItemChildren();
            return new AbstractList<Item>() {
                @Override
                public Item get(int index) {
                    AbstractInputAreaContributionInstance result = children.get(index);
                    return result instanceof Item ? (Item) result : null;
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
         * Used by walk to decide whether a tab key handler patch is queued; items outside the
         * contribution-instance hierarchy never get one.
         */
        private boolean needNavigationHandler(Item item) {
            if (item instanceof AbstractInputAreaContributionInstance) {
                return AbstractUIContributionManager.needNavigationHandler((AbstractInputAreaContributionInstance) item);
            }
            return false;
        }
    }

    /**
     * Identifies an item by a hash together with a part-instance index; two keys are equal only
     * when both numbers match, so (7,0) and (7,1) differ.
     */
    public static class Key {
        private final int mHash;
        private final int mPartInstanceIndex;

        Key(int hash, int partInstanceIndex) {
            mHash = hash;
            mPartInstanceIndex = partInstanceIndex;
        }

        public int getHash() {
            return mHash;
        }

        /**
         * 31-based combination of both fields, consistent with equals: for (7,1) it gives
         * 31*(31*1+7)+1 = 1179.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + mHash;
            result = prime * result + mPartInstanceIndex;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof Key)) {
                return false;
            }
            Key other = (Key) obj;
            if (mHash != other.mHash) {
                return false;
            }
            if (mPartInstanceIndex != other.mPartInstanceIndex) {
                return false;
            }
            return true;
        }

    }

    /**
     * Adds the two accessors the diff needs for part-selector children to the generic item
     * handler.
     */
    public interface IInputAreaItemHandler extends UIElementUpdater.ItemHandler<Item, Key> {
        AbstractPartInstance getItemInstance(PartSelectorChildItem item);

        String getItemGroup(PartSelectorChildItem item);
    }

    /**
     * Element-side operations the patches call: setting a part instance or group on an element,
     * and registering or clearing selector tab key handlers.
     */
    public interface InputAreaElementHandler<I, E> extends UIElementUpdater.ElementHandler<I, E> {

        void setPartInstance(E element, AbstractPartInstance instance);

        void setGroup(E element, String group);

        void unregisterSelectorTabKeyEventHandlers();

        void addSelectorTabKeyEventHandler(E element, I item);
    }

    /**
     * A node of the compared tree; canBePatchedBy decides in diffChildren whether an old node is
     * updated in place or replaced.
     */
    public interface Item<T extends AbstractInputAreaContributionInstance> {

        Key getKey();

        List<T> getItemChildren();

        String getTitle();

        int getItemDescendantCount();

        Object getValue();

        boolean canBePatchedBy(InputAreaUpdater.Item item);
    }

    public interface InputAreaContributionItem extends Item<InputAreaContributionInstance> {
        ValidationValue[] getValidationValues();

        DataNode getDataNode();
    }

    public interface PartSelectorChildItem extends InputAreaUpdater.Item<AbstractInputAreaContributionInstance> {

        AbstractPartInstance getInstance();

        String getGroup();
    }

    /**
     * Extends the generic updater with part-selector comparison and tab key handler patches; as an
     * inner class, each instance belongs to its enclosing InputAreaUpdater.
     */
    public class InputAreaElementUpdater<C> extends UIElementUpdater<Item, Key, C> {
        InputAreaElementUpdater(InputAreaElementHandler<Item, C> elementHandler, InputAreaItemHandler itemHandler) {
            super(elementHandler, itemHandler);
        }

        /**
         * The casts in these two accessors hold because the constructor accepts only these handler
         * types.
         */
        private InputAreaItemHandler getItemHandler() {
            return (InputAreaItemHandler) mItemHandler;
        }

        private InputAreaElementHandler<Item, C> getElementHandler() {
            return (InputAreaElementHandler<Item, C>) mElementHandler;
        }

        @Override
        protected void walk(Item a, Item b, Patches patches, int index) {
            // The handler patch is queued before the identity check, so an unchanged item still
            // gets its handler back after update has cleared all of them.
            if (b != null) {
                if (getItemHandler().needNavigationHandler(b)) {
                    patches.appendPatch(index, new AddSelectorTabKeyEventHandlerPatch(b));
                }
            }
            if (a == b) {
                return;
            }
            // A missing new item removes the element at this index, and nothing below it is
            // compared.
            if (b == null) {
                patches.appendPatch(index, new RemovePatch());
            }
            else {
                // Values, part-selector fields and children are compared in this order, and their
                // patches are appended to the same index in that order.
                diffValues(a, b, patches, index);
                diffPartSelectorChildValues(a, b, patches, index);
                diffChildren(a, b, patches, index);
            }
        }

        private void diffPartSelectorChildValues(Item a, Item b, Patches patches, int index) {
            // Only applies when both sides are part-selector children; any other pair has no
            // instance or group to compare.
            if (a == null || b == null || !(a instanceof PartSelectorChildItem) || !(b instanceof PartSelectorChildItem)) {
                return;
            }
            AbstractPartInstance aInstance = getItemHandler().getItemInstance((PartSelectorChildItem) a);
            AbstractPartInstance bInstance = getItemHandler().getItemInstance((PartSelectorChildItem) b);
            // A patch carries the new instance only when it differs from the old one by equals.
            if (!bInstance.equals(aInstance)) {
                patches.appendPatch(index, new SetInstancePatch(bInstance));
            }
            String aGroup = getItemHandler().getItemGroup((PartSelectorChildItem) a);
            String bGroup = getItemHandler().getItemGroup((PartSelectorChildItem) b);
            // Null-aware group comparison: a patch to null is queued only if the old group was
            // set, and a non-null new group is sent whenever it differs, including when the old
            // one was null.
            if (bGroup == null) {
                if (aGroup != null) {
                    patches.appendPatch(index, new SetGroupPatch(null));
                }
            }
            else if (!bGroup.equals(aGroup)) {
                patches.appendPatch(index, new SetGroupPatch(bGroup));
            }
        }

        @Override
        protected void diffChildren(Item a, Item b, Patches patches, int index) {

            // Old children keep their own order and are compared against the new children as
            // rearranged by reorder; the reorder patch itself is queued last, after all child
            // patches.
            List<Item> aChildren = getItemHandler().getChildren(a);
            UIElementUpdater<Item, Key, C>.ReorderResult reorderResult = reorder(aChildren, mItemHandler.getChildren(b));
            List<Item> bChildren = reorderResult.getReorderedChildren();

            int aLen = aChildren.size();
            int bLen = bChildren.size();
            // Loops over the longer list, and past the end of either list the missing side is
            // null: 3 old and 5 new children give two appends.
            int len = (aLen > bLen) ? aLen : bLen;

            // patchIndex stays at the parent's index for structural patches, while index advances
            // through the depth-first numbering of the old tree.
            int patchIndex = index;
            for (int i = 0; i < len; i++) {
                Item aChild = (i < aLen) ? aChildren.get(i) : null;
                Item bChild = (i < bLen) ? bChildren.get(i) : null;
                // Each child takes the next index, and its descendant count is added afterwards so
                // the next sibling skips its subtree: with the parent at 0 and a first child
                // holding 2 descendants, the children get 1 and 4.
                index++;
                if (aChild == null) {
                    if (bChild != null) {
                        // Extra new children are appended to the parent rather than placed at an
                        // index of their own.
                        patches.appendPatch(patchIndex, new AppendPatch(bChild));
                    }
                }
                else {
                    // When a child cannot be patched by its counterpart, a remove and an append
                    // are queued at the parent's index and the loop goes on with the next child.
                    if (!aChild.canBePatchedBy(bChild)) {
                        patches.appendPatch(patchIndex, new RemovePatch());
                        patches.appendPatch(patchIndex, new AppendPatch(bChild));
                        // The replaced old subtree's indexes are still skipped, since numbering
                        // follows the old tree.
                        index += mItemHandler.getDescendantCount(aChild);
                        continue;
                    }
                    walk(aChild, bChild, patches, index);
                    index += mItemHandler.getDescendantCount(aChild);
                }
            }

            if (reorderResult.getPatch() != null) {
                patches.appendPatch(patchIndex, reorderResult.getPatch());
            }
        }

        /**
         * Each patch class holds a value captured at diff time and applies it later through the
         * element handler; being inner classes lets them reach getElementHandler.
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

        /**
         * Clears every selector tab key handler through the element handler; update calls it
         * before each diff.
         */
        private void unregisterSelectorTabKeyEventHandlers() {
            getElementHandler().unregisterSelectorTabKeyEventHandlers();
        }

    }

    /**
     * Top node wrapping a whole contribution list, so the diff has a single root on each side.
     */
    private static class RootItem implements Item {

        private final List<AbstractInputAreaContributionInstance> mInputAreaContributions;

        private RootItem(List<AbstractInputAreaContributionInstance> inputAreaContributions) {
            mInputAreaContributions = inputAreaContributions;
        }

        @Override
        public boolean equals(Object obj) {
            // Any two root items are equal and share one constant hash code, whatever lists they
            // wrap.
            return obj instanceof RootItem;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = prime;
            return result;
        }

        @Override
        public Key getKey() {
            return new Key(0, 0);
        }

        @Override
        public List<AbstractInputAreaContributionInstance> getItemChildren() {
            return mInputAreaContributions;
        }

        @Override
        public int getItemDescendantCount() {
            // Counts each contribution plus its own descendants: two contributions with 3 and 0
            // descendants give 4+1=5.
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
        public boolean canBePatchedBy(InputAreaUpdater.Item item) {
            // A root never accepts another item as its replacement.
            return false;
        }

    }

    /**
     * The item handler is created here, so callers supply only the element side.
     */
    InputAreaUpdater(InputAreaElementHandler<Item, E> elementHandler) {
        mUpdater = new InputAreaElementUpdater<E>(elementHandler, new InputAreaItemHandler());
    }

    /**
     * Unregisters all selector tab key handlers first because walk queues one again for each
     * visited item that needs it; then diffs old against new roots and applies the patches to
     * uiElement.
     */
    void update(E uiElement, List<AbstractInputAreaContributionInstance> oldContributions, List<AbstractInputAreaContributionInstance> newContributions) {
        ((InputAreaElementUpdater) mUpdater).unregisterSelectorTabKeyEventHandlers();
        UIElementUpdater<Item, Key, E>.Patches patches = mUpdater.diff(new RootItem(oldContributions), new RootItem(newContributions));
        mUpdater.patch(uiElement, patches);
    }
}
