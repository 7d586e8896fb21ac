/*
 * Models one cell of a table: a section whose parent is a TableRow and whose grandparent is the
 * Table. Its width, background colour, vertical alignment and paragraph style are stored only when
 * set, and otherwise come from the table header's column width, the table's column colours or the
 * row. setSectionIndents turns paragraph indent edits made inside the cell into column-width
 * changes or a new table position, recording undo data before anything changes. Cells whose outer
 * width is zero or less are skipped when looking for neighbouring columns, and hasMergedCells
 * reports any zero-width cell that comes earlier in the row.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;

import java.util.List;

public class TableCell extends AbstractDocumentSection implements Element, SetableParentedElement {
    /**
     * Goes up two levels, from the parent row to that row's parent, and casts the result to Table.
     */
    public Table getTable() {
        return (Table) mParent.getParent();
    }

    public TableRow getRow() {
        return (TableRow) mParent;
    }

    /**
     * Null means the cell uses the header's column width. Zero is an explicit zero width. A
     * positive value overrides the column width.
     */
    private Integer mCellWidth;
    private TableCellBorders mBorders;
    private Color mBackgroundColor;
    private ParagraphStyle mStyle;
    private VerticalAlignment mVAlign;
    /**
     * Taken from the parent row's table at construction; every column-width fallback in this class
     * reads this header.
     */
    private final TableHeader mTableHeader;
    private ElementRoleType mRole;
    private String mId;
    /**
     * Defaults to 1 and is only stored and returned here; none of the width calculations in this
     * class read it.
     */
    private int mColSpan = 1;

    int joinWith(AbstractDocumentPart sibling, int indexInSibling, boolean undoable) {
        return 0;
    }

    boolean canJoinWith(AbstractDocumentPart sibling) {
        // Only another cell qualifies as a join partner.
        return sibling instanceof TableCell;
    }

    TableCell(Document document, TableRow parent, TableCellBorders borders, FontData font, int cellWidth) {
        super(document, parent);
        // The cell's own element is the cached letter for a private-use code point in the given
        // font.
        mElement = document.getLetterCache().getLetter('\ue802', font);
        Table table = (Table) parent.getParent();
        mTableHeader = table.getHeader();
        mBorders = borders;
        // Integer.MIN_VALUE becomes an explicit 0, a positive width is stored, and 0 or any other
        // negative becomes null. Unlike setOuterWidth, a positive width is stored even when it
        // equals the column width.
        mCellWidth = cellWidth == Integer.MIN_VALUE ? new Integer(0) : cellWidth > 0 ? new Integer(cellWidth) : null;
    }

    public ElementType getType() {
        return ElementType.TABLE_CELL;
    }

    public UndoRedoOperation newUndoDeleteOperation(int offset) {
        InsertCellProperties props = new InsertCellProperties();
        props.assignFromCell(this, true);
        // A null width is passed to the undo operation as -1.
        return new UndoInsertTableCell(true, offset, true, mCellWidth == null ? -1 : mCellWidth.intValue(),
                getStartOffset(), false, props);
    }

    public int getInnerWidth() {
        // For example, an outer width of 60000 with insets of 500 and 700 gives 58800.
        return getOuterWidth() - mBorders.getLeft().getInset().intValue() - mBorders.getRight().getInset().intValue();
    }

    void setInnerWidth(int value) {
        // Only positive values get the insets added. 0 and Integer.MIN_VALUE pass through
        // unchanged, so setOuterWidth still sees their special meaning.
        if (value > 0) {
            value += mBorders.getLeft().getInset().intValue() + mBorders.getRight().getInset().intValue();
        }
        setOuterWidth(value);
    }

    public boolean isOuterWidthSet() {
        // True only when an override exists and differs from the current column width.
        return mCellWidth != null && mCellWidth.intValue() != mTableHeader.getColumnWidth(getColumn());
    }

    public int getOuterWidth() {
        return mCellWidth == null ? mTableHeader.getColumnWidth(getColumn()) : mCellWidth.intValue();
    }

    public void setOuterWidth(int value) {
        // Integer.MIN_VALUE stores an explicit 0, 0 clears the override, and other negatives leave
        // the width unchanged. A positive value equal to the column width also clears it, so the
        // cell follows later column changes. With a column of 60000, setting 60000 stores null and
        // setting 45000 stores 45000.
        if (value == Integer.MIN_VALUE) {
            mCellWidth = new Integer(0);
        }
        else if (value == 0) {
            mCellWidth = null;
        }
        else if (value > 0) {
            if (mTableHeader.getColumnWidth(getColumn()) == value) {
                mCellWidth = null;
            }
            else {
                mCellWidth = value;
            }
        }
    }

    public int getColumn() {
        // The column is the cell's position within its row, so it is the same value as
        // getCellIndex.
        return getRow().getCellIndex(this);
    }

    public TableCellBorders getBorders() {
        return mBorders;
    }

    private void setBorders(TableCellBorders value) {
        mBorders = value;
        // Notifies the parent row; setCellBorders additionally fires on the cell itself.
        mParent.firePartChanged();
    }

    public boolean isVisible() {
        return false;
    }

    private Border getNewBorder(Border current, Border setValue) {
        // A null side keeps the current border. An inset of Integer.MIN_VALUE means the current
        // border's inset is kept, via Border.getBorder.
        if (setValue == null) {
            return current;
        }
        if (setValue.getInset().intValue() == Integer.MIN_VALUE) {
            setValue = Border.getBorder(setValue, current.getInset().intValue());
        }
        return setValue;
    }

    void setCellBorders(TableCellBorders borders, boolean undoable) {
        setCellBorders(getStartOffset(), getEndOffset(), borders, undoable);
    }

    void setCellBorders(int start, int end, TableCellBorders borders, boolean undoable) {
        // Each side is merged on its own, and the undo record gets both the old and new borders
        // before they are applied. start and end are used only for the undo record.
        TableCellBorders newBorders = new TableCellBorders(getNewBorder(mBorders.getLeft(), borders.getLeft()),
                getNewBorder(mBorders.getTop(), borders.getTop()), getNewBorder(mBorders.getRight(), borders.getRight()),
                getNewBorder(mBorders.getBottom(), borders.getBottom()));
        TableCellBorders oldBorders = getBorders();
        if (undoable) {
            mDocument.getUndoManager().addUndo(new UndoSetTableCellBorders(false, start, end, oldBorders, newBorders));
        }
        setBorders(newBorders);
        firePartChanged();
    }

    public TableCellBorders getCellBorders(int offset) {
        // The offset is ignored because a cell has a single set of borders.
        return getBorders();
    }

    public int getOuterLeft() {
        if (mParent == null) {
            return 0;
        }
        // Parent's inner left plus the outer widths of all earlier section siblings. Zero-width
        // cells add nothing. Inner left 1000 with earlier widths 20000 and 30000 gives 51000.
        int result = ((AbstractDocumentSection) mParent).getInnerLeft();
        int cnt = mParent.getChildIndex(this);
        for (int i = 0; i < cnt; i++) {
            Element child = mParent.getChild(i);
            if (child instanceof AbstractDocumentSection) {
                AbstractDocumentSection s = (AbstractDocumentSection) child;
                result += s.getOuterWidth();
            }
        }
        return result;
    }

    public int getLeftInset() {
        return mBorders.getLeft().getInset();
    }

    public int getRightInset() {
        return mBorders.getRight().getInset();
    }

    void getIndentsAt(int start, int end, int offset, ParagraphIndents indents) {
        // Remembers whether the section-left value was set before the superclass call. The cell
        // marks the indents as inside a table and adds its right inset only when that call was the
        // one that set it.
        boolean isSet = indents.getSectionLeftValue().isSet();
        super.getIndentsAt(start, end, offset, indents);
        if (!isSet && indents.getSectionLeftValue().isSet()) {
            indents.setInsideTable(true);
            indents.setRightInset(getRightInset());
        }
    }

    void setSectionIndents(ParagraphIndents.SectionValuesUsed result, int startOffset, int endOffset, ParagraphIndents indents,
            boolean undoable) {
        // Acts only when the indents are flagged as inside a table. A left position moves the
        // boundary between the previous visible cell and this one, or moves the table when no
        // visible cell comes before. A width changes this column and, when validating, takes the
        // difference from the next column.
        ParagraphIndents.Value sectionLeft = indents.getSectionLeftValue();
        ParagraphIndents.Value sectionWidth = indents.getSectionWidthValue();

        if (indents.isInsideTable()) {
            // Old values are read before anything is changed and pushed on a new undo level.
            if (undoable && (sectionLeft.isSet() || sectionWidth.isSet())) {
                ParagraphIndents oldIndents = new ParagraphIndents();
                int index = getColumn();
                if (sectionWidth.isSet()) {
                    oldIndents.setSectionWidth(getOuterWidth() - getLeftInset());
                }
                if (sectionLeft.isSet()) {
                    if (index > 0) {
                        oldIndents.setSectionLeft(getOuterLeft());
                    }
                    else {
                        // For the first column the table's own outer left is recorded, matching
                        // the branch below that moves the table.
                        oldIndents.setSectionLeft(getTable().getOuterLeft());
                    }
                }
                oldIndents.setValidate(indents.isValidate());
                oldIndents.setInsideTable(true);
                UndoIndentChange undo = new UndoIndentChange(false, getStartOffset(), getEndOffset() - 1, oldIndents, indents);
                UndoManager undoManager = mDocument.getUndoManager();
                undoManager.newUndoLevel();
                undoManager.addUndo(undo);
            }

            boolean changed = false;
            TableRow row = getRow();
            if (sectionLeft.isSet()) {
                result.setSectionLeftMarginUsed(true);
                // Returns -1 when every earlier cell has a width of zero or less.
                int index = prevColumnCell(getColumn(), row);
                if (index >= 0) {
                    AbstractDocumentSection leftSibling = getRow().getCell(index);
                    // Sibling left 1000 and target position 25000 give a width of 24000. With an
                    // old width of 20000, diff is 4000, and when validating the next visible cell
                    // shrinks by that same 4000.
                    int width = sectionLeft.getPosition() - leftSibling.getOuterLeft();
                    Table table = getTable();
                    int diff = width - row.getCell(index).getOuterWidth();
                    // The last argument is true only when no cell before that column has zero
                    // width.
                    table.setColumnWidth(index, getOuterLeft(), width, diff, false, !hasMergedCells(row, index));
                    if (indents.isValidate()) {
                        index = nextColumnCell(index, row);
                        table.setColumnWidth(index, getOuterLeft(), getOuterWidth() - diff, -diff, true, !hasMergedCells(row, index));
                    }
                }
                else {
                    // Set position of table, if indented first paragraph of first cell:
                    Table table = getTable();
                    int left = sectionLeft.getPosition();
                    if (indents.isValidate()) {
                        // Validation may replace the requested table position.
                        left = table.validateTablePosition(left);
                    }
                    table.setOuterLeft(left);
                    table.firePartChanged();
                }
                changed = true;
            }
            if (sectionWidth.isSet()) {
                int newOuterWidth = sectionWidth.getPosition() + getLeftInset();
                Table table = getTable();
                int column = getColumn();
                int diff = newOuterWidth - getOuterWidth();
                if (indents.isValidate()) {
                    // Validation may reduce the difference, possibly to 0, in which case nothing
                    // changes and the width is not flagged as used.
                    diff = table.validateColumnWidthDiff(column, diff);
                }
                if (diff != 0) {
                    // The width is rebuilt from the validated difference, not from the requested
                    // position.
                    newOuterWidth = diff + getOuterWidth();
                    table.setColumnWidth(column, getOuterRight(), newOuterWidth, diff, false, !hasMergedCells(row, column));
                    if (indents.isValidate() && column + 1 < table.getColumnCount()) {
                        // The next column starts from the header width but uses the next visible
                        // cell's own width when that is positive. It is reduced by diff, so 30000
                        // with a diff of 3000 becomes 27000.
                        int width = table.getHeader().getColumnWidth(column + 1);
                        int nextColumn = nextColumnCell(column, row);
                        if (nextColumn < row.getCellCount() && row.getCell(nextColumn).getOuterWidth() > 0) {
                            width = row.getCell(nextColumn).getOuterWidth();
                        }
                        table.setColumnWidth(nextColumn, getOuterRight(), width - diff, -diff, true, !hasMergedCells(row, nextColumn));
                    }
                    // Unlike the left margin, which is flagged whenever it is set, the width is
                    // flagged only when the difference is nonzero.
                    result.setSectionWidthUsed(true);
                    changed = true;
                }
            }
            if (changed) {
                firePartChanged();
            }
        }
    }

    private boolean hasMergedCells(TableRow row, int column) {
        // Checks only the cells before the given column, and only for a width of exactly 0.
        for (int i = 0; i < column; i++) {
            if (row.getCell(i).getOuterWidth() == 0) {
                return true;
            }
        }
        return false;
    }

    private int nextColumnCell(int column, TableRow row) {
        // Returns the row's cell count when no visible cell follows.
        column++;
        while (column < row.getCellCount() && row.getCell(column).getOuterWidth() <= 0) {
            column++;
        }
        return column;
    }

    private int prevColumnCell(int column, TableRow row) {
        column--;
        while (column >= 0 && row.getCell(column).getOuterWidth() <= 0) {
            column--;
        }
        return column;
    }

    void getTableCells(int start, int end, List result) {
        // Contributes only itself; the range is not used.
        result.add(this);
    }

    public String toString() {
        // Produces "<tc>" followed by each child's text, then "</tc>".
        StringBuffer result = new StringBuffer();
        result.append("<");
        result.append("tc");
        result.append(">");
        for (int i = 0; i < getChildCount(); i++) {
            result.append(getChild(i).toString());
        }
        result.append("</");
        result.append("tc");
        result.append(">");
        return result.toString();
    }

    void createDefaultChild(FontData font) {
        addParagraph(0, font, true);
    }

    BreakType getBreakType() {
        return BreakType.TABLE_CELL_BREAK;
    }

    boolean verifyColumnWidth(int value) {
        // Every paragraph needs room for the larger of its left indents 0 and 1, plus its right
        // indent, plus two 'H' widths. Left 500, right 300 and an 'H' of 200 need 1200. A cell
        // with no paragraphs always passes.
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            Element e = getChild(i);
            if (e instanceof Paragraph) {
                Paragraph p = (Paragraph) e;
                int left = Math.max(p.getLeftIndent(0), p.getLeftIndent(1));
                int right = p.getRightIndent(0);
                if (value < left + right + 2 * p.getElementFont().getCharWidth('H')) {
                    return false;
                }
            }
        }
        return true;
    }

    int validateColumnWidth(int value, int diff) {
        // The table's validation runs first, and the result is then raised to the cell minimum if
        // it is lower.
        value = getTable().validateTableWidth(getRow(), getColumn(), value, diff);
        int minimumAllowed = getMinimumAllowedWidth();
        if (value < minimumAllowed) {
            value = minimumAllowed;
        }
        return value;
    }

    int getMinimumAllowedWidth() {
        // Takes the smallest per-paragraph minimum, which allows one 'H' width, and then adds both
        // insets. A paragraph minimum of 0 counts as unset, so a later value replaces it. Minimums
        // of 900 and 700 with insets of 500 each give 1700. With no paragraphs the result is just
        // the insets.
        int count = getChildCount();
        int minimumAllowed = 0;
        for (int i = 0; i < count; i++) {
            Element e = getChild(i);
            if (e instanceof Paragraph) {
                Paragraph p = (Paragraph) e;
                int left = Math.max(p.getLeftIndent(0), p.getLeftIndent(1));
                int right = p.getRightIndent(0);
                int min = left + right + p.getElementFont().getCharWidth('H');
                if (0 == minimumAllowed) {
                    minimumAllowed = min;
                }
                else if (min < minimumAllowed) {
                    minimumAllowed = min;
                }
            }
        }
        minimumAllowed = minimumAllowed + getLeftInset() + getRightInset();
        return minimumAllowed;
    }

    ModelVisitorResult endVisit(ModelVisitor visitor, ModelVisitorResult currentResult) throws ModelVisitorException {
        return visitor.handleTableCellEnd(this, currentResult);
    }

    ModelVisitorResult startVisit(ModelVisitor visitor) throws ModelVisitorException {
        return visitor.handleTableCellStart(this);
    }

    /**
     * Inserts the new table into the section containing this cell's table, at the position of that table.
     */
    Table addTable(int newOffset, FontData elementFont, boolean undoable) throws DocumentOperationException {
        // newOffset is not used. The enclosing table's parent must be a DocumentSection, or the
        // cast fails.
        Table parentTable = getTable();
        DocumentSection section = (DocumentSection) parentTable.getParent();
        int newInsertAt = section.getChildIndex(parentTable);
        return section.addTable(newInsertAt, elementFont, undoable);
    }

    public Color getBackgroundColor() {
        // Falls back from the cell's own colour to the column colour and then the row colour.
        // Color.NONE at whichever level supplies it is returned as null, and it stops the fallback
        // because it is not null. A detached cell without its own colour returns null.
        Color result = mBackgroundColor;
        if (null == result) {
            if (mParent == null)
                return null;
            result = getColumnColor();
            if (result == null) {
                result = getRow().getBackgroundColor();
            }
        }
        return Color.NONE.equals(result) ? null : result;
    }

    Color getColumnColor() {
        Color[] colors = getTable().getColumnColors();
        if (colors != null) {
            int idx = getColumn();
            // A column beyond the colour array, or a null entry, gives null.
            if (idx < colors.length) {
                Color color = colors[idx];
                if (color != null) {
                    return color;
                }
            }
        }
        return null;
    }

    public Color getBackgroundColorValue() {
        return mBackgroundColor;
    }

    public void setBackgroundColor(Color backgroundColor, boolean undoable) {
        Color oldColor = mBackgroundColor;
        // No change event is fired here. The undo entry uses the same property key that
        // setPropertyValue accepts.
        mBackgroundColor = backgroundColor;
        if (undoable) {
            mDocument.getUndoManager().addUndo(
                    new UndoSetTableElementProperty(false, getStartOffset(), "BACKGROUND_COLOR",
                            getClass(), oldColor, backgroundColor));
        }
    }

    public VerticalAlignment getVAlign() {
        // An unset cell value falls back to the row's alignment.
        return mVAlign == null ? getRow().getVAlign() : mVAlign;
    }

    public VerticalAlignment getVAlignValue() {
        return mVAlign;
    }

    public void setVAlign(VerticalAlignment value, boolean undoable) {
        VerticalAlignment oldValue = mVAlign;
        mVAlign = value;
        if (undoable) {
            mDocument.getUndoManager().addUndo(
                    new UndoSetTableElementProperty(false, getStartOffset(), "VERTICAL_ALIGNMENT",
                            getClass(), oldValue, value));
        }
    }

    public void setPropertyValue(String propertyName, Object value, boolean undoable) {
        // Only the two keys used by the undo entries are accepted; any other name throws.
        if ("BACKGROUND_COLOR".equals(propertyName)) {
            setBackgroundColor((Color) value, undoable);
        }
        else if ("VERTICAL_ALIGNMENT".equals(propertyName)) {
            setVAlign((VerticalAlignment) value, undoable);
        }
        else {
            throw new IllegalArgumentException("Property " + propertyName + " cannot be set on table cell.");
        }
    }

    ParagraphStyle getParagraphStyle() {
        // Without its own style, a cell under a TableRow asks the row for it; otherwise the result
        // is null.
        if (mStyle == null) {
            AbstractDocumentPart parent = getParent();
            if (parent instanceof TableRow) {
                return ((TableRow) parent).getStyle(this);
            }
        }
        return mStyle;
    }

    public void setParagraphStyleValue(ParagraphStyle style) {
        mStyle = style;
    }

    public ParagraphStyle getParagraphStyleValue() {
        return mStyle;
    }

    boolean hasVisibleContent() {
        return true;
    }

    int joinWithNextSibling(AbstractDocumentPart nextSibling, int indexInParent, boolean doCursorAdjustment, boolean undoable) {
        // Cursor adjustment is always switched off, whatever the caller passes.
        return super.joinWithNextSibling(nextSibling, indexInParent, false, undoable);
    }

    public int getCellIndex() {
        return getRow().getCellIndex(this);
    }

    public ElementRoleType getRole() {
        return mRole;
    }

    public void setRole(ElementRoleType role) {
        mRole = role;

    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public void setColumnSpan(int span) {
        mColSpan = span;
    }

    public int getColumnSpan() {
        return mColSpan;
    }
}
