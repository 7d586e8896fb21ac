package de.dorrevia.mtext.util.source;

import de.dorrevia.mtext.util.debug.Debug;

import java.util.HashMap;

/**
 * Base class for all syntax elements.
 * 
 */
public abstract class AbstractSyntaxElement implements ISyntaxElement,
        Cloneable {
    private ISyntaxElement mParent;
    private ISourceSnippet mSnippet;
    private int mSortOrder;

    /**
     * The parent is notified through parent.addChild only; mParent is not assigned here, so it is
     * left to the parent's addChild. A null parent builds a detached element.
     */
    AbstractSyntaxElement(ISyntaxElement parent, ISourceSnippet snippet) {
        this.mSnippet = snippet;
        if (parent != null) {
            parent.addChild(this);
        }
    }

    /**
     * Shallow copy through Object.clone. The copy is detached from any tree and gets a fresh
     * snippet of the same type from createNew, so it shares neither parent nor snippet with the
     * original. CloneNotSupportedException cannot occur because this class implements Cloneable;
     * it is only wrapped to satisfy the compiler.
     */
    public Object clone() {
        AbstractSyntaxElement result;
        try {
            result = (AbstractSyntaxElement) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
        result.mParent = null;
        result.mSnippet = (mSnippet == null) ? null : mSnippet.createNew();
        return result;
    }

    public ISyntaxElement getParent() {
        return mParent;
    }

    /**
     * Returns the root of the syntax tree this syntax element is included in.
     * If this element has no parent, <b>null</b> will be returned.
     */
    public IRootSyntaxElement getRoot() {
        // This base never returns itself, so an element with no parent yields null. Only an
        // element that overrides getRoot can end the upward walk with a non-null root.
        ISyntaxElement parent = getParent();
        return (parent == null) ? null : parent.getRoot();
    }

    /**
     * Sets the parent property value and also updates the parent lists of the
     * previous and the new parent.
     */
    public void setParent(ISyntaxElement parent) {
        setParent(parent, true);
    }

    /**
     * Returns whether the given element is part of the child hierarchy of this
     * element.
     */
    public boolean isInChildTree(ISyntaxElement element) {
        // A null element is never part of the tree, so the search is skipped.
        return (element == null) ? false : isInChildTree(this, element);
    }

    /**
     * Helper function for isInChildTree
     */
    private boolean isInChildTree(ISyntaxElement root, ISyntaxElement element) {
        int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            ISyntaxElement e = root.getChild(i);
            if (e == element) {
                return true;
            }
            // Look in the children as well
            if (isInChildTree(e, element)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first match in child order, depth first. Leaves override this to test their own
     * line.
     */
    public ISyntaxElement findLine(ISourceCodeLine line) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            ISyntaxElement e = getChild(i);
            ISyntaxElement result = e.findLine(line);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * The steps run in this order. A call with the same parent or with this element is a no-op. A
     * cycle is refused and the tree is left unchanged. Then the element is detached from the old
     * parent, linked to the new one, and inherits the source code. The event fires last.
     */
    public void setParent(ISyntaxElement parent, boolean handleParentList) {
        if ((mParent == parent) || (parent == this)) {
            return;
        }

        ISyntaxElement prevParent = mParent;

        // With parent null this is false, so detaching always proceeds.
        if (this.isInChildTree(parent)) {
            Debug.message("Setting parent of " + getClass().getName() + "("
                    + this.toString() + ") to " + parent.getClass().getName()
                    + "(" + parent.toString() + ") closes the circle",
                    3);
            return;
        }

        // Remove object from previous owner
        if (handleParentList && (mParent != null)) {
            // The element must leave the old owner's child list before mParent is overwritten, or
            // it would stay listed under both parents.
            mParent.remove(this, false);
        }

        mParent = parent;

        // Add object to new owner
        if (handleParentList && (mParent != null)) {
            mParent.addChild(this);
        }

        // Now set source code reference if available in snippet and parent
        if ((mParent != null) && (mSnippet != null)) {
            // A snippet without its own source takes the parent's source, recursively down the
            // subtree.
            updateSourceCode(mParent.getSourceCode(), true);
        }

        // When detaching, this element no longer has a parent to forward through, so the previous
        // parent fires instead. prevParent cannot be null here, because both being null already
        // returned at the first check.
        if (parent == null) {
            prevParent.firePropertyChangeEvent(this, this, "parent");
        } else {
            firePropertyChangeEvent(this, this, "parent");
        }
    }

    /**
     * Fills in the source only on snippets that have none yet, so an existing source is never
     * replaced. Children must be AbstractSyntaxElement instances because of the cast. Only the
     * top-level call passes fullUpdate as true.
     */
    private void updateSourceCode(ISourceCode parentSourceCode,
            boolean fullUpdate) {
        if ((mSnippet != null) && (mSnippet.getSource() == null)
                && (parentSourceCode != null)) {
            mSnippet.setSource(parentSourceCode);
            for (int i = 0; i < getChildCount(); i++) {
                AbstractSyntaxElement e = (AbstractSyntaxElement) getChild(i);
                e.updateSourceCode(parentSourceCode, false);
            }
            if (fullUpdate) {
                // Only regenerate at the top-level call to avoid duplicate
                // calls.
                if (!mParent.isLoading()) {
                    fullUpdate();
                }
            }
        }
    }

    public ISourceSnippet getSnippet() {
        return mSnippet;
    }

    public ISourceCode getSourceCode() {
        return (mSnippet == null) ? null : mSnippet.getSource();
    }

    /**
     * Requires a non-null snippet.
     */
    public void setSourceCode(ISourceCode sourceCode) {
        mSnippet.setSource(sourceCode);
    }

    public void setSnippet(ISourceSnippet value) {
        this.mSnippet = value;
    }

    public String toString() {
        return "SyntaxElement(" + String.valueOf(mSnippet) + ")";
    }

    /**
     * Default implementation. Calls the update method.
     */
    public final void fullUpdate() {
        // Find root of syntax tree
        ISyntaxElement root = this;
        // Walks getParent instead of getRoot, so the topmost element is found even when it is not
        // an IRootSyntaxElement.
        while (true) {
            ISyntaxElement parent = root.getParent();
            if (parent == null) {
                break;
            }
            root = parent;
        }
        executeFullUpdate(root);
    }

    /**
     * The same "fullUpdate" name is fired before and after the update, so listeners can tell the
     * two apart only by order. Each call gets a fresh map for update.
     */
    protected void executeFullUpdate(ISyntaxElement root) {
        // Inform all owners (up to the root) that source reference is about to
        // be updated
        firePropertyChangeEvent(this, root, "fullUpdate");

        // Really call update method
        root.update(new HashMap());

        // Inform all owners (up to the root) that source reference has been
        // updated
        firePropertyChangeEvent(this, root, "fullUpdate");
    }

    public final int getSortOrder() {
        return mSortOrder;
    }

    public void setSortOrder(int value) {
        this.mSortOrder = value;
    }

    /**
     * A detached element counts as loading.
     */
    public boolean isLoading() {
        // Return true if there is no parent or if the parent is still
        // loading.
        return (mParent == null) ? true : mParent.isLoading();
    }

    /**
     * A detached element is never in a full update.
     */
    public boolean isFullUpdate() {
        // Return true if the parent is in full update; false without a
        // parent.
        return (mParent == null) ? false : mParent.isFullUpdate();
    }

    /**
     * These defaults describe an element with no properties. With no property names, isEqual
     * treats any two instances of the same class as equal, and mergeChanges copies only the
     * snippet.
     */
    public Object getPropertyValue(String propertyName) {
        return null;
    }

    public void setPropertyValue(String propertyName, Object value) {
    }

    /**
     * Returns the categories of the property names for use as a category
     * heading in property dialogs.
     */
    public String[] getPropertyCategories() {
        return new String[] {};
    }

    public String[] getPropertyNames() {
        return new String[] {};
    }

    public Class[] getPropertyClasses() {
        return new Class[] {};
    }

    /**
     * Method to compare two commands for identity. Basically ignores all
     * references. Only the relevant properties of the commands are compared. To
     * compare two commands usage of this method is recommended over the generic
     * equals method.
     */
    public boolean isEqual(AbstractSyntaxElement obj) {
        // Requires the exact same runtime class. Only named property values are compared; parent,
        // children and snippet are ignored. A null value matches only null.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;

        String[] propertyNames = getPropertyNames();
        for (int i = 0; i < propertyNames.length; i++) {
            // Iterate over all property names and compare property values of
            // both instances
            Object v1 = getPropertyValue(propertyNames[i]);
            Object v2 = obj
                    .getPropertyValue(propertyNames[i]);
            if (v1 == null) {
                if (v2 != null) {
                    return false;
                }
            } else if (!v1.equals(v2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Notifies the model change listeners that a particular part of the
     * tree structure has been changed. Default implementation only calls the
     * same method of the parent.
     * 
     * @param source
     *            the source of the event
     * @param propertySource
     *            the syntax elements whose properties have been changed
     * @param propertyName
     *            the name or identifier of the properties that have been
     *            changed
     */
    public void firePropertyChangeEvent(Object source,
            ISyntaxElement propertySource, String propertyName) {
        // Each element only forwards to its parent, so an event from a detached element is dropped
        // here.
        ISyntaxElement parent = getParent();
        if (parent != null) {
            parent.firePropertyChangeEvent(source, propertySource, propertyName);
        }
    }

    /**
     * Incorporates the changes of the given source element into itself.
     * Instead of changing this instance directly the changes of the temporary
     * instance are merged into this one.
     */
    public void mergeChanges(ISyntaxElement source) {
        // Subclasses are rejected too; the classes must be identical.
        if (!getClass().equals(source.getClass())) {
            throw new IllegalArgumentException("Cannot merge changes from "
                    + source.getClass().getSimpleName() + " into "
                    + getClass().getSimpleName());
        }
        // The snippet is taken by reference, so this element and source share one snippet object
        // afterwards.
        this.mSnippet = source.getSnippet();
        String[] properties = getPropertyNames();
        for (int i = 0; i < properties.length; i++) {
            setPropertyValue(properties[i],
                    ((AbstractSyntaxElement) source)
                            .getPropertyValue(properties[i]));
        }
    }

    /**
     * Clears all attached source code snippets (recursively for the whole sub
     * hierarchy)
     */
    public static void clearSnippets(ISyntaxElement element) {
        if (element != null) {
            ISourceSnippet snippet = element.getSnippet();
            if (snippet != null) {
                snippet.clear();

                // Replace with a new, empty snippet on the same source code
                ISourceCode code = snippet.getSource();
                // Every element with a snippet ends up with a plain SourceSnippet on the same
                // source, whatever type it had before. The source is read after clear, so clear
                // must leave the snippet's source reference intact.
                element.setSnippet(new SourceSnippet(code));
            }
            for (int i = 0; i < element.getChildCount(); i++) {
                clearSnippets(element.getChild(i));
            }
        }
    }

    /**
     * By default the selection covers all lines of the element.
     */
    public ISourceCodeLine[] getSelectionLines() {
        return getLines();
    }
}
