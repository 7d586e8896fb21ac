package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.tonic.dom.oms.Key;
import de.dorrevia.mtext.tonic.workbench.common.Messages;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * The class <tt>RendererMetadataKeysPropertyEditor</tt> is used to input the keys definitions for a renderer meta data.
 */

public class RendererMetadataKeysPropertyEditor extends DialogCellEditor {
	/**
	 * The label provider to determine how a value is displayed.
	 */
	private LabelProvider mLabelProvider = new LabelProvider() {
		@Override
		public String getText(Object element) {
			// A non-empty list shows a fixed label; an empty list or a non-list value shows an
			// empty cell.
			if (element instanceof List) {
				if (((List<?>) element).size() > 0) {
					return Messages.getString("RendererMetadataKeysDescriptorFactory.PropertyLabel");
				}
			}
			return "";
		}

	};

	/**
	 * Constructor.
	 * 
	 * @param parent
	 *            the parent table.
	 */
	public RendererMetadataKeysPropertyEditor(Composite parent) {
		super(parent);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.DialogCellEditor#openDialogBox(org.eclipse.swt.widgets.Control)
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		// The dialog works on copies of the keys, so the current value is replaced only when OK
		// returns a new list.
		Object value = getValue();

		if (value instanceof List) {
			// The dialog is opened with the current keys.
			RendererMetadataKeysDialog dlg = new RendererMetadataKeysDialog(cellEditorWindow.getShell(),
					(List<Key>) value);

			// Now we ask the dialog to open itself.
			// Note: It will block until the dialog is closed.
			if (dlg.open() == Dialog.OK) {
				// In this case return the edited keys
				return dlg.getDialogResult();
			}
		}
		// A null return tells DialogCellEditor to keep the old value, as on cancel or a non-list
		// value.
		return null;
	}

	@Override
	protected void updateContents(Object value) {
		// When no default label exists, the base class shows the value.
		Label defaultLabel = getDefaultLabel();
		if (defaultLabel != null) {
			defaultLabel.setText(mLabelProvider.getText(value));
		} else {
			super.updateContents(value);
		}
	}
}
