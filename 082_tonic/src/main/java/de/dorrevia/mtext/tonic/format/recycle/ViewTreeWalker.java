package de.dorrevia.mtext.tonic.format.recycle;

import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.RegionView;
import de.dorrevia.mtext.tonic.view.propgroup.FormatterStyleProperties;

import java.util.Stack;

/**
 * Traverses the different hierarchy levels of a view tree.
 * Can be used to find the correct reference view for a re-formatted element.
 */
public class ViewTreeWalker
{
    // root view
    private final DocumentView mRoot;

    // path in the view tree. Entry i contains the index to access tree level i
    private final Stack<Integer> mTreePosition = new Stack<>();

    // children of this parent have been retrieved with nextView etc.
    private BoxView mCurrentParent;

    // region the walker is currently positioned in
    private String mCurrentRegion;

    // view last returned by nextView
    private ParentedView mCurrent;

    /**
     * Creates a tree walker that moves in the children of the given root node. The root itself is never returned
     * as a result.
     *
     * @param root root node of the view tree
     */
    public ViewTreeWalker(DocumentView root)
    {
        mRoot = root;
    }

    /**
     * Returns the next page of the document
     */
    public PageView nextPage()
    {
        mCurrentRegion = null;
        mCurrent = null;

        // The first call starts at page 0 and later calls advance from the stored page index.
        // Clearing the stack drops the region and all deeper levels.
        int idx = mTreePosition.isEmpty() ? 0 : mTreePosition.get(0) + 1;
        mTreePosition.clear();

        // Past the last page the stack stays empty, so the next call starts again at page 0.
        if (idx < mRoot.getChildCount()) {
            mTreePosition.push(idx);
            return mRoot.getChild(idx);
        } else {
            return null;
        }
    }

    /**
     * Moves the walker to the next region with the given name on the current page
     *
     * @param name name of the region
     *
     * @return next region with the given name
     */
    public RegionView nextRegion(String name)
    {
        // Asking again for the current region returns it from the stored index without searching,
        // even after the walker has descended into it.
        if (mCurrentRegion != null && mCurrentRegion.equals(name)) {
            // the current region matches!
            final PageView page = mRoot.getChild(mTreePosition.get(0));
            return (RegionView) page.getChild(mTreePosition.get(1));
        }

        // No page has been entered yet, so nextPage must be called first.
        if (mTreePosition.isEmpty()) {
            return null;
        }

        // the index of the current page in the root node
        Integer pageIndex = mTreePosition.get(0);

        if (pageIndex >= mRoot.getChildCount()) {
            return null;
        }

        final PageView page = mRoot.getChild(pageIndex);
        // The search always starts at the first child, so the first RegionView on the page with
        // that name is the one returned.
        for (int idx = 0; idx < page.getChildCount(); idx++) {
            ParentedView region = page.getChild(idx);
            if (region instanceof RegionView) {
                if (name.equals(region.getProperty(FormatterStyleProperties.NAME))) {
                    // The stack is cut back to the page level and then the region index is pushed,
                    // leaving [page, region].
                    mTreePosition.setSize(1);
                    mTreePosition.push(idx);
                    mCurrentParent = page;
                    mCurrentRegion = name;
                    return (RegionView) region;
                }
            }
        }

        return null;
    }

    /**
     * Returns the next view in the current page. This method is used for accessing the tree levels below the page level
     * and descends depth-first.
     *
     * @return next view on the current page or <code>null</code> if no view exists or the next view does not match
     *         the given element id or class
     */
    public ParentedView nextView(String gid, Class<?> expectedClass)
    {
        mCurrent = null;

        // A page and a region must have been entered first, through nextPage and nextRegion.
        if (mTreePosition.size() < 2) {
            return null;
        }

        int idx = mTreePosition.peek();
        ParentedView current = mCurrentParent.getChild(idx);
        // ParViews are never entered. A paragraph is treated as a leaf even when it has children.
        if (current instanceof BoxView boxView && boxView.getChildCount() > 0 && !(current instanceof ParView)) {

            // go deeper into the tree by entering the first child
            ParentedView result = boxView.getChild(0);

            // On a mismatch the stored position is not moved, so a later call can try the same
            // view again with other criteria.
            if (gid != null && !gid.equals(result.getElementId())) {
                return null;
            }

            if (expectedClass != null && result.getClass() != expectedClass) {
                return null;
            }

            mTreePosition.push(0);
            mCurrentParent = boxView;
            mCurrent = result;
            return result;

        } else {
            // go to next sibling of the view in the tree
            if (idx + 1 < mCurrentParent.getChildCount()) {
                // return next sibling
                current = mCurrentParent.getChild(idx + 1);

                if (gid != null && !gid.equals(current.getElementId())) {
                    return null;
                }

                if (expectedClass != null && current.getClass() != expectedClass) {
                    return null;
                }

                mTreePosition.set(mTreePosition.size() - 1, idx + 1);
                mCurrent = current;
                return current;
            } else {
                // we are at the end of our siblings! So we ascend the view tree looking for a further sibling
                while (true) {
                    // Climbing back to the page level means the region is exhausted. Clearing
                    // mCurrentRegion makes nextRegion search again.
                    mTreePosition.pop();
                    if (mTreePosition.size() <= 2) {
                        mTreePosition.setSize(1);
                        mCurrentRegion = null;
                        return null;
                    }
                    mCurrentParent = (BoxView) mCurrentParent.getParent();
                    int next = mTreePosition.peek() + 1;
                    mTreePosition.set(mTreePosition.size() - 1, next);

                    if (mTreePosition.size() <= 1 || next < mCurrentParent.getChildCount()) {
                        break;
                    }
                }
                // After ascending, the position has already moved on, so a null return from the
                // checks below still advances the walker.
                current = mCurrentParent.getChild(mTreePosition.peek());
                if (gid != null && !gid.equals(current.getElementId())) {
                    return null;
                }

                if (expectedClass != null && current.getClass() != expectedClass) {
                    return null;
                }

                mCurrent = current;
                return current;
            }
        }
    }

    /**
     * Returns null after nextPage, and after any nextView call that returned null.
     */
    public ParentedView getCurrent()
    {
        return mCurrent;
    }
}
