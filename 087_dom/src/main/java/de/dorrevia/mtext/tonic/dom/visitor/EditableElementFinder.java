/*
 * Walks a document tree as a visitor to find the next or previous caret position where text can be
 * entered. A candidate is either the start of the first span, image or attachment section after
 * crossing into a part the user roles may edit, or an input item the roles may fill in. findNext
 * resets all state through init, runs the visit and wraps the recorded position and part instance
 * in a NextEditableResult. The partStart and partEnd callbacks keep the permissions of the
 * innermost part current while the element callbacks test candidates. Nested subclasses restrict
 * the search to input items or pick a document's first editable position by page region.
 */
package de.dorrevia.mtext.tonic.dom.visitor;

import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.InlineField;
import de.dorrevia.mtext.tonic.dom.InlineRadioButton;
import de.dorrevia.mtext.tonic.dom.OptionalContainer;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.PartOperation;
import de.dorrevia.mtext.tonic.dom.style.propgroup.RegionProperties;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is used to find the next (or previous) element position in a document tree at which text input can
 * be noticed.
 */
public class EditableElementFinder extends DOMVisitorAdapter {

    /**
     * Start position of the search; init replaces it by the root for a null position, or by offset
     * 0 of the resolved element for an offset of Integer.MIN_VALUE or MAX_VALUE.
     */
    private TreePosition mPosition;
    private boolean mNext;
    private String[] mUserRoles;
    /**
     * Candidate found so far: a backward search keeps replacing it with the last candidate before
     * the start, while a forward search sets it and aborts, except when an input lookup only lands
     * on the start itself.
     */
    protected TreePosition mResult = null;
    /**
     * Becomes true once the visit reaches the element of mPosition in a matching instance, or from
     * the outset when no position is given; candidates are judged differently before and after
     * this point.
     */
    private boolean mPositionFound = false;
    /**
     * True only from entering a part (or returning to an editable enclosing part) until the next
     * span, image or attachment section ends; only then can an element start become a result.
     */
    protected boolean mPartStart = false;
    /**
     * EDIT permission of the innermost part being visited for mUserRoles; mInputAllowed below
     * holds its INPUT permission.
     */
    private boolean mEditable = false;
    private boolean mInputAllowed = false;
    private boolean mInputFocused = false; // If true then the position of an input field is only next if it points at
                                           // the next char, If false then it is also next when it equals the current
                                           // position.

    private AbstractPartInstance mResultInstance;
    /**
     * Part instance holding the caret; elements in another instance never match the start
     * position, and input items are compared against it.
     */
    private AbstractPartInstance mCaretInstance;

    /**
     * Finds the next tree position inside the specified element starting behind the specified base tree position.
     */
    public NextEditableResult findNext(Element root, TreePosition position, AbstractPartInstance caretInstance, boolean next, String[] userRoles) {
        return findNext(root, position, caretInstance, next, false, userRoles);
    }

    /**
     * Finds the next tree position inside the specified element starting behind the specified base tree position.
     */
    public NextEditableResult findNext(Element root, TreePosition position, boolean next, String[] userRoles) {
        // Uses the visitor's current part instance as the caret instance.
        return findNext(root, position, getCurrentInstance(), next, false, userRoles);
    }

    /**
     * Finds the next tree position inside the specified element starting behind the specified base tree position.
     * @param inputFocused if true then the position of an input field is only next if the position is behind the start
     *                     otherwise it is also next if the position equals the start offset of the input field.
     */
    public NextEditableResult findNext(Element root, TreePosition position, boolean next, boolean inputFocused, String[] userRoles) {
        return findNext(root, position, getCurrentInstance(), next, inputFocused, userRoles);
    }

    public NextEditableResult findNext(Element root, TreePosition position, AbstractPartInstance caretInstance, boolean next, boolean inputFocused, String[] userRoles) {
        init(root, position, caretInstance, next, inputFocused, userRoles);
        // Callbacks end the walk early by returning ABORT, so the fields hold whatever was
        // recorded up to that point when the result is built.
        try {
            root.accept(this, null);
        }
        catch (DOMVisitorException e) {
            // ignored, the result found so far is returned
        }
        // Either value can be null: the position when nothing qualified, the instance because some
        // branches record a position without it.
        return new NextEditableResult(mResult, mResultInstance);
    }

