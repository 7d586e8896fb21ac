/*
 * Builds a one-line summary label from the value checks on an edit field, and supplies the dialog
 * cell editor that edits those checks. getCheckingsLabel is public and static, so code outside the
 * property sheet can build the same text that the label provider set in the constructor shows.
 * createPropertyEditor hands the max-length flag and any validator to the editor it creates.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.editor.model.ModelErrorType;
import de.dorrevia.mtext.workbench.common.syntax.VariableValueCheckings;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class EditFieldCheckingsPropertyDescriptor extends PropertyDescriptor
{
	/**
	 * Passed to the dialog cell editor when it is created; the static label method does not use
	 * it.
	 */
	private final boolean mShowMaxLength;

	public EditFieldCheckingsPropertyDescriptor(Object id, String displayName, boolean showMaxLength)
	{
		super(id, displayName);
		mShowMaxLength = showMaxLength;
		// Each property value is cast to VariableValueCheckings, so a value of any other type
		// fails with a ClassCastException.
		setLabelProvider(new LabelProvider()
		{
			@Override
			public String getText(Object element)
			{
				return (getCheckingsLabel((VariableValueCheckings) element));
			}
		});
	}

	public static String getCheckingsLabel(VariableValueCheckings value)
	{
		ModelErrorType[] checks = value.getCheckings();
		StringBuffer result = new StringBuffer();

		boolean found = false;
		boolean mandatory = false;
		int maxLength = 0;
		
		for (int i = 0; i < checks.length; i++)
		{
		    // The separator goes before each later check except mandatory and max length. Those
		    // two add nothing inside the loop and are appended last, each with its own separator.
		    if(result.length() > 0 && checks[i].getIdent() != 3 && checks[i].getIdent() != 12)
		        result.append(", ");
		    
			// check idents: 3 mandatory, 4 date, 5 euro date, 6 integer, 7 real number,
			// 8 value, 9 printer name, 10 time, 12 max. length
			switch (checks[i].getIdent())
			{
				case 6 :
				{
					result.append(Messages.getString("EditFieldCheckingsPropertyDescriptor.INTEGER"));
					found = true;
					break;
				}
				case 7 :
				{
					result.append(Messages.getString("EditFieldCheckingsPropertyDescriptor.REAL_NUMBER"));
					found = true;
					break;
				}
				case 4 :
				{
					result.append(Messages.getString("EditFieldCheckingsPropertyDescriptor.DATE"));
					found = true;
					break;
				}
				case 5 :
				{
					result.append(Messages.getString("EditFieldCheckingsPropertyDescriptor.EURO_DATE"));
					found = true;
					break;
				}
				case 10 :
				{
					result.append(Messages.getString("EditFieldCheckingsPropertyDescriptor.TIME"));
					found = true;
					break;
				}
				case 8 :
				{
					result.append(Messages.getString("EditFieldCheckingsPropertyDescriptor.VALUE"));
					found = true;
					break;
				}
				case 3 :
				    mandatory = true;
					break;
				case 12 :
					// The length comes from the checkings object, not from the check entry, and it
					// is shown only when it is above zero.
					maxLength = value.getMaxLength();
					break;
				case 9 :
				{
					result.append(Messages.getString("EditFieldCheckingsPropertyDescriptor.PRINTER_NAME"));
					found = true;
					break;
				}
			}
		}
		
		// Without any type check the field counts as plain text. Example: checks [3, 12] with max
		// length 20 give the STRING text, then the MANDATORY text, then the max-length text for
		// 20, each after a comma.
		if(!found)
		{
			result.append(Messages.getString("EditFieldCheckingsPropertyDescriptor.STRING"));
		}
		
		if(mandatory)
		{
		    result.append(", ");
		    result.append(Messages.getString("EditFieldCheckingsPropertyDescriptor.MANDATORY"));
		}
		
		if(maxLength > 0)
		{
		    result.append(", ");
		    result.append(Messages.format("EditFieldCheckingsPropertyDescriptor.MAXLENGTH", String.valueOf(maxLength)));
		}
		
		return result.toString();
	}

	public CellEditor createPropertyEditor(Composite parent)
	{
		CellEditor editor = new EditFieldCheckingsDialogCellEditor(parent, mShowMaxLength);
		if (getValidator() != null)
		{
			editor.setValidator(getValidator());
		}
		return editor;
	}
}
