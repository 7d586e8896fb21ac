package de.dorrevia.mtext.editor.model;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.ImageData;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.DocumentNameUriUtil;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Document extends AbstractDocumentElement implements Element, IParagraphStyleProvider, BitmapImageData.InlineBarcodeResolver {
	/**
	 * Ten times the integer twips of one millimetre, so any rounding in that conversion is
	 * multiplied by ten; a conversion result of 57 would give 570.
	 */
	private static final int ONE_CM = 10 * Constants.mmToTwipsI(1.0);
	private final FontData mDefaultFont;
	private FolderName mBase;
	private BitmapImageResolverProviderImpl mBitmapImageResolverProvider;
	private final Set<DocumentName> mUsedEmbeddedImages = new HashSet<>();
	// true if all images that are not yet embedded should be embedded into the model.
	private boolean mNeedEmbedImages;

	/**
	 * Records bitmap images that are embedded, or are to be embedded, in mUsedEmbeddedImages only
	 * while a bitmap resolver is set. Images not yet embedded are copied in when mNeedEmbedImages
	 * is true.
	 */
	private void setupImageData(AbstractDocumentPart imageDataParent, ImageData imageData) {
		if(imageData instanceof BitmapImageData) {
			((BitmapImageData)imageData).setResolverProvider(getBitmapImageResolverProvider());
			if(mBitmapResolver != null) {
				DocumentName imageName = DocumentNameUriUtil.fromUri(((BitmapImageData)imageData).getImageUri());
				if(imageName != null && (imageName.getFolderName().isEmbeddedFolder() || mNeedEmbedImages)) {
					mUsedEmbeddedImages.add(imageName);
					// automatically embed any image data that is not yet embedded
					if(mNeedEmbedImages && !imageName.getFolderName().isEmbeddedFolder()) {
						try {
							addToEmbeddedObjects(imageName.getFullName(), "", ((BitmapImageData)imageData).getImageData());
						} catch(IOException e) {
							Debug.message(e.toString(), 2);
							// The name is added before embedding, so a failed copy must take it
							// out again; the set then lists only images that are really embedded.
							mUsedEmbeddedImages.remove(imageName);
						}
					}
				}
			}
		} else if(imageData instanceof BarcodeImageData) {
			((BarcodeImageData)imageData).setResolver(getBarcodeResolver());
		} else if(imageData instanceof VectorImageData) {
			VectorImageData vectorData = (VectorImageData) imageData;
			vectorData.updateUsedVariablesParent(imageDataParent);
		}
	}

	/**
	 * Only sizes images without an explicit size. Width is clamped first, keeping the aspect
	 * ratio, then height. The height limit is page height minus header height, reduced by a
	 * further ONE_CM only when clamping. For example, a 18000x6000 image in 9000 of inner width
	 * becomes 9000x3000. If the image already fits, no size is set.
	 */
	private void adjustImageSize(int position, ImageData imageData, ImagePropertyMap properties) {
		if(properties.getSize() == null) {
			DocumentSection section = getSectionAtPosition(position);
			Integer headerHeight = section.getHeaderHeight();
			int pageHeight = section.getPageHeight();
			double availableWidth = section.getInnerWidth();
			double availableHeight = pageHeight - headerHeight.intValue();
			// Das Bild soll in Punkten so gross wie sein Inhalt sein, daher bei Bitmaps width bzw.
			// height
			double imageWidth = imageData.getWidth();
			double imageHeight = imageData.getHeight();
			boolean adjustSize = false;
			if(imageWidth > availableWidth) {
				double ratio = imageWidth / imageHeight;
				imageHeight = availableWidth / ratio;
				imageWidth = availableWidth;
				adjustSize = true;
			}
			if(imageHeight > availableHeight) {
				availableHeight -= ONE_CM;
				double ratio = imageWidth / imageHeight;
				imageWidth = availableHeight * ratio;
				imageHeight = availableHeight;
				adjustSize = true;
			}
			if(adjustSize) {
				Point p = new Point(imageWidth, imageHeight);
				properties.setSize(p);
			}
		}
	}

	/**
	 * Transient, so Java serialization does not write it and it is null in a deserialized
	 * document, which turns off embedded image tracking in setupImageData.
	 */
	private transient BitmapImageResolver mBitmapResolver;

	/**
	 * Copies the document's base folder and resolver when constructed. Later changes to the
	 * document's fields are not seen here; only setBitmapResolver changes the resolver.
	 */
	private static final class BitmapImageResolverProviderImpl implements BitmapImageResolverProvider {
		private final FolderName mBase;
		private BitmapImageResolver mResolver;

		public BitmapImageResolverProviderImpl(Document document) {
			mBase = document.mBase;
			mResolver = document.mBitmapResolver;
		}

		@Override
		public FolderName getBase() {
			return mBase;
		}

		@Override
		public BitmapImageResolver getBitmapResolver() {
			return mResolver;
		}

		public void setBitmapResolver(BitmapImageResolver resolver) {
			mResolver = resolver;
		}
	}

	/**
	 * Created lazily once, so the base and resolver are taken from the document at the first call.
	 */
	public BitmapImageResolverProvider getBitmapImageResolverProvider() {
		if(mBitmapImageResolverProvider == null) {
			mBitmapImageResolverProvider = new BitmapImageResolverProviderImpl(this);
		}
		return mBitmapImageResolverProvider;
	}

	/**
	 * Scans forward to the first element that has a font. A position at or past the end gives the
	 * default line spacing.
	 */
	private int getLineHeightAt(int position) {
		int size = getLength();
		for(; position < size; position++) {
			Element e = getElementAt(position);
			if(e != null && e.getFont() != null) {
				return e.getFont().getLineSpacing();
			}
		}
		return Constants.DEFAULT_LINE_SPACING_TWIPS;
	}

	public int insertLineBreak(int position, FontData font, boolean undoable) {
		return insertChar(position, '\r', font, undoable);
	}

	public int insertPageBreak(int position, boolean undoable, BreakType pageBreakType) {
		return insertPageBreak(position, undoable, false, pageBreakType);
	}

	/**
	 * Returns the number of inserted elements: 0 when no part exists at the position, otherwise 1.
	 */
	public int insertPageBreak(int position, boolean undoable, boolean fromModel, BreakType pageBreakType) {
		writeLock();
		try {
			AbstractDocumentPart part = getPartAtPosition(position);
			if(part == null) {
				return 0;
			}
			modified();
			if(undoable) {
				getUndoManager().addUndo(new UndoInsertBreak(false, position, pageBreakType, false, null, 1));
			}
			part.insertPageBreak(position, fromModel, pageBreakType);
			textModified(undoable);
			return 1;
		} finally {
			writeUnlock();
		}
	}

	/**
	 * On an empty document only position 0 creates a section; other positions return null. A
	 * position at or past the end appends a new section.
	 */
	public DocumentSection insertDocumentSection(int position, boolean undoable) {
		writeLock();
		DocumentSection result = null;
		UndoManager um = null;
		if(undoable) {
			um = getUndoManager();
			um.beginUpdate();
		}
		boolean initialSection = false;
		try {
			// First section or first document position?
			if(getChildCount() == 0) {
				initialSection = true;
				if(position == 0) {
					if(um != null) {
						um.addUndo(new UndoInsertBreak(false, position, BreakType.SECTION_BREAK, false, null, 1));
					}
					result = new DocumentSection(this, null, mDefaultFont);
					addSection(0, result);
				}
			} else {
				AbstractDocumentPart part = getPartAtPosition(position);
				if(part != null) {
					modified();
					result = part.insertDocumentSection(position, undoable);
				} else if(position >= getLength()) {
					if(um != null) {
						um.addUndo(new UndoInsertBreak(false, position, BreakType.SECTION_BREAK, false, null, 1));
					}
					result = new DocumentSection(this, null, mDefaultFont);
					addSection(getChildCount(), result);
				}
			}
		} finally {
			// The lock is released before the undo group is closed. The cached length is reset
			// because adding a section changes it.
			writeUnlock();
			if(um != null) {
				um.endUpdate();
			}
			resetCachedLength();
		}
		// Fired outside the lock. It is skipped for the first section of an empty document.
		if(result != null && !initialSection) {
			result.firePartChanged();
		}
		return result;
	}

	public DocumentSection insertTextFrame(int position, FontData font, PropertyValues properties, boolean undoable) {
		writeLock();
		try {
			DocumentSection currentSection = getSectionAtPosition(position);
			AbstractDocumentPart currentPart = getPartAtPosition(position);
			// Walks up to the ancestor that is a direct child of the section; the frame goes right
			// after it, or at the end of the section when there is none.
			while(currentPart != null && currentPart.getParent() != currentSection) {
				currentPart = currentPart.getParent();
			}
			int insertAt = currentPart == null ? currentSection.getChildCount() : currentSection.getChildIndex(currentPart) + 1;
			DocumentSection section = new DocumentSection(getDocument(), currentSection, font);
			currentSection.addSection(insertAt, section);
			section.setProperties(properties, false);
			if(undoable) {
				getUndoManager()
						.addUndo(new UndoInsertInnerSection(false, position, currentSection, insertAt - 1, font, properties));
			}
			return section;
		} finally {
			writeUnlock();
		}
	}

	/**
	 * Returns only the number of elements inserted before the table, which comes from splitting a
	 * paragraph. Space before and after are zero.
	 */
	public int insertTable(int position, FontData font, int leftInset, int rows, int cols, int[] colWidths, boolean undoable) throws DocumentOperationException {
		AbstractDocumentPart.InsertTableResult insertResult = insertTableEx(position, true, font, leftInset, 0, 0, rows, cols, colWidths, undoable, false);
		return insertResult == null ? 0 : insertResult.getElementsInsertedBefore();
	}

	public AbstractDocumentPart.InsertTableResult insertTableEx(int position, boolean splitAtParagraphEnd, FontData font, int leftInset, int spaceBefore, int spaceAfter, int rows, int cols, int[] colWidths, boolean undoable, boolean isInModel) throws DocumentOperationException {
		writeLock();
		try {
			beginUpdate();
			AbstractDocumentPart part = getPartAtPosition(position);
			if(part != null) {
				modified();
				AbstractDocumentPart.InsertTableResult insertResult = part.insertTable(position, font, false, splitAtParagraphEnd, isInModel);
				Table table = insertResult.getTable();
				TableCellBorders borders = TableBorderStyle.SIMPLE_BORDERS;
				TableHeader header = table.getHeader();
				AbstractDocumentSection section = null;
				AbstractDocumentPart p = part;
				table.setOuterLeft(leftInset);
				table.setSpaceBefore(spaceBefore, false);
				table.setSpaceAfter(spaceAfter, false);
				// Default column width is given by
				// (inner width - left inset - default char width) / number of columns
				while(p != null) {
					if(p instanceof AbstractDocumentSection) {
						section = (AbstractDocumentSection) p;
						break;
					}
					p = p.getParent();
				}
				int width =
						section != null && cols > 0 ? (section.getInnerWidth() - leftInset - Constants.DEFAULT_CHAR_WIDTH_TWIPS) / cols :
								header.getDefaultColumnWidth();
				for(int c = 0; c < cols; c++) {
					TableColumn col = header.addColumn();
					// A colWidths array shorter than cols leaves the remaining columns at the
					// computed width. Explicit widths are flagged whenever an array is given, even
					// a partial one.
					if(colWidths != null && colWidths.length > c) {
						col.setWidth(colWidths[c]);
					} else {
						col.setWidth(width);
					}
				}
				header.setExplicitColumnWidths(colWidths != null);
				for(int r = 0; r < rows; r++) {
					TableRow row = table.addRow(font, false);
					for(int c = 0; c < cols; c++) {
						TableCell cell = row.addCell(borders, font, false);
						cell.addParagraph(0, font, false);
					}
				}
				// Counts the elements split off before the table as well as the table, because
				// both are reported as inserted.
				int len = table.getLength() + insertResult.getElementsInsertedBefore();
				// Uses the table's start offset rather than position, since the split may have
				// moved the table.
				if(undoable) {
					UndoManager um = getUndoManager();
					um.addUndo(new UndoInsertTable(false, table.getStartOffset(),
							splitAtParagraphEnd, font, leftInset, spaceBefore, spaceAfter, rows, cols, colWidths, null));
				}
				fireElementsInserted(part, position, len);
				firePartChanged(part);
				textModified(undoable);
				return insertResult;
			}
		} finally {
			endUpdate();
			writeUnlock();
		}
		// Reached only when no part exists at the position; the finally block has already ended
		// the update and released the lock.
		throw new DocumentOperationException(null, "Table insertion not possible at position " + position);
	}

	/**
	 * Sets inner cell borders in all selected table cells (between <code>from</code> and
	 * <code>to</code>).
	 *
	 * @param borders  border effect parts to apply
	 */
	public void setCellBorders(int from, int to, TableCellBorders borders, boolean undoable) {
		writeLock();
		try {
			int size = getChildCount();
			modified();
			for(int i = 0; i < size; i++) {
				AbstractDocumentSection section = getSection(i);
				int start = section.getStartOffset();
				int end = section.getEndOffset();
				if(AbstractDocumentPart.testIntervalIntersection(from, to, start, end)) {
					section.setCellBorders(from, to, borders, undoable);
				}
			}
		} finally {
			writeUnlock();
		}
	}

	/**
	 * Liefert die Zellenraender in der Tabelle an der angegebenen Position (die in einer Tabelle
	 * liegen muss).
	 *
	 * @return TableCellBorders or <code>null</code> if position is not in a table cell.
	 */
	public TableCellBorders getCellBorders(int position) {
		readLock();
		try {
			int size = getChildCount();
			for(int i = 0; i < size; i++) {
				AbstractDocumentSection section = getSection(i);
				// Uses a half-open range: the section end offset belongs to the next section.
				if(section.getStartOffset() <= position && section.getEndOffset() > position) {
					return section.getCellBorders(position);
				}
			}
			return null;
		} finally {
			readUnlock();
		}
	}

	/**
	 * Determines if the given position is within a table.
	 *
	 * @return true = position is within a table, false otherwise.
	 */
	public boolean isPositionInTable(int position) {
		readLock();
		try {
			AbstractDocumentPart part = getPartAtPosition(position);
			while(part != null) {
				if(part instanceof TableCell)
					return true;
				else if(part instanceof TableRow)
					return true;
				else if(part instanceof Table)
					return true;
				part = part.getParent();
			}
			return false;
		} finally {
			readUnlock();
		}
	}

	public enum InnerSectionType {
		None, Table, TextFrame
	}

	/**
	 * Determines if the given position is within a table or text frame or neither of them.
	 *
	 * @return the kind of inner section, where the position lies
	 */
	public InnerSectionType isInInnerSection(int position) {
		readLock();
		try {
			AbstractDocumentPart part = getPartAtPosition(position);
			// The innermost match wins, so a table inside a text frame reports Table.
			while(part != null) {
				if(part instanceof TableCell)
					return InnerSectionType.Table;
				else if(part instanceof TableRow)
					return InnerSectionType.Table;
				else if(part instanceof Table)
					return InnerSectionType.Table;
				else if(part instanceof DocumentSection && ((DocumentSection) part).isTextFrame()) {
					return InnerSectionType.TextFrame;
				}
				part = part.getParent();
			}
			return InnerSectionType.None;
		} finally {
			readUnlock();
		}
	}

	public Table getTableAtPosition(int position) {
		return this.getTablePartAtPosition(position, Table.class, null);
	}

	public TableRow getTableRowAtPosition(int position) {
		return this.getTablePartAtPosition(position, TableRow.class, null);
	}

	public TableCell getTableCellAtPosition(int position) {
		return this.getTablePartAtPosition(position, TableCell.class, null);
	}

	public TableRow nearestTableRowAtPosition(int position) {
		return this.getTablePartAtPosition(position, TableRow.class, Table.class);
	}

	public TableCell nearestTableCellAtPosition(int position) {
		return this.getTablePartAtPosition(position, TableCell.class, TableRow.class);
	}

	/**
	 * Climbs from the part at the position towards the root and returns the first part of
	 * partClass. When a part's parent is of parentClass, it steps to the part's next sibling
	 * instead of going up, so a position between cells or rows resolves to the following cell or
	 * row. Returns null if no match is found or partClass is null.
	 */
	@SuppressWarnings("unchecked")
	private <T> T getTablePartAtPosition(int documentPosition, Class<T> partClass, Class<?> parentClass) {
		readLock();
		try {
			AbstractDocumentPart part = getPartAtPosition(documentPosition);
			while(part != null && partClass != null) {
				if(partClass.isAssignableFrom(part.getClass())) {
					return (T) part;
				}
				AbstractDocumentPart parent = part.getParent();
				if(parentClass != null && parent != null && parentClass.isAssignableFrom(parent.getClass())) {
					AbstractDocumentElement next = part.getNext();
					if(next == null || next instanceof AbstractDocumentPart) {
						part = (AbstractDocumentPart) next;
					}
				} else {
					part = parent;
				}
			}
			return null;
		} finally {
			readUnlock();
		}
	}

	/**
	 * Section start offsets are added up from the lengths, starting at zero.
	 */
	public List getTableCells(int from, int to) {
		List result = new ArrayList();
		readLock();
		try {
			int size = getChildCount();
			int start = 0;
			for(int i = 0; i < size; i++) {
				AbstractDocumentSection section = getSection(i);
				int length = section.getLength();
				int end = start + length;
				if(AbstractDocumentPart.testIntervalIntersection(from, to, start, end)) {
					section.getTableCells(from, to, result);
				}
				start = end;
			}
			return result;
		} finally {
			readUnlock();
		}
	}

	public int insertTableRow(int position, FontData font, boolean insertBefore, int[] widths, boolean undoable) {
		return insertTableRow(position, font, insertBefore, widths, undoable, true, null, false, false, false, false, null);
	}

	static class SplitParagraphResult {
		private final int mInsertAt;
		private final int mAdded;

		SplitParagraphResult(int insertAt, int added) {
			mInsertAt = insertAt;
			mAdded = added;
		}

		public int getInsertAt() {
			return mInsertAt;
		}

		public int getAdded() {
			return mAdded;
		}
	}

	/**
	 * Precondition: the position must resolve to a part that has a parent. If that parent is of
	 * parentClass, for example a paragraph lying directly in a table, the paragraph is split and
	 * the index moves past the elements that were added. Otherwise the enclosing tablePartClass
	 * part is found and its index in its parent is used. insertAt stays -1 when none is found.
	 */
	protected SplitParagraphResult splitTableParagraphForInsertion(int position,
			Class<? extends AbstractDocumentSection> tablePartClass,
			Class<? extends AbstractDocumentSection> parentClass) {
		AbstractDocumentPart part = getPartAtPosition(position);
		AbstractDocumentPart parent = part.getParent();
		int insertAt = -1;
		int added = 0;
		if(parentClass.isAssignableFrom(parent.getClass())) {
			insertAt = parent.getChildIndex(part);
			if(part instanceof Paragraph) {
				added = ((Paragraph) part).splitParagraphForInsertion(position);
				insertAt += added;
			}
		} else {
			part = getTablePartAtPosition(position, tablePartClass, parentClass);
			if(part != null) {
				parent = part.getParent();
				if(parent != null) {
					insertAt = parent.getChildIndex(part);
				}
			}
		}
		return new SplitParagraphResult(insertAt, added);
	}

	/**
	 * Fuegt vor oder hinter der Tabellenzeile, die die gegebene Position enthaelt, eine leere
	 * Tabellenzeile ein.
	 *
	 * @return int Anzahl der eingefuegten Elemente (Anzahl Tabellenzellen + 1)
	 */
	public int insertTableRow(int position, FontData font, boolean insertBefore, int[] widths, boolean undoable,
			boolean cascade, Color backgroundColor, boolean inHeader, boolean inFooter, boolean bindWithNext,
			boolean bindWithPrevious, String paragraphStyle) {
		// We must not allow other modifications between cell and row insertion
		// Especially, borders of other sections might be changed by other threads during this operation
		writeLock();
		try {
			int result = 0;
			modified();
			Table table = getTableAtPosition(position);
			if(table != null) {
				UndoManager um = null;
				if(undoable) {
					um = getUndoManager();
					um.beginUpdate();
				}
				try {
					SplitParagraphResult splitResult = splitTableParagraphForInsertion(position, TableRow.class, Table.class);
					int partIndex = splitResult.getInsertAt();
					result += splitResult.getAdded();
					// -1 is passed on unchanged; otherwise inserting after moves the index past
					// the current row.
					if(partIndex >= 0 && !insertBefore) {
						partIndex++;
					}
					TableRow newRow = table.addRow(partIndex, font);
					newRow.setBackgroundColor(backgroundColor, false);
					if(inHeader) {
						table.setHeaderRows(table.getHeaderRowCount() + 1, false);
					}
					if(inFooter) {
						table.setFooterRows(table.getFooterRowsCount() + 1, false);
					}
					if(bindWithNext) {
						newRow.setBindWithNext(Boolean.TRUE);
					}
					if(bindWithPrevious) {
						newRow.setBindWithPrevious(Boolean.TRUE);
					}
					if(paragraphStyle != null) {
						newRow.setParagraphStyleValue(getStyle(paragraphStyle));
					}
					if(um != null) {
						um.addUndo(new UndoInsertTableRow(false, position, font, insertBefore, newRow.getStartOffset(),
								backgroundColor, inHeader, inFooter, bindWithNext, bindWithPrevious, paragraphStyle));
					}
					if(cascade) {
						// Get previous and next rows to find default values
						int rowIndex = table.getRowIndex(newRow);
						TableRow prevRow = rowIndex > 0 ? table.getRow(rowIndex - 1) : null;
						TableRow nextRow = rowIndex + 1 < table.getRowCount() ? table.getRow(rowIndex + 1) : null;
						TableHeader header = table.getHeader();
						// An explicit colour wins. Otherwise inserting before copies the next row
						// and falls back to the previous row.
						if(backgroundColor == null) {
							if(insertBefore && nextRow != null) {
								newRow.setBackgroundColor(nextRow.getBackgroundColor(), false);
							} else if(prevRow != null) {
								newRow.setBackgroundColor(prevRow.getBackgroundColor(), false);
							}
						}
						// A widths array decides the number of cells; otherwise the header's
						// column count does.
						int cols = widths == null ? header.getColumnCount() : widths.length;
						int pointer = newRow.getStartOffset();
						for(int c = 0; c < cols; c++) {
							InsertCellProperties props = new InsertCellProperties();
							if(prevRow != null && prevRow.getCellCount() > c) {
								TableCell prevCell = prevRow.getCell(c);
								props.assignFromCell(prevCell, true);
							}
							// The previous cell is applied first with true; the next cell is
							// applied second with insertBefore.
							if(nextRow != null && nextRow.getCellCount() > c) {
								TableCell nextCell = nextRow.getCell(c);
								props.assignFromCell(nextCell, insertBefore);
							}
							int width = widths == null ? header.getColumnWidth(c) : widths[c];
							TableCell newCell = insertTableCell(pointer, true, width, undoable, cascade, props);
							// Each cell is inserted after the one before it, so the pointer moves
							// by the new cell's length.
							pointer += newCell.getLength();
						}
					}
					// Adds the elements created by the split to the row length, which includes the
					// cells made when cascading.
					result += newRow.getLength();
					fireElementsInserted(newRow, position, result);
					firePartChanged(table);
				} finally {
					if(um != null) {
						um.endUpdate();
					}
				}
			}
			return result;
		} finally {
			writeUnlock();
		}
	}

	/**
	 * Same as the full overload with cascade enabled, so the new column's cells are filled.
	 */
	public int insertTableColumn(int position, FontData font, boolean insertBefore, int columnWidth, boolean undoable) {
		return insertTableColumn(position, font, insertBefore, columnWidth, undoable, true);
	}

	/**
	 * Fuegt vor oder hinter der Tabellenspalte, die die gegebene Position enthaelt, eine leere
	 * Tabellenspalte ein.
	 *
	 * @return int Anzahl der eingefuegten Elemente (Anzahl Zeilen + 1)
	 */
	public int insertTableColumn(int position, FontData font, boolean insertBefore, int columnWidth, boolean undoable, boolean cascade) {
		// We must not allow other modifications between cell and row insertion
		// Especially, borders of other sections might be changed by other threads during this operation
		writeLock();
		try {
			int result = 0;
			// The cell is looked up before the table. When a cell is found, the table becomes the
			// row's parent, so the column goes into the table that holds the cell. Without a cell
			// the column is appended after the last one.
			TableCell cell = nearestTableCellAtPosition(position);
			Table table = getTableAtPosition(position);
			if(table != null) {
				modified();
				UndoManager um = null;
				if(undoable) {
					um = getUndoManager();
					um.beginUpdate();
				}
				try {
					int columnIndex = 0;
					if(cell != null) {
						TableRow row = cell.getRow();
						columnIndex = row.getCellIndex(cell);
						table = (Table) row.getParent();
					} else {
						columnIndex = table.getColumnCount();
					}
					result = insertTableColumnInternal(position, font, insertBefore, table, columnWidth, columnIndex, undoable, um, cascade);
				} finally {
					if(um != null) {
						um.endUpdate();
					}
				}
			}
			return result;
		} finally {
			writeUnlock();
		}
	}

}
