/*
 * Builds a tree of views for a page: each node wraps a FormattedView with its view type and links
 * itself into its parent's child list while it is constructed, so a parent must exist before its
 * children. The tree is walked through ViewVisitorUtil.visit using getView and getChildren, and
 * dispose drops the view, the parent link and the children.
 */
package de.dorrevia.mtext.format.intermediate;

import de.dorrevia.mtext.editor.view.FormattedView;
import de.dorrevia.mtext.editor.view.GenericViewVisitor;
import de.dorrevia.mtext.editor.view.ViewVisitor;
import de.dorrevia.mtext.editor.view.ViewVisitorException;
import de.dorrevia.mtext.editor.view.ViewVisitorResult;
import de.dorrevia.mtext.editor.view.ViewVisitorUtil;

import java.util.Iterator;

class ViewInfo implements PageElement, ViewVisitorUtil.ViewTreeNode {

    private FormattedView mView;
    private ViewInfo mParent;
    private final GenericViewVisitor.ViewType mViewType;
    private PageElementList<ViewInfo> mChildren = new PageElementList<ViewInfo>();

    public ViewInfo(ViewInfo parent, FormattedView view, GenericViewVisitor.ViewType viewType) {
        mView = view;
        mViewType = viewType;
        mParent = parent;
        if (mParent != null) {
            mParent.addChild(this);
        }

    }

    /**
     * A node without a parent is never top. Otherwise it is top when its parent is a header, or
     * when its parent is a document section directly under the document and the node itself is not
     * a header.
     */
    public boolean isTop() {
        if (mParent == null)
            return false;
        return mParent.getViewType() == GenericViewVisitor.ViewType.DOCUMENT_SECTION &&
                mParent.getParent().getViewType() == GenericViewVisitor.ViewType.DOCUMENT &&
                mViewType != GenericViewVisitor.ViewType.HEADER ||
                mParent.getViewType() == GenericViewVisitor.ViewType.HEADER;
    }

    public ViewInfo getParent() {
        return mParent;
    }

    private void addChild(ViewInfo viewInfo) {
        mChildren.add(viewInfo);
    }

    private GenericViewVisitor.ViewType getViewType() {
        return mViewType;
    }

    /**
     * ViewVisitorUtil walks this node and its children through the ViewTreeNode methods.
     */
    ViewVisitorResult visit(ViewVisitor visitor) throws ViewVisitorException {
        ViewVisitorResult result = ViewVisitorUtil.visit(this, visitor);
        return result;
    }

    @Override
    public void dispose() {
        // isDisposed reads mView, so clearing it marks the node as disposed; the children are
        // removed from the list but are not disposed themselves.
        mView = null;
        mParent = null;
        mChildren.clear();
        mChildren = null;
    }

    @Override
    public boolean isDisposed() {
        return mView == null;
    }

    @Override
    public String toString() {
        return mView.toString();
    }

    @Override
    public int getLayer() {
        // The layer is the z value of the wrapped view's layer.
        return mView.getLayer().getZValue();
    }

    @Override
    public FormattedView getView() {
        return mView;
    }

    @Override
    public Iterator<? extends ViewVisitorUtil.ViewTreeNode> getChildren() {
        return mChildren.iterator();
    }

    @Override
    public boolean hasContent() {
        // Content here means the wrapped view contains text, asked with the flag false.
        return mView.containsText(false);
    }

}
