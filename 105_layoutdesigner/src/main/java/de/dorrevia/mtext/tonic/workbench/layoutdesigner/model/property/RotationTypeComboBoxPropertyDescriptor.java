package de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.property;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.property.IPropertyValueConverter;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.ComboBoxPropertyDescriptor;

/**
 * Pre-/Postprocess ComboBoxDescriptor for property editing of
 * {@link Rotation} values, stored in the combo box by ordinal.
 *
 */
public class RotationTypeComboBoxPropertyDescriptor extends ComboBoxPropertyDescriptor implements IPropertyValueConverter {
	/**
	 * Labels are indexed by Rotation ordinal: labels[i] names Rotation.values()[i], so their order
	 * and length must match the enum.
	 */
	private final String[] mLabels;

	/**
	 * @param propertyId id of property.
	 * @param displayName display name of property.
	 * @param labels data labels of combo box.
	 */
	public RotationTypeComboBoxPropertyDescriptor(Property propertyId,
			String displayName, String[] labels) {
		super(propertyId, displayName, labels);
		mLabels = labels;
		
		setLabelProvider(new LabelProvider() {
			public String getText(Object element) {
				if (element instanceof Rotation) {
					// A Rotation whose ordinal lies beyond the labels array would throw here.
					return mLabels[((Rotation)element).ordinal()];
				}
				return super.getText(element);
			}
		});
	}

	/**
	 * Provide editor that performs custom value conversion
	 * for combo box value editing.
	 */
    @Override
    public CellEditor createPropertyEditor(Composite parent) {
    	// The combo works with indexes, but the property sheet gets and sets Rotation values
    	// through these conversions.
    	CellEditor editor = new ComboBoxCellEditor(parent, mLabels, SWT.READ_ONLY) {
        	@Override
        	protected Object doGetValue() {
        		Object value = super.doGetValue();
    			return editorToProperty(null, value);
        	}
        	@Override
        	protected void doSetValue(Object value) {
    			Object editorValue = propertyToEditor(null, value);
    			super.doSetValue(editorValue);        		
        	}
    	};

        // The custom editor is built here directly, so the descriptor's validator is attached by
        // hand.
        if( getValidator() != null ) {
             editor.setValidator( getValidator() );
        }
        return editor;
    }
    
    /**
     * Convert from property value to value of combo box editor.
     */
	public Object propertyToEditor(ISyntaxElement syntaxElement, Object value) {
		Object editorValue;
		if (value instanceof Rotation) {
			// A Rotation becomes its ordinal; for example, the second constant becomes 1. Null or
			// any other type becomes -1, meaning no entry.
			editorValue = ((Rotation) value).ordinal();
		} else {
			// TODO log wrong type
			editorValue = -1;
		}
		return editorValue;
	}

    /**
     * Convert from value of combo box editor to property value.
     */
	public Object editorToProperty(ISyntaxElement syntaxElement, Object value) {
		Object propValue;
		if (value instanceof Integer) {
			int intValue = (Integer)value;
			// Only an index from 0 to values().length - 1 maps back to a Rotation. -1, an index
			// out of range or a non-Integer value gives null.
			if (intValue >= 0 && intValue < Rotation.values().length) {
				propValue = Rotation.values()[intValue];
			} else {
				// TODO log wrong type
				propValue = null;
			}
		} else {
			// TODO log wrong type
			propValue = null;
		}
		return propValue;
	}
}
