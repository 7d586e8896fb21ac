package de.dorrevia.mtext.format.intermediate;

import de.dorrevia.mtext.editor.view.FormattedView;
import de.dorrevia.mtext.editor.view.GenericViewVisitor;
import de.dorrevia.mtext.editor.view.ViewVisitor;
import de.dorrevia.mtext.editor.view.ViewVisitorException;
import de.dorrevia.mtext.editor.view.ViewVisitorResult;
import de.dorrevia.mtext.editor.view.ViewVisitorUtil;

import java.util.Iterator;

/**
 * A node in the tree of views on a page. Each node registers itself with its parent when it is
 * created.
 */
class ViewInfo
    implements PageElement, ViewVisitorUtil.ViewTreeNode
{
    private FormattedView mView;
    private ViewInfo mParent;
    private final GenericViewVisitor.ViewType mViewType;
    private PageElementList<ViewInfo> mChildren = new PageElementList<ViewInfo>();

    /**
     * Create a view info for the given view. The given view info is the parent
     * view info or <code>null</code> for the root view info.
     * The view provides the information about the view represented by this
     * info.
     * @param parent the parent view info
     * @param view the wrapped view
     * @param viewType the type of the wrapped view
     */
    public ViewInfo(ViewInfo parent, FormattedView view, GenericViewVisitor.ViewType viewType)
    {
        mView = view;
        mViewType = viewType;
        mParent = parent;
        // The fields are set before this node is handed to the parent, so the parent only ever
        // sees a fully initialised child.
        if (mParent != null)
        {
            mParent.addChild(this);
        }
    }

    /**
     * Returns true if the related view is a view directly below the root.
     * @return true if the related view is a view directly below the root
     */
    public boolean isTop()
    {
        if (mParent == null)
        {
            return false;
        }
        // && binds tighter than ||. A node is top if its parent is a DOCUMENT_SECTION directly
        // under a DOCUMENT and the node is not a HEADER, or if its parent is a HEADER. The first
        // case needs the section to have a parent.
        if (mParent.getViewType() == GenericViewVisitor.ViewType.DOCUMENT_SECTION
            && mParent.getParent().getViewType() == GenericViewVisitor.ViewType.DOCUMENT
            && mViewType != GenericViewVisitor.ViewType.HEADER
            || mParent.getViewType() == GenericViewVisitor.ViewType.HEADER)
        {
            return true;
        }
        return false;
    }

    /**
     * Return the parent view info or <code>null</code> if no parent exist.
     * @return the parent view info or <code>null</code> if no parent exist
     */
    public ViewInfo getParent()
    {
        return mParent;
    }

    private void addChild(ViewInfo child)
    {
        mChildren.add(child);
    }

    private GenericViewVisitor.ViewType getViewType()
    {
        return mViewType;
    }

    /**
     * Visit the view info and the child nodes using the given visitor.
     * The method visits the children depending on the return value the visitor
     * or the view info.
     * @param visitor the used visitor
     * @return the result of visiting
     */
    ViewVisitorResult visit(ViewVisitor visitor)
        throws ViewVisitorException
    {
        return ViewVisitorUtil.visit(this, visitor);
    }

    /**
     * @see PageElement#dispose()
     */
    public void dispose()
    {
        // Only the links of this node are dropped. The children are not disposed here. After this
        // call, toString, getLayer, getChildren and hasContent throw, because their fields are
        // null.
        mView = null;
        mParent = null;
        mChildren.clear();
        mChildren = null;
    }

    /** 
     * @see PageElement#isDisposed()
     */
    public boolean isDisposed()
    {
        // Disposal is detected only through the view reference.
        if (mView == null)
        {
            return true;
        }
        return false;
    }

    /**
     * @see Object#toString()
     */
    public String toString()
    {
        return mView.toString();
    }

    ///////////////////////////////////////
    // methods of interface ViewTreeNode //
    ///////////////////////////////////////

    public int getLayer()
    {
        return mView.getLayer().getZValue();
    }

    public FormattedView getView()
    {
        return mView;
    }

    public Iterator<? extends ViewVisitorUtil.ViewTreeNode> getChildren()
    {
        return mChildren.iterator();
    }

    public boolean hasContent()
    {
        return mView.containsText(false);
    }
}
