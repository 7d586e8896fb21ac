/*
 * Describes a binary attribute whose label reports only whether data is absent, present as an
 * Integer, or present as another object. An editable descriptor hands that labelling to a
 * BlobPropertyCellEditor, together with the value provider and the attribute's key and name.
 */
package de.dorrevia.mtext.workbench.muser.property.descriptors;

import de.dorrevia.mtext.internalapi.activation.MUserAttributeDefinition;
import de.dorrevia.mtext.workbench.muser.Messages;
import de.dorrevia.mtext.workbench.muser.property.BlobAttrValueProvider;
import de.dorrevia.mtext.workbench.muser.property.editors.BlobPropertyCellEditor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class ReadOnlyBlobPropertyDescriptor extends PropertyDescriptor
{
	private final boolean mReadOnly;
	
	public final LabelProvider LABELPROVIDER= new LabelProvider()
	{
		public String getText(Object element)
		{
			// null shows the empty message, an Integer one data message, and any other object the
			// loaded-data message.
			if (element == null)
				return Messages.getString("ReadOnlyBlobPropertyDescriptor.EMPTY"); 
			if (element instanceof Integer)
				return Messages.getString("ReadOnlyBlobPropertyDescriptor.DATA");
			else
					return Messages.getString("ReadOnlyBlobPropertyDescriptor.DATA_Loaded");
		}
	};
	private BlobAttrValueProvider mOwner;
	
	public ReadOnlyBlobPropertyDescriptor(Object id, String displayName, boolean readOnly, BlobAttrValueProvider owner)
	{
		super(id, displayName);
		mReadOnly = readOnly;
		mOwner = owner;
		setLabelProvider(LABELPROVIDER);
	}

	 public CellEditor createPropertyEditor(Composite parent)
	 {
		 // The id must be an MUserAttributeDefinition whose key is an Integer; otherwise the casts
		 // throw ClassCastException when the editor is created.
		 if (mReadOnly)
			 return null;
		 else
       		 return new BlobPropertyCellEditor(parent, SWT.NONE, LABELPROVIDER, mOwner, 
       				 (Integer)((MUserAttributeDefinition)getId()).getKey(), ((MUserAttributeDefinition)getId()).getName());	 
	 }
}
