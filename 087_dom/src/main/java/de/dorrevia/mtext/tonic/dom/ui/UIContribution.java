package de.dorrevia.mtext.tonic.dom.ui;

import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.Part;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link UIContribution} is the user interface contributions of an
 * {@link Part}, that is the guide and the input area.
 * 
 */

public class UIContribution {

   /**
    * Both areas are created in the constructors and are never null; a null argument yields an
    * empty area.
    */
   private final DefaultItemList<GuideContribution> mGuideArea;

   private final DefaultItemList<InputAreaContribution> mInputArea;

   /**
    * Initializes the {@link UIContribution}.
    * 
    * @param guideArea
    *           the guide contributions (a {@link List} of
    *           {@link GuideContribution}s or <code>null</code>
    * @param inputArea
    *           the input area contributions (a {@link List} of
    *           {@link InputAreaContribution}s or <code>null</code>
    */

   public UIContribution(List<GuideContribution> guideArea, List<InputAreaContribution> inputArea) {
      // Fresh lists, so adding to or removing from the caller's list later does not change this
      // object.
      this.mGuideArea = new DefaultItemList<>();
      this.mInputArea = new DefaultItemList<>();

      if (guideArea != null) {
         mGuideArea.addAll(guideArea);
      }
      if (inputArea != null) {
         mInputArea.addAll(inputArea);
      }
   }

   /**
    * Initializes the {@link UIContribution}.
    * 
    * @param guideArea
    *           the guide contributions (an {@link ItemList} of
    *           {@link GuideContribution}s or <code>null</code>
    * @param inputArea
    *           the input area contributions (an {@link ItemList} of
    *           {@link InputAreaContribution}s or <code>null</code>
    */

   public UIContribution(ItemList<GuideContribution> guideArea, ItemList<InputAreaContribution> inputArea) {
      this.mGuideArea = new DefaultItemList<>();
      this.mInputArea = new DefaultItemList<>();

      if (guideArea != null) {
         mGuideArea.addAll(guideArea);
      }
      if (inputArea != null) {
         mInputArea.addAll(inputArea);
      }
   }

   /**
    * Returns the contributions to the guide area.
    * 
    * @return list of {@link GuideContribution}s
    */

   public ItemList<GuideContribution> getGuideArea() {
      return mGuideArea;
   }

   /**
    * Returns the contribution to the input area.
    * 
    * @return list of {@link InputAreaContribution}s
    */

   public ItemList<InputAreaContribution> getInputArea() {
      return mInputArea;
   }

   /**
    * Deletes the given {@link GuideContribution}s or
    * {@link InputAreaContribution}s.
    * 
    * @param toDelete
    *           {@link GuideContribution}s or {@link InputAreaContribution}s to
    *           delete ({@link List} of {@link GuideContribution}s or
    *           {@link InputAreaContribution}s)
    * @return new {@link UIContribution}
    */

   public UIContribution deleteContributions(List<Object> toDelete) {
      // Rebuilds both trees through create, leaving this object unchanged. Matching is by
      // identity, so an equal but distinct object is not deleted. A deleted parent drops its whole
      // subtree, because children of an unvisited node are never visited.
      List<GuideContribution> guideContributions = new ArrayList<>();
      List<InputAreaContribution> inputContributions = new ArrayList<>();
      UIContributionVisitor visitor = new UIContributionsDeletion(toDelete);
      mGuideArea.forEach(d -> visitGuideContribution(d, guideContributions, visitor));
      mInputArea.forEach(f -> visitInputContribution(f, inputContributions, visitor));

      return new UIContribution(guideContributions, inputContributions);
   }

   /**
    * Adds the specified {@link GuideContribution} or
    * {@link InputAreaContribution} at the end of the given parent newly
    * created {@link GuideContribution} or {@link InputAreaContribution}.
    * 
    * @param parent
    *           the parent {@link UIContribution}, {@link GuideContribution}
    *           or {@link InputAreaContribution}
    * @param contribution
    *           the additional {@link GuideContribution} or
    *           {@link InputAreaContribution}
    * @return the new {@link UIContribution}
    */

