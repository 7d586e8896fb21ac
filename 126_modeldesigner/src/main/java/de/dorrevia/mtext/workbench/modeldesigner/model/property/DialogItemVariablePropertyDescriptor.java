/*
 * Gives a dialog item's variable property the auto-completing cell editor, connected to the syntax
 * element and file passed at construction, and shows the value's text cropped in the property
 * sheet.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.property.AutoCompleteTextPropertyValue;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class DialogItemVariablePropertyDescriptor 
	extends PropertyDescriptor
{
	private final ISyntaxElement	mSyntaxElement;
	private final IFile				mEditedFile;
	
	public DialogItemVariablePropertyDescriptor( Object id, String displayName, IFile editedFile,
		ISyntaxElement syntaxElement)
	{
		super( id, displayName);
		
		mEditedFile = editedFile;
		mSyntaxElement = syntaxElement;
	}

	public CellEditor createPropertyEditor(Composite parent) 
	{
		DialogItemVariableCellEditor	editor;

        editor = new DialogItemVariableCellEditor( parent);
        // Connecting here works because the base cell editor builds its controls, and so the text
        // helper, during construction.
        editor.connectProposalAssist( mSyntaxElement, mEditedFile);
		// A descriptor validator, when present, replaces the editor's own variable and data
		// provider check.
		if( getValidator() != null)
			editor.setValidator( getValidator());
		return editor;
	}
	
	public ILabelProvider getLabelProvider()
	{
		return new LabelProvider()
		{
			public String getText( Object element) 
			{
				// Each value shown is cast to AutoCompleteTextPropertyValue; its text is cropped
				// before display.
				String result = ((AutoCompleteTextPropertyValue)element).getText();
				return AutoCompleteTextPropertyValue.cropPropertyText( result);
			}
		};
	}
}
