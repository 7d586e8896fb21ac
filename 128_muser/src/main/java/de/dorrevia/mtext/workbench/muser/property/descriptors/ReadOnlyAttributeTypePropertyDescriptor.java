/*
 * Shows an attribute type, stored as the value of an MUserAttributeType, as one of the labels in
 * MUserPropertyDescriptionProvider.ATTRIBUTETYPE. Unless read-only, it edits the type with a
 * read-only combo box. The static ATTRTYPEMAP turns a type value into its index in ALL_TYPES. That
 * index serves both as the combo selection and as the label index, so the two arrays are read as
 * parallel.
 */
package de.dorrevia.mtext.workbench.muser.property.descriptors;

import de.dorrevia.mtext.workbench.controlcenter.user.MUserAttributeType;
import de.dorrevia.mtext.workbench.controlcenter.user.MUserPropertyDescriptionProvider;

import java.util.HashMap;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.ComboBoxPropertyDescriptor;

public class ReadOnlyAttributeTypePropertyDescriptor extends ComboBoxPropertyDescriptor
{
	/**
	 * For example, if ALL_TYPES[2].getValue() is 7, the map holds 7 -> 2 and the label shown for 7
	 * is ATTRIBUTETYPE[2]. An Integer missing from the map yields null, which throws
	 * NullPointerException when unboxed as an array index.
	 */
	static HashMap<Integer, Integer> ATTRTYPEMAP = getAttrTypeMapping();
	
	static final ILabelProvider LABELPROVIDER = new LabelProvider()
	{
		public String getText(Object element)
		{
			if (element instanceof Integer)
				return MUserPropertyDescriptionProvider.ATTRIBUTETYPE[ATTRTYPEMAP.get(element)];
			else
				return super.getText(element);
		}
	};
	private final boolean mReadOnly;
	
	public ReadOnlyAttributeTypePropertyDescriptor(Object id, String displayName, boolean readOnly)
	{
		super(id, displayName, MUserPropertyDescriptionProvider.ATTRIBUTETYPE);
		mReadOnly = readOnly;
	}

	 public CellEditor createPropertyEditor(Composite parent)
	 {
	    CellEditor editor = mReadOnly ? null : new ComboBoxCellEditor(parent, MUserPropertyDescriptionProvider.ATTRIBUTETYPE, SWT.READ_ONLY)
	    {
	    	protected void doSetValue(Object value)
	    	{
	    		// Values that are not Integers are ignored, leaving the previous selection.
	    		if (value instanceof Integer)
	    		{
	    			Integer attrType = (Integer)value;
	    			super.doSetValue(ATTRTYPEMAP.get(attrType));
	    		}
	    	}
	    	protected Object doGetValue()
	    	{
	    		int idx = (Integer)super.doGetValue();
	    		// With no selection the combo index is -1, and an empty string is returned instead
	    		// of a type value.
	    		if (idx != -1)
	    			return MUserAttributeType.ALL_TYPES[idx].getValue();
	    		else
	    			return "";
	    	}
	    };
	    if (editor != null && getValidator() != null)
	      editor.setValidator(getValidator());
	    return editor;
	 }
	
 	/**
 	 * Always returns the static provider, so a provider set with setLabelProvider is not used.
 	 */
 	@Override
 	public ILabelProvider getLabelProvider()
	{
		return LABELPROVIDER;
	}

	private static HashMap<Integer, Integer> getAttrTypeMapping()
	{
		HashMap<Integer, Integer> result = new HashMap<Integer, Integer>();
		for(int i = 0; i < MUserAttributeType.ALL_TYPES.length; i++)
			result.put(MUserAttributeType.ALL_TYPES[i].getValue(), i);
		return result;
	}
}
