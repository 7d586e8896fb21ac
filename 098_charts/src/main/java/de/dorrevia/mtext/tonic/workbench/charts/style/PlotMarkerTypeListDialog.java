/*
 * Shows a list of plot marker types in a one-column table and lets the user insert, remove,
 * reorder and re-pick entries through keys, buttons, a popup menu and an in-place combo box. Table
 * rows are Integer indices into the dialog's array, and the label provider and editing support
 * turn each index back into a value through the current table input. Insert and remove build a new
 * array, so they must hand it to the TableInput before refreshing; moves and cell edits change the
 * shared array in place. The edited array is read back through getResult.
 */
package de.dorrevia.mtext.tonic.workbench.charts.style;

import de.dorrevia.mtext.tonic.charts.style.proptypes.PlotMarkerType;
import de.dorrevia.mtext.tonic.workbench.charts.Messages;

import java.util.Arrays;
import java.util.HashMap;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class PlotMarkerTypeListDialog extends Dialog
{
	/**
	 * Working copy of the list. Insert and remove replace it, moves and cell edits change it in
	 * place, and the TableInput must always hold this same reference.
	 */
	private PlotMarkerType[] mPlotMarkerTypes;
	private TableViewer mPlotMarkerTypeTable;

	/**
	 * Row elements are the indices 0..n-1 rather than the marker values, so equal marker types in
	 * several rows still give distinct elements.
	 */
	private static class TableInput
	{
		private PlotMarkerType[] mContent;

        public TableInput(PlotMarkerType[] content)
        {
            mContent = content;
        }

        /**
         * For a content array of length 3 this returns [0, 1, 2].
         */
        public Object[] getElements()
		{
			Object[] result = new Object[mContent.length];
			for (int i = 0; i < result.length; i++)
			{
				result[i] = i;
			}
			return result;
		}

		/**
		 * Returns null for anything that is not an Integer. An index past the end of the array
		 * throws.
		 */
		public PlotMarkerType getPlotMarkerType(Object element)
		{
			if (element instanceof Integer)
			{
				return mContent[((Integer) element).intValue()];
			}

			return null;
		}
		
		public void setPlotMarkerTypes(PlotMarkerType[] content)
		{
            mContent = content;
        }
	}
	
	/**
	 * A TableInput yields its index elements, and any other input is shown as a single row holding
	 * that input.
	 */
	private static class TableContentProvider implements IStructuredContentProvider
	{
		public Object[] getElements(Object inputElement)
		{
			if (inputElement instanceof TableInput)
			{
				return ((TableInput) inputElement).getElements();
			}
			else
			{
				return new Object[] { inputElement };
			}
		}

		public void dispose()
		{
			// nothing to do
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
		{
			// nothing to do
		}
	}
	
	/**
	 * Reads the viewer's current input on every update, so it picks up the array that insert and
	 * remove set on the input.
	 */
	private static class TableLabelProvider extends CellLabelProvider
	{
		private final HashMap<Object, Image> mImageCache = new HashMap<>();
		private final TableViewer mTableViewer;

		public TableLabelProvider(TableViewer tableViewer)
		{
            mTableViewer = tableViewer;
        }

        /**
         * Images hold operating-system resources, so each cached image is disposed when the
         * provider is.
         */
        @Override
        public void dispose()
        {
        	super.dispose();
        	
            for (Image image : mImageCache.values())
            {
                image.dispose();
            }
            
            mImageCache.clear();
        }
		
		public Image getImage(PlotMarkerType element)
		{
			Image result = mImageCache.get(element);
			
			return result;
        }
		
		/**
		 * The element is a row index. A row with no value gets an empty cell, which clears any
		 * text or image left over from an earlier use of that cell.
		 */
		public void update(ViewerCell cell)
		{
			Object element = cell.getElement();
			TableInput input = (TableInput) mTableViewer.getInput();
			PlotMarkerType value = input.getPlotMarkerType(element);

			if (value != null)
			{
				cell.setImage(getImage(value));
				
				StyledString text = new StyledString(PlotMarkerTypeListObject.getValueString(value));
				cell.setStyleRanges(text.getStyleRanges());
				cell.setText(text.getString());
			}
			else
			{
				cell.setImage(null);
				cell.setText("");
			}
		}
	}
	
	/**
	 * Combo entries are all PlotMarkerType constants in declaration order. Both createLabels and
	 * mValues call values(), so combo index i stands for mValues[i].
	 */
	private static class PlotMarkerTypeCellEditor extends ComboBoxCellEditor
	{
		private final PlotMarkerType[] mValues;

		public PlotMarkerTypeCellEditor(Composite parent)
		{
			super(parent, createLabels());
			mValues = PlotMarkerType.values();
		}
		
		private static String[] createLabels()
		{
			PlotMarkerType[] values = PlotMarkerType.values();
			String[] result = new String[values.length];

			for (int i = 0; i < result.length; i++)
			{
				result[i] = PlotMarkerTypeListObject.getValueString(values[i]);
			}
			
			return result;
		}

		/**
		 * The superclass value is the selected combo index, and -1 means nothing is selected. That
		 * case yields null, which the editing support's setValue ignores.
		 */
		@Override
		protected Object doGetValue()
		{
			Object value = super.doGetValue();
			int idx = (Integer) value;
			return idx < 0 ? null : mValues[idx];
		}
		
		/**
		 * Linear search for the value's position. A value that matches no entry, such as null,
		 * sets index -1, so the combo shows no selection.
		 */
		@Override
		protected void doSetValue(Object value)
		{
			int indexOf = -1;
			
			for (int i = 0; i < mValues.length; i++)
            {
	            if (mValues[i].equals(value))
	            {
	            	indexOf = i;
	            	break;
	            }
            }
			
			super.doSetValue(indexOf);
		}
	}

	/**
	 * Copies the given array, so edits never touch the caller's array. A null array starts the
	 * dialog with an empty list.
	 */
	public PlotMarkerTypeListDialog(Shell parentShell, PlotMarkerType[] plotMarkerTypes)
	{
		super(parentShell);
		mPlotMarkerTypes = plotMarkerTypes == null ? new PlotMarkerType[0] : Arrays.copyOf(plotMarkerTypes, plotMarkerTypes.length, PlotMarkerType[].class);
	}

	protected boolean isResizable()
	{
		return false;
	}
	
	@Override
	protected Control createDialogArea(Composite parent)
	{
		getShell().setText(Messages.getString("PlotMarkerTypeListDialog.DialogTitle"));

		final FormToolkit formToolkit = new FormToolkit(getShell().getDisplay());
		// The toolkit is disposed together with the dialog shell.
		getShell().addDisposeListener(e -> formToolkit.dispose());
		
		Composite result = (Composite) super.createDialogArea(parent);
		formToolkit.adapt(result);
		// The cast relies on the superclass dialog area using a GridLayout.
		GridLayout layout = (GridLayout) result.getLayout();
		layout.numColumns = 1;
		
		mPlotMarkerTypeTable = new TableViewer(result, SWT.FULL_SELECTION);
		Table table = mPlotMarkerTypeTable.getTable();
		GridData tableLayoutData = new GridData(GridData.FILL_BOTH | GridData.GRAB_VERTICAL);
		tableLayoutData.heightHint = 160;
		table.setLayoutData(tableLayoutData);
		
		table.setHeaderVisible(false);
		mPlotMarkerTypeTable.setContentProvider(new TableContentProvider());
		
		TableViewerColumn col = new TableViewerColumn(mPlotMarkerTypeTable, SWT.LEFT, 0);
		col.setLabelProvider(new TableLabelProvider(mPlotMarkerTypeTable));
		
		// Keeps the single column as wide as the table, less 17 pixels, whenever the table is
		// resized.
		table.addControlListener(ControlListener.controlResizedAdapter(e ->
		{
			col.getColumn().setWidth(table.getSize().x - 17);
		}));
		
		col.setEditingSupport(new EditingSupport(mPlotMarkerTypeTable)
		{
			private PlotMarkerTypeCellEditor mCellEditor;

			// Writes the chosen value into the dialog array at the row's index and refreshes only
			// that row. A null value, meaning no combo selection, leaves the entry unchanged.
			protected void setValue(Object element, Object value)
			{
				if (value == null)
				{
					return;
				}
				int idx = (Integer) element;
				mPlotMarkerTypes[idx] = (PlotMarkerType) value;
				mPlotMarkerTypeTable.refresh(element);
			}
			
			protected Object getValue(Object element)
			{
				int idx = (Integer) element;
				return mPlotMarkerTypes[idx];
			}
			
			// Reuses one combo editor, created on first use, and presets it to the row's current
			// value before each edit.
			protected CellEditor getCellEditor(Object element)
			{
				// One combo editor is created on first use and preset to the row's current
				// value for every edit.
				if (mCellEditor == null)
				{
					mCellEditor = new PlotMarkerTypeCellEditor(mPlotMarkerTypeTable.getTable());
				}
				mCellEditor.doSetValue(getValue(element));
				return mCellEditor;
			}
			
			protected boolean canEdit(Object element)
			{
				return true;
			}
		});
		
		mPlotMarkerTypeTable.setInput(new TableInput(mPlotMarkerTypes));
		
		// Insert, Delete and F2 act only without modifier keys. Ctrl+Up and Ctrl+Down set doit to
		// false, so the table does not also move its selection before the swap reselects the moved
		// row.
		table.addKeyListener(KeyListener.keyPressedAdapter(e ->
		{
			if (e.keyCode == SWT.INSERT && e.stateMask == 0)
			{
				insertPlotMarkerType();
			}
			else if (e.keyCode == SWT.DEL && e.stateMask == 0)
			{
				removePlotMarkerType();
			}
			else if (e.keyCode == SWT.F2 && e.stateMask == 0)
			{
				editPlotMarkerType();
			}
			else if (e.keyCode == SWT.ARROW_UP && e.stateMask == SWT.CTRL)
			{
				e.doit = false;
				moveUpPlotMarkerType();
			}
			else if (e.keyCode == SWT.ARROW_DOWN && e.stateMask == SWT.CTRL)
			{
				e.doit = false;
				moveDownPlotMarkerType();
			}
		}));
		
		// Four equal-width columns hold the four buttons. Edit has no button and is reached only
		// through F2 or the menu.
		Composite buttonPanel = formToolkit.createComposite(result, SWT.NONE);
		buttonPanel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		GridLayout toolbarLayout = new GridLayout();
		toolbarLayout.numColumns = 4;
		toolbarLayout.makeColumnsEqualWidth = true;
		buttonPanel.setLayout(toolbarLayout);
		
		SelectionListener editListener = SelectionListener.widgetSelectedAdapter(e ->
		{
			editPlotMarkerType();
		});
		
		SelectionListener insertListener = SelectionListener.widgetSelectedAdapter(e ->
		{
			insertPlotMarkerType();
		});

		SelectionListener removeListener = SelectionListener.widgetSelectedAdapter(e ->
		{
			removePlotMarkerType();
		});

		SelectionListener upListener = SelectionListener.widgetSelectedAdapter(e ->
		{
			moveUpPlotMarkerType();
		});

		SelectionListener downListener = SelectionListener.widgetSelectedAdapter(e ->
		{
			moveDownPlotMarkerType();
		});

		GridData buttonLayoutData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		buttonLayoutData.widthHint = 95;

		Button addButton = formToolkit.createButton(buttonPanel, Messages.getString("PlotMarkerTypeListDialog.InsertButton"), SWT.PUSH);
		addButton.addSelectionListener(insertListener);
		addButton.setLayoutData(buttonLayoutData);
		
		Button removeButton = formToolkit.createButton(buttonPanel, Messages.getString("PlotMarkerTypeListDialog.RemoveButton"), SWT.PUSH);
		removeButton.addSelectionListener(removeListener);
		removeButton.setLayoutData(buttonLayoutData);
		
		Button upButton = formToolkit.createButton(buttonPanel, Messages.getString("PlotMarkerTypeListDialog.UpButton"), SWT.PUSH);
		upButton.addSelectionListener(upListener);
		upButton.setLayoutData(buttonLayoutData);
		
		Button downButton = formToolkit.createButton(buttonPanel, Messages.getString("PlotMarkerTypeListDialog.DownButton"), SWT.PUSH);
		downButton.addSelectionListener(downListener);
		downButton.setLayoutData(buttonLayoutData);

		// The text after the tab in each menu label shows the matching keyboard shortcut.
		Menu popup = new Menu(table);
		
		createMenuItem(popup, editListener, Messages.getString("PlotMarkerTypeListDialog.EditMenuItem") + "\tF2");

		createMenuItem(popup, insertListener, Messages.getString("PlotMarkerTypeListDialog.InsertMenuItem") + "\tInsert");

		createMenuItem(popup, removeListener, Messages.getString("PlotMarkerTypeListDialog.RemoveMenuItem") + "\tDelete");

		createMenuItem(popup, upListener, Messages.getString("PlotMarkerTypeListDialog.UpMenuItem") + "\tCtrl+Up");

		createMenuItem(popup, downListener, Messages.getString("PlotMarkerTypeListDialog.DownMenuItem") + "\tCtrl+Down");

		table.setMenu(popup);

		table.setFocus();

		// Selects the first row when there is one, so keyboard commands have a target right away.
		if (mPlotMarkerTypes.length > 0)
		{
			table.setSelection(0);
		}

		result.pack();
		
		return result;
	}

    private void createMenuItem(Menu popup, SelectionListener editListener, String label)
    {
    	MenuItem editMenu = new MenuItem(popup, SWT.NONE);
        editMenu.setText(label);
        editMenu.addSelectionListener(editListener);
    }
    
	/**
	 * Returns a new provider instance, not the one installed on the table.
	 */
	public IContentProvider getContentProvider()
	{
		return new TableContentProvider();
	}

	/**
	 * Returns the dialog's own array, which already reflects all edits made so far.
	 */
	public PlotMarkerType[] getResult()
	{
		return mPlotMarkerTypes;
	}
	
	/**
	 * Inserts CIRCLE just after the selected row. With no selection, sel is -1 and the new entry
	 * goes to the front. For example, with [A, B, C] and sel 1, insertPos is 2 and the result is
	 * [A, B, CIRCLE, C], with row 2 selected.
	 */
	void insertPlotMarkerType()
	{
		Table table = mPlotMarkerTypeTable.getTable();
		int sel = table.getSelectionIndex();
		
		PlotMarkerType[] newValue = new PlotMarkerType[mPlotMarkerTypes.length + 1];
		int insertPos = sel + 1;
		System.arraycopy(mPlotMarkerTypes, 0, newValue, 0, insertPos);
		newValue[insertPos] = PlotMarkerType.CIRCLE;
		System.arraycopy(mPlotMarkerTypes, insertPos, newValue, insertPos + 1, mPlotMarkerTypes.length - insertPos);
		mPlotMarkerTypes = newValue;
		
		// The input still references the old array, so it must be updated before refreshing or the
		// viewer would show stale rows.
		TableInput input = (TableInput) mPlotMarkerTypeTable.getInput();
		input.setPlotMarkerTypes(mPlotMarkerTypes);
		
		mPlotMarkerTypeTable.refresh();
		selectPlotMarkerType(table, insertPos);
	}
	
	private void selectPlotMarkerType(Table table, int insert)
    {
	    table.setSelection(insert);
		table.showSelection();
		table.setFocus();
    }

	/**
	 * Removes the selected entry and keeps a nearby row selected. For example, with [A, B, C] and
	 * sel 1, A is copied, then C is copied into slot 1, giving [A, C] with row 1 (C) selected.
	 * Removing the last row (sel 2) selects the new last row. Emptying the list leaves nothing
	 * selected.
	 */
	void removePlotMarkerType()
	{
		Table table = mPlotMarkerTypeTable.getTable();
		int sel = table.getSelectionIndex();
		
		if (sel < 0)
		{
			return;
		}
		
		PlotMarkerType[] newValue = new PlotMarkerType[mPlotMarkerTypes.length - 1];
		
		if (sel > 0)
		{
			System.arraycopy(mPlotMarkerTypes, 0, newValue, 0, sel);
		}
		
		// Skipped when the last row is removed, since nothing follows it.
		if (sel < newValue.length)
		{
			System.arraycopy(mPlotMarkerTypes, sel + 1, newValue, sel, newValue.length - sel);
		}
		
		mPlotMarkerTypes = newValue;

		TableInput input = (TableInput) mPlotMarkerTypeTable.getInput();
		input.setPlotMarkerTypes(mPlotMarkerTypes);

		mPlotMarkerTypeTable.refresh();
		
		if (sel < mPlotMarkerTypes.length)
		{
			selectPlotMarkerType(table, sel);
		}
		else if (mPlotMarkerTypes.length > 0)
		{
			selectPlotMarkerType(table, mPlotMarkerTypes.length - 1);
		}
	}

	/**
	 * Opens the combo editor on the selected row. The Integer sel passed to editElement equals
	 * that row's element, because elements are indices.
	 */
	void editPlotMarkerType()
	{
		Table table = mPlotMarkerTypeTable.getTable();
		int sel = table.getSelectionIndex();

		if (sel < 0)
		{
			return;
		}
		
		mPlotMarkerTypeTable.editElement(sel, 0);
	}

	/**
	 * Swaps the selected entry with the one above it in place, so the TableInput needs no update.
	 * Nothing happens with no selection or on the first row.
	 */
	void moveUpPlotMarkerType()
	{
		Table table = mPlotMarkerTypeTable.getTable();
		int sel = table.getSelectionIndex();

		if (sel < 1)
		{
			return;
		}

		PlotMarkerType temp = mPlotMarkerTypes[sel - 1];
		mPlotMarkerTypes[sel - 1] = mPlotMarkerTypes[sel];
		mPlotMarkerTypes[sel] = temp;

		mPlotMarkerTypeTable.refresh();
		selectPlotMarkerType(table, sel - 1);
	}

	/**
	 * Returns when there is no selection, fewer than two entries, or the selection is already the
	 * last row.
	 */
	void moveDownPlotMarkerType()
	{
		Table table = mPlotMarkerTypeTable.getTable();
		int sel = table.getSelectionIndex();

		if (sel < 0 || mPlotMarkerTypes.length < 2 || sel >= mPlotMarkerTypes.length - 1)
		{
			return;
		}

		PlotMarkerType temp = mPlotMarkerTypes[sel];
		mPlotMarkerTypes[sel] = mPlotMarkerTypes[sel + 1];
		mPlotMarkerTypes[sel + 1] = temp;

		mPlotMarkerTypeTable.refresh();
		selectPlotMarkerType(table, sel + 1);
	}
}
