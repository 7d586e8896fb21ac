package de.dorrevia.mtext.workbench.watermark.editor;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.property.ModelProperties;
import de.dorrevia.mtext.workbench.common.syntax.GrfVectorGraphicSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerContentManager;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerContentManagerContext;
import de.dorrevia.mtext.workbench.modeldesigner.editor.ModelDesignerEditor;
import de.dorrevia.mtext.workbench.watermark.Messages;

import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.ui.PartInitException;

//------------------------------------------------------------------------------
@SuppressWarnings("deprecation")
public class WatermarkEditor extends ModelDesignerEditor
{
    /** the user objects for this editor */
    private static final int USER_OBJECTS = 60;

    //--------------------------------------------------------------------------

    public WatermarkEditor ()
    {
        super();
    }

    //--------------------------------------------------------------------------

    @Override
    protected void createPages ()
	{
		// source code and property is always shown first
		createSourceCodePage();        
		// Pages are added in this order: source, then form. setActivePage(1) relies on the form
		// page landing at index 1, so inserting a page earlier would change which page opens.
		createModelFromText();
		// last page is the graphical editor
		createFormPage();
        mReloadPages = true;
       	// set the graphical editor as active page
       	setActivePage(1);
	}
	
    //--------------------------------------------------------------------------

	/**
     * Creates a form (GEF) page for this editor.
     */
    private void createFormPage ()
	{
	    // If the page cannot be created, an error dialog is shown and the other pages stay, but
	    // setActivePage(1) still runs.
	    try
	    {
	        // create form designer
	        mFormsDesigner = new WatermarkDesignerGraphicalEditor();
	        // add form designer page
	        int index = addPage(mFormsDesigner, null);
	        setPageText(index, Messages.getString("WatermarkDesignerEditor.FormPage"));
	    }
	    catch (PartInitException e)
	    {
	        ErrorDialog.openError(getSite().getShell(), "Error creating graphical editor pane.", null, e.getStatus());
	    }
	}

	//--------------------------------------------------------------------------
	
	/*
	* Called when syntax is changed.
	*/
	@Override
	protected FormsDesignerContentManagerContext createFormsDesignerContentManagerContext (
	    MTextDocumentSyntax changedSyntaxTree
	)
	{
		// if vector data are loaded, hide the generated mgraf rule!
		for (int i = 0; i < changedSyntaxTree.getChildCount(); i++)
        {
		    ISyntaxElement element = changedSyntaxTree.getChild(i);
			// Every top-level vector graphic element is switched off from generating the MGRAF
			// line, and ensureCommand is called, before the base class builds the context.
			if (element instanceof GrfVectorGraphicSyntax)
			{
				// disable the creation of the mgraf rule
				((GrfVectorGraphicSyntax)element).setGenerateGrfMGrafSourceCodeLine(false);
				((GrfVectorGraphicSyntax)element).ensureCommand();
			}
		}
		return super.createFormsDesignerContentManagerContext(changedSyntaxTree);
	}

    //--------------------------------------------------------------------------

    @Override
    protected FormsDesignerContentManager createContentManager ()
    {
        // The cast requires the source editor's resource properties to be ModelProperties;
        // anything else throws ClassCastException.
        return new WatermarkDesignerContentManager(
            getCurrentFile(),
            // old mText Source editor part stores the model properties
            (ModelProperties) getSourceEditor().getResourceProperties(),
            this);
    }

    //--------------------------------------------------------------------------

    public boolean isDirty ()
    {
        // Dirty state is taken only from the source editor.
        return getSourceEditor().isDirty();
    }

    //--------------------------------------------------------------------------
    
	@Override
	protected boolean canShowModelDesignPage ()
	{
		// Together with the empty createDesignPage, this means watermarks get no model design
		// page.
		return false;
	}

    //--------------------------------------------------------------------------
    
	@Override
	protected void createDesignPage (boolean forceOnline)
	{
		// there's no design page for watermarks --> suppress
	}

	//--------------------------------------------------------------------------
	
	@Override
	protected boolean isSourceCodeEditable ()
	{
		// The source view of a watermark is read-only in this editor.
		return false;
	}

	//--------------------------------------------------------------------------
	
	public int getEditorUserObjects ()
	{
		return USER_OBJECTS;
	}

	//--------------------------------------------------------------------------
}
