/*
 * Drives a grid picker in which the user chooses the row and column count of a new table. Mouse
 * moves and arrow keys change the selected size in the shared Model. The visible grid then grows
 * to one cell beyond the selection, up to a column cap and 20 rows. The column cap is derived
 * once, in the constructor, by measuring a throwaway one-cell table against the width of the
 * surrounding container view. A button-1 click or Enter hands the model to the action as its data,
 * performs it and closes the tool.
 */
package de.dorrevia.mtext.tonic.ui.tool;

import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.ContainerParent;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.ParElement;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.RowElement;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.controller.ViewFinder;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsManager;
import de.dorrevia.mtext.tonic.view.ContainerView;
import de.dorrevia.mtext.tonic.view.ParentedView;

public class TableInsertionToolController extends AbstractToolController<TableInsertionToolController, TableInsertionToolController.Model>
{
	private final int mCellWidth;
	private final int mCellHeight;
	private final int mColumnMaxCount;

	public TableInsertionToolController(Action action, int cellWidth, int cellHeight)
	{
		// The grid starts at 3 by 3 with nothing selected, and the constructor then selects 1 by 1
		// without firing an event.
		super(action, new TableInsertionToolController.Model(3, 3, 0, 0));
		mCellWidth = cellWidth;
		mCellHeight = cellHeight;
		// The action and its parameter must be available here, because the cap is computed once
		// and is used by every later clamp.
		mColumnMaxCount = getColumnMaxCount();
		getModel().updateSelection(1, 1);
	}

	public void mouseMoved(int x, int y, int button)
	{
		// Only moves with no button pressed change the selection.
		if (button != 0)
			return;
		if (x <= 0 || y <= 0)
			return; // Mouse positions outside the selection are not handled

		// Example: with mCellWidth 20, x = 45 gives 45 / 20 + 1 = 3 columns before the cap is
		// applied.
		final int col = Math.min(mColumnMaxCount, x / mCellWidth + 1);
		final int row = Math.min(20, y / mCellHeight + 1);
		changeSelectionSize(getModel(), col, row);
	}

	private int getColumnMaxCount()
	{
		final TableInsertParameter parameter =(TableInsertParameter)getAction().getParameter();
		if (parameter != null)
		{
			final ContainerView containerView = ViewFinder.getParentView(parameter.getView(), ContainerView.class);
			final ContainerElement container = ElementFinder.getParentContainerElement(parameter.getElement());
			if (container != null && containerView != null)
				return columnCount(container, containerView, parameter.getFontManager());
		}
		// Without a parameter, container element or container view, 20 columns are allowed.
		return 20;
	}

	public static int columnCount(ContainerElement container, ContainerView view, FontMetricsManager fontManager)
	{
		// A detached sample table with a single paragraph and span stands in for a real column, so
		// the minimum width reflects the container's styles and font.
		final Table table = new EmptyTableBuilder(container).build();
		final int minWidth = TableElementResizeParameter.getColumnMinWidth(table, 0, fontManager);
		// Example: a container view 400000 wide and a minimum column width of 20000 allow 20
		// columns.
		return view.getSize().getX() / minWidth;
	}

	private void changeSelectionSize(Model model, int col, int row)
	{
		final boolean selectionChanged = model.updateSelection(col, row);
		// The grid is grown to one cell past the selection so there is always a next cell to move
		// into; growGrid never shrinks it.
		final boolean sizeChanged = model.growGrid(Math.min(mColumnMaxCount, col + 1), Math.min(20, row + 1));

		// A single event covers both changes.
		if (selectionChanged || sizeChanged)
			fireModelChangedEvent(model);
	}

	private void createTable()
	{
		final Model model = getModel();
		setActionData(model);
		performAction();
		fireCloseEvent();
	}

	public void mouseClicked(int x, int y, int button)
	{
		if (button == 1)
		{
			createTable();
		}
	}

	public void onEnterKey()
	{
		createTable();
	}

