package de.dorrevia.mtext.tonic.dom.ui;

import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.serialize.Nullable;

import java.util.List;

/**
 * Used to represent an instance of a particular {@link UIContribution} and holds all instantiated logical parts of the {@link UIContribution} ({@link GuideContribution}s) as child elements.
 * 
 */

public class UIContributionContainer extends GuideContributionInstanceParent implements Nullable {

   /**
    * Used by the builder; the owner is set afterwards and the children are created on first use.
    */
   UIContributionContainer() {
      this(null, null);
   }

   /**
    * Creates a new {@link UIContributionContainer}.
    *
    * @param partInstance Owner of the {@link UIContributionContainer}.
    * @param guideContribution List of {@link GuideContributionInstance}s.
    */

   public UIContributionContainer(AbstractPartInstance partInstance, List<GuideContributionInstance> guideContribution) {
      // The list may be null; children() creates an empty one on first access. A non-null list is
      // used directly, not copied.
      super(partInstance, guideContribution);
   }

   // =================================================================================================

   /**
   * Returns the {@link GuideContributionInstance}s, depicting the {@link GuideContribution}s in the user interface of the 
   * {@link AbstractPart} corresponding to this {@link UIContributionContainer} at runtime.
   * @return List of {@link GuideContributionInstance}s.
   */

   public List<GuideContributionInstance> getGuideContribution() {
      // Returns the live list, so changes to it change this container.
      return children();
   }

   /** 
    * Returns true if no {@link GuideContributionInstance} has been added to this container. 
    */
   
   @Override
   public boolean isNull() {
      // An empty container reports itself as null. The call also creates the child list when it is
      // still missing.
      return children().isEmpty();
   }

   // =================================================================================================

   /**
   * Creates a {@link UIContributionContainer.Builder} for this {@link UIContributionContainer}.
   * @param parent Owner of the new {@link UIContributionContainer}.
   * @return {@link UIContributionContainer.Builder}.
   */

   public static Builder builder(AbstractPartInstance parent) {
      return new Builder(parent);
   }

   // =================================================================================================

   /**
   * Used to build {@link UIContributionContainer}s.
   */

   public static class Builder extends GuideContributionInstanceParent.Builder<UIContributionContainer, UIContributionContainer.Builder> {

      /**
       * Takes the owner directly. GuideContributionInstance.Builder instead takes the part
       * instance from its parent.
       */
      Builder(AbstractPartInstance parent) {
         setPartInstance(parent);
      }
      
      @Override
      protected UIContributionContainer createInstance() {
         return new UIContributionContainer();
      }

      /**
       * Adds a new child {@link GuideContributionInstance} to the new instance.
       * @param child The child to add.
       */

      public void addGuideContribution(GuideContributionInstance child) {
         // Only appends to the built container; the child's own part instance is not changed.
         addChildren(child);
      }
   }

}
