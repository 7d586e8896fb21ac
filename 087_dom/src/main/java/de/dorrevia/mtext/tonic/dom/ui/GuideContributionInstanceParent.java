package de.dorrevia.mtext.tonic.dom.ui;

import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class that can be used to represent a UI contribution that has a list of items at runtime.
 * 
 */

public abstract class GuideContributionInstanceParent {

   private AbstractPartInstance mPartInstance;
   /**
    * May be null. Read it through children(), which creates the list; subclasses touching the
    * field directly must handle null.
    */
   protected List<GuideContributionInstance> mChildren;

   protected GuideContributionInstanceParent(AbstractPartInstance partInstance, List<GuideContributionInstance> children) {
      mPartInstance = partInstance;
      mChildren = children;
   }

   /**
    * Returns the live list, so callers that mutate it change this parent's children.
    */
   protected List<GuideContributionInstance> children() {
      if (mChildren == null) {
         mChildren = new ArrayList<>();
      }
      return mChildren;
   }

   /**
   * Adds a child to the list of children.
   * @param child {@link GuideContributionInstance} of the child.
   */

   public void addChild(GuideContributionInstance child) {
      children().add(child);
   }

   /**
   * Returns the child at the specified index.
   * @param index Index of the child.
   * @return {@link GuideContributionInstance} on this index.
   */

   public GuideContributionInstance getChild(int index) {
      // An index at or past the size yields null instead of throwing. A negative index is passed
      // to List.get, whose contract is to throw IndexOutOfBoundsException.
      if (index < children().size())
         return mChildren.get(index);
      return null;
   }

   /**
   * Returns the {@link AbstractPartInstance} of this {@link GuideContributionInstanceParent}.
   * @return {@link AbstractPartInstance} of this {@link GuideContributionInstanceParent}.
   */

   public AbstractPartInstance getPartInstance() {
      return mPartInstance;
   }

   // =================================================================================================

   /**
   * Sets the {@link AbstractPartInstance} of this {@link GuideContributionInstanceParent}.
   * @param partInstance {@link AbstractPartInstance} of this {@link GuideContributionInstanceParent}.
   */

   void setPartInstance(AbstractPartInstance partInstance) {
      // Package-private, so only builders in this package reassign the owner after construction.
      mPartInstance = partInstance;
   }

   // =================================================================================================

   /**
   * Used to build {@link GuideContributionInstanceParent}s.
   */

   public static abstract class Builder<T extends GuideContributionInstanceParent, B extends Builder>
   extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<T> {

      /**
       * Adds a child {@link GuideContributionInstance}.
       * @param child Child to add.
       */
      public void addChildren(GuideContributionInstance child) {
         // Adds exactly one child despite the plural name.
         getBuiltInstance().addChild(child);
      }

      /**
      * Sets the {@link AbstractPartInstance} of the new instance.
      * @param partInstance The new {@link AbstractPartInstance} to set.
      */

      void setPartInstance(AbstractPartInstance partInstance) {
         getBuiltInstance().setPartInstance(partInstance);
      }
   }
}