	public void onKeySelectionChange(int colsIncrement, int rowsIncrement)
	{
		final Model model = getModel();

		final int newColsCount = model.getSelectedCols() + colsIncrement;
		final int newRowsCount = model.getSelectedRows() + rowsIncrement;
		// Steps that would leave the range of 1 to the cap are ignored rather than clamped.
		if (newColsCount > 0 && newRowsCount > 0 && newColsCount <= mColumnMaxCount && newRowsCount <= 20)
		{
			changeSelectionSize(model, newColsCount, newRowsCount);
		}
	}

	/**
	 * Called when view of element changed (column count might be larger than the previous one)
	 * 
	 * @param columnCount new column count
	 */
	public void updateColumnCount(int columnCount)
	{
		final Model model = getModel();
		// Only the column count may change here; passing the current row count leaves rows
		// untouched.
		if (model.growGrid(Math.min(mColumnMaxCount, columnCount),  model.getAvailableRows()))
		{
			fireModelChangedEvent(model);
		}
	}

	public interface Listener extends AbstractToolController.Listener<TableInsertionToolController, Model> { }

	/**
	 * Available counts are the size of the grid shown, and selected counts are the table size that
	 * will be created.
	 */
	public static class Model extends AbstractToolController.Model<TableInsertionToolController>
	{
		private int mAvailableRows;
		private int mAvailableCols;
		private int mSelectedRows;
		private int mSelectedCols;

		Model(int availableCols, int availableRows, int selectedCols, int selectedRows)
		{
			mAvailableCols = availableCols;
			mAvailableRows = availableRows;
			mSelectedCols = selectedCols;
			mSelectedRows = selectedRows;
		}

		public int getAvailableRows()
		{
			return mAvailableRows;
		}

		public int getAvailableCols()
		{
			return mAvailableCols;
		}

		public int getSelectedRows()
		{
			return mSelectedRows;
		}

		public int getSelectedCols()
		{
			return mSelectedCols;
		}

		/**
		 * Reports true if either count changed, which tells callers whether an event is needed.
		 */
		private boolean updateSelection(final int cols, final int rows)
		{
			boolean result = false;
			if (cols != mSelectedCols)
			{
				mSelectedCols = cols;
				result = true;
			}
			if (rows != mSelectedRows)
			{
				mSelectedRows = rows;
				result = true;
			}
			return result;
		}

		/**
		 * Only enlarges each dimension, so a later smaller request leaves the grid as it is.
		 */
		private boolean growGrid(final int cols, final int rows)
		{
			boolean result = false;
			if (cols > mAvailableCols)
			{
				mAvailableCols = cols;
				result = true;
			}
			if (rows > mAvailableRows)
			{
				mAvailableRows = rows;
				result = true;
			}
			return result;
		}
    }

	private static class EmptyTableBuilder extends ContentElement.Builder<Table, EmptyTableBuilder, ContainerElement>
	{
		private EmptyTableBuilder(ContainerElement parent)
		{
			super(parent);
		}

		@Override
		protected Table createInstance()
		{
			// Builds a table, row, cell, container, paragraph and span chain so that measuring has
			// a paragraph with a span whose font can be loaded.
			final Table table = Table.builder(null).build();
			final RowElement row = (RowElement) Row.builder(table).build();
			final ContainerParent cell = (ContainerParent) Cell.builder(row).build();
			final ContainerElement container = (ContainerElement) Container.builder(cell).build();
			final ParElement par = (ParElement) Par.builder(container).build();
			Span.builder(par).build();
			return table;
		}

		@Override
		public void addToParent(Table builtInstance)
		{
			//NOOP
		}
	}

	/**
	 * Parameter of the insertion action, read by getColumnMaxCount to find the container and the
	 * fonts for measuring.
	 */
	public static class TableInsertParameter
	{
		private final Element mElement;
		private final ParentedView mView;
		private final FontMetricsManager mFontManager;

		public TableInsertParameter(Element element, ParentedView view, FontMetricsManager fontManager)
		{
			mElement = element;
			mView = view;
			mFontManager = fontManager;
		}

		public Element getElement()
		{
			return mElement;
		}

		public ParentedView getView()
		{
			return mView;
		}

		public FontMetricsManager getFontManager()
		{
			return mFontManager;
		}
	}
 }
