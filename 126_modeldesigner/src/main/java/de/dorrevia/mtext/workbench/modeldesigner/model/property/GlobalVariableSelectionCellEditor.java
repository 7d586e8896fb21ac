/*
 * Text cell editor for a global variable entry that offers two ways in: typing a name with
 * auto-completion, or opening a tree dialog over the workspace. Typed text arrives as a String and
 * is wrapped into a GlobalVariableEntry in doSetValue, while the dialog returns a ready entry.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.editor.contentassist.AutoCompleteTextHelper;
import de.dorrevia.mtext.workbench.common.editor.contentassist.SyntaxElementContentProposalProvider;
import de.dorrevia.mtext.workbench.common.editor.contentassist.SyntaxElementContentProposalProviderFactory;
import de.dorrevia.mtext.workbench.common.property.EditableDialogCellEditor;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

public class GlobalVariableSelectionCellEditor extends EditableDialogCellEditor
{
    private Text mEditor;
    private AutoCompleteTextHelper mTextHelper;
    
    protected GlobalVariableSelectionCellEditor(Composite parent)
    {
        super(parent);
    }
    
    protected Control createContents(Composite parent)
    {
        // The completion helper wraps the text control from the parent class;
        // connectProposalAssist needs mTextHelper later, so this must run first.
        mEditor = (Text) super.createContents(parent);
        mTextHelper = new AutoCompleteTextHelper(parent, mEditor, null, false, false, 0, true,
                new SyntaxElementContentProposalProviderFactory());

        return mEditor;
    }

    protected Object openDialogBox(Control cellEditorWindow)
    {
        // Tree nur fuer Dialog
        GlobalVariableEntry value = (GlobalVariableEntry)getValue();
        // The tree is built on the editor's shell here, and the dialog moves it into its own area.
        TreeViewer treeViewer = new TreeViewer(new Tree(cellEditorWindow.getShell(),
                SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER));
        GlobalVariableSelectionDialog dialog = new GlobalVariableSelectionDialog(cellEditorWindow.getShell(), treeViewer, value);
        // On cancel the original entry is returned, so the value stays as it was.
        if (dialog.open() == Window.OK)
            value = dialog.getGlobalVariableEntry();

        dialog.close();
        return value;
    }

    public void connectProposalAssist(ISyntaxElement element, IFile editedFile)
    {
        // The cast relies on the provider coming from the
        // SyntaxElementContentProposalProviderFactory passed in createContents.
        SyntaxElementContentProposalProvider provider = 
            (SyntaxElementContentProposalProvider)mTextHelper.getProposalProvider();
        provider.connect(element, editedFile, 
            SyntaxElementContentProposalProvider.VARIABLES, true);
    }
    
    protected void doSetValue(Object value)
    {
        // von Text editor wird nur String reported, daher hier zum Uebernehmen wieder konvertieren
        if(value instanceof String)
        {
            // A typed name gets no source file and the overwrite flag off, and the constructor
            // keeps the text without adding '*'.
            GlobalVariableEntry varEntry = new GlobalVariableEntry((String)value, null, false);
            value = varEntry;
        }
        
        super.doSetValue(value);
    }
}
