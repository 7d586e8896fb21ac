/*
 * A modal SWT dialog lets the user edit a list of points in a two-column table and returns the
 * edited points from open. Rows are added, removed and reordered with side buttons or a context
 * menu. open turns each input point into an EditableTableItem that holds x and y as UnitValues in
 * internal units, and the table shows and edits them in centimetres. The table input is a plain
 * Object array that the row actions replace or rearrange through addPoint, removePoint and
 * switchPoints, each keeping every item's index equal to its array position. selectionChanged and
 * setActionAvailability keep the four buttons and their matching popup actions enabled in step
 * with the selected row, while open blocks in its own event loop until the shell is disposed.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.workbench.common.property.UnitValueCellEditor;
import de.dorrevia.mtext.workbench.forms.FormsEditorPlugin;
import de.dorrevia.mtext.workbench.forms.HelpIds;
import de.dorrevia.mtext.workbench.forms.Localizator;
import de.dorrevia.mtext.workbench.forms.Messages;

import java.text.ParseException;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class PointsDialog extends Dialog {
	/**
	 * Points handed to the constructor; open reads them only to build the initial rows, and the
	 * row actions work on a separate array.
	 */
	private Point[] points = null;
	/**
	 * Result of open: the OK button fills it from the table rows in table order, and it stays null
	 * when the dialog closes any other way.
	 */
	Point[] returnValue;
	private TableViewer viewer = null;
	private Shell shell = null;
	private Localizator localizator = null;
	private static final String X_PROPERTY = "x";
	private static final String Y_PROPERTY = "y";
	/**
	 * Initial shell size in pixels; with BUTTONCOMP_SIZE_X and SHELL_BORDER_WIDTH it also gives
	 * the table's starting width, 300 - 50 - 30 = 220.
	 */
	private static final int DIALOG_SIZE_X = 300;
	private static final int DIALOG_SIZE_Y = 250;
	private static final int MIN_DIALOG_SIZE_X = 300;
	private static final int MIN_DIALOG_SIZE_Y = 210;
	private static final int BUTTONS_SIZE_X = 75;
	private static final int BUTTONS_SIZE_Y = 25;
	private static final int BUTTONCOMP_SIZE_X = 50;
	private static final int SHELL_BORDER_WIDTH = 30;
	/**
	 * Slots in buttons and popupActions, so the button and the context-menu action for the same
	 * operation share one index; getButtonImage also maps them to icon names.
	 */
	private static final int ADD_ACTION = 0;
	private static final int REMOVE_ACTION = 1;
	private static final int MOVE_UP_ACTION = 2;
	private static final int MOVE_DOWN_ACTION = 3;
	/**
	 * Both arrays are filled in open, and setActionAvailability uses both slots, so it can only
	 * run after open has created the buttons and actions.
	 */
	private Button[] buttons = null;
	private IAction[] popupActions = null;

	public PointsDialog(Shell parent, Point[] values) {
		this(parent, SWT.APPLICATION_MODAL, values);
	}

	public PointsDialog(Shell parent, int style, Point[] values) {
		super(parent, style);
		this.points = values;
		// The Localizator supplies the dialog's texts and button icons; the two four-slot arrays
		// stay empty until open fills them.
		this.localizator = FormsEditorPlugin.getDefault().getLocalizator();
		this.buttons = new Button[4];
		this.popupActions = new IAction[4];
	}

	/** Fügt an der angegebenen Position einen neuen Eintrag ein; eine ungültige Position hängt ihn ans Ende an. */
	Object addPoint(Point point, int position, Object destination) {
		// Builds a new array one longer instead of growing in place, so the caller must set the
		// returned array as the viewer input. Example: with three rows and position 1, row 0 is
		// copied, the new item lands at 1, and the old rows 1 and 2 move to 2 and 3. Position -1
		// or 4 appends at 3.
		Object[] dest = (Object[])destination;
		int maxIndex = dest.length;
		if (position > maxIndex || position < 0) position = maxIndex;
		Object[] newArray = new Object[maxIndex + 1];
		System.arraycopy(dest, 0, newArray, 0, position);
		// The new point is converted from internal units, the same way open converts the initial
		// points.
		newArray[position] = new EditableTableItem(new UnitValue(point.x,
				UnitValue.INTERNAL), new UnitValue(point.y, UnitValue.INTERNAL),
				position);
		// Items after the insertion point shift right by one, so their stored index is renumbered
		// to keep index equal to array position.
		for (int i = position + 1; i < maxIndex + 1; i++) {
			newArray[i] = dest[i - 1];
			((EditableTableItem)newArray[i]).index = i;
		}
		return newArray;
	}

	/*** Entfernt einen Punkt an der angegebenen Position.***/
	Object removePoint(int position, Object destination) {
		// Returns a new array one shorter, and an out-of-range position removes the last row.
		// Example: with rows 0 to 2 and position 1, row 0 is copied, old row 2 moves to slot 1 and
		// its index becomes 1.
		Object[] dest = (Object[])destination;
		int maxIndex = dest.length - 1;
		if (position > maxIndex || position < 0) position = maxIndex;
		Object[] newArray = new Object[maxIndex];
		System.arraycopy(dest, 0, newArray, 0, position);
		for (int i = position; i < maxIndex; i++) {
			newArray[i] = dest[i + 1];
			((EditableTableItem)newArray[i]).index = i;
		}
		return newArray;
	}

	/** Vertauscht zwei EditableTableItems. */
	Object switchPoints(int pos1, int pos2, Object destination) {
		// Swaps in place, returns the same array and renumbers both items. If either position is
		// outside the array nothing changes, as when the first row is moved up (pos2 = -1) or the
		// last row is moved down.
		Object[] dest = (Object[])destination;
		int maxPos = dest.length;
		if (pos1 < 0 || pos2 < 0 || pos1 >= maxPos || pos2 >= maxPos) return destination;
		EditableTableItem item = (EditableTableItem)dest[pos2];
		dest[pos2] = dest[pos1];
		((EditableTableItem)dest[pos2]).index = pos2;
		item.index = pos1;
		dest[pos1] = item;
		return dest;
	}

	/*** Wählt den nächsten Eintrag in der Selektion aus.***/
	ISelection selectNext(int actualPos, TableViewer tableViewer) {
		// Picks the row that now holds the removed row's position, or the new last row if the
		// removed one was last. Example: removing index 2 of three rows leaves two, so index 1 is
		// selected. Returns null for an empty table, which RemoveRowAction uses to disable the row
		// buttons.
		int viewerSize = tableViewer.getTable().getItemCount();
		if (viewerSize == 0) return null;
		int selectIndex;
		if (viewerSize <= actualPos) selectIndex = viewerSize - 1;
		else selectIndex = actualPos;
		Object selObj = viewer.getElementAt(selectIndex);
		if (selObj == null) return null;
		ISelection selection = new StructuredSelection(selObj);
		// Button states are set for the chosen row before the caller applies the selection to the
		// viewer.
		selectionChanged(selectIndex);
		return selection;
	}

	private class NewRowAction extends Action {
		public NewRowAction() {
			super(Messages.getString("PointsDialog.ADD_ACTION"));
		}

		@Override
		public void run() {
			// Position -1 appends a point at (0,0) at the end of the list.
			viewer.setInput(addPoint(new Point(0, 0), -1, viewer.getInput()));
			IStructuredSelection selection = (IStructuredSelection)viewer.getSelection();
			// If a row is still selected after the new input is set, its button states are
			// recomputed, since the added row can make Move Down possible for a row that was last.
			if (!selection.isEmpty()) selectionChanged(((EditableTableItem)selection.getFirstElement()).index);
		}
	}

	private class RemoveRowAction extends Action {
		public RemoveRowAction() {
			super(Messages.getString("PointsDialog.REMOVE_ACTION"));
		}

		@Override
		public void run() {
			// Relies on a selection existing; Remove is enabled only by selectionChanged, which
			// runs when a row is selected.
			ISelection selection = viewer.getSelection();
			Object obj = ((IStructuredSelection)selection).getFirstElement();
			int remIndex = ((PointsDialog.EditableTableItem)obj).index;
			viewer.setInput(removePoint(remIndex, viewer.getInput()));
			ISelection newSelection = selectNext(remIndex, viewer);
			viewer.setSelection(newSelection);
			// A null selection means the table is now empty, so only Add still applies.
			if (newSelection == null) {
				setActionAvailability(REMOVE_ACTION, false);
				setActionAvailability(MOVE_UP_ACTION, false);
				setActionAvailability(MOVE_DOWN_ACTION, false);
			}
		}
	}

	private class MoveRowUpAction extends Action {
		public MoveRowUpAction() {
			super(Messages.getString("PointsDialog.MOVE_UP"));
		}

		@Override
		public void run() {
			ISelection selection = viewer.getSelection();
			Object obj = ((IStructuredSelection)selection).getFirstElement();
			// Move Up is disabled on row 0, so index - 1 stays within the array here.
			int index = ((PointsDialog.EditableTableItem)obj).index;
			viewer.setInput(switchPoints(index, index - 1, viewer.getInput()));
			// Button states are recomputed for the item's new position, one row higher.
			selectionChanged(index - 1);
		}
	}

	private class MoveRowDownAction extends Action {
		public MoveRowDownAction() {
			super(Messages.getString("PointsDialog.MOVE_DOWN"));
		}

		@Override
		public void run() {
			ISelection selection = viewer.getSelection();
			Object obj = ((IStructuredSelection)selection).getFirstElement();
			int index = ((PointsDialog.EditableTableItem)obj).index;
			viewer.setInput(switchPoints(index, index + 1, viewer.getInput()));
			// Button states are recomputed for the item's new position, one row lower; Move Down
			// is disabled on the last row.
			selectionChanged(index + 1);
		}
	}

	/**
	 * One table row: x and y as UnitValues, plus index, the row's position in the viewer input
	 * that the actions and the selection listener use to locate it.
	 */
	class EditableTableItem {
		UnitValue valueX = null;
		UnitValue valueY = null;
		int index;

		public EditableTableItem(UnitValue xVal, UnitValue yVal, int index) {
			this.valueX = xVal;
			this.valueY = yVal;
			this.index = index;
		}

		public UnitValue getValueX() {
			return this.valueX;
		}

		public UnitValue getValueY() {
			return this.valueY;
		}

		/**
		 * Display and editing use centimetres, while storage and the result of open use internal
		 * units.
		 */
		public String getStringX() {
			return valueX.toString(UnitValue.CM);
		}

		public String getStringY() {
			return valueY.toString(UnitValue.CM);
		}

		/**
		 * A string that does not parse as centimetres is ignored and the previous x value stays.
		 */
		public void setValueX(String x) {
			try {
				valueX = UnitValue.parse(x, UnitValue.CM);
			}
			catch (ParseException e) {}
		}

		public void setValueY(String y) {
			try {
				valueY = UnitValue.parse(y, UnitValue.CM);
			}
			catch (ParseException e) {}
		}

		public void setIndex(int value) {
			this.index = value;
		}

		public int getIndex() {
			return this.index;
		}
	}

	private static class LabelProvider extends BaseLabelProvider implements ITableLabelProvider {
		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			// Column 0 shows x and column 1 shows y, matching the column order and the column
			// properties set in attachCellEditors.
			switch (columnIndex) {
				case 0 :
					return ((EditableTableItem)element).getStringX();
				case 1 :
					return ((EditableTableItem)element).getStringY();
			}
			return null;
		}
	}

	private void attachLabelProvider(TableViewer tableViewer) {
		tableViewer.setLabelProvider(new LabelProvider());
	}

	private void attachContentProvider(TableViewer tableViewer) {
		tableViewer.setContentProvider(new IStructuredContentProvider() {
			public Object[] getElements(Object inputElement) {
				// The viewer input is the Object array itself, so each array the row actions
				// produce becomes the row list directly.
				return (Object[])inputElement;
			}

			public void dispose() {}

			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
		});
	}

	private void attachCellEditors(final TableViewer tableViewer, Composite parent) {
		tableViewer.setCellModifier(new ICellModifier() {
			public boolean canModify(Object element, String property) {
				return true;
			}

			public Object getValue(Object element, String property) {
				// Any property other than x is treated as y.
				if (X_PROPERTY.equals(property)) return ((EditableTableItem)element).getStringX();
				else return ((EditableTableItem)element).getStringY();
			}

			public void modify(Object element, String property, Object value) {
				// JFace passes the table item here rather than the row element, so the row object
				// is taken from the item's data.
				TableItem tableItem = (TableItem)element;
				EditableTableItem data = (EditableTableItem)tableItem.getData();
				if (X_PROPERTY.equals(property)) data.setValueX(value.toString());
				else data.setValueY(value.toString());
				// The refresh redraws the row in centimetres, showing the old value again if
				// parsing failed.
				tableViewer.refresh(data);
			}
		});
		// One UnitValueCellEditor per column; their order must match the column properties below,
		// which map column 0 to x and column 1 to y.
		tableViewer.setCellEditors(new CellEditor[]{new UnitValueCellEditor(parent), new UnitValueCellEditor(
				parent)});
		tableViewer.setColumnProperties(new String[]{X_PROPERTY, Y_PROPERTY});
	}

	/**
	 * Looks up the small icon named "ac_" plus the action name, e.g. "ac_MOVE_ROW_UP" for
	 * MOVE_UP_ACTION. It needs shell, so it can only run in open after the shell is created.
	 */
	private Image getButtonImage(int buttonID) {
		String actionID = null;
		switch (buttonID) {
			case ADD_ACTION :
				actionID = "ADD_ROW";
				break;
			case REMOVE_ACTION :
				actionID = "REMOVE_ROW";
				break;
			case MOVE_UP_ACTION :
				actionID = "MOVE_ROW_UP";
				break;
			case MOVE_DOWN_ACTION :
				actionID = "MOVE_ROW_DOWN";
				break;
		}
		ImageDescriptor desc = localizator.getSmallIcon("ac_" + actionID);
		final Image image = desc.createImage(shell.getDisplay());
		// Each call creates a new image, and the image is released when the shell is disposed.
		shell.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				image.dispose();
			}
		});
		return image;
	}

	private void setActionAvailability(int actionID, boolean availability) {
		// Keeps a button and its context-menu action enabled or disabled together.
		buttons[actionID].setEnabled(availability);
		popupActions[actionID].setEnabled(availability);
	}

	private boolean getActionAvailability(int actionID) {
		// Reads only the button; setActionAvailability keeps the popup action in the same state.
		return buttons[actionID].getEnabled();
	}

	/**
	 * Row 0 disables Move Up and enables Move Down only when there are at least two rows; with one
	 * row, Move Down keeps its previous state. Any other row enables Move Up and enables Move Down
	 * unless it is last. Example: with three rows, index 2 gives Up on and Down off.
	 */
	private void selectionChanged(int selected) {
		int itemCount = viewer.getTable().getItemCount();
		if (selected == 0) {
			setActionAvailability(MOVE_UP_ACTION, false);
			if (itemCount > 1) setActionAvailability(MOVE_DOWN_ACTION, true);
		}
		else {
			setActionAvailability(MOVE_UP_ACTION, true);
			if (selected == itemCount - 1) setActionAvailability(MOVE_DOWN_ACTION, false);
			else setActionAvailability(MOVE_DOWN_ACTION, true);
		}
		// Remove is enabled whenever any row is selected.
		if (!getActionAvailability(REMOVE_ACTION)) setActionAvailability(REMOVE_ACTION, true);
	}

	/**
	 * Builds the dialog and runs a nested event loop until the shell is disposed, then returns
	 * returnValue.
	 */
	public Point[] open() {
		Shell parent = getParent();
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		shell.setSize(DIALOG_SIZE_X, DIALOG_SIZE_Y);
		shell.setMinimumSize(MIN_DIALOG_SIZE_X, MIN_DIALOG_SIZE_Y);
		shell.setText(localizator.getString("POINTS_DIALOG_LABEL"));
		shell.setLayout(new GridLayout(2, false));
		HelpIds.setHelpContextId(shell, "ID_PolyPointsDialog");
		Composite tableComp = new Composite(shell, SWT.NONE);
		tableComp.setLayout(new GridLayout());
		tableComp.setLayoutData(new GridData(GridData.FILL_BOTH));
		// erzeugen der Tabelle:
		viewer = new TableViewer(tableComp, SWT.FULL_SELECTION);
		final Table table = viewer.getTable();
		// Sets a starting width of 300 - 50 - 30 = 220 pixels, so the column widths below have a
		// size to divide before any layout runs.
		table.setSize(DIALOG_SIZE_X - BUTTONCOMP_SIZE_X - SHELL_BORDER_WIDTH, DIALOG_SIZE_Y);
		GridData gd = new GridData(GridData.FILL_BOTH);
		table.setLayoutData(gd);
		final TableColumn xColumn = new TableColumn(table, SWT.LEFT);
		final TableColumn yColumn = new TableColumn(table, SWT.LEFT);
		xColumn.setText(X_PROPERTY + " " + localizator.getString("COORDINATE"));
		yColumn.setText(Y_PROPERTY + " " + localizator.getString("COORDINATE"));
		xColumn.setResizable(false);
		yColumn.setResizable(false);
		int tableWidth = table.getSize().x;
		// Example: 220 / 2 gives 110 for x and 111 for y; the extra pixel on y is what the comment
		// below refers to.
		int columnWidth = tableWidth / 2;
		xColumn.setWidth(columnWidth);
		yColumn.setWidth(columnWidth + 1); // dadurch werden die periodisch
												   // unschönen Gitter vermieden
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		// The columns are sized to fill the table, so the horizontal scroll bar is removed.
		table.getHorizontalBar().dispose();
		attachContentProvider(viewer);
		attachLabelProvider(viewer);
		attachCellEditors(viewer, table);
		tableComp.addControlListener(new ControlAdapter() {
			// On each resize both columns are recomputed from the current table width with the
			// same half, plus one rule.
			public void controlResized(ControlEvent e) {
				int newWidth = 0;
				int currentTableWidth = table.getSize().x;
				newWidth = currentTableWidth / 2;
				xColumn.setWidth(newWidth);
				yColumn.setWidth(newWidth + 1);
			}
		});
		// Popup-Menü erzeugen:
		popupActions[ADD_ACTION] = new NewRowAction();
		popupActions[REMOVE_ACTION] = new RemoveRowAction();
		popupActions[MOVE_UP_ACTION] = new MoveRowUpAction();
		popupActions[MOVE_DOWN_ACTION] = new MoveRowDownAction();
		MenuManager popupMenu = new MenuManager();
		popupMenu.add(popupActions[ADD_ACTION]);
		popupMenu.add(popupActions[REMOVE_ACTION]);
		popupMenu.add(popupActions[MOVE_UP_ACTION]);
		popupMenu.add(popupActions[MOVE_DOWN_ACTION]);
		Menu menu = popupMenu.createContextMenu(table);
		table.setMenu(menu);
		// befüllen der Tabelle:
		Object[] content = new Object[points.length];
		// Each initial point becomes a row whose index equals its position, the rule the row
		// operations keep.
		for (int i = 0; i < content.length; i++) {
			UnitValue x = new UnitValue(points[i].x, UnitValue.INTERNAL);
			UnitValue y = new UnitValue(points[i].y, UnitValue.INTERNAL);
			content[i] = new PointsDialog.EditableTableItem(x, y, i);
		}
		viewer.setInput(content);
		// buttons erzeugen:
		Composite buttonComp = new Composite(shell, SWT.NONE);
		buttonComp.setLayout(new GridLayout(1, false));
		buttonComp.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_CENTER));
		buttonComp.setSize(BUTTONCOMP_SIZE_X, DIALOG_SIZE_Y);
		final Button button1 = new Button(buttonComp, SWT.PUSH);
		final Button button2 = new Button(buttonComp, SWT.PUSH);
		final Button button3 = new Button(buttonComp, SWT.PUSH);
		final Button button4 = new Button(buttonComp, SWT.PUSH);
		// Slot order matches the action constants, so buttons[REMOVE_ACTION] is button2.
		buttons[0] = button1;
		buttons[1] = button2;
		buttons[2] = button3;
		buttons[3] = button4;
		button1.setImage(getButtonImage(0));
		button1.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				new NewRowAction().run();
			}
		});
		button2.setImage(getButtonImage(1));
		// Remove and the move buttons start disabled until a row is selected.
		button2.setEnabled(false);
		button2.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				new RemoveRowAction().run();
				if (viewer.getSelection().isEmpty()) {
					button2.setEnabled(false);
					button3.setEnabled(false);
					button4.setEnabled(false);
				}
			}
		});
		button3.setImage(getButtonImage(2));
		button3.setEnabled(false);
		button3.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				new MoveRowUpAction().run();
			}
		});
		button4.setImage(getButtonImage(3));
		button4.setEnabled(false);
		button4.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				new MoveRowDownAction().run();
			}
		});
		// die Buttons ein- oder ausschalten:
		setActionAvailability(REMOVE_ACTION, false);
		setActionAvailability(MOVE_UP_ACTION, false);
		setActionAvailability(MOVE_DOWN_ACTION, false);
		table.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {}

			public void widgetSelected(SelectionEvent e) {
				// Each row click recomputes the button states from the clicked row's stored index.
				int selected = ((PointsDialog.EditableTableItem)e.item.getData()).index;
				selectionChanged(selected);
			}
		});
		// button "Cancel" und "OK" erzeugen:
		Composite downComp = new Composite(shell, SWT.NONE);
		GridData gdb = new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_END);
		gdb.horizontalSpan = 2;
		downComp.setLayoutData(gdb);
		final Button buttonCancel = new Button(downComp, SWT.PUSH);
		buttonCancel.setText(localizator.getString("CANCEL_BUTTON"));
		buttonCancel.setSize(BUTTONS_SIZE_X, BUTTONS_SIZE_Y);
		// downComp has no layout, so the buttons are placed at fixed positions from the shell
		// width at this point. Example: Cancel is at 300 - 75 - 30 = 195, and OK is 80 pixels
		// further left at 115.
		buttonCancel.setLocation(shell.getSize().x - BUTTONS_SIZE_X - SHELL_BORDER_WIDTH, 5);
		Button buttonOK = new Button(downComp, SWT.PUSH);
		buttonOK.setText(localizator.getString("OK_BUTTON"));
		buttonOK.setSize(BUTTONS_SIZE_X, BUTTONS_SIZE_Y);
		buttonOK.setLocation(buttonCancel.getLocation().x - BUTTONS_SIZE_X - 5, 5);
		// Listener für buttonOK:
		buttonOK.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				TableItem[] items = table.getItems();
				returnValue = new Point[items.length];
				// Rows are read in table order and each value is converted back to internal units.
				for (int i = 0; i < items.length; i++) {
					EditableTableItem data = (EditableTableItem)items[i].getData();
					returnValue[i] = new PrecisionPoint(
							data.valueX.getValue(UnitValue.INTERNAL),
							data.valueY.getValue(UnitValue.INTERNAL));
				}
				// Disposing the shell ends the event loop below, so open returns the array just
				// built.
				shell.dispose();
			}
		});
		// Listener für buttonCancel:
		buttonCancel.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				shell.dispose();
			}
		});
		shell.addListener(SWT.Traverse, new Listener() {
			public void handleEvent(Event event) {
				// Vetoing the traversal means pressing Escape leaves the dialog and its edits in
				// place.
				if (event.detail == SWT.TRAVERSE_ESCAPE) {
					// Do not close the Shell
					event.doit = false;
				}
			}
		});
		// oeffnen des Dialogs, aufrufen des event-loops:
		shell.open();
		Display display = parent.getDisplay();
		// Blocks the caller until OK, Cancel or closing the window disposes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
		return returnValue;
	}
}
