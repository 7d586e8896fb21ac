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
 * Finds the next editable element based on the specified position.<br>
 * Search forward or backward is selectable.
 */
public class EditableElementFinder
        extends DOMVisitorAdapter
{
    private TreePosition mPosition;

    private boolean mNext;

    private String[] mUserRoles;

    protected TreePosition mResult = null;

    private boolean mPositionFound = false;

    protected boolean mPartStart = false;

    private boolean mEditable = false;

    private boolean mInputAllowed = false;

    private boolean mInputFocused = false;

    private AbstractPartInstance mResultInstance;

    private AbstractPartInstance mCaretInstance;

    /**
     * Delegates with no focused input, so a field at the start position is not skipped just for
     * having focus.
     */
    public NextEditableResult findNext(Element pRoot, TreePosition pPosition, AbstractPartInstance pCaretInstance, boolean pNext,
                               String[] pUserRoles)
    {
        return findNext(pRoot, pPosition, pCaretInstance, pNext, false, pUserRoles);
    }


    /**
     * The visitor's current instance before traversal is taken as the caret instance.
     */
    public NextEditableResult findNext(Element pRoot, TreePosition pPosition, boolean pNext,
                                       String[] pUserRoles)
    {
        return findNext(pRoot, pPosition, getCurrentInstance(), pNext, false, pUserRoles);
    }


    public NextEditableResult findNext(Element pRoot, TreePosition pPosition, boolean pNext,
                               boolean pInputFocused, String[] pUserRoles)
    {
        return findNext(pRoot, pPosition, getCurrentInstance(), pNext, pInputFocused, pUserRoles);
    }


    public NextEditableResult findNext(Element pRoot, TreePosition pPosition, AbstractPartInstance pCaretInstance, boolean pNext,
                       boolean pInputFocused, String[] pUserRoles)
    {
        // init clears mResult and mResultInstance, so nothing recorded by an earlier search on
        // this finder is seen at the start of the next one.
        init(pRoot, pPosition, pCaretInstance, pNext, pInputFocused, pUserRoles);
        try {
            pRoot.accept(this, null);
        } catch (DOMVisitorException e) {
            // ignored, the result found so far is returned
        }
        // Both values are null when nothing was found; the instance may also be null alongside a
        // found position.
        return new NextEditableResult(mResult, mResultInstance);
    }

    private void init(Element pRoot, TreePosition pPosition, AbstractPartInstance pCaretInstance, boolean pNext, boolean pInputFocused, String[] pUserRoles)
    {
        mCaretInstance = pCaretInstance;
        mResult = null;
        mResultInstance = null;
        mPosition = pPosition;
        mUserRoles = pUserRoles;
        // A null position means the search starts at the root, always forward, and is treated as
        // already found, so the first editable element qualifies.
        if (pPosition == null) {
            mPosition = new TreePosition(pRoot);
            mNext = true;
            mPositionFound = true;
            mInputFocused = false;
        }
        else {
            mNext = pNext;
            mInputFocused = pInputFocused;
            mPositionFound = false;
            if (pPosition.getOffset() == Integer.MIN_VALUE || pPosition.getOffset() == Integer.MAX_VALUE) {
                // offset at min or max value is replaced by the start of the resolved element
                mPosition = new TreePosition(pPosition.resolve(pRoot), 0, pPosition.isInclusive());
            }
        }
        // Seeds the edit and input flags from the part enclosing the root, so content visited
        // before any part start uses that part's rights; without a part nothing is editable.
        Part part = ElementFinder.getParentPart(pRoot);
        if (part == null) {
            mEditable = false;
            mInputAllowed = false;
        }
        else {
            visitPart(part);
        }
        // The enclosing part seeded above must not count as a freshly entered part; only parts
        // entered during traversal offer a part-level result.
        mPartStart = false;
    }


    @Override
    protected DOMVisitorResult partStart(DOMVisitor pVisitor, Part pElement, Map pUserData) throws DOMVisitorException
    {
        // Flags must be set before super visits the part's children.
        visitPart(pElement);
        return super.partStart(pVisitor, pElement, pUserData);
    }


    protected void visitPart(Part pPart)
    {
        // Marks the next span or image as the first content of a part, which may be taken as a
        // part-level result; span and image ends clear it.
        mPartStart = true;
        setEditAllowed(pPart.isAllowed(mUserRoles, PartOperation.EDIT));
        setInputAllowed(pPart.isAllowed(mUserRoles, PartOperation.INPUT));
    }


    protected void setEditAllowed(boolean pAllowed)
    {
        mEditable = pAllowed;
    }


    protected void setInputAllowed(boolean pAllowed)
    {
        mInputAllowed = pAllowed;
    }

    @Override
    protected DOMVisitorResult partEnd(DOMVisitor pVisitor, Part pElement, DOMVisitorResult pCurrentResult) throws DOMVisitorException
    {
        // On leaving a nested part, the enclosing part's rights apply again. Without an enclosing
        // part, the nested part's flags stay in effect.
        Part parent = ElementFinder.getParentPart(pElement.getParent());
        if (parent != null) {
            setEditAllowed(parent.isAllowed(mUserRoles, PartOperation.EDIT));
            setInputAllowed(parent.isAllowed(mUserRoles, PartOperation.INPUT));
            if (mEditable) {
                // Re-opens a part start for content after the nested part when there is no result
                // yet, the result lies outside the parent part, or a backward search has not
                // reached the start.
                if (mResult == null || !new TreePosition(parent).isInParentTreeOf(mResult) || (!mNext && !mPositionFound)) {
                    mPartStart = true;
                }
            }
        }
        return super.partEnd(pVisitor, pElement, pCurrentResult);
    }


    /**
     * Span start - searches for input fields and editable data within the span.
     */
    @Override
    public DOMVisitorResult visitSpanStart(Span pSpan, Map pData) throws DOMVisitorException
    {
        TreePosition current = new TreePosition(pSpan);
        // True only for the span holding the start position, and only on the visit that first
        // reaches it.
        boolean startFound = checkCurrentPosition(current);
        if (mPositionFound) {
            // current position found
            if (mNext) {
                // The start span itself is excluded so the caret moves to a different element.
                if (mPartStart && mEditable && !startFound) {
                    // we use an own or a parent part as result if allowed
                    if (mResultInstance == null || !checkInstances(getCurrentInstance())) {
                        mResult = current;
                        mResultInstance = getCurrentInstance();
                        return DOMVisitorResult.ABORT;
                    }
                }
                if (mInputAllowed) {
                    // search for next input element
                    mResult = getNextInput(pSpan, startFound ? mPosition : current, /*pNext*/true);
                    if (mResult != null) {
                        mResultInstance = getCurrentInstance();
                        // mResult keeps this position while the search goes on; a later span
                        // searched with input allowed overwrites it.
                        if (mPosition.equals(mResult) && (mCaretInstance == null || getCurrentInstance() == null || mCaretInstance.equals(getCurrentInstance()))) {
                            // input field is at the start position, we need to search further
                            return DOMVisitorResult.CONTINUE;
                        }
                        else {
                            return DOMVisitorResult.ABORT;
                        }
                    }
                }
            }
            else {
                // search for last input element
                TreePosition previous = getNextInput(pSpan, mPosition, /*pNext*/false);
                if (previous == null) {
                    if (mPartStart && mEditable && !isSamePosition(mPosition, current, pSpan)) {
                        // same position may be met if TreePosition is inclusive
                        // use own part if allowed and no previous position has been found.
                        // note: current position is start position
                        mResult = current;
                    }
                }
                else {
                    // mResultInstance keeps whatever instance was recorded before the start was
                    // reached.
                    mResult = previous;
                    // note, we do not override an existing part instance
                }
                // A backward search always stops at the start span; mResult then holds the nearest
                // earlier candidate, or null.
                return DOMVisitorResult.ABORT;
            }
        }
        else {
            // Before the start, every candidate overwrites the previous one, so the last one
            // recorded is the nearest preceding the start.
            if (!mNext) {
                // take last element found
                // take own parent part if allowed
                if (mCaretInstance != null && !mCaretInstance.equals(getCurrentInstance())) {
                    mResultInstance = getCurrentInstance();
                }
                if (mInputAllowed) {
                    // search for last input element starting from the span's end
                    TreePosition last = getNextInput(pSpan, new TreePosition(pSpan, pSpan.length(getCurrentInstance())),
                            /*pNext*/false, pSpan.getItemCount() - 1, 1);
                    if (last != null) {
                        mResult = last;
                        // Continues so a later span closer to the start can replace this
                        // candidate.
                        return DOMVisitorResult.CONTINUE;
                    }
                }
                if (mPartStart && mEditable) {
                    mResult = current;
                }
            }
        }
        return DOMVisitorResult.CONTINUE;
    }

    private boolean checkInstances(AbstractPartInstance instanceToCheck) {
        // Unlike checkCurrentPosition, a null instance here never counts as a match.
        if (mCaretInstance == null || instanceToCheck == null) {
            return false;
        }
        return mCaretInstance.equals(instanceToCheck);
    }

    @Override
    public DOMVisitorResult visitSpanEnd(Span pElement, DOMVisitorResult pCurrentResult) throws DOMVisitorException
    {
        mPartStart = false;
        return super.visitSpanEnd(pElement, pCurrentResult);
    }


    /**
     * Searches for the next input element.<br>
     * Returns null if there is no input element.
     * @param pSpan The span.
     * @param pPosition The position.
     * @param pNext Searches for next or previous input position.
     * @return The tree position or null.
     */
    private TreePosition getNextInput(Span pSpan, TreePosition pPosition, boolean pNext)
    {
        // Inclusiveness is honored for backward search and for forward search without focused
        // input; a forward search from a focused input ignores it.
        Span.CharPosition pos = pSpan.getCharPosition(pPosition.getOffset(), pPosition.isInclusive() && (!pNext || !mInputFocused),
                                                      getCurrentInstance(), pPosition.getSpanItemId());
        return getNextInput(pSpan, pPosition, pNext, pos.getItemIndex(), pos.getItemOffset());
    }


    /**
     * Searches for the next input element.<br>
     * Returns null if there is no input element.
     * @param pSpan The span.
     * @param pPosition The position.
     * @param pNext Searches for next or previous input position.
     * @param pItemIndex The span items index where the position has been found.
     * @param pItemOffset The span items offset of the position.
     * @return The tree position or null.
     */
    private TreePosition getNextInput(Span pSpan, TreePosition pPosition, boolean pNext,
                                      int pItemIndex, int pItemOffset)
    {
        // limit is an exclusive bound: the item count forward, -1 backward.
        int inc, limit;
        if (pNext) {
            inc = 1;
            limit = pSpan.getItemCount();
        }
        else {
            inc = -1;
            limit = -1;
        }
        boolean sameInstance = checkInstances(getCurrentInstance());
        boolean equalElement = pPosition.equalElement(mPosition);
        // search for next input starting from the item found
        // note: if inputFocused is not set and we search for next input take the next one
        int start = equalElement && pPosition.getOffset() == mPosition.getOffset()
                    && mInputFocused && (!pNext || sameInstance) ? pItemIndex + inc : pItemIndex;
        for (int i = start; i != limit; i = i + inc) {
            SpanItem item = pSpan.getItems().get(i);
            if (item instanceof InlineField || item instanceof InlineRadioButton) {
                // Fields at the start position are skipped only within the caret instance; data
                // items below are skipped in any instance.
                if (isSameInputFieldPosition(equalElement, pNext, pItemIndex, i, pItemOffset) && sameInstance) {
                    continue;
                }
                // The field position is one past its text start, e.g. a text start of 10 gives
                // offset 11; data positions below use the text start itself, are not inclusive and
                // carry the span item id.
                return new TreePosition(pSpan, pSpan.getItemTextStartPosition(item, getCurrentInstance())+1);
            }
            if (item instanceof Data) {
                Data data = (Data) item;
                // Data qualifies only when editable and bound to a non-empty expression.
                if (data.isEditable() && data.getExpression() != null && !data.getExpression().isEmpty()) {
                    if (isSameInputFieldPosition(equalElement, pNext, pItemIndex, i, pItemOffset)) {
                        continue;
                    }
                    TreePosition treePosition = new TreePosition(pSpan, pSpan.getItemTextStartPosition(item, getCurrentInstance()), false);
                    treePosition.setSpanItemId(item.getSpanItemId());
                    return treePosition;
                }
            }
        }
        return null;
    }

    /**
     * Checks whether the position is the same position of a field.<br>
     * Skips fields where the cursor will not be placed.
     * @param equalElement Whether the checked position's element equals the searched position's element.
     * @param next Searches for next or previous input position.
     * @param pItemIndex The span items index where the position has been found.
     * @param pCurrentItemIndex The span items index.
     * @param pItemOffset The span items offset of the position.
     * @return True if the current item is the item of the searched position.
     */
    private boolean isSameInputFieldPosition(boolean equalElement, boolean next, int pItemIndex, int pCurrentItemIndex, int pItemOffset) {
        // Only the item holding the start position in the same element matches: always with
        // focused input, going forward when the caret is inside it (offset > 0), going backward
        // when the caret is at its start (offset 0).
        if (equalElement && pCurrentItemIndex == pItemIndex
                && (mInputFocused || (next && pItemOffset > 0) || (!next && pItemOffset == 0))) {
            return true;
        }
        else {
            return false;
        }
    }


    private boolean isSamePosition(TreePosition pPosition1, TreePosition pPosition2, Span pSpan)
    {
        if (pPosition1.equals(pPosition2)) {
            return true;
        }
        // Direction follows the order of the two positions.
        boolean next = pPosition1.compareTo(pPosition2) < 0;
        Element e = pPosition1.resolve(pSpan);
        if (!(e instanceof Span)) {
            return false;
        }
        Span span1 = (Span) e;
        e = pPosition2.resolve(pSpan);
        if (!(e instanceof Span)) {
            return false;
        }
        Span span2 = (Span) e;
        // Only the adjacent span within span1's parent content element is considered.
        Element sestElement = ElementFinder.findNextElement((Element) span1.getParentContentElement(), span1, next);
        if (span2 == sestElement) {
            // treat positions between adjacent spans at their joining ends as equal positions
            if (next) {
                if (pPosition1.getOffset() == span1.length(getCurrentInstance()) && pPosition2.getOffset() == 0) {
                    return true;
                }
            }
            else {
                if (pPosition2.getOffset() == span2.length(getCurrentInstance()) && pPosition1.getOffset() == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public DOMVisitorResult visitImageStart(Image pImage, Map pData) throws DOMVisitorException
    {
        return visitImageElementStart(pImage);
    }


    @Override
    public DOMVisitorResult visitImageEnd(Image pElement, DOMVisitorResult pCurrentResult) throws DOMVisitorException
    {
        mPartStart = false;
        return super.visitImageEnd(pElement, pCurrentResult);
    }


    @Override
    public DOMVisitorResult visitAttachmentSectionStart(AttachmentSection pAttachment, Map pData) throws DOMVisitorException
    {
        return visitImageElementStart(pAttachment);
    }


    @Override
    public DOMVisitorResult visitAttachmentSectionEnd(AttachmentSection pElement, DOMVisitorResult pCurrentResult) throws DOMVisitorException
    {
        mPartStart = false;
        return super.visitAttachmentSectionEnd(pElement, pCurrentResult);
    }


    /**
     * Image start - checks the part to determine editable.
     */
    private DOMVisitorResult visitImageElementStart(AbstractElement pElement)
    {
        TreePosition current = new TreePosition(pElement);
        boolean startFound = checkCurrentPosition(current);
        // Same flow as for spans, but images and attachment sections offer only part-level
        // results, never inputs.
        if (mPositionFound) {
            // current position found
            if (mNext) {
                if (mPartStart && mEditable && !startFound) {
                    mResult = current;
                    mResultInstance = getCurrentInstance();
                    return DOMVisitorResult.ABORT;
                }
                else {
                    return DOMVisitorResult.CONTINUE;
                }
            }
            else {
                // A backward search stops once the start is reached, keeping the candidate found
                // before it.
                return DOMVisitorResult.ABORT;
            }
        }
        else {
            if (!mNext) {
                // take last element found
                if (mPartStart && mEditable) {
                    mResultInstance = getCurrentInstance();
                    mResult = current;
                }
            }
            return DOMVisitorResult.CONTINUE;
        }
    }


    /**
     * Checks whether current visited position is specified position.<br>
     * This is the case if the current instance is equal to the caret instance and the given position is equal
     * to the current tree position.
     * @param current The current tree position.
     * @return True if found position is specified one.
     */
    private boolean checkCurrentPosition(TreePosition current) {
        // A null caret or current instance counts as matching.
        boolean equalsInstance = mCaretInstance == null || getCurrentInstance() == null || mCaretInstance.equals(getCurrentInstance());
        // Once found, later calls return false, so startFound is true for one element only.
        if (mPositionFound || !equalsInstance) {
            return false;
        }
        // Compares elements only; the offset within the element is ignored.
        mPositionFound = current.equalElement(mPosition);
        return mPositionFound;
    }

    /**
     * Finds input elements only; editing of parts is never taken as result.
     */
    public static class InputElementFinder
        extends EditableElementFinder
    {
        /**
         * Constructor.
         */
        public InputElementFinder() {
        }

        /**
         * Constructor.
         * @param instance The instance to start the search from.
         */
        public InputElementFinder(AbstractPartInstance instance) {
            // Seeds the instance path with the given instance before any search.
            PartInstancePath path = new PartInstancePath();
            path.push(instance);
            setCurrentInstancePath(path);
        }

        /**
         * Edit is set not allowed.<br>
         * This ensures that only input elements are found.
         * @param pAllowed Is editable allowed.
         */
        @Override
        protected void setEditAllowed(boolean pAllowed)
        {
            // Ignores the argument: mEditable is always false, so part-level results are never
            // taken, only fields and editable data.
            super.setEditAllowed(false);
        }
    }

    /**
     * Finds the first editable element in a document relative to the document's regions.<br>
     * A result in the first region is taken directly. Otherwise results of the other regions are collected
     * and the first one in the order of the given regions is taken, or else any found result.
     */
    public static class DocumentFirstEditableElementFinder
        extends EditableElementFinder
    {
        private final Map<String,TreePosition> mPositions = new HashMap<>(); // key is region name, value is found position for that region

        private List<String> mRegions;

        private AbstractContainer mTopContainer = null; // top level container currently searched

        /**
         * Searches for the first editable element in a document.
         * @param root The document root to search for.
         * @param regions The regions in order of priority (top priority first).
         * @param userRoles The current user roles.
         * @return The found position.
         */
        public TreePosition find(Element root, List<String> regions, String[] userRoles) {
            this.mRegions = regions;
            // A null position gives a forward search from the document start.
            return findNext(root, null, getCurrentInstance(),true, userRoles).getTreePosition();
        }

        @Override
        public DOMVisitorResult visitSectionStart(Section pSection, Map pData) throws DOMVisitorException
        {
            // Positions are collected per section. Children are visited here and SKIP_CHILDREN
            // keeps them from being visited twice; a result left in mResult can only come from the
            // first region or from a search without region priorities.
            mPositions.clear();
            for (Element e : pSection.getChildren()) {
                e.accept(this, null);
                if (mResult != null) {
                    return DOMVisitorResult.ABORT;
                }
            }
            return DOMVisitorResult.SKIP_CHILDREN;
        }

        /**
         * Resolves the result from the positions found per region.
         */
        @Override
        public DOMVisitorResult visitSectionEnd(Section pSection, DOMVisitorResult pCurrentResult)  throws DOMVisitorException
        {
            resolveResult();
            return mResult == null ? DOMVisitorResult.CONTINUE : DOMVisitorResult.ABORT;
        }


        /**
         * Resolves the result to the found element.
         */
        private void resolveResult() {

            // A result from the first region wins over any collected positions.
            if (mResult != null) {
                return;
            }
            // take the position of the first region in priority order that has one
            for (String region : mRegions) {
                TreePosition position = mPositions.get(region);
                if (position != null) {
                    mResult = position;
                    return;
                }
            }
            // otherwise take any found position
            Collection<TreePosition> values = mPositions.values();
            if (!values.isEmpty()) {
                // HashMap order is unspecified, so which unlisted region wins is arbitrary.
                mResult = values.iterator().next();
            }
        }

        @Override
        public DOMVisitorResult visitContainerStart(AbstractContainer pContainer, Map pData) throws DOMVisitorException
        {
            return onContainerStart(pContainer);
        }

        @Override
        public DOMVisitorResult visitContainerEnd(AbstractContainer pContainer, DOMVisitorResult currentResult) throws DOMVisitorException
        {
            return onContainerEnd(pContainer, currentResult);
        }

        @Override
        public DOMVisitorResult visitStaticContainerStart(StaticContainer pContainer, Map pData) throws DOMVisitorException
        {
            return onContainerStart(pContainer);
        }

        @Override
        public DOMVisitorResult visitStaticContainerEnd(StaticContainer pContainer, DOMVisitorResult currentResult) throws DOMVisitorException
        {
            return onContainerEnd(pContainer, currentResult);
        }

        /**
         * Continues search for editable items if container belongs to a region for that there is no result yet.
         * @param pContainer The container.
         * @return The result.
         */
        protected DOMVisitorResult onContainerStart(AbstractContainer pContainer)
        {
            // Only the outermost container decides the region; nested containers pass through.
            if (mTopContainer == null) {
                String region = getRegionName(pContainer);
                TreePosition position = mPositions.get(region);
                if (position != null ){
                    // part of a region that has already a result
                    // skip container
                    return DOMVisitorResult.SKIP_CHILDREN;
                }
                // part of unhandled region
                mTopContainer = pContainer;
                // Lets the first span or image of the container be taken as a part-level result if
                // editable.
                mPartStart = true;
            }
            return DOMVisitorResult.CONTINUE;
        }


        /**
         * The result is taken.
         * @param pContainer The container.
         * @param currentResult The current result.
         * @return The result.
         */
        protected DOMVisitorResult onContainerEnd(AbstractContainer pContainer, DOMVisitorResult currentResult)
        {
            // Only the end of the outermost container records its result.
            if (mTopContainer == pContainer) {
                mTopContainer = null;
                if (mResult != null) {
                    String region = getRegionName(pContainer);
                    mPositions.put(region, mResult);
                    // Clearing mResult keeps the traversal going into other regions; the position
                    // stays stored for resolveResult. With no regions given, any result ends the
                    // search.
                    if (!Utils.isEmpty(mRegions) && !region.equals(mRegions.get(0))) {
                        // only a result of the first region ends the search directly
                        mResult = null;
                    }
                }

            }
            return currentResult;
        }


        private String getRegionName(AbstractContainer pContainer) {
            // Containers without a region reference count as "Body".
            return Utils.stringValue((String) pContainer.getStyle().getProperty(RegionProperties.REGION_REF), "Body");
        }


        /**
         * The optional container is skipped.
         */
        @Override
        public DOMVisitorResult visitOptionalContainerStart(OptionalContainer pOptionalContainer, Map pData) throws DOMVisitorException
        {
            return DOMVisitorResult.SKIP_CHILDREN;
        }

        /**
         * The image element is skipped.
         */
        @Override
        public DOMVisitorResult visitImageStart(Image pImage, Map pData) throws DOMVisitorException
        {
            // do not search for possible editable parts
            return DOMVisitorResult.SKIP_CHILDREN;
        }

        /**
         * A possible result is ignored.
         */
        @Override
        public DOMVisitorResult visitImageEnd(Image pElement, DOMVisitorResult pCurrentResult) throws DOMVisitorException
        {
            // Unlike the base class, mPartStart is not reset here.
            return pCurrentResult;
        }

        /**
         * The attachment section is skipped.
         */
        @Override
        public DOMVisitorResult visitAttachmentSectionStart(AttachmentSection pAttachment, Map pData) throws DOMVisitorException
        {
            return DOMVisitorResult.SKIP_CHILDREN;
        }

        /**
         * A possible result is ignored.
         */
        @Override
        public DOMVisitorResult visitAttachmentSectionEnd(AttachmentSection pElement, DOMVisitorResult pCurrentResult) throws DOMVisitorException
        {
            return pCurrentResult;
        }
    }


    public static class NextEditableResult {
        private TreePosition mTreePosition;

        private AbstractPartInstance mInstance;

        public NextEditableResult(TreePosition pTreePosition, AbstractPartInstance pInstance) {
            mTreePosition = pTreePosition;
            mInstance = pInstance;
        }

        public TreePosition getTreePosition() {
            return mTreePosition;
        }

        public AbstractPartInstance getInstance() {
            return mInstance;
        }
    }
}
