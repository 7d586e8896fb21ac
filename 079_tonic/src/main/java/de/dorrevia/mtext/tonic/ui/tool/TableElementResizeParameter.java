/*
 * Records which edge of a table cell a resize drag grabs, and turns that into the row or column
 * index the resize changes. It also offers two static measures. getColumnMinWidth walks the
 * element tree and estimates the narrowest width that a column's content needs. getColumnWidth
 * walks laid-out views and reads a column's current width from its first single-span cell. The
 * nested resolver holds only a font-metrics provider, so each getColumnMinWidth call builds a
 * fresh one.
 */
package de.dorrevia.mtext.tonic.ui.tool;

import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.format.dimension.StyleDimensionHandler;
import de.dorrevia.mtext.tonic.format.exception.MissingFontException;
import de.dorrevia.mtext.tonic.format.line.helpers.FontMetricsContainer;
import de.dorrevia.mtext.tonic.format.line.helpers.FontMetricsContainerProvider;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsManager;
import de.dorrevia.mtext.tonic.view.CellView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.RowView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.ViewVisitorAdapter;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;
import de.dorrevia.mtext.tonic.view.proptypes.Orientation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableElementResizeParameter
{
	private final CellView mCell;
	private final int mOffset;
	private final boolean mTopLeft;

	public TableElementResizeParameter(CellView cell, int offset, boolean topLeft)
	{
		mCell = cell;
		mOffset = offset;
		mTopLeft = topLeft;
	}

	public CellView getCell()
	{
		return mCell;
	}

	public int getOffset()
	{
		return mOffset;
	}

	public boolean isTopLeft()
	{
		return mTopLeft;
	}

	/**
	 * With mTopLeft the boundary belongs to the preceding row or column, clamped at 0; otherwise
	 * it is the last index the cell spans. Example: a cell at column 3 with colspan 2 gives 2 when
	 * top-left and 3 + 2 - 1 = 4 otherwise, and a top-left edge on column 0 still gives 0.
	 */
	public int getResizeIndex(Cell cell, boolean row, AbstractPartInstance instance)
	{
		final Table.TablePosition position = Table.getCellPosition(cell);
		if (mTopLeft)
		{
			return row ? Math.max(0, position.getRow() - 1) : Math.max(0, position.getColumn() - 1);
		}
		else
		{
			return row ? position.getRow() + cell.getRowSpan(instance) - 1 : position.getColumn() + cell.getColSpan(instance) - 1;
		}
	}

	public static int getColumnMinWidth(Table table, int columnIndex, FontMetricsManager fontManager)
	{
		final TableCellsWidthResolver resolver = new TableCellsWidthResolver(new FontMetricsContainerProvider(fontManager));
		return resolver.getMinWidth(table.getCells(columnIndex));
	}

	/**
	 * Determine single column width by visiting the whole view hierarchy for a colspan=1 cell.
	 * The view hierarchy is - if necessary - not only searched below the given cell.
	 *
	 * @param cell any
	 * @param tables any
	 * @param column colspan = 1
	 * @return requested column width
	 */
	public static int getColumnWidth(final CellView cell, List<ParentedView> tables, final int column)
	{
		// The one-entry map under key 0 is an out-slot the anonymous visitor writes into; it is
		// also passed as the visitor's user data.
		final Map<Integer, Integer> result = new HashMap<Integer, Integer>(1);
		final ViewVisitorAdapter visitor = new ViewVisitorAdapter()
		{
			// Tracks the current column index and the spans registered by earlier cells, so
			// checkRowspans can yield a column index that reflects those spans.
			private final Table.RowspanManager mRowspanManager = new Table.RowspanManager();

			public ViewVisitorResult visitRowStart(RowView element, Map userData)
			{
				// Each row starts counting from -1, so the first incCellIndex call yields 0, and
				// rowspans carried from earlier rows are reduced by one row.
				mRowspanManager.setColumnIndex(-1);
				mRowspanManager.decreaseRowspans();
				return super.visitRowStart(element, userData);
			}

			public ViewVisitorResult visitCellStart(CellView element, Map userData)
			{
				mRowspanManager.incColumnIndex();
				final int columnIndex = mRowspanManager.checkRowspans();
				final int colspan = ViewPropertiesHandler.getColspan(element);
				// Only a cell that spans exactly the requested column has a width that equals that
				// column; wider cells are recorded as spans and passed over.
				if (column == columnIndex && colspan == 1)
				{
					result.put(0, element.getSize().getX());
					return ViewVisitorResult.ABORT;
				}
				else
				{
					mRowspanManager.addSpans(ViewPropertiesHandler.getRowspan(element), colspan);
					// Children are skipped so cells of tables nested inside this cell do not shift
					// the column count.
					return ViewVisitorResult.SKIP_CHILDREN;
				}
			}
		};

		// Tables are searched in list order and the first match wins; the map stays empty when no
		// table had a matching cell.
		for (ParentedView table : tables)
		{
			table.accept(visitor, result);
			if (result.size() > 0)
			{
				return result.get(0);
			}
		}

		//If there exists no view for the column - just take cell's width
		return cell.getSize().getX();
	}

	private static class TableCellsWidthResolver
	{
		private final FontMetricsContainerProvider mFontProvider;

		public TableCellsWidthResolver(FontMetricsContainerProvider provider)
		{
			mFontProvider = provider;
		}

		int getMinWidth(List cells)
		{
			// Takes the widest requirement among the column's cells; an empty list yields 0.
			int minWidth = 0;
			for (Object cell1 : cells)
			{
				final Cell cell = (Cell) cell1;
	
				final int actualWidth = getDimensionsWidth(cell);
				if (actualWidth > minWidth)
					minWidth = actualWidth;
			}
	
			return minWidth;
		}
	
		private int getDimensionsWidth(AbstractElement element)
		{
			if (element instanceof Par)
				return getParDimensionsWidth((Par) element);
			else if (element instanceof Table)
				return getTableDimensionsWidth((Table) element);
	
			// Elements other than Par and Table need their own horizontal getMBPIn value, when
			// they are ContentElements, plus the widest child.
			int elementDimensions = 0;
			if (element instanceof ContentElement)
			{
				final ContentElement contentElement = (ContentElement) element;
				final StyleDimensionHandler dimensionHandler = new StyleDimensionHandler(contentElement.getStyle());
				elementDimensions = dimensionHandler.getMBPIn(Orientation.HORIZONTAL);
			}
	
			int maxWidth = 0;
			for (Object child : element.getChildren())
			{
				if (child instanceof AbstractElement)
				{
					final AbstractElement childElement = (AbstractElement) child;
					final int childElementWidth = getDimensionsWidth(childElement);
					if (childElementWidth > maxWidth)
						maxWidth = childElementWidth;
				}
			}
	
			return elementDimensions + maxWidth;
		}
	
		private int getParDimensionsWidth(Par par)
		{
			final int parDimensions = new StyleDimensionHandler(par.getStyle()).getMBPIn(Orientation.HORIZONTAL);
			final Span lastSpan = ElementFinder.findLastSpan(par);
			if (lastSpan == null)
				return parDimensions;
	
			// Adds the last span's own horizontal getMBPIn value so its styling is counted as well
			// as the paragraph's.
			final int lastSpanDimensions = new StyleDimensionHandler(lastSpan.getStyle()).getMBPIn(Orientation.HORIZONTAL);
	
			int charWidth = 0;
	
			try
			{
				final FontMetricsContainer container = mFontProvider.loadSpanFontMetrics(lastSpan);
				charWidth = container.getCharWidth('H');
			}
			catch (MissingFontException e)
			{
				// Use approximated font size as char width
				charWidth = lastSpan.getStyle().getFontSize().getSize() * 650 / 1000;
			}
	
			// Room for one and a half 'H' characters; for a char width of 6500 this adds 9750.
			final int constantWidth = (int) (1.5 * charWidth);
	
			return parDimensions + lastSpanDimensions + constantWidth;
		}
	
		private int getTableDimensionsWidth(Table table)
		{
			int columnWidthsSum = 0;
			// Each column contributes its widest cell, so nested tables need the sum of those
			// maxima.
			for (int i = 0; i < table.getColumnCount(); i++)
			{
				final List<Cell> columnCells = table.getCells(i);
				int columnMaxWidth = 0;
	
				for (Cell cell : columnCells)
				{
					final int cellWidth = getDimensionsWidth(cell);
					if (cellWidth > columnMaxWidth)
					{
						columnMaxWidth = cellWidth;
					}
				}
	
				columnWidthsSum += columnMaxWidth;
			}
	
			return columnWidthsSum;
		}
	}
}
