package de.dorrevia.mtext.editor.model;
import de.dorrevia.mtext.editor.device.ImageData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class Paragraph extends AbstractSectionContent implements Element, DocumentSectionElement, ParagraphProperties, ResolvedParagraphProperties, HasBindProperties {

    private static final HashMap<String, String> NOT_COPY_STYLES = new HashMap<>();

    private ArrayList mChildren = new ArrayList<>();
    private HashMap<String, Object> mProperties = null;
    private HashMap mPropertiesSetFromModel = null;
    private ParagraphStyle mStyle = null;
    private boolean mLoaded;
    /**
     * The last added character.
     */
    private char mLastCharacter = '\0';
    /**
     * Set to true, if the child list may be in intermediate state.
     */
    private boolean mSplitting;

    private static final Set<IgnoreTextElement> IGNORE_FONT_COMMAND;

    private UndoRestoreParagraphVisibility mUndoClearPropertiesAfterSplit;


    public void elementsDeleted(int offset, int deleted, int deletionPosition, UndoManager undoManager) {
        // Only a paragraph whose model start mark was deleted loses its model alignment and its
        // model-set flags.
        if (isModelAligned() && !isStillModelAligned()) {
            if (mPropertiesSetFromModel != null) {
                HashMap clone = (HashMap) mPropertiesSetFromModel.clone();
                if (undoManager != null) {
                    Iterator keys = clone.keySet().iterator();
                    // One slot per key so that props and values have the same length. The
                    // SPACE_AFTER slot holds an empty string because its flag is not cleared
                    // below.
                    String[] props = new String[clone.keySet().size()];
                    int i = 0;
                    while (keys.hasNext()) {
                        String next = (String) keys.next();
                        if (!"SPACE_AFTER".equals(next)) {
                            props[i] = next;
                        } else {
                            props[i] = "";
                        }
                        i++;
                    }
                    boolean[] values = new boolean[props.length];
                    Arrays.fill(values, false);
                    undoManager.addUndo(new UndoSetPropertiesFromModel(false, this, props, values, false));
                }
                // Iterates the clone, so changing the flags cannot disturb the iteration.
                // SPACE_AFTER keeps its model flag.
                for (Iterator it = clone.keySet().iterator(); it.hasNext(); ) {
                    String next = (String) it.next();
                    if (!"SPACE_AFTER".equals(next)) {
                        setPropertySetFromModel(next, false);
                    }
                }
                setModelAligned(false);
            }
        }
        // The loaded state is reset only for undoable edits.
        if (undoManager != null) {
            setLoaded(false, true);
        }
        // Sizes must be updated before listeners are told about the removal.
        sizeChanged(deletionPosition, -deleted);
        fireElementsRemoved(offset, deleted);
    }

    /**
     * Moves the children from the model start mark at offset onward into the next paragraph. It
     * returns 1 if it did so, and 0 if any precondition fails, with nothing changed.
     */
    int verifyModelStartFix(int offset, UndoManager undoManager) {
        int deletionPosition = offset - getStartOffset();
        if (deletionPosition < 0 || deletionPosition >= getChildCount()) {
            return 0;
        }
        // Requires that a model start mark sits at the offset, outside protected sections. Text of
        // the ignore set must come before the mark and none after it. The model end must not be
        // shifted and there must be no page break after.
        if (!(getChild(deletionPosition) instanceof ModelStartMark) || isInsideProtectedSection(offset) || !containsAnyText(IGNORE_FONT_COMMAND, 0, deletionPosition) || containsAnyText(IGNORE_FONT_COMMAND,
                deletionPosition, getChildCount()) || isShiftedModelEnd() || BreakType.isPageBreak(getBreakAfter())) {
            return 0;
        }
        AbstractDocumentPart parent = getParent();
        int idx = parent.getChildIndex(this);
        if (idx + 1 >= parent.getChildCount()) {
            return 0;
        }
        Element e = parent.getChild(idx + 1);
        if (!(e instanceof Paragraph)) {
            return 0;
        }
        Paragraph next = (Paragraph) e;
        int removed = 0;
        startSplitting();
        try {
            // move the elements from the model start mark on into the next paragraph
            for (int i = getChildCount() - 1; i >= deletionPosition; i--) {
                ParagraphElement pe = (ParagraphElement) internalRemove(i);
                next.internalAdd(0, pe, false);
                removed++;
            }
            if (removed > 0) {
                sizeChanged(deletionPosition, -removed);
                next.sizeChanged(0, removed);
            }
        } finally {
            // Event suppression must always be ended, even if a move fails.
            endSplitting();
        }
        protectParagraphEnd(false);
        if (undoManager != null) {
            // The undo records the document offset of the mark and the count, which
            // undoModelStartFix needs to move the elements back.
            undoManager.addUndo(new UndoModelStartFix(false, deletionPosition + getStartOffset(), removed));
        }
        return 1;
    }

    private void endSplitting() {
        mSplitting = false;
        CommandList commands = getDocument().getCommands();
        commands.endIgnoreEvents();
    }

    /**
     * Must be paired with endSplitting in a finally block; events from the command list are
     * ignored until then.
     */
    private void startSplitting() {
        mSplitting = true;
        CommandList commands = getDocument().getCommands();
        commands.beginIgnoreEvents();
    }

    /**
     * Reverses verifyModelStartFix: the first `removed` children of the next paragraph are
     * appended to this one in their order.
     */
    void undoModelStartFix(int removed) {
        AbstractDocumentPart parent = getParent();
        int idx = parent.getChildIndex(this);
        if (idx + 1 >= parent.getChildCount()) {
            return;
        }
        Element e = parent.getChild(idx + 1);
        if (!(e instanceof Paragraph)) {
            return;
        }
        Paragraph next = (Paragraph) e;
        next.startSplitting();
        try {
            int movedElems = 0;
            // Captured before appending, because sizeChanged needs the position where the moved
            // children start.
            int start = getChildCount();
            for (int i = 0; i < removed; i++) {
                ParagraphElement pe = (ParagraphElement) next.internalRemove(0);
                internalAdd(getChildCount(), pe, false);
                movedElems++;
            }
            if (movedElems > 0) {
                sizeChanged(start, movedElems);
                next.sizeChanged(0, -movedElems);
            }
        } finally {
            next.endSplitting();
        }
        protectParagraphEnd(true);
    }

    @Override
    int joinWithNextSibling(AbstractDocumentPart part, int deleteCount, boolean deep, boolean undoable) {
        return 0;
    }

    @Override
    boolean canJoinWithNextSibling(AbstractDocumentPart part) {
        return false;
    }

    @Override
    void beforeRemoval() {
        setBoxStart(null);
        setBoxEnd(null);
    }

    /**
     * A paragraph part returns 1. A section or image shorter than deleteCount returns its length.
     * Any other part returns 0 and is not joined.
     */
    @Override
    int joinWith(AbstractDocumentPart part, int deleteCount, boolean undoable) {
        if (part instanceof Paragraph) {
            Paragraph other = (Paragraph) part;
            int len = mChildren.size();
            int otherLen = other.getChildCount();
            UndoGroup undo = null;
            if (undoable) {
                UndoManager um = mDocument.getUndoManager();
                // The undo group is registered first so that the steps below can be added to it;
                // its offset is where the other paragraph's children begin after the join.
                undo = (UndoGroup) other.newUndoDeleteOperation(getStartOffset() + len, getBreakAfter());
                um.addUndo(undo);
            }
            for (int i = 0; i < otherLen; i++) {
                internalAdd(len + i, (ParagraphElement) other.getChild(i), false);
            }
            sizeChanged(len, otherLen);
            damageWord(len, len + otherLen);
            setPropertyValue("BREAK_AFTER", other.getBreakAfter());
            setPropertySetFromModel("BREAK_AFTER", other.isPropertySetFromModel("BREAK_AFTER"));
            // A page break taken over from the other paragraph is dropped if the joined paragraph
            // has no non-blank text.
            if (BreakType.isPageBreak(getBreakAfter()) && !containsNonBlankText()) {
                if (undoable && undo != null) {
                    undo.add(createUndoResetPagebreak());
                }
                setPropertyValue("BREAK_AFTER", BreakType.NONE);
            }
            if (!BreakType.COLUMN_BREAK.equals(getBreakAfter())) {
                AbstractDocumentPart parent = getParent();
                if (parent instanceof DocumentSection) {
                    ((DocumentSection)parent).checkManualColumnBreak();
                }
            }
            HashMap map = other.getPropertiesSetFromModel();
            if (map != null) {
                if (undo != null) {
                    undo.add(new UndoSetInitialParagraphProperties(true, getStartOffset(), this));
                }
                for (Iterator it = map.keySet().iterator(); it.hasNext(); ) {
                    String property = (String) it.next();
                    setPropertyValue(property, other.getPropertyValue(property));
                    setPropertySetFromModel(property, true);
                }
            }
            return 1;
        }
        if (part instanceof AbstractDocumentSection && part.getLength() < deleteCount) {
            UndoManager um = undoable ? mDocument.getUndoManager() : null;
            int len = part.getLength();
            // All but one element of the section are deleted; the undo is added only if exactly
            // that many were removed.
            int result = part.delete(part.getStartOffset(), len - 1, um, false);
            if (um != null && result == len - 1) {
                um.addUndo(part.newUndoDeleteOperation(getEndOffset()));
            }
            return len;
        }
        if (part instanceof Image && part.getLength() < deleteCount) {
            int len = part.getLength();
            // The image itself is not deleted here; only its undo is recorded.
            if (undoable) {
                UndoManager um = mDocument.getUndoManager();
                um.addUndo(part.newUndoDeleteOperation(getEndOffset()));
            }
            return len;
        }
        return 0;
    }

    private UndoRedoOperation createUndoResetPagebreak() {
        HashMap original = new HashMap();
        original.put("BREAK_AFTER", getBreakAfter());
        HashMap changed = new HashMap();
        changed.put("BREAK_AFTER", BreakType.NONE);
        return new UndoSetParagraphProperties(false, getStartOffset(), getStartOffset(), original, changed, null, null);
    }

    @Override
    boolean canJoinWith(AbstractDocumentPart part) {
        if (part instanceof Paragraph || part instanceof Image || part instanceof Table) {
            return true;
        }
        return false;
    }

    @Override
    int insertParagraphBreak(int position, boolean insertBefore, FontData font) {
        insertParagraphBreak(position, insertBefore, font, true);
        return 1;
    }

    private Paragraph insertParagraphBreak(int position, boolean insertBefore, FontData font, boolean fireEvent) {
        AbstractDocumentSection parent = getDocumentSection();
        AbstractDocumentPart child = this;
        // When breaking before the paragraph start, a new paragraph is added in the top-level
        // section (one without a parent), in front of the part that contains this paragraph. If
        // there is no such section, the paragraph is split instead.
        if (insertBefore && position == getStartOffset()) {
            while (parent != null) {
                if (parent instanceof DocumentSection && parent.getParent() == null) {
                    if (font == null) {
                        if (getChildCount() > 0) {
                            // take font from actual first letter
                            font = getChild(0).getFont();
                        }
                        if (font == null) {
                            // fall back to the element font of the paragraph
                            font = getElementFont();
                        }
                    }
                    // The font of the new empty paragraph is passed through getProtectedFont with
                    // false before use.
                    font = Constants.getProtectedFont(font, false);
                    Paragraph result = parent.addParagraph(parent.getChildIndex(child), font, fireEvent);
                    result.setLoaded(false);
                    return result;
                }
                child = parent;
                parent = (AbstractDocumentSection) parent.getParent();
            }
            parent = getDocumentSection();
        }
        return splitParagraph(position, font, parent, parent.getChildIndex(this) + 1, fireEvent);
    }

    @Override
    int insertPageBreak(int position, boolean fromModel, BreakType pageBreakType) throws DocumentOperationException {
        Paragraph newPar = insertParagraphBreak(position, false, null, false);
        int result = 1;
        // For model-aligned content the break goes before the new paragraph, so the model-set
        // properties of this paragraph stay untouched.
        if (isModelAligned() && !fromModel) {
            // the paragraphs contents comes from model, so the new paragraph
            // contains the page break.
            newPar.setPropertyValue("BREAK_BEFORE", pageBreakType);
            newPar.setPropertySetFromModel("BREAK_BEFORE", fromModel);
        } else {
            setPropertyValue("BREAK_AFTER", pageBreakType);
            setPropertySetFromModel("BREAK_AFTER", fromModel);
        }
        fireElementsInserted(position, result);
        firePartChanged();
        informVisitor(newPar);
        return result;
    }

    @Override
    int insertColumnBreak(int position) throws DocumentOperationException {
        Paragraph newPar = insertParagraphBreak(position, false, null, false);
        int result = 1;
        setPropertyValue("BREAK_AFTER", BreakType.COLUMN_BREAK);
        fireElementsInserted(position, result);
        firePartChanged();
        informVisitor(newPar);
        return result;
    }

    @Override
    AbstractDocumentPart.InsertImageResult insertImage(int position, ImageData imageData, int lineHeight, int lineDescent, int[] inserted, ImagePropertyMap properties, boolean isInModel, boolean barcodeDefinition) {
        AbstractDocumentSection parent = getDocumentSection();
        int insertAt = parent.getChildIndex(this);
        boolean splitAtParagraphEnd = false;
        if (parent.getChildCount() == insertAt + 1) {
            // this paragraph is the last child of its section
            splitAtParagraphEnd = true;
        }
        // Paragraph end and Image.
        inserted[0] = 1;
        Paragraph newPar = null;
        int splittedCount = splitParagraphForInsertion(position, false, splitAtParagraphEnd, true, parent, insertAt, isInModel);
        int offset;
        if (splittedCount > 0) {
            // the paragraph was split: insert the image behind the first part
            inserted[0]++;
            offset = insertAt + 1;
        } else {
            offset = insertAt;
        }
        Image image = parent.internalAddImage(offset, imageData, lineHeight, lineDescent, barcodeDefinition);
        image.setImageProperties(properties, false);
        fireElementsInserted(position, inserted[0]);
        firePartChanged();
        // The element after the image is reported as the new paragraph only if it is a paragraph.
        Element child = parent.getChild(offset + 1);
        if (child instanceof Paragraph) {
            newPar = (Paragraph) child;
        }
        return new AbstractDocumentPart.InsertImageResult(image, newPar);
    }

    /**
     * Clear paragraph properties, if the paragraph is split at the beginning
     * or if it has no visible content.
     *
     * @param position       the document offset of the paragraph split position.
     * @param documentOffset the document offset of the paragraph start.
     * @param loading        the properties are only cleared while loading.
     * @param undoAtInsert   if true, the cleared properties and style are stored
     *                       so that they can be restored.
     * @return true, if the properties were cleared.
     */
    boolean clearPropertiesAfterSplit(int position, int documentOffset, boolean loading, boolean undoAtInsert) {
        // Nothing is cleared outside loading or when there are no properties or style.
        if (loading && (mProperties != null || mStyle != null) && (position == documentOffset || !hasVisibleContent())) {
            // paragraph splitted at begin or no visible content: clear properties
            if (undoAtInsert) {
                HashMap<String, Object> props = new HashMap<>();
                if (mProperties != null) {
                    // collect properties to restore them
                    if (mProperties.containsKey("SPACE_AFTER")) {
                        props.put("SPACE_AFTER", mProperties.get("SPACE_AFTER"));
                    }
                    if (mProperties.containsKey("SPACE_BEFORE")) {
                        props.put("SPACE_BEFORE", mProperties.get("SPACE_BEFORE"));
                    }
                    if (mProperties.containsKey("BULLET_TYPE")) {
                        props.put("BULLET_TYPE", mProperties.get("BULLET_TYPE"));
                    }
                }
                // Only the three properties removed below and the style are kept for restoring.
                mUndoClearPropertiesAfterSplit = new UndoRestoreParagraphVisibility(false, documentOffset, props, mStyle);
            }
            setStyle(null, false);
            if (mProperties != null) {
                mProperties.remove("SPACE_AFTER");
                mProperties.remove("SPACE_BEFORE");
                mProperties.remove("BULLET_TYPE");
            }
            return true;
        }
        return false;
    }

    private void informVisitor(Paragraph newPar) {
        Document document = getDocument();
        IncrementalVisitorHandler visitorHandler = document.getVisitorHandler();
        if (visitorHandler != null) {
            visitorHandler.endParagraph(this);
            visitorHandler.startParagraph(newPar);
        }
    }

    HashMap getUndoInsertBreakRestoreProperties(int documentOffset) {
        return null;
    }

    private boolean isStillModelAligned() {
        if (isModelAligned()) {
            // now it must be ensured that the expected start mark is still present.
            return hasParagraphStartMark();
        } else {
            return false;
        }
    }

    private boolean hasParagraphStartMark() {
        int cnt = getChildCount();
        for (int i = 0; i < cnt; i++) {
            if (getChild(i) instanceof ParagraphStartMarker) {
                return true;
            }
        }
        return false;
    }

    private Paragraph splitParagraph(int documentOffset, FontData insertionFont, AbstractDocumentSection parent, int parentIdx, boolean fireEvent) {
        int idx = documentOffset - getStartOffset();
        // A split resets the last added character.
        mLastCharacter = 0;
        Paragraph newPar = null;
        Document document = getDocument();
        document.beginUpdate();
        try {
            // Insert paragraph end
            Letter cr = (Letter) mElement;
            newPar = parent.addParagraph(parentIdx, cr.getFont(), false, fireEvent);
            // copy styles inclusive property from model
            newPar.copyStyles(this);
            // Only while loading does the new paragraph take over the model alignment directly;
            // otherwise the checks further down decide.
            boolean loading = mDocument.isLoading();
            if (loading) {
                newPar.setModelAligned(isModelAligned());
            }
            boolean undoing = document.getUndoManager().isUndoing();
            boolean wasLoaded = mLoaded;
            // The loaded state survives the split only while loading or undoing; a split made by
            // editing clears it.
            mLoaded &= document.isLoading() || undoing;
            // while undoing, the new paragraph takes over the loaded state
            if (undoing && !document.isLoading()) {
                newPar.mLoaded = mLoaded;
            }
            // Number of children moved into the new paragraph. The last child is the paragraph end
            // marker and stays, so with length 10 and idx 4 the children at 4..8 move (count 5).
            int count = getLength() - idx - 1;
            startSplitting();
            try {
                // Walks backwards and inserts each child at index 0 of the new paragraph, so the
                // moved children keep their order.
                for (int cnt = count - 1; cnt >= 0; cnt--) {
                    // note: the last child is the paragraph end marker we do not
                    // move it but create a new one!
                    final ParagraphElement child = (ParagraphElement) getChild(idx + cnt);
                    internalRemove(idx + cnt);
                    newPar.internalAdd(0, child, false);
                }
                if (loading && count > 1) {
                    newPar.updateChildOffsets(0, 0);
                }
            } finally {
                endSplitting();
            }
            LetterCache lc = getDocument().getLetterCache();
            if (!document.isLoading()) {
                // Outside loading the break after moves to the new paragraph and is reset on this
                // one further down.
                newPar.setPropertyValue("BREAK_AFTER", getBreakAfter());
                newPar.setPropertySetFromModel("BREAK_AFTER", isPropertySetFromModel("BREAK_AFTER"));
            }
            if (insertionFont != null && newPar.getChildCount() == 0) {
                newPar.updatePartElementFont(lc, '\n', insertionFont);
            }
            // Number of children left in this paragraph after the move. It is used later to pick
            // the font source and to decide whether the space after may be moved.
            int childCount = mChildren.size();
            if (!undoing && !getDocument().isLoading()) {
                // check if properties must be moved to new paragraph
                if (mPropertiesSetFromModel != null || isModelAligned()) {
                    boolean isStillModelAligned = isStillModelAligned();
                    // The model-set properties go to the new paragraph when this paragraph lost
                    // its start mark or the new one now holds it.
                    if (!isStillModelAligned || newPar.hasParagraphStartMark()) {
                        newPar.mPropertiesSetFromModel = getPropertiesSetFromModel();
                        newPar.setModelAligned(isModelAligned());
                        if (isPropertySetFromModel("BIND_LINES")) {
                            setPropertySetFromModel("BIND_LINES", false);
                            setBindLines(false);
                            newPar.setPropertySetFromModel("BIND_LINES", true);
                        }
                        // reset the model fix if still fixed!
                        setModelAligned(isStillModelAligned);
                        // move the model-set properties that are not copied as styles
                        for (Iterator it = NOT_COPY_STYLES.keySet().iterator(); it.hasNext(); ) {
                            String prop = (String) it.next();
                            if (isPropertySetFromModel(prop)) {
                                setPropertySetFromModel(prop, false);
                                Object value = getPropertyValue(prop);
                                setPropertyValue(prop, null);
                                newPar.setPropertyValue(prop, value);
                                newPar.setPropertySetFromModel(prop, true);
                            }
                        }
                    }
                }
                // if the end of the current paragraph is moved to a new paragraph, then
                // the space after is moved to the new paragraph
                moveSpaceFromBlankLine(this, newPar);
                if (newPar.hasParagraphStartMark()) {
                    // move fixed property only, if the paragraph has input start mark.
                    if (isPropertySetFromModel("SPACE_AFTER")) {
                        setPropertySetFromModel("SPACE_AFTER", false);
                        newPar.setPropertySetFromModel("SPACE_AFTER", true);
                    }
                    if (isPropertySetFromModel("BIND_WITH_NEXT")) {
                        setPropertySetFromModel("BIND_WITH_NEXT", false);
                        setBindWithNext(false);
                        newPar.setPropertySetFromModel("BIND_WITH_NEXT", true);
                    }
                }
                // Split at the paragraph start: this paragraph keeps none of the model content.
                if (idx == 0) {
                    // split at the paragraph start: no longer model aligned
                    setModelAligned(false);
                    mPropertiesSetFromModel = null;
                } else if (insertionFont != null) {
                    // apply the insertion font to the invisible element before the split
                    Element prev = getChild(idx - 1);
                    if (!prev.isVisible() && prev instanceof ParentedLeafElement) {
                        FontInformation fi = insertionFont.getFontInformation();
                        LeafElement le = (LeafElement) prev;
                        // Only an invisible leaf element right before the split receives the
                        // insertion font.
                        le.setFontData(le.getFont().getModified(fi, 1007));
                    }
                }
                if (newPar.getChildCount() > 0 && newPar.getChild(0) instanceof ModelStartMark) {
                    // a new paragraph starting with the model start mark keeps the loaded state
                    newPar.mLoaded = wasLoaded;
                    // check if space after may be moved
                    if (!undoing && !loading && childCount == 0 && parentIdx > 1) {
                        Element prev = getParent().getChild(parentIdx - 2);
                        if (prev instanceof Paragraph) {
                            Paragraph pp = (Paragraph) prev;
                            if (moveSpaceFromBlankLine(pp, this)) {
                                newPar.setModelAligned(true);
                            }
                        }
                    }
                }
            }
            if (!document.isLoading()) {
                setPropertyValue("BREAK_AFTER", BreakType.NONE);
            }
            // Without an insertion font the remaining paragraph takes the font of its last
            // element; otherwise it takes the insertion font or the first leaf font of the new
            // paragraph.
            if (childCount != 0 && insertionFont == null) {
                // use the font of the last remaining element
                updateFontFromLastElement((ParagraphElement) getChild(childCount - 1));
            } else {
                FontData font = insertionFont;
                if (font == null) {
                    // take the font of the first leaf element of the new paragraph
                    int ocnt = newPar.getChildCount();
                    for (int i = 0; i < ocnt; i++) {
                        Element e = newPar.getChild(i);
                        if (e instanceof LeafElement) {
                            font = ((LeafElement) e).getFont();
                            // Fix text font, if protection element is at start
                            if (e.isProtectionStart() && !isInsideProtectedSection(getDocumentOffset())) {
                                font = Constants.getProtectedFont(font, false);
                            }
                            break;
                        }
                    }
                }
                if (font != null && !isShiftedModelEnd()) {
                    updatePartElementFont(lc, '\n', font);
                }
            }
            if (newPar.isShiftedModelEnd()) {
                newPar.protectParagraphEnd(true);
            }
            // Sizes are adjusted only after the children have moved and while the document update
            // is still open; nothing changes sizes when count is 0.
            if (count > 0) {
                removeSpellingErrors(documentOffset, count);
                sizeChanged(idx, -count);
                newPar.sizeChanged(idx, count);
            }
        } finally {
            document.endUpdate();
        }
        // Spelling damage is added after endUpdate, so it uses the final offsets of the new
        // paragraph.
        if (document.isOnlineSpelling()) {
            document.getSpelling().addDamage(newPar.getStartOffset(), newPar.getEndOffset());
        }
        if (fireEvent) {
            fireElementsInserted(documentOffset, 1);
            firePartChanged();
            informVisitor(newPar);
        }
        return newPar;
    }

    /**
     * Moves the space after only if both flags are set on the source, and returns whether it
     * moved.
     */
    private boolean moveSpaceFromBlankLine(Paragraph sourcePar, Paragraph targetPar) {
        if (sourcePar.isPropertySetFromModel("SPACE_AFTER") && sourcePar.isPropertySetFromModel("SPACE_AFTER_FROM_BLANK_LINE")) {
            sourcePar.setPropertySetFromModel("SPACE_AFTER", false);
            sourcePar.setPropertySetFromModel("SPACE_AFTER_FROM_BLANK_LINE", false);
            targetPar.setPropertySetFromModel("SPACE_AFTER", true);
            targetPar.setPropertySetFromModel("SPACE_AFTER_FROM_BLANK_LINE", true);
            return true;
        }
        return false;
    }

    @Override
    public DocumentSection insertDocumentSection(int position, boolean undoable) throws DocumentOperationException {
        AbstractDocumentSection parent = getDocumentSection();
        int index = parent.getChildIndex(this);
        IncrementalVisitorHandler visitorHandler = getDocument().getVisitorHandler();
        // Splitting is forced while loading with a visitor, and otherwise happens only if the
        // position lies after the paragraph start.
        boolean loading = mDocument.isLoading() && visitorHandler != null;
        boolean splitParagraf = loading || position > getStartOffset();
        if (undoable) {
            UndoManager um = getDocument().getUndoManager();
            // The undo count is 2 when the paragraph is split and 1 when it is only moved.
            um.addUndo(new UndoInsertBreak(false, position, parent.getBreakType(), false, null, splitParagraf ? 2 : 1));
        }
        if (splitParagraf) {
            clearPropertiesAfterSplit(position, getStartOffset(), loading, false);
        }
        DocumentSection result = parent.insertDocumentSection(position, false);
        if (splitParagraf) {
            // split the paragraph into the new section and move the following children
            splitParagraph(position, null, result, 0, true);
            parent.moveChildren(result, index + 1, 1);
        } else {
            // move this paragraph and the following children into the new section
            parent.moveChildren(result, index, 0);
        }
        return result;
    }

    @Override
    AbstractDocumentPart.InsertTableResult insertTable(int position, FontData font, boolean fireEvent, boolean splitAtParagraphEnd, boolean isInModel) throws DocumentOperationException {
        AbstractDocumentSection parent = getDocumentSection();
        int insertAt = parent.getChildIndex(this);
        int inserted;
        inserted = splitParagraphForInsertion(position, fireEvent, splitAtParagraphEnd, false, parent, insertAt, isInModel);
        insertAt += inserted;
        // Without a split the count is the start offset minus position, which is 0 when inserting
        // exactly at the paragraph start.
        if (inserted == 0) {
            inserted = getStartOffset() - position;
        }
        return new AbstractDocumentPart.InsertTableResult(inserted, parent.addTable(insertAt, font, fireEvent));
    }
}
