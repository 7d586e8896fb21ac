/*
 * Models a section of the editor's document tree. A section is a container part that holds an
 * ordered list of child parts and maps absolute document offsets onto them. Most methods walk the
 * children, adding up their lengths from the section's start offset, and pass the call to each
 * child whose range intersects the requested interval, so style, font, property, text, spelling
 * and protection queries recurse down the tree. The section's length is the sum of its children's
 * lengths plus one, and it is cached. Insertions and removals go through internalAdd or
 * removeChild, then notify listeners and the document's visitor handler when one is set.
 * Subclasses supply width and break type, and the defaults here describe a single column with zero
 * insets.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.ImageData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;

/**
 * Abstract base for section parts. Subclasses must implement getInnerWidth, setInnerWidth and
 * getBreakType. They may override the column, inset, table and paragraph-style hooks, which return
 * single-column, zero or null defaults here.
 */
public abstract class AbstractDocumentSection extends AbstractDocumentPart implements Element, SetableParentedElement {

    /**
     * Text of the empty Word objects that the word searches return when no word is found in this
     * section.
     */
    private final static String EMPTY_STRING = "";

    /**
     * Prefix of the ArrayIndexOutOfBoundsException message thrown by the single-column defaults
     * for any index other than 0.
     */
    private static final String INVALID_COLUMN_INDEX = "Invalid column index ";

    /**
     * Placed between the copied part's class name and this section's class name in the message
     * thrown by addCopyOf.
     */
    private static final String CANNOT_ADD_COPY = " cannot be added to ";

    /**
     * Followed by the runtime class name in the exception that addTable throws.
     */
    private static final String CANNOT_INSERT_TABLE = "Inserting tables not supported for ";

    /**
     * Parent part, or null when the section hangs directly off the document; in that case
     * protection, joining and outer left fall back to mDocument or the left inset. getOuterLeft
     * casts it to AbstractDocumentSection.
     */
    AbstractDocumentPart mParent;

    /**
     * Raw list of Element children in document order. The offset walks below derive each child's
     * start offset by summing the lengths of the children before it, so list order must match
     * offset order.
     */
    private ArrayList mChildren = new ArrayList();

    /**
     * Cached result of getLength, where -1 means not computed. Reads and writes are guarded by
     * synchronized(this). sizeChanged adjusts it by a delta only while it is valid, and
     * resetCachedLength puts it back to -1.
     */
    private transient int mCachedLength = -1;

    /**
     * True when some child reports bindWithPrevious as TRUE. moveChildren sets it on the target
     * and recomputes it for the source, and setHasBindWithPrevious overwrites it.
     */
    private boolean mHasBindWithPrevious;

    /**
     * True when some child reports a prevWidows value above 0. It is maintained the same way as
     * mHasBindWithPrevious.
     */
    private boolean mHasPrevWidows;

    /**
     * Stores the parent directly rather than through setParent, so no offset reset happens at
     * construction.
     */
    AbstractDocumentSection(Document model, AbstractDocumentSection parent) {
        super(model);
        mParent = parent;
    }

    /**
     * Adds a paragraph to this section at the specified index.
     *
     * If fireEvent is true, listeners will be notified of this structural change.
     *
     * @param insertAt The position for the new child.
     * @param font The font of the default letter of the new paragraph.
     *
     * @return The paragraph that was created and added.
     */
    public Paragraph addParagraph(int insertAt, FontData font, boolean fireEvent) throws IndexOutOfBoundsException {
        // Uses fireEvent for both the inserted and the changed notification. The visitor handler
        // is told that a paragraph started only after the paragraph has been added and the events
        // have fired, so the handler sees it in place.
        Paragraph result = addParagraph(insertAt, font, fireEvent, fireEvent);
        IncrementalVisitorHandler visitorHandler = mDocument.getVisitorHandler();
        if (visitorHandler != null) visitorHandler.startParagraph(result);
        return result;
    }

    /**
     * Adds a paragraph to this section at the specified index.
     *
     * @param insertAt The position for the new child.
     * @param font The font of the default letter of the new paragraph.
     * @param fireInserted If true, a notification about the insertion will be fired to listeners.
     * @param fireChanged If true, a notification about the change will be fired to listeners.
     *
     * @return The paragraph that was created and added.
     */
    Paragraph addParagraph(int insertAt, FontData font, boolean fireInserted, boolean fireChanged) throws IndexOutOfBoundsException {
        // The new paragraph is created with this section as its parent before it is put into the
        // child list.
        Paragraph result = new Paragraph(mDocument, this, font);
        internalAdd(insertAt, result);
        int offset;
        // The reported offset is where the new paragraph starts: the section start for index 0,
        // otherwise the end offset of the preceding sibling. For example, if child 0 ends at 15, a
        // paragraph added at index 1 is reported at offset 15.
        if (insertAt == 0) offset = getStartOffset();
        else offset = ((AbstractDocumentPart)getChild(insertAt - 1)).getEndOffset();
        if (fireInserted) fireElementsInserted(offset, 1);
        if (fireChanged) firePartChanged();
        return result;
    }

    /**
     * @param index The index where to add the child.
     * @return The index where it was actually added.
     */
    protected int addChild(int index, Element element) {
        // Must run before super.addChild, because it only fires startSection while the child count
        // is still 0.
        checkFirstInsertion();
        int result = super.addChild(index, element);
        // The font update applies only when the index returned by super.addChild equals the child
        // count after the add.
        if (result == getChildCount()) {
            // Unwraps a part to its underlying mElement so that the LeafElement test looks at the
            // real element. When this section's own element is a Letter, its part character gets
            // the added leaf's font through the document's letter cache.
            Element e = element instanceof AbstractDocumentPart ? ((AbstractDocumentPart)element).mElement : element;
            if (mElement instanceof Letter && e instanceof LeafElement) {
                FontData font = ((LeafElement)e).getFont();
                char partChar = ((Letter)mElement).getCharacter();
                updatePartElementFont(mDocument.getLetterCache(), partChar, font);
            }
        }
        return result;
    }

    /**
     * Single insertion hook used by addParagraph, addSectionChild and internalAddImage. An
     * override changes how all of them add children.
     */
    protected void internalAdd(int insertAt, Element element) {
        addChild(insertAt, element);
    }

    /**
     * Notifies the visitor handler only on the move from zero children to the first one, so
     * startSection fires once per filling of an empty section.
     */
    private void checkFirstInsertion() {
        if (getChildCount() == 0) {
            IncrementalVisitorHandler visitorHandler = mDocument.getVisitorHandler();
            if (visitorHandler != null) visitorHandler.startSection(this);
        }
    }

    /**
     * The caller supplies the event offset instead of it being computed here. firePartChanged runs
     * even when fireEvents is false.
     */
    void addSectionChild(int insertAt, int offset, Element element, boolean fireEvents) {
        internalAdd(insertAt, element);
        if (fireEvents) fireElementsInserted(offset, 1);
        firePartChanged();
    }

    /**
     * Inserting tables is not supported by this section type; always throws.
     *
     * @param insertAt The position for the new child.
     * @param font The font that the inserted table is inside.
     */
    Table addTable(int insertAt, FontData font, boolean fireEvent) throws DocumentOperationException {
        // The message carries the runtime class name, so it names the concrete subclass that
        // refused the table.
        throw new DocumentOperationException(this, CANNOT_INSERT_TABLE + getClass().getName());
    }

    protected void removeSectionChild(int index) {
        // Length and start offset are read before removeChild, while the part still has its
        // position. For example, a part at 40 with length 12 produces fireElementsRemoved(40, 12).
        AbstractDocumentPart part = (AbstractDocumentPart)getChild(index);
        int len = part.getLength();
        int offset = part.getStartOffset();
        IncrementalVisitorHandler visitorHandler = getDocument().getVisitorHandler();
        // The visitor handler hears about the deletion before the part is removed from the tree.
        if (visitorHandler != null) visitorHandler.partDeleted(part);
        removeChild(index);
        fireElementsRemoved(offset, len);
        firePartChanged();
    }