   public UIContribution addContribution(Object parent, Object contribution) {
      // The parent is matched by identity inside the trees. The contribution must be the same kind
      // as its parent, or the cast in the visitor fails.
      List<GuideContribution> guideContributions = new ArrayList<>();
      List<InputAreaContribution> inputContributions = new ArrayList<>();
      UIContributionVisitor visitor = new UIContributionsAddition(parent, contribution);
      mGuideArea.forEach(d -> visitGuideContribution(d, guideContributions, visitor));
      mInputArea.forEach(f -> visitInputContribution(f, inputContributions, visitor));

      // For a top-level addition, the item is appended after the rebuild, so it ends up last in
      // its area.
      if (parent == this) {
         if (contribution instanceof GuideContribution) {
            guideContributions.add((GuideContribution)contribution);
         }
         else if (contribution instanceof InputAreaContribution) {
            inputContributions.add((InputAreaContribution)contribution);
         }
      }

      return new UIContribution(guideContributions, inputContributions);
   }

   /**
    * Replaces the given {@link GuideContribution} or
    * {@link InputAreaContribution} by the edited one.
    * 
    * @param old
    *           the original {@link GuideContribution} or
    *           {@link InputAreaContribution}
    * @param edited
    *           the edited {@link GuideContribution} or
    *           {@link InputAreaContribution}
    * @return new {@link UIContribution}
    */

   public UIContribution editContribution(Object old, Object edited) {
      List<GuideContribution> guideContributions = new ArrayList<>();
      List<InputAreaContribution> inputContributions = new ArrayList<>();
      // The concrete type is kept here because isReplaced and replace are not part of the visitor
      // interface.
      UIContributionsEditing visitor = new UIContributionsEditing(old, edited);
      mGuideArea.forEach(d -> visitGuideContribution(d, guideContributions, visitor));
      mInputArea.forEach(f -> visitInputContribution(f, inputContributions, visitor));

      // Replacement inside a child list happens during the visit. A top-level old item is still
      // present in the rebuilt list and is swapped here. If old does not occur at all, edited is
      // appended at the end.
      if (!visitor.isReplaced()) {
         // not part of a group or other parent contribution
         visitor.replace(old, old instanceof GuideContribution ? guideContributions : inputContributions);
      }

      return new UIContribution(guideContributions, inputContributions);
   }

   private static void visitGuideContribution(GuideContribution contribution, List<GuideContribution> target
         , UIContributionVisitor visitor) {

      // Children are rebuilt first, so the visitor receives the new item list. A null result drops
      // the node from the target list.
      if (visitor.shouldVisit(contribution)) {
         List<GuideContribution> items = new ArrayList<>();
         contribution.getItems().forEach(i -> visitGuideContribution(i, items, visitor));
         GuideContribution result = visitor.visit(contribution, items);
         if (result != null) {
            target.add(result);
         }
      }
   }

   private static void visitInputContribution(InputAreaContribution contribution, List<InputAreaContribution> target
         , UIContributionVisitor visitor) {

      if (visitor.shouldVisit(contribution)) {
         List<InputAreaContribution> items = new ArrayList<>();
         // In the input area, only Groups have children.
         if (contribution instanceof Group) {
            ((Group)contribution).getItems().forEach(i -> visitInputContribution(i, items, visitor));
         }

         InputAreaContribution result = visitor.visit(contribution, items);
         if (result != null) {
            target.add(result);
         }
      }
   }

   /**
    * Per-node hooks for rebuilding a contribution tree. shouldVisit false skips the node together
    * with its subtree.
    */
   private interface UIContributionVisitor {

      default boolean shouldVisit(GuideContribution contribution) {
         return true;
      }

      default boolean shouldVisit(InputAreaContribution contribution) {
         return true;
      }

      GuideContribution visit(GuideContribution contribution, List<GuideContribution> newItems);

      InputAreaContribution visit(InputAreaContribution inputContribution, List<InputAreaContribution> newItems);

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

