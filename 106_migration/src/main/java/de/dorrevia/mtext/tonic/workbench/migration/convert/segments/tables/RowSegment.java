/*
 * Collects the cells of one table row, using the same get-then-flush pattern for the open cell,
 * along with the row's style, border style, default paragraph style and optional minimum cell
 * count. build creates the Row, builds each finished cell with its position and resolved paragraph
 * style, and then pads the row with empty cells up to the minimum.
 */
package de.dorrevia.mtext.tonic.workbench.migration.convert.segments.tables;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.editor.model.TableBorderStyle;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.style.RowStyle;

import java.util.ArrayList;
import java.util.List;

public class RowSegment implements TableChild
{
	/**
	 * The cell currently being filled. It joins mCellSegments only when flushExistingCellSegment
	 * is called.
	 */
	private CellSegment mCellSegment;
	private List<CellSegment> mCellSegments = new ArrayList<>();
	private TableBorderStyle mRowBorderStyle;
	private de.dorrevia.mtext.tonic.dom.style.RowStyle.Builder mRowStyleBuilder;
	/**
	 * Null means the table-wide minimum passed to build applies.
	 */
	private Integer mMinColumnsInRow;
	private String mRowParStyleReference;
	private static final Log LOG = LogFactory.getLog(RowSegment.class);

	public RowStyle.Builder getNewOrExistingRowStyle() 
	{
		if(mRowStyleBuilder == null)
		{
			mRowStyleBuilder = RowStyle.builder();
		}
		
		return mRowStyleBuilder;
	}
	
	public CellSegment getNewOrExistingCellSegment()
	{
		if(mCellSegment == null)
		{
			mCellSegment = new CellSegment();
		}

		return mCellSegment;
	}

	public void flushExistingCellSegment() 
	{
		if(mCellSegment != null)
		{
			mCellSegments.add(mCellSegment);
		}

		mCellSegment = null;
	}

	public void setDefaultParStyleReference(String styleName) 
	{
		mRowParStyleReference = styleName;
	}

	@Override
	public Integer getMinColumnsInRow()
	{
		return mMinColumnsInRow;
	}

	public void setMinColumnsInRow(int minColumnsInRow)
	{
		mMinColumnsInRow = minColumnsInRow;
	}

	@Override
	public void build(TableElement parent, CellPosition.Builder cellPositionBuilder, TableBorderStyle tableBorderStyle, String tableParStyleReference, String[] columnParStyleReferences, int minColumnsInTable, List<Column> columnDefinitions)
	{
		// For example, with no minimum of its own and a table minimum of 4, this row must reach 4
		// cells.
		int resolvedMinColumnsInRow = mMinColumnsInRow != null ? mMinColumnsInRow : minColumnsInTable;
		
		// Only a row with no cells and a minimum of zero is skipped. A row with no cells but a
		// minimum of 3 is still built, and gets its cells from addEmptyCells.
		if(mCellSegments.isEmpty() && resolvedMinColumnsInRow == 0)
		{
			LOG.warn("Wont be building empty row");
			return;
		}
		
		Row.Builder rowBuilder = Row.builder(parent);
		
		if(mRowStyleBuilder != null)
		{
			rowBuilder.setStyle(mRowStyleBuilder.build());
		}
		
		Row row = rowBuilder.build();
		int cellNumber = 0;
		
		for (CellSegment cellSegment : mCellSegments) 
		{
			// Only x and totalX are set here, so y and totalY must already be on the shared
			// builder, or build throws. For example, with three cells, totalX is 2 and the cells
			// get x 0, 1 and 2.
			CellPosition cellPosition = cellPositionBuilder.setTotalX(mCellSegments.size() - 1).setX(cellNumber).build();
			
			// A column style wins over the row style. Otherwise the table style is used.
			// Example: column styles [A, null], no row style, table T gives cells A and T.
			String cellParStyleReference = tableParStyleReference;
			if(isColumnParStyleReferenceDefined(columnParStyleReferences, cellPosition.mX))
			{
				cellParStyleReference = columnParStyleReferences[cellPosition.mX];
			}
			else if(mRowParStyleReference != null)
			{
				cellParStyleReference = mRowParStyleReference;
			}
			
			// The row's own border style goes down to every cell, together with the table's border
			// style.
			cellSegment.build(row, cellPosition, mRowBorderStyle, tableBorderStyle, cellParStyleReference, columnDefinitions);
			cellNumber++;
		}
		
		// Spans are counted, not cells. For example, a minimum of 4 with cells spanning 2 and null
		// (counted as 1) asks for 1 empty cell.
		TableSegment.addEmptyCells(row, resolvedMinColumnsInRow - getCellCountInRowSegmentIncludingSpans());
	}

	/**
	 * A column default counts only if the array exists, reaches the index and has a non-null entry
	 * there. Any failed check falls back to the row or table style.
	 */
	private static boolean isColumnParStyleReferenceDefined(String[] defaultColumnParStyles, int colNumber)
	{
		if(defaultColumnParStyles == null)
		{
			return false;
		}
		
		if(defaultColumnParStyles.length <= colNumber)
		{
			return false;
		}
		
		if(defaultColumnParStyles[colNumber] == null)
		{
			return false;
		}
		
		return true;
	}
	
	public int getCellCountInRowSegmentIncludingSpans() 
	{
		int totalSize = 0;
		
		for (CellSegment cellSegment : mCellSegments) 
		{
			// A null span counts as one column.
			totalSize += cellSegment.getColSpan() != null ? cellSegment.getColSpan() : 1;
		}
		
		return totalSize;
	}

	public void setRowBorderStyle(TableBorderStyle rowBorderStyle) 
	{
		mRowBorderStyle = rowBorderStyle;
	}
}