    private void init(Element root, TreePosition position, AbstractPartInstance caretInstance, boolean next, boolean inputFocused, String[] userRoles) {
        mCaretInstance = caretInstance;
        mResult = null;
        mResultInstance = null;
        mPosition = position;
        mUserRoles = userRoles;
        // Without a start position the search runs forward from the root, and every element
        // already counts as past the start.
        if (position == null) {
            mPosition = new TreePosition(root);
            mNext = true;
            mPositionFound = true;
            mInputFocused = false;
        }
        else {
            mNext = next;
            mInputFocused = inputFocused;
            mPositionFound = false;

            // Offsets at the integer extremes are not used as character offsets; the position is
            // rebuilt at offset 0 of the element it resolves to under root, keeping the inclusive
            // flag.
            if (position.getOffset() == Integer.MIN_VALUE || position.getOffset() == Integer.MAX_VALUE) {
                mPosition = new TreePosition((Element) position.resolve(root), 0, position.isInclusive());
            }
        }
        // Permissions start from the part enclosing root; with no enclosing part nothing is
        // editable or enterable until a part is entered during the visit.
        Part startingPart = ElementFinder.getParentPart(root);

        if (startingPart == null) {
            mEditable = false;
            mInputAllowed = false;
        } else {
            visitPart(startingPart);
        }
        // visitPart set mPartStart, but the root's own part must not make the first visited
        // element a part start.
        mPartStart = false;
    }

    /**
     * Each part entered switches the permissions to that part and marks a part start.
     */
    protected DOMVisitorResult partStart(DOMVisitor visitor, Part element, Map userData) throws DOMVisitorException {
        visitPart(element);
        return super.partStart(visitor, element, userData);
    }

    protected void visitPart(Part part) {
        mPartStart = true;
        setEditAllowed(part.isAllowed(mUserRoles, PartOperation.EDIT));
        setInputAllowed(part.isAllowed(mUserRoles, PartOperation.INPUT));
    }

    protected void setEditAllowed(boolean editable) {
        mEditable = editable;
    }

    protected void setInputAllowed(boolean inputAllowed) {
        mInputAllowed = inputAllowed;
    }

    protected DOMVisitorResult partEnd(DOMVisitor visitor, Part element, DOMVisitorResult currentResult) throws DOMVisitorException {
        // Leaving a part restores the permissions of the part enclosing it; with no enclosing part
        // the left part's permissions stay in effect.
        Part parent = ElementFinder.getParentPart(element.getParent());
        if (parent != null) {
            setEditAllowed(parent.isAllowed(mUserRoles, PartOperation.EDIT));
            setInputAllowed(parent.isAllowed(mUserRoles, PartOperation.INPUT));

            //  mPartStart should be true if we are in a new part which is not a parent of the current position
            if (mEditable && (mResult == null || !new TreePosition(parent).isInParentTreeOf(mResult) || (!mNext && !mPositionFound))) {
                mPartStart = true;
            }
        }
        return super.partEnd(visitor, element, currentResult);
    }

