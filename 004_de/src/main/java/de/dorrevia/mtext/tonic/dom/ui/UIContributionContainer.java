/*
 * Top-level holder for a part instance's guide contribution instances, created through its
 * Builder, which records the part instance and collects children through addGuideContribution. It
 * reports itself as null when it holds no children.
 */
package de.dorrevia.mtext.tonic.dom.ui;

import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.serialize.Nullable;

import java.util.List;

public class UIContributionContainer extends GuideContributionInstanceParent implements Nullable {
    public static class Builder extends GuideContributionInstanceParent.Builder<UIContributionContainer, Builder> {
        Builder(AbstractPartInstance parent) {
            setPartInstance(parent);
        }

        @Override
        protected UIContributionContainer createInstance() {
            return new UIContributionContainer();
        }

        public void addGuideContribution(GuideContributionInstance child) {
            addChildren(child);
        }
    }

    /**
     * Package-private form used by the Builder's createInstance, starting without a part instance
     * or children.
     */
    UIContributionContainer() {
        this(null, null);
    }

    public UIContributionContainer(AbstractPartInstance partInstance, List<GuideContributionInstance> guideContribution) {
        super(partInstance, guideContribution);
    }

    public List<GuideContributionInstance> getGuideContribution() {
        return children();
    }

    /**
     * Only emptiness decides this, whatever the part instance is.
     */
    @Override
    public boolean isNull() {
        return children().isEmpty();
    }

    public static Builder builder(AbstractPartInstance parent) {
        return new Builder(parent);
    }

}
