/*
 * Property descriptor whose editor is a global variable selection cell editor, with variable
 * proposals tied to the given syntax element and edited file.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.util.source.ISyntaxElement;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class GlobalVariablePropertyDescriptor extends PropertyDescriptor
{
    private final ISyntaxElement mSyntaxElement;
    private final IFile mEditedFile;
    
	public GlobalVariablePropertyDescriptor(Object id, String displayName, IFile editedFile, ISyntaxElement syntaxElement)
    {
		super(id, displayName);
		mEditedFile = editedFile;
		mSyntaxElement = syntaxElement;
	}

	public CellEditor createPropertyEditor(Composite parent)
	{
		GlobalVariableSelectionCellEditor editor = new GlobalVariableSelectionCellEditor(parent);
        editor.connectProposalAssist(mSyntaxElement, mEditedFile);

		// A validator is passed on only when one is set on this descriptor; otherwise none is set
		// on the editor.
		if (getValidator() != null)
        {
			editor.setValidator(getValidator());
        }
		return editor;
	}
}
