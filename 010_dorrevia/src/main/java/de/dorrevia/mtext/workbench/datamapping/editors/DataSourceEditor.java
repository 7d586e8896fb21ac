/*
 * Edits data source files by showing a read-only name header above an embedded MetadataEditor,
 * which does almost all of the work. createPartControl builds the header, writes the input name
 * into it, then creates, initializes and hooks the metadata page, and re-fires that page's dirty
 * changes as this editor's own. Saving, focus, actions and the IDataModelEditor adapters are all
 * passed to the metadata page. The form toolkit is created lazily and is owned by this editor
 * until dispose.
 */
package de.dorrevia.mtext.workbench.datamapping.editors;

import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.workbench.common.editor.CommonEditorPart;
import de.dorrevia.mtext.workbench.common.editor.InvalidEditorInputException;
import de.dorrevia.mtext.workbench.datamapping.Messages;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.IDataModelEditor;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.IDataModelInstanceEditor;
import de.dorrevia.mtext.workbench.datamapping.editors.metadata.MetadataEditor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class DataSourceEditor extends CommonEditorPart
{

    public static final String ID = "de.dorrevia.mtext.workbench.datamapping.editors.DataSourceEditor";

    public static final String EXTENSION = "datasource";
    public static final String DATA_MODEL_CONTENT_TYPE = "de.dorrevia.mtext.workbench.datamapping.dataSourceContentType";

    /**
     * Assigned in createPartControl and set back to null in dispose, so any method that can run
     * outside that window must check for null.
     */
    private DataSourceEditorComposite mDataSourceEditorComposite;
    private MetadataEditor mMetadataPage;
    /**
     * Local dirty flag, combined with the metadata page's state in isDirty and cleared on save.
     */
    private boolean mDirty;

    private FormToolkit mFormToolkit;


    @Override
    public Object getAdapter(Class adapter)
    {

        // Both data model editor interfaces resolve to the metadata page, which is null before
        // createPartControl and after dispose.
        if ((adapter == IDataModelEditor.class) || (adapter == IDataModelInstanceEditor.class))
            return mMetadataPage;
        else
            return super.getAdapter(adapter);
    }


    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException
    {

        super.init(site, input);
    }


    public void createPartControl(Composite parent)
    {

        FormToolkit formToolkit = getFormToolkit();

        Composite composite = formToolkit.createComposite(parent);
        composite.setLayout(GridLayoutFactory.fillDefaults().create());

        // create main editor ui
        mDataSourceEditorComposite = new DataSourceEditorComposite(composite, SWT.NONE, formToolkit);
        // Grabs horizontal space only, leaving the vertical space to the metadata page below.
        mDataSourceEditorComposite.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());

        String name = getEditorInput().getName();
        mDataSourceEditorComposite.setDataSourceName(name);

        // create metadata page
        createMetadataPage(composite, formToolkit);
    }


    @Override
    public void setFocus()
    {

        if (mMetadataPage != null)
        {
            mMetadataPage.setFocus();
        }
    }


    public void doSave(IProgressMonitor monitor)
    {

        // Only the metadata page has content to save, and it is saved only when dirty; the local
        // flag is then cleared and listeners are told the dirty state changed.
        if (mMetadataPage.isDirty())
            mMetadataPage.doSave(monitor);

        mDirty = false;
        firePropertyChange(IEditorPart.PROP_DIRTY);
    }


    public void doSaveAs()
    {
    }


    public boolean isSaveAsAllowed()
    {

        return false;
    }


    @Override
    public void dispose()
    {

        // Children are disposed before the toolkit they were built with, and each reference is
        // cleared so a second dispose call skips them.
        if (mDataSourceEditorComposite != null)
        {
            mDataSourceEditorComposite.dispose();
            mDataSourceEditorComposite = null;
        }
        if (mMetadataPage != null)
        {
            mMetadataPage.dispose();
            mMetadataPage = null;
        }
        if (mFormToolkit != null)
        {
            mFormToolkit.dispose();
            mFormToolkit = null;
        }
        super.dispose();
    }


    private void createMetadataPage(Composite parent, FormToolkit formToolkit)
    {

        // The page is built for the data source resource type and shares this editor's site and
        // input.
        mMetadataPage = new MetadataEditor(MetadataNode.METADATA_RESOURCETYPE_DATASOURCE);
        try
        {
            mMetadataPage.init(getEditorSite(), getEditorInput());
            mMetadataPage.createPartControl(parent);

            // Relays the page's dirty changes so the workbench updates this editor's save state.
            mMetadataPage.addPropertyListener(new IPropertyListener()
            {

                public void propertyChanged(Object source, int propId)
                {

                    if (propId == IEditorPart.PROP_DIRTY)
                        firePropertyChange(IEditorPart.PROP_DIRTY);
                }
            });
        }
        catch (PartInitException e)
        {
            // An initialization failure is shown in an error dialog rather than thrown, so
            // createPartControl still returns normally.
            ErrorDialog.openError(getSite().getShell(),
                Messages.getString("DataSourceEditor_InternalInitializationError"), null, e.getStatus());
        }
    }


    @Override
    public boolean isDirty()
    {

        if (mDirty || mMetadataPage.isDirty())
            return true;
        else
            return false;
    }


    private FormToolkit getFormToolkit()
    {

        // Created on first use with the current display and released in dispose.
        if (mFormToolkit == null)
        {
            mFormToolkit = new FormToolkit(Display.getCurrent());
        }
        return mFormToolkit;
    }


    public IAction getAction(String actionID)
    {

        if (mMetadataPage != null)
            return mMetadataPage.getAction(actionID);
        else
            return null;
    }


    @Override
    protected void doSetInput(IEditorInput input) throws CoreException
    {

        // An input without an IFile adapter is rejected with an InvalidEditorInputException
        // wrapped in a RuntimeException, before the base class sees it.
        IFile file = (IFile) input.getAdapter(IFile.class);
        if (file == null)
            throw new RuntimeException(new InvalidEditorInputException(input));

        super.doSetInput(input);
    }
}
