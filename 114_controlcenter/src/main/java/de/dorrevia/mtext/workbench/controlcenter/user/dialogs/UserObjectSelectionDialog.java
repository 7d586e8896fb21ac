/*
 * Base class for a modal, resizable dialog in which the user picks user objects from a selection
 * panel. Subclasses supply the content provider through createProvider and create the panel.
 * Pressing OK copies the viewer selection into a result list that callers read with getResult. The
 * tree/flat display flag is kept in the workbench dialog settings, in a section named after the
 * concrete dialog class.
 */
package de.dorrevia.mtext.workbench.controlcenter.user.dialogs;

import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.internalapi.activation.MUserObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.internal.WorkbenchPlugin;

public abstract class UserObjectSelectionDialog extends Dialog
{
    protected ViewerFilter         mExternalFilter;
    protected UserObjectSelectionPanel mSelectionPanel;

    private static final String    KEY_SHOW_AS_TREE       = "ShowAsTree";

    protected MTextActivationServer         mTextActivationServer;

    protected boolean              mMultiSelect;

    private List<MUserObject> mResult;
    private ITreeContentProvider   mProvider;

    public UserObjectSelectionDialog(Shell parentShell, MTextActivationServer textActivationServer, boolean multiSelect)
    {
        super(parentShell);

        mMultiSelect = multiSelect;
        mTextActivationServer = textActivationServer;
        setShellStyle(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
        // createProvider runs inside this constructor, before subclass field initializers, so
        // overrides must not depend on subclass fields.
        mProvider = createProvider();
    }

    public ITreeContentProvider getProvider()
    {
        return mProvider;
    }

    public void setProvider(ITreeContentProvider provider)
    {
        mProvider = provider;
        // Before the panel exists the provider is only stored.
        if(mSelectionPanel != null)
            mSelectionPanel.setProvider(provider);
    }

    protected abstract ITreeContentProvider createProvider();

    protected Control createButtonBar(Composite parent)
    {
        Control control = super.createButtonBar(parent);
        return control;
    }

    protected Control createDialogArea(Composite parent)
    {
        Composite composite = (Composite)super.createDialogArea(parent);

        // The cast relies on the GridLayout that JFace's Dialog gives the dialog area; spacing and
        // margins are cut to one pixel.
        GridLayout gl_mresult = (GridLayout)composite.getLayout();
        gl_mresult.verticalSpacing = 1;
        gl_mresult.marginWidth = 1;
        gl_mresult.marginHeight = 1;
        
        return composite;
    }

    /**
     * Null until OK is pressed; an empty list when OK is pressed with nothing selected.
     */
    public List<MUserObject> getResult()
    {
        return mResult;
    }

    @Override
    protected void okPressed()
    {
        // Every selected element is cast to MUserObject. Any other kind of element makes the cast
        // throw before the dialog closes.
        ISelection selection = mSelectionPanel.mTreeViewer.getSelection();
        mResult = new ArrayList<MUserObject>();
        if(!selection.isEmpty())
        {
            for(Iterator iterator = ((IStructuredSelection)selection).iterator(); iterator.hasNext();)
            {
                mResult.add((MUserObject)iterator.next());
            }
        }
        super.okPressed();
    }

    /**
     * Lets a subclass close with a result it built itself instead of the viewer selection.
     */
    protected void okPressed(ArrayList<MUserObject> result)
    {
        mResult = result;
        super.okPressed();
    }

    /**
     * mSelectionPanel must already exist. If no section has been saved, the panel's flag is left
     * as it is.
     */
    public void loadSettings()
    {
        IDialogSettings settings = WorkbenchPlugin.getDefault().getDialogSettings();
        IDialogSettings section = settings.getSection(getSectionName());
        if(section != null)
        {
            mSelectionPanel.mShowAsTree = section.getBoolean(KEY_SHOW_AS_TREE);
        }
    }

    public void saveSettings()
    {
        IDialogSettings settings = WorkbenchPlugin.getDefault().getDialogSettings();
        IDialogSettings section = settings.getSection(getSectionName());
        if(section == null)
        {
            // The section is created on first save.
            section = settings.addNewSection(getSectionName());
        }
        section.put(KEY_SHOW_AS_TREE, mSelectionPanel.mShowAsTree);
    }

    /**
     * Settings are saved through the panel before closing, so mSelectionPanel must be set by then.
     */
    @Override
    public boolean close()
    {
        mSelectionPanel.saveSettings();
        return super.close();
    }

    /**
     * Closes without saving the panel settings.
     */
    protected boolean onlyClose()
    {
        return super.close();
    }

    /**
     * The fully qualified class name gives each dialog subclass its own settings section.
     */
    protected String getSectionName()
    {
        return getClass().getName();
    }

    /**
     * Only stores the filter; this class does not apply it itself.
     */
    public void setFilter(ViewerFilter filter)
    {
        mExternalFilter = filter;
    }
}