    /**
     * Clears the list directly, bypassing removeChild, the visitor handler and removed events.
     * Only the length cache is reset and a change is fired.
     */
    void removeAllChildren() {
        mChildren.clear();
        resetCachedLength();
        firePartChanged();
    }

    /** {@inheritDoc} */
    public AbstractDocumentPart getParent() {
        return mParent;
    }

    /** {@inheritDoc} */
    public int getChildCount() {
        return mChildren.size();
    }

    /** {@inheritDoc} */
    public Element getChild(int index) throws IndexOutOfBoundsException {
        return (Element)mChildren.get(index);
    }

    /** {@inheritDoc} */
    public int getChildOffset(Element child) {
        // Returns the offset relative to this section's start, found by summing the lengths of
        // earlier children and matching by identity. For example, with children of lengths 3, 5
        // and 2, the third child is at 8. Returns -1 for an element that is not a child.
        int result = 0;
        int cnt = mChildren.size();
        for (int i = 0; i < cnt; i++) {
            Object e = mChildren.get(i);
            if (e == child) return result;
            result += ((Element)e).getLength();
        }
        return -1;
    }

    /**
     * Returns the index of the child element that contains the
     * given offset.
     *
     * @param offset the offset >= 0
     * @return the index >= 0, or -1 if no child contains the offset
     */
    public int getChildIndex(int offset) {
        // Binary search over absolute offsets, where a child contains the offset when start <=
        // offset < end. With children at [10,14), [14,20) and [20,25), offset 21 probes index 1,
        // moves from to 1, then probes index 2 and returns 2.
        int from = 0;
        int to = getChildCount();
        while (from < to) {
            int sample = (from + to) / 2;
            Element e = getChild(sample);
            // Returns -1 as soon as a probed child is not an AbstractDocumentElement, even if a
            // later child would match.
            if (!(e instanceof AbstractDocumentElement)) return -1;
            AbstractDocumentElement documentElement = ((AbstractDocumentElement)e);
            int start = documentElement.getStartOffset();
            int end = documentElement.getEndOffset();
            if (start <= offset && end > offset) return sample;
            else if (end <= offset) from = sample > from ? sample : from + 1;
            else to = sample < to ? sample : to - 1;
        }
        return -1;
    }

    /**
     * Locates the index of the specified part.
     *
     * The last two children are checked first, then the part is searched by its
     * start offset, and finally by a linear search.
     *
     * @param part The part for which to find the index for.
     * @return The index of the specified part.
     */
    int getChildIndex(AbstractDocumentPart part) {
        // The child list must not be empty here, because the last element is read unconditionally.
        // The last two children are compared by identity before any offset arithmetic is done.
        int found = mChildren.size() - 1;
        if (mChildren.get(found) == part) return found;
        if (--found >= 0 && mChildren.get(found) == part) return found;
        // The offset search returns whichever child contains the part's start offset and does not
        // compare it with part. The linear indexOf runs only when that search yields -1.
        found = getChildIndex(part.getStartOffset());
        if (found > -1) return found;
        return mChildren.indexOf(part);
    }

    public int indexOf(Element element) {
        // Parts go through the fast, offset-aided lookup. Any other element uses the list's
        // equals-based indexOf and gets -1 when it is absent.
        if (element instanceof AbstractDocumentPart) return getChildIndex((AbstractDocumentPart)element);
        return mChildren.indexOf(element);
    }

    /** {@inheritDoc} */
    public boolean isLeaf() {
        // A section with no children counts as a leaf, regardless of its type.
        if (getChildCount() == 0) return true;
        return false;
    }

    /**
     * Returns the document offset of this part.
     */
    public int getDocumentOffset() {
        return getStartOffset();
    }

    /**
     * Returns the length of this section.
     * The computed value is cached.
     */
    public int getLength() {
        synchronized(this) {
            // The lock covers only the cache read and the later write, not the summation.
            // Concurrent callers may therefore both compute the sum, and each stores its own
            // result.
            if (mCachedLength > -1) return mCachedLength;
        }
        // Starts at 1 because the section owns one position after its children; getPartAtPosition
        // maps getEndOffset() - 1 to the section itself. Children of lengths 4 and 6 give 11.
        int result = 1;
        int cnt = getChildCount();
        for (int i = 0; i < cnt; i++) {
            result += ((AbstractDocumentPart)getChild(i)).getLength();
        }
        synchronized(this) {
            mCachedLength = result;
        }
        return result;
    }

    /**
     * This method is intended to be called by classes which implement this
     * class.
     */
    final void resetCachedLength() {
        // Needed after structural changes that do not go through sizeChanged, such as
        // removeAllChildren and panick, so that the next getLength sums the children again.
        synchronized(this) {
            mCachedLength = -1;
        }
    }

    public void firePartChanged() {
        // Bumps the change counter before delegating to the superclass notification.
        incLastChange();
        super.firePartChanged();
    }

    protected void sizeChanged(int offset, int length) {
        synchronized (this) {
            // Adds the delta, which is negative for deletions, only to a valid cache. For example,
            // a cached 11 with length 3 becomes 14. A cache of -1 is left alone so that getLength
            // recomputes it, and the superclass then passes the change on.
            if (mCachedLength != -1) mCachedLength += length;
        }
        super.sizeChanged(offset, length);
    }

    /** {@inheritDoc} */
    AbstractDocumentPart getPartAtPosition(int position) {
        // Walks the children from last to first and derives each start by subtracting its length
        // from the running end, so only lengths are needed. For a section at [0,11) with children
        // of lengths 4 and 6, position 10 returns this section, 5 recurses into child 1 and 2
        // recurses into child 0. A position outside all children yields null.
        int size = getChildCount();
        int end = getEndOffset() - 1;
        if (position == end) return this;
        int length;
        for (int i = size - 1; i >= 0; i--) {
            AbstractDocumentPart part = (AbstractDocumentPart)getChild(i);
            length = part.getLength();
            int start = end - length;
            if (start <= position && end > position) {
                return part.getPartAtPosition(position);
            }
            end = start;
        }
        return null;
    }

    DocumentSection getSectionAtPosition(int position) {
        // Returns null when position lies outside this section. Otherwise it returns this section
        // if it is a DocumentSection, else the nearest DocumentSection ancestor, or null when
        // there is none.
        int start = getStartOffset();
        int end = getEndOffset();
        if (position < start || position >= end) return null;
        if (this instanceof DocumentSection) return (DocumentSection)this;
        AbstractDocumentPart parent = getParent();
        while (parent != null) {
            if (parent instanceof DocumentSection) return (DocumentSection)parent;
            parent = parent.getParent();
        }
        return null;
    }

    void insertLetter(int position, Letter letter) {
        // An empty section first gets a default child when the insertion is at its start, so the
        // letter has somewhere to go. A letter aimed at the section's own last position is not
        // inserted.
        checkDefaultChild(position, letter.getFont());
        AbstractDocumentPart part = getPartAtPosition(position);
        if (part == this) return;
        if (part != null) part.insertLetter(position, letter);
    }

    /**
     * @return The number of characters.
     */
    int insertString(int position, String s, FontData font, boolean undoable) {
        // Returns 0 when no child takes the text, including the case where position is the
        // section's own last position.
        checkDefaultChild(position, font);
        AbstractDocumentPart part = getPartAtPosition(position);
        if (part == this) return 0;
        if (part != null) return part.insertString(position, s, font, undoable);
        return 0;
    }

    void insertVariable(int position, VariableName name, VariableValues values, FontData font, String predefinedValue) {
        checkDefaultChild(position, font);
        AbstractDocumentPart part = getPartAtPosition(position);
        // Unlike insertString, the section's own last position is not a dead end here: a new
        // paragraph is appended with the given font and receives the variable.
        if (part == this) part = addParagraph(getChildCount(), font, true);
        if (part != null) part.insertVariable(position, name, values, font, predefinedValue);
    }

