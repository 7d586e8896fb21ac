package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;

/**
 * Class representing a row in a table.
 */
public class TableRow extends AbstractDocumentSection implements Cloneable, HasBindProperties {

    /**
     * Marks the row index as not yet computed. The same -1 is also passed where a caller gives no
     * outer width or child index.
     */
    private static final int UNDEFINED_ROW_INDEX = -1;

    private Color mBackgroundColor;
    private ParagraphStyle mStyle;
    private boolean mIsInHeader = false;
    private boolean mIsInFooter = false;
    private boolean mHeaderFooterDefinition = false;
    private BreakType mBreakBefore = BreakType.NONE;
    private Boolean mBindWithPrevious; // KeepWithPrevious
    private Boolean mBindWithNext; // KeepWithNext
	private VerticalAlignment mVAlign;

	/** The role of this row (from role model property) */
	private ElementRoleType mRole;
	/** True to repeat this row on first and last pages if it is header/footer */
	private Boolean onFirstLastPage;

	/** The ID defined from model. */
	private String mId;

	/** The border style of this row */
	private TableBorderStyle mBorderStyle;

	/**
	 * Cell view of the children. The addChild and removeChild overrides keep it in step with the
	 * real child list.
	 */
	private final TypedChildren<TableCell> mCells = new TypedChildren<>(this, TableCell.class);

	/**
	 * Computed on first use by getRowIndex. It does not update itself, so resetCachedRowIndex must
	 * be called when the row's position may change.
	 */
	private int mCachedIndex = UNDEFINED_ROW_INDEX;
	private boolean mModelAligned;

	/**
     * Creates a new table row.
     *
	 */
    TableRow(Document document, Table parent, FontData font) {
		super(document, parent);
		// The row is represented in the text by a letter from the document's letter cache, in the
		// given font.
		mElement = document.getLetterCache().getLetter('\ue801', font);
	}

	@Override
	protected int addChild(int index, Element element) {
    	// Runs the base insert first, so mCells is told the index actually used.
    	int result = super.addChild(index, element);
    	mCells.childAdded(result, element);
        return result;
    }

	@Override
	protected Element removeChild(int index) {
        // mCells is updated before the base removal, while the child still sits at this index.
        mCells.childRemoved(index);
		return super.removeChild(index);
	}

	/**
     * Adds a new table cell to the end of the table row.
     *
     * @param borders The borders for the new cell.
     * @param font The font for the new cell.
     * @param fireEvent true to fire an event representing the change.
     * @return The added cell.
     */
    TableCell addCell(TableCellBorders borders, FontData font, boolean fireEvent) {
		return addCell(borders, font, fireEvent, UNDEFINED_ROW_INDEX);
	}

	/**
     * Adds a new table cell to the end of the table row.
     *
     * @param borders The borders for the new cell.
     * @param font The font for the new cell.
     * @param fireEvent true to fire an event representing the change.
	 * @param outerWidth The outer width of the new cell.
     * @return The added cell.
     */
    TableCell addCell(TableCellBorders borders, FontData font, boolean fireEvent, int outerWidth) {
		// Inserts one position before the row's end offset, so the new cell stays inside the row
		// after its existing cells.
		int offset = getEndOffset()-1;
		TableCell cell = new TableCell(mDocument, this, borders, font, outerWidth);
		addSectionChild(UNDEFINED_ROW_INDEX, offset, cell, fireEvent);
		return cell;
	}
	
	/**
     * Adds a new table cell to this row.
     *
     * @param index The index of the cell in this row.
     * @param borders The borders of the cell.
     * @param font The default font of the cell.
     * @param fireEvent True to fire a notify event.
     * @return The new cell added.
     */
    TableCell addCell(int index, TableCellBorders borders, FontData font, boolean fireEvent) {
		return addCell(index, borders, font, UNDEFINED_ROW_INDEX, fireEvent);
	}

	/**
     * Adds a new table cell to this row.
     *
     * @param index The index of the cell in this row.
     * @param borders The borders of the cell.
     * @param font The default font of the cell.
     * @param outerWidth The width of the cell.
     * @param fireEvent True to fire a notify event.
     * @return The new cell added.
     */
    TableCell addCell(int index, TableCellBorders borders, FontData font, int outerWidth, boolean fireEvent) {
        int offset;
        // A cell at index 0 starts at the row start. Any other cell starts where the preceding
        // child ends.
        if (index > 0) {
            offset = ((AbstractDocumentPart) getChild(index-1)).getEndOffset();
        }
        else {
            offset = getStartOffset();
        }
        TableCell cell = new TableCell(mDocument, this, borders, font, outerWidth);
		addSectionChild(index, offset, cell, fireEvent);
		return cell;
	}

