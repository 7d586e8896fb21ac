/*
 * Models one paragraph: ordered child elements plus an end mark held in the inherited part
 * element, each child taking one offset, so the length is the child count plus one. Edits convert
 * document offsets to child indices via getStartOffset, change children with internalAdd or
 * internalRemove, then call sizeChanged to shift spelling errors before firing events. Properties
 * resolve from the local map, the own style, the section default style, then registry defaults; a
 * second map flags model-set properties, which splits, joins and deletions move between neighbours
 * with undo records. Word and sentence scans run LetterOperation callbacks for spelling and auto
 * correction.
 */
package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import de.dorrevia.mtext.editor.device.ImageData;
import java.util.Arrays;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.FontStyle;
import de.dorrevia.mtext.util.debug.Debug;
import java.util.Map;
import java.util.function.Predicate;
import java.util.Locale;
import java.util.TreeSet;
import de.dorrevia.mtext.config.AutoCorrectionRecord;
import de.dorrevia.mtext.editor.device.Point;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;

public class Paragraph extends AbstractSectionContent implements Element, DocumentSectionElement,
    ParagraphProperties, ResolvedParagraphProperties, HasBindProperties {

    /**
     * Selects which element kinds isTextElement should not count as text: fontCommand suppresses
     * CommandFon elements and protectionEnd suppresses protection end marks. The two fixed sets
     * built in the static block below are the only combinations passed around in this class.
     */
    enum IgnoreTextElement {
        fontCommand,
        protectionEnd
    }

    /**
     * Default value that setPropertyValue uses for WIDOWS and ORPHANS when the paragraph is
     * explicit and the property registry has no default, so a value of 2 on an explicit paragraph
     * is dropped instead of stored. The field is public and not final, so a change here affects
     * every paragraph.
     */
    public static int EXPLICIT_PAR_DEFAULT_ORPHANS_WIDOWS = 2;

    // this constant is used as a replacement for 'null' if a style property is explicitly set to 
    // 'null' in a document.
    static final Object EXPLICIT_NULL = new Object();
    
    /**
     * Names of properties that describe one particular paragraph rather than its formatting.
     * copyStyles, copyProperties and removeNotCopyProperties skip or remove them, setStyle keeps
     * them when a new style replaces the local map, and splitParagraph moves the model-set ones to
     * the new paragraph. Only the keys are read; each value equals its key.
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
        // Iterates the fixed name list rather than the argument, so the cost depends only on the
        // list size and names absent from the passed map are simple no-op removals.
        Iterator it = NOT_COPY_STYLES.keySet().iterator();
        while ( it.hasNext() ) {
            properties.remove( it.next() );
        }
    }
    
    /**
     * Children in document order, without the paragraph end mark, which lives in the inherited
     * mElement. Callers turn a document offset into an index here by subtracting getStartOffset,
     * so each child occupies exactly one offset position.
     */
    private ArrayList mChildren = new ArrayList();
    /**
     * Own alignment; null means the alignment comes from the style, as resolved by getAlign.
     */
    private ParagraphAlign mAlign;
    /**
     * Optional per-line indent definitions; null means the plain left and right indents apply to
     * every line. setExtraIndents1 creates it and setExtraIndents2 requires it to exist.
     */
    private ParagraphExtraIndents mExtraIndents = null;
    /**
     * Local property overrides, created lazily by initProperties. Entries may hold EXPLICIT_NULL
     * to hide a style value, and the box commands are stored here directly by setBoxStart and
     * setBoxEnd.
     */
    private HashMap<String, Object> mProperties = null;
    /**
     * Names of properties set by a model, each mapped to itself. setPropertySetFromModel sets the
     * field back to null when the last name is removed, so null always means no model-set
     * properties.
     */
    private HashMap mPropertiesSetFromModel = null;
    /**
     * Own paragraph style; when null, lookups through getStyle(true) and getStyleProperty fall
     * back to the section's default paragraph style.
     */
    private ParagraphStyle mStyle = null;

    /**
     * Starts as document.isLoading() in the constructor. Undoable string inserts, undoable
     * deletions and splits outside loading or undoing clear it; isInvisibleParagraph and
     * isVisibleEmptyParagraph read it.
     */
    private boolean mLoaded;

    // used by OnlineSpell facility
    private SortedSet<SpellingError> mSpellingErrors;
    // used by TabStop determination
    private List<TabStop> mTabStops = null;
    
    /**
     * True until a protected element is added. internalAdd only ever clears it and removal never
     * sets it back, so once false it stays false; isOperationAllowed treats true as a shortcut
     * that allows operations without checking neighbours.
     */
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
    
    /**
     * True between startSplitting and endSplitting while children are moved between paragraphs;
     * isSplitting exposes it to other model classes.
     */
    private boolean mSplitting;
    
    /**
     * Set by the constructor to the opposite of document.isLoading(), so paragraphs created by
     * editing are explicit; setPropertyValue uses it to choose the WIDOWS and ORPHANS default.
     */
    private boolean mExplicit = false;

    /**
     * Becomes true as soon as an added Variable reports needsReevaluateAfterHeader; internalAdd
     * only ORs into it and nothing in this class clears it.
     */
    private boolean mNeedReformatAfterHeader;
    
    /**
     * Tri-state value stored for callers; null means it has not been determined.
     */
    private Boolean mStartsWithVariable;

    /**
     * Adding or deleting this character with online spelling on damages the first word of the next
     * paragraph, because isAtSentenceStart decides that paragraph's sentence start from whether
     * this one ends with it.
     */
    private static final char MID_SENTENCE_SEPARATOR = ',';
    
    /**
     * Text of an empty map, printed by toString when mProperties is null so the output looks the
     * same as for an empty local map.
     */
    private static final String EMPTY_PROPS_STR = Collections.EMPTY_MAP.toString();

    private static final int BULLET_FONT_STYLE_MASK = 3;

    /**
     * Ignore set for containsAnyText(true) and verifyModelStartFix: font commands are not text,
     * but protection end marks still are.
     */
    private static final Set<IgnoreTextElement> IGNORE_FONT_COMMAND;

    /**
     * Ignore set in which neither font commands nor protection end marks count as text; used for
     * visibility, insertion and text range checks.
     */
    static final Set<IgnoreTextElement> IGNORE_ALL_COMMANDS;

    /**
     * The seven bullet properties whose values storeBulletDefaults saves per bullet level in the
     * BULLET_DEFAULTS map.
     */
    private static final String[] BULLET_DEFAULTS_PROPERTIES;

    // character classes
    private static final int LETTER = 0;
    private static final int WORD_SEPARATOR = 1;
    private static final int SENTENCE_SEPARATOR = 2;

    /**
     * Pending undo record made by clearPropertiesAfterSplit when undoAtInsert is set. internalAdd
     * registers and redoes it when the first text element arrives, and getStyleAt uses it
     * meanwhile to report the style the paragraph had before the properties were cleared.
     */
    private UndoRestoreParagraphVisibility mUndoClearPropertiesAfterSplit;

    /**
     * Flag only stored and returned here.
     */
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

    /**
     * The paragraph end mark is created as a '\n' letter in the given font through the document's
     * letter cache. A paragraph built while the document loads is marked loaded and not explicit;
     * one built during editing is explicit and not loaded.
     */
    Paragraph(Document document, AbstractDocumentSection parent, FontData font) {
        super(document, parent);
        mLoaded = document.isLoading();
        setExplicit( ! document.isLoading() );
        updatePartElementFont( document.getLetterCache(), '\n', font );
    }

    /**
     * The local index is computed before delegating; damageWord then requeues the words around the
     * inserted range for online spelling and returns at once when online spelling is off.
     */
    @Override
    public void fireElementsInserted(int offset, int length) {
        int pos = offset - getStartOffset();
        super.fireElementsInserted(offset, length);
        damageWord(pos, pos + length);
    }

    /**
     * After a removal the removed range has collapsed to one point, so only the elements directly
     * around it are damaged, clamped to 0 and to the last valid index.
     */
    @Override
    public void fireElementsRemoved(int offset, int length) {
        int pos = offset - getStartOffset();
        super.fireElementsRemoved(offset, length);
        damageWord(Math.max(pos - 1, 0), Math.min(pos + 1, getLength() - 1));
    }

    /**
     * Inserts one element at a child index. The bookkeeping runs in a finally block, so
     * sizeChanged, the insert event and the part change event are issued even when internalAdd
     * throws.
     */
    public void add(int position, ParagraphElement element) {
        try {
            internalAdd(position, element, true);
        } finally {
            int offset = position + getStartOffset();
            sizeChanged(position, 1);
            fireElementsInserted(offset, 1);
            firePartChanged();
        }
    }
    
    /**
     * Keeps the font of the paragraph end mark in step with the last child, so text typed at the
     * end inherits it. A ModelEndMark's font is made unprotected unless the end lies inside a
     * protected section; any other unprotected font becomes protected when the end lies inside
     * one. The end mark is only replaced when the font actually differs.
     */
    private void updateFontFromLastElement(ParagraphElement element) {
        if ( ! (element instanceof LeafElement) ) {
            return;
        }
        FontData font = ((LeafElement)element).getFont();
        if ( font == null ) {
            return;
        }
        if ( element instanceof ModelEndMark ) {
            // ensure, that non shifted ModelEnd is not protected
            if ( !isInsideProtectedSection(getEndOffset()-1)) {
                font = Constants.getProtectedFont(font, false);
            }
        } else if ( ! font.isProtected() && isInsideProtectedSection(getEndOffset()-1) ) {
            font = Constants.getProtectedFont(font, true);
        }
        if ( ! font.equals( getElementFont() ) ) {
            updatePartElementFont( mDocument.getLetterCache(), '\n', font );
        }    }
    
    /**
     * Adds one child without size bookkeeping or events; callers such as insertString,
     * splitParagraph and joinWith batch sizeChanged and events themselves. The model counters, the
     * protection flag and the header reevaluation flag are kept here so every insertion path
     * updates them.
     */
    private void internalAdd(int position, ParagraphElement element, boolean verifyModelFix) {
        verifyModelFix = false;
        boolean nextParagraphSenteceStartChanged = false;
        boolean needUndoModelStartFix = false;
        
        // Appending at the end: the end mark follows the new element's font and the cached last
        // character becomes unknown.
        if ( position == getChildCount() ) {
            updateFontFromLastElement(element);
            mLastCharacter = '\0';
            Document document = getDocument();
            // A comma appended at the end can change whether the next paragraph starts a sentence,
            // so its first word is damaged after the child is added.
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

        // The first real text arriving after clearPropertiesAfterSplit registers the stored record
        // at the current start offset and runs its redo step; while undoing it is dropped without
        // being registered. Clearing the field afterwards makes this happen only once.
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
        
        // ModelMark subclasses other than ModelStartMark are counted as end marks.
        if ( element instanceof ModelMark ) {
            if ( element instanceof ModelStartMark ) {
                mModelStartCounter++;
            } else {
                mModelEndCounter++;
            }
        }
        
        if (mNothingProtected) {
            mNothingProtected = !element.isProtected();
        }

        if (nextParagraphSenteceStartChanged) {
            damageNextParagraphStart(getParent());
        }
        
        if ( needUndoModelStartFix ) {
            undoModelStartFix(1);
        }
        
        // OR-assignment so one variable needing reevaluation keeps the flag set for the paragraph.
        if ( element instanceof Variable ) {
            Variable var = (Variable)element;
            mNeedReformatAfterHeader |= var.needsReevaluateAfterHeader();
        }
    }

    /**
     * After the superclass update, the element is also given its index together with the
     * paragraph's current change stamp from getLastChange, so it can cache its own offset.
     */
    @Override
    public void updateOffsetCache(int index, OffsetCache element) {
        super.updateOffsetCache(index, element);
        if ( element instanceof OffsetCache ) {
            element.updateOffset( getLastChange(), index );
        }
    }

    /**
     * Shifts stored spelling errors after size changes; an empty paragraph simply drops all of
     * them. Errors at or after fromIndex move by length, and on deletion those that would land
     * before fromIndex were inside the deleted range and are removed. Example: deleting three
     * children at index 4 removes an error at 5 (5-3 < 4), moves one at 7 to 4 and one at 8 to 5.
     */
    @Override
    public void sizeChanged(int fromIndex, int length) {
        super.sizeChanged(fromIndex, length);
        if ( getChildCount() == 0 ) {
            removeAllSpellingErrors();
        } else {
            SortedSet spellingErrors = getSpellingErrorList();
            if ( spellingErrors != null ) {
                // The set is a Collections.synchronizedSortedSet view, and iterating it or its
                // tailSet view must be done while holding the set's own lock.
                synchronized ( spellingErrors ) {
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
                    spellingErrors.removeAll(toDelete);
                }
            }
        }
    }

    /**
     * Mirror of add: the document offset is computed before the removal, and the size change and
     * events follow it.
     */
    public Element remove(int position) {
        int offset = position + getStartOffset();
        Element result = internalRemove(position);
        sizeChanged(position, -1);
        fireElementsRemoved(offset, 1);
        firePartChanged();
        return result;
    }
    
    /**
     * Removes one child without size bookkeeping or events and keeps the model counters and
     * last-character cache consistent.
     */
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
        // True only with no children, even though the paragraph end mark always exists.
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
        // Own alignment wins; otherwise the own style is asked, then getStyle(true), which yields
        // the section default style only when no own style is set. Left alignment is the final
        // fallback.
        if ( mAlign != null ) {
            return mAlign;
        }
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

    /**
     * A paragraph has a single alignment, so the range and the common flag do not matter.
     */
    @Override
    public ParagraphAlign getAlignmentAt(int from, int to, boolean common) {
        return getAlign();
    }

    /**
     * Sets the left indent.
     * @param value the left indent
     */
    void setLeftIndent(int value) {
        // Goes through setPropertyValue, so a value equal to the style or the registry default is
        // dropped instead of stored.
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

    /**
     * setPropertyValue stores INDENT_FIRST even when it equals the default, so the first-line
     * indent is written only when something is non-zero. Example: setIndents(0, 0, 0) on a
     * paragraph whose first indent is already 0 writes nothing for INDENT_FIRST. Each setter fires
     * a part change, so callers receive several events.
     */
    public void setIndents(int left, int right, int firstline) {
        setLeftIndent(left);
        setRightIndent(right);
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
        // Unlike the setters above, no part change event is fired.
        mExtraIndents = null;
    }
    
    /**
     * Returns the left indent of the given line.
     * @see #getRightIndent(int)
     * @param line line counter, 0 for the first line of the paragraph, 1 for the next one, etc.
     */
    @Override
    public int getLeftIndent( int line ) {
        if ( line == 0 ){
            return getFirstIndent();
        }
        if ( mExtraIndents == null ){
            return getLeftIndent();
        }
        // The plain left indent is passed as the fallback for lines not covered by the extra
        // indent definitions.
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
        // One position per child plus one for the paragraph end mark.
        return mChildren.size()+1;
    }

    @Override
    void insertLetter(int position, Letter letter) {
        // Converts the absolute document position to a child index.
        add(position - getStartOffset(), letter);
    }

    @Override
    int insertString(int position, String s, FontData font, boolean undoable) {
        int len = s.length();
        // The size limit is checked before any change or undo record, so an oversized insert
        // leaves the paragraph untouched. Example: a paragraph of length 79990 rejects a
        // 20-character string, since 80010 > 80000.
        if ( getLength() + len > 80000 ) {
            throw new MTextFormatException(MTextFormattingErrorType.PARAGRAPH_TOO_BIG, "Maximal Paragraph size exceeded.",
                Localizator.getMessage("MAXIMAL_PARAGRAPH_SIZE_EXCEEDED"));
        }
        // One UndoInsertString covers the whole string, and any undoable insert marks the
        // paragraph as not loaded.
        if ( undoable ) {
            // reset loaded flag
            mLoaded = false;
            getDocument().getUndoManager().addUndo(new UndoInsertString(false, position, s, font));
        }
        int ofs = getStartOffset();
        LetterCache lc = mDocument.getLetterCache();
        // Each character is turned into a Letter in the given font by the document's letter cache
        // and added one by one without notification.
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            internalAdd(position + i - ofs, lc.getLetter(c, font), undoable && i == 0 );
        }
        // A single size change and insert event cover the whole string instead of one per
        // character.
        sizeChanged(position - ofs, len);
        fireElementsInserted(position, len);
        firePartChanged();
        return len;
    }

    @Override
    void insertVariable(int position, VariableName name, VariableValues values, FontData font, String predefinedValue) {
        // The document builds the variable element for this paragraph and position; it is then
        // inserted like any other child.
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

    /**
     * After adding the mark, the end mark's protection is synchronised when the mark starts a
     * protection or became the last child: a protection start or a shifted ModelEndMark makes the
     * end protected, anything else unprotected. Example: appending a plain protection end mark
     * leaves the end mark unprotected.
     */
    @Override
    void insertProtectionMark(int position, ProtectionMark protection, FontData font) {
        int index = position - getStartOffset();
        add(index, protection);
        if ( protection.isProtectionStart() || index == getChildCount() - 1) {
            boolean shiftedModelEnd = protection instanceof ModelEndMark && ((ModelEndMark)protection).isShifted();
            boolean protect = shiftedModelEnd || protection.isProtectionStart();
            FontData crlfFont = getElementFont();
            if ( protect != (crlfFont.isProtected() ) ) {
                updatePartElementFont( mDocument.getLetterCache(), '\n', Constants.getProtectedFont( crlfFont, protect ) );
            }
        }
    }

    /**
     * Deletes up to count positions from offset, child by child, never removing the end mark
     * inside the loop. When the deletion runs into the end mark the paragraph tries to join with
     * its next sibling, or deletes itself when empty. The result counts every position consumed,
     * including joined ones and implicitly removed hyphenation marks, so it can exceed count.
     */
    @Override
    int delete(int offset, int count, UndoManager undoManager, boolean updateUserActionProperties) {
        int deleted = 0;
        int deletionPosition = offset - getStartOffset();
        StringBuffer undoString = new StringBuffer();
        FontData lastFont = null;
        boolean nextParagraphSenteceStartChanged = false;
        boolean fireTextModified = false;
        // deletionPosition does not advance, because each removal shifts the next child into the
        // same index.
        while (deleted < count && deletionPosition < getLength() - 1) {
            Element element = getChild(deletionPosition);
            int elementId = element.getType().getIdent();
            
            // Consecutive letters in the same font collect into one UndoInsertString; a font
            // change or a non-letter flushes the collected text first. Example: deleting "ab" in
            // font F then "c" in font G records "ab"/F and "c"/G, all at the same offset because
            // the deletion keeps shifting content there.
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
                        // Only the first unprotected letter triggers textModified, once per delete
                        // call.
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
                // When the deletion reaches the paragraph end or hits a shifted ModelEndMark,
                // model-set SPACE_AFTER and BIND_WITH_NEXT flags are cleared with an undo record.
                // Example: 5 children, deletionPosition 2, count 3, nothing deleted yet: 2 + 3 - 0
                // = 5 reaches getLength() - 1 = 5.
                boolean isShiftedModelEnd = element instanceof ModelEndMark && ((ModelEndMark)element).isShifted();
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
                // Deleting a shifted ModelEndMark makes the paragraph end unprotected again.
                if (isShiftedModelEnd ) {
                    protectParagraphEnd( false );
                }
            }

            // Identifier 3 is the letter element, as noted above; removing a letter invalidates
            // the cached last character.
            if ( elementId == 3 ) {
                mLastCharacter = '\0';
                if ( element instanceof Letter && ((Letter)element).getCharacter() == MID_SENTENCE_SEPARATOR ) {
                    Document document = getDocument();
                    if ( document.isOnlineSpelling() ) {
                        nextParagraphSenteceStartChanged=true;
                    }
                }
            }
            // Removed without events; elementsDeleted issues one size change and one remove event
            // for the whole batch.
            internalRemove(deletionPosition);
            deleted++;
            
            // Hyphenation Marks get deleted implicitly, if the regular character before is deleted
            if ( undoManager != null && deleted == count && deletionPosition < getLength()-1 && getChild(deletionPosition) instanceof HyphenationMark ) {
                // count grows by one so the next loop pass also removes the mark; this only
                // happens when undo is recorded.
                count++;
            }
        }
        // Flushes letters collected since the last font change or non-letter.
        if ( undoManager != null) {
            if ( undoString.length() > 0 ) {
                undoManager.addUndo(new UndoInsertString(true, offset, undoString.toString(), lastFont));
                undoString.setLength(0);
            }
        }
        // Handles model alignment, loaded state, size change and the remove event once for all
        // removed children.
        if ( deleted > 0 ) {
            elementsDeleted(offset, deleted, deletionPosition, undoManager);
        }
        if ( fireTextModified ) {
            getDocument().textModified(true);
        }
        AbstractDocumentSection section = getDocumentSection();
        
        // The request is not exhausted and the deletion stopped at the end mark, so the paragraph
        // end itself must go.
        if ( deleted < count && deletionPosition == getLength() - 1) {
            boolean canJoin = true;
            boolean canRemove = true;
            // Inside a table cell with undo: at the cell start, a request that does not cover the
            // whole table at that offset must not remove this paragraph, and at the cell end no
            // join is done.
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
                // Joins are deep unless the parent section is a text frame.
                boolean deepJoin = true;
                if ( getParent() instanceof DocumentSection ) {
                    deepJoin = ! ((DocumentSection)getParent()).isTextFrame();
                }
                int del = section.joinWithNextSibling(this, count - deleted, deepJoin, undoManager != null);
                if (del > 0) {
                    deleted += del;
                    int idx = getParent().indexOf(this);
                    // After a successful join, model-set space-after flags from a blank line move
                    // from this paragraph to the previous one, which then keeps this paragraph
                    // model aligned.
                    if ( idx > 0 ) {
                        Element prev = getParent().getChild(idx-1);
                        if ( prev instanceof Paragraph ) {
                            if (moveSpaceFromBlankLine( this, (Paragraph)prev ) ) {
                                setModelAligned(true);                            
                            }
                        }
                    }
                } else if (getChildCount() == 0 && canRemove) {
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
                handleUndoSetProperty("BREAK_AFTER", BreakType.NONE);
            }
            setBreakAfterParagraph(BreakType.NONE);
        }
        
        // A deletion may leave a ModelStartMark directly after the deletion point, which
        // verifyModelStartFix moves into the next paragraph.
        if ( deleted > 0 ) {
            verifyModelStartFix(offset, undoManager);
        }
        
        // Fired once for the whole operation; the next paragraph's first word is damaged
        // afterwards so spelling sees the final state.
        firePartChanged();  
        if ( nextParagraphSenteceStartChanged ) {
            damageNextParagraphStart(section);
        }
        return deleted;
    }



    /**
     * Finishes a batch deletion. If the paragraph was model aligned but lost its
     * ParagraphStartMarker, every model flag except SPACE_AFTER is dropped and model alignment is
     * cleared. In the undo names, SPACE_AFTER is replaced by "" so the array keeps one slot per
     * cloned entry; for example flags {BREAK_AFTER, SPACE_AFTER} give ["BREAK_AFTER", ""] in map
     * order.
     */
    public void elementsDeleted(int offset, int deleted, int deletionPosition, UndoManager undoManager) {
        if (isModelAligned() && !isStillModelAligned()) {
            if (mPropertiesSetFromModel != null) {
                // Iterates a clone because setPropertySetFromModel changes the live map and sets
                // it to null when it empties.
                HashMap clone = (HashMap) mPropertiesSetFromModel.clone();
                if (undoManager != null) {
                    Iterator keys = clone.keySet().iterator();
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
                for (Iterator it = clone.keySet().iterator(); it.hasNext(); ) {
                    String next = (String) it.next();
                    if (!"SPACE_AFTER".equals(next)) {
                        setPropertySetFromModel(next, false);
                    }
                }
                setModelAligned(false);
            }
        }
        if (undoManager != null) {
            setLoaded(false, true);
        }
        // Negative length tells sizeChanged to drop or shift spelling errors after the deletion
        // point.
        sizeChanged(deletionPosition, -deleted);
        fireElementsRemoved(offset, deleted);
    }

    /**
     * Returns 1 after moving the tail of the paragraph, starting at a ModelStartMark at the
     * deletion point, to the front of the next paragraph, otherwise 0. It only acts when the mark
     * is outside protection, there is text before it but none after it (font commands ignored),
     * the paragraph does not end in a shifted ModelEndMark and has no page break after it, and the
     * next sibling is a paragraph.
     */
    int verifyModelStartFix(int offset, UndoManager undoManager) {
        int deletionPosition = offset - getStartOffset();
        if (deletionPosition < 0 || deletionPosition >= getChildCount()) {
            return 0;
        }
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
            // endSplitting runs in finally so the command list stops ignoring events even when a
            // move fails.
            endSplitting();
        }
        // The model start now lives in the next paragraph, so this paragraph's end is unprotected.
        protectParagraphEnd(false);
        if (undoManager != null) {
            undoManager.addUndo(new UndoModelStartFix(false, deletionPosition + getStartOffset(), removed));
        }
        return 1;
    }

    /**
     * Must pair with startSplitting; the command list resumes event handling here.
     */
    private void endSplitting() {
        mSplitting = false;
        CommandList commands = getDocument().getCommands();
        commands.endIgnoreEvents();
    }

    /**
     * While splitting, the document's command list ignores events, so moving elements between
     * paragraphs does not look like insertions and deletions of commands.
     */
    private void startSplitting() {
        mSplitting = true;
        CommandList commands = getDocument().getCommands();
        commands.beginIgnoreEvents();
    }

    /**
     * Reverses verifyModelStartFix: the first removed children of the next paragraph are appended
     * back here in order, and the paragraph end is protected again.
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

    /**
     * A paragraph never joins with its own next sibling; sections drive joins by calling joinWith
     * on a paragraph.
     */
    @Override
    int joinWithNextSibling(AbstractDocumentPart part, int deleteCount, boolean deep, boolean undoable) {
        return 0;
    }

    @Override
    boolean canJoinWithNextSibling(AbstractDocumentPart part) {
        return false;
    }

    /**
     * Detaches the box commands so they no longer point to this paragraph as parent.
     */
    @Override
    void beforeRemoval() {
        setBoxStart(null);
        setBoxEnd(null);
    }

    /**
     * Joins the following part into this paragraph. A paragraph has its children appended and its
     * break and model-set properties taken over, and 1 is returned for the removed paragraph end.
     * A section shorter than deleteCount has its content deleted and its length returned; an image
     * shorter than deleteCount only gets an undo record here and its length returned.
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
                // The undo group is built from the other paragraph before its children move, at
                // the offset where its content will begin.
                undo = (UndoGroup) other.newUndoDeleteOperation(getStartOffset() + len, getBreakAfter());
                um.addUndo(undo);
            }
            for (int i = 0; i < otherLen; i++) {
                internalAdd(len + i, (ParagraphElement) other.getChild(i), false);
            }
            // One size change and one damage cover the appended range. Example: 3 own children and
            // 2 joined ones give sizeChanged(3, 2) and damage from 3 to 5.
            sizeChanged(len, otherLen);
            damageWord(len, len + otherLen);
            // The other paragraph's end is the one that survives the join, so its BREAK_AFTER
            // value and model flag replace this paragraph's.
            setPropertyValue("BREAK_AFTER", other.getBreakAfter());
            setPropertySetFromModel("BREAK_AFTER", other.isPropertySetFromModel("BREAK_AFTER"));
            // A page break after a paragraph without non-blank text is reset, with an undo entry
            // added to the same group.
            if (BreakType.isPageBreak(getBreakAfter()) && !containsNonBlankText()) {
                if (undoable && undo != null) {
                    undo.add(createUndoResetPagebreak());
                }
                setPropertyValue("BREAK_AFTER", BreakType.NONE);
            }
            // With no column break left here, the parent section rechecks its manual column
            // breaks.
            if (!BreakType.COLUMN_BREAK.equals(getBreakAfter())) {
                AbstractDocumentPart parent = getParent();
                if (parent instanceof DocumentSection) {
                    ((DocumentSection)parent).checkManualColumnBreak();
                }
            }
            // Every model-set property of the other paragraph overwrites the local value and flag;
            // the undo group first records this paragraph's initial properties.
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
            // All positions except the section's last are deleted through the section itself.
            int result = part.delete(part.getStartOffset(), len - 1, um, false);
            if (um != null && result == len - 1) {
                um.addUndo(part.newUndoDeleteOperation(getEndOffset()));
            }
            return len;
        }
        if (part instanceof Image && part.getLength() < deleteCount) {
            int len = part.getLength();
            if (undoable) {
                UndoManager um = mDocument.getUndoManager();
                um.addUndo(part.newUndoDeleteOperation(getEndOffset()));
            }
            return len;
        }
        return 0;
    }

    /**
     * Builds an undo record that maps BREAK_AFTER from its current value to NONE at the paragraph
     * start.
     */
    private UndoRedoOperation createUndoResetPagebreak() {
        HashMap original = new HashMap();
        original.put("BREAK_AFTER", getBreakAfter());
        HashMap changed = new HashMap();
        changed.put("BREAK_AFTER", BreakType.NONE);
        return new UndoSetParagraphProperties(false, getStartOffset(), getStartOffset(), original, changed, null, null);
    }

    @Override
    boolean canJoinWith(AbstractDocumentPart part) {
        // Paragraphs, images and tables may follow a paragraph in a join; other parts may not.
        if (part instanceof Paragraph || part instanceof Image || part instanceof Table) {
            return true;
        }
        return false;
    }

    @Override
    int insertParagraphBreak(int position, boolean insertBefore, FontData font) {
        // Always reports one inserted position, the new paragraph end.
        insertParagraphBreak(position, insertBefore, font, true);
        return 1;
    }

    /**
     * At the paragraph start with insertBefore, climbs to the top-level section (a DocumentSection
     * without parent) and inserts an empty paragraph there before the ancestor containing this
     * paragraph, so the break lands before the whole nested structure. Its font is the given one,
     * else the first child's, else the end mark's, always unprotected, and it is not loaded.
     * Otherwise, or without a top-level section, the paragraph is split at position.
     */
    private Paragraph insertParagraphBreak(int position, boolean insertBefore, FontData font, boolean fireEvent) {
        AbstractDocumentSection parent = getDocumentSection();
        AbstractDocumentPart child = this;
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
        // Splits without events; the events and the visitor notification follow after the break
        // property is placed.
        Paragraph newPar = insertParagraphBreak(position, false, null, false);
        int result = 1;
        // A model aligned paragraph edited by the user keeps its model content intact, so the
        // break goes as BREAK_BEFORE onto the new paragraph; otherwise it is BREAK_AFTER on this
        // one, with the model flag taken from fromModel.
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
        // A column break is always stored as BREAK_AFTER on the first half and never flagged as
        // set from a model.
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
        // Only acts while loading, when the paragraph has local properties or a style, and when
        // the split is at its start or it has no visible content. The style is removed and
        // SPACE_AFTER, SPACE_BEFORE and BULLET_TYPE are dropped; with undoAtInsert those three
        // values and the old style are kept in mUndoClearPropertiesAfterSplit, which internalAdd
        // applies when text arrives.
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
                mUndoClearPropertiesAfterSplit = new UndoRestoreParagraphVisibility(false, documentOffset, props, mStyle);
            }
            // Passing null also removes every EXPLICIT_NULL entry, since without a style there is
            // nothing to hide.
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

    /**
     * Ends this paragraph and starts the new one in the incremental visitor, so it continues with
     * the second half.
     */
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

    /**
     * Model alignment survives only while a ParagraphStartMarker child still exists.
     */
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

    /**
     * Creates a new paragraph at parentIdx of parent, copies styles into it, moves the children
     * from the split point onward into it, and then distributes break, model flags, fonts, loaded
     * state and spelling errors between the halves. Everything runs inside beginUpdate and
     * endUpdate; events are fired only when fireEvent is set.
     */
    private Paragraph splitParagraph(int documentOffset, FontData insertionFont, AbstractDocumentSection parent, int parentIdx, boolean fireEvent) {
        int idx = documentOffset - getStartOffset();
        mLastCharacter = 0;
        Paragraph newPar = null;
        Document document = getDocument();
        document.beginUpdate();
        try {
            // Insert paragraph end
            Letter cr = (Letter) mElement;
            // The new paragraph gets its own end mark in the font of this one; this paragraph
            // keeps its existing end mark.
            newPar = parent.addParagraph(parentIdx, cr.getFont(), false, fireEvent);
            // copy styles inclusive property from model
            newPar.copyStyles(this);
            boolean loading = mDocument.isLoading();
            if (loading) {
                newPar.setModelAligned(isModelAligned());
            }
            boolean undoing = document.getUndoManager().isUndoing();
            boolean wasLoaded = mLoaded;
            // The loaded state survives only while loading or undoing, and during an undo outside
            // loading the new half takes it over.
            mLoaded &= document.isLoading() || undoing;
            // while undoing, the new paragraph takes over the loaded state
            if (undoing && !document.isLoading()) {
                newPar.mLoaded = mLoaded;
            }
            // count is the number of children from the split index to the end. Example: 5 children
            // split at index 2 move 3 children; moving from the last one while inserting at 0
            // keeps their order.
            int count = getLength() - idx - 1;
            startSplitting();
            try {
                for (int cnt = count - 1; cnt >= 0; cnt--) {
                    // note: the last child is the paragraph end marker we do not
                    // move it but create a new one!
                    final ParagraphElement child = (ParagraphElement) getChild(idx + cnt);
                    internalRemove(idx + cnt);
                    newPar.internalAdd(0, child, false);
                }
                // After a bulk move during loading the new paragraph's cached child offsets are
                // rebuilt from index 0.
                if (loading && count > 1) {
                    newPar.updateChildOffsets(0, 0);
                }
            } finally {
                endSplitting();
            }
            LetterCache lc = getDocument().getLetterCache();
            // The new paragraph is now the last half, so it takes BREAK_AFTER and its model flag;
            // this one is reset to NONE further below.
            if (!document.isLoading()) {
                newPar.setPropertyValue("BREAK_AFTER", getBreakAfter());
                newPar.setPropertySetFromModel("BREAK_AFTER", isPropertySetFromModel("BREAK_AFTER"));
            }
            // An empty new half gets the insertion font for its end mark, so typing there uses it.
            if (insertionFont != null && newPar.getChildCount() == 0) {
                newPar.updatePartElementFont(lc, '\n', insertionFont);
            }
            // Number of children left in this paragraph after the move.
            int childCount = mChildren.size();
            if (!undoing && !getDocument().isLoading()) {
                // check if properties must be moved to new paragraph
                if (mPropertiesSetFromModel != null || isModelAligned()) {
                    boolean isStillModelAligned = isStillModelAligned();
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
                // A split at index 0 leaves this half empty and ahead of the moved content, so it
                // loses all model state.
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
                        le.setFontData(le.getFont().getModified(fi, 1007));
                    }
                }
                // A new half starting with a ModelStartMark keeps the original loaded state. If
                // this half became empty, the paragraph before it (parentIdx - 2, since parentIdx
                // is this paragraph's index plus one) may hand its blank-line space-after flags to
                // this one, and the new half is then marked model aligned.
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
            // This half's end mark takes the font of its last remaining child, unless an insertion
            // font is given or nothing remains. Then it uses the insertion font, or the first leaf
            // of the new half, made unprotected when that leaf starts a protection outside a
            // protected section; a shifted model end keeps its end font.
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
            // A new half that ends in a shifted ModelEndMark must have a protected paragraph end.
            if (newPar.isShiftedModelEnd()) {
                newPar.protectParagraphEnd(true);
            }
            // Spelling errors in the moved range are removed from this half, and both halves shift
            // their stored offsets by the moved count.
            if (count > 0) {
                removeSpellingErrors(documentOffset, count);
                sizeChanged(idx, -count);
                newPar.sizeChanged(0, count);
            }
        } finally {
            document.endUpdate();
        }
        // The whole new paragraph is queued for online spelling once the update block has
        // finished.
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
     * Moves only the flags, not the SPACE_AFTER value, and only when both SPACE_AFTER and
     * SPACE_AFTER_FROM_BLANK_LINE are flagged on the source. Returns whether anything moved.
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
        boolean loading = mDocument.isLoading() && visitorHandler != null;
        boolean splitParagraf = loading || position > getStartOffset();
        if (undoable) {
            UndoManager um = getDocument().getUndoManager();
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
        if (inserted == 0) {
            inserted = getStartOffset() - position;
        }
        return new AbstractDocumentPart.InsertTableResult(inserted, parent.addTable(insertAt, font, fireEvent));
    }

    /**
     * Callback used by forEachLetter and forEachLetterBwd: processLetter receives letter elements,
     * processOther every other element, and returning false stops the loop. close runs in a
     * finally block, and getCorrection shifts the position the loop returns.
     */
    private interface LetterOperation {
        boolean processLetter(int position, Letter letter);

        boolean processOther(int position, Element element);

        void close();

        int getCorrection();
    }

    /**
     * Returns 1 when the insertion goes after this paragraph (it was split, or the position lies
     * inside or behind it) and 0 when the new element goes before it. After a split, this half may
     * have its properties cleared with a pending undo record, the new half without one, and the
     * visitor is told to continue with the new half.
     */
    private int splitParagraphForInsertion(int position,
                                           boolean fireEvent,
                                           boolean splitAtParagraphEnd,
                                           boolean splitBeforeParagraphStartMark,
                                           AbstractDocumentSection parent,
                                           int insertAt,
                                           boolean isInModel) {
        int inserted = 0;
        int startOffset = getStartOffset();
        IncrementalVisitorHandler visitorHandler = getDocument().getVisitorHandler();
        boolean loading = mDocument.isLoading();
        Paragraph newPar = null;
        boolean splitLoading = loading;
        // While loading, an insert at the start of an invisible paragraph splits only if the
        // paragraph is the first child or does not follow an image; otherwise the position is
        // moved to the paragraph start so the text stays in the earlier paragraph.
        if (loading && isAtParagraphStart(startOffset, position, splitBeforeParagraphStartMark) &&
                this.isInvisibleParagraph()) {
            // this check is necessary when inserting a new paragraph inside an invisible paragraph
            // we must verify whether we now split the common paragraph with the image
            int childIndex = this.getParent().getChildIndex(this);
            splitLoading = childIndex == 0 || !(this.getParent().getChild(childIndex - 1) instanceof Image);
            if (!splitLoading) {
                // we don't split the paragraph so place the splitted text in the last paragraph
                position = startOffset;
            }
        }
        if ((position > startOffset) || splitLoading) {
            // At the paragraph end the split happens only when splitAtParagraphEnd asks for it;
            // either way the caller inserts after this paragraph.
            if (splitAtParagraphEnd || position < startOffset + this.getLength() - 1) {
                newPar = splitParagraph(position, null, parent, insertAt + 1, fireEvent);
                clearPropertiesAfterSplit(position, startOffset, loading, true);
                newPar.clearPropertiesAfterSplit(newPar.getEndOffset() - 1, newPar.getStartOffset(), loading, false);
                if (loading && isInModel) {
                    newPar.setModelAligned(true);
                }
            }
            inserted = 1;
            if (newPar != null && visitorHandler != null) { // newPar is null if the paragraph was not split
                visitorHandler.endParagraph(this);
                visitorHandler.pushSplittedParagraph(newPar);
            }
        }
        return inserted;
    }

    /**
     * True when position is the paragraph start or only ParagraphStartMarkers precede it; always
     * false when splitting before a start mark is not requested. Example: with children [marker,
     * a], start + 1 gives true and start + 2 gives false.
     */
    private boolean isAtParagraphStart(int startOffset,
                                       int position,
                                       boolean splitBeforeParagraphStartMark) {
        if (!splitBeforeParagraphStartMark) {
            return false;
        }
        if (startOffset == position) {
            return true;
        }
        for (int i = 0; i < position - startOffset; i++) {
            if (!(this.getChild(i) instanceof ParagraphStartMarker)) {
                return false;
            }
        }
        return true;
    }

    /**
     * splits the paragraph at the passed position, if position is greater than the start offset
     * of the paragraph
     */
    int splitParagraphForInsertion(
            int position) throws DocumentOperationException {
        // Splits even at the paragraph end and fires no events.
        AbstractDocumentSection parent = this.getDocumentSection();
        int inserted = splitParagraphForInsertion(position, false, true, false, parent, parent.getChildIndex(this), false);
        return inserted;
    }

    /**
     * copies the style, alignment, properties and tab stops of another paragraph to this paragraph.
     * The properties listed in NOT_COPY_STYLES are not copied but reset.
     */
    void copyStyles(Paragraph fromPar) {
        mAlign = fromPar.mAlign;
        // ALIGN_NONE is not carried over; the copy gets left alignment instead.
        if (ParagraphAlign.ALIGN_NONE.equals(mAlign)) {
            mAlign = ParagraphAlign.ALIGN_LEFT; // no alignment set, so use left aligned
        }
        mStyle = fromPar.mStyle;
        if (fromPar.mProperties != null) {
            Set entries = fromPar.mProperties.entrySet();
            for (Iterator it = entries.iterator(); it.hasNext(); ) {
                Map.Entry e = (Map.Entry) it.next();
                String key = (String) e.getKey();
                if (!NOT_COPY_STYLES.containsKey(key)) {
                    this.setPropertyValue(key, e.getValue());
                }
            }
        }
        for (Iterator it = NOT_COPY_STYLES.keySet().iterator(); it.hasNext(); ) {
            // Reset with enforceDefault writes EXPLICIT_NULL where the style defines the property,
            // so the copied style cannot supply it either.
            this.resetPropertyValue((String) it.next(), true); // clear not copied properties
        }
        int cnt = fromPar.getTabStopCount();
        for (int i = 0; i < cnt; i++) {
            // Tab stops are appended to any this paragraph already has, without events.
            intAddTabStop(fromPar.getTabStop(i));
        }
    }

    /**
     * Copies every entry except the NOT_COPY_STYLES names, overwriting existing entries in dest;
     * either map being null makes this a no-op.
     */
    public static void copyProperties(Map<String, Object> src, Map<String, Object> dest) {
        if (src == null || dest == null) {
            return;
        }
        Set entries = src.entrySet();
        for (Iterator it = entries.iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();
            if (NOT_COPY_STYLES.containsKey(e.getKey())) {
                continue;
            }
            String key = (String) e.getKey();
            dest.put(key, e.getValue());
        }
    }

    @Override
    public UndoRedoOperation newUndoDeleteOperation(int position) {
        return newUndoDeleteOperation(position, BreakType.PARAGRAPH_BREAK);
    }

    /**
     * Builds the undo for deleting this paragraph: restore its initial properties, then re-insert
     * the break. The properties position is one past the break unless the paragraph is its
     * parent's only child, and a NONE break is replayed as a paragraph break.
     */
    UndoRedoOperation newUndoDeleteOperation(int position, BreakType breakType) {
        UndoGroup group = new UndoGroup();
        int initialPropertiesPosition = position;
        if (getParent().getChildCount() != 1) {
            initialPropertiesPosition = position + 1;
        }
        group.add(new UndoSetInitialParagraphProperties(true, initialPropertiesPosition, this));
        if (BreakType.NONE.equals(breakType)) {
            breakType = BreakType.PARAGRAPH_BREAK;
        }
        group.add(new UndoInsertBreak(true, position, breakType, false,
                null, 1, null, getParentClass()));
        return group;
    }

    /**
     * The parent's runtime class when it is a section, otherwise null; passed to the break undo so
     * it recreates the right container.
     */
    @SuppressWarnings("unchecked")
    private Class<? extends AbstractDocumentSection> getParentClass() {
        AbstractDocumentPart parent = this.getParent();
        return (AbstractDocumentSection.class.isAssignableFrom(parent.getClass()
        ) ? (Class<? extends AbstractDocumentSection>) parent.getClass() : null
        );
    }

    /**
     * Debug form: <p start,length,modelAligned, Loaded: x, Expl:
     * y,style=name,{properties}>children</p>, with " protected" added when the end mark's font is
     * protected.
     */
    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append("<p ");
        result.append(getStartOffset());
        result.append(',');
        result.append(getLength());
        result.append(',');
        result.append(getModelAligned());
        result.append(", Loaded: ");
        result.append(isLoaded());
        result.append(", Expl: ");
        result.append(isExplicit());
        result.append(',');
        result.append("style=");
        ParagraphStyle style = getStyle(false);
        result.append(style == null ? "null" : style.getName());
        result.append(',');
        if (mProperties != null) {
            result.append(mProperties);
        } else {
            result.append(EMPTY_PROPS_STR);
        }
        result.append('>');
        for (int i = 0; i < getChildCount(); i++) {
            result.append(getChild(i).toString());
        }
        result.append("</p");
        if (((Letter) mElement).getFont().isProtected()) {
            result.append(" protected");
        }
        result.append(">");
        return result.toString();
    }

    /**
     * Same header as toString, sent through Debug.message, then the children's text line by line:
     * each '\n' ends a line, a '\r' right before it is dropped and empty lines are skipped.
     * Example: a child printing "ab\r\ncd" emits "ab" and then "cd".
     */
    void debugDocumentContent(int errorLevel) {
        StringBuffer result = new StringBuffer();
        result.append("<p ");
        result.append(getStartOffset());
        result.append(' ');
        result.append(getLength());
        result.append(',');
        result.append(getModelAligned());
        result.append(',');
        result.append(mAlign);
        result.append(", Loaded: ");
        result.append(isLoaded());
        result.append(", Expl: ");
        result.append(isExplicit());
        result.append(',');
        result.append("style=");
        ParagraphStyle style = getStyle(false);
        result.append(style == null ? "null" : style.getName());
        if (mProperties != null) {
            result.append(',');
            result.append(mProperties);
        }
        result.append('>');
        Debug.message(result.toString(), errorLevel);
        result.setLength(0);
        for (int i = 0; i < getChildCount(); i++) {
            String next = getChild(i).toString();
            result.append(next);
            int pos = -1;
            if (next.indexOf('\n') > -1) {
                pos = result.indexOf("\n");
            }
            int prev = 0;
            boolean reset = false;
            while (pos > -1 && (pos < result.length())) {
                int cut = pos;
                if (cut > 0 && result.charAt(cut - 1) == '\r') {
                    cut--;
                }
                if (cut > prev) {
                    Debug.message(result.substring(prev, cut), errorLevel);
                }
                prev = pos + 1;
                pos = result.indexOf("\n", prev);
                reset = true;
            }
            if (reset) {
                if (prev < result.length()) {
                    Debug.message(result.substring(prev), errorLevel);
                }
                result.setLength(0);
                reset = false;
            }
        }
        if (result.length() > 0) {
            Debug.message(result.toString(), errorLevel);
            result.setLength(0);
        }

        result.append("</p");
        if (((Letter) mElement).getFont().isProtected()) {
            result.append(" protected");
        }
        result.append(">");
        Debug.message(result.toString(), errorLevel);
    }

    /**
     * Keeps only the style bits inside mask 3 and removes every other bit. Example: style 7 keeps
     * 7 & 3 = 3 and removes 7 - 3 = 4.
     */
    private FontData filterBulletFontStyles(FontData bulletFont) {
        int style = bulletFont.getStyle();
        if (style != (style & 3)) {
            int removeStyle = style - (style & 3); // keep only font styles
            bulletFont = bulletFont.getModifiedStyle(0, removeStyle);
        }
        return bulletFont;
    }

    /**
     * Applies a paragraph style. A range ending exactly at the paragraph start touches only the
     * previous end mark and is ignored, as is a paragraph failing condition. Undo records the old
     * style, properties and indents. In inline mode (undo, style and inline info present) only the
     * fonts and colors in the range change and the style itself is not assigned.
     */
    @Override
    public void setStyleAt(int from, int to, ParagraphStyle style, boolean checkModelAligned, StyleDisplayInfo info, Predicate<Paragraph> condition, UndoStyleChange undo) {
        if (from < to) {
            if (to == getStartOffset()) {
                return; // only the paragraph end mark would be styled, so do nothing
            }
        }
        if (condition != null && !condition.test(this)) {
            return;
        }
        if (undo != null) {
            ParagraphIndents indents = new ParagraphIndents();
            int startOffset = getStartOffset();
            getIndentsAt(startOffset, getEndOffset(), 0, indents);
            HashMap paragraphProperties = getProperties();
            if (paragraphProperties == null) {
                paragraphProperties = new HashMap();
            }
            undo.addUndoStyle(startOffset, getStyle(false), paragraphProperties, indents);
        }
        // font properties:
        boolean inline = (undo != null && style != null && info != null && info.isInline());
        if (style != null) {
            // we don't change style properties but only direct properties
            // so we fetch the style stuff here ourself
            ParagraphStyle previousStyle = getStyle(false);
            FontData previousStyleFont = null;
            Color previousStyleColor = null;
            Color previousBgColor = null;
            // The old style's default font and colors are the reference: letters still formatted
            // like the old style follow the new one, while other formatting stays. Without an own
            // style the values resolve through this paragraph, and the paragraph font is the last
            // fallback.
            if (!inline) {
                if (previousStyle != null) {
                    previousStyleFont = (FontData) previousStyle.getPropertyValue("DEFAULT_FONT");
                    previousStyleColor = (Color) previousStyle.getPropertyValue("DEFAULT_COLOR");
                    previousBgColor = (Color) previousStyle.getPropertyValue("BACKGROUND_COLOR");
                } else {
                    previousStyleFont = getDefaultFont(); // may be null
                    previousStyleColor = getDefaultColor();
                    previousBgColor = getBackgroundColor();
                }
                if (previousStyleFont == null) {
                    previousStyleFont = getFont();
                }
            }
            UndoFontChange fontChangeUndo = (undo == null ? null : undo.getUndoFontChange());
            if (info == null || info.isApplyFont()) {
                FontData font = (FontData) style.getPropertyValue("DEFAULT_FONT", style.isBuiltIn());
                if (font != null) {
                    FontInformation fi = new FontInformation(font);
                    fi.setColor(null);
                    fi.setBackgroundColor(null);
                    int styleMask = fi.getStyle();
                    if (inline) {
                        styleMask = 3567;
                        // force all font styles
                    }
                    // Old style bits are added to the mask so they are switched off when the new
                    // style lacks them; an unchanged font name or size is cleared so only real
                    // differences are applied.
                    if (previousStyleFont != null) {
                        // update style mask
                        styleMask |= previousStyleFont.getStyle();
                        // don't set default fonts if they haven't changed
                        if (previousStyleFont.getFontName().equals(fi.getFontName())) {
                            fi.setFontNames(null, null, null);
                        }
                        if (previousStyleFont.getPointSize() == fi.getPointSize()) {
                            fi.setPointSize(-1d);
                            fi.setLineSpacing(-1);
                        }
                    }
                    setFontAt(inline ? from : getStartOffset(),
                            inline ? to : getEndOffset(),
                            fi,
                            styleMask,
                            fontChangeUndo);
                }
            }
            // setColorAt receives the previous style colors, so only letters still in those colors
            // are recolored.
            if (info == null || info.isApplyColor()) {
                Color color = (Color) style.getPropertyValue("DEFAULT_COLOR", true);
                Color bgColor = (Color) style.getPropertyValue("BACKGROUND_COLOR", true);
                if (color != null || bgColor != null) {
                    if (fontChangeUndo == null) {
                        fontChangeUndo = (undo == null ? null : undo.getUndoFontChange());
                    }
                    this.setColorAt(inline ? from : getStartOffset(),
                            inline ? to : getEndOffset(),
                            color,
                            bgColor,
                            false,
                            previousStyleColor,
                            previousBgColor,
                            fontChangeUndo);
                }
            }
        }
        // setStyle may still refuse when checkModelAligned is set and the paragraph is model
        // aligned.
        if (!inline) {
            setStyle(style, checkModelAligned);
        }
        firePartChanged();
    }

    /**
     * Recolors children in the range. Protected children are skipped unless changeProtected: a
     * ModelEndMark always, others when their model range ends after them. A letter changes only
     * where its current color equals modifyColor (null matches any) and likewise for the
     * background; it is replaced by the cached letter for the new font. When the range covers the
     * whole paragraph, the end mark and, for bulleted paragraphs, BULLET_FONT are updated too.
     */
    private void setColorAt(int from, int to, Color color, Color bgColor, boolean changeProtected, Color modifyColor, Color modifyBgColor, UndoFontChange undo) {
        FontData bulletFont = (FontData) getPropertyValue("BULLET_FONT");
        if (bulletFont == null) {
            bulletFont = filterBulletFontStyles(getFont());
        }
        int size = getChildCount();
        int start = getStartOffset();
        LetterCache lc = getDocument().getLetterCache();
        boolean changed = false;
        int loopStart = Math.max(from - start, 0);
        int loopEnd = Math.min(to - start, size);
        for (int i = loopStart; i < loopEnd; i++) {
            Element part = getChild(i);
            if (!changeProtected) {
                if (part.isProtected()) {
                    if (part instanceof ModelEndMark) {
                        continue;
                    }
                    int pos = getModelEnd(i); // get the end offset
                    if (pos > i) {
                        continue; // end offset greater than start offset means we are _inside_ from a protection and the current part ist _not_ inside the range from-to !!!
                    }
                }
            }
            ParagraphElement newPart = null;
            FontData oldFont = null;
            if (part instanceof Letter) {
                Letter l = (Letter) part;
                oldFont = l.getFont();
                if (oldFont.isProtected() && !changeProtected) {
                    continue;
                }
                FontData newFont = oldFont;
                boolean modified = false;
                if (color != null && (modifyColor == null || modifyColor.colorEquals(oldFont.getColor()))) {
                    newFont = newFont.getModifiedColor(color);
                    modified = true;
                }
                if (bgColor != null && (modifyBgColor == null || modifyBgColor.colorEquals(oldFont.getBackgroundColor()))) {
                    newFont = newFont.getModifiedBgColor(bgColor);
                    modified = true;
                }
                if (modified) {
                    newPart = lc.getElement(part.getType(), l.getCharacter(), newFont);
                }
            } else if (part instanceof ParentedLeafElement) {
                oldFont = ((ParentedLeafElement) part).getFont();
                newPart = ((ParentedLeafElement) part).changeFont(this, color, bgColor);
            }
            if (oldFont != null && newPart != null) {
                if (undo != null) {
                    undo.addUndoFont(i + start, new FontInformation(oldFont));
                }
                // Removal plus re-insert at the same index keeps the size unchanged, so no size
                // change is needed; the undo keeps the old font per offset.
                internalRemove(i);
                internalAdd(i, newPart, false);
                changed = true;
            }
        }
        if (from <= start && to >= start + size) {
            // we have modified the paragraph end mark so we must save the font information
            Letter cr = (Letter) mElement;
            FontData newFont = cr.getFont();
            if (color != null) {
                newFont = newFont.getModifiedColor(color);
            }
            if (bgColor != null) {
                newFont = newFont.getModifiedBgColor(bgColor);
            }
            updatePartElementFont(lc, '\n', newFont);
            bulletFont = bulletFont.getModifiedColor(color);
            bulletFont = filterBulletFontStyles(bulletFont);
            changed = true;
            BulletType bt = (BulletType) getPropertyValue("BULLET_TYPE");
            if (bt != null && bt.getIdent() != 0) {
                setPropertyValue("BULLET_FONT", bulletFont);
            }
        }
        if (changed) {
            firePartChanged();
        }
    }

    @Override
    public ParagraphStyle getStyleAt(int position) {
        // Returns the own or section style when it matches the paragraph's properties, otherwise
        // an automatic style built from them, or null without a style. While a clear-after-split
        // record is pending, its style and properties are installed on a cloned map for the
        // comparison, and the finally block restores the map and sets mStyle back to null, the
        // state clearPropertiesAfterSplit left.
        HashMap propertyBackup = mProperties;
        ParagraphStyle result;
        if (mUndoClearPropertiesAfterSplit != null) {
            result = mUndoClearPropertiesAfterSplit.getStyle();
        } else {
            result = getStyle(true);
        }
        if (result != null) {
            try {
                if (mUndoClearPropertiesAfterSplit != null) {
                    mStyle = result;
                    if (mProperties != null) {
                        // Cloning keeps the saved map untouched while setParagraphProperties
                        // writes into the copy.
                        mProperties = (HashMap) mProperties.clone();
                    }
                    setParagraphProperties(this.getStartOffset(), this.getStartOffset(),
                            mUndoClearPropertiesAfterSplit.getProperties(), null, false,
                            false); // set the properties _without_ an undo object
                    // and _without_ firing events
                }

                if (result.compare(this, Collections.EMPTY_MAP)) {
                    return result;
                }
                return ParagraphStyle.createFromParagraphProperties("AutomaticStyle", this,
                        getDocument().getStyle("default"), false);
            } finally {
                if (mUndoClearPropertiesAfterSplit != null) {
                    mStyle = null;
                    mProperties = propertyBackup;
                }

            }
        }
        return null;
    }

    @Override
    ParagraphStyle getStyleAt(int from, int to) {
        return getStyleAt(from);
    }

    /**
     * Local index of the end (getY) of the model range covering child pos, or pos when no model
     * covers it. Example: start offset 100, child 3 inside a range ending at 108 gives 8.
     */
    private int getModelEnd(int pos) {
        int startOffset = this.getStartOffset();
        ModelRange model = this.getDocument().getModelAt(pos + startOffset);
        if (model == null) {
            return pos;
        }
        return model.getY() - startOffset;
    }

    /**
     * Same walk as setColorAt, but each element gets the given font attributes limited to
     * changeStyles; protected children change only when that mask contains the protected style.
     */
    @Override
    public void setFontAt(int from, int to, FontInformation font, int changeStyles, UndoFontChange undo) {
        FontData bulletFont = (FontData) getPropertyValue("BULLET_FONT");
        if (bulletFont == null) {
            bulletFont = filterBulletFontStyles(getFont());
        }
        int size = getChildCount();
        int start = getStartOffset();
        LetterCache lc = getDocument().getLetterCache();
        boolean changed = false;
        int loopStart = Math.max(from - start, 0);
        int loopEnd = Math.min(to - start, size);
        // Protected parts are changed only when changeStyles contains the protected flag.
        boolean changeProtected = FontStyle.hasStyle(changeStyles, FontStyle.FONT_STYLE_PROTECTED);
        for (int i = loopStart; i < loopEnd; i++) {
            Element part = getChild(i);
            if (!changeProtected) {
                if (part.isProtected()) {
                    if (part instanceof ModelEndMark) {
                        continue;
                    }
                    int pos = getModelEnd(i); // get the end offset
                    if (pos > i) {
                        continue; // end offset greater than start offset means we are _inside_ from a protection and the current part ist _not_ inside the range from-to !!!
                    }
                }
            }
            ParagraphElement newPart = null;
            FontInformation oldFont = null;
            if (part instanceof Letter) {
                Letter l = (Letter) part;
                oldFont = l.getFontInformation();
                if (oldFont.isProtected() && !changeProtected) {
                    continue;
                }
                FontData newFont = l.getFont().getModified(font, changeStyles);
                newPart = lc.getElement(part.getType(), l.getCharacter(), newFont);
            } else if (part instanceof ParentedLeafElement) {
                oldFont = ((ParentedLeafElement) part).getFontInformation();
                newPart = ((ParentedLeafElement) part).changeFont(this, font, changeStyles);
            }
            if (newPart != null && oldFont != null) {
                if (undo != null) {
                    undo.addUndoFont(i + start, oldFont);
                }
                internalRemove(i);
                internalAdd(i, newPart, false);
                changed = true;
            }
        }
        if (from <= start && to >= start + size) {
            // we have modified the paragraph end mark so we must save the font information
            Letter cr = (Letter) mElement;
            FontData newFont = cr.getFont().getModified(font, changeStyles);
            updatePartElementFont(lc, '\n', newFont);
            bulletFont = bulletFont.getModified(font, changeStyles);
            bulletFont = filterBulletFontStyles(bulletFont);
            changed = true;
            BulletType bt = (BulletType) getPropertyValue("BULLET_TYPE");
            if (bt != null && bt.getIdent() != 0) {
                setPropertyValue("BULLET_FONT", bulletFont);
            }
        }
        if (changed) {
            firePartChanged();
        }
    }

    @Override
    void setAlignment(int from, int to, ParagraphAlign align, boolean undoable) {
        if (from < to) {
            if (to == getStartOffset()) {
                return; // only the paragraph end mark would be styled, so do nothing
            }
        }
        if (undoable) {
            mDocument.getUndoManager().addUndo(new UndoSetAlignment(false, this.getStartOffset(), mAlign, align));
        }
        setAlign(align);
    }

    @Override
    void setBox(int from, int to, ParagraphBox box, boolean undoable) {
        if (from < to) {
            if (to == getStartOffset()) {
                return; // only the paragraph end mark would be styled, so do nothing
            }
        }
        if (box.getBoxStart() == null && box.getBoxEnd() == null) {
            return; // null values means no change so stop at this point
        }
        CommandBox boxStartCmd = null;
        CommandBox boxEndCmd = null;
        if (box.isBoxStart()) {
            int paramCnt = box.getParamCount();
            int[] parameters = new int[paramCnt];
            for (int i = 0; i < paramCnt; i++) {
                parameters[i] = box.getParamAt(i);
            }
            boxStartCmd = new CommandBox(this, getFont(), CommandBox.BOX_LINE, parameters, null);
        }
        if (box.isBoxEnd()) {
            boxEndCmd = new CommandBox(this, getFont(), CommandBox.BOX_END, null, null);
        }
        if (undoable) {
            HashMap properties = new HashMap();
            if (box.getBoxStart() != null) {
                properties.put("BOX_START", boxStartCmd);
            }
            if (box.getBoxEnd() != null) {
                properties.put("BOX_END", boxEndCmd);
            }
            UndoSetParagraphProperties undo = new UndoSetParagraphProperties(false, this.getStartOffset(), this.getEndOffset() - 1, mProperties, properties, mPropertiesSetFromModel, null);
            this.getDocument().getUndoManager().addUndo(undo);
        }
        // we have to set the boxes in any case to be sure they're
        // correct
        if (box.getBoxStart() != null) {
            setBoxStart(boxStartCmd);
        }
        if (box.getBoxEnd() != null) {
            setBoxEnd(boxEndCmd);
        }
    }

    /**
     * Holds the correction shared by most operations. The loops read getCorrection before close on
     * an early stop, but after close on a full run, so a stored correction survives a full run
     * only in subclasses whose getCorrection recomputes it.
     */
    private abstract static class AbstractLetterOperation implements LetterOperation {
        private int mCorrection;

        @Override
        public void close() {
            mCorrection = 0;
        }

        @Override
        public int getCorrection() {
            return mCorrection;
        }

        void setCorrection(int cCorrection) {
            mCorrection = cCorrection;
        }
    }

    /**
     * calls the given operation for each element between the passed offsets, going backwards.
     * Elements of type 3 and 4 are passed as letters, all others as other elements.<br>
     * The operation returns true to continue with the loop or false to stop.<br>
     * The offsets are absolute values (so this method subtracts the start offset of the paragraph
     * from the passed values). If <code>from</code> lies behind the paragraph, the paragraph end
     * mark is processed first.<br>
     * If the operation returns false, the method returns the absolute position of the last processed
     * element, otherwise <code>to</code>. In any case the correction of the operation is added.
     *
     * @param from the offset above the higher element, the loop starts below this offset
     * @param to   the offset of the lower element, the loop stops at this offset
     * @return the index of the last processed element plus the correction
     */
    private int forEachLetterBwd(int from, int to, LetterOperation op) {
        // Example: start 10 and 4 children (offsets 10 to 13, end mark at 14) with from = 15: 15 -
        // 10 > 4, so the end mark is processed first, then children 3 down to max(to - 10, 0). The
        // end mark's return value is ignored.
        try {
            int size = getChildCount();
            int start = getStartOffset();
            if (from - start > size) {
                // at end of paragraph
                Letter cr = (Letter) mElement;
                op.processLetter(size + start, cr);
            }
            for (int i = Math.min(from - start, size) - 1; i >= Math.max(to - start, 0); i--) {
                Element part = getChild(i);
                int type = part.getType().getIdent();
                if (type == 3 || type == 4) {
                    Letter l = (Letter) part;
                    if (!op.processLetter(i + start, l)) {
                        return start + i + op.getCorrection();
                    }
                } else {
                    if (!op.processOther(i + start, part)) {
                        return start + i + op.getCorrection();
                    }
                }
            }
        } finally {
            op.close();
        }
        return to + op.getCorrection();
    }

    /**
     * calls the given operation for each element between the passed offsets, going forwards.
     * Elements of type 3 and 4 are passed as letters, all others as other elements.<br>
     * The operation returns true to continue with the loop or false to stop.<br>
     * The offsets are absolute values (so this method subtracts the start offset of the paragraph
     * from the passed values). If <code>to</code> lies behind the paragraph, the paragraph end
     * mark is processed last.<br>
     * If the operation returns false, the method returns the absolute position of the last processed
     * element plus 1, otherwise <code>to</code>. In any case the correction of the operation is subtracted.
     *
     * @param from the offset of the lower element, the loop starts at this offset
     * @param to   the offset above the higher element, the loop stops before this offset
     * @return the index above the last processed element minus the correction
     */
    private int forEachLetter(int from, int to, LetterOperation op) {
        // The end mark is processed only when to - start exceeds the child count, and its return
        // value is ignored.
        try {
            int size = getChildCount();
            int start = getStartOffset();
            int loopStart = Math.max(from - start, 0);
            int loopEnd = Math.min(to - start, size);
            for (int i = loopStart; i < loopEnd; i++) {
                Element part = getChild(i);
                int type = part.getType().getIdent();
                if (type == 3 || type == 4) {
                    Letter l = (Letter) part;
                    if (!op.processLetter(i + start, l)) {
                        return start + i + 1 - op.getCorrection();
                    }
                } else {
                    if (!op.processOther(i + start, part)) {
                        return start + i + 1 - op.getCorrection();
                    }
                }
            }
            if (to - start > size) {
                // at end of paragraph
                Letter cr = (Letter) mElement;
                op.processLetter(size + start, cr);
            }
        } finally {
            op.close();
        }
        return to - op.getCorrection();
    }

    @Override
    void clearChangedAttributes(int from, int to, final FontInformation font) {
        final FontInformation opFont = font;
        if (isInvisibleParagraph()) {
            return;
        }

        forEachLetter(from, to, new AbstractLetterOperation() {
            public boolean processLetter(int position, Letter l) {
                opFont.clearChangedAttributes(l.getFont());
                return true;
            }

            public boolean processOther(int position, Element e) {
                return true;
            }
        });
    }

    @Override
    void clearChangedBulletAttributes(int from, int to, FontInformation font) {
        FontData bulletFont = (FontData)getPropertyValue("BULLET_FONT");
        if (bulletFont == null) {
            bulletFont = getBulletFont();
        }
        font.clearChangedAttributes(bulletFont);
    }

    /**
     * U+F020 becomes a no-break space, and characters strictly between U+F020 and U+F0FF become 0,
     * which GetAsTextLetterOperation drops.
     */
    public static char filterChar(char c) {
        switch (c) {
        case '\uf020':
            return '\u00A0';
        default:
            if ((c > '\uf020') && (c < '\uf0ff')) {
                return 0;
            }
            return c;
        }
    }

    /**
     * Appends visible letters to the buffer, writing the line separator for '\r' and '\n' and
     * dropping characters filtered to 0. With trimming, leading letters before the first printable
     * one are skipped and counted in mStartIndex; invisible letters always advance it. Variables
     * append their value and count as text.
     */
    private class GetAsTextLetterOperation extends AbstractLetterOperation {
        final StringBuffer mResult;
        final boolean mTrim;
        int mStartIndex;
        boolean mHadText;
        private final String mLineSeparator;
        private final boolean mFilterForClipboard;

        GetAsTextLetterOperation(StringBuffer result, boolean trim, int from, String lineSeparator,
                boolean filterForClipboard) {
            mResult = result;
            mTrim = trim;
            mStartIndex = from;
            mLineSeparator = lineSeparator;
            mFilterForClipboard = filterForClipboard;
        }

        public boolean processLetter(int position, Letter l) {
            if (l.isVisible()) {
                char c = l.getCharacter();
                if (!mHadText) {
                    mHadText = Constants.isPrintableCharacter(c);
                }
                if (mFilterForClipboard) {
                    c = filterChar(c);
                }
                if (mTrim && (!mHadText)) {
                    mStartIndex++;
                } else {
                    switch (c) {
                    case 0:
                        break;
                    case '\r':
                    case '\n':
                        mResult.append(mLineSeparator);
                        break;
                    default:
                        mResult.append(c);
                        break;
                    }
                }
            } else {
                mStartIndex++;
            }
            return true;
        }

        public boolean processOther(int position, Element e) {
            if (!(e instanceof HyphenationHint)) {
                if (e instanceof Variable) {
                    final Variable var = (Variable)e;
                    mHadText = true;
                    mResult.append(var.getValue());
                }
                return true;
            }
            return true;
        }

        int getStartIndex() {
            return mStartIndex;
        }
    }

    /**
     * Returns the offset from the operation, or -1 when the buffer is empty; the buffer length
     * includes text the caller put there before.
     */
    @Override
    int getAsText(int from, int to, boolean trimBlanks, StringBuffer result, String lineSeparator,
            boolean filterForClipboard) {
        GetAsTextLetterOperation op = new GetAsTextLetterOperation(result, trimBlanks,
                Math.max(from, getStartOffset()),
                lineSeparator, filterForClipboard);
        forEachLetter(from, to, op);
        return (result.length() > 0) ? op.getStartIndex() : -1;
    }

    private class NonBlankTest extends AbstractLetterOperation implements LetterOperation {
        private final boolean mReportModelParagraphs;
        private boolean mResult = false;
        private boolean mResultFound = false;
        private boolean mFoundProtected;
        private boolean mFoundNotProtected;
        private final boolean mReportWhitespace;
        private final boolean mReportNonProtected;

        NonBlankTest(boolean reportModelParagraphs, boolean reportWhitespace,
                boolean reportNonProtected) {
            mReportModelParagraphs = reportModelParagraphs;
            mReportWhitespace = reportWhitespace;
            mReportNonProtected = reportNonProtected;
        }

        public boolean processLetter(int position, Letter l) {
            boolean prot;
            char c = l.getCharacter();
            if (c == '\uf023') {
                if (mReportModelParagraphs && (!mResultFound)) {
                    mResult = true;
                    mResultFound = true;
                    mFoundProtected = true;
                    return false;
                }
                return true;
            }
            if ((!mReportWhitespace) && (Character.isWhitespace(c) ||
                    (c == '\uf023') || (c == '\uf024'))) {
                return true;
            }
            if ((c == '\n') && isInvisibleParagraph()) {
                return false;
            }
            if (!mResultFound) {
                mResultFound = true;
                mResult = true;
            }
            prot = l.isProtected();
            mFoundProtected |= prot;
            mFoundNotProtected |= (!prot);
            // With mReportNonProtected, protected text does not end the scan; it continues until
            // unprotected text is found.
            if (mReportNonProtected && !mFoundNotProtected) {
                return true;
            }
            return false;
        }

        public boolean processOther(int position, Element e) {
            if (e instanceof HyphenationHint) {
                return true;
            }
            // A variable counts as text only when its trimmed value is not empty.
            if (e instanceof Variable) {
                String value = ((Variable)e).getValue();
                if (value.trim().length() > 0) {
                    if (!mResultFound) {
                        mResult = true;
                        mResultFound = true;
                    }
                    final boolean prot = e.isProtected();
                    mFoundProtected |= prot;
                    mFoundNotProtected |= (!prot);
                    if (mReportNonProtected && !mFoundNotProtected) {
                        return true;
                    }
                    return false;
                }
            }
            return true;
        }
    }

    // flags: 1 = model paragraphs count as text, 2 = whitespace counts as text,
    // 4 = only protected text counts, 8 = only non-protected text counts
    @Override
    public boolean hasAnyText(int from, int to, int flags) {
        // Example: flags 4 with the first text an unprotected 'a' gives mResult true but
        // mFoundProtected false, so false. Without flag 8 the scan stops at the first text, so
        // only that text's protection decides.
        final boolean reportModelParagraphs = (flags & 1) > 0;
        final boolean reportWhitespace = (flags & 2) > 0;
        final boolean reportNonProtected = (flags & 8) > 0;
        final NonBlankTest t = new NonBlankTest(reportModelParagraphs, reportWhitespace, reportNonProtected);
        forEachLetter(from, to, t);
        if (reportNonProtected) {
            if ((t.mResult) && t.mFoundNotProtected) {
                return true;
            }
            return false;
        }
        if ((flags & 4) > 0) {
            if ((t.mResult) && t.mFoundProtected) {
                return true;
            }
            return false;
        }
        return t.mResult;
    }

    /**
     * Collects the characters of one word plus the buffer positions of separators inside it.
     * checkAbbreviations then cuts the word back to each separator, last first, until the spell
     * checker accepts the remaining text as an abbreviation or no separator is left.
     */
    private abstract class AbstractPrevNextWordOperation extends AbstractLetterOperation {
        final StringBuffer mWordResult;
        final SpellcheckerEngine mSpell;
        final Locale mLocale;
        int mWordStart = -1;
        int mWordLength;
        int[] mSeparators;
        int mSeparatorCount;

        public AbstractPrevNextWordOperation(StringBuffer wordResult, SpellcheckerEngine spell,
                Locale locale) {
            mWordResult = wordResult;
            mSpell = spell;
            mLocale = locale;
        }

        void checkAbbreviations() {
            if (mSeparators == null) {
                return;
            }

            int correction = 0;
            int applyCorrection = 0;
            int prevCorrection = -1;
            for (int i = mSeparatorCount - 1;
                    (i >= 0) && ((mSpell == null) || (!mSpell.isAbbreviation(mLocale, mWordResult.toString())));
                    i--) {
                // Example: word of length 6 starting at 10 with one separator at 13: correction =
                // 6 - 13 + 10 = 3, the word is cut to its first 3 characters, and unless the spell
                // checker accepts that as an abbreviation, mWordLength becomes 3 and the
                // correction 3.
                correction = mWordLength - mSeparators[i] + mWordStart;
                // With adjacent separators correction grows by exactly one, so applyCorrection
                // keeps the earlier value while the word is still cut before all of them.
                if ((prevCorrection == -1) || (correction > prevCorrection + 1)) {
                    applyCorrection = correction;
                }
                prevCorrection = correction;
                mWordResult.setLength(mSeparators[i] - mWordStart);
            }
            setCorrection(applyCorrection);
            mWordLength -= correction;
        }

        /**
         * The array starts at 8 slots and grows by 4 whenever it is full.
         */
        void addSeparator(int index) {
            if (mSeparators == null) {
                mSeparators = new int[8];
            }
            if (mSeparatorCount == mSeparators.length) {
                mSeparators = Arrays.copyOf(mSeparators, mSeparators.length + 4);
            }
            mSeparators[mSeparatorCount] = index;
            mSeparatorCount++;
        }
    }

    /**
     * Scans forward for one word. mSkipBlanksUntil keeps blanks before that offset from ending an
     * empty word; a special URI character inside a word triggers a protocol scan, after which only
     * URI characters continue; while the word holds only digits and number punctuation, those
     * separators stay inside it.
     */
    private class NextWordOperation extends AbstractPrevNextWordOperation implements LetterOperation {
        int mState = 0; // 0..before word; 1..in word; 2..after word; 3..next word reached
        private boolean mNumber = true;
        private final int mSkipBlanksUntil;
        private Boolean mUri;
        private int mHyphenationHints;

        NextWordOperation(StringBuffer wordResult, int skipBlanksUntil, SpellcheckerEngine spell,
                Locale locale, Boolean uri) {
            super(wordResult, spell, locale);
            mSkipBlanksUntil = skipBlanksUntil;
            mUri = uri;
        }

        /**
         * A blank after word characters ends the word; before any word character, it ends the scan
         * only from mSkipBlanksUntil on.
         */
        private void processBlank(int index) {
            if (mState == 1) {
                mState = 2;
            } else if ((index >= mSkipBlanksUntil) && (mState == 0)) {
                mState = 2;
            }
        }

        /**
         * The first character after the word ends the scan in state 3; otherwise the character
         * joins the word and sets its start on first use.
         */
        private void processCharacter(int index, char c) {
            if (mState == 2) {
                mState = 3;
            } else {
                if (mWordStart == -1) {
                    mWordStart = index;
                }
                mState = 1;
                mWordResult.append(c);
                ++mWordLength;
            }
        }

        @Override
        public boolean processLetter(int position, Letter l) {
            if (mState == 3) {
                return false;
            }
            final char c = l.getCharacter();
            if (mState == 1) {
                // The URI decision is made once per word: '@' makes it a URI, another special
                // character starts a FindProtocolOperation from the word start.
                if (mUri == null) {
                    if (c == '@') {
                        mUri = Boolean.TRUE;
                    } else if (isSpecialUriChar(c)) {
                        FindProtocolOperation op = new FindProtocolOperation();
                        forEachLetter(mWordStart, getEndOffset(), op);
                        mUri = Boolean.valueOf(op.isFoundProtocol());
                    }
                }
                if ((mUri != null) && (mUri.booleanValue())) {
                    boolean result = isUriChar(c);
                    if (result) {
                        processCharacter(position, c);
                    }
                    return result;
                }
                if (mNumber) {
                    mNumber = isNumberChar(c);
                    if (mNumber) {
                        processCharacter(position, c);
                        return true;
                    }
                }
            }
            if (Constants.isAlwaysWordSeparator(c)) {
                processBlank(position);
            } else {
                // A separator inside a word is kept tentatively; subtracting the hints seen so far
                // keeps the recorded value aligned with the buffer, which has no entries for
                // hyphenation hints.
                if (Constants.isWordSeparator(c)) {
                    if (mState == 1) {
                        addSeparator(position - mHyphenationHints);
                        processCharacter(position, c);
                    } else {
                        processBlank(position);
                    }
                } else {
                    processCharacter(position, c);
                }
            }
            return (mState < 2);
        }

        /**
         * Hyphenation hints lengthen the word but add no text; any other element ends number mode
         * and acts like a blank.
         */
        public boolean processOther(int position, Element e) {
            if (e instanceof HyphenationHint) {
                ++mWordLength;
                ++mHyphenationHints;
                return true;
            } else {
                mNumber = false;
            }
            if (mState == 3) {
                return false;
            }
            processBlank(position);
            return mState < 2;
        }

        int getWordLength() {
            return mWordLength;
        }

        public boolean isUri() {
            return (mUri == null) ? false : mUri.booleanValue();
        }

        /**
         * Hyphenation hints occupy positions but not buffer characters, so they are taken off the
         * abbreviation correction; forEachLetter subtracts the result, which moves the returned
         * position forward by their number.
         */
        @Override
        public int getCorrection() {
            checkAbbreviations();
            return super.getCorrection() - mHyphenationHints;
        }
    }

    /**
     * Collects consecutive letters from the start position until the first non-letter element.
     */
    private class NextTextChunkOperation extends AbstractLetterOperation {
        StringBuffer mWordResult;
        int mWordStart = -1;
        int mWordLength = 0;

        public NextTextChunkOperation(StringBuffer word) {
            mWordResult = word;
        }

        public boolean processLetter(int position, Letter l) {
            if (mWordStart == -1) {
                mWordStart = position;
            }
            mWordResult.append(l.getCharacter());
            ++mWordLength;
            return true;
        }

        public boolean processOther(int position, Element e) {
            return false;
        }

        int getWordLength() {
            return mWordLength;
        }
    }

    /**
     * Digits plus the apostrophe, comma and period, which may occur inside a written number.
     */
    private static boolean isNumberChar(char c) {
        switch (c) {
        case '\'':
        case ',':
        case '.':
            return true;
        }
        if ((c >= '0') && (c <= '9')) {
            return true;
        }
        return false;
    }

    /**
     * ASCII letters and digits plus . @ : / -; anything else ends a URI word.
     */
    private static boolean isUriChar(char c) {
        switch (c) {
        case '.':
        case '@':
        case ':':
        case '/':
        case '-':
            return true;
        }
        if (((c >= '0') && (c <= '9')) || ((c >= 'a') && (c <= 'z')) ||
                ((c >= 'A') && (c <= 'Z'))) {
            return true;
        }
        return false;
    }

    /**
     * Characters that make NextWordOperation check whether the current word is a URI.
     */
    private static boolean isSpecialUriChar(char c) {
        switch (c) {
        case '.':
        case '@':
        case ':':
        case '/':
            return true;
        }
        return false;
    }

    /**
     * Continues over non-printable letters and stops at the first printable letter or hyphenation
     * hint.
     */
    private class SkipBlanksOperation extends AbstractLetterOperation implements LetterOperation {
        public boolean processLetter(int position, Letter l) {
            char c = l.getCharacter();
            return !Constants.isPrintableCharacter(c);
        }

        public boolean processOther(int position, Element e) {
            if (e instanceof HyphenationHint) {
                return false;
            }
            return true;
        }
    }

    /**
     * Walks backwards over printable letters and hyphenation hints, remembering the leftmost
     * printable position and whether a word separator was seen. With separators and abbreviation
     * checking, getCorrection rescans forward word by word from there up to mStartPos and reports
     * how far the start moved.
     */
    private class FindWordStartOperation extends AbstractLetterOperation implements LetterOperation {
        private final int mStartPos;
        private int mWordStart;
        private boolean mSeparator;
        private final SpellcheckerEngine mSpell;
        private final Locale mLocale;
        private final boolean mCheckAbbreviations;

        public FindWordStartOperation(int startPos, SpellcheckerEngine spell, Locale locale,
                boolean checkAbbreviations) {
            mStartPos = startPos;
            mSpell = spell;
            mLocale = locale;
            mCheckAbbreviations = checkAbbreviations;
        }

        public boolean processLetter(int position, Letter l) {
            char c = l.getCharacter();
            boolean result = Constants.isPrintableCharacter(c);
            if (result) {
                mSeparator |= Constants.isWordSeparator(c);
                mWordStart = position;
            }
            return result;
        }

        public boolean processOther(int position, Element e) {
            if (e instanceof HyphenationHint) {
                return true;
            }
            return false;
        }

        public int getCorrection() {
            if (mSeparator && mCheckAbbreviations) {
                StringBuffer word = new StringBuffer();
                int start = mWordStart;
                int correction = 0;
                // Each pass starts at the current start; a result at or before mStartPos moves it
                // there, and a result beyond it ends the loop.
                while (start < mStartPos) {
                    NextWordOperation op = new NextWordOperation(word, mWordStart, mSpell, mLocale,
                            null);
                    start = forEachLetter(mWordStart, getEndOffset(), op);
                    if (start <= mStartPos) {
                        correction += start - mWordStart;
                        mWordStart = start;
                    }
                }
                setCorrection(correction);
            }
            return super.getCorrection();
        }
    }

    /**
     * Skips leading separators, then collects letters until ':' , '/', '@' or another character
     * decides. At ':' the collected lower-cased letters are compared with http, https, ftp and
     * mailto; '@' counts as found, '/' stops without. Example: "FTP:" collects "ftp" and reports a
     * protocol.
     */
    private static class FindProtocolOperation extends AbstractLetterOperation implements LetterOperation {
        private final StringBuffer mProto = new StringBuffer();
        private boolean mCheckProto = true;
        private boolean mFoundProtocol;
        private boolean mSkipBlanks = true;

        public boolean processLetter(int position, Letter l) {
            final char c = l.getCharacter();
            if (mSkipBlanks && Constants.isWordSeparator(c)) {
                return true;
            }
            mSkipBlanks = false;
            switch (c) {
            case ':':
                String proto = mProto.toString().toLowerCase();
                mFoundProtocol =
                    (((mCheckProto) && ("http".equals(proto))) ||
                    ("mailto".equals(proto)) ||
                    ("ftp".equals(proto)) ||
                    ("https".equals(proto)));
                return false;
            case '/':
                return false;
            case '@':
                mFoundProtocol = true;
                return false;
            default:
                if (((c >= 'a') && (c <= 'z')) ||
                        ((c >= 'A') && (c <= 'Z'))	) {
                    mProto.append(c);
                    return true;
                } else if (isUriChar(c)) {
                    // A URI character other than a letter turns off the http check, so after such
                    // a character only https, ftp and mailto qualify.
                    mCheckProto = false;
                    return true;
                } else {
                    return false;
                }
            }
        }

        public boolean processOther(int position, Element e) {
            return false;
        }

        public boolean isFoundProtocol() {
            return mFoundProtocol;
        }
    }

    /**
     * CheckSentenceStartOperation searches backwards in the paragraph to check if
     * the current word is located at the start of a sentence.
     */
    private static class CheckSentenceStartOperation extends AbstractLetterOperation implements LetterOperation {
        static final int FOUND_PARAGRAPH_START = -1;
        static final int FOUND_END = 0;
        static final int FOUND_NOTHING = 1;
        static final int FOUND_PERIOD = 2;

        /**
         * Stays FOUND_PARAGRAPH_START when the backward scan reaches the paragraph start without
         * deciding.
         */
        private int mFoundSentenceEnd = FOUND_PARAGRAPH_START;
        private boolean mHadBlanks;

        public boolean processLetter(int position, Letter l) {
            final char c = l.getCharacter();
            return processChar(c);
        }

        /**
         * Example: scanning back from 'Y' in "Hi. Yo" meets ' ' (a blank) and then '.', which
         * gives FOUND_PERIOD; a letter after blanks gives FOUND_NOTHING. Non-blank characters
         * directly before the word, before any blank, are skipped.
         */
        private boolean processChar(final char c) {
            if (Constants.isSentenceSeparator(c)) {
                mFoundSentenceEnd = (c == '.') ? FOUND_PERIOD : FOUND_END;
                return false;
            } else if (isBlank(c)) {
                mHadBlanks = true;
                return true;
            } else if (mHadBlanks) {
                // not at sentence start
                mFoundSentenceEnd = FOUND_NOTHING;
                return false;
            } else {
                return true;
            }
        }

        /**
         * A word separator counts as blank unless it is a number or symbol character by its
         * Unicode category.
         */
        private boolean isBlank(final char c) {
            if (Constants.isWordSeparator(c)) {
                int type = Character.getType(c);
                switch (type) {
                case Character.LETTER_NUMBER:
                case Character.OTHER_NUMBER:
                case Character.MATH_SYMBOL:
                case Character.CURRENCY_SYMBOL:
                case Character.OTHER_SYMBOL:
                    return false;
                default:
                    return true;
                }
            }
            return false;
        }

        public boolean processOther(int position, Element e) {
            if (e instanceof HyphenationHint) {
                return true;
            } else {
                // Any element other than a hyphenation hint is treated like a blank.
                return processChar(' ');
            }
        }

        int isFoundSentenceEnd() {
            return mFoundSentenceEnd;
        }
    }

    @Override
    Word getNextWord(int startFrom, boolean skipBlanks, SpellcheckerEngine spell,
            boolean forSpellcheck) {
        return getNextWord(startFrom, skipBlanks, spell, forSpellcheck, true);
    }

    /**
     * With spelling off, returns an empty word just past the paragraph. Otherwise the word start
     * is found backwards from startFrom, the word is scanned forward to the paragraph end, and
     * optionally the sentence start is checked from the found word start.
     */
    Word getNextWord(int startFrom, boolean skipBlanks, SpellcheckerEngine spell,
            boolean forSpellcheck, boolean checkSentenceStart) {
        if (forSpellcheck && OnOffType.OFF.equals(getSpellcheck())) {
            return new Word(getEndOffset(), getEndOffset() + 1, "", 0, false, false, null);
        }
        StringBuffer word = new StringBuffer();
        final FindWordStartOperation findStart = new FindWordStartOperation(startFrom,
                spell, getLocale(), true);
        final int startOffset = getStartOffset();
        final int wordStart = forEachLetterBwd(startFrom + 1, startOffset, findStart);
        // With skipBlanks, blanks never end an empty word, so the scan moves on to the next real
        // word.
        final int skipBlanksUntil = skipBlanks ? Integer.MAX_VALUE : startFrom;
        final Locale locale = getRealLocale();
        NextWordOperation operation = new NextWordOperation(word, skipBlanksUntil,
                spell, locale, null);
        int pos = forEachLetter(wordStart, getEndOffset(), operation);
        // The returned next position always lies after startFrom, so callers looping over words
        // always advance.
        if (pos <= startFrom) {
            pos = startFrom + 1;
        }
        boolean sentenceStart = false;
        if (checkSentenceStart) {
            final CheckSentenceStartOperation checkSentenceOp = new CheckSentenceStartOperation();
            forEachLetterBwd(operation.mWordStart, startOffset, checkSentenceOp);
            sentenceStart = isAtSentenceStart(checkSentenceOp.isFoundSentenceEnd(),
                    operation.mWordStart, startOffset, locale, spell);
        }
        return new Word(operation.mWordStart, pos, word.toString(), operation.getWordLength(),
                sentenceStart, operation.isUri(), locale);
    }

    @Override
    Word getNextTextChunk(int startFrom) {
        StringBuffer word = new StringBuffer();
        final Locale locale = getRealLocale();
        NextTextChunkOperation operation = new NextTextChunkOperation(word);
        // Stops before the end mark, since the range ends at getEndOffset() - 1.
        int pos = forEachLetter(startFrom, getEndOffset() - 1, operation);
        if (pos <= startFrom) {
            pos = startFrom + 1;
        }
        return new Word(operation.mWordStart, pos, word.toString(), operation.getWordLength(),
                false, false, locale);
    }

    /**
     * getSpellingErrorAt
     * @param index global index 
     * @return an instance SpellingError or null!
     */
    @Override
    SpellingError getSpellingErrorAt(int index) {
        // Errors are sorted by start, so the loop stops once a start passes index. Among errors
        // covering index a blacklist error wins, otherwise the last covering one seen is returned.
        SpellingError spellingError = null;
        index -= getStartOffset(); // now index is a local index within this paragraph
        if (mSpellingErrors != null) {
            for (SpellingError next : mSpellingErrors) {
                int from = next.getFrom();
                int to = from + next.getLength();
                if (from <= index && index < to) {
                    spellingError = next;
                    if (spellingError.isRepresentsBlacklistError()) {
                        break;
                    }
                }
                if (index < from) {
                    break;
                }
            }
        }
        return spellingError;
    }

    /**
     * Returns 1 when the last significant letter is a comma, -1 for any other letter and 0 when
     * there is none; tabs, '\r', blanks and non-letter elements are skipped. The answer is cached
     * in mLastCharacter until the paragraph end changes.
     */
    private int isCommaAtParagraphEnd() {
        if (mLastCharacter == 0) {
            char c = 0;
            for (int i = getChildCount() - 1; i >= 0; i--) {
                Element e = getChild(i);
                if (e instanceof Letter) {
                    c = ((Letter)e).getCharacter();
                    switch (c) {
                    case '\t':
                    case '\r':
                    case ' ':
                        break;
                    case ',':
                        mLastCharacter = c;
                        return +1;
                    default:
                        mLastCharacter = c;
                        return -1;
                    }
                }
            }
            mLastCharacter = Character.MAX_VALUE;
        }
        switch (mLastCharacter) {
        case ',':
            return 1;
        case Character.MAX_VALUE:
            return 0;
        default:
            return -1;
        }
    }

    /**
     * Multilevel bullets always start a sentence, other bullets never do. Without bullets,
     * previous paragraphs are searched backwards: the first one with a significant letter decides,
     * a comma meaning continuation; paragraphs without letters are skipped, and reaching the first
     * one means a sentence start.
     */
    private boolean isAtSentenceStart() {
        BulletType bulletType = getBulletType();
        if (BulletType.MULTILEVEL.equals(bulletType)) {
            return true;
        } else if (!BulletType.NONE.equals(bulletType)) {
            return false;
        }
        final AbstractDocumentPart parent = getParent();
        for (int prev = parent.getChildIndex(this) - 1; prev >= 0; prev--) {
            Element e = parent.getChild(prev);
            if (e instanceof Paragraph) {
                switch (((Paragraph)e).isCommaAtParagraphEnd()) {
                case -1:
                    return true;
                case +1:
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Damages the start word of the next paragraph in the given section.
     * @param section
     */
    private void damageNextParagraphStart(final AbstractDocumentPart section) {
        // Non-paragraph siblings are skipped; only the first following paragraph has its first
        // positions damaged.
        int next = section.getChildIndex(this) + 1;
        final int cnt = section.getChildCount();
        for (; next < cnt; next++) {
            Element e = section.getChild(next);
            if (e instanceof Paragraph) {
                ((Paragraph)e).damageWord(0, 2); 
                break;
            }
        }
    }

    private boolean isAtSentenceStart(int checkSentenceOpResult, int wordStart, int startOffset,
            Locale locale, SpellcheckerEngine spell) {
        // A period is not a sentence start when the previous word still ends with '.', which
        // happens when the spell checker accepted it as an abbreviation; without a spell checker a
        // period always starts a sentence.
        switch (checkSentenceOpResult) {
        case CheckSentenceStartOperation.FOUND_PARAGRAPH_START:
            return isAtSentenceStart();
        case CheckSentenceStartOperation.FOUND_PERIOD:
            if (spell == null) {
                return true;
            }
            Word prev = getPreviousWord(wordStart, spell, false, false);
            return !(prev.getText().endsWith("."));
        case CheckSentenceStartOperation.FOUND_END:
            return true;
        case CheckSentenceStartOperation.FOUND_NOTHING:
            return false;
        default:
            throw new RuntimeException("Unexpected result from CheckSentenceStartOperation");
        }
    }

    @Override
    Word getPreviousWord(int startFrom, SpellcheckerEngine spell, boolean forSpellcheck) {
        return getPreviousWord(startFrom, spell, forSpellcheck, true);
    }

    /**
     * Skips blanks backwards from startFrom - 1, finds the start of that word, then walks forward
     * with getNextWord and keeps the last word ending at or before startFrom. The result starts at
     * the end of the word before it (prevPos), so the span includes the blanks in between; without
     * a word an empty one just before the paragraph is returned.
     */
    Word getPreviousWord(int startFrom, SpellcheckerEngine spell,
                         boolean forSpellcheck, boolean checkSentenceStart) {
        if (forSpellcheck && OnOffType.OFF.equals(getSpellcheck())) {
            return new Word(getStartOffset()-1, getStartOffset(), "", 0, true,
                    getLocale());
        }

        LetterOperation op = new SkipBlanksOperation();
        int wordEnd = forEachLetterBwd(startFrom-1, getStartOffset(), op);

        op = new FindWordStartOperation(wordEnd, spell, getLocale(),
                false);
        int pos = forEachLetterBwd(wordEnd, getStartOffset(), op);
        // At the paragraph start, prevPos points one position before the paragraph.
        int prevPos = (pos == getStartOffset()) ? getStartOffset()-1 : pos;
        Word lastFound = null;
        while (pos < startFrom) {
            Word result = getNextWord(pos, true, spell,
                    forSpellcheck, checkSentenceStart);
            if (result.length() == 0)
                break;
            int nextPos = result.getNextWordStart();
            // Forces progress when the next word start does not move forward.
            pos = (nextPos > pos) ? nextPos : pos+1;
            if (result.getWordStart() + result.length() <= startFrom) {
                lastFound = new Word(prevPos, result.getWordStart() + result.length(),
                        result.getText(), result.length(),
                        result.isSentenceStart(), result.isURI(),
                        result.getLocale());
                if (pos >= startFrom)
                    return lastFound;
            }

            prevPos = result.getWordStart() + result.length();
        }

        if (lastFound != null)
            return lastFound;
        return new Word(getStartOffset()-1, getStartOffset(), "", 0, true,
                getLocale());
    }

    @Override
    public Locale getRealLocale() {
        Locale locale = getLocale();
        if (Constants.isFakeLocale(locale))
            locale = getDocument().getLocale();
        return locale;
    }

    public int getTabStopCount() {
        List tabStops = getTabStops(false);
        return (tabStops == null) ? 0 : tabStops.size();
    }

    public List<TabStop> getTabStops() {
        return getTabStops(true);
    }

    /**
     * Own tab stops win, cloned on request; otherwise the own style's tab stops, then the section
     * style's. The style lists come from the styles directly.
     */
    List<TabStop> getTabStops(boolean clone) {
        if (mTabStops != null)
            return (clone) ? (List<TabStop>)((ArrayList)mTabStops).clone() :
                    mTabStops;

        ParagraphStyle style = getStyle(false);
        List<TabStop> result = null;
        if (style != null)
            result = style.getTabStops();
        if (result == null) {
            style = getStyle(true);
            if (style != null)
                result = style.getTabStops(clone);
        }

        return result;
    }

    public TabStop getTabStop(int index) throws NullPointerException,
            IndexOutOfBoundsException {
        return getTabStops().get(index);
    }

    /**
     * Considers own tab stops only and returns the greatest by their natural order.
     */
    TabStop getLastTabStop() {
        if (mTabStops == null)
            return null;
        if (mTabStops.isEmpty())
            return null;
        SortedSet<TabStop> sortedTabs = new TreeSet<TabStop>();
        sortedTabs.addAll(mTabStops);
        return sortedTabs.last();
    }

    private void checkTabStopList() {
        if (mTabStops == null)
            mTabStops = new ArrayList<TabStop>();
    }

    @Override
    FontData replaceWord(int position, int deleteCount, String word, boolean undoable) {
        int index = position-getStartOffset();
        int size = getChildCount();
        LetterCache lc = getDocument().getLetterCache();
        int len = Math.min(deleteCount, word.length());
        FontData result = null;

        UndoGroup undoGroup = undoable ? new UndoGroup() : null;
        StringBuffer oldWord = new StringBuffer();
        try {
            for (int i=index, j=0; i < size && j < len; i++, j++) {
                Element e = getChild(i);
                if (e instanceof Letter l) {
                    oldWord.append(l.getCharacter());
                    result = l.getFont();
                }
                else if (e instanceof HyphenationMark m) {
                    result = m.getFont();
                    if (undoGroup != null)
                        undoGroup.add(m.newUndoDeleteOperation(i + getStartOffset()));
                }
                else {
                    // No more letters
                    return result;
                }
                mChildren.set(i, lc.getElement(ElementType.LETTER, word.charAt(j),
                        result));
            }
        }
        finally {
            // The undo is registered in finally, so it also covers an early return at a
            // non-letter; that return skips the damage and event below.
            if (undoGroup != null) {
                UndoManager undoManager = getDocument().getUndoManager();
                UndoReplaceWord undoReplace = new UndoReplaceWord(position,
                        oldWord.toString(), word);
                if (undoGroup.isEmpty())
                    undoManager.addUndo(undoReplace);
                else {
                    undoGroup.add(undoReplace);
                    undoManager.addUndo(undoGroup);
                }
            }
        }
        damageWord(index, index+deleteCount);
        firePartChanged();
        return result;
    }

    /**
     * Adds without an event; copyStyles relies on this to copy several stops quietly.
     */
    private void intAddTabStop(TabStop value) {
        checkTabStopList();
        mTabStops.add(value);
    }

    void addTabStop(TabStop value) {
        intAddTabStop(value);
        firePartChanged();
    }

    void removeTabStop(TabStop value) {
        if (mTabStops != null)
            mTabStops.remove(value);
        firePartChanged();
    }

    /**
     * Fires only when stops were actually removed.
     */
    void removeAllTabStops() {
        if (mTabStops != null && mTabStops.size() > 0) {
            mTabStops.clear();
            firePartChanged();
        }
    }

    public boolean hasDecimalTabStop() {
        int count = getTabStopCount();
        for (int i=0; i < count; i++) {
            if (TabStop.DECIMAL.equals(getTabStop(i).getType()))
                return true;
        }

        return false;
    }

    /**
     * Uses the nearest DocumentSection ancestor that has its own default tab stop, else the global
     * default width.
     */
    private int getDefaultTabStop() {
        for (AbstractDocumentPart parent=getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof DocumentSection ds && ds.isDefaultTabStopSet())
                return ds.getDefaultTabStop();
        }

        return Constants.DEFAULT_TAB_WIDTH;
    }

    /**
     * Finds the tab stop for text at currentPos starting at index. Type ids are compared
     * numerically: id 1 needs the stop at or after currentPos; ids 2, 3 and 4 need the position
     * plus the full width, half width or wordWidth[1] to fit, and otherwise return a left stop at
     * currentPos when the stop still lies ahead. Without a match the next default stop is used.
     */
    public TabStop getTabStopAt(int index, int currentPos, int[] wordWidth) {
        int count = getTabStopCount();
        if (count == 0) {
            // Use default tabulator widths
            int defaultTabWidth = getDefaultTabStop();
            // The next multiple of the default width strictly after currentPos. Example: width
            // 1000 at 2500 gives 3000, and at exactly 3000 gives 4000.
            int prevTabPos = currentPos / defaultTabWidth;
            prevTabPos *= defaultTabWidth;
            return new TabStop(prevTabPos + defaultTabWidth,
                    TabStop.LEFT);
        }

        for (; index < count; index++) {
            TabStop tab = getTabStop(index);
            switch (tab.getType().getId()) {
                case 1:
                    if (currentPos <= tab.getPosition())
                        return tab;
                    break;

                case 2:
                    if (currentPos+wordWidth[0] <= tab.getPosition())
                        return tab;
                    if (currentPos <= tab.getPosition()) {
                        return new TabStop(currentPos, TabStop.LEFT);
                    }
                    break;

                case 3:
                    if (currentPos+wordWidth[0]/2 <= tab.getPosition())
                        return tab;
                    if (currentPos <= tab.getPosition()) {
                        return new TabStop(currentPos, TabStop.LEFT);
                    }
                    break;

                case 4:
                    if (currentPos+wordWidth[1] <= tab.getPosition())
                        return tab;
                    if (currentPos <= tab.getPosition()) {
                        return new TabStop(currentPos, TabStop.LEFT);
                    }
                    break;
            }
        }

        // Use default tabulator widths
        int defaultTabWidth = getDefaultTabStop();
        int prevTabPos = currentPos / defaultTabWidth;
        prevTabPos *= defaultTabWidth;
        return new TabStop(prevTabPos + defaultTabWidth,
                TabStop.LEFT);
    }

    @Override
    public void getIndentsAt(int from, int to, int column, ParagraphIndents indents) {
        int start = getStartOffset(), end = getEndOffset();
        // A non-empty range ending exactly at the start only touches the previous paragraph.
        if (from != to && start == to)
            return;
        if (from >= start && from < end || to >= start && to < end ||
                from < start && to >= end) {
            indents.setLeft(getLeftIndent());
            indents.setFirst(getFirstIndent());
            indents.setRight(getRightIndent());
            boolean emptyIndents = indents.getTabCount() == 0;
            int tabCnt = getTabStopCount();
            indents.setTabSet(true);
            if (from >= start && to < end) {
                for (int i=indents.getTabCount(); i < tabCnt; i++) {
                    TabStop tabStop = getTabStop(i);
                    ParagraphIndents.TabValue tab = new ParagraphIndents.TabValue(
                            tabStop.getPosition(), tabStop.getType(),
                            tabStop.getUnderline()
                    );
                    indents.addTabulator(tab);
                }
                return;
            }

            if (testIntervalIntersection(from, to, start, end)) {
                if (to >= start && to < end && indents.getTabCount() != tabCnt)
                    indents.setDifferentInMultiselect(true);
                for (int i=0; i < tabCnt; i++) {
                    TabStop tabStop = getTabStop(i);
                    ParagraphIndents.TabValue tab = new ParagraphIndents.TabValue(
                            tabStop.getPosition(), tabStop.getType(),
                            tabStop.getUnderline()
                    );
                    tab.setIndeterminate(true);
                    int index = indents.indexOf(tab);
                    if (index == -1) {
                        if (!emptyIndents)
                            indents.setDifferentInMultiselect(true);
                        indents.addTabulator(tab);
                    }
                }
            }
        }
    }

    @Override
    public ParagraphIndents.SectionValuesUsed setIndentsAt(int from, int to, ParagraphIndents indents,
                                                    boolean undoable) {
        if (from < to && to == getStartOffset())
            return new ParagraphIndents.SectionValuesUsed();

        ParagraphIndents.Value first = indents.getFirstValue();
        ParagraphIndents.Value left = indents.getLeftValue();
        ParagraphIndents.Value right = indents.getRightValue();
        if (!first.isSet() && !left.isSet() && !right.isSet() && !indents.isTabSet())
            return new ParagraphIndents.SectionValuesUsed();

        if (undoable) {
            ParagraphIndents oldIndents = new ParagraphIndents();
            oldIndents.setFirst(getFirstIndent());
            oldIndents.setLeft(getLeftIndent());
            oldIndents.setRight(getRightIndent());
            List<TabStop> tabStops = getTabStops();
            if (tabStops != null) {
                for (TabStop tab : tabStops)
                    oldIndents.addTabulator(new ParagraphIndents.TabValue(tab.getPosition(),
                            tab.getType(), tab.getUnderline()));
            }
            oldIndents.setTabSet(true);
            UndoIndentChange undo = new UndoIndentChange(false,
                    getStartOffset(), getEndOffset()-1, oldIndents, indents);
            UndoManager undoManager = mDocument.getUndoManager();
            undoManager.addUndo(undo);
        }

        if (mDocument.isParagraphEditingAllowed()) {
            int cnt = getChildCount();
            for (int i=0; i < cnt; i++) {
                if (getChild(i) instanceof ParagraphStartMarker) {
                    if (first.isSet())
                        ((ParagraphStartMarker)getChild(i)).setFirstIndent(first.getPosition());
                    if (left.isSet())
                        ((ParagraphStartMarker)getChild(i)).setLeftIndent(left.getPosition());
                    if (right.isSet())
                        ((ParagraphStartMarker)getChild(i)).setRightIndent(right.getPosition());
                }
            }
        }

        if (left.isSet())
            setLeftIndent(left.getPosition());
        // Example: first 500 with current first 500 and left 300: 500 differs from 300, so
        // INDENT_FIRST is written explicitly.
        if (first.isSet() && (first.getPosition() != getFirstIndent() ||
                first.getPosition() != getLeftIndent()))
            setFirstLineIndent(first.getPosition());
        if (right.isSet())
            setRightIndent(right.getPosition());
        if (indents.isTabSet()) {
            checkTabStopList();
            int tabCnt = getTabStopCount();
            // Only the own list is cleared; the count may include tab stops inherited from a
            // style.
            if (tabCnt > 0)
                mTabStops.clear();
            for (int i=0; i < indents.getTabCount(); i++) {
                ParagraphIndents.TabValue tv = indents.getTabulatorAt(i);
                // addTabStop fires one part change per stop.
                addTabStop(new TabStop(tv.getPosition(), tv.getType(),
                        tv.getUnderline()));
            }
        }
        firePartChanged();

        return new ParagraphIndents.SectionValuesUsed();
    }

    @Override
    void setTabs(int from, int to, List<TabStop> tabs, boolean undoable) {
        if (undoable) {
            ParagraphIndents oldIndents = new ParagraphIndents();
            oldIndents.setFirst(getFirstIndent());
            oldIndents.setLeft(getLeftIndent());
            oldIndents.setRight(getRightIndent());
            List<TabStop> tabStops = getTabStops();
            if (tabStops != null) {
                for (TabStop tab : tabStops)
                    oldIndents.addTabulator(new ParagraphIndents.TabValue(tab.getPosition(), tab.getType(),
                            tab.getUnderline()));
            }
            oldIndents.setTabSet(true);
            ParagraphIndents indents = new ParagraphIndents();
            indents.setFirst(getFirstIndent());
            indents.setLeft(getLeftIndent());
            indents.setRight(getRightIndent());
            for (TabStop tab : tabs)
                indents.addTabulator(new ParagraphIndents.TabValue(tab.getPosition(), tab.getType(),
                        tab.getUnderline()));
            indents.setTabSet(true);
            UndoIndentChange undo = new UndoIndentChange(false,
                    getStartOffset(), getEndOffset()-1, oldIndents, indents);
            UndoManager undoManager = mDocument.getUndoManager();
            undoManager.addUndo(undo);
        }

        checkTabStopList();
        int tabCnt = getTabStopCount();
        if (tabCnt > 0)
            mTabStops.clear();
        for (int i=0; i < tabs.size(); i++)
            addTabStop(tabs.get(i));
    }

    boolean containsAnyText(boolean allowFon) {
        return containsAnyText(
                allowFon ? IGNORE_FONT_COMMAND : Collections.EMPTY_SET,
                0, getChildCount());
    }

    /**
     * A loaded paragraph without text is always invisible here, because isVisibleEmptyParagraph
     * requires it not to be loaded. Otherwise it is invisible only directly inside a table row or
     * table, or inside a table cell of zero outer width.
     */
    public boolean isInvisibleParagraph() {
        boolean isVisible = !isLoaded() || containsAnyText(IGNORE_ALL_COMMANDS,
                0, getChildCount());
        if (isVisible) {
            AbstractDocumentPart parent = getParent();
            if (parent instanceof TableRow || parent instanceof Table)
                return true;
            if (parent instanceof TableCell tc)
                return tc.getOuterWidth() == 0;

            return false;
        }

        return !isVisibleEmptyParagraph();
    }

    /**
     * True only for a paragraph that is not loaded, not model aligned, has no box lines or top
     * line distance, and whose end is unprotected or ends with a model start followed by start
     * markers.
     */
    boolean isVisibleEmptyParagraph() {
        if (!hasBoxLineProperties() && getTopLineDistance() == null &&
                (!getElementFont().isProtected() || paragraphEndsWithModelStart()) &&
                !isModelAligned() && !isLoaded())
            return true;

        return false;
    }

    /**
     * True only when the paragraph ends with one or more ParagraphStartMarkers directly after a
     * ModelStartMark. Example: [x, MS, PSM] gives true, [x, MS] gives false.
     */
    private boolean paragraphEndsWithModelStart() {
        int cnt = getChildCount();
        boolean ps = false;
        for (int i=cnt-1; i >= 0; i--) {
            Element e = getChild(i);
            if (e instanceof ModelStartMark)
                return ps;
            else if (e instanceof ParagraphStartMarker)
                ps = true;
            else
                return false;
        }

        return false;
    }

    /**
     * A bullet counts as unprotected content unless the paragraph is model aligned.
     */
    boolean containsNonProtectedElements() {
        if (!BulletType.NONE.equals(getBulletType()) && !isModelAligned())
            return true;
        int cnt = getChildCount();
        for (int i=0; i < cnt; i++) {
            Element e = getChild(i);
            if (!e.isProtected())
                return true;
        }

        return false;
    }

    boolean containsAnyText(Set<IgnoreTextElement> ignore, int fromIndex, int toIndex) {
        for (int i=fromIndex; i < toIndex; i++) {
            Element e = getChild(i);
            if (isTextElement(e, ignore))
                return true;
        }

        return false;
    }

    void updateElementFont(FontData font) {
        updatePartElementFont(getDocument().getLetterCache(), '\n', font);
    }

    /**
     * Type identifier 3, the letter element noted in delete, counts only when visible; identifiers
     * 4, 6, 15, 23 and 33 always count. Identifier 5 counts for protection ends and identifier 7
     * for CommandFon elements, each unless ignored.
     */
    private boolean isTextElement(Element e, Set<IgnoreTextElement> ignore) {
        int typeId = e.getType().getIdent();
        switch (typeId) {
            case 3:
                if (e.isVisible())
                    return true;
                break;

            case 4:
            case 6:
            case 15:
                return true;

            case 5:
                if (e.isProtectionEnd() &&
                        !ignore.contains(IgnoreTextElement.protectionEnd))
                    return true;
                break;

            case 7:
                if (e instanceof CommandFon &&
                        !ignore.contains(IgnoreTextElement.fontCommand))
                    return true;
                break;

            case 23:
                return true;

            case 33:
                return true;

            default:
                break;
        }

        return false;
    }

    /**
     * Only the blank ' ' counts as empty here; tabs and other whitespace letters count as text.
     */
    boolean containsNonBlankText() {
        int cnt = getChildCount();
        for (int i=0; i < cnt; i++) {
            Element e = getChild(i);
            if (e instanceof Letter && e.isVisible() && ((Letter)e).getCharacter() != ' ')
                return true;
            if (e instanceof Variable && e.isVisible())
                return true;
        }

        return false;
    }

    /**
     * Checks that the last child is a '\r' letter.
     */
    boolean endsWithLineBreak() {
        if (getLength() > 1) {
            Element e = getChild(getChildCount()-1);
            if (e instanceof Letter l) {
                return l.getCharacter() == '\r';
            }
        }

        return false;
    }

    void setBreakAfterParagraph(BreakType value) {
        setPropertyValue("BREAK_AFTER", value);
        firePartChanged();
    }

    @Override
    public BreakType getBreakBefore() {
        return (BreakType)getPropertyValueOrDefault("BREAK_BEFORE");
    }

    @Override
    public BreakType getBreakAfter() {
        return (BreakType)getPropertyValueOrDefault("BREAK_AFTER");
    }

    /**
     * Get Paragraph property.
     */
    @Override
    public Object getPropertyValue(String name) {
        return getPropertyValue(name, true);
    }

    /**
     * Local value first, then the style chain; a local EXPLICIT_NULL is non-null, so the style is
     * not asked and the method returns null. Example: the style sets BULLET_TYPE but the local map
     * holds EXPLICIT_NULL, so the paragraph has none.
     */
    public Object getPropertyValue(String name, boolean checkExplicitNull) {
        Object result = null;
        if (mProperties != null)
            result = mProperties.get(name);
        if (result == null)
            result = getStyleProperty(name);

        if (checkExplicitNull && result == EXPLICIT_NULL)
            return null;
        else
            return result;
    }

    /**
     * The section style is asked even when an own style exists, whenever the own style lacks the
     * property.
     */
    Object getStyleProperty(String name) {
        ParagraphStyle style = getStyle(false);
        Object result = null;
        if (style != null)
            result = style.getPropertyValue(name);
        if (result == null) {
            style = getParentStyle();
            if (style != null)
                result = style.getPropertyValue(name);
        }

        return result;
    }

    public ResolvedParagraphProperties getResolvedParagraphProperties() {
        return this;
    }

    /**
     * Falls back to the registry default only after the local map and both styles gave nothing.
     */
    private Object getPropertyValueOrDefault(String name) {
        Object result = getPropertyValue(name);
        return (result == null) ? ParagraphPropertiesMap.getDefaultValue(name) : result;
    }

    /**
     * Has the specified Paragraph property been set.
     */
    @Override
    public boolean isPropertySet(String name) {
        // Checks only the local map, so an EXPLICIT_NULL entry counts as set.
        return (mProperties == null) ? false : mProperties.containsKey(name);
    }

    private void initProperties() {
        if (mProperties == null)
            mProperties = new HashMap<>();
    }

    /**
     * Set property value.
     *
     * @param name  property name
     * @param value the value to set; must be of the specified type for the property as enumerated by
     *              {@link ParagraphProperties};
     *              giving a value equal to the current style property value removes the property value from this paragraph;
     *              <code>null</code> removes the property value from this paragraph
     * @throws IllegalArgumentException thrown if the name does not correspond to a property
     * @throws ClassCastException       thrown if the wrong value type has been specified.
     * @see ParagraphPropertiesMap
     */
    public void setPropertyValue(String name, Object value) {
        initProperties();
        // Name and type are validated only for real values; null and EXPLICIT_NULL skip the
        // checks.
        if ((value != null) && (value != EXPLICIT_NULL)) {
            // check property name/value
            Class clz = ParagraphPropertiesMap.getPropertyClass(name);
            if (clz == null) {
                throw new IllegalArgumentException("Unknown paragraph property " + name + " : " + value);
            }
            if (!clz.isInstance(value)) {
                throw new ClassCastException("Invalid property value: " + name + ", " + value + " is " + value.getClass().getName() + ", expected " + clz);
            }
            // translate default property values
            Object defaultValue = ParagraphPropertiesMap.getDefaultValue(name);
            if (defaultValue == null) {
                if ("LOCALE".equals(name)) {
                    defaultValue = getDocument().getLocale();
                }
                if (isExplicit()) {
                    if ("WIDOWS".equals(name)) {
                        defaultValue = new Integer(EXPLICIT_PAR_DEFAULT_ORPHANS_WIDOWS);
                    } else if ("ORPHANS".equals(name)) {
                        defaultValue = new Integer(EXPLICIT_PAR_DEFAULT_ORPHANS_WIDOWS);
                    }
                }
            }
            // do not set property if equal to style
            Object valueInStyle = ((mStyle == null) ? null : mStyle.getPropertyValue(name));
            if ((valueInStyle != null) && value.equals(valueInStyle)) {
                value = null;
            }
            // do not set property if equal to default value, except INDENT_FIRST
            else if (!"INDENT_FIRST".equals(name) && value.equals(defaultValue)) {
                Object currentValue = mProperties.get(name);
                if ((valueInStyle == null) || value.equals(valueInStyle)) {
                    if (currentValue == null || value.equals(currentValue)) {
                        value = null;
                    }
                }
            }
        }
        if (value != EXPLICIT_NULL) {
            if ("BOX_START".equals(name)) {
                setBoxStart((CommandBox) value); // separate treatment for BoxStart/BoxEnd
                return;
            } else if ("BOX_END".equals(name)) {
                setBoxEnd((CommandBox) value);
                return;
            } else if ("BIND_WITH_PREVIOUS".equals(name)) {
                // Section flags are only set here, never cleared, which lets page flow skip its
                // search when no paragraph uses these properties.
                if (Boolean.TRUE.equals(value)) {
                    // set bindWithPrevious at section for faster page flow
                    ((AbstractDocumentSection) getParent()).setHasBindWithPrevious(true);
                }
            } else if ("PREV_WIDOWS".equals(name)) {
                if (value != null) {
                    // set hasPrevWidows at section for faster page flow
                    ((AbstractDocumentSection) getParent()).setHasPrevWidows(true);
                }
            } else if ("BULLET_FONT".equals(name)) {
                // A new bullet font is merged into the current bullet font rather than replacing
                // it. By Java precedence the mask is (changeStyles - 16) & (4095 - undefined
                // attributes), so attributes the extended information leaves undefined are not
                // applied.
                if (value != null) {
                    FontData newBulletFont = (FontData) value;
                    FontData bulletFont = getBulletFont();
                    if (bulletFont != null) {
                        int changeStyles = 4095;
                        if (newBulletFont.getFontInformation() instanceof ExtendedFontInformation) {
                            ExtendedFontInformation efi = (ExtendedFontInformation) newBulletFont.getFontInformation();
                            changeStyles = changeStyles - 16 & 4095 - efi.getUndefinedAttributes();
                        }
                        value = bulletFont.getModified(newBulletFont.getFontInformation(), changeStyles);
                    }
                }
            } else if ("BULLET_GRAPHICS_DATA".equals(name)) {
                // A new graphics bullet is merged into the current one through modify.
                if (value != null) {
                    GraphicsBulletData newGrBullet = (GraphicsBulletData) value;
                    GraphicsBulletData grBullet = getBulletGraphicsData();
                    if (grBullet != null) {
                        value = grBullet.modify(newGrBullet);
                    }
                }
            }
        }
        if (value == null) {
            mProperties.remove(name);
        } else {
            mProperties.put(name, value);
        }
    }

    /**
     * With enforceDefault and a style value present, EXPLICIT_NULL is stored so the style value is
     * hidden; otherwise the local entry is removed. Box commands are detached from this paragraph.
     */
    private void resetPropertyValue(String name, boolean enforceDefault) {
        if (enforceDefault && (getStyleProperty(name) != null)) {
            setPropertyValue(name, EXPLICIT_NULL); // explicitly reset to default
        } else if (mProperties != null) {
            if ("BOX_START".equals(name)) {
                setBoxStart(null); // separate treatment for BoxStart/BoxEnd
                return;
            } else if ("BOX_END".equals(name)) {
                setBoxEnd(null);
                return;
            }
            mProperties.remove(name);
        }
    }

    /**
     * Returns this paragraph's <code>BulletType</code>. Returns {@link BulletType#NONE} if none has been
     * specified, otherwise the effective bullet type value is returned.
     *
     * @return the bullet type
     */
    @Override
    public BulletType getBulletType() {
        BulletType result = (BulletType) getPropertyValue("BULLET_TYPE");
        if (result == null) {
            result = BulletType.NONE;
        }
        return result;
    }

    /**
     * Returns the graphics data for the bullet; uses {@link #getBulletColor()} for the bullet color
     * and returns <code>null</code> if no graphics data set.
     *
     * @return the bullet graphics data; <CODE>null</CODE> if no data set
     */
    @Override
    public GraphicsBulletData getBulletGraphicsData() {
        // The color modification also applies when the graphics data comes from the registry
        // default.
        GraphicsBulletData bulletData = (GraphicsBulletData) getPropertyValueOrDefault("BULLET_GRAPHICS_DATA");
        if (bulletData != null) {
            Color color = getBulletColor();
            if (color != null) {
                bulletData = bulletData.modify(color);
            } else {
                // use default format from first non-marker Letter
                FontData defaultFont = findDefaultBulletFont();
                bulletData = bulletData.modify(defaultFont.getColor());
            }
        }
        return bulletData;
    }

    /**
     * Returns the bullet color value.
     *
     * @return the bullet color
     */
    @Override
    public Color getBulletColor() {
        return (Color) getPropertyValueOrDefault("BULLET_COLOR");
    }

    /**
     * Returns the bullet background color value.
     *
     * @return the bullet background color
     */
    @Override
    public Color getBulletBgColor() {
        return (Color) getPropertyValueOrDefault("BULLET_BG_COLOR");
    }

    /**
     * Returns the left indent.
     *
     * @return the left indent
     */
    @Override
    public Integer getLeftIndent() {
        return (Integer) getPropertyValueOrDefault("INDENT_LEFT");
    }

    /**
     * Returns the right indent.
     *
     * @return the right indent
     */
    @Override
    public Integer getRightIndent() {
        return (Integer) getPropertyValueOrDefault("INDENT_RIGHT");
    }

    /**
     * Returns the indent of the first paragraph line.
     *
     * @return the first line indent
     */
    @Override
    public Integer getFirstIndent() {
        return (Integer) getPropertyValueOrDefault("INDENT_FIRST");
    }

    /**
     * Returns the information whether the right indent must be calculated.
     *
     * @return the information whether the right indent must be calculated
     */
    @Override
    public Boolean getRightIndentCalculated() {
        return (Boolean) getPropertyValueOrDefault("INDENT_RIGHT_CALCULATED");
    }

    /**
     * Returns the bullet font, with color and background color if set in this paragraph.
     * If no bullet font is specified explicitly, the font of the first non-marker <code>Letter</code>
     * is returned.
     *
     * @return the bullet font
     */
    @Override
    public FontData getBulletFont() {
        // Explicit bullet colors win; otherwise the default bullet font's color and background are
        // used, even on an explicit BULLET_FONT.
        FontData result = (FontData) getPropertyValue("BULLET_FONT");
        Color color = (Color) getPropertyValue("BULLET_COLOR");
        Color bgColor = (Color) getPropertyValue("BULLET_BG_COLOR");
        FontData defaultFont = findDefaultBulletFont();
        if (color == null) {
            if (result != null) {
                result = result.getModifiedColor(defaultFont.getColor());
            } else {
                result = defaultFont;
            }
        } else {
            if (result != null) {
                result = result.getModifiedColor(color);
            } else {
                result = defaultFont.getModifiedColor(color);
            }
        }
        if (bgColor == null) {
            result = result.getModifiedBgColor(defaultFont.getBackgroundColor());
        } else {
            result = result.getModifiedBgColor(bgColor);
        }
        return result;
    }

    /**
     * Takes the first non-marker letter regardless of visibility, else the end mark font, and
     * clears the style bits of mask 111 in either case.
     */
    FontData findDefaultBulletFont() {
        int cnt = getChildCount();
        for (int i = 0; i < cnt; i++) {
            Element e = getChild(i);
            if (e instanceof Letter) {
                if (!((Letter) e).isMarker()) { // markers can be in bullet
                    // use this font as default, but remove all styles
                    FontData bulletFont = ((Letter) e).getFont();
                    bulletFont = bulletFont.getModifiedStyle(0, 111);
                    return bulletFont;
                }
            }
        }
        // no Letter => use the element font
        FontData bulletFont = getElementFont();
        // remove all styles
        bulletFont = bulletFont.getModifiedStyle(0, 111);
        return bulletFont;
    }

    /**
     * Returns the character/symbol used for the bullet.
     *
     * @return the bullet character
     */
    @Override
    public Character getBulletChar() {
        return (Character) getPropertyValueOrDefault("BULLET_CHAR");
    }

    /**
     * Returns the prefix for the bullet.
     *
     * @return the prefix
     */
    @Override
    public String getBulletPrefix() {
        return (String) getPropertyValueOrDefault("BULLET_PREFIX");
    }

    /**
     * Returns the postfix for the bullet.
     *
     * @return the postfix
     */
    @Override
    public String getBulletPostfix() {
        return (String) getPropertyValueOrDefault("BULLET_POSTFIX");
    }

    /**
     * Returns the number value of a numbered bullet list item on this paragraph.
     *
     * @return the numbered list item value; <CODE>null</CODE> if not set or set to <CODE>Integer.MAX_VALUE</CODE>
     */
    @Override
    public Integer getBulletNumberValue() {
        Integer result = (Integer) getPropertyValue("BULLET_NUMBER_VALUE");
        if (result != null && result.intValue() == Integer.MAX_VALUE) {
            return null;
        }
        return result;
    }

    /**
     * Returns the bullet level.
     *
     * @return the bullet level
     */
    @Override
    public Integer getBulletLevel() {
        return (Integer) getPropertyValueOrDefault("BULLET_LEVEL");
    }

    @Override
    public HashMap getBulletDefaults() {
        return (HashMap) getPropertyValue("BULLET_DEFAULTS");
    }

    /**
     * Returns the spell checking <CODE>Locale</CODE> of the paragraph.
     *
     * @return the spell checking <CODE>Locale</CODE> of the paragraph; if not set or set to the default hyphenation
     *         locale, the locale returned by the superclass
     */
    @Override
    public Locale getLocale() {
        Locale locale = (Locale) getPropertyValue("LOCALE");
        return ((locale == null) || locale.equals(Constants.DEFAULT_HYPHENATION_LOCALE))
                ? super.getLocale()
                : locale;
    }

    Locale getDocumentLocale() {
        return super.getLocale();
    }

    /**
     * Returns the model align state of the paragraph.
     *
     * @return the model align state of the paragraph
     */
    @Override
    public Boolean getModelAligned() {
        return (Boolean) getPropertyValueOrDefault("MODEL_ALIGNED");
    }

    /**
     * Returns the model align state of the paragraph.
     *
     * @return the model align state of the paragraph; if not set, <code>false</code> is returned
     */
    public boolean isModelAligned() {
        // Resolves through the local map and styles but, unlike getModelAligned, without a
        // registry default.
        Boolean result = (Boolean) getPropertyValue("MODEL_ALIGNED");
        return (result == null) ? false : result.booleanValue();
    }

    void setModelAligned(boolean value) {
        // Clearing uses enforceDefault, so a style that sets MODEL_ALIGNED is hidden by
        // EXPLICIT_NULL.
        if (value) {
            setPropertyValue("MODEL_ALIGNED", value);
        } else {
            resetPropertyValue("MODEL_ALIGNED", true);
        }
    }

    /**
     * Returns the box start command of this paragraph, if any.
     *
     * @return the box start property
     */
    @Override
    public CommandBox getBoxStart() {
        return (CommandBox) getPropertyValue("BOX_START");
    }

    /**
     * Bypasses setPropertyValue so the command's parent link can be maintained: the previous
     * command is detached and the new one attached. The same instance is a no-op.
     */
    void setBoxStart(CommandBox value) {
        CommandBox previous = getBoxStart();
        if (value == previous) {
            return;
        }
        if (previous != null) {
            previous.setParent(null);
        }
        if (value != null) {
            value.setParent(this);
            initProperties();
            mProperties.put("BOX_START", value);
        } else {
            if (mProperties != null) {
                mProperties.remove("BOX_START");
            }
        }
    }

    /**
     * Returns the box end command of this paragraph, if any.
     *
     * @return the box end property
     */
    @Override
    public CommandBox getBoxEnd() {
        return (CommandBox) getPropertyValue("BOX_END");
    }

    void setBoxEnd(CommandBox value) {
        CommandBox previous = getBoxEnd();
        if (value == previous) {
            return;
        }
        if (previous != null) {
            previous.setParent(null);
        }
        if (value != null) {
            value.setParent(this);
            initProperties();
            mProperties.put("BOX_END", value);
        } else {
            if (mProperties != null) {
                mProperties.remove("BOX_END");
            }
        }
    }

    /**
     * Returns this paragraph's top line distance.
     *
     * @return the top line distance, if set; <code>null</code> otherwise
     */
    @Override
    public Integer getTopLineDistance() {
        return (Integer) getPropertyValue("TOP_LINE_DISTANCE");
    }

    /**
     * Records the effective old value, which may come from a style, against the new one at the
     * paragraph start.
     */
    void handleUndoSetProperty(String propertyName, Object newValue) {
        Object oldValue = getPropertyValue(propertyName);
        HashMap oldProp = new HashMap();
        oldProp.put(propertyName, oldValue);
        HashMap newProp = new HashMap();
        newProp.put(propertyName, newValue);
        int ofs = getStartOffset();
        UndoSetParagraphProperties undo = new UndoSetParagraphProperties(false, ofs, ofs, oldProp, newProp, null, null);
        getDocument().getUndoManager().addUndo(undo);
    }

    void setTopLineDistance(Integer value, boolean undoable) {
        // null resets with enforceDefault, so a style value is hidden as well.
        if (undoable) {
            handleUndoSetProperty("TOP_LINE_DISTANCE", value);
        }
        if (value == null) {
            resetPropertyValue("TOP_LINE_DISTANCE", true);
        } else {
            setPropertyValue("TOP_LINE_DISTANCE", value);
        }
    }

    /**
     * Returns a map of the paragraph properties as enumerated by {@link ParagraphProperties#PROPERTY_NAMES}.
     *
     * @return a map containing all properties, except BREAK_AFTER set to NONE and properties that are <code>null</code>
     */
    @Override
    public HashMap toHashMap() {
        // Uses resolved values without registry defaults; null values and a BREAK_AFTER of NONE
        // are left out.
        HashMap result = new HashMap();
        for (int i = 0; i < ParagraphProperties.PROPERTY_NAMES.length; i++) {
            String name = ParagraphProperties.PROPERTY_NAMES[i];
            Object value = getPropertyValue(name);
            if (!"BREAK_AFTER".equals(name) ||
                    !BreakType.NONE.equals(value)) {
                if (value != null) {
                    result.put(name, value);
                }
            }
        }
        return result;
    }

    @Override
    void setParagraphProperties(int from, int to, HashMap properties, HashMap propertiesSetFromModel, boolean undoable) {
        setParagraphProperties(from, to, properties, propertiesSetFromModel, undoable, true);
    }

    /**
     * Applies a properties map: non-null values are set, null values reset with enforceDefault.
     * Bullet defaults are stored before a level change, a LOCALE change damages the whole
     * paragraph for spelling, and model flags are only added here, never removed.
     */
    void setParagraphProperties(int from, int to, HashMap properties, HashMap propertiesSetFromModel, boolean undoable, boolean fireEvents) {
        if ((from < to) && (to == getStartOffset())) {
            return;
        }
        if (undoable) {
            UndoSetParagraphProperties undo = new UndoSetParagraphProperties(false, getStartOffset(), getEndOffset() - 1, mProperties, properties, mPropertiesSetFromModel, propertiesSetFromModel);
            getDocument().getUndoManager().addUndo(undo);
        }

        Object bulletLevel = properties.get("BULLET_LEVEL");
        if (bulletLevel instanceof Integer) {
            // Must run before the new level is written, so the values of the old level are saved
            // under that level.
            storeBulletDefaults((Integer) bulletLevel); // store defaults for new bullet level
        }

        Iterator it = properties.entrySet().iterator();
        Map.Entry e;
        Object key, value;
        while (it.hasNext()) {
            e = (Map.Entry) it.next();
            key = e.getKey();
            value = e.getValue();
            if (value != null) {
                setPropertyValue((String) key, value);
                continue;
            }
            resetPropertyValue((String) key, true);
        }

        if ("LOCALE" != null && properties.containsKey("LOCALE")) { // spell checking: force reruns of current word
            damageWord(0, getLength() - 1);
        }
        if (propertiesSetFromModel != null) {
            // set properties from model in this paragraph
            it = propertiesSetFromModel.keySet().iterator();
            while (it.hasNext()) {
                key = it.next();
                setPropertySetFromModel((String) key, true);
            }
        }
        if (fireEvents) {
            // fire event to allow for update
            firePartChanged();
        }
    }

    /**
     * When the paragraph has bullets and the level changes, the seven bullet properties are saved
     * under the old level in BULLET_DEFAULTS. Passing -1 counts as a change for any current level
     * other than -1.
     */
    private void storeBulletDefaults(Integer newLevel) {
        if (newLevel != null && !BulletType.NONE.equals(getBulletType())) {
            Integer oldLevel = getBulletLevel();
            if (oldLevel != null && !oldLevel.equals(newLevel)) {
                HashMap defaults = (HashMap) getPropertyValue("BULLET_DEFAULTS");
                if (defaults == null) {
                    defaults = new HashMap();
                    setPropertyValue("BULLET_DEFAULTS", defaults);
                }
                HashMap values = new HashMap();
                defaults.put(oldLevel, values);
                for (int i = 0; i < BULLET_DEFAULTS_PROPERTIES.length; i++) {
                    values.put(BULLET_DEFAULTS_PROPERTIES[i], getPropertyValue(BULLET_DEFAULTS_PROPERTIES[i]));
                }
            }
        }
    }

    /**
     * Removes the given properties. Undo stores the previous local values; when undoable, a value
     * differing from the style is kept and recorded. Model flags for reset names are cleared. A
     * paragraph without local properties or style is left unchanged.
     */
    @Override
    void resetParagraphProperties(int from, int to, boolean enforceDefaults, HashMap properties, HashMap
            propertiesSetFromModel, boolean undoable) {
        if ((mProperties == null || mProperties.isEmpty()) && mStyle == null) {
            return;
        }
        if ((from < to) && (to == getStartOffset())) {
            return;
        }
        UndoSetParagraphProperties undo = null;
        if (undoable) {
            HashMap undoProperties = new HashMap();
            Iterator it = properties.keySet().iterator();
            Object key, value;
            while (it.hasNext()) {
                key = it.next();
                value = (mProperties == null) ? null : mProperties.get(key);
                undoProperties.put(key, value);
            }
            undo = new UndoSetParagraphProperties(true, getStartOffset(), getEndOffset() - 1, null, undoProperties,
                    null, null, enforceDefaults);
            getDocument().getUndoManager().addUndo(undo);
        }
        // store the defaults of the current bullet level
        storeBulletDefaults(-1);
        // BULLET_DEFAULTS is skipped, so the defaults just stored survive the reset.
        Iterator it = properties.entrySet().iterator();
        Map.Entry e;
        Object value, styleValue;
        String prop;
        while (it.hasNext()) {
            e = (Map.Entry) it.next();
            prop = (String) e.getKey();
            if ("BULLET_DEFAULTS".equals(prop)) {
                continue;
            }
            value = e.getValue();
            if (value != null) {
                styleValue = (mStyle == null) ? null : mStyle.getPropertyValue(prop);
                if (undoable &&
                        styleValue != null && !value.equals(styleValue)) {
                    // keep the value differing from the style and remember it for undo
                    setPropertyValue(prop, value);
                    if (undo != null) {
                        undo.addOriginalProperty(prop, value);
                    }
                } else {
                    resetPropertyValue(prop, enforceDefaults);
                }
            }
            if (propertiesSetFromModel != null && propertiesSetFromModel.containsKey(prop)) {
                // remove from propertiesSetFromModel in this paragraph
                setPropertySetFromModel(prop, false);
            }
        }
        firePartChanged(); // fire event to allow for update
    }

    /**
     * Drops local and model-flag maps without events; the style is kept.
     */
    void resetAllProperties() {
        mProperties = null;
        mPropertiesSetFromModel = null;
    }

    HashMap getPropertiesSetFromModel() {
        return (mPropertiesSetFromModel == null) ? null : (HashMap) mPropertiesSetFromModel.clone();
    }

    /**
     * Box commands compare by equalBox, other values by equals; two nulls are equal.
     */
    private boolean compareObjects(Object o1, Object o2) {
        if (o1 == null) {
            if (o2 == null) {
                return true;
            }
            return false;
        } else {
            if (o1 instanceof CommandBox) {
                return ((CommandBox) o1).equalBox(o2);
            } else {
                return o1.equals(o2);
            }
        }
    }

    @Override
    void getParagraphProperties(int from, int to, boolean common, boolean includeStyles, HashMap result) {
        HashSet included = new HashSet();
        if (mProperties != null) {
            Set<Map.Entry<String, Object>> properties = mProperties.entrySet();
            Iterator<Map.Entry<String, Object>> it = properties.iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> entry = it.next();
                Object key = entry.getKey();
                Object value = entry.getValue();
                addPropertyValue(common, key, value, result, included);
            }
        }
        if (includeStyles) {
            ParagraphStyle style = getStyle(false);
            if (style != null) {
                addStyleProperties(common, result, included, style);
            }
            style = getStyle(true);
            if (style != null) {
                addStyleProperties(common, result, included, style);
            }
        }
    }

    @Override
    void getParagraphPropertyValues(int from, int to, Set<String> properties, HashMap<String, Object> result) {
        Iterator<String> keys = properties.iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = getPropertyValueOrDefault(key);
            if (result.containsKey(key)) {
                Object previous = result.get(key);
                if (previous != null && !compareObjects(value, previous)) {
                    if (previous instanceof GraphicsBulletData) {
                        result.put(key, ((GraphicsBulletData) previous).match(value));
                    } else {
                        result.put(key, null);
                    }
                }
            } else {
                result.put(key, value);
            }
        }
    }

    @Override
    void getParagraphPropertyNames(int from, int to, boolean includeStyles, Set<String> result) {
        if (mProperties != null) {
            Set<String> properties = mProperties.keySet();
            Iterator<String> it = properties.iterator();
            while (it.hasNext()) {
                result.add(it.next());
            }
        }
        if (includeStyles) {
            ParagraphStyle style = getStyle(false);
            addStylePropertyNames(result, style);
            style = getStyle(true);
            addStylePropertyNames(result, style);
        }
    }

    private void addStylePropertyNames(Set<String> result, ParagraphStyle style) {
        if (style != null) {
            Map<String, Object> styleProperties = style.getAllProperties();
            Iterator<String> keys = styleProperties.keySet().iterator();
            while (keys.hasNext()) {
                result.add(keys.next());
            }
        }
    }

    private void addStyleProperties(boolean common, HashMap result, HashSet included, ParagraphStyle style) {
        Map<String, Object> styleProperties = style.getAllProperties();
        for (Map.Entry<String, Object> e : styleProperties.entrySet()) {
            String key = e.getKey();
            addPropertyValue(common, key, e.getValue(), result, included);
        }
    }

    /**
     * EXPLICIT_NULL is reported as null; the first source seen for a key wins within one
     * paragraph.
     */
    private void addPropertyValue(boolean common, Object key, Object value, HashMap result, HashSet included) {
        if (value == EXPLICIT_NULL) {
            value = null;
        }
        if (!included.contains(key)) {
            included.add(key);
            if (common && result.containsKey(key)) {
                Object previous = result.get(key);
                if (!compareObjects(value, previous)) {
                    result.put(key, null);
                }
            } else {
                result.put(key, value);
            }
        }
    }

    /**
     * Looks only at the local map, so box lines from a style do not count.
     */
    boolean hasBoxLineProperties() {
        if (mProperties == null) {
            return false;
        }
        Object boxLine = mProperties.get("BOX_END");
        if (boxLine != null) {
            return true;
        }
        boxLine = mProperties.get("BOX_START");
        if (boxLine != null) {
            return true;
        }
        return false;
    }

    /* -------------------------------------------------------------------------------------
     * Spelling Stuff
     * ------------------------------------------------------------------------------------- */

    private SortedSet createSpellingErrorList() {
        // Created lazily under the lock on this paragraph, as a synchronized sorted set.
        synchronized (this) {
            if (mSpellingErrors == null) {
                mSpellingErrors = Collections.synchronizedSortedSet(new TreeSet<SpellingError>());
            }
            return mSpellingErrors;
        }
    }

    private SortedSet getSpellingErrorList() {
        synchronized (this) {
            return mSpellingErrors;
        }
    }

    @Override
    void addSpellingError(int documentOffset, int length, List<String> suggestions, boolean isBlacklistError) {
        SpellingError addedSpellingError = new SpellingError(documentOffset - getStartOffset(), length, suggestions, isBlacklistError);
        /* this entry will be blacklisted, if it exists another error entry which has the same offset as this entry
         * it must be an entry which was not marked as blacklist
         * if so we must delete it
         * there must always be maximum one blacklist entry at the same position
         */
        if (addedSpellingError.mRepresentsBlacklistError) {
            SortedSet spellingErrors = getSpellingErrorList();
            if (spellingErrors != null && spellingErrors.size() > 0) {
                spellingErrors = spellingErrors.tailSet(new SpellingError(addedSpellingError.mFrom, 0, null, false));
                if (spellingErrors != null && spellingErrors.size() > 0) {
                    int offset = addedSpellingError.mFrom;
                    if (offset == ((SpellingError) spellingErrors.first()).mFrom) {
                        getSpellingErrorList().remove(spellingErrors.first());
                    }
                }
            }
        }

        createSpellingErrorList().add(addedSpellingError);
        getDocument().fireSpellCheckStateChanged(documentOffset, length);
    }

    @Override
    void removeSpellingError(int documentOffset, int length) {
        removeSpellingErrors(documentOffset, length);
    }

    /**
     * Removes errors overlapping the local range from from to from + length. Candidates start
     * length positions earlier, so errors beginning before the range but reaching into it are
     * checked, and the scan stops once a start passes the range end. Example: removing 10 to 15
     * checks errors from 5 on.
     */
    void removeSpellingErrors(int documentOffset, int length) {
        SortedSet spellingErrors = getSpellingErrorList();
        if (spellingErrors != null) {
            int from = documentOffset - getStartOffset();
            int to = from + length;
            List toDelete = new ArrayList();
            synchronized ( spellingErrors ) {
            SortedSet candidates = spellingErrors.tailSet(new SpellingError(from - length, 0, null, false));
            Iterator it = candidates.iterator();
            // determine spelling errors to delete
            while (it.hasNext()) {
                SpellingError se = (SpellingError) it.next();
                int start = se.getFrom();
                int end = start + se.getLength();
                if (start > to) {
                    break;
                }
                if (AbstractDocumentPart.testIntervalIntersection(from, to, start, end)) {
                    toDelete.add(se);
                }
            }
            // delete the spelling errors
            int cnt = toDelete.size();
            for (int i = 0; i < cnt; i++) {
                spellingErrors.remove(toDelete.get(i));
            }
            }
            getDocument().fireSpellCheckStateChanged(documentOffset, length);
        }
    }

    @Override
    void removeAllSpellingErrors() {
        synchronized (this) {
            mSpellingErrors = null;
        }
    }

    /**
     * Returns 0 if an element is no word delimiter, 1 if it is a word delimiter and 2 if it represents a
     * sentence delimiter.
     */
    private int isWordDelimiterAt(int index) {
        // Hyphenation marks count as part of a word; any other non-letter element separates words.
        Element e = getChild(index);
        if (e instanceof Letter) {
            char c = ((Letter) e).getCharacter();
            if (Constants.isSentenceSeparator(c)) {
                return 2;
            } else if (Constants.isWordSeparator(c)) {
                return 1;
            } else {
                return 0;
            }
        } else if (e instanceof HyphenationMark) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Queues the words around a changed range for online spelling. The left edge first moves back
     * over separators, then back through the word, crossing blanks only after a sentence
     * separator; the right edge moves forward the same way. Spelling errors in between are removed
     * and the range is marked as damaged. Example: in "ab cd" starting at index 3, the left edge
     * moves to the blank at 2.
     */
    private void damageWord(int from, int to) {
        Document document = getDocument();
        if (!document.isOnlineSpelling()) {
            return;
        }
        int left = from;
        int right = to;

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

        if (left < right) {
            int ofs = getStartOffset();
            removeSpellingErrors(ofs + left, right - left);
            document.getSpelling().addDamage(ofs + left, ofs + right);
        }
    }

    /**
     * Returns an iterator over the live synchronized set; by the library's contract callers should
     * hold the set's lock while iterating.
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
     * Inner class, so getDocumentPosition uses the paragraph's current start offset; mFrom and
     * mLength are local offsets that sizeChanged shifts in place.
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
         * Orders by start only, so two errors with the same start compare equal and a sorted set
         * keeps one of them.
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

    @Override
    boolean isOperationAllowed(int position, DocumentOperation operation, Object parameter) {
        if (DocumentOperation.MODIFY_TABLE.equals(operation)) {
            return isTableModificationAllowed(position);
        }

        if (DocumentOperation.MODIFY_SECTION.equals(operation)) {
            return !isInsideProtectedSection(getDocumentSection().getStartOffset());
        }

        if (DocumentOperation.DELETE_MODEL.equals(operation)) {
            // A ModelStartMark that disallows deletion or was implicitly inserted blocks deletion;
            // when an insertion point range exists, it alone decides.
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
        if (DocumentOperation.INSERT_MODEL.equals(operation)) {
            InsertionPointRange range = getDocument().getInsertionPointAt(position);
            if (range != null) {
                return range.isInsertModelsAllowed();
            }
            // Without an insertion point range, a model insertion is checked like a plain element
            // or enter insertion.
            operation = DocumentOperation.INSERT_ELEMENT;
        } else if (DocumentOperation.INSERT_MODEL_ENTER.equals(operation)) {
            InsertionPointRange range = getDocument().getInsertionPointAt(position);
            if (range != null) {
                return range.isInsertModelsAllowed();
            }
            operation = DocumentOperation.INSERT_ENTER;
        }


        if (isProtected()) {
            return false;
        }

        if (DocumentOperation.MODIFY_PARAGRAPH.equals(operation)) {
            if (parameter != null) {
                // Properties set from a model cannot be changed by the user.
                if (isPropertySetFromModel((String) parameter)) {
                    return false;
                }
                if ("SPACE_AFTER".equals(parameter)) {
                    // With a protected end, the last plain text command decides (allowed unless it
                    // starts one), or a DSC command with the line compared below allows it;
                    // otherwise it is allowed unless the first text found is protected.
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
            // Model aligned paragraphs may be edited only when mayModifyModelAlignedParagraph
            // allows it.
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

        Element e1 = null;
        Element e2 = null;
        if (position - getStartOffset() > 0) {
            // Inside a paragraph without protected elements everything is allowed, except deleting
            // the paragraph end, which depends on the parent's join rule.
            if (mNothingProtected) {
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


        // Operation ids are compared numerically; ids 1 and 8 share a branch, where 8 also skips
        // the shifted model end test.
        switch (operation.getOperation()) {
            case 1:
            case 8: {
                if (e1 == null) {
                    // e2 is first element
                    return !e2.isProtectionStart() || !ElementType.PROTECTION_MARK.equals(e2.getType()) && !e2.requiredPosition().equals(ElementPosition.FIRST);
                }
                else {
                    // Nothing may follow an element required to be last.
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
                    // Between two protected elements the position is allowed only at a protection
                    // boundary outside a protected section; a ProtectionMarkEnd right before the
                    // paragraph end '\n' blocks it.
                    if (e1protected && e2.isProtected()) {
                        if (e2.isProtectionStart()) {
                            return !isInsideProtectedSection(position);
                        }
                        else if (e1.isProtectionEnd()) {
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
                // At the paragraph end the end must be unprotected and the parent must allow
                // joining with the next sibling.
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
     * The first InsertionPointStart decides when only ModelEndMarks and ParagraphStartMarkers
     * precede it; any other element first gives false, and a paragraph holding only those marks or
     * nothing gives true.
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
     * Checks only the last child.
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
            if (result == partial) {
                return result;
            }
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

    /**
     * Names map to themselves; the map becomes null when emptied, so null checks mean no model-set
     * properties.
     */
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

    /**
     * Zero means reset: the undo records null as the new value, and the reset hides a style value
     * through EXPLICIT_NULL.
     */
    void setSpaceBefore(int value, boolean undoable) {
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
        // Zero means reset, as in setSpaceBefore: the undo records null and a style value is
        // hidden.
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

    /**
     * Finds the old element by equals; an element not found leaves the paragraph unchanged.
     */
    void replaceElement(ParagraphElement oldValue, ParagraphElement newValue) {
        int index = mChildren.indexOf(oldValue);
        replaceElement(index, newValue);
    }

    /**
     * Replaces a child in place without touching model counters, protection flag or size, while
     * setting its parent and offset cache. Replacing the last child also updates the end mark's
     * font.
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

    /**
     * Drops the cached start offset so it is recomputed on next use.
     */
    @Override
    void panick() {
        // reset the cached offset
        resetOffset();
    }

    @Override
    public boolean isBreakAfterSetFromModel() {
        // Every model aligned paragraph counts as having its break set from a model, even without
        // the flag.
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
     * Writes LINE_SPACING; null resets it with enforceDefault.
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
        if (from < to && to == getStartOffset()) {
            return 0;
        }
        PreparePropertiesChangeResult res = prepareParagraphPropertiesChange(undoable);
        return PreparePropertiesChangeResult.INSERTED.equals(res) ? 1 : 0;
    }

    /**
     * Scans children until the first visible non-protection element. A ModelEndMark allows
     * changes; a ParagraphStartMarker after it, or one with space after, forbids them; a
     * ModelStartMark required to be last allows changes only after one required to be first.
     * Example: [ModelEnd, a] gives true, [marker, a] gives false.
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
     * The preceding sibling in the section if it is a paragraph, else the last child of the
     * previous DocumentSection sibling; only one level is searched.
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
     * Lets the user change a model aligned paragraph. With a previous paragraph, the leading
     * children up to the first ModelEndMark move there, the mark becomes shifted and the model
     * flags are dropped here (MODIFIED). Without one but undoable, the paragraph is split after
     * its last ModelEndMark (INSERTED); otherwise CANNOT_CHANGE, or NOCHANGE when not model
     * aligned.
     */
    PreparePropertiesChangeResult prepareParagraphPropertiesChange(boolean undoable) {
        if (isModelAligned()) {
            if (mayModifyModelAlignedParagraph()) {
                Paragraph previous = findPreviousParagraph();

                AbstractDocumentSection section = getDocumentSection();
                if (previous != null) {
                    int originalStart = getStartOffset();

                    int movedCount = 0;
                    startSplitting();
                    try {
                        // move the leading elements up to and including the model end mark
                        while (getChildCount() > 0) {
                            ParagraphElement e = (ParagraphElement) getChild(0);
                            remove(0);

                            previous.add(previous.getChildCount(), e);
                            movedCount++;

                            // Moved start markers hand their alignment and indents to this
                            // paragraph before they leave.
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

                    HashMap propertiesSetFromModel = mPropertiesSetFromModel;
                    mPropertiesSetFromModel = null;
                    mProperties.remove("MODEL_ALIGNED");
                    Object topLineDistance = mProperties.remove("TOP_LINE_DISTANCE");
                    // The undo record stores enough to restore explicit, loaded, model flags and
                    // top line distance; then the paragraph becomes an explicit user paragraph.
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
                    // Index of the last ModelEndMark, or -1 to split at the paragraph start.
                    // Example: [a, ME, b] splits at start + 2, moving only b.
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
                    setLoaded(loaded, false);
                    return PreparePropertiesChangeResult.INSERTED;
                }
            }
            return PreparePropertiesChangeResult.CANNOT_CHANGE;
        }
        return PreparePropertiesChangeResult.NOCHANGE;
    }

    /**
     * Copies alignment and indents from the marker; the first indent is written only when it
     * differs from the current first or from the left indent, as in setIndentsAt. Tab stops are
     * cleared unless the alignment is ALIGN_NONE.
     */
    private void assignParagraphStartMarkerValues(ParagraphStartMarker marker) {
        setAlign(marker.getAlign());
        setLeftIndent(marker.getLeftIndent());
        if (!Integer.valueOf(marker.getFirstLineIndent()).equals(getFirstIndent()) || marker.getFirstLineIndent() != marker.getLeftIndent()) {
            setFirstLineIndent(marker.getFirstLineIndent());
        }
        setRightIndent(marker.getRightIndent());
        mExtraIndents = marker.getExtraIndents();

        if (!ParagraphAlign.ALIGN_NONE.equals(getAlign())) {
            removeAllTabStops();
        }
    }

    /**
     * Reverses prepareParagraphPropertiesChange when the previous paragraph still ends in a
     * ModelEndMark. Taking movedCount children from its end and inserting each at index 0 restores
     * their order: [.., P, ME] with 2 gives [P, ME, ..] here.
     */
    void undoPrepareParagraphPropertiesChange(int movedCount, 
    		boolean explicit,
    		boolean loaded,
    		HashMap propertiesSetFromModel,
    		Object topLineDistance)
    {
        AbstractDocumentSection section = getDocumentSection();
        int idx = section.indexOf(this);
        if (idx > 0 && section.getChild(idx-1) instanceof Paragraph)
        {
            Paragraph previous = (Paragraph) section.getChild(idx - 1);
            int prevChildCount = previous.getChildCount();
            if (prevChildCount > 0 && previous.getChild(prevChildCount-1) instanceof ModelEndMark)
            {
                for (int i=0; i<movedCount; i++)
                {
                    ParagraphElement element = (ParagraphElement) previous.getChild(prevChildCount - 1);
                    previous.remove(prevChildCount - 1);
                    previous.protectParagraphEnd(true);
                    add(0, element);
                    if (element instanceof ModelEndMark)
                    {
                        ((ModelEndMark) element).setShifted(false);
                    }
                    prevChildCount--;
                }
                mPropertiesSetFromModel = propertiesSetFromModel;
                if (topLineDistance != null)
                {
                    setPropertyValue("TOP_LINE_DISTANCE", topLineDistance);
                }
                setModelAligned(true);
                setExplicit(explicit);
                setLoaded(loaded);
            }
        }
    }

    /**
     * Replaces the end mark with the same font, with the protected flag set or cleared.
     */
    private void protectParagraphEnd(boolean protect)
    {
        updatePartElementFont(mDocument.getLetterCache(), '\n',
                Constants.getProtectedFont(getElementFont(), protect));
    }

    /**
     * True when every child before position lies in a model range. A model aligned paragraph
     * starts inside one; otherwise the first child must be a ModelStartMark and the scan starts
     * outside, so that first child must toggle or the answer is false.
     */
    boolean isRangeModelGenerated(int position)
    {
        boolean inModel = true;
        if (!isModelAligned())
        {
            if (getChildCount() == 0 || !(getChild(0) instanceof ModelStartMark))
            {
                return false;
            }
            inModel = false;
        }
        int to = Math.min(position - getStartOffset(), getLength() - 1);
        for (int i=0; i<to; i++)
        {
            Element e = getChild(i);
            // type ident 8 toggles between model and non-model ranges
            if (e.getType().getIdent() == 8)
            {
                inModel = !inModel;
            }
            else
            {
                if (!inModel)
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True when the elements on both sides of position count as text; false at the first position
     * and at or after the last child.
     */
    boolean isInsideText(int position)
    {
        int offset = position - getStartOffset();
        if (offset <= 0)
        {
            return false;
        }
        if (offset >= getChildCount() -1)
        {
            return false;
        }
        if (isTextElement(getChild(offset - 1), IGNORE_ALL_COMMANDS) &&
                isTextElement(getChild(offset), IGNORE_ALL_COMMANDS))
        {
            return true;
        }
        return false;
    }

    /**
     * Absolute range from the first to just after the last text element, or (-1, -1) without text.
     * Example: start 100 with [cmd, a, b, cmd] gives (101, 103).
     */
    Point getTextStartEnd()
    {
        int count = getChildCount();
        int start = -1;
        for (int i=0; i<count; i++)
        {
            if (isTextElement(getChild(i), IGNORE_ALL_COMMANDS))
            {
                start = i;
                break;
            }
        }
        if (start == -1)
        {
            return new Point(-1, -1);
        }
        int end = start;
        for (int i=count-1; i>start; i--)
        {
            if (isTextElement(getChild(i), IGNORE_ALL_COMMANDS))
            {
                end = i;
                break;
            }
        }
        return new Point(getStartOffset() + start, getStartOffset() + end + 1);
    }

    @Override
    protected List getChildren()
    {
        return mChildren;
    }

    @Override
    protected boolean isManualSizeChangedNotification()
    {
        return true;
    }

    boolean isSplitting()
    {
        return mSplitting;
    }

    /**
     * Sets the style without the alignment, tab stop and property handling of setStyle.
     */
    void intSetStyle(ParagraphStyle style)
    {
        mStyle = style;
    }

    /**
     * With checkModelAligned, a model aligned paragraph keeps its style. A new style brings its
     * alignment and tab stops and replaces the local map by the kept NOT_COPY_STYLES values,
     * without EXPLICIT_NULL entries. Removing the style only drops EXPLICIT_NULL entries, which
     * have nothing to hide any more.
     */
    public void setStyle(ParagraphStyle style, boolean checkModelAligned)
    {
        if (!checkModelAligned || !isModelAligned())
        {
            mStyle = style;
            if (style != null)
            {
                mAlign = style.getAlign();
                mTabStops = style.getTabStops();
                HashMap<String, Object> keepValues = null;
                if (mProperties != null)
                {
                    Iterator<String> props = NOT_COPY_STYLES.keySet().iterator();
                    while (props.hasNext())
                    {
                        String key = props.next();
                        if (mProperties.containsKey(key))
                        {
                            Object value = mProperties.get(key);
                            if (value != EXPLICIT_NULL)
                            {
                                if (keepValues == null)
                                {
                                    keepValues = new HashMap<String, Object>();
                                }
                                keepValues.put(key, value);
                            }
                        }
                    }
                }
                if (Boolean.TRUE.equals(style.getPropertyValue("BIND_WITH_PREVIOUS")))
                {
                    ((AbstractDocumentSection)getParent()).setHasBindWithPrevious(true);
                }
                if (style.getPropertyValue("PREV_WIDOWS") != null)
                {
                    ((AbstractDocumentSection)getParent()).setHasPrevWidows(true);
                }
                mProperties = keepValues;
            }
            else
            {
                if (mProperties != null)
                {
                    Iterator<String> it = mProperties.keySet().iterator();
                    while (it.hasNext())
                    {
                        if (mProperties.get(it.next()) == EXPLICIT_NULL)
                        {
                            it.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * With lookupParent and no own style, the section's default paragraph style is returned.
     */
    public ParagraphStyle getStyle(boolean lookupParent)
    {
        if (lookupParent && mStyle == null)
        {
            return getParentStyle();
        }
        return mStyle;
    }

	public ParagraphStyle getParentStyle()
	{
	    AbstractDocumentSection documentSection = getDocumentSection();
	    if (documentSection != null)
	    {
	        return documentSection.getDefaultParagraphStyle();
	    }
	    return null;
	}

	/**
	 * HashMap.clone is shallow, so the values are shared with the paragraph.
	 */
	HashMap getProperties()
	{
		return mProperties == null ? null : (HashMap) mProperties.clone();
	}

    /**
     * Adds adjustment to the right indent unless aligned ALIGN_NONE, and replaces every
     * ParagraphStartMarker not aligned ALIGN_NONE with a copy whose right indent is shifted the
     * same way. The replacements go straight into the child list without events.
     */
    void adjustRightIndent(int adjustment)
    {
        if (!ParagraphAlign.ALIGN_NONE.equals(getAlign()))
        {
        	Integer right = getRightIndent();
            setRightIndent(right.intValue() + adjustment);
        }
        int childCount = getChildCount();
        for (int i=0; i<childCount; i++)
        {
            Element e = getChild(i);
            if (e instanceof ParagraphStartMarker)
            {
                ParagraphStartMarker old = (ParagraphStartMarker) e;
                if (!ParagraphAlign.ALIGN_NONE.equals(old.getAlign()))
                {
                    ParagraphStartMarker replace = new ParagraphStartMarker(
                            old.getFont(), old.getAlign(),
                            old.getLeftIndent(),
                            old.getRightIndent() + adjustment,
                            old.getFirstLineIndent(),
                            old.getExtraIndents());
                    mChildren.set(i, replace);
                }
            }
        }
    }

    @Override
    void getParagraphProperty(String propertyName, int from, int to,
            List result)
    {
        Object value = getPropertyValueOrDefault(propertyName);
        if (value != null)
        {
            result.add(value);
        }
    }

    @Override
    public Integer getOrphans()
    {
    	// No registry default: null means the property is set nowhere; the same holds for the
    	// getters down to getPrevWidows.
    	return (Integer) getPropertyValue("ORPHANS");
    }

    @Override
    public Integer getWidows()
    {
    	return (Integer) getPropertyValue("WIDOWS");
    }

    @Override
    public Integer getMinimumSpace()
    {
    	return (Integer) getPropertyValue("MINIMUM_SPACE");
    }

    @Override
    public Boolean getBindWithPrevious()
    {
        return (Boolean) getPropertyValue("BIND_WITH_PREVIOUS");
    }

    @Override
    public Integer getPrevWidows()
    {
        return (Integer) getPropertyValue("PREV_WIDOWS");
    }

    public boolean isLoaded()
    {
        return mLoaded;
    }

    public void setLoaded(boolean value)
    {
        setLoaded(value, false);
    }

    /**
     * Undo is recorded only when the value actually changes, but a part change event is fired
     * every time.
     */
    public void setLoaded(boolean value, boolean undoable)
    {
    	if (undoable)
    	{
    		if (value != mLoaded)
    		{
    			getDocument().getUndoManager().addUndo(new UndoSetLoaded(false, getStartOffset(), value)); 
    		}
    	}
        mLoaded = value;
        firePartChanged();
    }

	@Override
	public Boolean getFirstLevelBulletDot()
	{
		return (Boolean) getPropertyValueOrDefault("FIRST_LEVEL_BULLET_DOT");
	}

    public boolean isExplicit()
    {
        return mExplicit;
    }

    public void setExplicit(boolean explicit)
    {
        mExplicit = explicit;
    }

	@Override
	public FontData getDefaultFont()
	{
	    return (FontData) getPropertyValue("DEFAULT_FONT");
	}

    @Override
    public Color getDefaultColor()
    {
        return (Color) getPropertyValue("DEFAULT_COLOR");
    }

    @Override
    public boolean isVisible()
    {
        return !isInvisibleParagraph();
    }

    /**
     * Builds prefix, body and postfix. Letters count a to z, then aa to zz, then three letters: 1
     * gives a, 27 gives aa, 53 gives ba, 702 gives zz and 703 gives aaa. Outline numbering joins
     * the state's numbers for levels 1 to level with dots, each at least 1, so 2, 1, 4 give
     * "2.1.4".
     */
    public String getBulletValue(NumberingState state,
            int newBulletVal, int level)
    {
        StringBuffer bullet = new StringBuffer();
        bullet.append(getBulletPrefix());
        BulletType style = getBulletType();
        switch (style.getIdent())
        {
        case 1: // symbol
        {
            bullet.append(getBulletChar().charValue());
            break;
        }
        case 2: // number
        {
            String val = Integer.toString(newBulletVal);
            bullet.append(val);
            break;
        }
        case 3: // letters
        {
            int firstLetter = -1;
            while(newBulletVal > 702)
            {
                newBulletVal -= 676;
                firstLetter++;
            }
            if (firstLetter > -1)
            {
                bullet.append((char)('a' + firstLetter));
            }
            char abcval = (char)('a' + newBulletVal - 1);
            firstLetter = -1;
            while(abcval > 'z')
            {
                abcval -= 'z' - 'a' + 1;
                firstLetter++;
            }
            if (firstLetter > -1)
            {
                bullet.append((char)('a' + firstLetter));
            }
            bullet.append(abcval);
            break;
        }
        case 4: // upper case roman
        {
             bullet.append(RomanNumberFormat.toRoman(newBulletVal));
             break;
        }
        case 5: // lower case roman
        {
             String romanlow = RomanNumberFormat.toRoman(newBulletVal).toLowerCase();
             bullet.append(romanlow);
             break;
        }
        case 6: // outline numbering
        {
            StringBuffer multi = new StringBuffer();
            for (int i=0; i<level; i++)
            {
                int digit = state.getNumbering(style, i + 1);
                if (digit < 1)
                {
                    digit = 1;
                }
                multi.append(digit);
                if ((i + 1 < level) || (level == 1 && getFirstLevelBulletDot()))
                {
                        multi.append('.');
                }
            }
            bullet.append(multi.toString());
            break;
        }
        }
        bullet.append(getBulletPostfix());
        return bullet.toString();
    }

    /**
     * The level is clamped to 1 through 6. An explicit number resets the counter for that level in
     * the state, otherwise the state increments it.
     */
    public int nextNumberingValue(NumberingState state, BulletType style,
            int level)
    {
        if (level < 1)
        {
            level = 1;
        }
        if (level > 6)
        {
            level = 6;
        }
        Integer value = getBulletNumberValue();
        int intval;
        if (value != null)
        {
            intval = value.intValue();
            state.setNumbering(style, level, intval);
        }
        else
        {
            intval = state.increaseNumbering(this, style, level);
        }
        return intval;
    }

    @Override
    boolean hasVisibleContent()
    {
        if (!isVisible() &&
            !BreakType.isPageBreak(getBreakAfter()) &&
            !BreakType.isPageBreak(getBreakBefore()))
        {
            return false;
        }
        return true;
    }

    @Override
    public CaseCorrectionType getNextCaseCorrection()
    {
        return (CaseCorrectionType) getPropertyValueOrDefault("NEXT_CASE_CORRECTION");
    }

    void setNextCaseCorrection(CaseCorrectionType value)
    {
        if (value == null)
        {
            resetPropertyValue("NEXT_CASE_CORRECTION", true);
        }
        else
        {
            setPropertyValue("NEXT_CASE_CORRECTION", value);
        }
    }

    /**
     * True when no printable letter lies between the paragraph start and documentPosition;
     * positions outside start to start + child count give false.
     */
    public boolean isFirstLetterPosition(int documentPosition)
    {
        if (getDocumentOffset() <= documentPosition &&
            documentPosition <= getDocumentOffset() + getChildCount())
        {
            for (int i=getDocumentOffset(); i<documentPosition; i++)
            {
                Element element = getElement(i);
                if (element instanceof Letter && ((Letter)element).isPrintable())
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

	@Override
	public Boolean getSpaceAfterFromBlankLine()
	{
		return null;
	}

	@Override
	public Boolean getTextThroughEmptyTabs()
	{
		return (Boolean) getPropertyValueOrDefault("TEXT_THROUGH_EMPTY_TABS");
	}

	@Override
	public boolean isTextThroughEmptyTabs() {
		return getTextThroughEmptyTabs();
	}

    @Override
    public OnOffType getSpellcheck()
    {
        return (OnOffType)getPropertyValueOrDefault("SPELLCHECK");
    }

	@Override
	public ElementRoleType getRole()
	{
		return (ElementRoleType) getPropertyValueOrDefault("ROLE");
	}

	@Override
	public String getId()
	{
	    return (String) getPropertyValue("ID");
	}

    public boolean isNeedReformatAfterHeader()
    {
        return mNeedReformatAfterHeader;
    }

	@Override
	public AttributeSet getAttributes()
	{
		// Returns a new empty attribute set on each call.
		return new SimpleAttributeSet();
	}

    @Override
    public Boolean getRemoveBlanksInfrontPunctuation()
    {
        return (Boolean)getPropertyValueOrDefault("REMOVE_BLANKS_INFRONT_PUNCTUATION");
    }

    void setRemoveBlanksInfrontPunctuation(Boolean value)
    {
        if (value == null)
        {
            resetPropertyValue("REMOVE_BLANKS_INFRONT_PUNCTUATION", true);
        }
        else
        {
            setPropertyValue("REMOVE_BLANKS_INFRONT_PUNCTUATION", value);
        }
    }

    /**
     * Returns the offset of the first visible letter or of any variable, or the paragraph start
     * when there is none.
     */
    public int getFirstLetterOffset()
    {
        int result = getStartOffset();
        for (int i=0; i<getChildCount(); i++)
        {
            if (getChild(i) instanceof Letter && getChild(i).isVisible() || getChild(i) instanceof Variable)
            {
                return result + i;
            }
        }
        return result;
    }

    /**
     * Climbs to the outermost part, which is cast to DocumentSection.
     */
    public DocumentSection getParentTopLevelSection()
    {
        AbstractDocumentPart part = getParent();
        while(part.getParent() != null)
        {
            part = part.getParent();
        }
        return (DocumentSection)part;
    }

    @Override
    public Border getFrameBottom()
    {
        return (Border) getPropertyValueOrDefault("FRAME_BOTTOM");
    }

    @Override
    public Border getFrameTop()
    {
        return (Border) getPropertyValueOrDefault("FRAME_TOP");
    }

    @Override
    public Border getFrameLeft()
    {
        return (Border) getPropertyValueOrDefault("FRAME_LEFT");
    }

    @Override
    public Border getFrameRight()
    {
        return (Border) getPropertyValueOrDefault("FRAME_RIGHT");
    }

    @Override
    public Color getFrameBackgroundColor()
    {
        return (Color) getPropertyValueOrDefault("FRAME_BACKGROUND_COLOR");
    }

    @Override
    public Boolean getFrameThroughSpacing()
    {
        return (Boolean) getPropertyValueOrDefault("FRAME_THROUGH_SPACING");
    }

    @Override
    public Color getBackgroundColor()
    {
        // No registry default, so null means no background color is set anywhere.
        return (Color) getPropertyValue("BACKGROUND_COLOR");
    }

    public void setInitial(boolean initial)
    {
        mInitial = initial;
    }

    public boolean isInitial()
    {
        return mInitial;
    }
	
    /**
     * Walks backwards from a position, stepping the correction node with each letter through
     * getCorrection. A separator records the current node before stepping; a node that isEmpty
     * ends the match, at the paragraph start directly, otherwise after one more letter so a
     * preceding separator can be recorded. A non-letter element also records the current node.
     */
    private static class MatchCorrectionOperation implements LetterOperation
    {
    	private AutoCorrectionRecord.AutoCorrectionsNode autoCorrectionNode;
    	private AutoCorrectionRecord.AutoCorrectionsNode result = null;
    	private boolean nextEnd = false;
    	private final int mParagraphStart;

		public MatchCorrectionOperation(AutoCorrectionRecord.AutoCorrectionsNode corrections, int paragraphStart)
		{
			autoCorrectionNode = corrections;
			mParagraphStart = paragraphStart;
		}

		@Override
		public boolean processLetter(int position, Letter cl)
		{
			char ch = cl.getCharacter();
			if (Constants.isWordSeparator(ch))
			{
				result = autoCorrectionNode;
			}
			if (nextEnd)
			{
				return false;
			}
			autoCorrectionNode = autoCorrectionNode.getCorrection(ch);
			if (autoCorrectionNode == null)
			{
				return false;
			}
			if (autoCorrectionNode.isEmpty())
			{
				if (position == mParagraphStart)
				{
					result = autoCorrectionNode;
					return false;
				}
				nextEnd = true;
			}
			return true;
		}

		@Override
		public boolean processOther(int position, Element e)
		{
			result = autoCorrectionNode;
			return false;
		}

		@Override
		public void close()
		{
		}

		@Override
		public int getCorrection()
		{
			return 0;
		}

		public AutoCorrectionRecord.AutoCorrectionsNode getResult()
		{
			return result;
		}
    }
    
	/**
	 * Scans backwards from position to the paragraph start and returns the node recorded as the
	 * match, or null.
	 */
	public AutoCorrectionRecord.AutoCorrectionsNode getCorrectionForPosition(int position,
			AutoCorrectionRecord.AutoCorrectionsNode corrections)
	{
		MatchCorrectionOperation op = new MatchCorrectionOperation(corrections, getStartOffset());
		forEachLetterBwd(position, getStartOffset(), op);
		return op.getResult();
	}

    @Override
    public LinkStyle getLink()
    {
        return (LinkStyle) getPropertyValueOrDefault("LINK_STYLE");
    }

    public Boolean getStartsWithVariable()
    {
        return mStartsWithVariable;
    }

    public void setStartsWithVariable(Boolean startsWithVariable)
    {
        mStartsWithVariable = startsWithVariable;
    }
}
