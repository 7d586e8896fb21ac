/*
 * Forms one node of the guide area tree. Each item holds its key, the contribution instance it
 * stands for and a title, and collects child items added through addChild. Its value is always
 * null. The descendant count walks the whole subtree below the item.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.ui.GuideContribution;
import de.dorrevia.mtext.tonic.dom.ui.GuideContributionInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("javadoc")
public class GuideAreaContributionItem implements GuideAreaUpdater.Item {
    private final GuideAreaUpdater.Key mKey;

    private final GuideContributionInstance mContributionInstance;

    private final String mTitle;

    /**
     * Created on the first addChild; null means the item has no children.
     */
    private List<GuideAreaContributionItem> mChildren;

    public GuideAreaContributionItem(GuideAreaUpdater.Key key, GuideContributionInstance contributionInstance,
            String title) {
        mKey = key;
        mContributionInstance = contributionInstance;
        mTitle = title;
    }

    @Override
    public GuideAreaUpdater.Key getKey() {
        return mKey;
    }

    @Override
    public String getValue() {
        return null;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    public void addChild(GuideAreaContributionItem child) {
        if (mChildren == null) {
            mChildren = new ArrayList<GuideAreaContributionItem>();
        }
        mChildren.add(child);
    }

    @Override
    public List<GuideAreaContributionItem> getChildren() {
        // With no children, the shared immutable empty list is returned, so callers must not add
        // to the result.
        return mChildren == null ? Collections.EMPTY_LIST : mChildren;
    }

    @Override
    public int getDescendantCount() {
        int result = 0;
        for (GuideAreaContributionItem item : getChildren()) {
            // Each child counts itself plus its own descendants; e.g. two children, one of them
            // holding three descendants, give (1 + 0) + (1 + 3) = 5.
            result += 1 + item.getDescendantCount();
        }
        return result;
    }

    public GuideContributionInstance getGuideContributionInstance() {
        return mContributionInstance;
    }

    public GuideContribution getGuideContribution() {
        return mContributionInstance.getContribution();
    }
}
