/*
 * Edits the variable or data provider a dialog item is bound to, as a text field with a dialog
 * button. The validator accepts strings starting with "*" that parse completely as a variable
 * name, or starting with "$" that parse completely as a data provider name; values that are not
 * strings pass. createContents attaches auto-completion to the text control, and
 * connectProposalAssist must run after that to feed it variable and data provider proposals.
 * Values are held as AutoCompleteTextPropertyValue so the syntax element and edited file stay with
 * the typed text.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.editor.model.EditSet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.editor.contentassist.AutoCompleteTextHelper;
import de.dorrevia.mtext.workbench.common.editor.contentassist.SyntaxElementContentProposalProvider;
import de.dorrevia.mtext.workbench.common.editor.contentassist.SyntaxElementContentProposalProviderFactory;
import de.dorrevia.mtext.workbench.common.property.AutoCompleteTextPropertyValue;
import de.dorrevia.mtext.workbench.common.property.EditableDialogCellEditor;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public class DialogItemVariableCellEditor 
	extends EditableDialogCellEditor
{
    private AutoCompleteTextHelper mTextHelper;
    private Text mEditor;
    private AutoCompleteTextPropertyValue mValue;

	public DialogItemVariableCellEditor( Composite parent)
    {
        super( parent);
        
        setValidator( new ICellEditorValidator()
        {
            public String isValid( Object value)
            {
                if( value instanceof String)
                {
                    // Trimming first means the prefix tests see the first non-blank character.
                    String v = ((String)value).trim();
                    if( v.startsWith( "*"))
                    {
                        StringBuilder vn = new StringBuilder();
                        StringBuilder vi = new StringBuilder();
                        // The name is valid only if parsing consumed the whole trimmed string and
                        // produced a non-empty name; any trailing characters leave pos short of
                        // the length.
                        int pos = EditSet.resolveVariableName( v, 0, vn, vi);
                        if( pos != v.length() || vn.length() == 0)
                        {
                            return Messages.format( "DialogItemVariableCellEditor.InvalidVariableName", v);
                        }
                    }
                    else if( !v.startsWith( "$"))
                    {
                        return Messages.getString( "DialogItemVariableCellEditor.EmptyVariableName");
                    }
                    else
                    {
                        StringBuilder dp = new StringBuilder();
                        // Parsing starts at index 1, just past the "$", and again must reach the
                        // end with a non-empty name.
                        int pos = EditSet.resolveDataProviderName( v, 1, dp);
                        if( pos != v.length() || dp.length() == 0)
                        {
                            return Messages.format( "DialogItemVariableCellEditor.InvalidDataProviderName", v);
                        }
                    }
                }
                return null;
            }
        });
    }

	protected Control createContents( Composite parent)
    {
        // The cast relies on the base editor's control being a Text, which the auto-complete
        // helper attaches to.
        mEditor = (Text)super.createContents( parent); 
        
        mTextHelper = new AutoCompleteTextHelper( parent, mEditor, null, false, false, 0, true, 
            new SyntaxElementContentProposalProviderFactory());
        
        return mEditor;
    }
    
    /**
     * Depends on createContents having set mTextHelper, and limits proposals to variables and data
     * providers for the given element and file.
     */
    public void connectProposalAssist( ISyntaxElement element, IFile editedFile)
    {
        SyntaxElementContentProposalProvider provider = 
        	(SyntaxElementContentProposalProvider)mTextHelper.getProposalProvider();
        
        provider.connect( element, editedFile, 
        	SyntaxElementContentProposalProvider.VARIABLES | 
            SyntaxElementContentProposalProvider.DATA_PROVIDERS, true);
    }
    
    protected void doSetValue( Object value)
    {
        if( value instanceof AutoCompleteTextPropertyValue)
            mValue = (AutoCompleteTextPropertyValue)value;

        // A typed string is wrapped with the element and edited file of the value stored before
        // it, keeping that context across edits.
        if( value instanceof String)
            mValue = new AutoCompleteTextPropertyValue( (String)value, mValue.getElement(), mValue.getEditedFile());
        
        // Values of any other type leave mValue as it was and pass it on unchanged.
        super.doSetValue( mValue);
    }

	/**
	 * Returns the dialog's value when closed with OK and null when cancelled; create runs before
	 * setValue so the dialog's controls exist to receive the value.
	 */
	protected Object openDialogBox( Control cellEditorWindow)
    {
        DialogItemVariableSelectionDialog dlg = new DialogItemVariableSelectionDialog( cellEditorWindow.getShell());
        dlg.create();
		dlg.setValue( (AutoCompleteTextPropertyValue)getValue());
		if( dlg.open() == Window.OK)
			return dlg.getValue();
		return null;
    }
}
