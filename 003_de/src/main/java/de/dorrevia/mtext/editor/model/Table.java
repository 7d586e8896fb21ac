/*
 * Models a table as a document section whose rows are children, with the typed row view mRows kept
 * in step with the raw child list on every add and remove. Most table settings live in the
 * string-keyed mProperties map: getters read it and often fall back to 0, FALSE or TOP, and
 * setters write it and, when undoable, push an UndoSetTableElementProperty with the old and new
 * value onto the document's undo manager. setPropertyValue also sends the header and footer keys
 * to setters that re-flag rows and rebuild per-page header/footer instance maps keyed by page
 * number. Column widths come from the shared TableHeader, and resizing and width validation walk
 * the cells of every row.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Table extends AbstractDocumentSection implements DocumentSectionElement, TableProperties, HasBindProperties {
    /**
     * Keyed by property name; the constructor seeds defaults, but keys such as BORDER_STYLE,
     * BACKGROUND_COLOR or ROLE start absent, so their getters can return null.
     */
    protected final HashMap<String, Object> mProperties = new HashMap<>();
    /**
     * Column-width definitions; insertTableHeaderInstance and insertTableFooterInstance hand this
     * same object to the instances they create.
     */
    protected TableHeader mHeader = new TableHeader(this);
    /**
     * Source lines for a repeated header; insertTableHeaderInstance builds an instance only when
     * this is non-null and non-empty.
     */
    private String mHeaderLines;
    private String mFooterLines;
    private TableStyles mTableStyles;
    /**
     * Header instances keyed by page number; setHeaderRows resets this to at most one entry, under
     * key 0.
     */
    private Map<Integer, AbstractTableHeaderFooterInstance> mHeaderInstances = new HashMap<>();
    private Map<Integer, AbstractTableHeaderFooterInstance> mFooterInstances = new HashMap<>();
    /**
     * Typed view over the children that holds TableRow entries only, so row indices count rows and
     * skip other child elements.
     */
    private final TypedChildren<TableRow> mRows = new TypedChildren<>(this, TableRow.class);
    /**
     * Footer rows in the order they were added; its size is the footer row count, filled by
     * checkFooterRow and rebuilt by setFooterRows.
     */
    private final List<TableRow> mFooterRows = new ArrayList<>();

    /**
     * Seeds default properties and takes the element glyph from the document's letter cache for
     * the given font.
     */
    Table(Document document, DocumentSection parent, FontData font) {
        super(document, parent);
        mElement = document.getLetterCache().getLetter('\ue800', font);
        // getTableWidth sums the header column widths and does not read this entry; setInnerWidth
        // is what writes it.
        mProperties.put("TABLE_WIDTH", 8024);
        // TODO default values for properties!!!!
        mProperties.put("LEFT_OFFSET", 0);
        mProperties.put("TOP_OFFSET", 0);
        mProperties.put("BOTTOM_OFFSET", 0);
        mProperties.put("BIND_WITH_NEXT", Boolean.FALSE);
        mProperties.put("BIND_WITH_PREVIOUS", Boolean.FALSE);
        mProperties.put("VERTICAL_ALIGNMENT", VerticalAlignment.TOP);
    }

	@Override
	protected int addChild(int index, Element element) {
        // super returns the index actually used, and that index, not the requested one, is given
        // to the typed row view.
        int result = super.addChild(index, element);
		mRows.childAdded(result, element);
		if (element instanceof TableRow) {
			int rowIndex = mRows.getChildIndex((TableRow)element);
			// if a row is added inside the table, we need to reset the cached index of the following rows!
			for (int i = rowIndex+1; i<mRows.getChildCount(); i++) {
				mRows.getChild(i).resetCachedRowIndex(); // TODO we need a better check for resetting the index!
			}
		}
        return result;
    }

	@Override
	protected Element removeChild(int index) {
        // The typed view is told about the removal at the same child index before the element
        // leaves the raw child list.
        mRows.childRemoved(index);
        Element result = super.removeChild(index);
		if (result instanceof TableRow) {
			// The loop starts at index because the child that followed the removed row has moved
			// into that slot.
			for (int i = index; i<getChildCount(); i++) {
				Element child = getChild(i);
				if (child instanceof TableRow) {
					((TableRow)child).resetCachedRowIndex();
				}
			}
		}
        return result;
    }

	/**
	 * Clears the cached index of every row, for cases where positions change in ways the add and
	 * remove hooks do not cover.
	 */
	public void resetCachedIndexes() {
		for (int i=0; i<getChildCount(); i++) {
			Element child = getChild(i);
			if (child instanceof TableRow) {
				((TableRow)child).resetCachedRowIndex();
			}
		}
	}
	
	/**
	 * Passes index -1 and the table's start offset to addSectionChild; createDefaultChild uses
	 * this to give a new table its single row.
	 */
	TableRow addRow(FontData font, boolean fireEvent) {
        int offset = getStartOffset();
        TableRow row = new TableRow(mDocument, this, font);
        addSectionChild(-1, offset, row, fireEvent);
        return row;
    }
	
    TableRow addRow(int index, FontData font) {
        return addRow(index, font, true);
	}
	
    TableRow addRow(int index, FontData font, boolean fireEvent) {
        int offset;
        // The offset is the end offset of the child before index. For example, index 2 uses the
        // end of child 1, and index 0 or below uses the table's own start offset. getChild counts
        // all children, not only rows.
        if (index > 0) {
            offset = ((AbstractDocumentPart)getChild(index-1)).getEndOffset();
        }
        else {
            offset = getStartOffset();
        }
        TableRow row = new TableRow(mDocument, this, font);
        addSectionChild(index, offset, row, fireEvent);
        return row;
    }

    @Override
    int joinWith(AbstractDocumentPart part, int deleteCount, boolean undoable) {
        // tables are never joined
        return 0;
    }

    @Override
    boolean canJoinWith(AbstractDocumentPart part) {
        return true;
    }

    @Override
    public ElementType getType() {
        return ElementType.TABLE;
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public UndoRedoOperation newUndoDeleteOperation(int position) {
        // TODO indent is missing!
        int cols = getColumnCount();
        return new UndoInsertTable(true, getStartOffset(), true, getElementFont(),
                                    getOuterLeft(), getSpaceBefore(), getSpaceAfter(), 0, cols,
                                    mHeader.getColumnWidths(), getProperties());
    }

    @Override
    public int getColumnCount() {
        return getHeader().getColumnCount();
    }

    HashMap<String, Object> getProperties() {
        // Returns a shallow copy, so adding or removing keys on the result does not touch the
        // table's map.
        return mProperties == null ? null : (HashMap<String, Object>)mProperties.clone();
    }

    @Override
    public int getOuterLeft() {
        // Outer left is the section's own outer left plus LEFT_OFFSET.
        return super.getOuterLeft()+getLeftOffset();
    }

    void setOuterLeft(int value, boolean undoable) {
        // Inverse of getOuterLeft. For example, with a base outer left of 500, setting 800 stores
        // LEFT_OFFSET 300, and getOuterLeft then returns 800 again.
        int leftOffset = value - super.getOuterLeft();
        setPropertyValue("LEFT_OFFSET", leftOffset, undoable);
    }

    void setOuterLeft(int value) {
		setOuterLeft(value, false);
    }

    @Override
    public int getInnerWidth() {
        // Inner width is the sum of the header column widths, computed on each call.
        return getTableWidth();
    }

    @Override
    void setInnerWidth(int value) {
        setPropertyValue("TABLE_WIDTH", value, false);
    }

    public TableHeader getHeader() {
        return mHeader;
    }

    void fireHeaderChanged() {
        // Header edits are reported through the same part-changed notification as any other change
        // to this part.
        firePartChanged();
    }

	@Override
	AbstractDocumentPart addCopyOf(int index, AbstractDocumentPart part) throws IllegalArgumentException {
		// Only rows are accepted. A fresh row with the source row's element font is inserted at
		// index; nothing else from the source row is read here.
		if (part instanceof TableRow row) {
			return addRow(index, row.getElementFont(), true);
		}
		throw new IllegalArgumentException(part.getClass().getName()+" cannot be added to "+getClass().getName());
	}

    @Override
    public BreakType getBreakBefore() {
        return BreakType.NONE;
    }

    @Override
    public BreakType getBreakAfter() {
        return BreakType.NONE;
    }

    @Override
    public boolean isBreakAfterSetFromModel() {
        return false;
    }

    @Override
    public boolean isBreakBeforeSetFromModel() {
        return false;
    }

    @Override
    public String toString() {
        // Serializes as a t tag around the children's strings. For example, two rows give "<t>"
        // followed by each row's string and then "</t>".
        StringBuffer result = new StringBuffer();
        result.append("<");
        result.append("t");
        result.append(">");
        for (int i=0; i<getChildCount(); i++) {
            result.append(getChild(i).toString());
        }
        result.append("</");
        result.append("t");
        result.append(">");
        return result.toString();
    }

    /**
     * Creates the default child element of a table, a single row.
     */
    @Override
    void createDefaultChild(FontData font) {
        addRow(font, true);
    }

    @Override
    BreakType getBreakType() {
        return BreakType.TABLE_BREAK;
    }

	/**
	 * Rows with no more than column cells are skipped. In every other row, each cell whose border
	 * lies within 100 of originalBorderPosition and whose width is positive is widened by diff,
	 * and a negative diff narrows it. The header column is then set to newWidth when updateHeader
	 * is set.
	 */
	void setColumnWidth(int column, int originalBorderPosition, int newWidth, int diff, boolean checkLeft, boolean updateHeader) {
    	int count = getRowCount();
        for (int i=0; i<count; i++) {
            TableRow row = getRow(i);
            int cellCount = row.getCellCount();
            if (column < cellCount) {
                for (int j=0; j<cellCount; j++) {
                    TableCell cell = row.getCell(j);
                    // resize the cells whose border lies near the dragged border
                	if (Math.abs(cell.getOuterRight()-originalBorderPosition) < 100 && !checkLeft || Math.abs(cell.getOuterLeft()-originalBorderPosition) < 100 && checkLeft ) {
                    	// Zero-width cells keep their width.
                    	if (cell.getOuterWidth() > 0) {
                    		cell.setOuterWidth(cell.getOuterWidth()+diff);
                    	}
                    }
                }
            }
        }
    	if (updateHeader) {
    		TableHeader header = getHeader();
    		header.setColumnWidth(column, newWidth);
    	}
    }

	/**
	 * Stops at the first row that rejects the width; a table without rows returns true.
	 */
	boolean verifyColumnWidth(int column, int value) {
        int count = getRowCount();
        for (int i=0; i<count; i++) {
        	if (!getRow(i).verifyColumnWidth(column, value)) return false;
        }
        return true;
	}

	/**
	 * Threads diff through the rows in order, so each row sees the value already reduced by the
	 * rows before it.
	 */
	int validateColumnWidthDiff(int column, int diff) {
        int count = getRowCount();
        for (int i=0; i<count; i++) {
        	diff = getRow(i).validateColumnWidthDiff(column, diff);
        }
        return diff;
	}

	/**
	 * Corrects the specified table position if the table does not fit into the parent area.
	 * @param left the table position
	 * @return the corrected table position
	 */
	public int validateTablePosition(int left) {
		AbstractDocumentPart parent = getParent();
		// The position is returned unchanged unless the parent is an AbstractDocumentSection.
		if (parent != null && parent instanceof AbstractDocumentSection ads) {
			int sectionLeft = ads.getInnerLeft();
			int sectionRight = ads.getInnerRight();
			
			int tableWidth = getHeader().getTotalWidth();

			// The right-edge clamp runs first and the left-edge clamp second, so the left edge
			// wins for a table wider than the section. For example, with the section from 1000 to
			// 9000 and width 3000, left 7000 becomes 6000, while width 10000 gives -1000, which
			// becomes 1000.
			if (left+tableWidth > sectionRight) {
				left = sectionRight-tableWidth;
			}
			if (left < sectionLeft) {
				left = sectionLeft;
			}
		}
		return left;
	}

	/**
	 * Corrects the specified column width if the table does not fit into the parent area
	 * or the next column would become narrower than allowed.
	 * @param newWidth the column width
	 * @return the corrected column width
	 */
	public int validateTableWidth(TableRow row, int column, int newWidth, int diff) {
		AbstractDocumentPart parent = getParent();
		if (parent != null && parent instanceof AbstractDocumentSection ads) {
			int cellCount = row.getCellCount();
			// For the last column, the right edge is the table's inner left plus the other cells'
			// widths plus newWidth. For example, inner left 1000 and cells 2000 and 3000 give
			// 6000, so newWidth 4000 against a section right of 9000 is cut to 3000.
			if (column == cellCount-1) {
				int sectionRight = ads.getInnerRight();
				int otherColsRight = getInnerLeft();
				for (int i=0; i<cellCount-1; i++) {
					otherColsRight += row.getCell(i).getOuterWidth();
				}
				if (otherColsRight+newWidth > sectionRight) {
					newWidth = sectionRight-otherColsRight;
				}
			}
			else {
				TableCell next = row.getCell(column+1); 
				// Only growth is limited here, and only by the next cell; a zero or negative diff
				// keeps newWidth.
				if (diff > 0) {
					int minWidth = next.getMinimumAllowedWidth();
					// For example, with the next cell at 1500, its minimum 1000 and diff 800, 700
					// < 1000, so allowedDiff is 500 and newWidth drops by 300. A next cell already
					// below its minimum cancels the growth entirely.
					if (next.getOuterWidth()-diff < minWidth) {
						int allowedDiff = next.getOuterWidth()-minWidth;
						if (allowedDiff < 0) {
							newWidth = newWidth-diff;
						}
						else {
							newWidth = newWidth-diff+allowedDiff;
						}
					}
				}
			}
		}
		return newWidth;
	}
		
    @Override
    ModelVisitorResult endVisit(ModelVisitor visitor, ModelVisitorResult currentResult) throws ModelVisitorException {
        return visitor.handleTableEnd(this, currentResult);
    }

    @Override
    ModelVisitorResult startVisit(ModelVisitor visitor) throws ModelVisitorException {
        return visitor.handleTableStart(this);
    }

    @Override
    public TableBorderStyle getBorderStyle() {
        return (TableBorderStyle)getPropertyValue("BORDER_STYLE");
    }

    void setBorderStyle(TableBorderStyle borderStyle, boolean undoable) {
        setPropertyValue("BORDER_STYLE", borderStyle, undoable);
    }

    /**
     * Space before and after are the TOP_OFFSET and BOTTOM_OFFSET properties, read through getters
     * that default to 0.
     */
    public int getSpaceBefore() {
        return getTopOffset();
    }

    void setSpaceBefore(int topOffset, boolean undoable) {
        setPropertyValue("TOP_OFFSET", topOffset, undoable);
    }

    public int getSpaceAfter() {
        return getBottomOffset();
    }

    void setSpaceAfter(int spaceAfter, boolean undoable) {
        setPropertyValue("BOTTOM_OFFSET", spaceAfter, undoable);
    }

    @Override
    public Integer getBottomOffset() {
        // The stored value is cast to Integer, so this key must only ever hold an Integer or be
        // absent.
        Integer result = (Integer)getPropertyValue("BOTTOM_OFFSET");
        return result == null ? Integer.valueOf(0) : result;
    }

    @Override
    public Integer getLeftOffset() {
        Integer result = (Integer)getPropertyValue("LEFT_OFFSET");
        return result == null ? Integer.valueOf(0) : result;
    }

    @Override
    public Object getPropertyValue(String name) {
        return mProperties.get(name);
    }

    @Override
    void setTableProperties(int from, int to, HashMap properties, HashMap propertiesSetFromModel, boolean undoable) {
        if (undoable) {
            UndoManager um = getDocument().getUndoManager();
            int startOffset = getStartOffset();
            um.addUndo(new UndoSetTableProperties(false, startOffset, startOffset+1, mProperties, properties, null, null));
        }
        for (Map.Entry<String, Object> e : (Set<Map.Entry<String, Object>>)properties.entrySet()) {
            String key = e.getKey();
            setPropertyValue(key, e.getValue(), false);
        }
    }

    /**
     * The old value is read before anything changes and may be null. For the four header and
     * footer keys, value must be a non-null Integer or Boolean because it is unboxed. The
     * dedicated setter gets the same undoable flag and adds its own undo record too, and the raw
     * value is stored in the map afterwards in every case.
     */
    public void setPropertyValue(String name, Object value, boolean undoable) {
		if (undoable) {
			Object oldValue = mProperties.get(name);
			mDocument.getUndoManager().addUndo(new UndoSetTableElementProperty(false, getStartOffset(), name, getClass(), oldValue, value));
		}
		if ("HEADER_ROWS".equals(name)) {
			setHeaderRows(((Integer)value).intValue(), undoable);
		}
		else if ("HEADER_ON_FIRST_PAGE".equals(name)) {
			setHeaderOnFirstPage(((Boolean)value).booleanValue(), undoable);
		}
		else if ("FOOTER_ROWS".equals(name)) {
			setFooterRows(((Integer)value).intValue(), undoable);
		}
		else if ("FOOTER_ON_LAST_PAGE".equals(name)) {
			setFooterOnLastPage(((Boolean)value).booleanValue(), undoable);
		}
        mProperties.put(name, value);
    }

	@Override
	public Integer getTableWidth() {
		TableHeader h = getHeader();
		int result = 0;
		for (int i=0; i<h.getColumnCount(); i++) {
			result += h.getColumnWidth(i);
		}
		return result;
	}

    @Override
    public Integer getTopOffset() {
        Integer result = (Integer)getPropertyValue("TOP_OFFSET");
        return result == null ? Integer.valueOf(0) : result;
    }

    @Override
    public boolean isPropertySetFromModel(String name) {
		return false;
	}

    /**
     * Shallow copy of the property map.
     */
    @Override
    public HashMap toHashMap() {
        return (HashMap)mProperties.clone();
    }

    @Override
    public Color getBackgroundColor() {
        return (Color)mProperties.get("BACKGROUND_COLOR");
    }

    void setBackgroundColor(Color color, boolean undoable) {
        // The old value is read before the put so the undo record holds the replaced value. The
        // setters below for column colors, paragraph style, bind, widows, orphans, minimum space,
        // role and id follow this same read, put and record order without going through
        // setPropertyValue.
        Color oldColor = (Color)mProperties.get("BACKGROUND_COLOR");
        mProperties.put("BACKGROUND_COLOR", color);
        if (undoable) {
            mDocument.getUndoManager().addUndo(new UndoSetTableElementProperty(false, getStartOffset(), "BACKGROUND_COLOR", getClass(), oldColor, color));
        }
    }

    @Override
    public Color[] getColumnColors() {
        return (Color[])mProperties.get("COLUMN_COLORS");
    }

    void setColumnColors(Color[] colors, boolean undoable) {
        Color[] previous = getColumnColors();
        mProperties.put("COLUMN_COLORS", colors);
        if (undoable) {
            mDocument.getUndoManager().addUndo(new UndoSetTableElementProperty(false, getStartOffset(), "COLUMN_COLORS", getClass(), previous, colors));
        }
    }

    @Override
    public ParagraphStyle[] getColumnParagraphStyles() {
        return (ParagraphStyle[])mProperties.get("COLUMN_PARAGRAPH_STYLES");
    }

    void setColumnParagraphStyles(ParagraphStyle[] styles, boolean undoable) {
        ParagraphStyle[] previous = getColumnParagraphStyles();
        mProperties.put("COLUMN_PARAGRAPH_STYLES", styles);
        if (undoable) {
            mDocument.getUndoManager().addUndo(new UndoSetTableElementProperty(false, getStartOffset(), "COLUMN_PARAGRAPH_STYLES", getClass(), previous, styles));
        }
    }

	/**
	 * Row count, row lookup and row index all go through mRows, so they count rows only and ignore
	 * other children.
	 */
	public int getRowCount() {
		return mRows.getChildCount();
	}

    public TableRow getRow(int index) {
		return mRows.getChild(index);
	}

	public int getRowIndex(TableRow tableRow) {
		return mRows.getChildIndex(tableRow);
	}

	public int getHeaderRowCount() {
		// Counts only the unbroken run of leading rows that are both in the header and header
		// definitions. For example, flags definition, definition, plain, definition give 2, and a
		// header copy that is not a definition also ends the run.
		int headerRowCount = 0;
		int count = getRowCount();
		for (int i=0; i<count; i++) {
			TableRow row = getRow(i);
			if (row.isInHeader() && row.isHeaderFooterDefinition()) {
				headerRowCount++;
			}
			else {
				break;
			}
		}
		return headerRowCount;
	}

	/**
	 * Sets the number of rows that belong to the table header and that are displayed on every page.
	 * @param headerRowCount
	 */
	public void setHeaderRows(int headerRowCount, boolean undoable) {
		// Returns without recording undo when the count is unchanged; the undo record stores the
		// count from before any row is touched.
		if (headerRowCount == getHeaderRowCount()) return;
		if (undoable) {
			mDocument.getUndoManager().addUndo(new UndoSetTableElementProperty(false, getStartOffset(), "HEADER_ROWS", getClass(), Integer.valueOf(getHeaderRowCount()), Integer.valueOf(headerRowCount)));
		}
		int count = getRowCount();
		TableHeaderInstance tableHeaderInstance = null;
		for (int i=0; i<count; i++) {
			TableRow row = getRow(i);
			// Leading rows become header definitions and join one header instance, created at the
			// first such row's start offset. addRowWithoutReparent keeps them as children of this
			// table.
			if (i < headerRowCount) {
				if (tableHeaderInstance == null) {
					tableHeaderInstance = new TableHeaderInstance((AbstractDocumentSection)getParent(), this, row.getStartOffset());
				}
				row.setInHeader(true);
				row.setHeaderFooterDefinition(true);
				tableHeaderInstance.addRowWithoutReparent(i, row);
			}
			else {
				// Former definitions beyond the new count are only unflagged. In-header rows that
				// are not definitions are removed, and count and i are stepped back so the row
				// that shifts into slot i is still examined.
				if (row.isInHeader()) {
					if (row.isHeaderFooterDefinition()) {
						row.setInHeader(false);
						row.setHeaderFooterDefinition(false);
					}
					else {
						removeChild(row);
						count--;
						i--;
					}
				}
			}
		}
		// Existing header instances are dropped; the new instance, if any, is kept for page 0.
		mHeaderInstances.clear();
		if (tableHeaderInstance != null) mHeaderInstances.put(0, tableHeaderInstance);
	}

	@Override
	public Boolean getHeaderOnFirstPage() {
		int count = getRowCount();
		for (int i=0; i<count; i++) {
			TableRow row = getRow(i);
			if (row.isInHeader()) {
				Boolean result = row.getOnFirstLastPage();
				if (result != null) return result;
			}
		}
		return Boolean.FALSE;
	}

	public void setHeaderOnFirstPage(boolean value, boolean undoable) {
		// Records undo even when the value is unchanged, and applies the value to every in-header
		// row, definitions and copies alike.
		if (undoable) {
			mDocument.getUndoManager().addUndo(new UndoSetTableElementProperty(false, getStartOffset(), "HEADER_ON_FIRST_PAGE", getClass(), getHeaderOnFirstPage(), value));
		}
		for (int i=0; i<getRowCount(); i++) {
			TableRow row = getRow(i);
			if (row.isInHeader()) {
				row.setOnFirstLastPage(value);
			}
		}
	}

	@Override
	public Boolean getFooterOnLastPage() {
		int count = getRowCount();
		for (int i=0; i<count; i++) {
			TableRow row = getRow(i);
			if (row.isInFooter()) {
				Boolean result = row.getOnFirstLastPage();
				if (result != null) return result;
			}
		}
		return Boolean.FALSE;
	}

	public void setFooterOnLastPage(boolean value, boolean undoable) {
		// Mirrors setHeaderOnFirstPage for footer rows, again without an early return for an
		// unchanged value.
		if (undoable) {
			mDocument.getUndoManager().addUndo(new UndoSetTableElementProperty(false, getStartOffset(), "FOOTER_ON_LAST_PAGE", getClass(), getFooterOnLastPage(), value));
		}
		int count = getRowCount();
		for (int i=0; i<count; i++) {
			TableRow row = getRow(i);
			if (row.isInFooter()) {
				row.setOnFirstLastPage(value);
			}
		}
	}

	@Override
	public Integer getHeaderRows() {
		return getHeaderRowCount();
	}

	/**
	 * Uses the per-column style when the array covers the cell's column. For example, a two-entry
	 * array and column 3 fall back to the table's paragraph style, while a null array entry is
	 * returned as null.
	 */
	public ParagraphStyle getStyle(TableCell cell) {
		ParagraphStyle[] styles = getColumnParagraphStyles();
		if (styles != null) {
			int column = cell.getColumn();
			if (styles.length > column) {
				return styles[column];
			}
		}
		return getParagraphStyle();
	}

	@Override
	public ParagraphStyle getParagraphStyle() {
        return (ParagraphStyle)mProperties.get("PARAGRAPH_STYLE");
	}

    void setParagraphStyle(ParagraphStyle style, boolean undoable) {
        ParagraphStyle previous = getParagraphStyle();
        mProperties.put("PARAGRAPH_STYLE", style);
        if (undoable) {
            mDocument.getUndoManager().addUndo(new UndoSetTableElementProperty(false, getStartOffset(), "PARAGRAPH_STYLE", getClass(), previous, style));
        }
    }

	@Override
	boolean hasVisibleContent() {
		// a table is always treated as having visible content
		return true;
	}

	@Override
	public Boolean getBindWithNext() {
		Boolean result = (Boolean)getPropertyValue("BIND_WITH_NEXT");
		return result == null ? Boolean.FALSE : result;
	}

	public void setBindWithNext(Boolean bindWithNext, boolean undoable) {
		Boolean previous = getBindWithNext();
        mProperties.put("BIND_WITH_NEXT", bindWithNext);
        if (undoable) {
            mDocument.getUndoManager().addUndo(new UndoSetTableElementProperty(false, getStartOffset(), "BIND_WITH_NEXT", getClass(), previous, bindWithNext));
        }
	}

	@Override
	public Boolean getBindLines() {
        Boolean result = (Boolean)getPropertyValue("BIND_LINES");
        return result == null ? Boolean.FALSE : result;
	}

	public void setBindLines(Boolean value, boolean undoable) {
		Boolean previous = getBindLines();
        mProperties.put("BIND_LINES", value);
        if (undoable) {
            mDocument.getUndoManager().addUndo(new UndoSetTableElementProperty(false, getStartOffset(), "BIND_LINES", getClass(), previous, value));
        }
	}

	@Override
	public Integer getWidows() {
		Integer result = (Integer)getPropertyValue("WIDOWS");
		return result == null ? Integer.valueOf(0) : result;
	}

	public void setWidows(Integer value, boolean undoable) {
		Integer previous = getWidows();
        mProperties.put("WIDOWS", value);
        if (undoable) {
            mDocument.getUndoManager().addUndo(new UndoSetTableElementProperty(false, getStartOffset(), "WIDOWS", getClass(), previous, value));
        }
	}

	@Override
	public Integer getOrphans() {
		Integer result = (Integer)getPropertyValue("ORPHANS");
		return result == null ? Integer.valueOf(0) : result;
	}

	public void setOrphans(Integer value, boolean undoable) {
		Integer previous = getOrphans();
        mProperties.put("ORPHANS", value);
        if (undoable) {
            mDocument.getUndoManager().addUndo(new UndoSetTableElementProperty(false, getStartOffset(), "ORPHANS", getClass(), previous, value));
        }
	}

	@Override
	public Boolean getBindWithPrevious() {
		Boolean result = (Boolean)getPropertyValue("BIND_WITH_PREVIOUS");
		return result == null ? Boolean.FALSE : result;
	}

	@Override
	public Integer getPrevWidows() {
		return null;
	}

	/**
	 * Setting TRUE also marks the parent section as having bind-with-previous content; setting
	 * FALSE leaves that parent flag as it is.
	 */
	public void setBindWithPrevious(Boolean bindWithPrevious, boolean undoable) {
		Boolean previous = getBindWithPrevious();
        mProperties.put("BIND_WITH_PREVIOUS", bindWithPrevious);
        if (undoable) {
            mDocument.getUndoManager().addUndo(new UndoSetTableElementProperty(false, getStartOffset(), "BIND_WITH_PREVIOUS", getClass(), previous, bindWithPrevious));
        }
        if (Boolean.TRUE.equals(bindWithPrevious)) {
        	((AbstractDocumentSection)getParent()).setHasBindWithPrevious(true);
        }
	}

	/**
	 * The previous value is read raw through getVAlignValue, so the undo record gets what was
	 * stored, possibly null, rather than getVAlign's TOP default.
	 */
	public void setVAlign(VerticalAlignment value, boolean undoable) {
		VerticalAlignment previous = getVAlignValue();
        mProperties.put("VERTICAL_ALIGNMENT", value);
        if (undoable) {
			mDocument.getUndoManager().addUndo(new UndoSetTableElementProperty(false, getStartOffset(), "VERTICAL_ALIGNMENT", getClass(), previous, value));
        }
	}

	@Override
	public VerticalAlignment getVAlign() {
        VerticalAlignment result = (VerticalAlignment)getPropertyValue("VERTICAL_ALIGNMENT");
        return result == null ? VerticalAlignment.TOP : result;
	}

	@Override
	int joinWithNextSibling(AbstractDocumentPart part, int deleteCount, boolean deep, boolean undoable) {
		return super.joinWithNextSibling(part, deleteCount, false, undoable);
	}

	VerticalAlignment getVAlignValue() {
        return (VerticalAlignment)getPropertyValue("VERTICAL_ALIGNMENT");
	}

	interface ForEachCell {
		public void op(TableCell cell);
	}

	/**
	 * Visits rows in order, and each row passes every cell to the callback.
	 */
	void forEachCell(ForEachCell r) {
		for (int i=0; i<getRowCount(); i++) {
			getRow(i).forEachCell(r);
		}
	}


	/**
	 * Appends the row each time it is called if it is in the footer, with no duplicate check. The
	 * list then drives getFooterRowsCount and moveFooterRows.
	 */
	public void checkFooterRow(TableRow row) {
    	if (row.isInFooter()) {
    		mFooterRows.add(row);
		}
	}

	public int getFooterRowsCount() {
		return mFooterRows.size();
	}

	public TableRow getFooterRow(int index) {
		return mFooterRows.get(index);
	}

	/**
	 * Scans backwards over the trailing children. Non-row children are passed over, footer rows
	 * are counted as already in place, and the scan stops at a non-footer row or once every footer
	 * row is counted.
	 */
	void moveFooterRows() {
		int footerRowCount = getFooterRowsCount();
    	if (footerRowCount == 0) return;
    	int moveToIndex = getChildCount();
    	int inOrderCount = 0;
    	// count the footer rows already placed at the end of the table
    	for (int i=getChildCount()-1; i>=0; i--) {
    		Element child = getChild(i);
    		if (child instanceof TableRow && (!((TableRow)child).isInFooter() || ++inOrderCount == footerRowCount)) {
    			break;
    		}
    		moveToIndex = i;
    	}
    	// Moves the first out-of-place entries of mFooterRows to the end. The -1 allows for the
    	// removal having shifted the target left. For example, f0, r1, r2, f1 counts f1 in place,
    	// and moving f0 yields r1, r2, f0, f1. Trailing non-row children stay after the moved
    	// rows.
    	for (int i=0; i<footerRowCount-inOrderCount; i++) {
    		TableRow row = mFooterRows.get(i);
    		removeChild(row);
    		addChild(moveToIndex-1, row);
    	}
	}

	public void setFooterRows(int footerRows, boolean undoable) {
		// The unchanged check compares against mFooterRows, which is cleared and rebuilt below.
		if (footerRows == getFooterRowsCount()) return;
		if (undoable) {
			mDocument.getUndoManager().addUndo(new UndoSetTableElementProperty(false, getStartOffset(), "FOOTER_ROWS", getClass(), Integer.valueOf(getFooterRowsCount()), Integer.valueOf(footerRows)));
		}
		TableFooterInstance tableFooterInstance = null;
		int count = getRowCount();
		mFooterRows.clear();
		// Walks backwards so removing a row never shifts rows still to be visited. For example,
		// with 6 rows and 2 footer rows, rows 5 and 4 are flagged and put at the front of the list
		// and the instance, which leaves both in table order. The instance is created at the last
		// row's start offset.
		for (int i=count-1; i>=0; i--) {
			TableRow row = getRow(i);
			if (i >= count-footerRows) {
				if (tableFooterInstance == null) {
					tableFooterInstance = new TableFooterInstance((AbstractDocumentSection)getParent(), this, row.getStartOffset());
				}
				row.setInFooter(true);
				row.setHeaderFooterDefinition(true);
	    		mFooterRows.add(0, row);
				tableFooterInstance.addRowWithoutReparent(0, row);
			}
			else {
				// Former footer definitions are unflagged, and in-footer rows that are not
				// definitions are removed.
				if (row.isInFooter()) {
					if (row.isHeaderFooterDefinition()) {
						row.setInFooter(false);
						row.setHeaderFooterDefinition(false);
					}
					else {
						removeChild(row);
					}
				}
			}
		}
		// Existing footer instances are dropped; the new instance, if any, is kept for page 0.
		mFooterInstances.clear();
		if (tableFooterInstance != null) mFooterInstances.put(0, tableFooterInstance);
	}

	/**
	 * Appends the row to the raw child list and registers it with mRows at index, bypassing
	 * addChild, so its cached-index resets do not run.
	 */
	void addRowWithoutReparent(int index, TableRow row) {
		getChildren().add(row);
		mRows.childAdded(index, row);
	}

	@Override
	public Integer getFooterRows() {
		return getFooterRowsCount();
	}

	@Override
	boolean isTableModificationAllowed(int position) {
        // Blocks changes when the table start lies in an edit-protected section or any model range
        // is found there; position is not used.
        if (getDocument().isInsideProtectedSection(getStartOffset(), Document.ProtectionCheckType.edit)) return false;
        ModelRange model = getDocument().getModelAt(getStartOffset());
        if (model != null) return false;
        return true;
	}

	@Override
    public Integer getMinimumSpace() {
		return (Integer)mProperties.get("MINIMUM_SPACE");
	}

	public void setMinimumSpace(Integer minimumSpace, boolean undoable) {
		Integer previous = getMinimumSpace();
        mProperties.put("MINIMUM_SPACE", minimumSpace);
        if (undoable) {
            mDocument.getUndoManager().addUndo(new UndoSetTableElementProperty(false, getStartOffset(), "MINIMUM_SPACE", getClass(), previous, minimumSpace));
        }
	}

	@Override
	public ElementRoleType getRole() {
		return (ElementRoleType)mProperties.get("ROLE");
	}

	public void setRole(ElementRoleType role, boolean undoable) {
		ElementRoleType previous = getRole();
        mProperties.put("ROLE", role);
        if (undoable) {
            mDocument.getUndoManager().addUndo(new UndoSetTableElementProperty(false, getStartOffset(), "ROLE", getClass(), previous, role));
        }
	}

	public String getHeaderLines() {
		return mHeaderLines;
	}

	public void setHeaderLines(String headerLines) {
		this.mHeaderLines = headerLines;
	}

	public String getFooterLines() {
		return mFooterLines;
	}

	public void setFooterLines(String footerLines) {
		this.mFooterLines = footerLines;
	}

	@Override
	AbstractTableHeaderFooterInstance insertTableHeaderInstance(int position) throws DocumentOperationException {
		// Returns null unless header lines exist. Otherwise the new instance shares mHeader, gets
		// new TableStyles for this table and a copy of the current properties, and takes the
		// source lines last. The instance is not stored in mHeaderInstances here.
		AbstractTableHeaderFooterInstance result = null;
		if (mHeaderLines != null && mHeaderLines.length() > 0) {
			result = new TableHeaderInstance((AbstractDocumentSection)getParent(), this, position);
			result.setTableStyles(new TableStyles(this));
			result.mHeader = mHeader;
			result.mProperties.putAll(mProperties);
            result.setSourceLines(mHeaderLines);
		}
        return result;
	}
	
	@Override
	AbstractTableHeaderFooterInstance insertTableFooterInstance(int position) throws DocumentOperationException {
		// Same construction as insertTableHeaderInstance, driven by mFooterLines and producing a
		// footer instance.
		AbstractTableHeaderFooterInstance result = null;
		if (mFooterLines != null && mFooterLines.length() > 0) {
			result = new TableFooterInstance((AbstractDocumentSection)getParent(), this, position);
			result.setTableStyles(new TableStyles(this));
			result.mHeader = mHeader;
			result.mProperties.putAll(mProperties);
			result.setSourceLines(mFooterLines);
		}
        return result;
	}

	@Override
	public String getId() {
		return (String)mProperties.get("ID");
	}
	
	public void setId(String id, boolean undoable){
		String previous = getId();
		mProperties.put("ID", id);
		if (undoable) {
			mDocument.getUndoManager().addUndo(new UndoSetTableElementProperty(false, getStartOffset(), "ID", getClass(), previous, id));
		}
		
	}

	/**
	 * The header flag selects the map, and an existing entry for the same page number is replaced.
	 */
	public void setHeaderFooterInstace(int pageNumber, AbstractTableHeaderFooterInstance instance, boolean header) {
		if (header) {
			mHeaderInstances.put(pageNumber, instance);
		}
		else {
			mFooterInstances.put(pageNumber, instance);
		}
	}
	
	public AbstractTableHeaderFooterInstance getHeaderFooterInstance(int pageNumber, boolean header) {
		if (header){ 
			return mHeaderInstances.get(pageNumber);
		}
		else {
			return mFooterInstances.get(pageNumber);
		}
	}
	
	public AbstractTableHeaderFooterInstance getFirstHeaderFooterInstance(boolean header) {
		// The maps are HashMaps, whose iteration order is unspecified, so first means whatever the
		// iterator yields first, not necessarily the lowest page. It is null when the map is
		// empty.
		Iterator iterator = header ? mHeaderInstances.values().iterator() : mFooterInstances.values().iterator();
		if (iterator.hasNext()) return (AbstractTableHeaderFooterInstance)iterator.next();
		return null;
	}

	public TableStyles getTableStyles() {
		return mTableStyles;
	}

	public void setTableStyles(TableStyles tableStyles) {
		this.mTableStyles = tableStyles;
	}
	
	@Override
	public int getInnerColumnWidth(int index) {
		// Column widths come from the parent section, which must be an AbstractDocumentSection or
		// the cast fails.
		return ((AbstractDocumentSection)getParent()).getInnerColumnWidth(index);
	}
}
