/*
 * Groups the views shown for one element. Views are added to and removed from a list, and identity
 * (equals and hashCode) rests only on the element. Two infos with the same element are therefore
 * equal whatever views they hold.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.view.ParentedView;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("javadoc")
class ElementViewInfo {
    private final Element mElement;

    /**
     * This is an ordered list without duplicate checks: a view added twice appears twice, and
     * remove takes out only its first match.
     */
    private final List<ParentedView> mViews = new ArrayList<ParentedView>();

    public ElementViewInfo(Element element) {
        mElement = element;
    }

    public void addView(ParentedView view) {
        mViews.add(view);
    }

    public void removeView(ParentedView view) {
        mViews.remove(view);
    }

    public boolean contains(ParentedView view) {
        return mViews.contains(view);
    }

    public List<ParentedView> getViews() {
        // Returns the live list, so a caller's changes alter this info directly.
        return mViews;
    }

    public boolean isEmpty() {
        return mViews.isEmpty();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the element feeds the hash, matching equals; e.g. a null element gives 31 * 1 + 0 =
        // 31.
        result = prime * result + ((mElement == null) ? 0 : mElement.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The check uses getClass rather than instanceof, so an instance of a subclass is never
        // equal to this.
        if (getClass() != obj.getClass())
            return false;
        ElementViewInfo other = (ElementViewInfo) obj;
        if (mElement == null) {
            if (other.mElement != null)
                return false;
        } else if (!mElement.equals(other.mElement))
            return false;
        return true;
    }
}
