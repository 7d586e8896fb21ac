/*
 * Routes editing actions for a FormIODesigner to whichever page is active. setActiveEditor records
 * the designer and binds a TextEditorActionContributor to its source page. setActivePage then
 * either lets that contributor serve the text page, or on the design page detaches it and installs
 * the source page's undo and redo actions as global handlers, so undo and redo on the design page
 * act on the source document.
 */
package de.dorrevia.mtext.tonic.workbench.formiodesigner.editors;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.editors.text.TextEditorActionContributor;
import org.eclipse.ui.part.MultiPageEditorActionBarContributor;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;

/**
 * Action bar contributor for the FormIODesigner
 */
public class FormIODesignerContributor extends
        MultiPageEditorActionBarContributor
{
    /** Action ids which could be redirected to active designer */
    static final String[] ACTION_IDS = {
        ITextEditorActionConstants.UNDO, ITextEditorActionConstants.REDO
    };

    /** Action contributor for the source area textual actions */
    private TextEditorActionContributor mSourceActionContributor = new TextEditorActionContributor();

    /** The current active designer */
    private FormIODesigner mDesigner;
    
    @Override
    public void setActivePage(IEditorPart activeEditor)
    {
        // With no active page or no recorded designer the text contributor is cleared and the
        // action bars are left as they are.
        if ((activeEditor == null) || (mDesigner == null))
        {
            mSourceActionContributor.setActiveEditor(null);
            return;
        }

        IActionBars actionBars = getActionBars();

        // supply all actions to editors
        if ((activeEditor instanceof FormIODesignerDesignPage)
                && actionBars != null)
        {
            // activate the action on the design page
            mSourceActionContributor.setActiveEditor(null);
            // The source page holds the undo/redo history, so its own actions are reused as
            // handlers for the design page.
            FormIODesignerSourcePage sourcePage = mDesigner.getSourcePage();
            // copy the action handlers for the designer actions to the
            // action bars
            for (String id : ACTION_IDS)
            {
                IAction action = sourcePage.getAction(id);
                actionBars.setGlobalActionHandler(id, action);
            }
        }
        else 
            if (activeEditor instanceof TextEditor)
        {
            // The source page is a TextEditor, so the contributor supplies it the full set of text
            // actions.
            mSourceActionContributor.setActiveEditor(activeEditor);
        }

        updateActionBars();
    }

    @Override
    public void dispose()
    {
        if (mSourceActionContributor != null)
        {
            mSourceActionContributor.dispose();
        }
        mDesigner = null;
        super.dispose();
    }

    @Override
    public void init(IActionBars actionBars)
    {
        super.init(actionBars);
        if (actionBars != null)
        {
            IWorkbenchPage page = getPage();
            mSourceActionContributor.init(actionBars, page);
        }
    }
    
    @Override
    public void setActiveEditor(IEditorPart part)
    {
        // Any other editor type clears mDesigner, so later setActivePage calls only clear the text
        // contributor.
        if (part instanceof FormIODesigner)
        {
            mDesigner = (FormIODesigner) part;
            setDesigner(mDesigner);
            FormIODesignerSourcePage sourcePage = mDesigner.getSourcePage();
            mSourceActionContributor.setActiveEditor(sourcePage);
            updateActionBars();
        }
        else
        {
            mDesigner = null;
        }
        super.setActiveEditor(part);
    }
    
    FormIODesigner getDesigner()
    {
        return mDesigner;
    }

    private void setDesigner(FormIODesigner designer)
    {
        mDesigner = designer;
    }

    /**
     * Trigger update of action bars (used as needed)
     */
    public void updateActionBars()
    {
        IActionBars actionBars = getActionBars();
        // Skipped while the contributor has no action bars yet, such as before init.
        if (actionBars != null)
        {
            getActionBars().updateActionBars();
        }
    }
}
