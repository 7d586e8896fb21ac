/*
 * Modal single-selection tree dialog over the workspace for choosing the file that defines a
 * global variable, with a checkbox for overwriting settings. It edits a clone of the entry it is
 * given. The validator remembers the selected file. On OK, the checkbox state, that file and the
 * variable name looked up for it are written into the clone, which getGlobalVariableEntry returns.
 * The caller supplies the tree viewer; the dialog does not build it.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.datadictionary.classic.DataDictionaryClassic;
import de.dorrevia.mtext.workbench.datadictionary.views.VariableLabelProvider;
import de.dorrevia.mtext.workbench.datadictionary.views.VariableViewContentProvider;
import de.dorrevia.mtext.workbench.modeldesigner.HelpIds;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;

public class GlobalVariableSelectionDialog extends ElementTreeSelectionDialog implements ISelectionStatusValidator
{
    private TreeViewer mTreeViewer;
    private Button mOverwriteSettings;
    private GlobalVariableEntry mGlobalVariableEntry;
    // set in the status validator
    private IFile mSelectedFile;
    
    public GlobalVariableSelectionDialog(Shell shell, TreeViewer treeViewer, GlobalVariableEntry globalVariableEntry)
    {
        super(shell, new VariableLabelProvider(), new VariableViewContentProvider(treeViewer));
        mTreeViewer = treeViewer;
        try
        {
        	// work on a copy of the passed entry
            mGlobalVariableEntry = (GlobalVariableEntry)globalVariableEntry.clone();
        }
        catch(CloneNotSupportedException ex)
        {
            // ignore; will never occur
        }
        setInput(ResourcesPlugin.getWorkspace().getRoot());
        setShellStyle(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        setTitle(Messages.getString("GlobalVariableSelectionDialog.TITLE")); 
        setMessage(Messages.getString("GlobalVariableSelectionDialog.MESSAGE")); 
        setAllowMultiple(false);
        setValidator(this);
    }
    
    protected TreeViewer doCreateTreeViewer(Composite parent, int style)
    {
        // the tree viewer is created beforehand and passed in
        return mTreeViewer;
    }
    
    protected Control createDialogArea(Composite parent)
    {
        Composite composite = (Composite)super.createDialogArea(parent);
        // The tree was created on the shell, so it is moved into the dialog area to appear inside
        // it.
        mTreeViewer.getTree().setParent(composite);

        createOptionsArea(composite);

        HelpIds.setHelpContextId(composite, "ID_GlobaleVariables");

        initialize();

        return composite;
    }
    
    private void initialize()
    {
        // The checkbox always starts unchecked, whatever overwrite flag the passed entry holds.
        mOverwriteSettings.setSelection(false);
    }
    
	private void createOptionsArea(Composite parent)
	{
		mOverwriteSettings = new Button(parent, SWT.CHECK);
		mOverwriteSettings.setText(Messages.getString("GlobalVariableSelectionDialog.OVERWRITE_CHECKINGS")); 
	}
    
    /**
     * OK is enabled only when a file is among the selected elements. An empty selection, or one
     * with only non-file elements, yields an ERROR status. The first file found is kept for
     * okPressed.
     */
    public IStatus validate(Object[] selectedElements)
    {
        boolean enableOK = false;
        for(int i = 0; i < selectedElements.length; i++)
        {
            if(selectedElements[i] instanceof IFile)
            {
                mSelectedFile = (IFile)selectedElements[i];
                enableOK = true;
            }

            if(enableOK)
                break;
        }
            
        return enableOK ? new Status(IStatus.OK, "org.eclipse.emf.common.ui", 0, "", null) : 
            new Status(IStatus.ERROR, "org.eclipse.emf.common.ui", 0, "", null);
    }
    
    protected void okPressed()
    {
        mGlobalVariableEntry.setOverwriteSettings(mOverwriteSettings.getSelection());
        mGlobalVariableEntry.setSourceVariableResource(mSelectedFile);
        // Going through setVariableName puts a '*' in front of the looked-up name unless it
        // already starts with one.
        mGlobalVariableEntry.setVariableName(DataDictionaryClassic.getDefault().getVariableName(mSelectedFile).toOriginalMTextString());
        
        super.okPressed();
    }

    public GlobalVariableEntry getGlobalVariableEntry()
    {
        return mGlobalVariableEntry;
    }
}
