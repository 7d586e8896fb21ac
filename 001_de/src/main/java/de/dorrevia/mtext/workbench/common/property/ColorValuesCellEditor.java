/*
 * Edits a list of colors through a dialog opened from the cell: the current ColorValues go into a
 * table dialog whose cells are edited with a color editor, and on OK a new ColorValues built from
 * the edited array becomes the cell value. The syntax element given at construction is handed on
 * to the dialog.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.syntax.ColorValues;
import de.dorrevia.mtext.workbench.common.syntax.Values;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class ColorValuesCellEditor extends DeletableDialogCellEditor {

	private ISyntaxElement mSyntaxElement;

	public ColorValuesCellEditor(Composite parent, ISyntaxElement syntaxElement) {
		super(parent);
		mSyntaxElement = syntaxElement;
	}

	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		Object value = getValue();
		// The current value must be a ColorValues, or the cast fails.
		ColorValuesDialog dialog = new ColorValuesDialog(cellEditorWindow.getShell(), (ColorValues) value);
		if (dialog.open() == Window.OK) {
			return dialog.getResult();
		}
		// The dialog result is returned to DialogCellEditor; null tells it that no value came
		// back, so it applies none.
		return null;
	}

	/**
	 * Table dialog whose input is a Color array; cell edits write into that array, which getResult
	 * then wraps.
	 */
	class ColorValuesDialog extends ColumnValuesDialog {

		private final int defaultR = 255;
		private final int defaultG = 255;
		private final int defaultB = 255;

		protected ColorValuesDialog(Shell parentShell, Values input) {
			super(parentShell, input, mSyntaxElement, 0);
		}

		@Override
		public CellEditor getCellEditor(Composite parent) {
			return new MTextColorCellEditor(parent, false, false);
		}

		@Override
		public String getDialogTitle() {
			return Messages.getString("ColorValuesCellEditor.Editor_dialog_title");
		}

		@Override
		public ICellModifier getCellModifier() {
			return new ICellModifier() {
				@Override
				public boolean canModify(Object element, String property) {
					return true;
				}

				@Override
				public Object getValue(Object element, String property) {
					if (element instanceof Color[]) {
						// The column property is the column index as a decimal string, and the row
						// element is a Color array indexed by it.
						int column = Integer.parseInt(property);
						return ((Color[]) element)[column];
					}
					return null;
				}

				@Override
				public void modify(Object element, String property, Object value) {
					if (element instanceof TableItem) {
						Color newVal = (Color) value;
						int column = Integer.parseInt(property);
						// Writes straight into the input array, so the change shows up in
						// getResult; the table is then redrawn and its selection cleared.
						getInput()[column] = newVal;
						tableViewer.refresh();
						tableViewer.setSelection(null);
					}
				}
			};
		}

		@Override
		public Values getResult() {
			// Wraps the input array, which must hold Colors, as created by getInputTypeArray.
			return new ColorValues((Color[]) getInput());
		}

		@Override
		public Object[] getInputTypeArray(int length) {
			return new Color[length];
		}

		@Override
		public Object createNewValue(int index) {
			// New entries start as white, 255 for each channel.
			return new Color(defaultR, defaultG, defaultB);
		}

		@Override
		public void setEditorListener(CellEditor editor, TableColumn column) {
			((MTextColorCellEditor) editor).addActivationListener(new Listener() {
				// Captures the column this listener belongs to, so activation is reported for the
				// right column.
				TableColumn mColumn;
				{
					mColumn = column;
				}

				@Override
				public void handleEvent(Event event) {
					// The event data carries whether the editor was activated (true) or
					// deactivated.
					Boolean activated = (Boolean) event.data;
					if (activated) {
						editorActivated(mColumn);
					} else {
						editorDeactivated();
					}
				}
			});
		}
	}
}