    /**
     * @param index The index in this section's child list.
     * @param imageData The ImageData to be shown by the image.
     * @param lineHeight The line height of the word that this Element is part of.
     * @param lineDescent The descent of the word that this Element is part of.
     * @param barcodeDefinition True if the image represents a barcode.
     * @return The newly created image.
     */
    Image internalAddImage(int index, ImageData imageData, int lineHeight, int lineDescent, boolean barcodeDefinition) {
        // The image is created with this section as its parent and is added through the common
        // internalAdd hook.
        Image result = new Image(getDocument(), this, imageData, lineHeight, lineDescent, barcodeDefinition);
        internalAdd(index, result);
        // The event offset is the section start plus the child index. For example, start 30 and
        // index 2 report an insertion at 32.
        int offset = getStartOffset() + index;
        fireElementsInserted(offset, 1);
        return result;
    }

    FontData replaceWord(int position, int deleteCount, String word, boolean undoable) {
        // Returns null when no child covers the position or when it is the section's own last
        // position. Otherwise it returns whatever font the child reports.
        AbstractDocumentPart part = getPartAtPosition(position);
        if (part == this) return null;
        if (part != null) return part.replaceWord(position, deleteCount, word, undoable);
        return null;
    }

    void checkDefaultChild(int position, FontData font) {
        // Creates a default child only when the position is exactly the section start and there
        // are no children yet. Any other position is left untouched.
        if (position == getStartOffset() && getChildCount() == 0) {
            createDefaultChild(font);
        }
    }

    /** {@inheritDoc} */
    void insertCommand(int position, Command command, FontData font) {
        checkDefaultChild(position, font);
        AbstractDocumentPart part = getPartAtPosition(position);
        // Insertion at the section's own last position appends a new paragraph to hold the
        // command, as insertVariable does.
        if (part == this) part = addParagraph(getChildCount(), font, true);
        if (part != null) part.insertCommand(position, command, font);
    }

    void insertProtectionMark(int position, ProtectionMark protection, FontData font) {
        checkDefaultChild(position, font);
        AbstractDocumentPart part = getPartAtPosition(position);
        // Same fallback as insertCommand: the section's own last position gets a freshly appended
        // paragraph.
        if (part == this) part = addParagraph(getChildCount(), font, true);
        if (part != null) part.insertProtectionMark(position, protection, font);
    }

    /** {@inheritDoc} */
    public ParagraphStyle getStyleAt(int position) {
        // Returns the style of the first child whose range testIntervalIntersection accepts for
        // the point interval. The loop stops once the running start passes position, and returns
        // null when nothing matches.
        int size = getChildCount();
        int start = getStartOffset();
        int length;
        for (int i = 0; i < size; i++) {
            AbstractDocumentPart part = (AbstractDocumentPart)getChild(i);
            length = part.getLength();
            int end = start + length;
            if (AbstractDocumentPart.testIntervalIntersection(position, position, start, end)) {
                return part.getStyleAt(position);
            }
            start = end;
            if (start > position) break;
        }
        return null;
    }

    /** {@inheritDoc} */
    ParagraphStyle getStyleAt(int from, int to) {
        // Returns the style at from only if every intersecting child's style compares equal to it.
        // If the style at from is null and any child reports a non-null style, the result is null.
        boolean equalStyles = true;
        int size = getChildCount();
        int start = getStartOffset();
        int length;
        ParagraphStyle style = getStyleAt(from);
        for (int i = 0; i < size; i++) {
            AbstractDocumentPart part = (AbstractDocumentPart)getChild(i);
            length = part.getLength();
            int end = start + length;
            if (AbstractDocumentPart.testIntervalIntersection(from, to, start, end)) {
                ParagraphStyle styleAt = part.getStyleAt(from, to);
                if (style != null) equalStyles = equalStyles && style.compare(styleAt);
                else if (styleAt != null) {
                    equalStyles = false;
                    break;
                }
            }
            start = end;
            // For a non-empty range, a child starting exactly at to is excluded. For example, with
            // from 5 and to 10, the walk stops when the next start is 10. For a caret where from
            // equals to, that child is still examined.
            if (start > to || (start == to && to > from)) break;
        }
        if (equalStyles) return style;
        return null;
    }

    /** {@inheritDoc} */
    void setStyleAt(int from, int to, ParagraphStyle style, boolean checkModelAligned, StyleDisplayInfo info, Predicate<Paragraph> condition, UndoStyleChange undo) {
        // Forwards the style change and the shared undo record to every intersecting child in
        // order, stopping once a child starts after to. The children do the actual change.
        int size = getChildCount();
        int start = getStartOffset();
        int length;
        for (int i = 0; i < size; i++) {
            AbstractDocumentPart part = (AbstractDocumentPart)getChild(i);
            length = part.getLength();
            int end = start + length;
            if (AbstractDocumentPart.testIntervalIntersection(from, to, start, end)) {
                part.setStyleAt(from, to, style, checkModelAligned, info, condition, undo);
            }
            start = end;
            if (start > to) break;
        }
    }

    /** {@inheritDoc} */
    void setFontAt(int from, int to, FontInformation font, int changedStyles, UndoFontChange undo) {
        // Same forwarding walk as setStyleAt, passing the font, the changed-style flags and the
        // undo record down.
        int size = getChildCount();
        int start = getStartOffset();
        int length;
        for (int i = 0; i < size; i++) {
            AbstractDocumentPart part = (AbstractDocumentPart)getChild(i);
            length = part.getLength();
            int end = start + length;
            if (AbstractDocumentPart.testIntervalIntersection(from, to, start, end)) {
                part.setFontAt(from, to, font, changedStyles, undo);
            }
            start = end;
            if (start > to) break;
        }
    }

    /** {@inheritDoc} */
    void setAlignment(int from, int to, ParagraphAlign align, boolean undoable) {
        // Forwards the alignment change to every intersecting child, which records its own undo
        // when undoable is set.
        int size = getChildCount();
        int start = getStartOffset();
        int length;
        for (int i = 0; i < size; i++) {
            AbstractDocumentPart part = (AbstractDocumentPart)getChild(i);
            length = part.getLength();
            int end = start + length;
            if (AbstractDocumentPart.testIntervalIntersection(from, to, start, end)) {
                part.setAlignment(from, to, align, undoable);
            }
            start = end;
            if (start > to) break;
        }
    }

    /**
     * Forwards the same tab list to every intersecting child.
     */
    void setTabs(int from, int to, List<TabStop> tabs, boolean undoable) {
        int size = getChildCount();
        int start = getStartOffset();
        int length;
        for (int i = 0; i < size; i++) {
            AbstractDocumentPart part = (AbstractDocumentPart)getChild(i);
            length = part.getLength();
            int end = start + length;
            if (AbstractDocumentPart.testIntervalIntersection(from, to, start, end)) {
                part.setTabs(from, to, tabs, undoable);
            }
            start = end;
            if (start > to) break;
        }
    }

    /** {@inheritDoc} */
    public ParagraphAlign getAlignmentAt(int from, int to, boolean common) {
        // When common is false, it returns the first intersecting child's alignment. When common
        // is true, it returns the alignment all intersecting children share: left and left give
        // left, left and center give null. A null from any child also gives null.
        int size = getChildCount();
        int start = getStartOffset();
        ParagraphAlign alignment;
        ParagraphAlign result = null;
        int length;
        for (int i = 0; i < size; i++) {
            AbstractDocumentPart part = (AbstractDocumentPart)getChild(i);
            length = part.getLength();
            int end = start + length;
            if (AbstractDocumentPart.testIntervalIntersection(from, to, start, end)) {
                alignment = part.getAlignmentAt(from, to, common);
                if (!common || alignment == null) return alignment;
                if (result == null) result = alignment;
                else if (!result.equals(alignment)) return null;
            }
            start = end;
            if (start > to) break;
        }
        return result;
    }