    public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException {
        // current is the span's offset-0 position; startFound is true only for the span holding
        // the start, the first time it is reached.
        TreePosition current = new TreePosition(element);
        boolean startFound = checkCurrentPosition(current);
        if (mPositionFound) {
            if (mNext) {
                // Forward: the first span after a part boundary in an editable part wins, unless
                // it holds the start itself, or an instance was already recorded and this span
                // lies in the caret instance.
                if (mPartStart && mEditable && !startFound && (mResultInstance == null || !checkInstances(getCurrentInstance()))) {
                    mResult = current;
                    mResultInstance = getCurrentInstance();
                    return DOMVisitorResult.ABORT;
                }
                else if (mInputAllowed) {
                    // Otherwise the next input item is searched from the start offset in the
                    // start's own span, or from the span's beginning in later spans.
                    mResult = getNextInput(element, startFound ? mPosition : current, true);
                    if (mResult != null) {
                        mResultInstance = getCurrentInstance();
                        // A hit equal to the start in the caret instance (or with an unknown
                        // instance) is kept but the walk goes on, so a later candidate can replace
                        // it.
                        if (mPosition.equals(mResult) &&
                            (mCaretInstance == null || getCurrentInstance() == null || ((Object) mCaretInstance).equals(getCurrentInstance()))) {
                            return DOMVisitorResult.CONTINUE;
                        }
                        else {
                            return DOMVisitorResult.ABORT;
                        }
                    }
                }
            }
            else {
                // Backward, in the span holding the start: the nearest input item before the start
                // wins, else the span's beginning if it is an editable part start and not the same
                // caret place as the start; the search ends either way, keeping any earlier
                // candidate.
                TreePosition previous = getNextInput(element, mPosition, false);
                if (previous == null) {
                    if (mPartStart && mEditable && !isSamePosition(mPosition, current, element)) {
                        // Position at beginning of current span
                        mResult = current;
                    }
                }
                else {
                    // Position at input element in current span
                    mResult = previous;
                }
                return DOMVisitorResult.ABORT;
            }
        }
        else if (!mNext) {
            // Backward before the start: a span in an instance other than the caret's records that
            // instance alongside the candidates.
            if (mCaretInstance != null && !((Object) mCaretInstance).equals(getCurrentInstance())) {
                mResultInstance = getCurrentInstance();
            }

            //  check whether a input field exists prior to the start position.
            if (mInputAllowed) {
                // Scans backward from the span's last item; item offset 1 keeps that last item
                // from being taken as the start's own field, so an input item at the very end is
                // found.
                TreePosition last = getNextInput(
                    element, new TreePosition(element, element.length(getCurrentInstance())),
                    false, element.getItemCount() - 1, 1);
                if (last != null) {
                    mResult = last;
                    return DOMVisitorResult.CONTINUE;
                }
            }

            // With no input item, the span's beginning becomes the candidate if it follows a part
            // boundary in an editable part; later spans overwrite it.
            if (mPartStart && mEditable) {
                mResult = current;
            }
        }
        return DOMVisitorResult.CONTINUE;
    }

    /**
     * True only when both instances are known and equal; an unknown instance never counts as the
     * caret instance here.
     */
    private boolean checkInstances(AbstractPartInstance instanceToCheck) {
        if (mCaretInstance != null &&
            instanceToCheck != null) {
            return ((Object) mCaretInstance).equals(instanceToCheck);
        }
        else {
            return false;
        }
    }

    public DOMVisitorResult visitSpanEnd(Span element, DOMVisitorResult currentResult) throws DOMVisitorException {
        // Only the first element after a part boundary counts as a part start.
        mPartStart = false;
        return super.visitSpanEnd(element, currentResult);
    }

    private TreePosition getNextInput(Span span, TreePosition position, boolean next) {
        // Maps the character offset to an item index and item offset inside the span; the
        // inclusive flag is dropped for forward searches focused on an input field.
        Span.CharPosition pos = span.getCharPosition(position.getOffset(), position.isInclusive() && (!next || !mInputFocused), getCurrentInstance(), position.getSpanItemId());
        return getNextInput(span, position, next, pos.getItemIndex(), pos.getItemOffset());
    }