	/** {@inheritDoc} */
	@Override
	AbstractDocumentPart addCopyOf(int index, AbstractDocumentPart part) throws IllegalArgumentException {
		// Only the cell's borders, font and outer width are copied, not its content. Any other
		// part type is rejected.
		if (part instanceof TableCell) {
            TableCell cell = (TableCell) part;
			return addCell(index, cell.getBorders(), cell.getElementFont(), cell.getOuterWidth(), true);
		}
		else {
			throw new IllegalArgumentException(part.getClass().getName()+" cannot be added to a TableRow");
		}
	}

	/** {@inheritDoc} */
	@Override
	int joinWith(AbstractDocumentPart part, int deleteCount, boolean undoable) {
		// Always returns 0 and changes nothing.
		return 0;
	}

	/** {@inheritDoc} */
	@Override
	boolean canJoinWith(AbstractDocumentPart part) {
		return part instanceof TableRow;
	}

	/** {@inheritDoc} */
	@Override
	public ElementType getType() {
		return ElementType.TABLE_ROW;
	}

	/** {@inheritDoc} */
	@Override
	public UndoRedoOperation newUndoDeleteOperation(int position) {
        ParagraphStyle parStyle = getParagraphStyleValue();
		// Undoing a delete means re-inserting the row. The paragraph style is stored by name, or
		// null when the row has none. The colour is the row's own, without the table fallback.
		return new UndoInsertTableRow(true, position, getElementFont(), true, getStartOffset(), mBackgroundColor,
                mIsInHeader, mIsInFooter, getBindWithNext(), getBindWithPrevious(),
                parStyle == null ? null : parStyle.getName());
	}

	/** {@inheritDoc} */
	@Override
	public int getInnerWidth() {
		// Rows have no width of their own and read the parent table's inner width.
		return ((Table)mParent).getInnerWidth();
	}

	/** {@inheritDoc} */
	@Override
	void setInnerWidth(int value) {
		((Table)mParent).setInnerWidth(value);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isVisible() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("<");
		result.append("tr");
		result.append(">");
		for (int i = 0; i < getChildCount(); ++i) {
			result.append(getChild(i).toString());
		}
		result.append("</");
		result.append("tr");
		result.append(">");
		return result.toString();
	}

    /** {@inheritDoc} */
    @Override
    void createDefaultChild(FontData font) {
        addCell(TableBorderStyle.SIMPLE_BORDERS, font, true);
    }

    /** {@inheritDoc} */
    @Override
    BreakType getBreakType() {
        return BreakType.TABLE_ROW_BREAK;
    }

	boolean verifyColumnWidth(int column, int value) {
		// This row has fewer cells than the column index, so any width is accepted.
		if ( column >= getCellCount() ) {
			return true;
		}
		return getCell(column).verifyColumnWidth(value);
	}

    int validateColumnWidthDiff(int column, int diff) {
        if (column >= getCellCount()) {
            return diff;
        }
        TableCell cell = getCell(column);
        int currentWidth = cell.getOuterWidth();
		// Returns the adjusted difference, not a width. For example, current 100 and diff 20, if
		// validation yields 110, the result is 10. The last cell gets 0 as the second argument,
		// every other cell gets diff.
		return cell.validateColumnWidth(currentWidth+diff, column == getCellCount()-1 ? 0 : diff)
            -currentWidth;
	}
	
	public int getRowIndex() {
		if (mCachedIndex == UNDEFINED_ROW_INDEX) {
			mCachedIndex = getTable().getRowIndex(this);
		}
		return mCachedIndex;
	}
	
	public void resetCachedRowIndex() {
		mCachedIndex = UNDEFINED_ROW_INDEX;
	}

	/** {@inheritDoc} */
	@Override
	ModelVisitorResult endVisit(ModelVisitor visitor, ModelVisitorResult currentResult) throws ModelVisitorException {
		return visitor.handleTableRowEnd(this, currentResult);
	}

	/** {@inheritDoc} */
	@Override
	ModelVisitorResult startVisit(ModelVisitor visitor) throws ModelVisitorException {
		return visitor.handleTableRowStart(this);
	}

