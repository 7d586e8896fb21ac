package de.dorrevia.mtext.editor.view.builder;

import de.dorrevia.mtext.editor.model.AbstractDocumentElement;
import de.dorrevia.mtext.editor.model.AbstractDocumentPart;
import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.editor.view.DocumentView;
import de.dorrevia.mtext.editor.view.FormattedState;
import de.dorrevia.mtext.editor.view.FormattedView;
import de.dorrevia.mtext.editor.view.View;
import de.dorrevia.mtext.editor.view.ViewFactory;

import java.util.List;

/**
 * Base builder. It appends child views in document order, reuses old child views where possible
 * and sums child sizes into its own view.
 */
public class ViewBuilder<E extends AbstractDocumentElement, V extends FormattedView> {

    private final ViewBuilder mParent;
    protected final E mElement;
    protected V mView;
    protected final int mElementIndex;
    protected List<View> mOldViews;
    protected int mViewIndex;
    private int mOldViewIndex;

    public ViewBuilder(ViewBuilder parent, E element, V view, int elementIndex) {
        mParent = parent;
        mElement = element;
        mElementIndex = elementIndex;
        mView = view;
        // The current children are kept as reuse candidates, and the view is emptied so it can be
        // refilled in order.
        mOldViews = mView.getChildren();
        mView.clearChildren();
    }

    public ViewBuilder add(AbstractDocumentElement element, int elementIndex) {
        ViewBuilder result = createChild(element, elementIndex);
        beforeAddChild(result);
        addChild(result);
        return result;
    }

    protected void beforeAddChild(ViewBuilder child) {
    }

    protected void childGrown(ViewBuilder child) {
        if(mParent != null) {
            // By default growth is only passed upward; section builders react to it with automatic
            // breaks.
            mParent.childGrown(this);
        }
    }

    protected ViewBuilder createChild(AbstractDocumentElement element, int elementIndex) {
        // reuse a remaining old view if one matches, otherwise create a new one
        FormattedView view = null;
        // Scans forward from the number of views added so far, or from just after the last reused
        // old view if that is further, for the first old view that belongs to the given element and
        // whose part still has the part id stored in the view. Non-matching views are skipped.
        int oldViewIndex = Math.max(mViewIndex, mOldViewIndex);
        while(mOldViews.size() > oldViewIndex) {
            view = (FormattedView)mOldViews.get(oldViewIndex);
            Element oldElement = view.getElement();
            if(oldElement == element && oldElement instanceof AbstractDocumentPart) {
                if(((AbstractDocumentPart)oldElement).getPartId() == view.getPartId()) {
                    break;
                }
            }
            view = null;
            oldViewIndex++;
        }
        if(view == null) {
            view = getViewFactory().modelToView(mView, element);
        } else {
            // A reused view keeps its content but takes the new element's offsets.
            mOldViewIndex = oldViewIndex + 1;
            view.updateOffsets(element.getStartOffset(), element.getEndOffset());
        }

        return ViewBuilderFactory.getInstance().createViewBuilder(this, element, view, elementIndex);
    }

    protected void addChild(ViewBuilder child) {
        addChildView(child.getView());
    }

    protected void addChildView(FormattedView view) {
        mView.addChild(view);
        // Also counts page break and header views, so the reuse scan starts after them.
        mViewIndex++;
    }

    public void finish() {
        if(mParent != null) {
            mParent.childFinished(this);
        }
    }

    protected void childFinished(ViewBuilder child) {
        accommodate(child.getView());
    }

    protected void accommodate(FormattedView child) {
        // overlayed views do not contribute to the builder's width/height
        if(child.isOverlayed()) {
            return;
        }

        boolean grown = false;

        int width = child.getWidth();
        // Width is the maximum of all children, and height is their sum. For example, children
        // 100x20 and 80x30 give 100x50.
        if(mView.getWidth() < width) {
            mView.setWidth(width);
            grown = true;
        }

        int height = child.getHeight();
        mView.setHeight(mView.getHeight() + height);
        grown |= height > 0;

        // The parent is notified only when width or height actually increased.
        if(mParent != null && grown) {
            mParent.childGrown(this);
        }
    }

    private ViewFactory getViewFactory() {
        return mView.getDocumentView().getViewFactory();
    }

    ViewBuilder getParent() {
        return mParent;
    }

    E getElement() {
        return mElement;
    }

    V getView() {
        return mView;
    }

    int getElementIndex() {
        return mElementIndex;
    }

    DocumentViewBuilder getDocumentViewBuilder() {
        // Walks up to the root. Only DocumentViewBuilder overrides this, so every chain must end
        // there.
        return mParent.getDocumentViewBuilder();
    }

    protected FormattedState getFormattedState() {
        return getDocumentViewBuilder().getFormattedState();
    }

    /**
     * Requires the view that will be (has been) created by this builder to already be set
     */
    protected DocumentView getDocumentView() {
        return getDocumentViewBuilder().getView();
    }
}
