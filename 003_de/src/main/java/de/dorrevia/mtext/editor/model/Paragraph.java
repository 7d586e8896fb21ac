package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

public class Paragraph extends AbstractSectionContent implements Element, DocumentSectionElement,
    ParagraphProperties, ResolvedParagraphProperties, HasBindProperties {

    enum IgnoreTextElement {
        fontCommand,
        protectionEnd
    }

    public static int EXPLICIT_PAR_DEFAULT_ORPHANS_WIDOWS = 2;

    // this constant is used as a replacement for 'null' if a style property is explicitly set to 
    // 'null' in a document.
    static final Object EXPLICIT_NULL = new Object();
    
    /**
     * Each value repeats its key. Only key membership is ever used.
     */
    private static final HashMap<String, String> NOT_COPY_STYLES = new HashMap<String, String>();
    static {
        NOT_COPY_STYLES.put("BULLET_NUMBER_VALUE","BULLET_NUMBER_VALUE");
        NOT_COPY_STYLES.put("BOX_START","BOX_START");
        NOT_COPY_STYLES.put("BOX_END","BOX_END");
        NOT_COPY_STYLES.put("TOP_LINE_DISTANCE","TOP_LINE_DISTANCE");
        NOT_COPY_STYLES.put("MODEL_ALIGNED","MODEL_ALIGNED");
        NOT_COPY_STYLES.put("BULLET_DEFAULTS","BULLET_DEFAULTS");
        
        NOT_COPY_STYLES.put("BREAK_AFTER","BREAK_AFTER");
        NOT_COPY_STYLES.put("BREAK_BEFORE","BREAK_BEFORE");
        NOT_COPY_STYLES.put("MINIMUM_SPACE","MINIMUM_SPACE");
        NOT_COPY_STYLES.put("BIND_WITH_PREVIOUS","BIND_WITH_PREVIOUS");
        NOT_COPY_STYLES.put("PREV_WIDOWS","PREV_WIDOWS");
        NOT_COPY_STYLES.put("FIRST_INDENT_COMPATIBILITY","FIRST_INDENT_COMPATIBILITY");

        NOT_COPY_STYLES.put("REDUCE_MULTIPLE_BLANKS","REDUCE_MULTIPLE_BLANKS");
        NOT_COPY_STYLES.put("REMOVE_BLANKS_INFRONT_PUNCTUATION","REMOVE_BLANKS_INFRONT_PUNCTUATION");
        NOT_COPY_STYLES.put("NEXT_CASE_CORRECTION","NEXT_CASE_CORRECTION");

        NOT_COPY_STYLES.put("TEXT_THROUGH_EMPTY_TABS","TEXT_THROUGH_EMPTY_TABS");
        
        NOT_COPY_STYLES.put("ROLE","ROLE");
        NOT_COPY_STYLES.put("ID","ID");
        
        NOT_COPY_STYLES.put("FRAME_BOTTOM","FRAME_BOTTOM");
        NOT_COPY_STYLES.put("FRAME_TOP","FRAME_TOP");
        NOT_COPY_STYLES.put("FRAME_LEFT","FRAME_LEFT");
        NOT_COPY_STYLES.put("FRAME_RIGHT","FRAME_RIGHT");
        NOT_COPY_STYLES.put("FRAME_BACKGROUND_COLOR","FRAME_BACKGROUND_COLOR");
    }

    /**
     * Modifies the passed HashMap, removing all properties that should not be copied.
     * @param properties the HashMap to remove properties from
     */
    public static void removeNotCopyProperties(HashMap properties) {
        // Only the keys matter, and the caller's map is changed in place.
        Iterator it = NOT_COPY_STYLES.keySet().iterator();
        while ( it.hasNext() ) {
            properties.remove( it.next() );
        }
    }
    
    private ArrayList mChildren = new ArrayList();
    private ParagraphAlign mAlign;
    private ParagraphExtraIndents mExtraIndents = null;
    private HashMap<String, Object> mProperties = null;
    private HashMap mPropertiesSetFromModel = null;
    private ParagraphStyle mStyle = null;

    private boolean mLoaded;

    // used by OnlineSpell facility
    private SortedSet<SpellingError> mSpellingErrors;
    // used by TabStop determination
    private List<TabStop> mTabStops = null;
    
    private boolean mNothingProtected=true;
    
    /**
     * The number of {@link ModelStartMark} elements in this paragraph.
     */
    private int mModelStartCounter = 0;
    /**
     * The number of {@link ModelEndMark} elements in this paragraph.
     */
    private int mModelEndCounter = 0;
    /**
     * Simple caching for the last letter in this paragraph, used for processing sentence separator.
     */
    private char mLastCharacter = '\0';
    
    private boolean mSplitting;
    
    private boolean mExplicit = false;

    private boolean mNeedReformatAfterHeader;
    
    private Boolean mStartsWithVariable;

    private static final char MID_SENTENCE_SEPARATOR = ',';
    
    private static final String EMPTY_PROPS_STR = Collections.EMPTY_MAP.toString();

    private static final int BULLET_FONT_STYLE_MASK = 3;

    private static final Set<IgnoreTextElement> IGNORE_FONT_COMMAND;

    static final Set<IgnoreTextElement> IGNORE_ALL_COMMANDS;

    private static final String[] BULLET_DEFAULTS_PROPERTIES;

    // character classes
    private static final int LETTER = 0;
    private static final int WORD_SEPARATOR = 1;
    private static final int SENTENCE_SEPARATOR = 2;

    private UndoRestoreParagraphVisibility mUndoClearPropertiesAfterSplit;

    private boolean mInitial;

    static {
        IGNORE_FONT_COMMAND = new HashSet<IgnoreTextElement>();
        IGNORE_FONT_COMMAND.add(IgnoreTextElement.fontCommand);
        IGNORE_ALL_COMMANDS = new HashSet<IgnoreTextElement>();
        IGNORE_ALL_COMMANDS.add(IgnoreTextElement.fontCommand);
        IGNORE_ALL_COMMANDS.add(IgnoreTextElement.protectionEnd);
        BULLET_DEFAULTS_PROPERTIES = new String[] { "BULLET_CHAR", "BULLET_FONT", "BULLET_GRAPHICS_DATA",
            "BULLET_NUMBER_VALUE", "BULLET_POSTFIX", "BULLET_PREFIX", "BULLET_TYPE" };
    }

    Paragraph(Document document, AbstractDocumentSection parent, FontData font) {
        super(document, parent);
        // Paragraphs created while the document loads count as loaded and not explicit. Paragraphs
        // created by editing count as explicit.
        mLoaded = document.isLoading();
        setExplicit( ! document.isLoading() );
        // The paragraph end is stored as a newline with the given font.
        updatePartElementFont( document.getLetterCache(), '\n', font );
    }

    @Override
    public void fireElementsInserted(int offset, int length) {
        int pos = offset - getStartOffset();
        super.fireElementsInserted(offset, length);
        damageWord(pos, pos + length);
    }

    @Override
    public void fireElementsRemoved(int offset, int length) {
        int pos = offset - getStartOffset();
        super.fireElementsRemoved(offset, length);
        // Damage spans one position on each side of the removal point, clamped to the paragraph.
        // Example: removal at index 0 damages 0 to 1.
        damageWord(Math.max(pos - 1, 0), Math.min(pos + 1, getLength() - 1));
    }

    public void add(int position, ParagraphElement element) {
        // The finally block makes sizeChanged and the insert events run even if internalAdd
        // throws. Size is updated before listeners are notified.
        try {
            internalAdd(position, element, true);
        } finally {
            int offset = position + getStartOffset();
            sizeChanged(position, 1);
            fireElementsInserted(offset, 1);
            firePartChanged();
        }
    }
    
    private void updateFontFromLastElement(ParagraphElement element) {
        if ( ! (element instanceof LeafElement) ) {
            return;
        }
        FontData font = ((LeafElement)element).getFont();
        if ( font == null ) {
            return;
        }
        // A model end mark resets the paragraph end to unprotected unless the end lies inside a
        // protected section. Any other unprotected leaf becomes protected when the end lies inside
        // one.
        if ( element instanceof ModelEndMark ) {
            // ensure, that non shifted ModelEnd is not protected
            if ( !isInsideProtectedSection(getEndOffset()-1)) {
                font = Constants.getProtectedFont(font, false);
            }
        } else if ( ! font.isProtected() && isInsideProtectedSection(getEndOffset()-1) ) {
            font = Constants.getProtectedFont(font, true);
        }
        // The paragraph end font is replaced only if it actually differs.
        if ( ! font.equals( getElementFont() ) ) {
            updatePartElementFont( mDocument.getLetterCache(), '\n', font );
        }    }
    
    private void internalAdd(int position, ParagraphElement element, boolean verifyModelFix) {
        verifyModelFix = false;
        boolean nextParagraphSenteceStartChanged = false;
        boolean needUndoModelStartFix = false;
        
        // An append at the end changes the last character, so the cached mLastCharacter is reset
        // and the paragraph end font follows the new last element.
        if ( position == getChildCount() ) {
            updateFontFromLastElement(element);
            mLastCharacter = '\0';
            Document document = getDocument();
            // A trailing comma affects sentence start detection in the next paragraph, so with
            // online spelling that paragraph is damaged after the add.
            if ( element instanceof Letter && ((Letter)element).getCharacter() == MID_SENTENCE_SEPARATOR &&
                document.isOnlineSpelling() ) {
                    nextParagraphSenteceStartChanged=true;
            }
            if ( verifyModelFix && !document.isLoading() && isTextElement(element, IGNORE_ALL_COMMANDS) && !containsAnyText(true) ) {
                AbstractDocumentPart parent = getParent();
                int idx = parent.indexOf(this);
                if ( idx + 1 < parent.getChildCount() ) {
                    Element e = parent.getChild(idx + 1);
                    if ( e instanceof Paragraph ) {
                        Paragraph nextParagraph = (Paragraph)e;
                        if (nextParagraph.getChildCount() > 0 && nextParagraph.getChild(0) instanceof ModelStartMark) {
                            needUndoModelStartFix = true;
                        }
                    }
                }
            }
        }

        // The first text element inserted after a split applies the pending property reset and
        // records it as undo, unless an undo is in progress. The field is then cleared so this
        // happens only once.
        if ( mUndoClearPropertiesAfterSplit != null && isTextElement(element, IGNORE_ALL_COMMANDS) ) {
            Document document = getDocument();
            UndoManager undoManager = document.getUndoManager();
            if ( !undoManager.isUndoing() ) {
                mUndoClearPropertiesAfterSplit.setPosition(getStartOffset());
                undoManager.addUndo(mUndoClearPropertiesAfterSplit);
                mUndoClearPropertiesAfterSplit.redo(document);
            }
            mUndoClearPropertiesAfterSplit = null;
        }

        addChild(position, element);
        
        if ( element instanceof ModelMark ) {
            if ( element instanceof ModelStartMark ) {
                mModelStartCounter++;
            } else {
                mModelEndCounter++;
            }
        }
        
        // Once a protected element has been added, mNothingProtected stays false. Removing that
        // element does not reset it.
        if (mNothingProtected) {
            mNothingProtected = !element.isProtected();
        }

        if (nextParagraphSenteceStartChanged) {
            damageNextParagraphStart(getParent());
        }
        
        if ( needUndoModelStartFix ) {
            undoModelStartFix(1);
        }
        
        if ( element instanceof Variable ) {
            Variable var = (Variable)element;
            // Sticky OR: one variable that needs reevaluation after the header is enough to keep
            // the flag set.
            mNeedReformatAfterHeader |= var.needsReevaluateAfterHeader();
        }
    }

    @Override
    public void updateOffsetCache(int index, OffsetCache element) {
        super.updateOffsetCache(index, element);
        if ( element instanceof OffsetCache ) {
            ((OffsetCache) element).updateOffset( getLastChange(), index );
        }
    }

    @Override
    public void sizeChanged(int fromIndex, int length) {
        super.sizeChanged(fromIndex, length);
        // Once the paragraph has no children, no spelling error can stay valid.
        if ( getChildCount() == 0 ) {
            removeAllSpellingErrors();
        } else {
            SortedSet spellingErrors = getSpellingErrorList();
            if ( spellingErrors != null ) {
                // The set is shared with the online spelling facility, so it is locked while
                // entries are changed.
                synchronized ( spellingErrors ) {
                    // The probe SpellingError at fromIndex selects the tail of the set. Errors
                    // starting at or after fromIndex move by length. An error starting before
                    // fromIndex but reaching past it grows by length. Example: inserting 3 at
                    // index 5 moves an error at 7 to 10.
                    SortedSet tail=spellingErrors.tailSet(new SpellingError(fromIndex, 0, null, false));
                    ArrayList toDelete = new ArrayList();
                    int i=0;
                    for ( Iterator it = tail.iterator(); it.hasNext(); ) {
                        SpellingError se = (SpellingError)it.next();
                        int from = se.getFrom();
                        if ( from >= fromIndex ) {
                            if ( from+length < fromIndex ) {
                                // delete spelling error
                                se.mFrom = fromIndex+i;
                                toDelete.add(se);
                            } else {
                                se.mFrom+=length;
                            }
                        } else if ( from + se.getLength() > fromIndex ) {
                            se.mLength+=length;
                        }
                        i++;
                    }
                    // Entries marked for deletion are removed after the iteration finishes, not
                    // through the iterator.
                    spellingErrors.removeAll(toDelete);
                }
            }
        }
    }

    public Element remove(int position) {
        int offset = position + getStartOffset();
        Element result = internalRemove(position);
        // The offset is taken before the removal. The size is updated before listeners are
        // notified.
        sizeChanged(position, -1);
        fireElementsRemoved(offset, 1);
        firePartChanged();
        return result;
    }
    
    Element internalRemove(int position) {
        Element result = removeChild(position);
        if ( result instanceof ModelMark ) {
            if ( result instanceof ModelStartMark ) {
                mModelStartCounter--;
            } else {
                mModelEndCounter--;
            } 
        } else if ( result instanceof Letter ) {
            mLastCharacter = '\0';
        }
        return result;
    }

    /** {@inheritDoc} * */
    @Override
    public int getChildCount() {
        return mChildren.size();
    }

    /** {@inheritDoc} * */
    @Override
    public Element getChild(int index) throws IndexOutOfBoundsException {
        return (Element) mChildren.get(index);
    }

    /**
     * returns the offset of the direct child within the OffsetKeeper
     * @param child a direct child
     * @return offset or -1 if element is not a direct child of this OffsetKeeper
     */
    @Override
    public int getChildOffset(Element child) {
        int result = 0;
        int cnt = mChildren.size();
        for (int i = 0; i < cnt; i++) {
            Object e = mChildren.get(i);
            // Children are matched by identity, unlike indexOf, which uses equals. An equal but
            // distinct element yields -1.
            if (e == child) {
                return result;
            }
            result += ((Element)e).getLength();
        }
        return -1;
    }

    /** {@inheritDoc} * */
    @Override
    public int indexOf(Element element) {
        return mChildren.indexOf(element);
    }

    /** {@inheritDoc} * */
    @Override
    public boolean isLeaf() {
        if (getChildCount() == 0) {
            return true;
        }
        return false;
    }

    /** {@inheritDoc} * */
    @Override
    public ElementType getType() {
        return ElementType.PARAGRAPH;
    }

    /**
     * Sets the paragraph alignment. If the paragraph alignment should be defined by the
     * style, the align parameter must be <code>null</code>.
     * @param align
     */
    public void setAlign(ParagraphAlign align) {
        mAlign = align;
        firePartChanged();
    }

    /**
     * Returns the paragraph alignment. This method never returns <code>null</code>, 
     * if neither the paragraph nor the style define an align the result is {@link ParagraphAlign#ALIGN_LEFT}.
     * @return the paragraph alignment, not <code>null</code>
     */
    public ParagraphAlign getAlign() {
        if ( mAlign != null ) {
            return mAlign;
        }
        // Lookup order: the paragraph's own align, then getStyle(false), then getStyle(true), then
        // ALIGN_LEFT.
        ParagraphAlign result = null;
        ParagraphStyle style = getStyle(false);
        if ( style != null ) {
            result = style.getAlign();
        }
        if ( result == null ) {
            style = getStyle(true);
            if ( style != null ) {
                result = style.getAlign();
            }
        }
        return result == null ? ParagraphAlign.ALIGN_LEFT : result;
    }
    
    boolean isAlignSet() {
        if ( mAlign != null ) {
            return true;
        }
        return false;
    }

    @Override
    public ParagraphAlign getAlignmentAt(int from, int to, boolean common) {
        return getAlign();
    }

    /**
     * Sets the left indent.
     * @param value the left indent
     */
    void setLeftIndent(int value) {
        setPropertyValue( "INDENT_LEFT", value );
        firePartChanged();
    }
    
    void setRightIndent(int value) {
        setPropertyValue( "INDENT_RIGHT", value );
        firePartChanged();
    }

    void setFirstLineIndent(int value) {
        setPropertyValue( "INDENT_FIRST", value );
        firePartChanged();
    }

    public void setIndents(int left, int right, int firstline) {
        setLeftIndent(left);
        setRightIndent(right);
        // INDENT_FIRST is written only when some value is nonzero. Setting all zeros on a
        // paragraph whose first indent is already zero leaves it unset.
        if ( firstline != 0 || left != 0 || getFirstIndent().intValue() != 0) {
            setFirstLineIndent(firstline);
        }
        firePartChanged();
    }
    
    /**
     * Sets the extra indents 1 and 2. For simple indents, {@link #setLeftIndent(int)} and {@link
     * #setRightIndent(int)} should be used. If you want to specify extra indents, this method must be
     * called instead. After setting up extra indents, further indents can be defined
     * using {@link #setExtraIndents2(int, int, int)}.
     * @param indent1Count the number of lines, basis for Indent1.
     * @param leftIndent2 the left indent2 value
     * @param rightIndent2 the right indent2 value
     */
    void setExtraIndents1( int indent1Count, int leftIndent2, int rightIndent2 ) {
        if ( mExtraIndents == null ) {
            mExtraIndents = new ParagraphExtraIndents();
        }
        mExtraIndents.setIndents2(indent1Count,leftIndent2,rightIndent2);
        firePartChanged();
    }
    
    /**
     * Retrieve the ExtraIndents of this paragraph. A copy of the internal ParagraphExtraIndents is
     * returned, this has the advantage, that it cannot be modified from outside. It has the
     * disadvantage, that setting it back to the paragraph does not work. Use
     * #setExtraIndents1(int,int,int) instead.
     * @return ParagraphExtraIndents from this paragraph, or <code>null</code>.
     * @see #setExtraIndents1(int,int,int)
     * @see #setExtraIndents2(int,int,int)
     */
    ParagraphExtraIndents getExtraIndents() {
        return mExtraIndents == null ? null : (ParagraphExtraIndents)mExtraIndents.clone();
    }
    
    /**
     * Set up extra indents. This method is an extension of {@link #setExtraIndents1(int,int,int)}.
     * @param indent2Count the number of lines of this extra indent definition
     * @param leftIndent3 the left indent3 value
     * @param rightIndent3 the right indent3 value
     * @throws NullPointerException, if indent1 is not set before calling this method.
     * @see #setExtraIndents1(int,int,int)
     */
    void setExtraIndents2( int indent2Count, int leftIndent3, int rightIndent3 ){
        if ( mExtraIndents == null ) {
            throw new NullPointerException("ExtraIndents1 must be set prior to setting ExtraIndents2");
        }
        mExtraIndents.setIndents3( indent2Count, leftIndent3, rightIndent3);
        firePartChanged();
    }
    
    /**
     * Remove Extra Indent Definitions.
     */
    void removeExtraIndents() {
        mExtraIndents = null;
    }
    
    /**
     * Returns the left indent of the given line.
     * @see #getRightIndent(int)
     * @param line line counter, 0 for the first line of the paragraph, 1 for the next one, etc.
     */
    @Override
    public int getLeftIndent( int line ) {
        // Line 0 always uses the first indent, even when extra indents are defined.
        if ( line == 0 ){
            return getFirstIndent();
        }
        if ( mExtraIndents == null ){
            return getLeftIndent();
        }
        return mExtraIndents.getLeftIndent(line, getLeftIndent() );
    }

    /**
     * Returns the right indent of the given line.
     * @see #getLeftIndent(int)
     * @param line line counter
     */
    @Override
    public int getRightIndent( int line ) {
        if ( mExtraIndents == null ){
            return getRightIndent();
        }
        return mExtraIndents.getRightIndent(line, getRightIndent());
    }
    
    /** {@inheritDoc} */
    @Override
    public int getLength() {
        // Every paragraph carries one extra position for its paragraph end, whose font lives on
        // the paragraph. Example: five letters give a length of 6.
        return mChildren.size()+1;
    }

    @Override
    void insertLetter(int position, Letter letter) {
        add(position - getStartOffset(), letter);
    }

    @Override
    int insertString(int position, String s, FontData font, boolean undoable) {
        int len = s.length();
        // The limit counts the paragraph end. Example: a length of 79,995 plus 6 inserted
        // characters throws.
        if ( getLength() + len > 80000 ) {
            throw new MTextFormatException(MTextFormattingErrorType.PARAGRAPH_TOO_BIG, "Maximal Paragraph size exceeded.",
                Localizator.getMessage("MAXIMAL_PARAGRAPH_SIZE_EXCEEDED"));
        }
        if ( undoable ) {
            // reset loaded flag
            mLoaded = false;
            // One undo entry covers the whole string, so only the first internalAdd is told the
            // insert is undoable.
            getDocument().getUndoManager().addUndo(new UndoInsertString(false, position, s, font));
        }
        // The start offset is read once, and each absolute position is converted to a child index
        // inside the loop.
        int ofs = getStartOffset();
        LetterCache lc = mDocument.getLetterCache();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            internalAdd(position + i - ofs, lc.getLetter(c, font), undoable && i == 0 );
        }
        // Size and events are reported once for the whole string, not per letter.
        sizeChanged(position - ofs, len);
        fireElementsInserted(position, len);
        firePartChanged();
        return len;
    }

    @Override
    void insertVariable(int position, VariableName name, VariableValues values, FontData font, String predefinedValue) {
        Variable result = getDocument().createVariableElement(this, position, name, font, predefinedValue);
        add(position - getStartOffset(), result);
    }

    @Override
    void insertCommand(int position, Command command, FontData font) {
        add(position - getStartOffset(), command);
    }

    @Override
    void insertHyphenationMark(int position, FontData font, HyphenationMark mark) {
        add(position - getStartOffset(), mark);
    }

    @Override
    public void insertNoCaseCorrection(int position, NoCaseCorrectionMarker noCaseCorrectionMarker) {
        add(position - getStartOffset(), noCaseCorrectionMarker);
    }

    @Override
    public void insertNoteReference(int position, NoteReferenceMarker noteReferenceMarker) {
        add(position - getStartOffset(), noteReferenceMarker);
    }

    @Override
    public void insertParentedLeafMark(int position, ParentedLeafElement mark) {
        add(position - getStartOffset(), mark);
    }

    @Override
    void insertProtectionMark(int position, ProtectionMark protection, FontData font) {
        int index = position - getStartOffset();
        add(index, protection);
        // The paragraph end font is adjusted only for a protection start, or for a mark appended
        // as the last child. It becomes protected for a start mark or a shifted model end, and
        // unprotected otherwise.
        if ( protection.isProtectionStart() || index == getChildCount() - 1) {
            boolean shiftedModelEnd = protection instanceof ModelEndMark && ((ModelEndMark)protection).isShifted();
            boolean protect = shiftedModelEnd || protection.isProtectionStart();
            FontData crlfFont = getElementFont();
            if ( protect != (crlfFont.isProtected() ) ) {
                updatePartElementFont( mDocument.getLetterCache(), '\n', Constants.getProtectedFont( crlfFont, protect ) );
            }
        }
    }

    @Override
    int delete(int offset, int count, UndoManager undoManager, boolean updateUserActionProperties) {
        int deleted = 0;
        int deletionPosition = offset - getStartOffset();
        StringBuffer undoString = new StringBuffer();
        FontData lastFont = null;
        boolean nextParagraphSenteceStartChanged = false;
        boolean fireTextModified = false;
        // The loop stops one short of getLength(), so the paragraph end itself is never removed
        // here. Because each removed child shifts the next one down, deletionPosition stays fixed
        // and every undo entry is recorded at the same offset.
        while (deleted < count && deletionPosition < getLength() - 1) {
            Element element = getChild(deletionPosition);
            int elementId = element.getType().getIdent();
            
            // Runs of non-marker letters with equal fonts are collected into one UndoInsertString.
            // A change of font or any other element type flushes the run first, so undo restores
            // each run with its own font.
            if ( undoManager != null ) {
                // 3: letter element
                if (elementId == 3 && ! ((Letter)element).isMarker() ) {
                        FontData newFont = ((Letter) element).getFont();
                        if (lastFont != null && !lastFont.equals(newFont)) {
                            undoManager.addUndo(new UndoInsertString(true, offset, undoString.toString(), lastFont));
                            undoString.setLength(0);
                        }
                        undoString.append(((Letter) element).getCharacter());
                        lastFont = newFont;
                        // Only the first unprotected letter raises textModified, and
                        // updateUserActionProperties is cleared after it, so a delete of many
                        // letters fires it at most once.
                        if (updateUserActionProperties && ! element.isProtected() ) {
                            fireTextModified=true;
                            // only one user action per delete
                            updateUserActionProperties=false;
                        }
                } else {
                        if (undoString.length() > 0) {
                            undoManager.addUndo(new UndoInsertString(true, offset, undoString.toString(), lastFont));
                            undoString.setLength(0);
                        }
                        UndoRedoOperation undo = element.newUndoDeleteOperation(offset);
                        Assert.notNull(undo, "Undo delete not implemented for " + element.getClass().getName());
                        undoManager.addUndo(undo);
                }
                boolean isShiftedModelEnd = element instanceof ModelEndMark && ((ModelEndMark)element).isShifted();
                // SPACE_AFTER and BIND_WITH_NEXT flags set from the model are cleared once this
                // delete reaches the paragraph end or removes a shifted model end. The undo entry,
                // recorded first, restores both flags.
                if ( mPropertiesSetFromModel != null 
                    && (isPropertySetFromModel("SPACE_AFTER") || isPropertySetFromModel("BIND_WITH_NEXT") )
                    && (isShiftedModelEnd || deletionPosition + count - deleted >= getLength()-1) ) 
                {
                    undoManager.addUndo(new UndoSetPropertiesFromModel(false, this,
                            new String[] { "SPACE_AFTER", "BIND_WITH_NEXT"},
                            new boolean[2], isModelAligned()));
                    setPropertySetFromModel("SPACE_AFTER", false);
                    setPropertySetFromModel("BIND_WITH_NEXT", false);
                }
                if (isShiftedModelEnd ) {
                    protectParagraphEnd( false );
                }
            }

            if ( elementId == 3 ) {
                mLastCharacter = '\0';
                if ( element instanceof Letter && ((Letter)element).getCharacter() == MID_SENTENCE_SEPARATOR ) {
                    Document document = getDocument();
                    if ( document.isOnlineSpelling() ) {
                        nextParagraphSenteceStartChanged=true;
                    }
                }
            }
            internalRemove(deletionPosition);
            deleted++;
            
            // Hyphenation Marks get deleted implicitly, if the regular character before is deleted
            if ( undoManager != null && deleted == count && deletionPosition < getLength()-1 && getChild(deletionPosition) instanceof HyphenationMark ) {
                // A HyphenationMark right after the last deleted element is also deleted, by
                // extending count. This happens only for undoable deletes.
                count++;
            }
        }
        if ( undoManager != null) {
            if ( undoString.length() > 0 ) {
                undoManager.addUndo(new UndoInsertString(true, offset, undoString.toString(), lastFont));
                undoString.setLength(0);
            }
        }
        if ( deleted > 0 ) {
            elementsDeleted(offset, deleted, deletionPosition, undoManager);
        }
        if ( fireTextModified ) {
            getDocument().textModified(true);
        }
        AbstractDocumentSection section = getDocumentSection();
        
        // Characters are still left to delete and the position is at the paragraph end, so the
        // delete spans into the next sibling and the paragraph has to be joined with it.
        if ( deleted < count && deletionPosition == getLength() - 1) {
            boolean canJoin = true;
            boolean canRemove = true;
            // In a table cell, a delete starting at the cell start must not remove the paragraph
            // unless it covers the whole table. A delete starting at the cell end must not join
            // across the cell boundary.
            if (undoManager != null && section instanceof TableCell) {
                if ( offset == section.getStartOffset() ) {
                    Table table = mDocument.getTableAtPosition(offset);
                    if ( table != null && count < deleted + table.getLength() ) {
                        canRemove = false;
                    }
                }
                if (offset == section.getEndOffset()) {
                    canJoin = false;
                }
            }
            if ( canJoin ) {
                boolean deepJoin = true;
                if ( getParent() instanceof DocumentSection ) {
                    // Inside a text frame the join is kept shallow.
                    deepJoin = ! ((DocumentSection)getParent()).isTextFrame();
                }
                int del = section.joinWithNextSibling(this, count - deleted, deepJoin, undoManager != null);
                if (del > 0) {
                    deleted += del;
                    int idx = getParent().indexOf(this);
                    if ( idx > 1 ) {
                        Element prev = getParent().getChild(idx-1);
                        if ( prev instanceof Paragraph ) {
                            if (moveSpaceFromBlankLine( this, (Paragraph)prev ) ) {
                                setModelAligned(true);                            
                            }
                        }
                    }
                } else if (getChildCount() == 0 && canRemove) {
                    // An empty paragraph that cannot join is removed entirely, and its paragraph
                    // end counts as one more deleted position. The early return skips the
                    // page-break cleanup, verifyModelStartFix and firePartChanged below.
                    section.deletePart(this, undoManager);
                    deleted++;
                    return deleted;
                }
            }
        }
        if ( deleted > 0 && BreakType.PAGE_BREAK.equals( getBreakAfter() ) && ! containsNonBlankText() ) {
            // paragraphs that contained only a page break become empty: clear the page break
            if ( undoManager != null ) {
                if ( isPropertySetFromModel("BREAK_AFTER")) {
                    undoManager.addUndo(new UndoSetPropertiesFromModel(false, this,
                            new String[] { "BREAK_AFTER"},
                            new boolean[1], isModelAligned() ) );
                    setPropertySetFromModel("BREAK_AFTER", false);
                }
                // The undo for the page-break clear is recorded before setBreakAfterParagraph, and
                // only when an undo manager is given.
                handleUndoSetProperty("BREAK_AFTER", BreakType.NONE);
            }
            setBreakAfterParagraph(BreakType.NONE);
        }
        
        if ( deleted > 0 ) {
            verifyModelStartFix(offset, undoManager);
        }
        
        firePartChanged();  
        if ( nextParagraphSenteceStartChanged ) {
            damageNextParagraphStart(section);
        }
        return deleted;
    }

}
