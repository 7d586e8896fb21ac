/*
 * Editor page that shows and edits a document template's data providers in a MainComposite, hosted
 * inside the multi-page template designer. Most methods forward to the page's data providers
 * composite, so createPartControl must run before isDirty, setFocus, dispose and the data binding
 * methods. The dirty state comes only from the data binding; the save methods do nothing here and
 * save-as is refused. The toolbar and refresh methods reach the overview page through the
 * multi-page editor that owns this page.
 */
package de.dorrevia.mtext.workbench.templatedesigner.editor;

import de.dorrevia.mtext.workbench.datamapping.util.DataBindingHelper;
import de.dorrevia.mtext.workbench.templatedesigner.HelpIds;
import de.dorrevia.mtext.workbench.templatedesigner.editor.components.MainComposite;
import de.dorrevia.mtext.workbench.templatedesigner.model.DocumentTemplateObject;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.MultiPageEditorSite;

/**
 * A workbench editor for editing the content of a document template.
 * 
 */
public class TemplateDesignerContentEditor extends EditorPart
{
    /**
     * Created on the first getFormToolkit call and disposed in dispose.
     */
    private FormToolkit mFormToolkit;
    private MainComposite mPage;
    private DocumentTemplateObject mDocumentTemplate;

    public TemplateDesignerContentEditor()
    {
        super();
    }


    public void doSave(IProgressMonitor monitor)
    {
    }


    public void doSaveAs()
    {
    }

    
    /**
     * Only stores the site and input; the input type is not checked here.
     */
    public void init(IEditorSite site, IEditorInput input) throws PartInitException
    {
        setSite(site);
        setInput(input);
    }

    
    public boolean isDirty()
    {
        // Only data binding changes make this page dirty.
        return mPage.getDataProvidersComposite().isDataBindingDirty();
    }

    
    public boolean isSaveAsAllowed()
    {
        return false;
    }

    
    public void createPartControl(Composite parent)
    {
        mPage = new MainComposite(parent, this);
		HelpIds.setHelpContextId(mPage, "ID_DynamicDocumentTemplate");
    }


    public FormToolkit getFormToolkit()
    {
        if (mFormToolkit == null)
        {
            // Display.getCurrent is null outside the UI thread, so the first call must come from
            // that thread.
            mFormToolkit = new FormToolkit(Display.getCurrent());
            mFormToolkit.setBorderStyle(SWT.BORDER);
        }
        return mFormToolkit;
    }

    
    public void setFocus()
    {
        mPage.setFocus();       
    }

    public IFile getEditedFile()
    {
        // Null when the editor input cannot adapt to a workspace file.
        return (IFile)getEditorInput().getAdapter(IFile.class);
    }

    
    public void load(DocumentTemplateObject documentTemplate)
    {
        // Stored even when null, which getDocumentTemplate then returns, while the page keeps what
        // it showed before.
        mDocumentTemplate = documentTemplate;
        
        if (documentTemplate != null)
        {
            mPage.load(documentTemplate);
        }
    }

    
    @Override
    public void dispose()
    {
        mPage.dispose();
        if (mFormToolkit != null)
        {
            mFormToolkit.dispose();
            mFormToolkit = null;
        }
        super.dispose();
    }


    public void contributeToFormsToolbar()
    {
        // The cast assumes this page is hosted in a multi-page editor; the null checks cover a
        // page whose control or owning editor is not there yet.
        MultiPageEditorSite site = (MultiPageEditorSite)getSite();
        if (mPage == null || site == null || site.getMultiPageEditor() == null)
            return;
        
        // The owning multi-page editor must be a TemplateDesignerEditor, which supplies the
        // overview page.
        TemplateDesignerEditor mainEditor = (TemplateDesignerEditor)site.getMultiPageEditor();
        mainEditor.getOverviewPage().contributeToToolbar(mPage.getForm());
    }

    public void refreshOverviewPage()
    {
        MultiPageEditorSite site = (MultiPageEditorSite)getSite();
        if (mPage == null || site == null || site.getMultiPageEditor() == null)
            return;
        
        TemplateDesignerEditor mainEditor = (TemplateDesignerEditor)site.getMultiPageEditor();
        mainEditor.getOverviewPage().refresh();
    }

    public void testDataBindingChanged(IFile testDataBindingFile)
    {
        mPage.getDataProvidersComposite().testDataBindingChanged(testDataBindingFile);
    }


    public void setEditorInput(IEditorInput input)
    {
        setInput(input);
    }


    public void saveDataBinding(IProgressMonitor monitor)
    {
        mPage.getDataProvidersComposite().saveDataBinding(monitor);   
    }
    
    public void updateDataBindingFileBuffer()
    {
        mPage.getDataProvidersComposite().updateDataBindingFileBuffer();
    }
    
    public void dataBindingChanged()
    {
        // Tells listeners to ask isDirty again after the data binding changed.
        firePropertyChange(IEditorPart.PROP_DIRTY);            
    }

    /**
     * Return the data binding helper
     */
    public DataBindingHelper getDataBindingHelper()
    {
    	// Null before createPartControl has run, or when the page has no data providers composite.
    	if (mPage!=null && mPage.getDataProvidersComposite()!=null)
    		return mPage.getDataProvidersComposite().getDataBindingHelper();
    	
    	return null;
    }
    
    /**
     * Return the document template
     */
    public DocumentTemplateObject getDocumentTemplate()
    {
    	return mDocumentTemplate;
    }
    
    /**
     * Create a uses object in the data binding
     * @param aName the name of the data model
     * @param aFile the file with the data model
     * @param aPath the path of the data model
     */
    void createUsesObject(String aName, String aFile, String aPath)
    {
    	// Package-private; the new uses object goes into the data binding held by the data
    	// providers composite.
    	mPage.getDataProvidersComposite().createUsesObject(aName, aFile, aPath);
    }
}