	public Table getTable() {
		return (Table) getParent();
	}

	public Color getBackgroundColor() {
		// Falls back to the table colour. getBackgroundColorValue returns only the row's own
		// value, which may be null.
		return mBackgroundColor == null ? getTable().getBackgroundColor() : mBackgroundColor;
	}

	public Color getBackgroundColorValue() {
		return mBackgroundColor;
	}

	public void setBackgroundColor(Color backgroundColor, boolean undoable) {
		Color oldColor = mBackgroundColor;
		mBackgroundColor = backgroundColor;
		// The undo entry stores the old and new colour so the change can be reversed.
		if ( undoable ) {
			mDocument.getUndoManager().addUndo(new UndoSetTableElementProperty(
					false, getStartOffset(),
					TableProperties.BACKGROUND_COLOR_PROPERTY, getClass(), 
					oldColor, backgroundColor));
		}
	}

	public int getCellCount() {
		return mCells.getChildCount();
	}

	public TableCell getCell(int index) {
		return mCells.getChild(index);
	}

	public int getCellChildIndex(int index) {
		return mCells.mapIndex(index);
	}

    public int getCellIndex(TableCell tableCell) {
        return mCells.getChildIndex(tableCell);
    }

    public boolean isInHeader() {
		return mIsInHeader;
	}

	public void setInHeader(boolean isInHeader) {
		mIsInHeader = isInHeader;
	}

	public boolean isInFooter() {
		return mIsInFooter;
	}

	public void setInFooter(boolean isInFooter) {
		mIsInFooter = isInFooter;
	}

	public BreakType getBreakBefore() {
		return mBreakBefore;
	}

	void setBreakBefore(BreakType breakBefore, boolean undoable) {
		// The undo entry is built before the field changes, so it captures the previous value.
		if ( undoable ) {
			getDocument().getUndoManager().addUndo(new UndoSetTableElementProperty(
					false, getStartOffset(),
					TableProperties.BREAK_BEFORE_PROPERTY, getClass(), 
					mBreakBefore, breakBefore));
		}
		mBreakBefore = breakBefore;
		firePartChanged();
	}

	/**
	 * Only background colour, break before and vertical alignment are accepted; any other name
	 * throws. The value is cast to the type that property expects.
	 */
	public void setPropertyValue(String propertyName, Object value, boolean undoable) {
		if ( TableProperties.BACKGROUND_COLOR_PROPERTY.equals(propertyName) ) {
			setBackgroundColor((Color)value, undoable);
		}
		else if ( TableProperties.BREAK_BEFORE_PROPERTY.equals(propertyName) ) {
			setBreakBefore((BreakType)value, undoable);
		}
		else if ( TableProperties.VERTICAL_ALIGNMENT_PROPERTY.equals(propertyName) ) {
			setVAlign((VerticalAlignment)value, undoable);
		}
		else {
			throw new IllegalArgumentException("Property "+propertyName+" cannot be set on table row.");
		}
	}

	public void setParagraphStyleValue(ParagraphStyle style) {
		mStyle = style;
	}

	public ParagraphStyle getParagraphStyleValue() {
		return mStyle;
	}

	@Override
	ParagraphStyle getParagraphStyle() {
		return mStyle;
	}

	public ParagraphStyle getStyle(TableCell cell) {
		// With no row style, a row inside a table uses the table's style for the cell. Otherwise
		// the result is null.
		if ( mStyle == null ) {
			AbstractDocumentPart parent = getParent();
			if ( parent instanceof Table) {
				return ((Table)parent).getStyle(cell);				
			}
		}
		return mStyle;
	}

	@Override
	boolean hasVisibleContent() {
		return true;
	}

	@Override
	public Integer getPrevWidows() {
		return null;
	}

	@Override
	public Boolean getBindWithPrevious() {
		// An unset value (null) is reported as false.
		return mBindWithPrevious != null ? mBindWithPrevious : Boolean.FALSE;
	}
	
	public void setBindWithPrevious(Boolean keepWithPrevious) {
		mBindWithPrevious = keepWithPrevious;
		// Only true is propagated to the parent section. Setting false or null does not clear the
		// parent's flag.
		if (Boolean.TRUE.equals(keepWithPrevious)) {
			((AbstractDocumentSection)getParent()).setHasBindWithPrevious(true);
		}
	}
	
	public Boolean getBindWithNext() {
		return mBindWithNext != null ? mBindWithNext : Boolean.FALSE;
	}
	
