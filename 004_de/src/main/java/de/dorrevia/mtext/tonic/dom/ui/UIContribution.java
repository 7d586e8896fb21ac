/*
 * Holds a part's UI contributions as two trees, a guide area and an input area, and derives
 * changed copies of them. Deleting, adding and editing each walk both trees with a visitor that
 * rebuilds each kept node bottom-up through create(items), then return a new UIContribution. The
 * receiver's own lists are only read during these walks. Matching in the walks is by identity. The
 * nested operation addresses one item of such a tree by a depth-first number, and its static
 * helper computes that number for a given item, so both must count in the same order.
 */
package de.dorrevia.mtext.tonic.dom.ui;

import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.Part;

import java.util.ArrayList;
import java.util.List;

public class UIContribution {
    private final DefaultItemList<GuideContribution> mGuideArea = new DefaultItemList<>();
    private final DefaultItemList<InputAreaContribution> mInputArea = new DefaultItemList<>();

    /**
     * A null list leaves that area empty.
     */
    public UIContribution(List<GuideContribution> guideArea, List<InputAreaContribution> inputArea) {
        if (guideArea != null) mGuideArea.addAll(guideArea);
        if (inputArea != null) mInputArea.addAll(inputArea);
    }

    /**
     * Same as the List constructor, taking ItemList arguments; null again means an empty area.
     */
    public UIContribution(ItemList<GuideContribution> guideArea, ItemList<InputAreaContribution> inputArea) {
        if (guideArea != null) mGuideArea.addAll(guideArea);
        if (inputArea != null) mInputArea.addAll(inputArea);
    }

    public ItemList<GuideContribution> getGuideArea() {
        return mGuideArea;
    }

    public ItemList<InputAreaContribution> getInputArea() {
        return mInputArea;
    }

    /**
     * Each contribution in toDelete, compared by identity, is dropped together with its whole
     * subtree, because shouldVisit returns false for it and its children are never walked. Every
     * other node is rebuilt with its surviving children, so an empty toDelete yields a rebuilt
     * copy with the same shape.
     */
    public UIContribution deleteContributions(List<Object> toDelete) {
        List<GuideContribution> guideContributions = new ArrayList<>();
        List<InputAreaContribution> inputContributions = new ArrayList<>();
        UIContributionVisitor visitor = new UIContributionsDeletion(toDelete);
        mGuideArea.forEach(item -> visitGuideContribution(item, guideContributions, visitor));
        mInputArea.forEach(item -> visitInputContribution(item, inputContributions, visitor));
        return new UIContribution(guideContributions, inputContributions);
    }

    /**
     * The new contribution becomes the last child of the node that is parent by identity, cast to
     * that node's kind. Passing this as parent adds it at top level, into the area matching its
     * type, and a contribution of neither type is then not added. If no node matches parent, the
     * result is only a rebuilt copy.
     */
    public UIContribution addContribution(Object parent, Object contribution) {
        List<GuideContribution> guideContributions = new ArrayList<>();
        List<InputAreaContribution> inputContributions = new ArrayList<>();
        UIContributionVisitor visitor = new UIContributionsAddition(parent, contribution);
        mGuideArea.forEach(item -> visitGuideContribution(item, guideContributions, visitor));
        mInputArea.forEach(item -> visitInputContribution(item, inputContributions, visitor));
        if (parent == this) {
            if (contribution instanceof GuideContribution) {
                guideContributions.add((GuideContribution) contribution);
            } else if (contribution instanceof InputAreaContribution) {
                inputContributions.add((InputAreaContribution) contribution);
            }
        }
        return new UIContribution(guideContributions, inputContributions);
    }

    /**
     * Replacement works in two stages. The visitor returns old itself rather than a rebuilt node,
     * so the visit one level up finds old by identity among its processed children and swaps in
     * edited. Old's processed children are added to edited through addItem, so edited takes over
     * old's subtree.
     */
    public UIContribution editContribution(Object old, Object edited) {
        List<GuideContribution> guideContributions = new ArrayList<>();
        List<InputAreaContribution> inputContributions = new ArrayList<>();
        UIContributionsEditing visitor = new UIContributionsEditing(old, edited);
        mGuideArea.forEach(item -> visitGuideContribution(item, guideContributions, visitor));
        mInputArea.forEach(item -> visitInputContribution(item, inputContributions, visitor));
        // Only a top-level old is still unreplaced here. It is looked up by identity and replaced
        // in place; if it is not found, edited is appended.
        if (!visitor.isReplaced()) {
            visitor.replace(old, old instanceof GuideContribution ? guideContributions : inputContributions);
        }
        return new UIContribution(guideContributions, inputContributions);
    }