    /** {@inheritDoc} */
    void setBox(int from, int to, ParagraphBox box, boolean undoable) {
        // Forwards the box to every intersecting child.
        int size = getChildCount();
        int start = getStartOffset();
        int length;
        for (int i = 0; i < size; i++) {
            AbstractDocumentPart part = (AbstractDocumentPart)getChild(i);
            length = part.getLength();
            int end = start + length;
            if (AbstractDocumentPart.testIntervalIntersection(from, to, start, end)) {
                part.setBox(from, to, box, undoable);
            }
            start = end;
            if (start > to) break;
        }
    }

    void setCellBorders(int from, int to, TableCellBorders borders, boolean undoable) {
        // Forwards the borders to every intersecting child.
        int size = getChildCount();
        int start = getStartOffset();
        int length;
        for (int i = 0; i < size; i++) {
            AbstractDocumentPart part = (AbstractDocumentPart)getChild(i);
            length = part.getLength();
            int end = start + length;
            if (AbstractDocumentPart.testIntervalIntersection(from, to, start, end)) {
                part.setCellBorders(from, to, borders, undoable);
            }
            start = end;
            if (start > to) break;
        }
    }

    public TableCellBorders getCellBorders(int position) {
        // Returns the borders of the first child that contains position, or null.
        int size = getChildCount();
        int start = getStartOffset();
        int length;
        for (int i = 0; i < size; i++) {
            AbstractDocumentPart part = (AbstractDocumentPart)getChild(i);
            length = part.getLength();
            int end = start + length;
            if (AbstractDocumentPart.testIntervalIntersection(position, position, start, end)) {
                return part.getCellBorders(position);
            }
            start = end;
            if (start > position) break;
        }
        return null;
    }

    void getTableCells(int from, int to, List result) {
        // Descends only into children that are sections, skipping other children. The shared
        // result list is filled by the sections further down.
        int size = getChildCount();
        int start = getStartOffset();
        int length;
        for (int i = 0; i < size; i++) {
            Element element = getChild(i);
            length = element.getLength();
            int end = start + length;
            if (element instanceof AbstractDocumentSection) {
                AbstractDocumentSection part = (AbstractDocumentSection)element;
                if (AbstractDocumentPart.testIntervalIntersection(from, to, start, end)) {
                    part.getTableCells(from, to, result);
                }
            }
            start = end;
            if (start > to) break;
        }
    }

    /** {@inheritDoc} */
    void clearChangedAttributes(int from, int to, FontInformation font) {
        // Forwards the reset of changed font attributes to every intersecting child.
        int size = getChildCount();
        int start = getStartOffset();
        int length;
        for (int i = 0; i < size; i++) {
            AbstractDocumentPart part = (AbstractDocumentPart)getChild(i);
            length = part.getLength();
            int end = start + length;
            if (AbstractDocumentPart.testIntervalIntersection(from, to, start, end)) {
                part.clearChangedAttributes(from, to, font);
            }
            start = end;
            if (start > to) break;
        }
    }

    /** {@inheritDoc} */
    void clearChangedBulletAttributes(int from, int to, FontInformation font) {
        // Same walk as clearChangedAttributes, for bullet attributes.
        int size = getChildCount();
        int start = getStartOffset();
        int length;
        for (int i = 0; i < size; i++) {
            AbstractDocumentPart part = (AbstractDocumentPart)getChild(i);
            length = part.getLength();
            int end = start + length;
            if (AbstractDocumentPart.testIntervalIntersection(from, to, start, end)) {
                part.clearChangedBulletAttributes(from, to, font);
            }
            start = end;
            if (start > to) break;
        }
    }

    /** {@inheritDoc} */
    int getAsText(int from, int to, boolean trimBlanks, StringBuffer result, String lineSeparator, boolean filterForClipboard) {
        // Children append to the shared buffer in document order. The return value is the position
        // reported by the first intersecting child, or -1 when none intersects.
        int size = getChildCount();
        int start = getStartOffset();
        int length;
        int foundStart = -1;
        for (int i = 0; i < size; i++) {
            AbstractDocumentPart part = (AbstractDocumentPart)getChild(i);
            length = part.getLength();
            int end = start + length;
            if (AbstractDocumentPart.testIntervalIntersection(from, to, start, end)) {
                int pos = part.getAsText(from, to, trimBlanks, result, lineSeparator, filterForClipboard);
                if (foundStart < 0) foundStart = pos;
            }
            start = end;
            if (start > to) break;
        }
        return foundStart;
    }

    /**
     * Short-circuits on the first intersecting child that reports text.
     */
    public boolean hasAnyText(int from, int to, int flags) {
        int size = getChildCount();
        int start = getStartOffset();
        int length;
        for (int i = 0; i < size; i++) {
            AbstractDocumentPart part = (AbstractDocumentPart)getChild(i);
            length = part.getLength();
            int end = start + length;
            if (AbstractDocumentPart.testIntervalIntersection(from, to, start, end)) {
                if (part.hasAnyText(from, to, flags)) return true;
            }
            start = end;
            if (start > to) break;
        }
        return false;
    }

    /**
     * Gets the next non-empty word at or after the given position within this section.
     * If none is found, an empty word at the end offset of this section is returned.
     */
    Word getNextWord(int startFrom, boolean skipBlanks, SpellcheckerEngine spell, boolean forSpellcheck) {
        // Takes the first non-empty word found from startFrom onward. An empty result with
        // skipBlanks set moves startFrom to that word's next start, so later children continue the
        // search.
        int size = getChildCount();
        int start = getStartOffset();
        int length;
        for (int i = 0; i < size; i++) {
            AbstractDocumentPart part = (AbstractDocumentPart)getChild(i);
            length = part.getLength();
            int end = start + length;
            if (AbstractDocumentPart.testIntervalIntersection(startFrom, startFrom, start, end)) {
                Word result = part.getNextWord(startFrom, skipBlanks, spell, forSpellcheck);
                if (result.length() > 0) return result;
                if (skipBlanks) {
                    // continue the search at the start of the next word
                    startFrom = result.getNextWordStart();
                }
            }
            start = end;
            // Stops when startFrom lies before the next child's start, meaning no later child can
            // contain it.
            if (startFrom < start) break;
        }
        int end = getEndOffset();
        // Fallback: an empty word positioned at this section's end offset.
        return new Word(end, end, EMPTY_STRING, 0, false, getDocument().getLocale());
    }

    /**
     * Mirror of getNextWord, walking the children backward from the section end and deriving each
     * start from its length.
     */
    Word getPreviousWord(int startFrom, SpellcheckerEngine spell, boolean forSpellcheck) {
        int size = getChildCount();
        int end = getEndOffset();
        int length;
        for (int i = size - 1; i >= 0; i--) {
            AbstractDocumentPart section = (AbstractDocumentPart)getChild(i);
            length = section.getLength();
            int start = end - length;
            // A startFrom at or beyond a child's end is clamped to that child's last position, so
            // the search can enter the child from its end.
            if (startFrom >= end) startFrom = end - 1;
            if (AbstractDocumentPart.testIntervalIntersection(startFrom, startFrom, start, end)) {
                Word result = section.getPreviousWord(startFrom, spell, forSpellcheck);
                // After an empty result, the search continues from that word's start in the
                // preceding children.
                startFrom = result.getWordStart();
                if (result.length() > 0) return result;
            }
            end = start;
        }
        // Fallback: an empty word at the position just before this section's start.
        return new Word(getStartOffset() - 1, getStartOffset() - 1, EMPTY_STRING, 0, false, getDocument().getLocale());
    }

    Word getNextTextChunk(int startFrom) {
        int size = getChildCount();
        int start = getStartOffset();
        int length;
        for (int i = 0; i < size; i++) {
            AbstractDocumentPart part = (AbstractDocumentPart)getChild(i);
            length = part.getLength();
            int end = start + length;
            if (AbstractDocumentPart.testIntervalIntersection(startFrom, startFrom, start, end)) {
                // Returns the containing child's chunk even when it is empty, without trying later
                // children.
                Word result = part.getNextTextChunk(startFrom);
                return result;
            }
            start = end;
            if (startFrom < start) break;
        }
        int end = getEndOffset();
        return new Word(end, end, EMPTY_STRING, 0, false, getDocument().getLocale());
    }

