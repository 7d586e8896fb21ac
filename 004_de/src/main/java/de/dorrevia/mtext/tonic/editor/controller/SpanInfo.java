/*
 * Indexes the content views laid out for one span so the editor can map between span offsets and
 * views. Views are grouped in mViews by the formatting token that produced them. There is one
 * FormattedViews group per token, kept in the order tokens first appear, and each group keeps its
 * entries sorted by offset and then by span item id. addViewOffset fills the groups and refuses a
 * second view at an occupied key unless forced or the old view is detached; removeAssociation
 * takes entries out again and drops groups that become empty. Index-based lookups pick a group,
 * with the index clamped into range, and then search it by offset, while the other lookups scan
 * every group.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.format.exception.SpanOffsetConflictException;
import de.dorrevia.mtext.tonic.format.line.FormattingToken;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.InlineObjectView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.SpanView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.SortedSet;
import java.util.TreeSet;

public class SpanInfo {

    /**
     * Equality and hashCode of this info compare only this span, so two infos for the same span
     * are interchangeable as map keys.
     */
    private final Span          mSpan;

    public SpanInfo(Span aSpan) {
        super();
        this.mSpan = aSpan;
    }

    /**
     * Registers aView at anOffset in the group of its token, creating and appending that group on
     * first use, while hyphen views are ignored. An existing entry with the same offset and span
     * item id is a conflict. It is replaced when andForce is set or its view has no parent. It is
     * kept silently when the new view has an empty value and the old one is a forced line break.
     * In every other case the conflict is reported by throwing.
     */
    void addViewOffset(int anOffset, ContentView aView, boolean andForce) throws SpanOffsetConflictException {
        if (aView.isHyphenView()) {
            return;
        }
        ContentViewOffsetInfo theInfo = new ContentViewOffsetInfo(anOffset, aView);

        FormattedViews theFormattedViews = findViewsForToken(aView.getToken());
        if (theFormattedViews == null) {
            theFormattedViews = new FormattedViews(aView.getToken());
            mViews.add(theFormattedViews);
        }

        // contains and floor go through compareTo, so they match on offset and span item id and
        // not on the view; floor then returns the stored entry that compares equal.
        if (theFormattedViews.contains(theInfo)) {
            ContentViewOffsetInfo thePreviousInfo = theFormattedViews.floor(theInfo);
            ContentView thePreviousView = thePreviousInfo.getView();

            // an already registered view that is still attached may only be replaced when forced
            if (andForce == false && thePreviousView.getParent() != null) {
                // The value only shapes the outcome here: an empty value next to a forced line
                // break counts as no conflict, and otherwise it appears as a placeholder in the
                // exception message.
                String theViewValue = aView.getValue(false);
                if (Utils.isEmpty(theViewValue)) {
                    if (thePreviousView.isForcedLineBreak()) {
                        return;
                    } else {
                        theViewValue = "(empty-view)";
                    }
                }

                throw new SpanOffsetConflictException("Duplicate view offset registration for offset " + anOffset + ", view " + theViewValue
                        + " and span "
                        + mSpan.getLogId());
            }

            // TreeSet.add keeps an element that compares equal instead of replacing it, so the old
            // entry must be removed first for the new view to be stored.
            theFormattedViews.remove(thePreviousInfo);
            theFormattedViews.add(theInfo);
        }
        else {
            theFormattedViews.add(theInfo);
        }
    }

    /**
     * Finds the entry holding exactly this view object within its token's group; returns null when
     * the token has no group or the view is not registered there.
     */
    ContentViewOffsetInfo findViewInfo(ContentView aView) {
        FormattedViews theViews = findViewsForToken(aView.getToken());
        if (theViews == null) {
            return null;
        }

        for (ContentViewOffsetInfo theViewInfo : theViews) {
            if (theViewInfo.mView == aView) {
                return theViewInfo;
            }
        }
        return null;
    }

    /**
     * May returns <code>null</code>
     */
    public FormattedViews findViewsForToken(FormattingToken aToken) {
        // Linear scan comparing tokens with equals; the first matching group wins.
        for (FormattedViews theViews : mViews) {
            if (theViews.getToken().equals(aToken)) {
                return theViews;
            }
        }
        return null;
    }

    /**
     * Looks up the entry covering anOffset in the group at anIndex; an out-of-range index is
     * clamped to the first or last group.
     */
    ContentViewOffsetInfo findViewInfo(
                                              int anIndex,
                                              int anOffset) {
        return findViewInfo(getViews(anIndex), anOffset);
    }

    // last view info whose offset is not greater than the given offset
    private ContentViewOffsetInfo findViewInfo(SortedSet<ContentViewOffsetInfo> theViews,
                                               int anOffset) {
        // The probe sorts after every entry at anOffset, so headSet keeps the entries at smaller
        // offsets plus those at anOffset. Example: offsets 0, 5 and 9 with anOffset 7 give a probe
        // at 8, a headSet of {0, 5} and the entry at 5 as result. An offset before the first entry
        // gives null.
        ContentViewOffsetInfo theSearchInfo = new ContentViewOffsetInfo(anOffset + 1, null);
        SortedSet<ContentViewOffsetInfo> theResult = theViews.headSet(theSearchInfo);
        return theResult.isEmpty() ? null : theResult.last();
    }

    ContentView findView(
                       int anIndex,
                         int anOffset) {
        ContentViewOffsetInfo theInfo = findViewInfo(anIndex, anOffset);
        return theInfo == null ? null : theInfo.getView();
    }

    /**
     * Scans all groups for an inline object view whose original view is the given subtree by
     * identity; returns null if none is found.
     */
    InlineObjectView findInlineView(ParentedView anObjectSubTree) {
        ContentViewOffsetInfo theViewInfo = mViews.stream().flatMap(vo -> vo.stream())
                                                  .filter(vo -> vo.mView instanceof InlineObjectView)
                                                  .filter(vo -> ((InlineObjectView) vo.mView).getOriginalView() == anObjectSubTree)
                                                  .findFirst().orElse(null);

        return theViewInfo == null ? null : (InlineObjectView) theViewInfo.mView;
    }

    /**
     * Returns the position in mViews of the group holding this exact view, or -1 for null or an
     * unregistered view; the result fits the anIndex parameters of the other lookups.
     */
    int getViewIndex(ContentView aView) {
        if (aView != null) {
            for (int i = 0; i < mViews.size(); i++) {
                SortedSet<ContentViewOffsetInfo> theInfos = mViews.get(i);
                for (ContentViewOffsetInfo theInfo : theInfos) {
                    if (aView == theInfo.getView()) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Removes the first entry whose view equals aView and drops its group when that group becomes
     * empty, which shifts the indexes of later groups down by one. The iterator index is read
     * right after next, while it still names the group of the returned entry. The method returns
     * before iterating again, so the changed set is not walked further.
     */
    void removeAssociation(ContentView aView) {
        Iterator<ContentViewOffsetInfo> theValues = values();
        while (theValues.hasNext()) {
            ContentViewOffsetInfo theEntry = theValues.next();
            if (aView.equals(theEntry.getView())) {
                int theIndex = ((ContentViewOffsetInfoIterator)theValues).getIndex();

                SortedSet<ContentViewOffsetInfo> theViews = mViews.get(theIndex);
                theViews.remove(theEntry);
                if (theViews.isEmpty()) {
                    mViews.remove(theIndex);
                }
                return;
            }
        }
    }

    /**
     * True when no group holds an entry; this goes through the iterator rather than checking
     * mViews alone.
     */
    boolean isEmpty() {
        return values().hasNext() == false;
    }

    /**
     * Walks all entries group by group; the empty check is needed because the iterator constructor
     * reads the first group.
     */
    Iterator<ContentViewOffsetInfo> values() {
        if (mViews.isEmpty()) {
            return Collections.emptyIterator();
        }
        return new ContentViewOffsetInfoIterator();
    }

    /**
     * Entries of the group at anIndex, clamped the same way as in getViews.
     */
    Iterator<ContentViewOffsetInfo> values(int anIndex) {
        if (mViews.isEmpty()) {
            return Collections.emptyIterator();
        }
        return getViews(anIndex).iterator();
    }

    ContentView getLastView() {
        // Integer.MAX_VALUE clamps to the last group, so the result is the highest-offset view of
        // the last token's group, or null when there are no groups.
        FormattedViews theViews = getViews(Integer.MAX_VALUE);
        return theViews.isEmpty() ? null : theViews.last().getView();
    }

    Span getSpan() {
        return mSpan;
    }

    @Override public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mSpan == null) ? 0 : mSpan.hashCode());
        return result;
    }

    @Override public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        SpanInfo other = (SpanInfo)obj;
        if (mSpan == null) {
            if (other.mSpan != null) {
                return false;
            }
        }
        else if (!mSpan.equals(other.mSpan)) {
            return false;
        }
        return true;
    }

    /**
     * Returns how far a tree position lies off the views of the group at anIndex, walking its
     * entries in offset order. For an entry before the position, a SpanView computes the
     * correction from the distance into it, and other non-hyphen views reset it to 0. An entry at
     * the position resets the correction and stops the walk. A position before the first entry
     * gives a negative distance. Example: entries at 3 and 10 with a position at 1 yield 1 - 3 =
     * -2. A position at 5 yields viewOffsetCorrection(2, false) of the first view if it is a
     * SpanView, and the walk stops at 10.
     */
    int getTreePositionOffsetCorrection(TreePosition aPosition, int anIndex) {
        if (mViews.isEmpty()) {
            return 0;
        }

        int theCorrection = 0;

        Iterator<ContentViewOffsetInfo> theViewInfos = getViews(anIndex).iterator();
        while (theViewInfos.hasNext()) {
            ContentViewOffsetInfo theViewInfo = theViewInfos.next();
            ContentView theView = theViewInfo.getView();

            if (aPosition.getOffset() > theViewInfo.getOffset()) {
                if (theView instanceof SpanView) {
                    theCorrection = theView.viewOffsetCorrection(aPosition.getOffset() - theViewInfo.getOffset(), false);
                } else if (!theView.isHyphenView()) {
                    theCorrection = 0;
                }
                continue;
            } else if (aPosition.getOffset() == theViewInfo.getOffset()) {
                if (!theView.isHyphenView()) {
                    theCorrection = 0;
                }
            } else if (getViews(anIndex).first().equals(theViewInfo)) {
                if (aPosition.getOffset() < theViewInfo.getOffset() && !theView.isHyphenView()) {
                    theCorrection = aPosition.getOffset() - theViewInfo.getOffset();
                }
            }
            break;
        }

        return theCorrection;
    }

    /**
     * Clamps anIndex into 0 to size - 1, so negative values give the first group and large values
     * the last. With no groups, a fresh empty group is returned that is not stored in mViews, so
     * adding to it changes nothing here.
     */
    private FormattedViews getViews(int anIndex) {
        return mViews.isEmpty() ? new FormattedViews(new FormattingToken()) : mViews.get(Math.max(0, Math.min(mViews.size() - 1, anIndex)));
    }

    /**
     * Search for SpanViews with the given SpanItem ID
     * @param aSpanItemId the ID to search for
     * @return list of ContentViews
     */
    public List<ContentView> getSpanViewsByItemId(int aSpanItemId) {
        List<ContentView> theContentViews = new ArrayList<ContentView>();

        for (FormattedViews theIterator : mViews) {
            for (ContentViewOffsetInfo theContentViewOffset : theIterator) {
                if (theContentViewOffset.getSpanItemId() == aSpanItemId) {
                    theContentViews.add(theContentViewOffset.getView());
                    // Only the first match, the lowest offset, is taken per group, so the list
                    // holds at most one view per token group, in group order.
                    break;
                }
            }
        }

        return theContentViews;
    }

    /**
     * Sort key of a registered view, ordered by offset and then by span item id. equals and
     * hashCode use the same two fields, so two views with equal offset and item id count as the
     * same entry in a FormattedViews.
     */
    static class ContentViewOffsetInfo implements Comparable<ContentViewOffsetInfo> {
        private final int         mOffset;

        private final ContentView mView;

        private final int         mSpanItemId;

        public ContentViewOffsetInfo(int anOffset, ContentView aView) {
            super();
            this.mOffset = anOffset;
            this.mView = aView;
            // A null view, as used for search probes, gets item id 0.
            this.mSpanItemId = mView != null ? mView.getSpanItemId() : 0;
        }

        ContentView getView() {
            return mView;
        }

        public int getOffset() {
            return mOffset;
        }

        public int getSpanItemId() {
            return mSpanItemId;
        }

        @Override public int compareTo(ContentViewOffsetInfo anInfo) {
            int theResult = mOffset - anInfo.mOffset;
            if (theResult == 0) {
                theResult = mSpanItemId - anInfo.mSpanItemId;
            }
            return theResult;
        }

        @Override public String toString() {
            return "(" + mOffset + "#" + mSpanItemId + ")";
        }

        @Override public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + mOffset;
            result = prime * result + mSpanItemId;
            return result;
        }

        @Override public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            ContentViewOffsetInfo other = (ContentViewOffsetInfo)obj;
            if (mOffset != other.mOffset) {
                return false;
            }
            if (mSpanItemId != other.mSpanItemId) {
                return false;
            }
            return true;
        }
    }

    /**
     * Collection of views which have been created using the same token.
     */
    static class FormattedViews extends TreeSet<ContentViewOffsetInfo> {

        private static final long        serialVersionUID = 1L;

        /**
         * Token shared by all views in this set; the equality inherited from TreeSet ignores it.
         */
        private final FormattingToken mToken;

        FormattedViews(FormattingToken aToken) {
            this.mToken = aToken;
        }

        public FormattingToken getToken() {
            return mToken;
        }

        /**
         * Sums the lengths of all views in the group, passing the flag through to each view.
         */
        public int length(boolean andIncludeInvisibleChars) {
            int theResult = 0;
            for (ContentViewOffsetInfo cnt : this) {
                theResult += cnt.getView().length(andIncludeInvisibleChars);
            }
            return theResult;
        }
    }

    /**
     * Iterates the entries of all groups in mViews order and needs at least one group when
     * constructed. Each exhausted group moves it on by one group. getIndex names the group of the
     * entry last returned by next and stays valid until the next hasNext call. remove is
     * unsupported.
     */
    class ContentViewOffsetInfoIterator implements Iterator<ContentViewOffsetInfo> {
        private int                                mIndex;

        private Iterator<ContentViewOffsetInfo> mCurrent;

        ContentViewOffsetInfoIterator() {
            mIndex = 0;
            mCurrent = mViews.get(mIndex).iterator();
        }

        @Override public boolean hasNext() {
            if (mCurrent.hasNext()) {
                return true;
            }

            ++mIndex;
            if (mIndex >= mViews.size()) {
                return false;
            }

            mCurrent = mViews.get(mIndex).iterator();
            return mCurrent.hasNext();
        }

        @Override public ContentViewOffsetInfo next() {
            if (mCurrent.hasNext()) {
                return mCurrent.next();
            }

            ++mIndex;
            if (mIndex >= mViews.size()) {
                throw new NoSuchElementException();
            }

            mCurrent = mViews.get(mIndex).iterator();
            return mCurrent.next();
        }

        @Override public void remove() {
            throw new UnsupportedOperationException();
        }

        public int getIndex() {
            return mIndex;
        }

    }

    /**
     * One group per formatting token, in the order tokens were first registered; anIndex arguments
     * and getViewIndex results index into this list.
     */
    private final List<FormattedViews> mViews = new ArrayList<>();

    /**
     * Find the span contentview.
     */
    ContentView findView(AbstractPartInstance aPartInstance) {
        for (FormattedViews theViews : mViews) {
            for (ContentViewOffsetInfo theViewOffseInfo : theViews) {
                String theElementId = theViewOffseInfo.getView().getElementId();
                // Compares the part of the element id after its first dot, or the whole id when
                // there is no dot, case-insensitively with the decimal generated id; for example
                // an id "x.42" matches generated id 42.
                if ((theElementId != null) && (theElementId.substring(theElementId.indexOf('.') + 1)).equalsIgnoreCase(Long.toString(aPartInstance.getGeneratedId()))) {
                    return theViewOffseInfo.getView();
                }
            }
        }
        return null;
    }
}