    /**
     * Post-order: the children are processed into a fresh list before visit sees the node, so
     * visit decides the node's result from its already handled children. A skipped node's subtree
     * is never walked, and a null result leaves the node out of target.
     */
    private static void visitGuideContribution(GuideContribution contribution, List<GuideContribution> target, UIContributionVisitor visitor) {
        if (visitor.shouldVisit(contribution)) {
            List<GuideContribution> items = new ArrayList<>();
            contribution.getItems().forEach(item -> visitGuideContribution(item, items, visitor));
            GuideContribution result = visitor.visit(contribution, items);
            if (result != null) {
                target.add(result);
            }
        }
    }

    /**
     * Same walk as for guide contributions, except that only a Group is descended into; any other
     * input contribution is visited with an empty list.
     */
    private static void visitInputContribution(InputAreaContribution contribution, List<InputAreaContribution> target, UIContributionVisitor visitor) {
        if (visitor.shouldVisit(contribution)) {
            List<InputAreaContribution> items = new ArrayList<>();
            if (contribution instanceof Group) {
                ((Group)contribution).getItems().forEach(item -> visitInputContribution(item, items, visitor));
            }
            InputAreaContribution result = visitor.visit(contribution, items);
            if (result != null) {
                target.add(result);
            }
        }
    }

    /**
     * Property change aimed at one item inside a part's UI contribution, found by its depth-first
     * number rather than by tree position alone. An id of -1 means no item, and resolution then
     * yields null.
     */
    public static class SetUIContributionPropertyOperation<T, V> extends AbstractElement.SetPropertyOperation<T, V> {
        private int mUIContributionItemId;

        public SetUIContributionPropertyOperation(TreePosition position, int uiContributionItemId, V originalValue, V value, AbstractElement.PropertySetter<T, V> propertySetter) {
            super(position, originalValue, value, propertySetter);
            mUIContributionItemId = uiContributionItemId;
        }

        @Override
        protected T resolveObject(Element dom, TreePosition position) {
            // The position must resolve to a Part, or the cast fails.
            Part part = (Part) position.resolve(dom);
            return findUIContributionItem(part);
        }

        // Items are numbered depth-first, the guide area before the input area.
        private T findUIContributionItem(Part part) {
            if (part != null && part.getUIContribution() != null && mUIContributionItemId != -1) {
                UIContribution uiContribution = part.getUIContribution();
                // One Counter is shared by both searches, so numbering in the input area continues
                // where the guide area stopped: for guide [A with child B, C] and input [D], A is
                // 0, B is 1, C is 2 and D is 3.
                Counter c = new Counter();
                ItemList<GuideContribution> guide = uiContribution.getGuideArea();
                T result = findGuideContribution(guide, c);
                if (result == null) {
                    ItemList<InputAreaContribution> inputArea = uiContribution.getInputArea();
                    result = findInputAreaContribution(inputArea, c);
                }
                return result;
            } else {
                return null;
            }
        }

        @SuppressWarnings("unchecked")
        private T findGuideContribution(ItemList<GuideContribution> items, Counter c) {
            for (GuideContribution item : items) {
                if (c.mIndex == mUIContributionItemId) {
                    return (T) item;
                }
                // The index is checked before it is incremented, so a node takes its number before
                // its children do.
                c.mIndex++;
                T result = findGuideContribution(item.getItems(), c);
                if (result != null) return result;
            }
            return null;
        }

        @SuppressWarnings("unchecked")
        private T findInputAreaContribution(ItemList<InputAreaContribution> items, Counter c) {
            for (InputAreaContribution item : items) {
                if (c.mIndex == mUIContributionItemId) {
                    return (T) item;
                }
                c.mIndex++;
                if (item instanceof Group) {
                    T result = findInputAreaContribution(((Group)item).getItems(), c);
                    if (result != null) return result;
                }
            }
            return null;
        }

        /**
         * Inverse of findUIContributionItem: it counts in the same order and returns the item's
         * number. It gives -1 when part, its UI contribution or item is null, or when nothing
         * matches. Unlike the editing walks it compares with equals, so the first equal item wins.
         */
        public static int findUIContributionItemIndex(Part part, Object item) {
            if (part != null && part.getUIContribution() != null && item != null) {
                UIContribution uiContribution = part.getUIContribution();
                Counter c = new Counter();
                ItemList<GuideContribution> guide = uiContribution.getGuideArea();
                int result = findGuideContributionIndex(guide, c, item);
                if (result == -1) {
                    ItemList<InputAreaContribution> inputArea = uiContribution.getInputArea();
                    result = findInputAreaContributionIndex(inputArea, c, item);
                }
                return result;
            } else {
                return -1;
            }
        }

        private static int findInputAreaContributionIndex(ItemList<InputAreaContribution> items, Counter c, Object uiContribution) {
            for (InputAreaContribution item : items) {
                if (uiContribution.equals(item)) {
                    return c.mIndex;
                }
                c.mIndex++;
                if (item instanceof Group) {
                    int result = findInputAreaContributionIndex(((Group) item).getItems(), c, uiContribution);
                    if (result != -1) return result;
                }
            }
            return -1;
        }