    private TreePosition getNextInput(Span span, TreePosition position, boolean next, int itemIndex, int itemOffset) {
        int inc, limit;
        // Scans from itemIndex towards the end (forward) or the beginning (backward); limit is one
        // step past the last index tested.
        if (next) {
            inc = 1;
            limit = span.getItemCount();
        }
        else {
            inc = -1;
            limit = -1;
        }

        boolean sameInstance = checkInstances(getCurrentInstance());


        boolean equalElement = position.equalElement(mPosition);
        // When scanning from exactly the start offset with input focus, the starting item itself
        // is skipped (forward only in the caret instance), so the field holding the caret is not
        // returned again.
        int start = equalElement && position.getOffset() == mPosition.getOffset() &&
                    mInputFocused && (!next || sameInstance) ?
                    itemIndex + inc : itemIndex;
        for (int i = start; i != limit; i += inc) {
            SpanItem item = span.getItems().get(i);
            // Inline fields and radio buttons yield the position one past their text start; in a
            // different instance even the start's own field qualifies.
            if (item instanceof InlineField || item instanceof InlineRadioButton) {
                if (!isSameInputFieldPosition(equalElement, next, itemIndex, i, itemOffset) || !sameInstance) {
                    return new TreePosition(span, span.getItemTextStartPosition(item, getCurrentInstance()) + 1);
                }
            }
            else if (item instanceof Data) {
                Data data = (Data)item;
                // Data items count only when editable with a non-empty expression; they yield a
                // non-inclusive position at their text start tagged with the item id, without the
                // instance check used for fields.
                if (data.isEditable() && data.getExpression() != null && !data.getExpression().isEmpty()) {
                    if (!isSameInputFieldPosition(equalElement, next, itemIndex, i, itemOffset)) {
                        TreePosition treePosition = new TreePosition(span, span.getItemTextStartPosition(item, getCurrentInstance()), false);
                        treePosition.setSpanItemId(item.getSpanItemId());
                        return treePosition;
                    }
                }
            }
        }
        return null;
    }

    /**
     * True when currentIndex is the item holding the start and the start counts as inside it:
     * always with input focus, else when a forward start is past the item's first character or a
     * backward start is at its beginning. Example: forward with caret at item offset 2 of item 3,
     * item 3 is skipped; at offset 0 it is returned.
     */
    private boolean isSameInputFieldPosition(boolean equalElement, boolean next, int itemIndex, int currentIndex, int itemOffset) {
        return equalElement && currentIndex == itemIndex &&
               (mInputFocused || (next && itemOffset > 0) || (!next && itemOffset == 0));
    }

    /**
     * Two positions denote the same caret place when equal, or when one is the end of a span and
     * the other is offset 0 of the span directly next to it in the same parent content element.
     */
    private boolean isSamePosition(TreePosition position1, TreePosition position2, Span span) {
        if (position1.equals(position2)) {
            return true;
        }
        // The direction from position1 to position2 decides which span must follow which.
        boolean next = position1.compareTo(position2) < 0;

        Element element = position1.resolve(span);
        if (!(element instanceof Span)) {
            return false;
        }
        Span span1 = (Span)element;
        element = position2.resolve(span);
        if (!(element instanceof Span)) {
            return false;
        }
        Span span2 = (Span)element;

        // Forward example: span A of length 5 directly followed by span B makes (A,5) and (B,0)
        // the same place, while (A,4) and (B,0) are not.
        if (span2 == ElementFinder.findNextElement(
            (Element)span1.getParentContentElement(), span1, next)) {
            if (next) {
                return position1.getOffset() == span1.length(getCurrentInstance()) && position2.getOffset() == 0;
            }
            else {
                return position2.getOffset() == span2.length(getCurrentInstance()) && position1.getOffset() == 0;
            }
        }
        else {
            return false;
        }
    }

    public DOMVisitorResult visitImageStart(Image element, Map userData) throws DOMVisitorException {
        return visitImageElementStart(element);
    }

    public DOMVisitorResult visitImageEnd(Image element, DOMVisitorResult currentResult) throws DOMVisitorException {
        mPartStart = false;
        return super.visitImageEnd(element, currentResult);
    }

    public DOMVisitorResult visitAttachmentSectionStart(AttachmentSection element, Map userData) throws DOMVisitorException {
        return visitImageElementStart(element);
    }

    public DOMVisitorResult visitAttachmentSectionEnd(AttachmentSection element, DOMVisitorResult currentResult) throws DOMVisitorException {
        mPartStart = false;
        return super.visitAttachmentSectionEnd(element, currentResult);
    }