    /**
     * Returns the error reported by the first child containing index, or null when no child
     * contains it.
     */
    Paragraph.SpellingError getSpellingErrorAt(int index) {
        int size = getChildCount();
        int start = getStartOffset();
        int length;
        for (int i = 0; i < size; i++) {
            AbstractDocumentPart part = (AbstractDocumentPart)getChild(i);
            length = part.getLength();
            int end = start + length;
            if (AbstractDocumentPart.testIntervalIntersection(index, index, start, end)) {
                Paragraph.SpellingError result = part.getSpellingErrorAt(index);
                return result;
            }
            start = end;
            if (index < start) break;
        }
        return null;
    }

    /** {@inheritDoc} */
    int joinWithNextSibling(AbstractDocumentPart part, int deleteCount, boolean deep, boolean undoable) {
        // If part has a next sibling here, the two are joined. When the join consumes positions,
        // the sibling is removed if it still belongs to this section. If part is the last child
        // and deep is set, the join is escalated to the parent or, at the top, to the document.
        // Returns the number of removed positions, or 0.
        int size = getChildCount();
        int idx = getChildIndex(part);
        if (idx > -1 && ++idx < size) {
            AbstractDocumentPart sibling = (AbstractDocumentPart)getChild(idx);
            // Captured before the join, which changes part's end. The removal event starts at the
            // part's old last position (offset - 1) and covers result positions.
            int offset = part.getEndOffset();
            int result = part.joinWith(sibling, deleteCount, undoable);
            if (result > 0) {
                // Removal happens only if the sibling is still parented here after the join.
                // beforeRemoval runs before removeChild.
                if (sibling.getParent() == this) {
                    idx = getChildIndex(sibling);
                    if (idx > -1) {
                        sibling.beforeRemoval();
                        removeChild(idx);
                    }
                }
                fireElementsRemoved(offset - 1, result);
                firePartChanged();
            }
            return result;
        } else if (deep) {
            if (mParent != null) return mParent.joinWithNextSibling(this, deleteCount, deep, undoable);
            return mDocument.joinWithNextSibling(this, deleteCount, undoable);
        }
        return 0;
    }

    /** {@inheritDoc} */
    boolean canJoinWithNextSibling(AbstractDocumentPart part) {
        // Unlike joinWithNextSibling, there is no deep flag: a last child always defers to the
        // parent or the document.
        int size = getChildCount();
        int idx = getChildIndex(part);
        if (idx > -1 && ++idx < size) {
            AbstractDocumentPart sibling = (AbstractDocumentPart)getChild(idx);
            return part.canJoinWith(sibling);
        }
        if (mParent != null) return mParent.canJoinWithNextSibling(this);
        return mDocument.canJoinWithNextSibling(this);
    }

    /** {@inheritDoc} */
    public boolean isProtectionEnd() {
        // Sections never mark the end of a protected range themselves.
        return false;
    }

    /** {@inheritDoc} */
    public boolean isProtectionStart() {
        // Sections never mark the start of a protected range themselves.
        return false;
    }

    /** {@inheritDoc} */
    boolean isOperationAllowed(int position, DocumentOperation operation, Object parameter) {
        // Section-level modification depends only on whether the section's start offset lies
        // inside a protected section, not on position.
        if (DocumentOperation.MODIFY_SECTION.equals(operation)) {
            return !isInsideProtectedSection(getStartOffset());
        }
        AbstractDocumentPart part = getPartAtPosition(position);
        // The section's own last position is judged here by operation code. It is refused when the
        // section is protected, and codes 1 and 8 are always refused. Code 3 checks the element
        // before position, and code 7 defers to the document one position earlier when the part
        // element is protected.
        if (part == this) {
            if (isProtected()) return false;
            switch (operation.getOperation()) {
                case 1:
                case 8:
                    return false;
                case 2:
                    return !isProtected();
                case 3:
                    Element e;
                    // Inside the section it looks up the element before position. At the section
                    // start it asks the document, and a null element means refusal.
                    if (position - getStartOffset() > 0) e = getElementAt(position - 1);
                    else e = mDocument.getElementAt(position - 1);
                    return e == null ? false : !e.isProtected();
                case 7:
                    return !mElement.isProtected() ? true : mDocument.isOperationAllowed(position - 1, operation, null);
                case 6:
                    return true;
                default:
                    return true;
            }
        } else if (part != null) return part.isOperationAllowed(position, operation, parameter);
        return false;
    }

    /** {@inheritDoc} */
    boolean isOperationAllowed(int positionFrom, int positionTo, DocumentOperation operation, Object parameter, boolean partial) {
        // result starts true when every position must allow the operation (partial false) and
        // false when one allowing part suffices.
        boolean result = !partial;
        if (DocumentOperation.MODIFY_SECTION.equals(operation)) {
            return !isInsideProtectedSection(getStartOffset());
        }
        AbstractDocumentPart part;
        // The update jumps i to the current part's end offset, so each child is asked once for its
        // span, clipped to positionTo.
        for (int i = positionFrom; i < positionTo; i = part.getEndOffset() - 1, i++) {
            part = getPartAtPosition(i);
            if (part == this) {
                if (!isOperationAllowed(i, operation, parameter)) return false;
            } else if (part != null) {
                boolean allowed = part.isOperationAllowed(i, Math.min(part.getEndOffset(), positionTo), operation, parameter, partial);
                if (partial) result |= allowed;
                else result &= allowed;
                // Stops early once the outcome is settled: the first refusal in all-mode, or the
                // first permission in partial mode.
                if (result == partial) return result;
            } else return false;
        }
        return result;
    }

    /** {@inheritDoc} */
    public boolean isProtected() {
        // Protection is inherited up the parent chain and ends at the document for top-level
        // sections.
        return mParent == null ? mDocument.isProtected() : mParent.isProtected();
    }

    /** {@inheritDoc} */
    public boolean isVisible() {
        return true;
    }

    /**
     * Collects the indents of the children inside the interval into the given indents
     * and fills in the section width and left if they are not set yet.
     */
    void getIndentsAt(int from, int to, int column, ParagraphIndents indents) {
        // Children fill paragraph indents first. Because nested sections recurse before setting
        // their own values, the innermost section's width and left win, and outer sections only
        // fill what is still unset.
        int secstart = getStartOffset();
        int secend = getEndOffset();
        int size = getChildCount();
        int start = secstart;
        int length;
        for (int i = 0; i < size; i++) {
            AbstractDocumentPart part = (AbstractDocumentPart)getChild(i);
            length = part.getLength();
            int end = start + length;
            if (AbstractDocumentPart.testIntervalIntersection(from, to, start, end)) {
                part.getIndentsAt(from, to, column, indents);
            }
            start = end;
            if (start > to) break;
        }
        // Clamps the column to the last existing one. For example, column 3 with 2 columns becomes
        // 1. multiColumnIdx is -1 for single-column sections.
        if (column > -1) column = Math.min(column, getColumnCount() - 1);
        if (AbstractDocumentPart.testIntervalIntersection(from, to, secstart, secend)) {
            int multiColumnIdx = (getColumnCount() > 1 ? column : -1);
            if (!indents.getSectionWidthValue().isSet()) {
                int w = (column == -1 ? getInnerWidth() : getInnerColumnWidth(column));
                indents.setSectionWidth(w);
                indents.setColumn(multiColumnIdx);
            }
            if (!indents.getSectionLeftValue().isSet()) {
                int leftInset = getLeftInset();
                indents.setLeftInset(leftInset);
                // Without a column the section left is the outer left. With a column it is that
                // column's outer left minus the left inset.
                if (column == -1) indents.setSectionLeft(getOuterLeft());
                else indents.setSectionLeft(getOuterColumnLeft(column) - leftInset);
                indents.setColumn(multiColumnIdx);
            }
        }
    }

