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
 * Can store the compiled runtime data to a GuideContribution.
 */
public class GuideContributionInstance extends GuideContributionInstanceParent {

    private GuideContribution mContribution;

    private GuideContibutionState mState = GuideContibutionState.UNPROCESSED;

    /**
     * A builder for the special guide contribution instance structure.
     */
    public static class Builder extends GuideContributionInstanceParent.Builder<GuideContributionInstance, Builder> {

        /**
         * Creates a new instance for building up the instance structure below the given parent.
         */
        Builder(GuideContributionInstanceParent parent) {
            // The new structure is tied to the same part instance as its parent.
            setPartInstance(parent.getPartInstance());
        }

        @Override
        protected GuideContributionInstance createInstance() {
            return new GuideContributionInstance();
        }

        public void setGuideContribution(GuideContribution guideContribution) {
            getBuiltInstance().mContribution = guideContribution;
        }

        public void setState(GuideContibutionState state) {
            getBuiltInstance().mState = state;
        }
    }

    /**
     * Creates a new instance with no values set.
     */
    GuideContributionInstance() {
        this(null, null);
    }

    /**
     * Create a new guide contribution instance.
     */
    public GuideContributionInstance(AbstractPartInstance partInstance,
                    GuideContribution contribution) {
        super(partInstance, null);
        mContribution = contribution;
    }

    public void setGuideContribution(GuideContribution contribution) {
        mContribution = contribution;
    }

    /**
     * Get the value of the element.
     */
    public GuideContribution getContribution() {
        return mContribution;
    }

    /**
     * Return the resolved title to be shown at the part instance.
     */
    public String getResolvedTitle(Language language) {
        // mContribution must be set, or this throws a NullPointerException.
        String title = mContribution.getTitle(language);
        // An empty title on a content link falls back to the name of the linked data node. That
        // name is also stored on the link through setNodeTitle, so this getter changes the
        // contribution.
        if (Utils.isEmpty(title) && mContribution instanceof ContentLink == true) {
            ContentLink link = (ContentLink) mContribution;
            DataContainer data = getPartInstance().getDataContainer();
            AbstractPart part = getPartInstance().getPart();
            String dataNode = link.getDataNode();
            String scriptID = AbstractElement.generateScriptID(part);
            DataNode node = data.resolveDataNodeReference(dataNode, part, scriptID);
            link.setNodeTitle(node.getName());
            title = node.getName();
        }
        // Data exceptions are ignored while the title expressions are resolved, and other
        // exceptions still reach the previous handler. The finally block keeps the registry stack
        // balanced.
        IgnoreDataExceptionHandler.push();
        try {
            return getPartInstance().resolveDataNodeExpressions(title,
                language, getPartInstance().getPart());
        } finally {
            IgnoreDataExceptionHandler.pop();
        }
    }

    public void changeProcessedState() {
        // This goes through getState, so null becomes UNPROCESSED and is switched to IN_WORK. An
        // old PROCESSED value becomes UNPROCESSED.
        if (GuideContibutionState.UNPROCESSED == getState()) {
            mState = GuideContibutionState.IN_WORK;
        } else {
            mState = GuideContibutionState.UNPROCESSED;
        }
    }

    public void setProcessedState(GuideContibutionState state) {
        mState = state;
    }

    @Attribute
    public GuideContibutionState getState() {
        // This getter normalizes the stored value, so it never returns null or PROCESSED.
        if (mState == null) {
            mState = GuideContibutionState.UNPROCESSED;
        } else if (mState == GuideContibutionState.PROCESSED) {
            // compatibility to older files
            mState = GuideContibutionState.IN_WORK;
        }
        return mState;
    }
    
    /**
     * Return the children of this instance.
     */
    public List<GuideContributionInstance> getChildren() {
        return children();
    }

    /**
     * Returns an object to be used for recursively building up a guide contribution instance structure for a part
     * structure.
     * @return a new builder for building a new instance structure.
     */
    public static Builder builder(GuideContributionInstanceParent parent) {
        return new Builder(parent);
    }
}
