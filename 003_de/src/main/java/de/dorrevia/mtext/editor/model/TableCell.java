package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;

import java.util.List;

/**
 * A cell inside a table row. Its outer width is either its own fixed value or, when mCellWidth is
 * null, the table header's width for its column. A width of 0 marks a merged cell, which the
 * column-walking helpers below skip.
 */
public class TableCell extends AbstractDocumentSection implements Element, SetableParentedElement {

	/**
	 * <code>null</code> means the column width is used, else fixed width.
	 */
	private Integer mCellWidth;
	private TableCellBorders mBorders;
	private Color mBackgroundColor;
	private ParagraphStyle mStyle;
	private VerticalAlignment mVAlign;
	/**
	 * Captured once from the table at construction, so every column-width lookup uses this header.
	 */
	private final TableHeader mTableHeader;
	private ElementRoleType mRole;
	private String mId;
	private int mColSpan = 1;
	
	TableCell(Document document, TableRow parent, TableCellBorders borders, FontData font, int cellWidth) {
		super(document, parent);
		mElement = document.getLetterCache().getLetter('\ue802', font);
		Table table = (Table)parent.getParent();
		mTableHeader = table.getHeader();
		mBorders = borders;
		// Integer.MIN_VALUE maps to 0 ("width not set"), a positive value to a fixed width, and 0
		// or any other negative value to null, which means the column width is used.
		mCellWidth = (cellWidth == Integer.MIN_VALUE ? (Integer)0: (cellWidth > 0 ? Integer.valueOf(cellWidth) : null));
	}

	/**
	 * Returns the table where this cell is in (i.e. the parent of the parent row).
	 * 
	 * @return the table, not null
	 */
	public Table getTable() {
		return (Table)mParent.getParent();
	}
	
