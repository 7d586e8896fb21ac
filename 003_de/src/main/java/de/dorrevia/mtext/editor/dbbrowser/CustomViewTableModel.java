package de.dorrevia.mtext.editor.dbbrowser;

import de.dorrevia.util.context.ContextException;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Special {@link TableModel} which provides a custom sort- and selection order of table columns.
 */

public class CustomViewTableModel implements TableModel
{
	/**
	 * Only the columns are remapped; rows are passed through unchanged to this model.
	 */
	private ExtendedTableModel 		mOriginalModel     = null;
	private int[] 					mVisibleColumns   = null; 
	/**
	 * May be null, in which case every column name comes from the original model. When set, entry
	 * i describes view column i.
	 */
	private final Column[] 			mColumns; 

	/**
	 * Constructor
	 * 
	 * @param originalModel the original table model
	 * @param columns the columns to be used from the original model  
	 * @throws ContextException if a column cannot be resolved in the original model
	 */
	public CustomViewTableModel(ExtendedTableModel originalModel, Column[] columns) throws ContextException 
	{
		setOriginalModel(originalModel);
		setVisibleColumns(columns);
		// setOriginalModel must run before setVisibleColumns, which reads the original model's
		// columns.
		mColumns = columns;
	}
	
	/**
	 * Only swaps the model; the column mapping built in the constructor stays as it is.
	 */
	public void setOriginalModel(ExtendedTableModel originalModel)
	{
		mOriginalModel = originalModel;
	}

	/**
	 * Convert the given column id list to a model index list.
	 * 
	 * @param columns the column list
	 */
	private void setVisibleColumns(Column[] columns) throws ContextException
	{
		// Without a column list every original column is shown in its original order, e.g. 3
		// columns give {0, 1, 2}. The count is fixed here and does not follow later changes.
		if (columns == null)
		{
			mVisibleColumns = new int[mOriginalModel.getColumnCount()];
			for (int i = 0; i < mVisibleColumns.length; ++i) 
			{
				mVisibleColumns[i] = i;
			}
		}
		else
		{
			mVisibleColumns = new int[columns.length];
			for (int i = 0; i < mVisibleColumns.length; ++i)
			{
				int columnIndex = mOriginalModel.getColumnIndex(columns[i].getFieldID());
				mVisibleColumns[i] = columnIndex;
			}
		}
	}
	
	/**
	 * Convert the given column index from the custom model to the original model.
	 * 
	 * @param column the column index to be converted
	 * @return the equivalent column index from the original model.
	 */
	private int getOriginalColumn(int column)
	{
		// Any index outside 0..getColumnCount()-1 throws ArrayIndexOutOfBoundsException.
		return mVisibleColumns[column];
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void addTableModelListener(TableModelListener l) 
	{
		// Listeners go straight to the original model, so column indices in the events they get
		// refer to that model, not to this view.
		mOriginalModel.addTableModelListener(l);
	}

	/**
	 * {@inheritDoc}
	 */
	public Class getColumnClass(int columnIndex) 
	{
		return mOriginalModel.getColumnClass(getOriginalColumn(columnIndex));
	}

	/**
	 * {@inheritDoc}
	 */
	public int getColumnCount() 
	{
		return mVisibleColumns.length;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getColumnName(int columnIndex) 
	{
		String name = null;
		if (mColumns != null)
		{
			name = mColumns[columnIndex].getName();
		}
		// A column whose configured name is null falls back to the original model's name.
		return name == null ? mOriginalModel.getColumnName(getOriginalColumn(columnIndex)) : name;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getRowCount() 
	{
		return mOriginalModel.getRowCount();
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getValueAt(int rowIndex, int columnIndex) 
	{
		return mOriginalModel.getValueAt(rowIndex, getOriginalColumn(columnIndex));
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isCellEditable(int rowIndex, int columnIndex) 
	{
		return mOriginalModel.isCellEditable(rowIndex, getOriginalColumn(columnIndex));
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeTableModelListener(TableModelListener l) 
	{
		mOriginalModel.removeTableModelListener(l);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) 
	{
		mOriginalModel.setValueAt(aValue, rowIndex, getOriginalColumn(columnIndex));
	}
}