    /**
     * Registers that the left and/or right indent value(s) of the section have been applied in the returned object.
     */
    public ParagraphIndents.SectionValuesUsed setIndentsAt(int from, int to, ParagraphIndents indents, boolean undoable) {
        // The section takes part when from lies inside it, when to lies in (start, end], or when
        // the range spans it entirely. Otherwise an empty result is returned.
        int size = getChildCount();
        boolean sectionWidthSet = false;
        boolean sectionLeftSet = false;
        int secStart = getStartOffset(), secEnd = getEndOffset();
        ParagraphIndents.SectionValuesUsed result = new ParagraphIndents.SectionValuesUsed();
        if (!(from < secStart || from >= secEnd) ||
            !(to <= secStart || to > secEnd) ||
            (from < secStart && to > secEnd)) {
            int length;
            for (int i = 0; i < size; i++) {
                AbstractDocumentPart part = (AbstractDocumentPart) getChild(i);
                length = part.getLength();
                // secStart doubles as the running child start from here on, advancing by each
                // child's length.
                int end = secStart + length;
                if (AbstractDocumentPart.testIntervalIntersection(from, to, secStart, end)) {
                    ParagraphIndents.SectionValuesUsed res = part.setIndentsAt(from, to, indents, undoable);
                    if (res.isSectionWidthUsed()) sectionWidthSet = true;
                    if (res.isSectionLeftMarginUsed()) sectionLeftSet = true;
                }
                secStart = end;
                if (secStart > to) {
                    break;
                }
            }
            result.setSectionWidthUsed(sectionWidthSet);
            result.setSectionLeftMarginUsed(sectionLeftSet);
            // The section width is applied only if no child used it, because setSectionIndents
            // checks the flags set just above.
            setSectionIndents(result, from, to, indents, undoable);
            return result;
        }
        return result;
    }

    /** {@inheritDoc} */
    void setParagraphProperties(int from, int to, HashMap properties, HashMap propertiesSetFromModel, boolean undoable) {
        // Forwards the shared property map to every intersecting child.
        int size = getChildCount();
        int start = getStartOffset();
        int length;
        for (int i = 0; i < size; i++) {
            AbstractDocumentPart part = (AbstractDocumentPart)getChild(i);
            length = part.getLength();
            int end = start + length;
            if (AbstractDocumentPart.testIntervalIntersection(from, to, start, end)) {
                part.setParagraphProperties(from, to, properties, propertiesSetFromModel, undoable);
                // The bullet number entry is removed from the caller's map after the first
                // intersecting child, so only that child receives it.
                if (properties.get("BULLET_NUMBER_VALUE") != null) {
                    properties.remove("BULLET_NUMBER_VALUE");
                }
            }
            start = end;
            if (start > to) break;
        }
    }

    /** {@inheritDoc} */
    void setTableProperties(int from, int to, HashMap properties, HashMap propertiesSetFromModel, boolean undoable) {
        // Forwards the table properties to every intersecting child.
        int size = getChildCount();
        int start = getStartOffset();
        int length;
        for (int i = 0; i < size; i++) {
            AbstractDocumentPart part = (AbstractDocumentPart)getChild(i);
            length = part.getLength();
            int end = start + length;
            if (AbstractDocumentPart.testIntervalIntersection(from, to, start, end)) {
                part.setTableProperties(from, to, properties, propertiesSetFromModel, undoable);
            }
            start = end;
            if (start > to) break;
        }
    }

    /** {@inheritDoc} */
    int prepareParagraphPropertiesChange(int from, int to, boolean undoable) {
        // All intersecting children are prepared, but only counts from a child starting exactly at
        // from are summed. For example, with from 20, a child at 20 returning 2 adds 2, while a
        // child starting at 30 adds nothing.
        int result = 0;
        int size = getChildCount();
        int start = getStartOffset();
        int length;
        for (int i = 0; i < size; i++) {
            AbstractDocumentPart part = (AbstractDocumentPart)getChild(i);
            length = part.getLength();
            int end = start + length;
            if (AbstractDocumentPart.testIntervalIntersection(from, to, start, end)) {
                int add = part.prepareParagraphPropertiesChange(from, to, undoable);
                if (from == start) result += add;
            }
            start = end;
            if (start > to) break;
        }
        return result;
    }

    /** {@inheritDoc} */
    void getParagraphProperties(int from, int to, boolean common, boolean includeStyles, HashMap result) {
        // Each intersecting child adds its properties to the shared result map. The common flag is
        // passed on to the children.
        int size = getChildCount();
        int start = getStartOffset();
        int length;
        for (int i = 0; i < size; i++) {
            AbstractDocumentPart part = (AbstractDocumentPart)getChild(i);
            length = part.getLength();
            int end = start + length;
            if (AbstractDocumentPart.testIntervalIntersection(from, to, start, end)) {
                part.getParagraphProperties(from, to, common, includeStyles, result);
            }
            start = end;
            if (start > to) break;
        }
    }

    /** {@inheritDoc} */
    void getParagraphPropertyNames(int from, int to, boolean includeStyles, Set<String> result) {
        // Collects property names from every intersecting child into the shared set.
        int size = getChildCount();
        int start = getStartOffset();
        int length;
        for (int i = 0; i < size; i++) {
            AbstractDocumentPart part = (AbstractDocumentPart)getChild(i);
            length = part.getLength();
            int end = start + length;
            if (AbstractDocumentPart.testIntervalIntersection(from, to, start, end)) {
                part.getParagraphPropertyNames(from, to, includeStyles, result);
            }
            start = end;
            if (start > to) break;
        }
    }

    /** {@inheritDoc} */
    void getParagraphPropertyValues(int from, int to, Set<String> properties, HashMap<String, Object> result) {
        // Collects the requested properties' values from every intersecting child into the shared
        // map.
        int size = getChildCount();
        int start = getStartOffset();
        int length;
        for (int i = 0; i < size; i++) {
            AbstractDocumentPart part = (AbstractDocumentPart)getChild(i);
            length = part.getLength();
            int end = start + length;
            if (AbstractDocumentPart.testIntervalIntersection(from, to, start, end)) {
                part.getParagraphPropertyValues(from, to, properties, result);
            }
            start = end;
            if (start > to) break;
        }
    }

    /** {@inheritDoc} */
    void getParagraphProperty(String propertyName, int from, int to, List result) {
        // Appends the named property's values from every intersecting child to the shared list.
        int size = getChildCount();
        int start = getStartOffset();
        int length;
        for (int i = 0; i < size; i++) {
            AbstractDocumentPart part = (AbstractDocumentPart)getChild(i);
            length = part.getLength();
            int end = start + length;
            if (AbstractDocumentPart.testIntervalIntersection(from, to, start, end)) {
                part.getParagraphProperty(propertyName, from, to, result);
            }
            start = end;
            if (start > to) break;
        }
    }

    /** {@inheritDoc} */
    void resetParagraphProperties(int from, int to, boolean enforceDefaults, HashMap properties, HashMap propertiesSetFromModel, boolean undoable) {
        // Forwards the reset, including the enforceDefaults flag, to every intersecting child.
        int size = getChildCount();
        int start = getStartOffset();
        int length;
        for (int i = 0; i < size; i++) {
            AbstractDocumentPart part = (AbstractDocumentPart)getChild(i);
            length = part.getLength();
            int end = start + length;
            if (AbstractDocumentPart.testIntervalIntersection(from, to, start, end)) {
                part.resetParagraphProperties(from, to, enforceDefaults, properties, propertiesSetFromModel, undoable);
            }
            start = end;
            if (start > to) break;
        }
    }