        private static int findGuideContributionIndex(ItemList<GuideContribution> items, Counter c, Object uiContribution) {
            for (GuideContribution item : items) {
                if (uiContribution.equals(item)) {
                    return c.mIndex;
                }
                c.mIndex++;
                int result = findGuideContributionIndex(item.getItems(), c, uiContribution);
                if (result != -1) return result;
            }
            return -1;
        }

        /**
         * Mutable holder so every recursive call advances the same running number; a plain int
         * parameter would restart at each level and give wrong numbers.
         */
        private static class Counter {
            private int mIndex;
        }

    }

    /**
     * shouldVisit returning false skips a node together with its subtree. visit gets the node with
     * its processed children and returns the node to keep, or null to drop it.
     */
    private interface UIContributionVisitor {
        default boolean shouldVisit(GuideContribution contribution) { return true; }
        default boolean shouldVisit(InputAreaContribution contribution) { return true; }
        GuideContribution visit(GuideContribution contribution, List<GuideContribution> items);
        InputAreaContribution visit(InputAreaContribution contribution, List<InputAreaContribution> items);
    }

    private static class UIContributionsDeletion implements UIContributionVisitor {
        private final List<Object> mToDelete;

        public UIContributionsDeletion(List<Object> toDelete) {
            mToDelete = toDelete;
        }

        @Override
        public boolean shouldVisit(GuideContribution contribution) {
            return !shouldDelete(contribution);
        }

        @Override
        public boolean shouldVisit(InputAreaContribution contribution) {
            return !shouldDelete(contribution);
        }

        private boolean shouldDelete(Object object) {
            return contains(mToDelete, object);
        }

        /**
         * Identity test, not equals, so an equal but distinct contribution does not match. The raw
         * List lets the editing visitor use it on its typed child lists too.
         */
        static boolean contains(List items, Object object) {
            return items.stream().anyMatch(item -> item == object);
        }

        @Override
        public GuideContribution visit(GuideContribution contribution, List<GuideContribution> items) {
            // Deletion only filters, so each kept node is rebuilt from its surviving children.
            return contribution.create(items);
        }

        @Override
        public InputAreaContribution visit(InputAreaContribution contribution, List<InputAreaContribution> items) {
            return contribution.create(items);
        }
    }

    private static class UIContributionsAddition implements UIContributionVisitor {
        private final Object mParent;
        private final Object mContribution;

        public UIContributionsAddition(Object parent, Object contribution) {
            mParent = parent;
            mContribution = contribution;
        }

        @Override
        public GuideContribution visit(GuideContribution contribution, List<GuideContribution> items) {
            // Identity match; the new child goes after the existing children.
            if (contribution == mParent) {
                items.add((GuideContribution)mContribution);
            }
            return contribution.create(items);
        }

        @Override
        public InputAreaContribution visit(InputAreaContribution contribution, List<InputAreaContribution> items) {
            if (contribution == mParent) {
                items.add((InputAreaContribution)mContribution);
            }
            return contribution.create(items);
        }
    }

    private static class UIContributionsEditing implements UIContributionVisitor {
        private final Object mOld;
        private final Object mEdited;
        /**
         * Set by replace and never cleared; editContribution reads it to learn whether old was
         * found below the top level.
         */
        private boolean mReplaced = false;

        public UIContributionsEditing(Object old, Object edited) {
            mOld = old;
            mEdited = edited;
        }

        boolean isReplaced() {
            return mReplaced;
        }

        @Override
        public GuideContribution visit(GuideContribution contribution, List<GuideContribution> items) {
            // Runs on the already processed children, where old still appears as itself because
            // its own visit returned it unchanged.
            if (UIContributionsDeletion.contains(items, mOld)) {
                replace(mOld, items);
            }
            // Old is returned unrebuilt so the check above, one level up, can find it by identity.
            if (contribution == mOld) {
                items.forEach(((GuideContribution) mEdited)::addItem);
                return contribution;
            }
            return contribution.create(items);
        }

        @Override
        public InputAreaContribution visit(InputAreaContribution contribution, List<InputAreaContribution> items) {
            if (UIContributionsDeletion.contains(items, mOld)) {
                replace(mOld, items);
            }
            if (contribution == mOld) {
                // items is empty here unless old is a Group, since only Groups are descended into.
                if (contribution instanceof Group) {
                    items.forEach(((Group) mEdited)::addItem);
                }
                return contribution;
            }
            return contribution.create(items);
        }

        @SuppressWarnings("unchecked")
        void replace(Object contribution, List items) {
            int index = -1;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) == contribution) {
                    index = i;
                    break;
                }
            }
            if (index >= 0) {
                items.remove(index);
                items.add(index, mEdited);
            } else {
                items.add(mEdited);
            }
            mReplaced = true;
        }
    }

}
