/*
 * Edits a tenants attribute that is stored as a serialized string. The cell editor opens a
 * TenantSelectionDialog with the current tenant list, then turns the chosen list back into a
 * string with ContentHubMUserAttributeUtils. Incoming string values are deserialized into
 * mSelectedTenants. That field belongs to the descriptor, so every editor it creates reads and
 * replaces the same list.
 */
package de.dorrevia.mtext.workbench.muser.property.descriptors;

import de.dorrevia.mtext.clientserver.userprops.KeyBasedProperty;
import de.dorrevia.mtext.util.ContentHubMUserAttributeUtils;
import de.dorrevia.mtext.workbench.common.dialogs.TenantSelectionDialog;
import de.dorrevia.mtext.workbench.common.property.DeletableDialogCellEditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class TenantsAttributePropertyDescriptor extends PropertyDescriptor{

	/**
	 * Each editor this descriptor creates shares this list. Either a new cell value or an OK from
	 * the dialog replaces it.
	 */
	private List<String> mSelectedTenants = new ArrayList<>();
	
	public TenantsAttributePropertyDescriptor(Object id, String displayName) {
		super(id, displayName);		
	}
	
	@Override
	public CellEditor createPropertyEditor(Composite parent) {
		return new DeletableDialogCellEditor(parent, SWT.READ_ONLY) {
			@SuppressWarnings("unchecked")
			@Override
			protected Object openDialogBox(Control cellEditorWindow) {
				// The dialog receives the current selection, so it starts from the last set or
				// chosen tenants.
				TenantSelectionDialog dialog = new TenantSelectionDialog(parent.getShell(), mSelectedTenants);
				
				if(dialog.open() == Window.OK) {
					mSelectedTenants = (List<String>) dialog.getDialogResult();
					// An empty selection becomes the empty string, not a serialized empty list. A
					// cancelled dialog returns null and leaves the list as it was.
					if(mSelectedTenants.isEmpty())
						return "";
					else
						return ContentHubMUserAttributeUtils.serializeTenants(mSelectedTenants);
				}

				return null;
			}
			
			@Override
			protected void doSetValue(Object value) {
				// Values that are not strings, such as null, leave the previous tenant list in
				// place but still go to super.
				if (value instanceof String) {
					String tenants = (String)value;
					mSelectedTenants = ContentHubMUserAttributeUtils.deserializeTenants(tenants);
				}
				super.doSetValue(value);
			}
		};
	}
	
	@Override
	public ILabelProvider getLabelProvider() {
		// A label provider set from outside takes priority. Otherwise the default one shows
		// KeyBasedProperty values as blank text.
		if(isLabelProviderSet()) {
			return super.getLabelProvider();
		} else {
			return LABEL_PROVIDER;
		}
	}
	
	private static final ILabelProvider LABEL_PROVIDER = new LabelProvider() {
		@Override
		public String getText(Object element) {
			if ((element instanceof KeyBasedProperty))
				return "";
			return super.getText(element);
		}
	};

}
