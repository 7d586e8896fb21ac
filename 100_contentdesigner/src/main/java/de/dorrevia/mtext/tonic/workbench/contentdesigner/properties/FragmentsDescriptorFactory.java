/*
 * Supplies a property descriptor whose cell editor edits a list of fragment strings through a
 * dialog. In the property sheet a non-empty list shows as a fixed localized label and anything
 * else shows as blank text. Pressing the editor's button opens FragmentsDialog with the current
 * list and the owning model. The dialog's result list then becomes the new property value.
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

public class FragmentsDescriptorFactory implements IPropertyDescriptorFactory {

	public static final LabelProvider LABEL_PROVIDER = new LabelProvider() {

		@Override
		public String getText(Object element) {
			// Non-List values and empty lists both show as blank, so an empty fragment list looks
			// the same as an unset one.
			if (element instanceof List<?> && ((List<?>) element).size() > 0) {
				return Messages.getString("FragmentsDescriptorFactory.PropertyLabel"); //$NON-NLS-1$
			}
			return ""; //$NON-NLS-1$
		}
	};

	public static class FragmentsPropertyEditor extends DialogCellEditor {

		private AbstractObject mModel;

		public FragmentsPropertyEditor(Composite parent, AbstractObject parentModel) {
			super(parent);

			mModel = parentModel;
		}

		@Override
		protected Object openDialogBox(Control cellEditorWindow) {
			Object value = getValue();
			FragmentsDialog dlg;
			// Only a List value opens the dialog. Returning null, which also happens on cancel,
			// makes DialogCellEditor keep the current value.
			if (value instanceof List<?>) {
				dlg = new FragmentsDialog(cellEditorWindow.getShell(), (List<String>) value, mModel);
				if (dlg.open() == Window.OK) {
					return dlg.getDialogResult();
				}
			}
			return null;
		}

		@Override
		protected void updateContents(Object value) {
			// When the editor uses its default label, that label shows the same text as the
			// descriptor's label provider.
			Label defaultLabel = getDefaultLabel();
			if (defaultLabel != null)
				defaultLabel.setText(LABEL_PROVIDER.getText(value));
			else
				super.updateContents(value);
		}

	}

	@Override
	public IPropertyDescriptor createPropertyDescriptor(Object model, Property id, String displayName) {
		// The model must be an AbstractObject. It is captured here so that every editor created by
		// this descriptor works against the same model.
		AbstractObject mModel = (AbstractObject) model;
		return new PropertyDescriptor(id, displayName) {
			@Override
			public CellEditor createPropertyEditor(Composite parent) {
				return new FragmentsPropertyEditor(parent, mModel);
			}

			@Override
			public ILabelProvider getLabelProvider() {
				return LABEL_PROVIDER;
			}
		};
	}
}
