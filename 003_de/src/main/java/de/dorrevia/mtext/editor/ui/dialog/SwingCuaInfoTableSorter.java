package de.dorrevia.mtext.editor.ui.dialog;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * A table model that shows the rows of another model sorted by one column. A click on a column
 * header sorts by that column, ascending first, then descending, then unsorted.
 */
class SwingCuaInfoTableSorter extends AbstractTableModel
{
	private static final long serialVersionUID = 1L;

	/** Sorting status: descending. */
	static final int DESCENDING = -1;
	/** Sorting status: not sorted. */
	static final int NOT_SORTED = 0;
	/** Sorting status: ascending. */
	static final int ASCENDING = 1;

	private final TableModel mModel;
	private int mSortColumn = -1;
	private int mStatus = NOT_SORTED;
	/** View row to model row; null while unsorted or after a change of the model. */
	private Integer[] mViewToModel;

	SwingCuaInfoTableSorter(TableModel model)
	{
		mModel = model;
		mModel.addTableModelListener(new TableModelListener()
		{
			public void tableChanged(TableModelEvent e)
			{
				mViewToModel = null;
				fireTableChanged(new TableModelEvent(SwingCuaInfoTableSorter.this, e.getFirstRow(),
						e.getLastRow(), e.getColumn(), e.getType()));
				if (isSorting())
					fireTableDataChanged();
			}
		});
	}

	TableModel getTableModel()
	{
		return mModel;
	}

	boolean isSorting()
	{
		return mStatus != NOT_SORTED && mSortColumn >= 0;
	}

	/**
	 * Sorts by the column with the status (ASCENDING, DESCENDING or NOT_SORTED).
	 */
	void setSortingStatus(int column, int status)
	{
		mSortColumn = column;
		mStatus = status;
		mViewToModel = null;
		fireTableDataChanged();
	}

	/**
	 * Lets a click on a column header of the table change the sorting.
	 */
	void setTableHeader(final JTableHeader header)
	{
		header.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				int viewColumn = header.columnAtPoint(e.getPoint());
				if (viewColumn < 0)
					return;
				int column = header.getTable().convertColumnIndexToModel(viewColumn);
				int status = column == mSortColumn ? mStatus : NOT_SORTED;
				// ascending -> descending -> unsorted -> ascending
				status = status == ASCENDING ? DESCENDING : (status == DESCENDING ? NOT_SORTED : ASCENDING);
				setSortingStatus(column, status);
			}
		});
	}

	private int modelRow(int viewRow)
	{
		if (!isSorting())
			return viewRow;
		if (mViewToModel == null)
		{
			int count = mModel.getRowCount();
			mViewToModel = new Integer[count];
			for (int i = 0; i < count; i++)
				mViewToModel[i] = i;
			final Collator collator = Collator.getInstance();
			Arrays.sort(mViewToModel, new Comparator<Integer>()
			{
				@SuppressWarnings({ "unchecked", "rawtypes" })
				public int compare(Integer r1, Integer r2)
				{
					Object v1 = mModel.getValueAt(r1, mSortColumn);
					Object v2 = mModel.getValueAt(r2, mSortColumn);
					int result;
					if (v1 == null || v2 == null)
						result = v1 == v2 ? 0 : (v1 == null ? -1 : 1);
					else if (v1 instanceof String || !(v1 instanceof Comparable))
						result = collator.compare(v1.toString(), v2.toString());
					else
						result = ((Comparable) v1).compareTo(v2);
					return mStatus == DESCENDING ? -result : result;
				}
			});
		}
		return mViewToModel[viewRow];
	}

	public int getRowCount()
	{
		return mModel.getRowCount();
	}

	public int getColumnCount()
	{
		return mModel.getColumnCount();
	}

	@Override
	public String getColumnName(int column)
	{
		return mModel.getColumnName(column);
	}

	@Override
	public Class<?> getColumnClass(int column)
	{
		return mModel.getColumnClass(column);
	}

	@Override
	public boolean isCellEditable(int row, int column)
	{
		return mModel.isCellEditable(modelRow(row), column);
	}

	public Object getValueAt(int row, int column)
	{
		return mModel.getValueAt(modelRow(row), column);
	}

	@Override
	public void setValueAt(Object value, int row, int column)
	{
		mModel.setValueAt(value, modelRow(row), column);
	}
}
