/*
 * Base for node editors that show a list value in a multi-select table, with Add, Remove, Down, Up
 * and an optional Open button above it. doFillIntoGrid builds the composite once. A subclass
 * supplies the columns and the add behaviour, while removing and moving work directly on the List
 * held as the viewer input. Every button handler acts on the current selection, then
 * afterPerformActions writes the list back through changeValue, refreshes the table, recomputes
 * which buttons are enabled and returns focus to the table. A selection listener on the viewer
 * keeps the buttons' enabled state in step with the selection.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.tools.xml.config.ui.XMLConfigUIPlugin;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.ide.IDE;

public abstract class MultiValueTableNodeEditor extends BaseNodeEditor {

	/**
	 * Default number of rows the table's height hint is sized for; it is read through
	 * getIntialCountRows, which subclasses can override.
	 */
	public static int INTIAL_COUNT_ROWS = 6;

	private Composite mTableComposite;

	private TableViewer mTableViewer;

	private Button mButtonAdd;

	private Button mButtonRemove;

	private Button mButtonUp;

	private Button mButtonDown;

	/**
	 * Set once by the constructor; when true, createButtons adds the Open button, otherwise
	 * mButtonOpen stays null.
	 */
	private boolean mShowOpenButton;

	private Button mButtonOpen;

	public MultiValueTableNodeEditor() {
		this(false);
	}

	public MultiValueTableNodeEditor(boolean showOpenButton) {
		mShowOpenButton = showOpenButton;
	}

	@Override
	public int getNumberOfControls() {
		return 3;
	}

	@Override
	protected Control getBaseControl() {
		return mTableComposite;
	}

	@Override
	protected int doFillIntoGrid(Composite parent, FormToolkit toolkit,
			int numColumns) {
		// The base layout is filled without the toolkit; the table composite then spans the
		// columns it reported, and one more column is counted for it.
		int cols = super.doFillIntoGrid(parent, null, numColumns);
		createTableComposite(parent, toolkit, cols);
		return cols + 1;
	}

	/**
	 * Called after the content and label providers are set, typically by calling
	 * createTableViewerColumn once per column.
	 */
	protected abstract void createTableColumns();

	/**
	 * Adds to the input for the current selection; a non-null result names the element and column
	 * whose cell editor the Add handler opens afterwards.
	 */
	protected abstract EditObjectContainer performAdd(
			IStructuredSelection selection);

	protected SelectionListener createButtonUpSelectionListener() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection selection = (IStructuredSelection) getViewer()
						.getSelection();
				performMoveUp(selection);
				afterPerformActions();
			}
		};
	}

	/**
	 * changeValue comes first so the model gets the edited list; refresh must run before
	 * updateButtons because the button states read the refreshed table items and selection
	 * indices.
	 */
	private void afterPerformActions() {
		changeValue(getValue());
		refresh();
		updateButtons();
		focusOnTable();
	}

	protected void focusOnTable() {
		mTableViewer.getTable().setFocus();
	}

	/**
	 * Swaps each selected element with its upper neighbour, walking the selection forward so that
	 * adjacent selected rows keep their order: with [A,B,C,D] and B then C selected, B swaps with
	 * A giving [B,A,C,D], then C swaps with A giving [B,C,A,D].
	 */
	@SuppressWarnings("unchecked")
	protected void performMoveUp(IStructuredSelection selection) {
		Iterator iterator = selection.iterator();
		List input = getInput();
		while (iterator.hasNext()) {
			Object o1 = null;
			Object o2 = null;
			o1 = iterator.next();
			int idn = input.indexOf(o1) - 1;
			if (idn > -1) {
				o2 = input.get(idn);
			}
			swap(o1, o2);

		}
	}

	/**
	 * Positions are looked up with indexOf, so each element is found by equals at its first
	 * occurrence; the two set calls then exchange the two slots in place.
	 */
	@SuppressWarnings("unchecked")
	protected void swap(Object o1, Object o2) {
		List input = getInput();
		int newPos1 = input.indexOf(o2);
		int newPos2 = input.indexOf(o1);
		input.set(newPos1, o1);
		input.set(newPos2, o2);
	}

	protected SelectionListener createButtonDownSelectionListener() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection selection = (IStructuredSelection) getViewer()
						.getSelection();
				performMoveDown(selection);
				afterPerformActions();
			}
		};
	}

	/**
	 * Walks the selection backwards, mirroring performMoveUp: with [A,B,C,D] and B,C selected, C
	 * swaps with D giving [A,B,D,C], then B swaps with D giving [A,D,B,C]; walking forwards would
	 * swap B and C with each other and leave the order unchanged.
	 */
	@SuppressWarnings("unchecked")
	protected void performMoveDown(IStructuredSelection selection) {
		Object[] array = selection.toArray();
		List input = getInput();
		for (int i = (array.length - 1); i >= 0; i--) {
			Object o1 = null;
			Object o2 = null;
			o1 = array[i];
			int idn = input.indexOf(o1) + 1;
			if (idn < input.size()) {
				o2 = input.get(idn);
			}
			swap(o1, o2);
		}
	}

	protected SelectionListener createButtonAddSelectionListener() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				TableViewer viewer = getViewer();
				IStructuredSelection selection = (IStructuredSelection) viewer
						.getSelection();
				// performAdd changes the input, and afterPerformActions refreshes before
				// editElement so the new element already has a row whose cell can be edited.
				EditObjectContainer edit = performAdd(selection);
				afterPerformActions();
				if (edit != null) {
					Object obj = edit.getObjectToEdit();
					int col = edit.getColumnToEdit();
					viewer.editElement(obj, col);
					mTableViewer.getTable().setFocus();
				}
			}
		};
	}

	protected SelectionListener createButtonRemoveSelectionListener() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection selection = (IStructuredSelection) getViewer()
						.getSelection();
				performRemove(selection);
				afterPerformActions();
			}
		};
	}

	/**
	 * removeAll drops every element equal to a selected one, so duplicates of a selected value are
	 * removed as well.
	 */
	@SuppressWarnings("unchecked")
	protected void performRemove(IStructuredSelection selection) {
		List<Object> input = (List) mTableViewer.getInput();
		input.removeAll(selection.toList());
	}

	private Composite createTableComposite(Composite parent,
			FormToolkit toolkit, int cols) {

		// The composite is built only on the first call; later calls return the existing one
		// unchanged.
		if (mTableComposite == null) {

			if (toolkit != null) {
				mTableComposite = toolkit.createComposite(parent, SWT.NONE);
			} else {
				mTableComposite = new Composite(parent, SWT.NONE);
			}
			// A single column without margins stacks the button row and the table vertically
			// inside the composite.
			GridLayout gl = new GridLayout(1, false);
			gl.marginWidth = 0;
			gl.marginHeight = 0;
			mTableComposite.setLayout(gl);

			// Created before the viewer so the buttons occupy the first row of the single-column
			// grid.
			createButtons(toolkit);

			mTableViewer = new TableViewer(mTableComposite, SWT.MULTI
					| SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION
					| SWT.BORDER);
			mTableViewer.setContentProvider(getContentProvider());
			mTableViewer.setLabelProvider(getLabelProvider());

			// Keeps Remove, Up, Down and Open in step with every selection change.
			mTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
				public void selectionChanged(SelectionChangedEvent event) {
					updateButtons();
				}
			});

			createTableColumns();

			Table table = mTableViewer.getTable();

			table.setHeaderVisible(getHeaderVisible());
			table.setLinesVisible(getLinesVisible());

			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);

			// The hint covers the initial row count, for example six rows of 18 pixels give 108
			// pixels; the table can still grow because it fills in both directions.
			gd.heightHint = table.getItemHeight() * getIntialCountRows();
			mTableViewer.getControl().setLayoutData(gd);
			// Layout data for the whole composite comes from createGridData, using the column
			// count passed in by doFillIntoGrid.
			mTableComposite.setLayoutData(createGridData(cols));
		}

		return mTableComposite;
	}

	protected int getIntialCountRows() {
		return INTIAL_COUNT_ROWS;
	}

	protected boolean getHeaderVisible() {
		return true;
	}

	protected boolean getLinesVisible() {
		return true;
	}

	/**
	 * Buttons are created in the order Add, Remove, Down, Up and optional Open, which is their
	 * left-to-right order in the FillLayout, with 5 pixels between them. All except Add start
	 * disabled until updateButtons sees a selection.
	 */
	private void createButtons(FormToolkit toolkit) {

		Composite buttonsComposite = null;
		if (toolkit != null) {
			buttonsComposite = toolkit.createComposite(mTableComposite,
					SWT.NONE);
		} else {
			buttonsComposite = new Composite(mTableComposite, SWT.NONE);
		}
		FillLayout fl = new FillLayout();
		fl.spacing = 5;
		buttonsComposite.setLayout(fl);

		if (toolkit != null) {
			mButtonAdd = toolkit.createButton(buttonsComposite, null, SWT.PUSH);
			mButtonRemove = toolkit.createButton(buttonsComposite, null,
					SWT.PUSH);
			mButtonDown = toolkit
					.createButton(buttonsComposite, null, SWT.PUSH);
			mButtonUp = toolkit.createButton(buttonsComposite, null, SWT.NONE);
		} else {
			mButtonAdd = new Button(buttonsComposite, SWT.PUSH);
			mButtonRemove = new Button(buttonsComposite, SWT.PUSH);
			mButtonDown = new Button(buttonsComposite, SWT.PUSH);
			mButtonUp = new Button(buttonsComposite, SWT.PUSH);
		}
		mButtonAdd.setImage(CommonPlugin.getImage("icons/add.gif"));
		mButtonAdd.addSelectionListener(createButtonAddSelectionListener());

		mButtonRemove.setImage(CommonPlugin.getImage("icons/delete.gif"));
		mButtonRemove.setEnabled(false);
		mButtonRemove.addSelectionListener(createButtonRemoveSelectionListener());

		mButtonDown.setEnabled(false);
		mButtonDown.addSelectionListener(createButtonDownSelectionListener());
		mButtonDown.setImage(CommonPlugin.getImage("icons/arrow_down.gif"));

		mButtonUp.setEnabled(false);
		mButtonUp.addSelectionListener(createButtonUpSelectionListener());
		mButtonUp.setImage(CommonPlugin.getImage("icons/arrow_up.gif"));

		// The Open button exists only when the constructor flag is set; clicking it opens the
		// files returned by getSelectedFiles.
		if (mShowOpenButton) {
			if (toolkit != null) {
				mButtonOpen = toolkit.createButton(buttonsComposite, null,
						SWT.PUSH | SWT.FLAT);
			} else {
				mButtonOpen = new Button(buttonsComposite, SWT.PUSH);
			}
			mButtonOpen.setImage(XMLConfigUIPlugin
					.getImage("icons/open_editor.gif"));
			mButtonOpen.setEnabled(false);
			mButtonOpen
					.addSelectionListener(SelectionListener
							.widgetSelectedAdapter(evt -> openFileInEditor()));
		}
	}

	/**
	 * For a non-empty selection, Up is enabled when the first selection index is above 0, and Down
	 * when the last index is below the final row. For example, in a five-row table with rows 0 and
	 * 2 selected, Up is off and Down is on. Remove needs only a selection, and Open needs
	 * getSelectedFiles to return at least one file.
	 */
	protected void updateButtons() {

		if (mTableViewer.getSelection().isEmpty()) {
			mButtonRemove.setEnabled(false);
			mButtonUp.setEnabled(false);
			mButtonDown.setEnabled(false);

			if (mButtonOpen != null) {
				mButtonOpen.setEnabled(false);
			}

		} else {

			mButtonRemove.setEnabled(true);

			int[] selectionIndices = mTableViewer.getTable()
					.getSelectionIndices();

			if (selectionIndices[0] > 0) {
				mButtonUp.setEnabled(true);
			} else {
				mButtonUp.setEnabled(false);
			}
			TableItem[] items = mTableViewer.getTable().getItems();
			if (selectionIndices[selectionIndices.length - 1] < (items.length - 1)) {
				mButtonDown.setEnabled(true);
			} else {
				mButtonDown.setEnabled(false);
			}

			if (mButtonOpen != null) {
				mButtonOpen.setEnabled(getSelectedFiles().length > 0);
			}
		}
	}

	/**
	 * The list itself becomes the viewer input; moves and removals then modify it in place, and
	 * getInput returns the same list.
	 */
	@SuppressWarnings("unchecked")
	protected void setInput(List input) {
		mTableViewer.setInput(input);
	}

	@SuppressWarnings("unchecked")
	protected List getInput() {
		return (List) mTableViewer.getInput();
	}

	protected void refresh() {
		mTableViewer.refresh();
	}

	protected TableViewer getViewer() {
		return mTableViewer;
	}

	/**
	 * Columns made here are resizable but not moveable; the overload below lets the caller choose
	 * both.
	 */
	protected TableViewerColumn createTableViewerColumn(String title, int width) {
		final TableViewerColumn viewerColumn = new TableViewerColumn(
				mTableViewer, SWT.NONE);
		final TableColumn column = viewerColumn.getColumn();
		setColumnData(column, title, width, true, false);
		return viewerColumn;
	}

	protected TableViewerColumn createTableViewerColumn(String title,
			int width, boolean resizable, boolean moveable) {
		final TableViewerColumn viewerColumn = new TableViewerColumn(
				mTableViewer, SWT.NONE);
		final TableColumn column = viewerColumn.getColumn();
		setColumnData(column, title, width, resizable, moveable);
		return viewerColumn;
	}

	private void setColumnData(TableColumn column, String title, int width,
			boolean resizable, boolean moveable) {
		column.setText(title);
		column.setWidth(width);
		column.setResizable(resizable);
		column.setMoveable(moveable);
	}

	/**
	 * Every column shows element.toString() with no image, and the listener methods do nothing, so
	 * subclasses with several columns normally override this.
	 */
	public IBaseLabelProvider getLabelProvider() {
		return new ITableLabelProvider() {

			@Override
			public void removeListener(ILabelProviderListener listener) {
			}

			@Override
			public boolean isLabelProperty(Object element, String property) {
				return false;
			}

			@Override
			public void dispose() {
			}

			@Override
			public void addListener(ILabelProviderListener listener) {
			}

			@Override
			public String getColumnText(Object element, int columnIndex) {
				return element.toString();
			}

			@Override
			public Image getColumnImage(Object element, int columnIndex) {
				return null;
			}
		};
	}

	/**
	 * ArrayContentProvider accepts the List input and yields its elements in list order.
	 */
	public IStructuredContentProvider getContentProvider() {
		return new ArrayContentProvider();
	}

	/**
	 * Pairs an element with a column index, telling the Add handler which cell editor to open
	 * after performAdd.
	 */
	protected class EditObjectContainer {

		private Object mObjectToEdit;

		private int mColumnToEdit;

		protected EditObjectContainer(Object objectToEdit, int columnToEdit) {
			mObjectToEdit = objectToEdit;
			mColumnToEdit = columnToEdit;
		}

		public int getColumnToEdit() {
			return mColumnToEdit;
		}

		public Object getObjectToEdit() {
			return mObjectToEdit;
		}
	}

	/**
	 * Returns no files here, so the Open button stays disabled unless a subclass returns some.
	 */
	protected IFile[] getSelectedFiles() {
		return new IFile[] {};
	}

	/**
	 * The editors open later on the UI thread through asyncExec. Each file opens in the active
	 * page and is activated; a PartInitException stops the loop and shows its message in an error
	 * dialog.
	 */
	private void openFileInEditor() {
		final IFile[] files = getSelectedFiles();
		if (files != null) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					IWorkbenchWindow window = PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow();
					IWorkbenchPage page = window.getActivePage();
					try {
						for (IFile file : files) {
							IDE.openEditor(page, file, true);
						}
					} catch (PartInitException e) {
						CommonPlugin.displayErrorMessage(getShell(), "Error",
								e.getMessage());
					}
				}
			});
		}
	}

}
