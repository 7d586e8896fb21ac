/*
 * Collects one table cell's content and styling while the source is read, then build turns it into
 * a Cell with a Container under the given Row. The order inside build matters: the row's border
 * style goes onto the cell style first, then the table's box borders and padding, then the cell
 * width is pruned and the borders are completed, and only then is the cell created. After that,
 * paragraphs are built into the container with resolved default styles, and an empty container
 * gets a placeholder paragraph.
 */
package de.dorrevia.mtext.tonic.workbench.migration.convert.segments.tables;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.editor.model.TableBorderStyle;
import de.dorrevia.mtext.editor.model.TableCellBorders;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.style.CellStyle;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TableColumnProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnWidth;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.workbench.migration.convert.propertyconverters.PropertyConverter;
import de.dorrevia.mtext.tonic.workbench.migration.convert.propertyconverters.TableStyleConverter;
import de.dorrevia.mtext.tonic.workbench.migration.convert.segments.ParSegment;

import java.util.ArrayList;
import java.util.List;

public class CellSegment
{
	/**
	 * Created lazily and null while nothing has styled the cell. Only then is the cell built
	 * without a style.
	 */
	private CellStyle.Builder mCellStyleBuilder;
	private List<ParSegment> mParSegments = new ArrayList<>();
	/**
	 * Besides being set from outside, build overwrites this with the reference of any paragraph
	 * that carries its own style, so that style carries over to the paragraphs after it.
	 */
	private String mCellParStyleName;
	/**
	 * Null or 1 means no span. Only values above 1 are written to the cell.
	 */
	private Integer mColSpan;
	private static final Log LOG = LogFactory.getLog(CellSegment.class);
	
	public Integer getColSpan()
	{
		return mColSpan;
	}

	public void setColSpan(Integer colSpan) 
	{
		this.mColSpan = colSpan;
	}

	public void setDefaultParStyleReference(String styleName)
	{
		mCellParStyleName = styleName;
	}

	public void addParSegment(ParSegment parSegment) 
	{
		mParSegments.add(parSegment);
	}

	public CellStyle.Builder getNewOrExistingCellStyleBuilder()
	{
		if(mCellStyleBuilder == null)
		{
			mCellStyleBuilder = CellStyle.builder();
		}
		
		return mCellStyleBuilder;
	}

