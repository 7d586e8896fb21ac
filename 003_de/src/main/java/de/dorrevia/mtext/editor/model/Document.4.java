package de.dorrevia.mtext.editor.model;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;
import de.dorrevia.mtext.format.extensions.js.FormObj;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.debug.Debug;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The root element. Its children are sections, and all edits run under the write lock, with
 * optional undo grouping.
 */
public class Document extends AbstractDocumentElement implements Element,
		IParagraphStyleProvider, BitmapImageData.InlineBarcodeResolver {

	/**
	 * Result of splitting a table paragraph for an insertion: the index in the
	 * parent at which the insertion must take place and the number of elements
	 * added by the split.
	 */
	static class SplitParagraphResult {

		/**
		 * The index in the parent at which the insertion must take place.
		 */
		private final int mInsertAt;

		/**
		 * The number of elements added by the split.
		 */
		private final int mAdded;

		SplitParagraphResult(int insertAt, int added) {
			this.mInsertAt = insertAt;
			this.mAdded = added;
		}

		/**
		 * Get the index at which the insertion must take place.
		 *
		 * @return the index at which the insertion must take place.
		 */
		public int getInsertAt() {
			return mInsertAt;
		}

		/**
		 * Get the number of elements added by the split.
		 *
		 * @return the number of elements added by the split.
		 */
		public int getAdded() {
			return mAdded;
		}
	}
	private ArrayList mSections = new ArrayList();
	/**
	 * -1 means the length must be recomputed.
	 */
	private int mCachedLength = -1; // invalid for default
	boolean mProtected;

	private final LetterCache mLetterCache = new LetterCache();

	private CommandList mCommands;
	private final ArrayList<ProtectionRegion> mProtectedRegions = new ArrayList<>();
	private final ArrayList<IncludeRegion> mIncludedRegions = new ArrayList<>();

	private final ModelList mModels;
	private final InsertionPointList mInsertionPoints = new InsertionPointList();
	private final SortedObjectList<CommandPlainText> mPlainTextCommands = new SortedObjectList<>();

	private final FontData mDefaultFont;

	private FolderName mBase;

	private final ParagraphStyleManager mStyles = new ParagraphStyleManager();

	private DataProviderManager mDataProviderManager;

	// variables whose values are assigned later
	private List<DelayedVariable> mDelayedVariables = new ArrayList<>();

	// display information per style name
	private HashMap<String, StyleDisplayInfo> mStyleDisplayNames;

	// variable names, local to the document header
	private final Set<String> mHeaderVariables = new HashSet<>();

	// the document can contain multiple sections with different layouts
	private SectionLayoutManager mSectionLayoutManager = new SectionLayoutManager();

	// all the images used in the document
	private final Set<Image> mImages = new HashSet<>();

	// footnotes and endnotes
	private final NoteManager mNoteManager = new NoteManager();

	// event handlers
	private ArrayList<FormObj> mJsEvents;

	private ArrayList<String> mFragments;

	private String mFragmentDef;

	private Map<String, BarcodeImageData> mInlineBarcodes = new HashMap<>();

	@Override
	public boolean isVisible() {
		return true;
	}

	/**
	 * Adds a header column and, if cascade is set, one cell per row. Returns the total length of
	 * the inserted cells, which is 0 without cascade.
	 */
	private int insertTableColumnInternal(int position, FontData font,
			boolean insertBefore, Table table, int columnWidth,
			int columnIndex, boolean undoable, UndoManager um,
			boolean cascade) {
		TableHeader header = table.getHeader();
		int result = 0;
		// A columnWidth of zero or below takes the header's default width.
		int width = columnWidth > 0 ? columnWidth : header.getDefaultColumnWidth();
		int cIndex = columnIndex;
		// Inserting after a column shifts the header index by one. For example, columnIndex 2 adds
		// header column 3.
		if (!insertBefore) {
			++cIndex;
		}
		TableColumn column = header.addColumn(cIndex);
		column.setWidth(width);

		UndoInsertTableColumn undoInsCol = null;
		if (um != null) {
			undoInsCol = new UndoInsertTableColumn(false, position, font,
					insertBefore, width, position, columnIndex);
			um.addUndo(undoInsCol);
		}

		if (cascade) {
			for (int i = 0; i < table.getRowCount(); i++) {
				TableRow row = table.getRow(i);
				int cellCount = row.getCellCount();
				InsertCellProperties props = new InsertCellProperties();

				if (cIndex > 0) {
					// take property of cell to the 'left' (which exists only if cIndex > 0!!)
					int prevCellIdx = (cIndex < cellCount) ? cIndex - 1 : cellCount - 1;
					TableCell prevCell = row.getCell(prevCellIdx);
					props.assignFromCell(prevCell, true);
				}

				int insertPosition;
				if (cIndex < cellCount) {
					TableCell cell = row.getCell(cIndex);
					insertPosition = cell.getStartOffset();
					// take property of cell to the 'right' (which exists)
					TableCell nextCell = row.getCell(cIndex);
					props.assignFromCell(nextCell, insertBefore);
					TableCellBorders nextBorders = nextCell.getBorders();
					// The new cell's right border takes the next cell's left border, so the shared
					// edge looks the same on both sides.
					props.setRight(nextBorders.getLeft());
				} else {
					insertPosition = (cellCount == 0)
							? row.getStartOffset()
							: row.getCell(cellCount - 1).getEndOffset();
				}
				// Each new cell is inserted before the cell at the column index, or at the end of
				// the row's last cell.
				TableCell newCell = insertTableCell(insertPosition, true, width, undoable, cascade, props);
				// the undo deletes the column starting at the first inserted cell
				if (i == 0 && undoInsCol != null) {
					// Only the first row's new cell fixes where the undo starts deleting the
					// column, because later rows lie after it.
					undoInsCol.updateDeletionPosition(newCell.getStartOffset());
				}

				int len = newCell.getLength();
				fireElementsInserted(table, newCell.getStartOffset(), len);
				result += len;
			}
		}

		// table size changed (ensures new column will be rendered)
		firePartChanged(table);
		return result;

	}

	/**
	 * Insert a table cell immediately before or after the cell at the position
	 * indicated.
	 *
	 * @param position the position
	 * @param insertBefore true if before, false otherwise
	 * @param cellWidth the width or 0 to take the default
	 * width/MIN_VALUE if no width should be set
	 * @param undoable true to add undo-operations to the current undo/redo
	 * level.
	 * @param cascadeInsert true to also insert a paragraph into the new cell
	 * @param props the properties to set for the new cell
	 * @return the inserted cell or null
	 */
	public TableCell insertTableCell(int position, boolean insertBefore,
			int cellWidth, boolean undoable, boolean cascadeInsert,
			InsertCellProperties props) {
		writeLock();
		try {
			TableCell result = null;
			TableRow row = nearestTableRowAtPosition(position);
			if (row != null) {
				modified();
				UndoManager um = null;
				if (undoable) {
					um = getUndoManager();
					um.beginUpdate();
				}
				try {
					SplitParagraphResult splitResult = splitTableParagraphForInsertion(
							position, TableCell.class,
							TableRow.class);
					int partIndex = splitResult.getInsertAt();
					// inserting after the found part needs the next index
					if (partIndex >= 0 && !insertBefore) {
						++partIndex;
					}

					// Widths of zero or below collapse to 0, meaning the default, but
					// Integer.MIN_VALUE passes through unchanged to mean that no width is set. For
					// example, -5 and 0 become 0, 120 stays 120, and MIN_VALUE stays MIN_VALUE.
					int width = cellWidth <= 0 && cellWidth != Integer.MIN_VALUE ? 0 : cellWidth;
					TableHeader header = ((Table) row.getParent()).getHeader();

					/**
					 * we have to 'seed' width for an undo so the redo will have
					 * the 'correct' width to act on. Otherwise the table width
					 * would be dependent on the current cell insertion position
					 * and would change if cells are inserted from right to left
					 *
					 */
					if (undoable && width == 0) {
						// Fills in the width from the column at the cell's index, so that a redo
						// gets the same width whatever order the cells were inserted in.
						TableCell cell = nearestTableCellAtPosition(position);
						if (cell != null) {
							int columnIndex = row.getCellIndex(cell);
							width = header.getColumnWidth(columnIndex);
						}
					}

					TableCell newCell = row.addCell(partIndex,
							props.getBorders(),
							props.getCellFont(),
							-1,
							false);

					// The width may still be 0 or Integer.MIN_VALUE here.
					newCell.setOuterWidth(width);

					props.applyCellProperties(this, newCell);
					if (cascadeInsert) {
						Paragraph par = newCell.addParagraph(0,
								props.getCellFont(), false);
						props.applyParagraphProperties(par);
					}

					result = newCell;
					if (um != null) {
						// The start offset is read after insertion, so the undo deletes the new
						// cell itself.
						int pos = result.getStartOffset();

						um.addUndo(new UndoInsertTableCell(false,
								position, insertBefore, width, pos,
								cascadeInsert, props));
					}
				} finally {
					if (um != null) {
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
	 * Delete a complete table. A convenience method that actually removes all
	 * rows of the table. The rows are removed in reverse.
	 *
	 * @param position the position
	 * @param undoable true to add undo-operations to the current undo/redo
	 * level.
	 * @return the number of deleted elements.
	 */
	public int deleteTable(int position, boolean undoable) {
		writeLock();
		try {
			int result = 0;
			UndoManager um = null;

			if (undoable) {
				um = getUndoManager();
				// The undo level is opened before the update group, so the row deletions below are
				// recorded inside it.
				um.newUndoLevel();
				um.beginUpdate();
			}
			try {
				Table table = getTableAtPosition(position);
				modified();

				// delete rows in reverse to minimize parent's re-arranging effort
				for (int i = table.getRowCount() - 1; i >= 0; i--) {
					TableRow row = table.getRow(i);
					// Each row deletion uses cleanEmpty true, so removing the last row also
					// removes the table.
					result += deleteTableRow(row.getStartOffset(), undoable);
				}
			} finally {
				if (um != null) {
					um.endUpdate();
				}
			}
			return result;
		} finally {
			writeUnlock();
		}
	}

	/**
	 * Delete the table row at the position indicated. This is a delegate method
	 * that assumes cascading deletion of elements.
	 *
	 * @param position the position
	 * @param undoable true to add undo-operations to the current undo/redo
	 * level.
	 * @return the number of deleted elements.
	 */
	public int deleteTableRow(int position, boolean undoable) {
		return deleteTableRow(position, undoable, true);
	}

	/**
	 * Delete the table row at the position indicated.
	 *
	 * @param position the position
	 * @param undoable true to add undo-operations to the current undo/redo
	 * level.
	 * @param cascade true if the deletion of elements is cascaded, otherwise
	 * false.
	 * @return the number of deleted elements.
	 */
	public int deleteTableRow(int position, boolean undoable, boolean cascade) {
		return deleteTableRowInternal(position, undoable, cascade, true);
	}

	/**
	 * Delete the table row at the position indicated.
	 *
	 * @param position the position
	 * @param undoable true to add undo-operations to the current undo/redo
	 * level.
	 * @param cascade true if the deletion of elements is cascaded, otherwise
	 * false.
	 * @param cleanEmpty delete parent if row was the last one in the list
	 * @return the number of deleted elements.
	 */
	public int deleteTableRowInternal(int position, boolean undoable,
			boolean cascade, boolean cleanEmpty) {
		writeLock();
		try {
			int result = 0;

			TableRow row = getTableRowAtPosition(position);
			if (row != null) {
				modified();
				UndoManager um = null;

				if (undoable) {
					um = getUndoManager();
					um.newUndoLevel();
					um.beginUpdate();
				}

				// the insertion position for the undo is determined
				// independently of the deletion position
				int insertionPosition = -1;
				int deletionPosition = -1;
				boolean insertBefore = true;
				try {
					// The start offset is taken before any cells are deleted. It remains the
					// deletion position for the undo.
					insertionPosition = row.getStartOffset();
					deletionPosition = insertionPosition;
					int colCount = row.getCellCount();
					FontData font = null;

					Table table = (Table) row.getParent();
					if (cascade) {
						// Cells are removed from the last to the first. The font is taken from the
						// first non-empty cell met, which is the rightmost one.
						for (int i = colCount - 1; i >= 0; i--) {
							TableCell cell = row.getCell(i);
							if (font == null && cell.getChildCount() > 0) {
								font = ((AbstractDocumentPart) cell.getChild(0)).getElementFont();
							}
							result += deleteTableCell(cell.getStartOffset(),
									undoable, true);
						}
					}

					int rowCount = table.getChildCount();
					int rowIndex = table.getChildIndex(row);
					if (um != null) {
						insertionPosition = row.getDocumentOffset();
						insertBefore = true;
						// When the last of several rows is removed, the undo reinserts it after
						// the previous row, because no following row exists.
						if (rowCount > 1 && rowIndex == rowCount - 1) {
							int prevRowIndex = rowIndex - 1;
							Element child = table.getChild(prevRowIndex);
							if (child instanceof ParentedElement) {
								ParentedElement previous = (ParentedElement) child;
								insertionPosition = previous.getDocumentOffset();
								insertBefore = false;
							}
						}

						if (font == null) {
							font = table.getElementFont();
						}

						// the row may have no style
						ParagraphStyle style = row.getParagraphStyleValue();
						um.addUndo(new UndoInsertTableRow(true,
								insertionPosition, font, insertBefore,
								deletionPosition, row.getBackgroundColorValue(),
								row.isInHeader(), row.isInFooter(),
								row.getBindWithNext(), row.getBindWithPrevious(),
								style == null ? null : style.getName()));
					}

					// The row itself is removed only when no cells remain. With cascade false, a
					// row that still has cells stays in place.
					if (row.getChildCount() == 0) {
						result += row.getLength();
						table.removeSectionChild(rowIndex);
					}

					// remove the table itself once its last row is gone
					if (cleanEmpty && table.getChildCount() == 0) {
						int tabInsPosition = table.getStartOffset();
						if (um != null) {
							TableHeader header = table.getHeader();
							um.addUndo(new UndoInsertTable(true, tabInsPosition,
									true, font,
									table.getOuterLeft(),
									table.getSpaceBefore(),
									table.getSpaceAfter(),
									0, colCount,
									header.getColumnWidths(),
									table.getProperties()));
						}

						AbstractDocumentSection section = (AbstractDocumentSection) table.getParent();
						section.removeSectionChild(section.getChildIndex(table));

						// Adds the removed table's remaining length to the count.
						result += table.getLength();
					}
				} finally {
					if (um != null) {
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
	 * Delete the table column from the header of the table at the position
	 * indicated.
	 *
	 * @param position the position
	 * @param columnIndex the column index
	 */
	public void deleteTableColumn(int position, int columnIndex) {
		// Changes only the header. No cells are deleted, no undo is recorded and no lock is taken.
		Table table = getTableAtPosition(position);

		if (table != null) {
			TableHeader header = table.getHeader();
			header.removeColumn(columnIndex);
		}
	}

	/**
	 * Delete the table column for the table at the position indicated. Removes
	 * the cell at the given index from all of the table's rows.
	 *
	 * @param position the position
	 * @param undoable true to add undo-operations to the current undo/redo
	 * level.
	 * @return the number of deleted elements.
	 */
	public int deleteTableColumn(int position, boolean undoable) {
		return deleteTableColumn(position, undoable, true);
	}

	/**
	 * Delete cell at column index for the table at the position indicated.
	 * Deletes the cell at the given index from all of the table's rows. If rows
	 * are empty after the cell deletion (e.g. if the table has only one column)
	 * the row will be deleted as well. If the table itself is empty after the
	 * last row deletion it will be deleted as well.
	 *
	 * @param position the position
	 * @param undoable true to add undo-operations to the current undo/redo
	 * level.
	 * @param cascade true if the deletion of elements is cascaded, otherwise
	 * false.
	 * @return the number of deleted elements.
	 */
	public int deleteTableColumn(int position, boolean undoable, boolean cascade) {
		writeLock();
		try {
			int result = 0;

			TableCell cell = getTableCellAtPosition(position);

			if (cell != null) {
				modified();
				UndoManager um = null;

				if (undoable) {
					um = getUndoManager();
					um.newUndoLevel();
					um.beginUpdate();
				}

				try {
					int deletionPosition = -1;
					int insertionPosition = -1;

					TableRow row = cell.getRow();
					Table table = (Table) row.getParent();
					FontData font = cell.getFont();
					int columnIndex = row.getChildIndex(cell);

					int rows = table.getRowCount();
					if (cascade) {
						for (int i = rows - 1; i >= 0; i--) {
							row = table.getRow(i);
							// Rows with fewer cells than columnIndex are skipped.
							try {
								cell = row.getCell(columnIndex);
							} catch (IndexOutOfBoundsException e) {
								// the row has no cell at this column
								continue;
							}

							deletionPosition = cell.getStartOffset();
							insertionPosition = deletionPosition;
							result += deleteTableCell(deletionPosition, undoable, true);

							if (row.getChildCount() == 0) {
								// An emptied row is deleted without removing the table, so the
								// table removal below can record a single table undo.
								result += deleteTableRowInternal(deletionPosition, undoable, cascade, false);
							}
						}
					}

					TableHeader header = table.getHeader();
					// The width must be read before removeColumn, because afterwards the index
					// refers to another column or is gone.
					int width = header.getColumnWidth(columnIndex);
					header.removeColumn(columnIndex);

					if (um != null) {
						boolean insertBefore = true;
						// Uses the row last visited by the loop, or the starting row when cascade
						// is false.
						int colCount = row.getCellCount();
						if (colCount > 1 && columnIndex == colCount - 1) {
							int prevColIndex = columnIndex - 1;
							TableCell prevCell = row.getCell(prevColIndex);
							insertionPosition = prevCell.getDocumentOffset();
							insertBefore = false;
						} else {
							insertBefore = true;
						}

						um.addUndo(new UndoInsertTableColumn(true, insertionPosition,
								font, insertBefore, width, deletionPosition, columnIndex));
					}

					if (table.getChildCount() == 0) {
						int tabInsPosition = table.getStartOffset();
						if (um != null) {
							// The table is recreated with no rows and no column widths. Its
							// columns come back through the column undo recorded above.
							um.addUndo(new UndoInsertTable(true, tabInsPosition, true,
									font,
									table.getOuterLeft(),
									table.getSpaceBefore(),
									table.getSpaceAfter(),
									0, 0, null, table.getProperties()));
						}

						AbstractDocumentSection section = (AbstractDocumentSection) table.getParent();
						section.removeSectionChild(section.getChildIndex(table));

						result += table.getLength();
					}
				} finally {
					if (um != null) {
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
	 * Delete the table cell for the table at the position indicated.
	 *
	 * @param position the position
	 * @param undoable true to add undo-operations to the current undo/redo
	 * level.
	 * @return the number of deleted elements.
	 */
	public int deleteTableCell(int position, boolean undoable) {
		return deleteTableCell(position, undoable, true);
	}

	/**
	 * Delete the table cell for the row at the position indicated.
	 *
	 * @param position the position
	 * @param undoable true to add undo-operations to the current undo/redo
	 * level.
	 * @param cascade true if the deletion of elements is cascaded, otherwise
	 * false.
	 * @return the number of deleted elements.
	 */
	public int deleteTableCell(int position, boolean undoable,
			boolean cascade) {
		writeLock();
		try {
			int result = 0;
			TableCell cell = getTableCellAtPosition(position);

			if (cell == null) {
				return result;
			}

			modified();
			UndoManager um = null;

			if (undoable) {
				um = getUndoManager();
				um.newUndoLevel();
				um.beginUpdate();
			}

			try {
				TableRow row = cell.getRow();
				int columnIndex = row.getChildIndex(cell);
				int columnCount = row.getChildCount();
				int insertPosition = cell.getDocumentOffset();
				int deletionPosition = insertPosition;
				int width = cell.getOuterWidth();
				boolean insertBefore = true;

				if (cascade) {
					if (cell.getChildCount() != 0) {
						// delete the cell's content down to its last two elements
						for (;;) {
							// The cell's content is deleted down to its last two elements. For
							// example, a length of 10 deletes 8 from the cell start. A length of 2
							// or less deletes nothing.
							int len = cell.getLength();
							if (len <= 2) {
								break;
							}

							int del = delete(undoable, cell.getStartOffset(), len - 2, undoable);
							result += del;

							// stop if nothing more could be deleted
							if (del == 0) {
								// Returns with the cell still in its row when no further content
								// could be deleted.
								return result;
							}
						}
					} else {
						// An empty cell has no paragraph to recreate, so the undo is recorded as
						// non-cascading.
						cascade = false;
					}
				}

				row.removeSectionChild(columnIndex);
				// Counts the cell's length as it is after its content was deleted.
				result += cell.getLength();

				if (um != null) {
					if (cell.getChildCount() > 0
							&& cell.getChild(0) instanceof Paragraph) {
						Paragraph par = (Paragraph) cell.getChild(0);

						// remember the first paragraph's properties for the undo
						um.addUndo(new UndoSetInitialParagraphProperties(true, deletionPosition, par));

						// If the row held only this cell, the undo reinserts it at the row start.
						// If it was the last cell, the undo reinserts it after the previous cell,
						// because no following cell exists.
						if (columnCount == 1) {
							insertPosition = row.getStartOffset();
						} else if (columnIndex == columnCount - 1) {
							Element child = row.getChild(columnIndex - 1);
							if (child instanceof ParentedElement) {
								ParentedElement previous = (ParentedElement) child;
								insertPosition = previous.getDocumentOffset();
								insertBefore = false;
							}
						}
					}

					InsertCellProperties props = new InsertCellProperties();
					props.assignFromCell(cell, true);

					um.addUndo(new UndoInsertTableCell(true,
							insertPosition, insertBefore, width,
							deletionPosition, cascade, props));
				}
			} finally {
				if (um != null) {
					um.endUpdate();
				}
			}
			return result;
		} finally {
			writeUnlock();
		}
	}

	public int delete(boolean updateUserActionProperties, int position,
			int count, boolean undoable) {
		return delete(updateUserActionProperties, position, count, false, undoable);
	}

	int delete(boolean updateUserActionProperties, int position,
			int count, boolean deleteLastSection, boolean undoable) {
		writeLock();
		try {

			UndoManager um = null;
			if (undoable) {
				um = getUndoManager();
				um.beginUpdate();
			}

			// This document update nests inside the undo update and is closed before it in the
			// finally block.
			beginUpdate();
			try {
				int modelCount = 0;

				// The model count is taken only for undoable deletes. Page system fields are
				// cleared before the parts are touched.
				if (undoable) {
					clearPageSystemFields();
					modelCount = mModels.count();
				}

				int totalDeleted = 0;
				boolean updateTextModifiedProperty = updateUserActionProperties;

				// prevent to delete the last remaining section unless it's requested
				// explicitly
				while (count > 0 && (deleteLastSection || getLength() > 1)) {
					AbstractDocumentPart part = getPartAtPosition(position);
					if (part == null) {
						break;
					}

					if (updateTextModifiedProperty) {
						// Stays true only while the free text is not yet marked modified. Once it
						// is false it never becomes true again within this call.
						updateTextModifiedProperty = !isFreeTextModified();
					}

					// A part may delete fewer than count elements. The loop then goes on at the
					// same position, because the following content has moved up into it.
					int deleted = part.delete(position, count, undoable ? um
							: null, updateTextModifiedProperty);
					// If a part deletes nothing, the loop ends here; otherwise it would spin
					// forever with count unchanged.
					if (deleted == 0) {
						break; // avoid endless loop if something went wrong
					}
					count -= deleted;
					totalDeleted += deleted;
				}
				if (totalDeleted > 0) {
					modified();
				}
				if (updateUserActionProperties && modelCount != mModels.count()) {
					setUserDefinedProperty("Metadata.Editor.Models.Deleted",
							Boolean.TRUE.toString(), true, false, true);
				}
				return totalDeleted;
			} finally {
				if (um != null) {
					um.endUpdate();
				}
				endUpdate();
			}
		} finally {
			writeUnlock();
		}
	}

	/**
	 * Removes all document contents (e.g. everything between the 'body' tags
	 * but without the tags itself).
	 *
	 * @param resetBase true to reset the document path.
	 */
	public void clearContent(boolean resetBase) {
		writeLock();
		try {
			beginUpdate();
			try {
				mSections.clear();
				// -1 marks the cached length as invalid.
				mCachedLength = -1;
				mModels.clear();
				mInsertionPoints.clear();
				mPlainTextCommands.clear();
				mCommands.clear();
				mProtectedRegions.clear();
				mIncludedRegions.clear();

				mStyles.clear();
				mStyleDisplayNames = null;

				mJsEvents.clear();
				// Fragments, base, uses and script definitions are kept unless resetBase is set.
				if (resetBase) {
					mFragments = null;
					mFragmentDef = null;
				}
				removeSignatures(false);
				setProperty(DocumentProperty.BLANK_LINE_POSITION, null, false);
				if (resetBase) {
					mBase = null;
					clearUsesDefs();
					clearScriptDefs();
				}

				mDataProviderManager.removeLocalProviders();
				mDelayedVariables.clear();
				mHeaderVariables.clear();
				if (mCommands != null) {
					mCommands.clearFieldsDefinedBeforeHeader();
				}

				mImages.clear();
				mNoteManager.clear();
				// The layout manager is replaced with a new instance rather than cleared.
				mSectionLayoutManager = new SectionLayoutManager();
				mInlineBarcodes.clear();
			} finally {
				endUpdate();
			}
		} finally {
			writeUnlock();
		}
	}

	/**
	 * Insert default content (one empty left aligned paragraph) if the
	 * document is empty.
	 *
	 * @param undoable true to set a corresponding undo operation, otherwise
	 * false
	 */
	public void insertInitialContent(boolean undoable) {
		int insertedSize = addDefaultSection(true);

		// An undo is recorded only if something was actually inserted.
		if (undoable && insertedSize > 0) {
			getUndoManager().addUndo(new UndoInsertInitialContent(false,
					insertedSize));
		}
	}

	/**
	 * Appends a new default section with one left aligned paragraph.
	 *
	 * @return the number of inserted elements.
	 */
	public int addDefaultSection() {
		return addDefaultSection(false);
	}

	private int addDefaultSection(boolean onlyWhenEmpty) {
		int insertedSize = 0;
		// With onlyWhenEmpty set, a section is added only when none exists. Otherwise one is
		// always appended.
		if (mSections.size() == 0 || !onlyWhenEmpty) {
			addChild(mSections.size(),
					new DocumentSection(this, null, mDefaultFont));
			insertedSize++;
		}

		// With onlyWhenEmpty set, a paragraph is added only when there are no protected regions
		// and exactly one section. In every case it is added only if the last section has no
		// children. The return value counts 0 to 2 inserted elements.
		if ((mProtectedRegions.size() == 0 && mSections.size() == 1)
				|| !onlyWhenEmpty) {
			DocumentSection section = (DocumentSection) getSection(mSections.size() - 1);
			if (section.getChildCount() == 0) {
				section.addParagraph(0, mDefaultFont, true);
				setAlignment(0, 1, ParagraphAlign.ALIGN_LEFT, false);
				insertedSize++;
			}
		}
		return insertedSize;
	}

	public LetterCache getLetterCache() {
		return mLetterCache;
	}

	/**
	 * Join the given part with its next sibling.
	 *
	 * @param part The part to join with next sibling part.
	 * @param deleteCount shall be 1 normally
	 * @param undoable true to add undo-operations to the current undo/redo
	 * level.
	 *
	 * @return the result of the join, 0 if nothing was joined
	 */
	int joinWithNextSibling(AbstractDocumentPart part, int deleteCount,
			boolean undoable) {
		writeLock();
		try {
			int size = getChildCount();
			for (int i = 0; i < size; i++) {
				AbstractDocumentPart sibling = getSection(i);
				if (sibling == part && i + 1 < size) {
					sibling = getSection(i + 1);
					int siblingLen = sibling.getLength();
					int result = part.joinWith(sibling, deleteCount, undoable);
					// The sibling is dropped only when the join reports a positive result. Its
					// length is read before the join.
					if (result > 0) {
						mSections.remove(i + 1);
						sizeChanged(-1, -siblingLen);
					}
					return result;
				}
			}
			// Returns 0 when the part is not a section or is the last one.
			return 0;
		} finally {
			writeUnlock();
		}
	}

	/**
	 * Returns true if the given part may get joined with its next sibling.
	 *
	 * @param part The part to join with next sibling part.
	 * @return true if the part can be joined, also if it has no next sibling
	 */
	boolean canJoinWithNextSibling(AbstractDocumentPart part) {
		readLock();
		try {
			int size = getChildCount();
			for (int i = 0; i < size; i++) {
				AbstractDocumentPart sibling = getSection(i);
				if (sibling == part && i + 1 < size) {
					sibling = getSection(i + 1);
					return part.canJoinWith(sibling);
				}
			}
		} finally {
			readUnlock();
		}

		// Also returns true when the part is the last section or is not found.
		return true;
	}

	@Override
	public Element getChild(int index) {
		return (Element) mSections.get(index);
	}

	@Override
	public int getChildCount() {
		return mSections.size();
	}

	@Override
	public ElementType getType() {
		return ElementType.DOCUMENT;
	}

	@Override
	public boolean isLeaf() {
		return false;
	}

	public Element getElementAt(int position) {
		readLock();
		try {
			try {
				AbstractDocumentPart part = getPartAtPosition(position);
				if (part == null) {
					return null;
				}
				return part.getElementAt(position);
			} catch (ArrayIndexOutOfBoundsException e) {
				// may indicate a corrupted document structure
				Debug.message(
						"Inconsistent DOM state encountered", 3);
				debugDocumentContent();
				// Runs under the read lock taken above, which is why a variant without locking is
				// used.
				panickNoLocks();
				Debug.message("After an attempt to fix it", 5);
				debugDocumentContent();

				// try again
				AbstractDocumentPart part = getPartAtPosition(position);
				return (part == null) ? null : part.getElementAt(position);
			}
		} finally {
			readUnlock();
		}
	}

	@Override
	public boolean isProtected() {
		readLock();
		try {
			return mProtected;
		} finally {
			readUnlock();
		}
	}
}