	public void setBindWithNext(Boolean keepWithNext) {
		mBindWithNext = keepWithNext;
	}

	/** {@inheritDoc} */
	@Override
	int joinWithNextSibling(AbstractDocumentPart part, int deleteCount, boolean deep, boolean undoable) {
		// Rows are always joined without descending into their cells
		return super.joinWithNextSibling(part, deleteCount, false, undoable);
	}

	private DocumentSection getDocumentSection()
	{
		AbstractDocumentPart parent = getParent();
		// Walks up the ancestors to the nearest DocumentSection. Returns null if there is none.
		while (parent != null) {
			if (parent instanceof DocumentSection ) {
				return (DocumentSection)parent;
			}
			parent = parent.getParent();
		}
		return null;
	}

	/** {@inheritDoc} */
	@Override
	void setSectionIndents(ParagraphIndents.SectionValuesUsed result, int from, int to, ParagraphIndents indents, boolean undoable) {
		super.setSectionIndents(result, from, to, indents, undoable);
		// Runs only for undoable width changes that do not come from inside a table. The cell
		// indents below are marked as inside a table, so this block does not run again for them.
		if ( undoable && indents.getSectionWidthValue().isSet() && !indents.isInsideTable() ) {
			int original = ((AbstractDocumentSection)getParent()).getOuterWidth();
			DocumentSection section = getDocumentSection();
			int total = indents.getSectionWidth();
			if ( indents.getColumn() == -1 ) {
				// Column -1 applies the width to the whole section, so each column gets a share.
				// For example, 600 over 3 columns gives 200.
				total /= section.getColumnCount();
			}
			// The change is split evenly across cells, and integer division drops the remainder.
			// For example, total 200, original 170 and 4 cells gives a diff of 7 per cell.
			int diff = (total-original) / getCellCount();
			ParagraphIndents cellIndents = new ParagraphIndents();
			cellIndents.setInsideTable(true);
			cellIndents.setValidate(false);
			for (int i = 0; i < getCellCount(); i++) {
				ParagraphIndents.SectionValuesUsed dummy = new ParagraphIndents.SectionValuesUsed();
				TableCell cell = getCell(i);
				// The new content width is the outer width minus both insets, plus this cell's
				// share of the change.
				cellIndents.setSectionWidth(cell.getOuterWidth()-cell.getLeftInset()-cell.getRightInset()+diff);
				cell.setSectionIndents(dummy, cell.getStartOffset(), cell.getEndOffset(), cellIndents, undoable);
			}
		}
	}

	public VerticalAlignment getVAlign()
	{
		// Falls back to the table's alignment when the row has none.
		return mVAlign == null ? getTable().getVAlign() : mVAlign;
	}
	
	public VerticalAlignment getVAlignValue()
	{
		return mVAlign;
	}

	public void setVAlign(VerticalAlignment value, boolean undoable) {
		VerticalAlignment oldValue = mVAlign;
		mVAlign = value;
		if ( undoable ) {
			mDocument.getUndoManager().addUndo(new UndoSetTableElementProperty(
					false, getStartOffset(),
					TableProperties.VERTICAL_ALIGNMENT_PROPERTY, getClass(), 
					oldValue, value));
		}
	}

	void forEachCell(Table.ForEachCell action) {
		for ( int j = 0; j < getCellCount(); ++j ) {
			TableCell c = getCell(j);
			action.op(c);
		} 
	}
	
	public ElementRoleType getRole() {
		return mRole;
	}

	public void setRole(ElementRoleType role) {
		mRole = role;
	}
	
	public Boolean getOnFirstLastPage() {
		return onFirstLastPage;
	}

	public void setOnFirstLastPage(Boolean onFirstLastPage) {
		this.onFirstLastPage = onFirstLastPage;
	}
	
	public boolean isHeaderFooterDefinition() {
		return mHeaderFooterDefinition;
	}

	public void setHeaderFooterDefinition(boolean isHeaderFooterDefinition) {
		this.mHeaderFooterDefinition = isHeaderFooterDefinition;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public void setBorderStyle(TableBorderStyle style) {
		mBorderStyle = style;
	}

	public TableBorderStyle getBorderStyle() {
		return mBorderStyle;
	}

	public void setModelAligned(boolean inModel) {
		mModelAligned = inModel;
	}

	public boolean isModelAligned() {
		return mModelAligned;
	}
}
