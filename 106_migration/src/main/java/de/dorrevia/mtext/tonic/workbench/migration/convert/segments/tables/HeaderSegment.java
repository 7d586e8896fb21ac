/*
 * Groups the rows of a table header. Rows are collected through AbstractRowParent and placed under
 * one TableHeader when build runs. The parent element is cast to Table, so build works only
 * directly on a table. Each row is built in flush order with the shared CellPosition builder and
 * the table-wide border, style and column settings.
 */
package de.dorrevia.mtext.tonic.workbench.migration.convert.segments.tables;

import de.dorrevia.mtext.editor.model.TableBorderStyle;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TableHeaderOccurrence;

import java.util.List;

class HeaderSegment extends AbstractRowParent implements TableChild
{
	/**
	 * When true, the header is marked ALL_BUT_FIRST. When false, no occurrence is set on the
	 * builder.
	 */
	private boolean mAllButFirst;
	private final RowParent mParent;
	
	public HeaderSegment(RowParent parent, boolean allButFirst)
	{
		super();
		
		mParent = parent;
		mAllButFirst = allButFirst;
	}

	@Override
	public void build(TableElement parentTable, CellPosition.Builder cellPositionBuilder, TableBorderStyle tableBorderStyle, String tableParStyleReference, String[] columnParStyleReferences, int minColumnsInTable, List<Column> columnDefinitions)
	{
		TableHeader.Builder headerBuilder = TableHeader.builder((Table)parentTable);
		
		if(mAllButFirst)
		{
			headerBuilder.setOccurrence(TableHeaderOccurrence.ALL_BUT_FIRST);
		}
		
		TableHeader header = headerBuilder.build();
	
		for (RowSegment rowSegment : mRowSegments) 
		{
			rowSegment.build(header, cellPositionBuilder, tableBorderStyle, tableParStyleReference, columnParStyleReferences, minColumnsInTable, columnDefinitions);
		}
	}
	
	@Override
	public Integer getMinColumnsInRow()
	{
		return null;
	}

	@Override
	public RowParent getParent() 
	{
		return mParent;
	}

}