	/**
	 * Returns the row where this cell is in (i.e. the result of the get parent call).
	 * 
	 * @return the row, not null
	 */
	public TableRow getRow() {
		return (TableRow)mParent;
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.AbstractDocumentSection#joinWith(de.dorrevia.mtext.editor.model.AbstractDocumentPart, int, boolean)
	 */
	@Override
	int joinWith(AbstractDocumentPart part, int deleteCount, boolean undoable) {
		return 0;
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.AbstractDocumentPart#canJoinWith(de.dorrevia.mtext.editor.model.AbstractDocumentPart)
	 */
	@Override
	boolean canJoinWith(AbstractDocumentPart part) {
		return part instanceof TableCell;
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.Element#getType()
	 */
	@Override
	public ElementType getType() {
		return ElementType.TABLE_CELL;
	}
	
	/*
	 * @see de.dorrevia.mtext.editor.model.AbstractDocumentPart#newUndoDeleteOperation(int)
	 */
	@Override
	public UndoRedoOperation newUndoDeleteOperation(int position) {
		InsertCellProperties props = new InsertCellProperties();
		props.assignFromCell(this, true);
		return new UndoInsertTableCell(
							true,
							position,
							true,
							mCellWidth == null ? -1 : mCellWidth.intValue(),
							getStartOffset(),
							false,
							props);	
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.AbstractDocumentSection#getInnerWidth()
	 */
	@Override
	public int getInnerWidth() {
		// Example: an outer width of 112 with left and right insets of 5 and 7 gives 100.
		return getOuterWidth() - mBorders.getLeft().getInset().intValue() - mBorders.getRight().getInset().intValue();
	}
	
	@Override
	void setInnerWidth(int value) {
		// Only positive widths get the insets added, so the sentinels 0 and MIN_VALUE reach
		// setOuterWidth unchanged. Example: 100 with insets 5 and 7 gives an outer width of 112.
		if (value > 0) {
			value += mBorders.getLeft().getInset().intValue() + mBorders.getRight().getInset().intValue(); 
		}
		setOuterWidth(value);
	}

	public boolean isOuterWidthSet() {
		// Width is fixed if it is set and it is different from the default column width 
		if (mCellWidth != null && mCellWidth.intValue() != mTableHeader.getColumnWidth(getColumn())) {
			return true;
		}
		return false;
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.AbstractDocumentSection#getOuterWidth()
	 */
	@Override
	public int getOuterWidth() {
		return mCellWidth==null ? mTableHeader.getColumnWidth(getColumn()) : mCellWidth.intValue();
	}

	public void setOuterWidth(int value) {
		if (value == Integer.MIN_VALUE) {
			mCellWidth = 0; // this means width not set
		} else if (value == 0) {
			mCellWidth = null; // this means that the column width shall be used
		} else if (value > 0) {
			// A width equal to the column width is stored as null, so the cell keeps following
			// later column changes. Negative values other than MIN_VALUE are ignored.
			if (mTableHeader.getColumnWidth(getColumn()) == value) {
				mCellWidth = null;
			} else {
				mCellWidth = value;
			}
		}
	}
	
	public int getColumn() {
		return getRow().getCellIndex(this);
	}

	public TableCellBorders getBorders() {
		return mBorders;
	}
	
	private void setBorders(TableCellBorders borders) {
		mBorders = borders;
		mParent.firePartChanged();
	}
	
	/**
	 * This section is not directly visible.
	 */
	@Override
	public boolean isVisible() {
		return false;
	}
	
	private Border getNewBorder(Border current, Border setValue) {
		if (setValue == null) {
			return current;
		}
		// An inset of Integer.MIN_VALUE means the inset is unspecified. The border is rebuilt
		// through Border.getBorder with the current inset.
		if (setValue.getInset().intValue() == Integer.MIN_VALUE) {
			setValue = Border.getBorder(setValue, current.getInset().intValue());
		}
		return setValue;
	}
	
	/**
	 * Sets the given intended borders for this table cell and adds an undo operation to the undo manager. 
	 * Missing or <code>null</code> intended borders will get resolved to the old values.
	 * 
	 * @param borders the intended borders of the table cell
	 * @param undoable if undo information for undo redo operation should be stored, if <code>true</code> it will
	 * be store, <code>false</code> else
	 */
	void setCellBorders(TableCellBorders borders, boolean undoable) {
		setCellBorders(getStartOffset(), getEndOffset(), borders, undoable);
	}
	
	/**
	 * See {@link #setCellBorders(TableCellBorders, boolean)}.
	 * 
	 * @param fromOffset only used for the undo operation
	 * @param toOffset only used for the undo operation
	 */
	@Override
	void setCellBorders(int fromOffset, int toOffset, TableCellBorders borders, boolean undoable) {
		TableCellBorders newBorders = new TableCellBorders(getNewBorder(mBorders.getLeft(), borders.getLeft()),
															getNewBorder(mBorders.getTop(), borders.getTop()),
															getNewBorder(mBorders.getRight(), borders.getRight()),
															getNewBorder(mBorders.getBottom(), borders.getBottom()));
		// Read before setBorders replaces mBorders, so the undo entry holds the previous borders.
		TableCellBorders oldBorders = getBorders(); 
		if (undoable) {
			mDocument.getUndoManager().addUndo(
					new UndoSetTableCellBorders(
								false,
								fromOffset,
								toOffset,
								oldBorders, 
								newBorders));
		}
		setBorders(newBorders);
		firePartChanged();
	}

	@Override
	public TableCellBorders getCellBorders(int position) {
		return getBorders();
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.AbstractDocumentPart#getOuterLeft()
	 */
	@Override
	public int getOuterLeft() {
		if (mParent == null) return 0;
		// Adds the outer widths of the preceding section siblings to the row's inner left. Merged
		// cells of width 0 add nothing. Example: inner left 50 and earlier cells of 100 and 0 give
		// 150.
		int result = ((AbstractDocumentSection)mParent).getInnerLeft();
		
		int cnt = mParent.getChildIndex(this);
		for (int i = 0; i < cnt; i++) {
			Element child = mParent.getChild(i);
			if (child instanceof AbstractDocumentSection) {
				AbstractDocumentSection s = (AbstractDocumentSection)child;
				result += s.getOuterWidth();
			}
		}
		return result;
	}
	
	/*
	 * @see de.dorrevia.mtext.editor.model.AbstractDocumentPart#getLeftInset()
	 */
	@Override
	public int getLeftInset() {
		return mBorders.getLeft().getInset();
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.AbstractDocumentPart#getRightInset()
	 */
	@Override
	public int getRightInset() {
		return mBorders.getRight().getInset();
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.AbstractDocumentSection#getIndentsAt(int, int, int, de.dorrevia.mtext.editor.model.ParagraphIndents)
	 */
	@Override
	void getIndentsAt(int from, int to, int column, ParagraphIndents indents) {
		// Read before the super call so we can tell whether super set the left value for the first
		// time.
		boolean isSet = indents.getSectionLeftValue().isSet();
		super.getIndentsAt(from, to, column, indents);
		// we add right inset if left section indent is set for the first time
		if (!isSet && indents.getSectionLeftValue().isSet()) {
			indents.setInsideTable(true);
			indents.setRightInset(getRightInset());
		}
	}
	
	@Override
	void setSectionIndents(ParagraphIndents.SectionValuesUsed result, 
					   int fromOffset, int toOffset, 
					   ParagraphIndents indents, 
					   boolean undoable) {

		ParagraphIndents.Value sectionLeft = indents.getSectionLeftValue();
		ParagraphIndents.Value sectionWidth = indents.getSectionWidthValue();

		if (indents.isInsideTable()) {
			// On undo we need to set back the indents to the current indents
			if (undoable && (sectionLeft.isSet() || sectionWidth.isSet())) {
				ParagraphIndents oldIndents = new ParagraphIndents();
				int index = getColumn();
				if (sectionWidth.isSet()) {
					// This is the inverse of the new width computed below, which is the section
					// width plus the left inset.
					oldIndents.setSectionWidth(getOuterWidth() - getLeftInset());
				}
				if (sectionLeft.isSet()) {
					if (index > 0) {
						oldIndents.setSectionLeft(getOuterLeft());	
					} else {
						// The first cell has no left neighbour, so its left position is the
						// table's own left.
						oldIndents.setSectionLeft(getTable().getOuterLeft());
					}
				}
				oldIndents.setValidate(indents.isValidate());
				oldIndents.setInsideTable(true);
				UndoIndentChange undo = new UndoIndentChange(false,
																getStartOffset(),
																getEndOffset()-1, // do not include the end token
																oldIndents, 
																indents);
				UndoManager undoManager = mDocument.getUndoManager();
				// Opens a new undo level before adding the indent undo.
				undoManager.newUndoLevel();
				undoManager.addUndo(undo);
			}

			boolean changed = false;
			TableRow row = getRow();
			// we first fix the position of the cell
			
			if (sectionLeft.isSet() ) {
				result.setSectionLeftMarginUsed(true);
				// Skips merged cells of width 0. Returns -1 when no visible cell lies to the left.
				int index = prevColumnCell(getColumn(), row);
				if (index >= 0) {
					AbstractDocumentSection leftSibling = (AbstractDocumentSection)getRow().getCell(index);
					
					// The new section left position could be beyond the cell boundaries. By changing 
					// the width of the previous cell we move this cell into the expected place
					int width = sectionLeft.getPosition() - leftSibling.getOuterLeft();
					Table table = getTable();
					int diff = width - row.getCell(index).getOuterWidth();
					table.setColumnWidth(index, getOuterLeft(), width, diff, false, !hasMergedCells(row, index));
					
					if (indents.isValidate()) {
						// we add to cell width of the next column because it will get front 
						// shifted as a consequence of the previous width change
						index = nextColumnCell(index, row);
						table.setColumnWidth(index, getOuterLeft(), getOuterWidth() - diff, -diff, true, !hasMergedCells(row, index));
					}
				} else {
					// With no visible cell to the left, the requested left position moves the
					// whole table.
					Table table = getTable();
					int left = sectionLeft.getPosition();
					if (indents.isValidate()) {
						left = table.validateTablePosition(left);
					}
					table.setOuterLeft(left);
					table.firePartChanged();
				}
				changed = true;
			}
			
			if (sectionWidth.isSet()) {
				// we fix the current cell only by changing its width
				int newOuterWidth = sectionWidth.getPosition() + getLeftInset();
				Table table = getTable();
				int column = getColumn();
				int diff = newOuterWidth - getOuterWidth();
				if (indents.isValidate()) {
					diff = table.validateColumnWidthDiff(column, diff);
				}
				// A diff of 0, whether requested or produced by validation, changes nothing and
				// does not mark the width as used.
				if (diff != 0) {
					newOuterWidth = diff + getOuterWidth();
					table.setColumnWidth(column, getOuterRight(), newOuterWidth, diff, false, !hasMergedCells(row, column));
					
					if (indents.isValidate() && column + 1 < table.getColumnCount()) {
						int width = table.getHeader().getColumnWidth(column+1);
						int nextColumn = nextColumnCell(column, row);
						// Uses the next visible cell's own width when it has one, otherwise the
						// header's width for column + 1.
						if (nextColumn < row.getCellCount() && row.getCell(nextColumn).getOuterWidth() > 0) {
							width = row.getCell(nextColumn).getOuterWidth();
						}
						table.setColumnWidth(nextColumn, getOuterRight(), width-diff, -diff, true, !hasMergedCells(row, nextColumn));	
					}
					
					result.setSectionWidthUsed(true);
					changed = true;
				}
			}
			if (changed) {
				firePartChanged();
			}
		}
	}
	
	/**
	 * Any earlier cell with an outer width of 0 counts as merged.
	 */
	private boolean hasMergedCells(TableRow row, int column) {
		for (int i = 0; i < column; i++) {
			if (row.getCell(i).getOuterWidth() == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns getCellCount() when no visible cell follows, so callers must bounds-check the
	 * result.
	 */
	private int nextColumnCell(int column, TableRow row) {
		column++;
		while (column < row.getCellCount()) {
			if (row.getCell(column).getOuterWidth() > 0) {
				break;
			}
			column++;
		}
		return column;
	}

	private int prevColumnCell(int column, TableRow row) {
		column--;
		while (column >= 0) {
			if (row.getCell(column).getOuterWidth() > 0) {
				break;
			}
			column--;
		}
		return column;
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.AbstractDocumentPart#getTableCells(int, int, java.util.List)
	 */
	@Override
	void getTableCells(int fromOffset, int toOffset, List result) {
		result.add(this);
	}

	/**
	 * @return a string representation of this cell and its children
	 */
	public String toString() {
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

	@Override
	BreakType getBreakType() {
		return BreakType.TABLE_CELL_BREAK;
	}
	
	/**
	 * Tests if certain width is valid for this table cell. The given width value must be 
	 * at least any text unit left and right indent plus two character widths.
	 */
	boolean verifyColumnWidth(int value) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			Element e = getChild(i);
			if (e instanceof Paragraph) {
				Paragraph p = (Paragraph)e;
				// Uses the larger of the two left indents so every line of the paragraph fits.
				int left = Math.max(p.getLeftIndent(0), p.getLeftIndent(1));
				int right = p.getRightIndent(0);
				// Requires room for two 'H' widths. Unlike getMinimumAllowedWidth, the cell insets
				// are not added here.
				if (value < left + right + (2 * p.getElementFont().getCharWidth('H'))) {
					return false;
				}
			} // ignore others
		}
		return true;
	}
	
	int validateColumnWidth(int value, int diff) {
		// The table's validation runs first, and the minimum then overrides it.
		value = getTable().validateTableWidth(getRow(), getColumn(), value, diff);
		
		int minimumAllowed = getMinimumAllowedWidth();
		if (value < minimumAllowed) {
			value = minimumAllowed;
		}
		return value;
	}

	/**
	 * Returns the smallest width fitting the indents of a paragraph plus one character width, 
	 * increased by the left and right insets of this cell.
	 */
	int getMinimumAllowedWidth() {
		// Takes the smallest requirement of all paragraphs, not the largest, with 0 standing for
		// "none found yet". With no paragraphs only the insets are returned. Example: indents 10
		// and 5 with an 'H' width of 8 give 23, and insets of 3 each give 29.
		int count = getChildCount();
		int minimumAllowed = 0;
		for (int i = 0; i < count; i++) {
			Element e = getChild(i);
			if (e instanceof Paragraph) {
				Paragraph p = (Paragraph)e;
				int left = Math.max(p.getLeftIndent(0), p.getLeftIndent(1));
				int right = p.getRightIndent(0);
				int min = left + right + p.getElementFont().getCharWidth('H');
				if (minimumAllowed == 0) {
					minimumAllowed = min;
				} else if (min < minimumAllowed) {
					minimumAllowed = min;
				}
			} // ignore others
		}
		minimumAllowed += getLeftInset() + getRightInset();
		return minimumAllowed;
	}

	/* 
	 * @see de.dorrevia.mtext.editor.model.AbstractDocumentPart#endVisit(de.dorrevia.mtext.editor.model.ModelVisitor, de.dorrevia.mtext.editor.model.ModelVisitorResult)
	 */
	ModelVisitorResult endVisit(ModelVisitor visitor, ModelVisitorResult currentResult) throws ModelVisitorException {
		return visitor.handleTableCellEnd(this, currentResult);
	}

	@Override
	ModelVisitorResult startVisit(ModelVisitor visitor) throws ModelVisitorException {
		return visitor.handleTableCellStart(this);
	}

	/* 
	 * @see de.dorrevia.mtext.editor.model.AbstractDocumentPart#addTable(int, de.dorrevia.mtext.editor.model.FontData, boolean)
	 */
	@Override
	Table addTable(int insertAt, FontData font, boolean fireEvent) throws DocumentOperationException {
		// We ignore insertAt and insert at the index of the current table in its section
		Table parentTable = getTable();
		DocumentSection section = (DocumentSection)parentTable.getParent();
		int newInsertAt = section.getChildIndex(parentTable);
		return section.addTable(newInsertAt, font, fireEvent);
	}
	
	/**
	 * Returns the background color for this cell. The background color hierarchy is
	 * first checking the own cell background color, if not set defaults to the column
	 * color and then to the row background color in this order.
	 * 
	 * @return the background color, not <code>Color.NONE</code>
	 */
	public Color getBackgroundColor() {
		Color result = mBackgroundColor;
		if (result == null) {
			// A cell with no own color and no parent returns null.
			if (mParent == null) {
				return null;
			}
			result = getColumnColor();
			if (result == null) {
				// inherit from row
				result = getRow().getBackgroundColor();
			}
		}
		// Color.NONE becomes null. An own color of NONE therefore stops column and row inheritance
		// and yields no color at all.
		return (Color.NONE.equals(result) ? null : result);
	}
	
	Color getColumnColor() {
		Color[] colors = getTable().getColumnColors();
		if (colors != null) {
			int idx = getColumn();
			// The column color array may be shorter than the column count. Missing or null entries
			// fall through to the row color.
			if (idx < colors.length) {
				Color color = colors[idx];
				if (color != null) {
					return color;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the background color as it has been set.
	 * 
	 * @return the background color
	 */
	public Color getBackgroundColorValue() {
		return mBackgroundColor;
	}
	
	/** 
	 * Sets the background color of this cell.
	 * 
	 * @param backgroundColor the color to set
	 * @param undoable if set to true then operation is undoable
	 */
	public void setBackgroundColor(Color backgroundColor, boolean undoable) {
		Color oldColor = mBackgroundColor;
		mBackgroundColor = backgroundColor;
		if (undoable) {
			// The property name must match the one setPropertyValue accepts.
			mDocument.getUndoManager().addUndo(new UndoSetTableElementProperty(
									false, 
									getStartOffset(), 
									"BACKGROUND_COLOR",
									getClass(),
									oldColor,
									backgroundColor));
		}
	}
	
	public VerticalAlignment getVAlign() {
		// With no own value, the row's vertical alignment is used.
		return (mVAlign == null ? getRow().getVAlign(): mVAlign);
	}

	public VerticalAlignment getVAlignValue() {
		return mVAlign;
	}
	
	public void setVAlign(VerticalAlignment value, boolean undoable) {
		VerticalAlignment oldValue = mVAlign;
		mVAlign = value;
		if (undoable) {
			mDocument.getUndoManager().addUndo(new UndoSetTableElementProperty(
									false, 
									getStartOffset(), 
									"VERTICAL_ALIGNMENT",
									getClass(),
									oldValue,
									value));
		}
	}
	
	public void setPropertyValue(String propertyName, Object value, boolean undoable) {
		if ("BACKGROUND_COLOR".equals(propertyName)) {
			setBackgroundColor((Color)value, undoable);
		} else if ("VERTICAL_ALIGNMENT".equals(propertyName)) {
			setVAlign((VerticalAlignment)value, undoable);
		} else {
			throw new IllegalArgumentException("Property " + propertyName + " cannot be set on table cell.");
		}
	}

	/** 
	 * Returns the paragraph style for this table cell. If no own style is set, the style is retrieved 
	 * from the parent (table row).
	 */
	@Override
	ParagraphStyle getParagraphStyle() {
		if (mStyle == null) {
			AbstractDocumentPart parent = getParent();
			// With no own style and a parent that is not a row, null is returned.
			if (parent instanceof TableRow) {
				return ((TableRow)parent).getStyle(this);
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
	
	/**
	 * @return always <code>true</code>
	 */
	@Override
	boolean hasVisibleContent() {
		return true;
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.AbstractDocumentPart#joinWithNextSibling(de.dorrevia.mtext.editor.model.AbstractDocumentPart, int, boolean, boolean)
	 */
	@Override
	int joinWithNextSibling(AbstractDocumentPart part, int deleteCount, boolean deep, boolean undoable) {
		// Always passes deep as false, whatever the caller asks for.
		return super.joinWithNextSibling(part, deleteCount, false, undoable);
	}	
	
	public int getCellIndex() {
		// This is the index in the row including merged cells, the same as getColumn().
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

	/**
	 * Sets the column span. Defaults to 1.
	 * 
	 * @param span the column span
	 */
	public void setColumnSpan(int span) {
		mColSpan = span;
	}

	/**
	 * Returns the column span.
	 * 
	 * @return the value
	 */
	public int getColumnSpan() {
		return mColSpan;
	}
}