      static boolean contains(List items, Object item) {
         // Identity comparison on purpose: equals compares field values, so distinct but equal
         // contributions would also match.
         return items.stream().anyMatch(i -> i == item);
      }

      @Override
      public GuideContribution visit(GuideContribution contribution, List<GuideContribution> newItems) {
         // Copies the node with its already filtered children.
         return contribution.create(newItems);
      }

      @Override
      public InputAreaContribution visit(InputAreaContribution inputContribution, List<InputAreaContribution> newItems) {
         return inputContribution.create(newItems);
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
      public GuideContribution visit(GuideContribution contribution, List<GuideContribution> newItems) {
         // Identity match; the added item goes at the end of the parent's new children.
         if (contribution == mParent) {
            newItems.add((GuideContribution)mContribution);
         }
         return contribution.create(newItems);
      }

      @Override
      public InputAreaContribution visit(InputAreaContribution inputContribution,
            List<InputAreaContribution> newItems) {

         if (inputContribution == mParent) {
            newItems.add((InputAreaContribution)mContribution);
         }
         return inputContribution.create(newItems);
      }
   }

   private static class UIContributionsEditing implements UIContributionVisitor {

      private final Object mOld;
      private final Object mEdited;
      private boolean mReplaced = false;

      public UIContributionsEditing(Object old, Object edited) {
         mOld = old;
         mEdited = edited;
      }

      boolean isReplaced() {
         return mReplaced;
      }

      @SuppressWarnings("unchecked")
      @Override
      public GuideContribution visit(GuideContribution contribution, List<GuideContribution> newItems) {
         // The visit of mOld returns mOld itself (see below), so finding it here means old is a
         // direct child. It is swapped for edited at the same position.
         if (UIContributionsDeletion.contains(newItems, mOld)) {
            replace(mOld, newItems);
         }

         if (contribution == mOld) {
            // Old's rebuilt children are appended to edited, which mutates edited. Old is returned
            // unchanged, so the parent's identity check above can still find it.
            newItems.forEach(((GuideContribution)mEdited)::addItem);
            return contribution;
         }
         return contribution.create(newItems);
      }

      @SuppressWarnings("unchecked")
      @Override
      public InputAreaContribution visit(InputAreaContribution inputContribution,
            List<InputAreaContribution> newItems) {

         if (UIContributionsDeletion.contains(newItems, mOld)) {
            replace(mOld, newItems);
         }

         if (inputContribution == mOld) {
            // Non-Group input contributions have no children to move.
            if (inputContribution instanceof Group) {
               newItems.forEach(((Group)mEdited)::addItem);
            }
            return inputContribution;
         }
         return inputContribution.create(newItems);
      }

      /* package */
      void replace(Object contribution, List items) {
         // Matches by identity, so an earlier sibling that is only equal is not replaced.
         int index = -1;
         for (int i = 0; i < items.size() && index < 0; i++) {
            if (items.get(i) == contribution) {
               index = i;
            }
         }
         if (index >= 0) {
            items.remove(index);
            items.add(index, mEdited);
         }
         else {
            items.add(mEdited);
         }
         // Set even when the item was only appended, so editContribution does not replace a second
         // time.
         mReplaced = true;
      }

   }
   /**
    * Operation to change a property of a {@link GuideContribution} or an {@link InputAreaContribution} inside of the
    * guide area or the input area.
    *
    */

   public static class SetUIContributionPropertyOperation<T, V> extends AbstractElement.SetPropertyOperation<T, V> {
      /**
       * Pre-order index over the guide area, continued over the input area; -1 means the item was
       * not found.
       */
      private int mUIContributionItemId;

      /**
      * Initializes the property setter.
      *
      * @param position
      *           {@link TreePosition} of the changed {@link Part}
      * @param uiContributionItemId the index of the changed item inside the {@link UIContribution}
      * @param originalValue
      *           the original value
      * @param value
      *           the new value
      * @param propertySetter
      *           the {@link AbstractElement.PropertySetter} used to set the property
      */