    /**
     * Images and attachment sections are atomic candidates: forward after the start, the first one
     * at an editable part start wins unless it is the start's own element; backward, reaching the
     * start ends the search, and each editable part-start one before it becomes the candidate with
     * its instance.
     */
    private DOMVisitorResult visitImageElementStart(AbstractElement element) {
        TreePosition current = new TreePosition(element);
        boolean startFound = checkCurrentPosition(current);

        if (mPositionFound) {
            if (mNext) {
                if (mPartStart && mEditable && !startFound) {
                    mResult = current;
                    mResultInstance = getCurrentInstance();
                    return DOMVisitorResult.ABORT;
                }
            }
            else {
                return DOMVisitorResult.ABORT;
            }
        }
        else if (!mNext && mPartStart && mEditable) {
            mResultInstance = getCurrentInstance();
            mResult = current;
        }
        return DOMVisitorResult.CONTINUE;
    }

    private boolean checkCurrentPosition(TreePosition current) {
        // Instances match when either is unknown, so a search without a caret instance matches the
        // first element equal to the start's element.
        boolean equalsInstance = mCaretInstance != null && getCurrentInstance() != null ? ((Object) mCaretInstance).equals(getCurrentInstance()) : true;
        if (!mPositionFound &&
            equalsInstance) {
            // Latches: once true, later calls return false, so startFound marks only the first
            // match.
            mPositionFound = current.equalElement(mPosition);
            return mPositionFound;
        }
        else {
            return false;
        }
    }

    /**
     * Variant that never treats a part as editable, so only input items in parts granting INPUT
     * can become results.
     */
    public static class InputElementFinder extends EditableElementFinder {

        public InputElementFinder() {
        }

        /**
         * Binds the search to one part instance by making it the only entry of the current
         * instance path.
         */
        public InputElementFinder(AbstractPartInstance abstractPartInstance) {

            PartInstancePath path = new PartInstancePath();
            path.push(abstractPartInstance);
            setCurrentInstancePath(path);
        }

        @Override
        protected void setEditAllowed(boolean editable) {
            super.setEditAllowed(false);
        }


    }

    /**
     * Finds the first editable position of a document, preferring page regions in the order given,
     * and otherwise taking any region that has a candidate.
     */
    public static class DocumentFirstEditableElementFinder extends EditableElementFinder {
        /**
         * Candidate per region name for the section being visited; cleared at each section start.
         */
        private final Map<String, TreePosition> mPositions = new HashMap<String, TreePosition>();
        private List<String> mRegions;

        /**
         * Outermost container being visited; its candidate is filed under its region.
         */
        private AbstractContainer mTopContainer = null;

        /**
         * Find the first editable element position in the specified root element where the specified regions
         * (header, footer, ...) are searched in the order as defined in the regions list.
         *
         * @param root the root element to search the element position for.
         * @param regions the regions to be searched in order of their preference.
         * @param userRoles the user roles to consider.
         *
         * @return the element position found.
         */
        public TreePosition find(Element root, List<String> regions, String[] userRoles) {
            mRegions = regions;
            // A null start makes findNext search forward from the root with every element past the
            // start.
            return findNext(root, null, getCurrentInstance(), true, userRoles).getTreePosition();
        }

        public DOMVisitorResult visitSectionStart(Section element, Map userData) throws DOMVisitorException {
            // Children are visited here one at a time so the search stops after the first child
            // that leaves a result; SKIP_CHILDREN keeps the adapter from visiting them again.
            mPositions.clear();
            for (Element child : element.getChildren()) {
                child.accept(this, null);

                if (mResult != null) {
                    return DOMVisitorResult.ABORT;
                }
            }
            return DOMVisitorResult.SKIP_CHILDREN;
        }

        public DOMVisitorResult visitSectionEnd(Section element, DOMVisitorResult currentResult) throws DOMVisitorException {
            // Without a result from the first region, the stored candidates decide the outcome in
            // region order.
            resolveResult();
            return mResult == null ? DOMVisitorResult.CONTINUE : DOMVisitorResult.ABORT;
        }