	/**
	 * defaultParStyleName is the fallback paragraph style that RowSegment resolves from the
	 * column, row or table. The two border styles may each be null and are then skipped.
	 */
	public void build(Row parentRow, CellPosition cellPosition, TableBorderStyle rowBorderStyle, TableBorderStyle tableBorderStyle, 
				String defaultParStyleName, List<Column> columnDefinitions)
	{
		if(rowBorderStyle != null)
		{
			LOG.debug("Applicating borders defined on row directly onto Cell");

			TableCellBorders rowBorders = rowBorderStyle.getBorders();
			Borders convertedBaseBorders = null;
			
			// The conversion depends on the border type string. A type not listed here leaves
			// convertedBaseBorders null for the merge below.
			switch(TableStyleConverter.getTableBorderType(rowBorderStyle))
			{
				case "box":
					convertedBaseBorders = TableStyleConverter.resolveBoxBordersForCell(rowBorders, cellPosition);
					break;
					
				// Borders take left, top, right and bottom in that order. Only the outer
				// horizontal lines are used: the top line only for cells where isTop holds, and
				// the bottom line only for cells where isBottom holds.
				case "horizontal":
					convertedBaseBorders = new Borders(
											null, 
											cellPosition.isTop() ? TableStyleConverter.convertToLineStyle(rowBorders.getTop()) : null,
											null,
											cellPosition.isBottom() ? TableStyleConverter.convertToLineStyle(rowBorders.getBottom()) : null);
					break;
					
				// Mirrors the horizontal case: the left line only for cells where isLeft holds and
				// the right line only for cells where isRight holds, with top and bottom left
				// unset.
				case "vertical":
					convertedBaseBorders = new Borders(
												cellPosition.isLeft() ? TableStyleConverter.convertToLineStyle(rowBorders.getLeft()) : null,	
												null,
												cellPosition.isRight() ? TableStyleConverter.convertToLineStyle(rowBorders.getRight()) : null,	
												null);
					break;				
					
				// For simple and empty types, all of the row's borders are converted as a whole,
				// whatever the cell's position.
				case "simple":						
				case "empty":
					convertedBaseBorders = TableStyleConverter.convertToBorders(rowBorders);
					break;
			}
			
			// Because getNewOrExistingCellStyleBuilder is called here, any row border style gives
			// the cell a style builder, and the converted borders are merged with the borders the
			// cell already holds.
			getNewOrExistingCellStyleBuilder().setBorder(TableStyleConverter.mergeBorders(convertedBaseBorders, getNewOrExistingCellStyleBuilder().getBuiltInstance().getBorder()));
			// The padding derived from the row's border definition is merged with any padding
			// already on the cell.
			getNewOrExistingCellStyleBuilder().setPadding(TableStyleConverter.mergeIndets(TableStyleConverter.convertToIndents(rowBorders), getNewOrExistingCellStyleBuilder().getBuiltInstance().getPadding()));
		}
		
		if(tableBorderStyle != null)
		{
			LOG.debug("Applicating box borders defined on table directly onto Cell");
			String styleName = TableStyleConverter.getTableBorderType(tableBorderStyle);
			TableCellBorders tableBorders = tableBorderStyle.getBorders();
			
			// Only a table border of type box is resolved per cell position and placed on the
			// cell. Other table types contribute padding only.
			if(styleName != null && styleName.equals("box"))
			{
				getNewOrExistingCellStyleBuilder().setBorder(TableStyleConverter.mergeBorders(TableStyleConverter.resolveBoxBordersForCell(tableBorders, cellPosition), TableSegment.getDefinedBorders(getNewOrExistingCellStyleBuilder())));
			}
			
			// Still null here only when there was no row border style, the table type was not box,
			// and nothing else had styled the cell. In that case the table padding is set as is,
			// with nothing to merge.
			if(mCellStyleBuilder != null)
			{
				Indents indents = (Indents)mCellStyleBuilder.getBuiltInstance().getLocalProperty(BackgroundBorderProperties.PADDING);
				getNewOrExistingCellStyleBuilder().setPadding(TableStyleConverter.mergeIndets(TableStyleConverter.convertToIndents(tableBorders), indents));
			}
			else
			{
				getNewOrExistingCellStyleBuilder().setPadding(TableStyleConverter.convertToIndents(tableBorders));				
			}
		}
			
		Cell.Builder cellBuilder =  Cell.builder(parentRow);
		
		if(mCellStyleBuilder != null)
		{
			ColumnWidth cellsColumnWidth = (ColumnWidth)mCellStyleBuilder.getBuiltInstance().getLocalProperty(TableColumnProperties.COLUMN_WIDTH);
			
			// A width stored on the cell is removed when the table has non-empty column
			// definitions. With null or empty definitions, the cell keeps its own width.
			if(cellsColumnWidth != null && columnDefinitions != null && !columnDefinitions.isEmpty())
			{
				PropertyConverter.removeStyleProperty(TableColumnProperties.COLUMN_WIDTH, mCellStyleBuilder.getBuiltInstance());
			}
			
			Borders toFinalize = mCellStyleBuilder.getBuiltInstance().getBorder();
			
			if(toFinalize != null)
			{
				// Runs once on the final borders, after both the row merge and the table merge.
				mCellStyleBuilder.setBorder(TableStyleConverter.addMissingBorderAttributes(toFinalize));
			}
			
			cellBuilder.setStyle(mCellStyleBuilder.build());
		}
		
		// A span of 3 is written as "3". A null span or a span of 1 leaves the attribute unset.
		if(mColSpan != null && mColSpan > 1)
		{
			cellBuilder.setColSpan(Integer.toString(mColSpan));
		}

		Cell cell = cellBuilder.build();
		Container contianer = Container.builder(cell).build();
		
		if(!mParSegments.isEmpty())
		{
			// Paragraphs are built in insertion order, and the resolved default changes as they
			// go. For example, with fallback "T", a first paragraph referencing "X", and a second
			// paragraph without a reference, the first keeps "X", mCellParStyleName becomes "X",
			// and the second is also given "X".
			for (ParSegment parSegment : mParSegments) 
			{
				if(parSegment.hasStyleReference())
				{
					mCellParStyleName = parSegment.getStyleReference();
				}
				
				if(mCellParStyleName != null)
				{
					defaultParStyleName = mCellParStyleName;
				}
				
				// A paragraph that already has its own reference is never overwritten.
				if(defaultParStyleName != null && !parSegment.hasStyleReference())
				{
					parSegment.setStyleNameReference(defaultParStyleName);
				}
				
				parSegment.build(contianer);
			}
		}

		// a cell must not stay empty, so it gets an empty paragraph
		if(contianer.getChildCount() == 0)
		{
			// A Par, Span and Text are chained, each created inside the one before.
			Par emptyPar = Par.builder(contianer).build();
			Span emptySpan = Span.builder(emptyPar).build();
			Text.builder(emptySpan).build();
		}
	}
}