      public SetUIContributionPropertyOperation(TreePosition position, int uiContributionItemId, V originalValue,
            V value, AbstractElement.PropertySetter<T, V> propertySetter) {
         super(position, originalValue, value, propertySetter);
         mUIContributionItemId = uiContributionItemId;
      }

      @SuppressWarnings("unchecked")
      @Override
      protected T resolveObject(Element dom, TreePosition position) {

         Part part = (Part)position.resolve(dom);
         // Resolves to null when the part has no UI contribution, the index is -1, or the index is
         // out of range.
         return findUIContributionItem(part);
      }

      private T findUIContributionItem(Part part) {
         // Find the element corresponding to the item index,
         // searching the guide area first and then the input area

         if (part != null && part.getUIContribution() != null && mUIContributionItemId != -1) {
            UIContribution uiContribution = part.getUIContribution();
            // One counter is shared across both areas, so input-area numbering continues after the
            // last guide entry. For guide [A[B], C] and input [F], the indices are A=0, B=1, C=2,
            // F=3.
            Counter c = new Counter();
            ItemList<GuideContribution> guide = uiContribution.getGuideArea();
            T result = findGuideContribution(guide, c);
            if (result == null) {
               ItemList<InputAreaContribution> inputArea = uiContribution.getInputArea();
               result = findInputAreaContribution(inputArea, c);
            }
            return result;
         }

         return null;
      }

      @SuppressWarnings("unchecked")
      private T findGuideContribution(ItemList<GuideContribution> items, Counter c) {
         for (GuideContribution item : items) {
            if (c.mIndex == mUIContributionItemId) {
               return (T)item;
            }
            // The counter is incremented before descending, so children are numbered after their
            // parent. This must stay identical to the index search below, or the indices will not
            // match.
            c.mIndex++;
            T result = findGuideContribution(item.getItems(), c);
            if (result != null) {
               return result;
            }
         }
         return null;
      }

      @SuppressWarnings("unchecked")
      private T findInputAreaContribution(ItemList<InputAreaContribution> items, Counter c) {
         for (InputAreaContribution item : items) {
            if (c.mIndex == mUIContributionItemId) {
               return (T)item;
            }
            c.mIndex++;
            if (item instanceof Group) {
               T result = findInputAreaContribution(((Group)item).getItems(), c);
               if (result != null) {
                  return result;
               }
            }
         }
         return null;
      }

      /**
       * Mutable holder so that recursive calls advance one shared position.
       */
      private static class Counter {
         private int mIndex;
      }

      /**
       * Returns the index of the given {@link InputAreaContribution} or {@link GuideContribution} inside the
       * {@link UIContribution} of the input {@link Part}
       *
       * @param part the {@link Part}
       * @param item the {@link InputAreaContribution} or {@link GuideContribution} to be researched in the
       * {@link UIContribution}
       * @return the {@link InputAreaContribution} or {@link GuideContribution} index or -1
       */

      public static int findUIContributionItemIndex(Part part, Object item) {
         // Find the index of the searched item,
         // searching the guide area first and then the input area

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
         }

         return -1;
      }

      private static int findInputAreaContributionIndex(ItemList<InputAreaContribution> items, Counter c
            , Object uiContribution) {

         for (InputAreaContribution item : items) {
            // Matching uses identity, so an equal but distinct item does not get the index.
            if (uiContribution == item) {
               return c.mIndex;
            }
            c.mIndex++;
            if (item instanceof Group) {
               int result = findInputAreaContributionIndex(((Group)item).getItems(), c, uiContribution);
               if (result != -1) {
                  return result;
               }
            }
         }
         return -1;
      }

      private static int findGuideContributionIndex(ItemList<GuideContribution> items, Counter c
            , Object uiContribution) {

         for (GuideContribution item : items) {
            if (uiContribution == item) {
               return c.mIndex;
            }
            c.mIndex++;

            int result = findGuideContributionIndex(item.getItems(), c, uiContribution);
            if (result != -1) {
               return result;
            }
         }
         return -1;
      }
   }
}
