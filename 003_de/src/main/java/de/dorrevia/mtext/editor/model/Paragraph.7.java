package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

/**
 * A paragraph of the document model: it holds the child elements, its paragraph properties, the
 * record of which properties a model set, and the rules for which edits are allowed at positions
 * inside it.
 */
public class Paragraph extends AbstractSectionContent implements Element, DocumentSectionElement, ParagraphProperties,
                                                                 ResolvedParagraphProperties, HasBindProperties {

    private ArrayList mChildren = new ArrayList();
    private ParagraphExtraIndents mExtraIndents = null;

    private HashMap<String, Object> mProperties = null;

    /**
     * Used as a set of property names: each key maps to itself. It is kept null whenever it would
     * be empty.
     */
    private HashMap mPropertiesSetFromModel = null;

    /**
     * While true, the single-position check allows most edits without looking at neighbouring
     * elements, and the range check stops after the first position.
     */
    private boolean mNothingProtected = true;


    /**
     * Only a value above zero matters to containsModelStartMark and containsModelEndMark.
     */
    private int mModelStartCounter = 0;
    private int mModelEndCounter = 0;

    /**
     * Marks the word or words around the child range from..to as needing a new spelling check. It
     * does nothing unless online spelling is on. Both positions are child indexes relative to the
     * paragraph start.
     */
    private void damageWord(int from, int to) {
        Document document = getDocument();
        if (!document.isOnlineSpelling()) {
            return;
        }
        int left = from;
        int right = to;

        // Every scan below stops at index 0 on the left and at cnt - 1 on the right, so neither
        // bound goes out of range.
        int cnt = getChildCount();
        // extend left position first to the 'last' isalpha before
        for (; left >= 0 && left < cnt; left--) {
            if (isWordDelimiterAt(left) != 1 || left == 0) {
                break;
            }
        }

        // exceptions:
        // 1) blanks after triggering
        // 2) all blanks elsewhere
        boolean sentenceSeparator = false;
        boolean skipBlanks = false;
        boolean loop = true;
        // A result of 2 makes later 1 results passable until a 0 is seen. The scan stops on a 1
        // that is not being skipped and keeps left on that index.
        for (; loop && left >= 0 && left < cnt; left--) {
            switch (isWordDelimiterAt(left)) {
                case 0:
                    skipBlanks = false;
                    break;
                case 1:
                    if (!skipBlanks) {
                        loop = false;
                    }
                    break;
                case 2:
                    // this counts as blank too
                    skipBlanks = true;
                    sentenceSeparator = true;
                    break;
            }
            if (!loop || left == 0) {
                break;
            }
        }

        // inc right position to the first non-blank
        // if right == cnt-1 then we're there already
        boolean skipBlanks1 = sentenceSeparator;
        boolean loop1 = true;
        for (; loop1 && right < cnt; right++) {
            switch (isWordDelimiterAt(right)) {
                case 0:
                    skipBlanks1 = false;
                    break;
                case 1:
                    if (!skipBlanks1) {
                        loop1 = false;
                    }
                    break;
                case 2:
                    skipBlanks1 = true;
                    break;
            }
            if (!loop1 || right == cnt - 1) {
                break;
            }
        }

        // An empty or reversed range reports nothing. Old errors are removed before the damage is
        // added, and both use document offsets.
        if (left < right) {
            int ofs = getStartOffset();
            removeSpellingErrors(ofs + left, right - left);
            document.getSpelling().addDamage(ofs + left, ofs + right);
        }
    }

    /**
     * When there is no error set, this returns an empty iterator, so callers never need a null
     * check.
     */
    public Iterator getSpellingErrors() {
        SortedSet spellingErrors = getSpellingErrorList();
        if (spellingErrors == null) {
            return Collections.EMPTY_LIST.iterator();
        } else {
            return spellingErrors.iterator();
        }
    }

    /**
     * One spelling error; mFrom is relative to the paragraph start.
     */
    public class SpellingError implements Comparable {
        private int mFrom;
        private int mLength;
        private List<String> mSuggestions;
        private boolean mRepresentsBlacklistError;

        SpellingError(int from, int length, List<String> suggestions, boolean representsBlacklistError) {
            mFrom = from;
            mLength = length;
            mSuggestions = suggestions;
            mRepresentsBlacklistError = representsBlacklistError;
        }

        /**
         * This is computed from the paragraph's current start each time, so it follows the
         * paragraph when text before it changes.
         */
        public int getDocumentPosition() {
            return Paragraph.this.getStartOffset() + mFrom;
        }

        public int getFrom() {
            return mFrom;
        }

        public List<String> getSuggestions() {
            return mSuggestions;
        }

        public boolean isRepresentsBlacklistError() {
            return mRepresentsBlacklistError;
        }

        public int getLength() {
            return mLength;
        }

        /**
         * The ordering uses the start only. In a sorted set, two errors with the same start count
         * as equal, so only one of them is kept.
         */
        @Override
        public int compareTo(Object o) {
            SpellingError other = (SpellingError) o;
            if (mFrom < other.mFrom)
                return -1;
            if (mFrom > other.mFrom)
                return 1;
            return 0;
        }

        @Override
        public String toString() {
            StringBuffer res = new StringBuffer("<");
            res.append(mFrom);
            res.append(',');
            res.append(mLength);
            res.append(">");
            return res.toString();
        }
    }


    @Override
    boolean isInsideProtectedSection(int position) {
        return getDocument().isInsideProtectedSection(position, Document.ProtectionCheckType.edit);
    }

    /**
     * Decides whether one operation is allowed at one document position. Table, section and model
     * operations are decided first, before the paragraph-protection check.
     */
    @Override
    boolean isOperationAllowed(int position, DocumentOperation operation, Object parameter) {
        if (DocumentOperation.MODIFY_TABLE.equals(operation)) {
            return isTableModificationAllowed(position);
        }

        if (DocumentOperation.MODIFY_SECTION.equals(operation)) {
            return !isInsideProtectedSection(getDocumentSection().getStartOffset());
        }

        // On a model start mark whose range has an insertion point, that range decides. Deletion
        // is also refused when the mark is delete-disabled or was implicitly inserted.
        if (DocumentOperation.DELETE_MODEL.equals(operation)) {
            Element e = getElementAt(position);
            boolean noDelete = false;
            if (e != null && e instanceof ModelStartMark) {
                ModelStartMark modelStartMark = (ModelStartMark) e;
                noDelete = modelStartMark.isDeleteDisabled() || modelStartMark.isImplicitlyInserted();

                InsertionPointRange range = getDocument().getInsertionPointAt(position);
                if (range != null) {
                    if (!noDelete && range.isInsertModelsAllowed()) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
            if (!noDelete && !isInsideProtectedSection(position)) {
                return true;
            } else {
                return false;
            }
        }
        // Without an insertion point, inserting a model follows the same rules as inserting an
        // element. Inserting a model with enter follows the rules for enter.
        if (DocumentOperation.INSERT_MODEL.equals(operation)) {
            InsertionPointRange range = getDocument().getInsertionPointAt(position);
            if (range != null) {
                return range.isInsertModelsAllowed();
            }
            operation = DocumentOperation.INSERT_ELEMENT;
        } else if (DocumentOperation.INSERT_MODEL_ENTER.equals(operation)) {
            InsertionPointRange range = getDocument().getInsertionPointAt(position);
            if (range != null) {
                return range.isInsertModelsAllowed();
            }
            operation = DocumentOperation.INSERT_ENTER;
        }


        // A protected paragraph refuses every operation not already decided above.
        if (isProtected()) {
            return false;
        }

        if (DocumentOperation.MODIFY_PARAGRAPH.equals(operation)) {
            if (parameter != null) {
                // A property that a model set cannot be changed here.
                if (isPropertySetFromModel((String) parameter)) {
                    return false;
                }
                // When the paragraph end is inside a protected section, the last plain-text
                // command or the plain-model-content DSC line found from the end decides. If
                // neither is found, the change is refused.
                if ("SPACE_AFTER".equals(parameter)) {
                    int endOffset = getEndOffset();
                    if (isInsideProtectedSection(endOffset)) {
                        for (int i = getChildCount() - 1; i >= 0; i--) {
                            Element e = getChild(i);
                            if (e instanceof CommandPlainText) {
                                return !((CommandPlainText) e).isStart();
                            }
                            if (e instanceof CommandDsc) {
                                String line = ((CommandDsc) e).toMTextString("");
                                if (".DSC ===== Plain Model Content ===".equals(line)) {
                                    return true;
                                }
                            }
                        }
                        return false;
                    } else {
                        if (hasAnyText(getStartOffset(), endOffset, 4)) {
                            return false;
                        }

                        return true;
                    }
                }
            }

            int startOffset = getStartOffset();
            if (isModelAligned() && !mayModifyModelAlignedParagraph()) {
                return false;
            }
            if (isTextInsertionPointStart()) {
                return true;
            }
            if (isInsideProtectedSection(startOffset - 1)) {
                return false;
            }
            if (startOffset == 0 && getElement(0) instanceof ProtectionMarkStart) {
                return false;
            }
            return true;
        }

        // e1 is the element before the position and e2 the element at it. At the paragraph start,
        // e1 comes from the document and may belong to the previous paragraph.
        Element e1 = null;
        Element e2 = null;
        if (position - getStartOffset() > 0) {
            if (mNothingProtected) {
                // Deleting at the last position joins this paragraph with the next one, so the
                // parent decides.
                if (DocumentOperation.DELETE.equals(operation) && position == getEndOffset() - 1) {
                    return getParent().canJoinWithNextSibling(this);
                }
                return true;
            }

            e1 = getElementAt(position - 1);
        }
        else {
            // get the previous element from document (e1)
            // might be another paragraph
            e1 = mDocument.getElementAt(position - 1);
        }
        e2 = getElementAt(position);


        switch (operation.getOperation()) {
            // Codes 1 and 8 share these rules. Only code 1 also refuses after a shifted model end
            // mark.
            case 1:
            case 8: {
                if (e1 == null) {
                    // e2 is first element
                    return !e2.isProtectionStart() || !ElementType.PROTECTION_MARK.equals(e2.getType()) && !e2.requiredPosition().equals(ElementPosition.FIRST);
                }
                else {
                    if (e1.requiredPosition().equals(ElementPosition.LAST)) // e1 is last element allowed
                        return false;
                    boolean e1protected = false;

                    // An insertion point start counts as protected unless it allows text
                    // insertion.
                    if (e1 instanceof InsertionPointStart) {
                        e1protected = !((InsertionPointStart) e1).isTextInsertionAllowed();
                    } else {
                        e1protected = e1.isProtected();
                    }
                    if (e1protected && e2.isProtected()) {
                        if (e2.isProtectionStart()) {
                            return !isInsideProtectedSection(position);
                        }
                        else if (e1.isProtectionEnd()) {
                            // Nothing may go between a protection end mark and a following
                            // newline.
                            if (e1 instanceof ProtectionMarkEnd && e2.getCharacter() == '\n') {
                                return false;
                            }
                            return !isInsideProtectedSection(position) && (operation.getOperation() == 8 || !isShiftedModelEnd(e1));
                        }
                        else {
                            return false;
                        }
                    }
                    else {
                        // e1 and e2 are not both protected
                        return true;
                    }
                }
            }
            case 2: {
                // At the last position the change also joins with the next paragraph, so the
                // parent must agree.
                if (position == getEndOffset() - 1) {
                    if (!e2.isProtected() && getParent().canJoinWithNextSibling(this)) {
                        return true;
                    }
                    else {
                        return false;
                    }
                }
                return !e2.isProtected();
            }
            case 3: {
                return e1 == null ? false : !e1.isProtected();
            }
            case 5: {
                return !e2.isProtected();
            }
            default: {
                return true;
            }
        }
    }

    /**
     * Leading model end marks and paragraph start markers are skipped. The first other element
     * decides, and it allows text only if it is an insertion point start that permits text. A
     * paragraph made up only of skipped elements counts as allowed.
     */
    private boolean isTextInsertionPointStart() {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            Element e = getChild(i);
            if (e instanceof InsertionPointStart) {
                return ((InsertionPointStart) e).isTextInsertionAllowed();
            }
            else if (!(e instanceof ModelEndMark) && !(e instanceof ParagraphStartMarker)) {
                return false;
            }
        }
        return true;
    }

    /**
     * This is false for an empty paragraph. Otherwise it looks at the last child only.
     */
    boolean isShiftedModelEnd() {
        int childCount = getChildCount();
        return childCount == 0 ? false : isShiftedModelEnd(getChild(childCount - 1));
    }

    private boolean isShiftedModelEnd(Element e) {
        if (e instanceof ModelEndMark && ((ModelEndMark) e).isShifted()) {
            return true;
        }
        return false;
    }

    /**
     * In partial mode the range is allowed if any position is allowed; otherwise every position
     * must be allowed. positionTo is clipped to the paragraph end. An empty range gives true in
     * the all-positions mode and false in partial mode.
     */
    @Override
    boolean isOperationAllowed(int positionFrom, int positionTo, DocumentOperation operation, Object parameter, boolean partial) {
        int end = getEndOffset();
        if (end < positionTo) {
            positionTo = end;
        }

        boolean result = !partial;
        for (int i = positionFrom; i < positionTo; i++) {
            boolean allowed = isOperationAllowed(i, operation, parameter);
            if (partial) {
                result |= allowed;
            } else {
                result &= allowed;
            }
            // The result can no longer change once it equals partial: a hit in partial mode, or a
            // refusal otherwise.
            if (result == partial) {
                return result;
            }
            // With nothing protected, the first position stands for the whole range.
            if (mNothingProtected) {
                return true;
            }
        }
        return result;
    }


    @Override
    public Boolean getBindLines() {
        return (Boolean) getPropertyValueOrDefault("BIND_LINES");
    }

    void setBindLines(boolean value) {
        setPropertyValue("BIND_LINES", value);
    }

    void resetBindLines() {
        resetPropertyValue("BIND_LINES", true);
    }

    @Override
    public Boolean getBindWithNext() {
        return (Boolean) getPropertyValueOrDefault("BIND_WITH_NEXT");
    }

    void setBindWithNext(boolean value) {
        setPropertyValue("BIND_WITH_NEXT", value);
    }

    void resetBindWithNext() {
        resetPropertyValue("BIND_WITH_NEXT", true);
    }


    @Override
    public boolean isPropertySetFromModel(String name) {
        if (mPropertiesSetFromModel == null) {
            return false;
        }
        return mPropertiesSetFromModel.containsKey(name);
    }

    void setPropertySetFromModel(String name, boolean value) {
        if (value) {
            if (mPropertiesSetFromModel == null) {
                mPropertiesSetFromModel = new HashMap();
            }
            mPropertiesSetFromModel.put(name, name);
        }
        else {
            if (mPropertiesSetFromModel != null) {
                mPropertiesSetFromModel.remove(name);
                if (mPropertiesSetFromModel.size() == 0) {
                    mPropertiesSetFromModel = null;
                }
            }
        }
    }

    @Override
    public Integer getSpaceBefore() {
        return (Integer) getPropertyValueOrDefault("SPACE_BEFORE");
    }

    void setSpaceBefore(int value, boolean undoable) {
        // Zero is never stored: the property is reset instead, and undo records null. The undo
        // entry is made before the value changes.
        Integer newValue = value == 0 ? null : Integer.valueOf(value);
        if (undoable) {
            handleUndoSetProperty("SPACE_BEFORE", newValue);
        }

        if (value == 0) {
            resetPropertyValue("SPACE_BEFORE", true);
        }
        else {
            setPropertyValue("SPACE_BEFORE", newValue);
        }
    }

    @Override
    public SpaceResolution getSpaceBeforeResolution() {
        return (SpaceResolution) getPropertyValueOrDefault("SPACE_BEFORE_RESOLUTION");
    }

    void setSpaceBeforeResolution(SpaceResolution value) {
        if (value == null) {
            resetPropertyValue("SPACE_BEFORE_RESOLUTION", true);
        }
        else {
            setPropertyValue("SPACE_BEFORE_RESOLUTION", value);
        }
    }

    @Override
    public Integer getSpaceAfter() {
        return (Integer) getPropertyValueOrDefault("SPACE_AFTER");
    }

    void setSpaceAfter(int value, boolean undoable) {
        Integer newValue = value == 0 ? null : Integer.valueOf(value);
        if (undoable) {
            handleUndoSetProperty("SPACE_AFTER", newValue);
        }

        if (value == 0) {
            resetPropertyValue("SPACE_AFTER", true);
        }
        else {
            setPropertyValue("SPACE_AFTER", newValue);
        }
    }

    @Override
    public SpaceResolution getSpaceAfterResolution() {
        return (SpaceResolution) getPropertyValueOrDefault("SPACE_AFTER_RESOLUTION");
    }

    void setSpaceAfterResolution(SpaceResolution value) {
        if (value == null) {
            resetPropertyValue("SPACE_AFTER_RESOLUTION", true);
        }
        else {
            setPropertyValue("SPACE_AFTER_RESOLUTION", value);
        }
    }

    @Override
    public Boolean getFirstIndentCompatibility() {
        return (Boolean) getPropertyValueOrDefault("FIRST_INDENT_COMPATIBILITY");
    }

    void setFirstIndentCompatibility(Boolean value) {
        if (value == null) {
            resetPropertyValue("FIRST_INDENT_COMPATIBILITY", true);
        }
        else {
            setPropertyValue("FIRST_INDENT_COMPATIBILITY", value);
        }
    }

    @Override
    public Boolean getReduceMultipleBlanks() {
        return (Boolean) getPropertyValueOrDefault("REDUCE_MULTIPLE_BLANKS");
    }

    void setReduceMultipleBlanks(Boolean value) {
        if (value == null) {
            resetPropertyValue("REDUCE_MULTIPLE_BLANKS", true);
        }
        else {
            setPropertyValue("REDUCE_MULTIPLE_BLANKS", value);
        }
    }

    void replaceElement(ParagraphElement oldValue, ParagraphElement newValue) {
        int index = mChildren.indexOf(oldValue);
        replaceElement(index, newValue);
    }

    /**
     * An index of -1, which means the element was not found, does nothing. The parent and the
     * offset are set before the element is stored. Replacing the last child also updates the
     * paragraph font.
     */
    protected void replaceElement(int index, ParagraphElement newValue) {
        if (index > -1) {
            if (newValue instanceof SetableParentedElement) {
                ((SetableParentedElement) newValue).setParent(this);
            }
            if (newValue instanceof OffsetCache) {
                ((OffsetCache) newValue).updateOffset(getLastChange(), index);
            }
            mChildren.set(index, newValue);

            if (index == mChildren.size() - 1) {
                updateFontFromLastElement(newValue);
            }
        }
    }

    @Override
    void panick() {
        // reset the cached offset
        resetOffset();
    }

    @Override
    public boolean isBreakAfterSetFromModel() {
        // This is true when a model set the property or the paragraph is model aligned.
        if (!isPropertySetFromModel("BREAK_AFTER") && !isModelAligned()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isBreakBeforeSetFromModel() {
        if (!isPropertySetFromModel("BREAK_BEFORE") && !isModelAligned()) {
            return false;
        }
        return true;
    }

    public boolean containsModelStartMark() {
        if (mModelStartCounter > 0) {
            return true;
        }
        return false;
    }

    public boolean containsModelEndMark() {
        if (mModelEndCounter > 0) {
            return true;
        }
        return false;
    }

    @Override
    ModelVisitorResult endVisit(ModelVisitor visitor, ModelVisitorResult currentResult) throws ModelVisitorException {
        return visitor.handleParagraphEnd(this, currentResult);
    }

    @Override
    ModelVisitorResult startVisit(ModelVisitor visitor) throws ModelVisitorException {
        return visitor.handleParagraphStart(this);
    }

    @Override
    public boolean isUnderlineThroughTabs() {
        Boolean result = (Boolean) getPropertyValue("UNDERLINE_THROUGH_TABS");
        return result == null ? false : result.booleanValue();
    }

    void setUnderlineThroughTabs(boolean underlineThroughTabs) {
        // The value is only written when it differs. Because an absent property reads as false,
        // setting false on an unset paragraph stores nothing.
        if (underlineThroughTabs != isUnderlineThroughTabs()) {
            setPropertyValue("UNDERLINE_THROUGH_TABS", underlineThroughTabs);
        }
    }

    @Override
    public Boolean getUnderlineThroughTabs() {
        return (Boolean) getPropertyValueOrDefault("UNDERLINE_THROUGH_TABS");
    }

    @Override
    public LineSpacing getLineSpacing() {
        return (LineSpacing) getPropertyValueOrDefault("LINE_SPACING");
    }

    @Override
    public OnOffType getHyphenation() {
        return (OnOffType) getPropertyValueOrDefault("HYPHENATION");
    }

    /**
     * This writes LINE_SPACING: null resets it to the default.
     */
    void setSpaceBefore(LineSpacing value) {
        if (value == null) {
            resetPropertyValue("LINE_SPACING", true);
        }
        else {
            setPropertyValue("LINE_SPACING", value);
        }
    }

    @Override
    public int prepareParagraphPropertiesChange(int from, int to, boolean undoable) {
        // A non-empty range that ends exactly at this paragraph's start leaves the paragraph
        // alone. The result is 1 only when a new paragraph was inserted.
        if (from < to && to == getStartOffset()) {
            return 0;
        }
        PreparePropertiesChangeResult res = prepareParagraphPropertiesChange(undoable);
        return PreparePropertiesChangeResult.INSERTED.equals(res) ? 1 : 0;
    }

    /**
     * The scan runs over the leading children up to the first visible element that is not a
     * protection mark. A model start mark that must come last allows the change only if a
     * document-default start mark (which must come first) came before it. A paragraph start marker
     * refuses the change when it follows a model end mark or has space after.
     */
    boolean mayModifyModelAlignedParagraph() {
        int childCount = getChildCount();
        boolean result = false;
        boolean documentDefaults = false;
        for (int i = 0; i < childCount; i++) {
            Element e = getChild(i);
            if (e instanceof ModelStartMark) {
                ElementPosition requiredPosition = ((ModelStartMark) e).requiredPosition();
                if (ElementPosition.FIRST.equals(requiredPosition)) {
                    // document defaults
                    documentDefaults = true;
                }
                if (ElementPosition.LAST.equals(requiredPosition)) {
                    return documentDefaults;
                }
            } else if (e instanceof ModelEndMark) {
                result = true;
            } else if (e instanceof ParagraphStartMarker) {
                if (result) {
                    return false;
                }
                if (((ParagraphStartMarker) e).getSpaceAfter() > 0) {
                    return false;
                }
            }
            if (e.isVisible() && !(e instanceof ProtectionMark)) {
                return result;
            }
        }
        return result;
    }

    /**
     * The previous sibling counts only if it is a paragraph. At a section start, the last child of
     * the preceding DocumentSection is used. Otherwise the result is null.
     */
    private Paragraph findPreviousParagraph() {
        AbstractDocumentSection section = getDocumentSection();
        int idx = section.indexOf(this);
        if (idx > 0) {
            Element child = section.getChild(idx - 1);
            if (child instanceof Paragraph) {
                return (Paragraph) child;
            }
            return null;
        }
        Element prev = null;
        AbstractDocumentPart parent = section.getParent();
        if (parent == null) {
            int sectionIdx = section.getDocument().indexOf(section);
            if (sectionIdx > 0) {
                prev = section.getDocument().getChild(sectionIdx - 1);
            }
        }
        else {
            int sectionIdx = parent.indexOf(section);
            if (sectionIdx > 0) {
                prev = parent.getChild(sectionIdx - 1);
            }
        }
        if (prev instanceof DocumentSection) {
            section = (AbstractDocumentSection) prev;
            int childCount = section.getChildCount();
            if (childCount > 0 && section.getChild(childCount - 1) instanceof Paragraph) {
                return (Paragraph) section.getChild(childCount - 1);
            }
        }
        return null;
    }

    /**
     * For a model-aligned paragraph, the model part is split off so that the remaining text can
     * take its own properties. With a previous paragraph, the leading children move into it.
     * Without one, a new paragraph is split off, but only when undoable.
     */
    PreparePropertiesChangeResult prepareParagraphPropertiesChange(boolean undoable) {
        if (isModelAligned()) {
            if (mayModifyModelAlignedParagraph()) {
                Paragraph previous = findPreviousParagraph();

                AbstractDocumentSection section = getDocumentSection();
                if (previous != null) {
                    int originalStart = getStartOffset();

                    int movedCount = 0;
                    // The move runs inside a splitting bracket, and the finally block closes it
                    // even if a move fails.
                    startSplitting();
                    try {
                        // move the leading elements up to and including the model end mark
                        while (getChildCount() > 0) {
                            ParagraphElement e = (ParagraphElement) getChild(0);
                            remove(0);

                            previous.add(previous.getChildCount(), e);
                            movedCount++;

                            // The marker's values are copied onto this paragraph, which keeps the
                            // formatting that follows it.
                            if (e instanceof ParagraphStartMarker) {
                                assignParagraphStartMarkerValues((ParagraphStartMarker) e);
                            }
                            if (e instanceof ModelEndMark) {
                                ((ModelEndMark) e).setShifted(true);
                                break;
                            }
                        }
                    }
                    finally {
                        endSplitting();
                    }

                    previous.protectParagraphEnd(true);

                    // The old model-set names and the top line distance are kept for the undo
                    // entry before they are cleared.
                    HashMap propertiesSetFromModel = mPropertiesSetFromModel;
                    mPropertiesSetFromModel = null;
                    mProperties.remove("MODEL_ALIGNED");
                    Object topLineDistance = mProperties.remove("TOP_LINE_DISTANCE");
                    if (undoable) {
                        getDocument().getUndoManager().addUndo(new UndoPreparePropertiesChange(false, originalStart, getStartOffset(), movedCount,
                                isExplicit(), isLoaded(), propertiesSetFromModel, topLineDistance));
                        setExplicit(true);
                        setLoaded(false);
                        if (!isInsideProtectedSection(getEndOffset() - 1)) {
                            protectParagraphEnd(false);
                        }
                    }
                    return PreparePropertiesChangeResult.MODIFIED;
                }

                if (undoable) {
                    // The split goes after the last model end mark. If there is none, modelEnd
                    // stays -1 and the split is at the paragraph start.
                    int modelEnd = -1;
                    int cnt = getChildCount();
                    for (int i = 0; i < cnt; i++) {
                        if (getChild(i) instanceof ModelEndMark) {
                            modelEnd = i;
                        }
                    }

                    boolean loaded = isLoaded();

                    int idx = section.indexOf(this);
                    Paragraph newPar = splitParagraph(getStartOffset() + modelEnd + 1, getFont(), section, idx + 1, true);
                    newPar.setExplicit(true);
                    // The loaded flag read before the split is restored afterwards.
                    setLoaded(loaded, false);
                    return PreparePropertiesChangeResult.INSERTED;
                }
            }
            return PreparePropertiesChangeResult.CANNOT_CHANGE;
        }
        return PreparePropertiesChangeResult.NOCHANGE;
    }

    private void assignParagraphStartMarkerValues(ParagraphStartMarker marker) {
        setAlign(marker.getAlign());
        setLeftIndent(marker.getLeftIndent());
        // The first-line indent is written only when it differs from the current one or from the
        // marker's left indent.
        if (!Integer.valueOf(marker.getFirstLineIndent()).equals(getFirstIndent()) || marker.getFirstLineIndent() != marker.getLeftIndent()) {
            setFirstLineIndent(marker.getFirstLineIndent());
        }
        setRightIndent(marker.getRightIndent());
        mExtraIndents = marker.getExtraIndents();

        // Any alignment other than ALIGN_NONE drops all tab stops.
        if (!ParagraphAlign.ALIGN_NONE.equals(getAlign())) {
            removeAllTabStops();
        }
    }

}
