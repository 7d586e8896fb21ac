/*
 * Describes a date property that is either not editable or edited with a DateCellEditor. Its value
 * is always shown through the shared LABELPROVIDER, which formats dates with the default-locale
 * date format.
 */
package de.dorrevia.mtext.workbench.common.property.readonlydescriptors;

import de.dorrevia.mtext.workbench.common.property.readonlydescriptors.editors.DateCellEditor;

import java.text.DateFormat;
import java.util.Date;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class ReadOnlyDatePropertyDescriptor extends PropertyDescriptor {

	private final boolean mReadOnly;	
	/**
	 * The single format instance is shared by every descriptor and by the static label provider,
	 * and DateFormat is not thread-safe.
	 */
	private static DateFormat mSimpleDateFormat;
	
	static {
		mSimpleDateFormat = DateFormat.getDateInstance();
	}
	public ReadOnlyDatePropertyDescriptor(final Object id, final String displayName, boolean readOnly) {
		super(id, displayName);
		mReadOnly = readOnly;
		this.setLabelProvider(LABELPROVIDER);
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public CellEditor createPropertyEditor(final Composite parent) {
		CellEditor editor;
		
		if (mReadOnly) {
			editor = null;
		} else {
			editor = new DateCellEditor (parent);
			if (this.getValidator() != null) {
				editor.setValidator(this.getValidator());
			}
		}
		return editor;
	}
	
	public static ILabelProvider LABELPROVIDER = new LabelProvider() {
		@Override
	    public String getText(Object element) {
	        if (element instanceof Date) {
	            // A date at time 0, the epoch, counts as no value and is shown as an empty string.
	            if (((Date)element).getTime() != 0) {
	            	return mSimpleDateFormat.format((Date)element);
	            } else return "";
	        }
	        return super.getText(element);
	    }
	};
}
