/*
 * Tree node for input-area contributions, holding a part instance, title and key, a lazily created
 * ordered child list, a parent link and a descendant count. addChild links the child back to this
 * node and adds one plus the child's current count, so the total reflects only what the child held
 * when it was added. Example: adding a child that already has 2 descendants raises this node's
 * count by 3. Children added to that child later are not passed up.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AbstractInputAreaContributionInstance<T extends AbstractInputAreaContributionInstance> {
    private List<T> mChildren;

    protected final AbstractPartInstance mPartInstance;
    protected int mItemDescendantCount;
    protected final String mTitle;
    protected final InputAreaUpdater.Key mKey;
    private AbstractInputAreaContributionInstance mParent;

    public AbstractInputAreaContributionInstance(AbstractPartInstance partInstance, String title, InputAreaUpdater.Key key) {
        mPartInstance = partInstance;
        mTitle = title;
        mKey = key;
    }

    public AbstractPartInstance getPartInstance() {
        return mPartInstance;
    }

    public List<T> getChildren() {
        // Before any addChild call this returns an immutable empty list.
        return mChildren != null ? mChildren : Collections.emptyList();
    }

    void addChild(T child) {
        // A null child still creates the list but adds nothing and leaves the count unchanged.
        if (mChildren == null)
            mChildren = new ArrayList<>();
        if (child != null) {
            mChildren.add(child);
            child.reparent(this);
            increaseItemDescendantCount(child);
        }
    }

    /**
     * Public, so calling it outside addChild raises the count without adding a child.
     */
    public void increaseItemDescendantCount(T child) {
        this.mItemDescendantCount += 1 + child.getItemDescendantCount();
    }

    public int getItemDescendantCount() {
        return mItemDescendantCount;
    }

    public String getTitle() {
        return mTitle;
    }

    public InputAreaUpdater.Key getKey() {
        return mKey;
    }

    void reparent(AbstractInputAreaContributionInstance parent) {
        mParent = parent;
    }

    public AbstractInputAreaContributionInstance getParent() {
        return mParent;
    }
}