        private void resolveResult() {
            if (mResult != null) {
                return;
            }
            for (String region : mRegions) {
                TreePosition position = mPositions.get(region);
                if (position != null) {
                    mResult = position;
                    return;
                }
            }
            // No preferred region has a candidate, so any stored one is taken; HashMap iteration
            // order is not insertion order, so which one is unspecified when several exist.
            Collection<TreePosition> values = mPositions.values();
            if (!values.isEmpty()) {
                mResult = values.iterator().next();
            }
        }

        public DOMVisitorResult visitContainerStart(AbstractContainer element, Map userData) throws DOMVisitorException {
            return onContainerStart(element);
        }

        public DOMVisitorResult visitContainerEnd(AbstractContainer element, DOMVisitorResult currentResult) throws DOMVisitorException {
            return onContainerEnd(element, currentResult);
        }

        public DOMVisitorResult visitStaticContainerStart(StaticContainer element, Map userData) throws DOMVisitorException {
            return onContainerStart(element);
        }

        public DOMVisitorResult visitStaticContainerEnd(StaticContainer element, DOMVisitorResult currentResult) throws DOMVisitorException {
            return onContainerEnd(element, currentResult);
        }

        protected DOMVisitorResult onContainerStart(AbstractContainer container) {
            // Only the outermost container counts; a region that already has a candidate is
            // skipped, otherwise the container's first editable element becomes a part start.
            if (mTopContainer == null) {
                String region = getRegionName(container);
                TreePosition position = mPositions.get(region);
                if (position != null) {
                    return DOMVisitorResult.SKIP_CHILDREN;
                }
                mTopContainer = container;
                mPartStart = true;
            }
            return DOMVisitorResult.CONTINUE;
        }

        protected DOMVisitorResult onContainerEnd(AbstractContainer container, DOMVisitorResult currentResult) {
            // Leaving the outermost container files its candidate under the region; only a result
            // in the first preferred region, or any result when no regions are given, stays set
            // and stops the search.
            if (mTopContainer == container) {
                mTopContainer = null;
                if (mResult != null) {
                    String region = getRegionName(container);
                    mPositions.put(region, mResult);

                    // The first region has the highest priority, a result in another region is only remembered
                    if (!Utils.isEmpty(mRegions) && !region.equals(mRegions.get(0))) {
                        mResult = null;
                    }
                }
            }
            return currentResult;
        }

        private String getRegionName(AbstractContainer container) {
            // A container without a region reference is filed under the name "Body".
            return Utils.stringValue((String)container.getStyle().getProperty(RegionProperties.REGION_REF), "Body");
        }

        /**
         * Optional containers, images and attachment sections are not searched; their end
         * callbacks pass the result through unchanged.
         */
        public DOMVisitorResult visitOptionalContainerStart(OptionalContainer element, Map userData) throws DOMVisitorException {
            return DOMVisitorResult.SKIP_CHILDREN;
        }

        public DOMVisitorResult visitImageStart(Image element, Map userData) throws DOMVisitorException {
            // images are skipped
            return DOMVisitorResult.SKIP_CHILDREN;
        }

        public DOMVisitorResult visitImageEnd(Image element, DOMVisitorResult currentResult) throws DOMVisitorException {
            return currentResult;
        }

        public DOMVisitorResult visitAttachmentSectionStart(AttachmentSection element, Map userData) throws DOMVisitorException {
            return DOMVisitorResult.SKIP_CHILDREN;
        }

        public DOMVisitorResult visitAttachmentSectionEnd(AttachmentSection element, DOMVisitorResult currentResult) throws DOMVisitorException {
            return currentResult;
        }
    }

    /**
     * Holds the position found and the part instance it was found in; either may be null.
     */
    public static class NextEditableResult {
        private TreePosition mTreePosition;
        private AbstractPartInstance mInstance;

        public NextEditableResult(TreePosition position, AbstractPartInstance instace) {
            mTreePosition = position;
            mInstance = instace;
        }

        public TreePosition getTreePosition() {
            return mTreePosition;
        }

        public AbstractPartInstance getInstance() {
            return mInstance;
        }
    }
}
