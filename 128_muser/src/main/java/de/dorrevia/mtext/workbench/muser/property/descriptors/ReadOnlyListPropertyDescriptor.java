/*
 * Describes a list-valued attribute. Its label provider formats the list itself only for attribute
 * type 4 and uses the default text for other types. An editable descriptor passes the type, this
 * label provider and the attribute's name to a ListPropertyCellEditor.
 */
package de.dorrevia.mtext.workbench.muser.property.descriptors;

import de.dorrevia.mtext.internalapi.activation.MUserAttributeDefinition;
import de.dorrevia.mtext.workbench.common.property.readonlydescriptors.ReadOnlyDatePropertyDescriptor;
import de.dorrevia.mtext.workbench.muser.property.editors.ListPropertyCellEditor;

import java.util.ArrayList;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class ReadOnlyListPropertyDescriptor extends PropertyDescriptor
{
	private final boolean mReadOnly;
	private final int mAttrType;
	
	public final LabelProvider LABELPROVIDER = new LabelProvider()
	{
		public String getText(Object element)
		{
			// Nested lists are labelled as ranges and other elements as dates, joined by commas
			// inside brackets. For example, a list holding one date and one range gives
			// "[date,range]", an empty list gives "[]", and a value that is not an ArrayList gives
			// null.
			if (mAttrType == 4)
			{	
				String result = "[";
				if (element instanceof ArrayList)
				{
					for(Object listElement : (ArrayList<?>)element)
						if (listElement instanceof ArrayList)
							result += ReadOnlyRangePropertyDescriptor.LABELPROVIDER.getText(listElement) + ",";
						else
							result += ReadOnlyDatePropertyDescriptor.LABELPROVIDER.getText(listElement) + ",";
					// strip the trailing separator, if any
					return (result.length() > 1 ? result.substring(0, result.length() -1) : result) + "]";
				}
				else
					return null;
			}
			return super.getText(element);
		}	
	};

	public ReadOnlyListPropertyDescriptor(Object id, String displayName, boolean readOnly, int attrType)
	{
		super(id, displayName);
		mReadOnly = readOnly;
		mAttrType = attrType;
		setLabelProvider(LABELPROVIDER);
	}

	 public CellEditor createPropertyEditor(Composite parent)
	 {
		 if (mReadOnly)
			 return null;
       		 // The id must be an MUserAttributeDefinition, or the cast throws ClassCastException
       		 // when the editor is created.
       		 return new ListPropertyCellEditor(parent, mAttrType, LABELPROVIDER, ((MUserAttributeDefinition)getId()).getName());	 
	 }
}
