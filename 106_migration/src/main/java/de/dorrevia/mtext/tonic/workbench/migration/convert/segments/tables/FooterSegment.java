/*
 * Groups the rows of a table footer. Rows are collected through AbstractRowParent and placed under
 * one TableFooter when build runs. The parent element is cast to Table, so build works only
 * directly on a table. Rows are built in the order they were flushed and share the caller's
 * CellPosition builder and table-wide settings.
 */
package de.dorrevia.mtext.tonic.workbench.migration.convert.segments.tables;

import de.dorrevia.mtext.editor.model.TableBorderStyle;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TableFooterOccurrence;

import java.util.List;

class FooterSegment extends AbstractRowParent implements TableChild, RowParent
{
	/**
	 * When true, the footer is marked ALL_BUT_LAST. When false, no occurrence is set on the
	 * builder.
	 */
	private boolean mAllButLast;
	private RowParent mParent;
	
	public FooterSegment(RowParent parent, boolean allButLast)
	{
		super();
		
		mParent = parent;
		mAllButLast = allButLast;
	}

	@Override
	public void build(TableElement parentTable, CellPosition.Builder cellPositionBuilder, TableBorderStyle tableBorderStyle, String tableParStyleReference, String[] columnParStyleReferences, int minColumnsInTable, List<Column> columnDefinitions)
	{
		TableFooter.Builder footerBuilder = TableFooter.builder((Table)parentTable);
		
		if(mAllButLast)
		{
			footerBuilder.setOccurrence(TableFooterOccurrence.ALL_BUT_LAST);
		}
		
		TableFooter footer = footerBuilder.build();
		
		for (RowSegment rowSegment : mRowSegments) 
		{
			rowSegment.build(footer, cellPositionBuilder, tableBorderStyle, tableParStyleReference, columnParStyleReferences, minColumnsInTable, columnDefinitions);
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
