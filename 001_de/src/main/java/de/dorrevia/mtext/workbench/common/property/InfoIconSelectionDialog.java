/*
 * Shows a modal grid of the 72 info icons "app1" to "app72" and lets the user pick one by mouse or
 * keyboard. IconContentProvider builds 9 rows of 9 strings, each starting with an empty spacer
 * cell followed by 8 icon names. Each IconLabelProvider loads and caches the icon images for its
 * column. The chosen icon is kept as a prefixed name in mSelectedIndex, which controls both cell
 * highlighting and the dialog result. setSelectedIndex depends on the OK button, so the initial
 * selection is applied only after createContents has built the button bar.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.workbench.common.Messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.dialogs.SelectionDialog;

public class InfoIconSelectionDialog extends SelectionDialog {
	/**
	 * Nine table columns, where column 0 is a 1-pixel spacer, so each row holds COLUMN_COUNT - 1 =
	 * 8 icons.
	 */
	private static final int COLUMN_COUNT = 9;
	private TableViewer mTable;
	/**
	 * Holds the prefixed icon name such as "app19", or null while nothing is chosen.
	 */
	private String mSelectedIndex;
	private String mInitialSelection;

	public InfoIconSelectionDialog(Shell parentShell) {
		super(parentShell);
		setTitle(Messages.getString("InfoIconSelectionDialog.DIALOG_TITLE"));

		int styles = 0;
		styles |= SWT.TITLE;             // Title
		styles |= SWT.CLOSE;             // Close button
		styles |= SWT.BORDER;            // Border
		styles |= SWT.APPLICATION_MODAL; // Modal
		setShellStyle(styles);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// OK stays disabled until setSelectedIndex receives a non-null name.
		getOkButton().setEnabled(false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite result = (Composite) super.createDialogArea(parent);

		int styles = 0;
		styles |= SWT.SINGLE;
		styles |= SWT.FULL_SELECTION;
		styles |= SWT.H_SCROLL;
		styles |= SWT.V_SCROLL;
		styles |= SWT.BORDER;
		Table table = new Table(result, styles);

		mTable = new TableViewer(table);
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Highlighting is per cell rather than per row. The row comes from the cell's y position
		// divided by its height. An icon n sits at row (n-1)/8 and column (n-1)%8+1, so 8*row+col
		// gives n back: for example app10 is at row 1, column 2, and 8+2 = 10. Only the matching
		// cell keeps SELECTED, and FOCUSED is always cleared.
		table.addListener(SWT.EraseItem, new Listener() {
			@Override
			public void handleEvent(Event event) {
				boolean selected = false;
				if (mSelectedIndex != null) {
					int selectedIndex = getSelectedIndexValue();
					int col = event.index;
					int row = event.y / event.height;
					selected = (COLUMN_COUNT - 1) * row + col == selectedIndex;
				}
				if (selected) {
					event.detail |= SWT.SELECTED;
				} else {
					if ((event.detail & SWT.SELECTED) != 0) {
						event.detail -= SWT.SELECTED;
					}
				}
				if ((event.detail & SWT.FOCUSED) != 0) {
					event.detail -= SWT.FOCUSED;
				}
			}
		});

		table.addKeyListener(new KeyListener() {
			@Override
			public void keyReleased(KeyEvent e) {
			}

			@Override
			public void keyPressed(KeyEvent e) {
				// Handles only unmodified keys. Left and right step through the linear index and
				// wrap across rows (app8 then Right gives app9); steps outside 1..72 are ignored
				// by setSelectedIndexValue. Home and End snap to the row's first or last icon:
				// from app11, idx is 10, 10/8*8 = 8, so Home gives 9 and End gives 16. With no
				// selection idx is -2, and -2/8 is 0 under truncating division, so Home picks 1
				// and End picks 8. doit=false stops the table from handling these keys itself.
				if (e.stateMask == 0) {
					int idx = getSelectedIndexValue() - 1;
					int columns = COLUMN_COUNT - 1;
					switch (e.keyCode) {
					case SWT.ARROW_LEFT:
						setSelectedIndexValue(getSelectedIndexValue() - 1);
						break;
					case SWT.ARROW_RIGHT:
						setSelectedIndexValue(getSelectedIndexValue() + 1);
						break;
					case SWT.HOME:
						idx = (idx / columns) * columns;
						idx += 1;
						setSelectedIndexValue(idx);
						e.doit = false;
						break;
					case SWT.END:
						idx = (idx / columns) * columns;
						idx += columns;
						setSelectedIndexValue(idx);
						e.doit = false;
						break;
					default:
						break;
					}
				}
			}
		});

		// Up and down move the table's row selection, and this listener keeps the current column.
		// For example, from app11 moving to the next row gives col = 10 % 8 = 2, and row[3] is
		// "app19". Without a prior selection, column 1 is used.
		mTable.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection sel = (IStructuredSelection) event.getSelection();
				if (!sel.isEmpty()) {
					String[] row = (String[]) sel.getFirstElement();
					int current = mSelectedIndex == null ? 1 : getSelectedIndexValue();
					int col = (current - 1) % (COLUMN_COUNT - 1);
					setSelectedIndex(row[col + 1]);
				}
			}
		});

		mTable.setContentProvider(new IconContentProvider());

		for (int i = 0; i < COLUMN_COUNT; ++i) {
			TableViewerColumn col = new TableViewerColumn(mTable, SWT.CENTER, i);
			col.setEditingSupport(new IconEditingSupport(mTable, mTable.getTable(), i));
			col.setLabelProvider(new IconLabelProvider(i));
			// Icon columns are 50 pixels wide; the spacer column is 1 pixel.
			col.getColumn().setWidth(i > 0 ? 50 : 1);
		}

		// The content provider ignores its input, so any non-null object works here.
		mTable.setInput(this);

		return result;
	}

	@Override
	protected Control createContents(Composite parent) {
		Control result = super.createContents(parent);
		// Runs after super.createContents because setSelectedIndex uses getOkButton, which exists
		// only once the button bar is built.
		setSelectedIndex(mInitialSelection);
		return result;
	}

	public String getSelectedIndex() {
		return mSelectedIndex;
	}

	private void setSelectedIndex(String selectedIndex) {
		// Acts when the name changes, and always when nothing was selected before, even if the new
		// name is null. prevRow is read before the assignment; with no selection the value is -1
		// and (-2)/8 truncates to row 0. The table row is moved only when the row changes. refresh
		// repaints so the EraseItem handler highlights the new cell.
		if (mSelectedIndex == null || !mSelectedIndex.equals(selectedIndex)) {
			int prevRow = (getSelectedIndexValue() - 1) / (COLUMN_COUNT - 1);
			mSelectedIndex = selectedIndex;
			int newRow = (getSelectedIndexValue() - 1) / (COLUMN_COUNT - 1);
			if (prevRow != newRow) {
				mTable.getTable().setSelection(newRow);
			}
			mTable.refresh();
			getOkButton().setEnabled(selectedIndex != null);
			if (selectedIndex == null) {
				setResult(null);
			} else {
				// The result drops the "app" prefix, so app19 yields "19".
				setResult(Collections.singletonList(selectedIndex.substring(3)));
			}
		}
	}

	public int getSelectedIndexValue() {
		// Returns -1 when nothing is selected. Names are expected to start with a 3-character
		// prefix followed by digits, or parseInt throws.
		return mSelectedIndex == null ? -1 : Integer.parseInt(mSelectedIndex.substring(3));
	}

	private void setSelectedIndexValue(int value) {
		// Values outside 1..72 are ignored, which is what stops keyboard movement at both ends of
		// the grid.
		if (value > 0 && value <= 72) {
			setSelectedIndex("app" + value);
		}
	}

	/**
	 * Acts as a click sink and not a real editor: doSetValue receives the clicked cell's icon name
	 * and selects it. doGetValue returns null, so nothing is written back.
	 */
	private class IconCellEditor extends CellEditor {
		private Composite mControl;

		public IconCellEditor(Composite parent) {
			super(parent);
		}

		@Override
		protected Control createControl(Composite parent) {
			mControl = new Composite(parent, SWT.NONE) {
				@Override
				public Point computeSize(int wHint, int hHint, boolean changed) {
					// The editor control is an empty 10x10 composite and shows nothing of its own.
					return new Point(10, 10);
				}
			};
			return mControl;
		}

		@Override
		protected Object doGetValue() {
			return null;
		}

		@Override
		protected void doSetFocus() {
			mControl.setFocus();
		}

		@Override
		protected void doSetValue(Object value) {
			final String val = value.toString();
			// Empty strings come from spacer cells and are skipped. The selection is posted with
			// asyncExec, so it runs from the display's event loop after editor activation returns
			// instead of inside it.
			if (val.length() > 0) {
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						setSelectedIndex(val);
					}
				});
			}
		}
	}

	private class IconEditingSupport extends EditingSupport {
		private final int mColumn;
		private final Composite mParent;

		public IconEditingSupport(ColumnViewer viewer, Composite parent, int column) {
			super(viewer);
			mColumn = column;
			mParent = parent;
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			return new IconCellEditor(mParent);
		}

		@Override
		protected boolean canEdit(Object element) {
			// Only the icon columns start the cell editor; the spacer column 0 never does.
			if (mColumn > 0) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected Object getValue(Object element) {
			String[] row = (String[]) element;
			// Hands the cell's icon name to IconCellEditor.doSetValue.
			return row[mColumn];
		}

		@Override
		protected void setValue(Object element, Object value) {
		}
	}

	private class IconContentProvider implements IStructuredContentProvider {
		private ArrayList<String[]> mItems;

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		@Override
		public void dispose() {
		}

		@Override
		public Object[] getElements(Object inputElement) {
			// Built once on first request. A row is closed after every 8th icon (i = 8, 16, ...
			// 72), giving 9 rows of ["", appN..appN+7]. Because 72 is a multiple of 8, the last
			// list, which holds only the spacer, is dropped.
			if (mItems == null) {
				mItems = new ArrayList<String[]>();
				ArrayList<String> rowValues = new ArrayList<String>();
				rowValues.add("");
				for (int i = 1; i <= 72; ++i) {
					rowValues.add("app" + i);
					if ((i % (COLUMN_COUNT - 1)) == 0) {
						mItems.add(rowValues.toArray(new String[rowValues.size()]));
						rowValues = new ArrayList<String>();
						rowValues.add("");
					}
				}
			}
			return mItems.toArray();
		}
	}

	private class IconLabelProvider extends ColumnLabelProvider implements ITableLabelProvider {
		private final int mColumn;
		/**
		 * Each column has its own provider, so each column keeps its own image cache; dispose
		 * frees these images.
		 */
		private final HashMap<String, Image> mImages = new HashMap<String, Image>();

		public IconLabelProvider(int column) {
			mColumn = column;
		}

		@Override
		public void dispose() {
			Iterator<Image> images = mImages.values().iterator();
			while (images.hasNext()) {
				images.next().dispose();
			}
			mImages.clear();
			super.dispose();
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			String[] row = (String[]) element;
			if (columnIndex == 0) {
				return null;
			}
			if (columnIndex < row.length) {
				String key = row[columnIndex];

				Image result = mImages.get(key);
				if (result == null) {
					// The image is loaded from "resource/<name>.gif" relative to UI's class and is
					// created only once per name.
					ImageDescriptor desc = ImageDescriptor.createFromFile(UI.class, "resource/" + key + ".gif");
					result = desc.createImage();
					mImages.put(key, result);
				}
				return result;
			} else {
				return null;
			}
		}

		@Override
		public Image getImage(Object element) {
			return getColumnImage(element, mColumn);
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			// Cells show only images and never text.
			return "";
		}

		@Override
		public String getText(Object element) {
			return "";
		}
	}

	public String getInitialSelection() {
		return mInitialSelection;
	}

	public void setInitialSelection(String initialSelection) {
		// Accepts either "19" or "app19" and adds the prefix when it is missing.
		if (initialSelection != null && !initialSelection.startsWith("app")) {
			initialSelection = "app" + initialSelection;
		}
		this.mInitialSelection = initialSelection;
	}
}
