/*
 * Supplies the property descriptor for a list of target replacements: its cell editor opens
 * TargetReplacementsDialog on the current list and returns the dialog's result when the user
 * confirms. A shared label provider shows one fixed localized label for any non-empty list and an
 * empty text otherwise, and the descriptor and the editor both use it so the two always show the
 * same text.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.core.property.IPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class TargetReplacementsDescriptorFactory implements
		IPropertyDescriptorFactory {

	/**
	 * The label ignores the list's contents: a value that is not a list, or an empty list, shows
	 * an empty string, and any other list shows the same message.
	 */
	public static final LabelProvider LABEL_PROVIDER = new LabelProvider() {
		@Override
		public String getText(Object element) {
			if (!(element instanceof List) || ((List) element).size() == 0)
				return "";
			return Messages
					.getString("TargetReplacementsDescriptorFactory.PropertyLabel");
		}
	};

	public static class TargetReplacementsPropertyEditor extends
			DialogCellEditor {

		private AbstractObject mModel;

		public TargetReplacementsPropertyEditor(Composite parent,
				AbstractObject parentModel) {
			super(parent);
			mModel = parentModel;
		}

		@Override
		protected Object openDialogBox(Control cellEditorWindow) {
			Object value = getValue();
			if (value instanceof List) {
				TargetReplacementsDialog dlg = new TargetReplacementsDialog(
						cellEditorWindow.getShell(), (List) value, mModel);
				if (dlg.open() == Window.OK) {
					return dlg.getDialogResult();
				}
			}
			return null;
		}

		@SuppressWarnings("restriction")
		@Override
		protected void updateContents(Object value) {
			Label defaultLabel = getDefaultLabel();
			if (defaultLabel != null) {
				defaultLabel.setText(LABEL_PROVIDER.getText(value));
			} else
				super.updateContents(value);
		}
	}

	@Override
	public IPropertyDescriptor createPropertyDescriptor(Object model,
			Property id, String displayName) {
		// model must be an AbstractObject or the cast throws; it is captured so that each editor
		// created later gets the same model.
		final AbstractObject mModel = (AbstractObject) model;
		return new PropertyDescriptor(id, displayName) {

			@Override
			public CellEditor createPropertyEditor(Composite parent) {
				return new TargetReplacementsPropertyEditor(parent, mModel);
			}

			@Override
			public ILabelProvider getLabelProvider() {
				return LABEL_PROVIDER;
			}
		};
	}
}
