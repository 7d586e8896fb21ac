package de.dorrevia.mtext.tonic.dom.ui;

import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.List;

/**
 * Represents the runtime state of a {@link GuideContribution} within an {@link AbstractPartInstance}, including its
 * processed state and its child instances.
 */

public class GuideContributionInstance extends GuideContributionInstanceParent {

   /**
    * Null after the no-argument constructor until the builder sets it. getResolvedTitle
    * dereferences it without a check, so a contribution must be set before titles are resolved.
    */
   private GuideContribution mContribution;
   /**
    * The builder's setState can store null here. getState turns null back into UNPROCESSED on the
    * next read.
    */
   private GuideContibutionState mState = GuideContibutionState.UNPROCESSED;

   /**
    * Used only by Builder.createInstance. The builder then fills in the part instance and the
    * contribution.
    */
   GuideContributionInstance() {
      this(null, null);
   }

   /**
   * Initializes a new {@link GuideContributionInstance} with a {@link GuideContribution}.
   * @param partInstance {@link AbstractPartInstance} of the {@link GuideContributionInstance}.
   * @param contribution {@link GuideContribution} that this {@link GuideContributionInstance} represents.
   */

   public GuideContributionInstance(AbstractPartInstance partInstance, GuideContribution contribution) {
      // Children start as null and are created on first use by children().
      super(partInstance, null);
      mContribution = contribution;
   }

   /**
   * Sets the {@link GuideContribution}, this {@link GuideContributionInstance} represents.
   * @param contribution {@link GuideContribution} that this {@link GuideContributionInstance} represents.
   */

   public void setGuideContribution(GuideContribution contribution) {
      mContribution = contribution;
   }

   /**
   * Returns the {@link GuideContribution} that this {@link GuideContributionInstance} represents.
   * @return {@link GuideContribution}. 
   */
   public GuideContribution getContribution() {
      return mContribution;
   }


   /**
   * Returns the resolved title of this guide contribution for the specified {@link Language}.
   * <ul>
   * <li>If a title has been specified, that one is returned. If it contains data node expressions
   * these will be resolved.</li>
   * <li>Otherwise: If the contribution is a {@link ContentLink}
   * then the title of the data node referenced by the content link will be returned.</li>
   * </ul>
   * @param language The language for which data node expressions should be resolved.
   * @return The resolved title.
   */

   public String getResolvedTitle(Language language) {

      // Null when no title is set; an empty or null title triggers the content-link fallback
      // below.
      String title = mContribution.getTitle(language);

      // no given title, a content link?
      if (Utils.isEmpty(title) &&
            mContribution instanceof ContentLink) {

         ContentLink link = (ContentLink)mContribution;

         DataContainer data = getPartInstance().getDataContainer();
         AbstractPart part = getPartInstance().getPart();
         String dataNode = link.getDataNode();
         String scriptID = AbstractElement.generateScriptID(part);

         // lookup the data node and take the name of the data node as title
         DataNode node = data.resolveDataNodeReference(dataNode, part, scriptID);
         // Side effect: the node name is also stored on the shared ContentLink, not only returned.
         link.setNodeTitle(node.getName());
         title = node.getName();
      }

      // Data exceptions raised while resolving expressions are swallowed for the length of this
      // call. Uncategorized exceptions still go to the handler that was current before the push.
      IgnoreDataExceptionHandler.push();
      try {
         String resolvedTitle = getPartInstance().resolveDataNodeExpressions(title, language, getPartInstance().getPart());
         return resolvedTitle;
      }
      finally {
         // Popping in finally keeps the handler stack balanced even when resolution throws.
         IgnoreDataExceptionHandler.pop();
      }

   }

   /**
   * Changes the {@link GuideContibutionState} that depicts the processed state of this {@link GuideContributionInstance}.
   * Every state {@link GuideContibutionState#UNPROCESSED} will change to {@link GuideContibutionState#IN_WORK}, every other
   * state to {@link GuideContibutionState#UNPROCESSED}.
   */

   public void changeProcessedState() {
      // Reads through getState so that null and PROCESSED are normalized first. As a result,
      // PROCESSED toggles to UNPROCESSED, not to IN_WORK.
      if (GuideContibutionState.UNPROCESSED == getState()) {
         mState = GuideContibutionState.IN_WORK;
      }
      else {
         mState = GuideContibutionState.UNPROCESSED;
      }
   }

   /**
   * Sets the processed state to the new value.
   * @param state {@link GuideContibutionState} to set. 
   */

   public void setProcessedState(GuideContibutionState state) {
      mState = state;
   }

   /**
   * Returns the {@link GuideContibutionState} of this {@link GuideContributionInstance}.<br>
   * Default: {@link GuideContibutionState#UNPROCESSED}
   * @return Processed state.
   */

   @Attribute
   public GuideContibutionState getState() {

      // initial default value?
      if (mState == null) {
         // getState writes the normalized value back, so reading it can change the field.
         mState = GuideContibutionState.UNPROCESSED;
      }
      // PROCESSED is mapped to IN_WORK
      else if (mState == GuideContibutionState.PROCESSED) {
         // PROCESSED is never returned. It is stored as IN_WORK on the first read.
         mState = GuideContibutionState.IN_WORK;
      }

      return mState;
   }

   /**
   * Returns the children of this {@link GuideContributionInstance}.
   * @return Children of this {@link GuideContributionInstance}.
   */

   public List<GuideContributionInstance> getChildren() {
      return children();
   }

   // =================================================================================================

   /**
   * Creates a {@link GuideContributionInstance.Builder} for this {@link GuideContributionInstance}.
   * @param parent Parent of the {@link GuideContributionInstance}.
   * @return {@link GuideContributionInstance.Builder}.
   */

   public static Builder builder(GuideContributionInstanceParent parent) {
      return new Builder(parent);
   }

   // =================================================================================================

   /**
   * Used to build {@link GuideContributionInstance}s.
   */

   public static class Builder extends
   GuideContributionInstanceParent.Builder<GuideContributionInstance, GuideContributionInstance.Builder> {

      /**
       * The part instance is taken from the parent. The new instance is not added to the parent's
       * children here.
       */
      Builder(GuideContributionInstanceParent parent) {
         setPartInstance(parent.getPartInstance());
      }

      @Override
      protected GuideContributionInstance createInstance() {
         return new GuideContributionInstance();
      }

      /**
      * Sets the {@link GuideContribution} of the new instance.
      * @param guideContribution The new {@link GuideContribution}.
      */

      public void setGuideContribution(GuideContribution guideContribution) {
         // Writes the field directly, bypassing setGuideContribution on the built instance.
         getBuiltInstance().mContribution = guideContribution;
      }

      /**
      * Sets the {@link GuideContibutionState} of the new instance.
      * @param state The {@link GuideContibutionState}.
      */

      public void setState(GuideContibutionState state) {
         getBuiltInstance().mState = state;
      }
   }
}
