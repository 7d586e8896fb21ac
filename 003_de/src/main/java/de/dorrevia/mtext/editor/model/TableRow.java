/*
 * Models one row of a table as a document section whose children are cells. A TypedChildren view
 * indexes only the TableCell children, and the addChild/removeChild overrides keep it in step with
 * the real child list. New cells are placed at document offsets taken from their neighbours.
 * Background colour, vertical alignment and paragraph style are stored per row, and the row falls
 * back to its parent Table when its own value is null. Undoable setters record
 * UndoSetTableElementProperty entries under the same property names that setPropertyValue
 * dispatches on.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;

public class TableRow extends AbstractDocumentSection implements
		Cloneable, HasBindProperties
{
	/**
	 * Sentinel meaning the row index has not been computed yet; getRowIndex recomputes from the
	 * table whenever it sees this value.
	 */
	private static final int UNDEFINED_ROW_INDEX = -1;
	private Color mBackgroundColor;
	private boolean mIsInHeader = false;
	private boolean mIsInFooter = false;
	private boolean mHeaderFooterDefinition = false;
	private BreakType mBreakBefore = BreakType.NONE;
	private Boolean mBindWithPrevious;
	private Boolean mBindWithNext;
	private VerticalAlignment mVAlign;
	/**
	 * Counts only TableCell children and maps a cell number to the real child index, so getCell(i)
	 * still works if children of another type are present.
	 */
	private final TypedChildren<TableCell> mCells = new TypedChildren<>(this, TableCell.class);
	/**
	 * Lazily filled by getRowIndex and cleared only by resetCachedRowIndex, so it goes stale if
	 * rows are reordered without a reset.
	 */
	private int mCachedIndex = UNDEFINED_ROW_INDEX;
	private ParagraphStyle mStyle;
	private ElementRoleType mRole;
	private Boolean onFirstLastPage;
	private String mId;
	private TableBorderStyle mBorderStyle;
	private boolean mModelAligned;

	TableRow(Document document, Table parent, FontData font)
	{
		super(document, parent);
		// The row's own element is a letter obtained from the document's letter cache for the
		// given font.
		mElement = document.getLetterCache().getLetter(
				'\ue801', font);
	}
	
    @Override
    protected int addChild(int index, Element element) {
        // The cell view is updated with the index that super reports, not the requested one, so
        // its offsets match where the child actually landed.
        int result = super.addChild(index, element);
        mCells.childAdded(result, element);
        return result;
    }

    @Override
    protected Element removeChild(int index) {
        // The cell view must be told before super removes the child, because childRemoved reads
        // the child at that index to decide whether it was a cell.
        mCells.childRemoved(index);
        return super.removeChild(index);
    }

	TableCell addCell(TableCellBorders borders, FontData font, boolean fireEvent)
	{
		return addCell(borders, font, fireEvent, -1);
	}

	TableCell addCell(TableCellBorders borders, FontData font,
			boolean fireEvent, int cellWidth)
	{
		// The new cell goes one position before the row's end offset, so it lands after the
		// existing content but still inside the row.
		int offset = getEndOffset() - 1;
		TableCell cell = new TableCell(mDocument, this, borders, font, cellWidth);
		addSectionChild(-1, offset, cell, fireEvent);
		return cell;
	}

	TableCell addCell(int index, TableCellBorders borders, FontData font,
			boolean fireEvent)
	{
		return addCell(index, borders, font, -1, fireEvent);
	}

	TableCell addCell(int index, TableCellBorders borders, FontData font,
			int cellWidth, boolean fireEvent)
	{
		int offset;
		// Here index is a child index. For index 2, the cell starts where child 1 ends; for 0 or a
		// negative index it starts at the row's start offset.
		if (index > 0)
		{
			offset = ((AbstractDocumentPart) getChild(index - 1))
					.getEndOffset();
		}
		else
		{
			offset = getStartOffset();
		}
		TableCell cell = new TableCell(mDocument, this, borders, font, cellWidth);
		addSectionChild(index, offset, cell, fireEvent);
		return cell;
	}

	@Override
	AbstractDocumentPart addCopyOf(int index, AbstractDocumentPart part)
			throws IllegalArgumentException
	{
		// Only the cell's borders, font and outer width are copied into a fresh empty cell. Any
		// other part type is rejected.
		if (part instanceof TableCell)
		{
			TableCell cell = (TableCell) part;
				return addCell(index, cell.getBorders(),
						cell.getElementFont(), cell.getOuterWidth(), true);
		}
		throw new IllegalArgumentException(part.getClass().getName() + 
					" cannot be added to a TableRow");
	}

	@Override
	int joinWith(AbstractDocumentPart part, int deleteCount,
			boolean undoable)
	{
		return 0;
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.editor.model.AbstractDocumentPart#canJoinWith(de.dorrevia.mtext.editor.model.AbstractDocumentPart)
	 */
	@Override
	boolean canJoinWith(AbstractDocumentPart part)
	{
		return part instanceof TableRow;
	}

	/* (non-Javadoc)
     * @see de.dorrevia.mtext.editor.model.Element#getType()
	 */
	@Override
	public ElementType getType()
	{
		return ElementType.TABLE_ROW;
	}

	@Override
	public UndoRedoOperation newUndoDeleteOperation(int position)
	{
		// Captures the row's direct attributes so that undoing the delete can rebuild the row. The
		// background is the row's own value, not the inherited one, and the style is stored by
		// name, or null when none is set directly.
		ParagraphStyle parStyle = getParagraphStyleValue();
		return new UndoInsertTableRow(true, position, getElementFont(), true,
				getStartOffset(), mBackgroundColor, mIsInHeader, mIsInFooter,
				getBindWithNext(), getBindWithPrevious(),
				parStyle == null ? null : parStyle.getName());
	}

	/* (non-Javadoc)
     * @see de.dorrevia.mtext.editor.model.AbstractDocumentPart#getInnerWidth()
	 */
	@Override
	public int getInnerWidth()
	{
		// Width is owned by the parent table. This cast assumes the parent is always a Table.
		return ((Table) mParent).getInnerWidth();
	}

	/* (non-Javadoc)
     * @see de.dorrevia.mtext.editor.model.AbstractDocumentPart#setInnerWidth(int)
	 */
	@Override
	void setInnerWidth(int value)
	{
		((Table) mParent).setInnerWidth(value);
	}

	/* (non-Javadoc)
     * @see de.dorrevia.mtext.editor.model.Element#isVisible()
	 */
	@Override
	public boolean isVisible()
	{
		return false;
	}

	@Override
	public String toString()
	{
		// Produces "<tr>" followed by each child's text and then "</tr>", for example
		// "<tr><td>…</td></tr>" for one cell.
		StringBuffer result = new StringBuffer();
		result.append("<");
		result.append("tr");
		result.append(">");
		for (int i = 0; i < getChildCount(); i++)
		{
			result.append(getChild(i).toString());
		}
		result.append("</");
		result.append("tr");
		result.append(">");
		return result.toString();
	}

	@Override
	void createDefaultChild(FontData font)
	{
		// A new row gets one cell with simple borders, and a change event is fired.
		addCell(TableBorderStyle.SIMPLE_BORDERS, font, true);
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.editor.model.AbstractDocumentPart#getBreakType()
	 */
	@Override
	BreakType getBreakType()
	{
		return BreakType.TABLE_ROW_BREAK;
	}

	boolean verifyColumnWidth(int column, int value)
	{
		// A row with fewer cells than the column number has no cell there to constrain the width,
		// so any width is accepted.
		if (column >= getCellCount())
		{
			// row has less columns than other rows with this width:
			// no problems here
			return true;
		}
		return getCell(column).verifyColumnWidth(value);
	}

	int validateColumnWidthDiff(int column, int diff)
	{
		if (column >= getCellCount())
		{
			// row has less columns than other rows with this width:
			// no problems here
			return diff;
		}
		// Returns the part of diff the cell allows. The cell validates its proposed width, and the
		// last cell passes 0 instead of diff as the second argument. Example: width 100, diff 20,
		// and the cell caps the width at 110, so the method returns 110 − 100 = 10.
		TableCell cell = getCell(column);
		int currentWidth = cell.getOuterWidth();
		return cell.validateColumnWidth(
			currentWidth + diff,
			column == getCellCount() - 1? 0: diff)
				- currentWidth;
	}

	public int getRowIndex()
	{
		if (mCachedIndex == UNDEFINED_ROW_INDEX)
		{
			mCachedIndex = getTable().getRowIndex(this);
		}
		return mCachedIndex;
	}
	
	public void resetCachedRowIndex()
	{
		mCachedIndex = UNDEFINED_ROW_INDEX;
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.editor.model.AbstractDocumentPart#endVisit(de.dorrevia.mtext.editor.model.ModelVisitor, de.dorrevia.mtext.editor.model.ModelVisitorResult)
	 */
	@Override
	ModelVisitorResult endVisit(ModelVisitor visitor,
			ModelVisitorResult currentResult) throws ModelVisitorException
	{
		return visitor.handleTableRowEnd(this, currentResult);
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.editor.model.AbstractDocumentPart#startVisit(de.dorrevia.mtext.editor.model.ModelVisitor)
	 */
	@Override
	ModelVisitorResult startVisit(ModelVisitor visitor) throws ModelVisitorException
	{
		return visitor.handleTableRowStart(this);
	}

	public Table getTable()
	{
		return (Table) getParent();
	}

	public Color getBackgroundColor()
	{
		// A null row colour means the colour is inherited from the table. Use
		// getBackgroundColorValue to read only the row's own setting.
		return mBackgroundColor == null
				? getTable().getBackgroundColor()
				: mBackgroundColor;
	}
	
	public Color getBackgroundColorValue()
	{
		return mBackgroundColor;
	}

	public void setBackgroundColor(Color backgroundColor, boolean undoable)
	{
		// The old value is kept for the undo entry. Unlike setBreakBefore, this setter fires no
		// part-changed event.
		Color oldColor = mBackgroundColor;
		mBackgroundColor = backgroundColor;
		if (undoable)
		{
			mDocument.getUndoManager().addUndo(
				new UndoSetTableElementProperty(false,
						getStartOffset(), "BACKGROUND_COLOR",
						getClass(), oldColor, backgroundColor));
		}
	}

	public int getCellCount()
	{
		return mCells.getChildCount();
	}

	public TableCell getCell(int index)
	{
		return mCells.getChild(index);
	}

	public int getCellChildIndex(int index)
	{
		return mCells.mapIndex(index);
	}

	public int getCellIndex(TableCell tableCell)
	{
		return mCells.getChildIndex(tableCell);
	}

	public boolean isInHeader()
	{
		return mIsInHeader;
	}

	public void setInHeader(boolean isInHeader)
	{
		mIsInHeader = isInHeader;
	}

	public boolean isInFooter()
	{
		return mIsInFooter;
	}

	public void setInFooter(boolean isInFooter)
	{
		mIsInFooter = isInFooter;
	}

	public BreakType getBreakBefore()
	{
		return mBreakBefore;
	}

	void setBreakBefore(BreakType breakBefore, boolean undoable)
	{
		if (undoable)
		{
			getDocument().getUndoManager().addUndo(
					new UndoSetTableElementProperty(false, getStartOffset(),
							"BREAK_BEFORE", getClass(),
							mBreakBefore, breakBefore));
		}
		mBreakBefore = breakBefore;
		// Listeners are notified after the new break type is stored.
		firePartChanged();
	}

	public void setPropertyValue(String propertyName, Object value, boolean undoable)
	{
		// These names match those recorded by the setters' undo entries. Any other name throws
		// IllegalArgumentException.
		if ("BACKGROUND_COLOR".equals(propertyName))
		{
			setBackgroundColor((Color) value, undoable);
		}
		else if ("BREAK_BEFORE".equals(propertyName))
		{
			setBreakBefore((BreakType) value, undoable);
		}
		else if ("VERTICAL_ALIGNMENT".equals(propertyName))
		{
			setVAlign((VerticalAlignment) value, undoable);
		}
		else
		{
			throw new IllegalArgumentException("Property " + propertyName
					+ " cannot be set on table row.");
		}
	}

	/**
	 * Sets the value of the paragraph style on this element. To get the resolved paragraph
	 * style (which may be inherited from the table), use {@link #getStyle(TableCell)}
	 */
	public void setParagraphStyleValue(ParagraphStyle style)
	{
		mStyle = style;
	}
	
	/**
	 * Returns the paragraph style value set directly on this row.
	 * To get the resolved paragraph style (which may be inherited from the table),
	 * use {@link #getStyle(TableCell)}
	 */
	public ParagraphStyle getParagraphStyleValue()
	{
		return mStyle;
	}
	
	@Override
	ParagraphStyle getParagraphStyle()
	{
		return mStyle;
	}
	
	public ParagraphStyle getStyle(TableCell cell)
	{
		// The table's style for this cell is used only when the row has no direct style and its
		// parent is a Table; otherwise the result may be null.
		if (mStyle == null)
		{
			AbstractDocumentPart parent = getParent();
			if (parent instanceof Table)
			{
				return ((Table) parent).getStyle(cell);
			}
		}
		return mStyle;
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.editor.model.Element#hasVisibleContent()
	 */
	@Override
	boolean hasVisibleContent()
	{
		return true;
	}

	@Override
	public Integer getPrevWidows()
	{
		return null;
	}

	@Override
	public Boolean getBindWithPrevious()
	{
		// An unset binding is reported as FALSE, never as null.
		return mBindWithPrevious != null
				? mBindWithPrevious : Boolean.FALSE;
	}

	public void setBindWithPrevious(Boolean keepWithPrevious)
	{
		mBindWithPrevious = keepWithPrevious;
		// Only TRUE marks the parent section; setting false or null leaves the parent's flag
		// unchanged.
		if (Boolean.TRUE.equals(keepWithPrevious))
		{
			((AbstractDocumentSection) getParent()).setHasBindWithPrevious(true);
		}
	}

	public Boolean getBindWithNext()
	{
		return mBindWithNext != null
				? mBindWithNext : Boolean.FALSE;
	}

	public void setBindWithNext(Boolean keepWithNext)
	{
		mBindWithNext = keepWithNext;
	}
	
	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.editor.model.AbstractDocumentPart#joinWithNextSibling(de.dorrevia.mtext.editor.model.AbstractDocumentPart, int, boolean, boolean)
	 */
	@Override
	int joinWithNextSibling(AbstractDocumentPart part,
			int deleteCount, boolean deep, boolean undoable)
	{
		// Rows are always joined shallowly: deep is forced to false whatever the caller passes.
		return super.joinWithNextSibling(part, deleteCount, false, undoable);
	}

	private DocumentSection getDocumentSection()
	{
		// Walks up the ancestors to the nearest DocumentSection, returning null if there is none.
		AbstractDocumentPart parent = getParent();
		while (parent != null)
		{
			if (parent instanceof DocumentSection)
			{
				return (DocumentSection) parent;
			}
			parent = parent.getParent();
		}
		return null;
	}

	@Override
	void setSectionIndents(ParagraphIndents.SectionValuesUsed result,
		int from, int to, ParagraphIndents indents, boolean undoable)
	{
		super.setSectionIndents(result, from, to, indents, undoable);
		// Only an undoable change of section width made outside a table is spread over this row's
		// cells.
		if (undoable
		&&	indents.getSectionWidthValue().isSet()
		&&	!indents.isInsideTable())
		{
			int original = ((AbstractDocumentSection) getParent()).getOuterWidth();
			DocumentSection section = getDocumentSection();
			int total = indents.getSectionWidth();
			if (indents.getColumn() == -1)
			{
				// Column −1 means the width covers all section columns, so it is divided among
				// them. Example: 800 across 2 columns gives 400.
				total /= section.getColumnCount();
			}
			// The change is split evenly with integer division. Example: total 400, original 600,
			// 4 cells gives −50 per cell; any remainder is dropped.
			final int diff = (total - original) / getCellCount();
			ParagraphIndents cellWidth = new ParagraphIndents();
			// Marking the indents as inside a table stops the cells' own setSectionIndents from
			// re-entering this redistribution branch, and validation is turned off.
			cellWidth.setInsideTable(true);
			cellWidth.setValidate(false);
			for (int i = 0; i < getCellCount(); i++)
			{
				 ParagraphIndents.SectionValuesUsed dummy = new ParagraphIndents.SectionValuesUsed();
				 TableCell cell = getCell(i);
				 // Each cell's target is its inner width (outer width minus left and right insets)
				 // plus its share of the change.
				 cellWidth.setSectionWidth(cell.getOuterWidth()
						 	- cell.getLeftInset() - cell.getRightInset() + diff);
				 cell.setSectionIndents(dummy,
						 cell.getStartOffset(), cell.getEndOffset(), cellWidth, undoable);
			}
		}
	}

	public VerticalAlignment getVAlign()
	{
		// A null row alignment means the table's alignment is used; getVAlignValue returns only
		// the row's own setting.
		return mVAlign == null ? getTable().getVAlign() : mVAlign;
	}
	
	public VerticalAlignment getVAlignValue()
	{
		return mVAlign;
	}
	
	public void setVAlign(VerticalAlignment value, boolean undoable)
	{
		VerticalAlignment oldValue = mVAlign;
		mVAlign = value;
		if (undoable)
		{
			mDocument.getUndoManager().addUndo(
				new UndoSetTableElementProperty(false,
						getStartOffset(), "VERTICAL_ALIGNMENT",
						getClass(), oldValue, value));
		}
	}
	
	void forEachCell(Table.ForEachCell action)
	{
		// Visits the cells in cell-index order, skipping children of other types.
		for (int j = 0; j < getCellCount(); j++)
		{
			TableCell c = getCell(j);
			action.op(c);
		}
	}

	public ElementRoleType getRole()
	{
		return mRole;
	}
	
	public void setRole(ElementRoleType role)
	{
		mRole = role;
	}

	public Boolean getOnFirstLastPage()
	{
		return onFirstLastPage;
	}

	public void setOnFirstLastPage(Boolean onFirstLastPage)
	{
		this.onFirstLastPage = onFirstLastPage;
	}

	public boolean isHeaderFooterDefinition()
	{
		return mHeaderFooterDefinition;
	}

	public void setHeaderFooterDefinition(boolean isHeaderFooterDefinition)
	{
		mHeaderFooterDefinition = isHeaderFooterDefinition;
	}

	public String getId()
	{
		return mId;
	}

	public void setId(String id)
	{
		mId = id;
	}

	public void setBorderStyle(TableBorderStyle style) {
		mBorderStyle = style;
	}

	public TableBorderStyle getBorderStyle() {
		return mBorderStyle;
	}

	public void setModelAligned(boolean inModel)
	{
		this.mModelAligned = inModel;
	}

	public boolean isModelAligned()
	{
		return mModelAligned;
	}
}