    /** {@inheritDoc} */
    void resetTableProperties(int from, int to, HashMap properties, HashMap propertiesSetFromModel, boolean undoable) {
        // Forwards the table property reset to every intersecting child.
        int size = getChildCount();
        int start = getStartOffset();
        int length;
        for (int i = 0; i < size; i++) {
            AbstractDocumentPart part = (AbstractDocumentPart)getChild(i);
            length = part.getLength();
            int end = start + length;
            if (AbstractDocumentPart.testIntervalIntersection(from, to, start, end)) {
                part.resetTableProperties(from, to, properties, propertiesSetFromModel, undoable);
            }
            start = end;
            if (start > to) break;
        }
    }

    void setSectionIndents(ParagraphIndents.SectionValuesUsed result, int from, int to, ParagraphIndents indents, boolean undoable) {
        // Applies the section width only when the range overlaps the section, the width value is
        // set and no child consumed it. Marking it used afterwards lets callers further up see
        // that it has been consumed.
        int secstart = getStartOffset();
        int secend = getEndOffset();
        if (AbstractDocumentPart.testIntervalIntersection(from, to, secstart, secend)) {
            ParagraphIndents.Value val;
            val = indents.getSectionWidthValue();
            if (!result.isSectionWidthUsed() && val.isSet()) {
                int column = indents.getColumn();
                // The undo record holds the current width, of the column or the whole section,
                // over the range start to end - 1. It is added in a new undo level before the
                // width changes.
                if (undoable) {
                    ParagraphIndents oldIndents = new ParagraphIndents();
                    if (column > -1) {
                        oldIndents.setColumn(column);
                        oldIndents.setSectionWidth(getInnerColumnWidth(column));
                    } else {
                        oldIndents.setSectionWidth(getInnerWidth());
                    }
                    UndoIndentChange undo = new UndoIndentChange(false, getStartOffset(), getEndOffset() - 1, oldIndents, indents);
                    UndoManager undoManager = mDocument.getUndoManager();
                    undoManager.newUndoLevel();
                    undoManager.addUndo(undo);
                }
                int width = val.getPosition();
                // With a column index the column width is set; by default setInnerColumnWidth does
                // nothing, so single-column sections ignore it. Otherwise setInnerWidth applies.
                if (column > -1) setInnerColumnWidth(column, width);
                else setInnerWidth(width);
                result.setSectionWidthUsed(true);
                firePartChanged();
            }
        }
    }

    /**
     * Width available to the children. It is used for indents, the inner right and the default
     * outer width.
     */
    abstract public int getInnerWidth();

    /**
     * Returns the outer width of this part, retrieved from the outer left to outer right boundary.
     *
     * May be overridden by subclasses.
     */
    public int getOuterWidth() {
        // Defaults to the inner width, since the default insets are 0.
        return getInnerWidth();
    }

    /**
     * Receives the width from setSectionIndents when no column is given.
     */
    abstract void setInnerWidth(int width);

    /**
     * No-op default for sections without columns.
     */
    void setInnerColumnWidth(int column, int value) {
    }

    public void setParent(AbstractDocumentPart parent) {
        // Setting the same parent again does nothing. The offset is reset only when moving from an
        // existing parent, not on the first assignment.
        if(parent == mParent) return;
        if(mParent != null) resetOffset();
        mParent = parent;
    }

    /**
     * Adding copies is not supported by this section type; always throws.
     */
    AbstractDocumentPart addCopyOf(int index, AbstractDocumentPart part) throws IllegalArgumentException {
        // The message combines the part's runtime class name, the fixed text and this section's
        // class name.
        throw new IllegalArgumentException(part.getClass().getName() + CANNOT_ADD_COPY + getClass().getName());
    }

    /**
     * @return The absolute outer left of this section.
     */
    public int getOuterLeft() {
        // A nested section starts at its parent's inner left, while a top-level section starts at
        // its own left inset, which is 0 by default.
        if (mParent != null) return ((AbstractDocumentSection)mParent).getInnerLeft();
        return getLeftInset();
    }

    int getInnerLeft() {
        // Equal to the outer left by default, because the default left inset is 0.
        return getOuterLeft();
    }

    int getLeftInset() {
        // Default left inset used by getOuterLeft for top-level sections and by the indent code.
        return 0;
    }

    int getRightInset() {
        // Default right inset of 0 for sections without padding.
        return 0;
    }

    int getInnerRight() {
        // Inner left plus inner width.
        return getInnerLeft() + getInnerWidth();
    }

    int getOuterRight() {
        // Outer left plus outer width.
        return getOuterLeft() + getOuterWidth();
    }

    void addSpellingError(int documentOffset, int length, List<String> suggestions, boolean isBlacklistError) {
        // Spelling errors are not recorded on the section's own last position.
        AbstractDocumentPart part = getPartAtPosition(documentOffset);
        if (part == this) return;
        if (part != null) part.addSpellingError(documentOffset, length, suggestions, isBlacklistError);
    }

    /**
     * Same routing as addSpellingError: the last position is ignored, and any other position goes
     * to the child that holds it.
     */
    void removeSpellingError(int documentOffset, int length) {
        AbstractDocumentPart part = getPartAtPosition(documentOffset);
        if (part == this) return;
        if (part != null) part.removeSpellingError(documentOffset, length);
    }

    /**
     * Clears the spelling errors in every child, whatever its offset.
     */
    void removeAllSpellingErrors() {
        int cnt = getChildCount();
        for (int i = 0; i < cnt; i++) {
            ((AbstractDocumentPart)getChild(i)).removeAllSpellingErrors();
        }
    }

    /**
     * Returns the number of columns for this section.
     * The default implementation returns 1.
     */
    public int getColumnCount() {
        // Drives column clamping in getIndentsAt and the loop in getInnerColumnWidthsSum.
        return 1;
    }

    /**
     * Returns the inner left of the given column.
     *
     * The default implementation supports only column 0 and returns the inner left.
     */
    public int getInnerColumnLeft(int index) {
        // Only column 0 is valid by default, and it matches the section's inner left.
        if (index != 0) throw new ArrayIndexOutOfBoundsException(INVALID_COLUMN_INDEX + index);
        return getInnerLeft();
    }

    /**
     * Calculates the column left for the given left inset and column index.
     *
     * The default implementation supports only column 0 and returns the given left.
     */
    public int getInnerColumnLeft(int leftInset, int index) {
        // Only column 0 is valid, and it simply returns the given left inset.
        if (index != 0) throw new ArrayIndexOutOfBoundsException(INVALID_COLUMN_INDEX + index);
        return leftInset;
    }

    public int getOuterColumnLeft(int index) {
        // Column 0 begins at the section's outer left. Other columns begin at their inner left.
        return index == 0 ? getOuterLeft() : getInnerColumnLeft(index);
    }

    public int getLeftColumnInset(int index) {
        // Column 0 uses the section's left inset. For other columns, inner left minus outer column
        // left is 0 under the default getOuterColumnLeft.
        return index == 0 ? getLeftInset() : getInnerColumnLeft(index) - getOuterColumnLeft(index);
    }

    public int getInnerColumnWidth(int index) {
        // Only column 0 is valid, and its width equals the inner width.
        if (index != 0) throw new ArrayIndexOutOfBoundsException(INVALID_COLUMN_INDEX + index);
        return getInnerWidth();
    }

    /**
     * @return inner columns width sum for this section.
     */
    public int getInnerColumnWidthsSum() {
        // With the default single column this equals getInnerWidth.
        int result = 0;
        for (int i = 0; i < getColumnCount(); i++) {
            result += getInnerColumnWidth(i);
        }
        return result;
    }

    public int getInnerColumnWidth(int leftInset, int index) {
        // Ignores leftInset by default and returns the plain column width.
        return getInnerColumnWidth(index);
    }

