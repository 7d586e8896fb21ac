/*
 * Base property descriptor for two-part range values. Subclasses supply the editor for one end,
 * and this class wraps two of them in a RangeCellEditor unless it was built read-only. The shared
 * label provider shows a list as "first - second".
 */
package de.dorrevia.mtext.workbench.muser.property.descriptors;

import de.dorrevia.mtext.workbench.common.property.readonlydescriptors.ReadOnlyDatePropertyDescriptor;

import java.util.ArrayList;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public abstract  class ReadOnlyRangePropertyDescriptor extends PropertyDescriptor {

	private final boolean mReadOnly;
	
	public ReadOnlyRangePropertyDescriptor(Object id, String displayName, boolean readOnly) {
		super(id, displayName);
		mReadOnly = readOnly;
		setLabelProvider(LABELPROVIDER);
	}
	
	protected abstract CellEditor createSingleValuePropertyEditor(Composite parent);
	
	
	@Override
	public CellEditor createPropertyEditor(Composite parent) {
		// In read-only mode no cell editor is returned, so the property cannot be edited.
		if (mReadOnly)
			return null;

		CellEditor editor = new RangeCellEditor(this,parent);
		
		return editor;
	}
	
	/**
	 * For an ArrayList, elements 0 and 1 are formatted by
	 * ReadOnlyDatePropertyDescriptor.LABELPROVIDER and joined with " - ", so [a, b] reads "text(a)
	 * - text(b)". Any other value gets the default LabelProvider text.
	 */
	protected static ILabelProvider LABELPROVIDER = new LabelProvider() {

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public String getText(Object element) {
			if (element instanceof ArrayList)
				return ReadOnlyDatePropertyDescriptor.LABELPROVIDER.getText(((ArrayList)element).get(0)) + " - " + ReadOnlyDatePropertyDescriptor.LABELPROVIDER.getText(((ArrayList)element).get(1));
			else
			    return super.getText(element);
		}
	};
}
