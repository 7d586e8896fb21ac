/*
 * Describes a radio-group property whose value is a group label and edits it with a
 * FormFieldRadioGroupCellEditor that shares the same labels provider. The anonymous editor keeps
 * an index internally and converts values on the way in and out. With labels [g1, g2], setting g2
 * stores 1, and reading gives g2 back.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.util.source.ISyntaxElement;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class FormFieldRadioGroupPropertyDescriptor extends AdvancedComboBoxPropertyDescriptor
{
	private EditableRadioGroupLabelsProvider mLabelsProvider;
	
	public FormFieldRadioGroupPropertyDescriptor(Object id, String displayName, EditableRadioGroupLabelsProvider labelsProvider)
	{
		super(id, displayName, labelsProvider);
		mLabelsProvider = labelsProvider;
	}
	
	@Override
	public CellEditor createPropertyEditor(Composite parent)
	{
		return new FormFieldRadioGroupCellEditor(parent, SWT.NONE) {
			public EditableRadioGroupLabelsProvider getLabelsProvider()	{
				return FormFieldRadioGroupPropertyDescriptor.this.mLabelsProvider;
			}
			
            protected Object doGetValue() {
                return editorToProperty(null, super.doGetValue());
            }

            protected void doSetValue(Object value) {
                super.doSetValue(propertyToEditor(null, value));
            }
		};
	}
	
    /**
     * Returns the position of the first label equal to the value, or null when no label matches.
     */
    private Object propertyToEditor(ISyntaxElement syntaxElement, Object value) {
    	final String[] labels = mLabelsProvider.getLabels();
    	for (int i = 0; i < labels.length; i++) {
    		if (value.equals(labels[i]))
    			return i;
    	}
    	
    	return null;
    }

    /**
     * Non-Integer values, null included, map to null; an Integer must be a valid index into the
     * current labels.
     */
    private Object editorToProperty(ISyntaxElement syntaxElement, Object value) {
    	if (value instanceof Integer) {
    		final int ident = (Integer) value;
    		return mLabelsProvider.getLabels()[ident];
    	} else {
    		return null;
    	}
    }
    
    /**
     * A plain LabelProvider shows the value's toString, which here is the label itself.
     */
    public ILabelProvider getLabelProvider()
	{
		return new LabelProvider();
	}

}