    void moveChildren(AbstractDocumentSection target, int startIndex, int targetIndex) {
        int childIndex;
        // Moves every child from startIndex to the end. Repeated removal at startIndex keeps the
        // order, so with 5 children and startIndex 2, three children land at targetIndex to
        // targetIndex + 2.
        int cnt = getChildCount() - startIndex;
        SetableParentedElement o;
        boolean bindShifted = false;
        boolean widowsShifted = false;
        for (int i = 0; i < cnt; i++) {
            o = (SetableParentedElement)removeChild(startIndex);
            target.addChild(targetIndex + i, o);

            if (o instanceof HasBindProperties) {
                Boolean bindWithPrevious = ((HasBindProperties)o).getBindWithPrevious();
                if (Boolean.TRUE.equals(bindWithPrevious)) {
                    // The target's flags are only ever raised here, never cleared.
                    target.mHasBindWithPrevious = true;
                    bindShifted = true;
                }
                Integer prevWidows = ((HasBindProperties)o).getPrevWidows();
                if (prevWidows != null && prevWidows.intValue() > 0) {
                    target.mHasPrevWidows = true;
                    widowsShifted = true;
                }
            }
        }
        // The source's flags are recomputed from the remaining children only when a flagged child
        // has left.
        if (widowsShifted || bindShifted) {
            cnt = getChildCount();
            boolean hasBindWithPrevious = false;
            boolean hasPrevWidows = false;
            for (childIndex = 0; childIndex < cnt; childIndex++) {
                Element child = getChild(childIndex);
                if (child instanceof HasBindProperties) {
                    Boolean bindWithPrevious = ((HasBindProperties)child).getBindWithPrevious();
                    if (Boolean.TRUE.equals(bindWithPrevious)) hasBindWithPrevious = true;

                    Integer prevWidows = ((HasBindProperties)child).getPrevWidows();
                    if (prevWidows != null && prevWidows.intValue() > 0) hasPrevWidows = true;
                }
            }
            mHasBindWithPrevious = hasBindWithPrevious;
            mHasPrevWidows = hasPrevWidows;
        }
    }

    /**
     * Break behavior specific to each concrete section type.
     */
    abstract BreakType getBreakType();

    void panick() {
        // Clears this section's length cache and calls panick on every child, recursively through
        // the subtree.
        resetCachedLength();
        int cnt = getChildCount();
        for (int i = 0; i < cnt; i++) {
            AbstractDocumentPart part = (AbstractDocumentPart)getChild(i);
            part.panick();
        }
    }

    protected List getChildren() {
        // Returns the live list. Changing it directly bypasses the length cache, the visitor
        // handler and the events.
        return mChildren;
    }

    public boolean hasBindWithPrevious() {
        return mHasBindWithPrevious;
    }

    void setHasBindWithPrevious(boolean hasBindWithPrevious) {
        mHasBindWithPrevious = hasBindWithPrevious;
    }

    public boolean hasPrevWidows() {
        return mHasPrevWidows;
    }

    void setHasPrevWidows(boolean hasPrevWidows) {
        mHasPrevWidows = hasPrevWidows;
    }

    int insertParagraphBreak(int position, boolean insertBefore, FontData font) throws DocumentOperationException {
        // A paragraph is appended only for a position at the section start or at its own last
        // position. The font falls back to the section's element font, and the method always
        // returns 0.
        if (position == getStartOffset() || position == getEndOffset() - 1) {
            if (font == null) font = getElementFont();
            addSectionChild(getChildCount(), getStartOffset(), new Paragraph(getDocument(), this, font), true);
        }
        return 0;
    }

    AbstractDocumentPart.InsertImageResult insertImage(int position, ImageData imageData, int lineHeight, int lineDescent,
        int[] inserted, ImagePropertyMap properties, boolean isInModel, boolean barcodeDefinition) {
        int offset;
        // A position at or before the section start puts the image first; any later position
        // appends it.
        if (position > getStartOffset()) offset = getChildCount();
        else offset = 0;
        // Reports one inserted position to the caller through the one-element out-array.
        inserted[0] = 1;
        Image image = internalAddImage(offset, imageData, lineHeight, lineDescent, barcodeDefinition);
        image.setImageProperties(properties, false);
        return new AbstractDocumentPart.InsertImageResult(image);
    }

    int delete(int position, int count, UndoManager undoManager, boolean updateUserActionProperties) {
        // position stays fixed while content after it shifts into place, so each step looks up the
        // part now at that position.
        int result = 0;
        AbstractDocumentPart part = getPartAtPosition(position);
        while (part != null) {
            // Reaching the section's own last position means the deletion crosses the section
            // boundary, so this section is joined with its successor or removed.
            if (part == this) {
                result += deleteThisSection(count, undoManager);
                return result;
            }
            result += part.delete(position, count, undoManager, updateUserActionProperties);
            if (result >= count) return result;
            AbstractDocumentPart nextPart = getPartAtPosition(position);
            // A part that is still at the position and has no children is deleted and counted as
            // one position. Otherwise the loop moves to whatever part now sits there.
            if (nextPart == part) {
                if (part.getChildCount() == 0) {
                    deletePart(part, undoManager);
                    result++;
                    part = getPartAtPosition(position);
                }
            } else part = nextPart;
        }
        return result;
    }

    void deletePart(AbstractDocumentPart part, UndoManager undoManager) {
        AbstractDocumentElement parent = part.getParentElement();
        // The undo operation is created with the part's start offset before removal, while that
        // offset still exists.
        if (undoManager != null) undoManager.addUndo(part.newUndoDeleteOperation(part.getStartOffset()));
        // Section parents remove through removeSectionChild so that the visitor handler and the
        // events fire. Other parents use removeChild.
        if (parent instanceof AbstractDocumentSection) {
            AbstractDocumentSection section = (AbstractDocumentSection)parent;
            int index = section.getChildIndex(part);
            section.removeSectionChild(index);
        } else parent.removeChild(part);
    }

    private int deleteThisSection(int deleteCount, UndoManager undoManager) {
        boolean undoable = undoManager != null;
        int removed;
        // Joins with the following sibling through the parent, or through the document at the top
        // level, with deep escalation.
        if (mParent != null) removed = mParent.joinWithNextSibling(this, deleteCount, true, undoable);
        else removed = mDocument.joinWithNextSibling(this, deleteCount, undoable);
        // When nothing could be joined, an empty section deletes itself and counts one position. A
        // non-empty one reports 0.
        if (removed == 0) {
            if (getChildCount() > 0) return 0;
            deletePart(this, undoManager);
            return 1;
        }
        return removed;
    }

    /**
     * @return Either this section's ParagraphStyle or that of the nearest ancestor section,
     * or null if none of them has a ParagraphStyle.
     */
    public final ParagraphStyle getDefaultParagraphStyle() {
        // Walks up through ancestor sections until one has its own paragraph style.
        ParagraphStyle result = getParagraphStyle();
        if (result != null) return result;
        AbstractDocumentPart parent = getParent();
        if (parent instanceof AbstractDocumentSection) {
            return ((AbstractDocumentSection)parent).getDefaultParagraphStyle();
        }
        return null;
    }

    ParagraphStyle getParagraphStyle() {
        // Default: no section-level paragraph style, so lookups go on to the ancestors.
        return null;
    }

    void moveContentTo(AbstractDocumentSection target) {
        // Moves all children to the target.
        moveContentTo(0, getChildCount(), target);
    }

    void moveContentTo(int from, int to, AbstractDocumentSection target) {
        // When the target lies after this section, children are taken from last to first and each
        // is put at index 0, so A, B, C stay in order ahead of the target's content. Otherwise
        // they are appended in order at the target's end.
        if (target.getStartOffset() > getStartOffset()) {
            for (int i = to - 1; i >= from; i--) {
                Element child = removeChild(i);
                target.addChild(0, child);
            }
        } else {
            for (int removeCount = to - from; removeCount > 0; removeCount--) {
                Element child = removeChild(from);
                target.addChild(target.getChildCount(), child);
            }
        }
    }

    @Override
    public AttributeSet getAttributes() {
        // A new empty attribute set on each call, so changes made to it never reach the section.
        return new SimpleAttributeSet();
    }
}
