/*
 * Hosts an OverviewPage as an editor part inside the template designer editor and delegates dirty
 * state and focus to that page. createPartControl resolves the input file and builds the page,
 * then installs workbench undo and redo handlers bound to the page's undo context. Those handlers
 * are set as global action handlers and kept in a map, so getAction can return them and dispose
 * can release them before it disposes the page.
 */
package de.dorrevia.mtext.workbench.templatedesigner.editor.components;

import de.dorrevia.mtext.workbench.common.util.EclipseUtils;
import de.dorrevia.mtext.workbench.templatedesigner.editor.TemplateDesignerEditor;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchCommandConstants;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.operations.OperationHistoryActionHandler;
import org.eclipse.ui.operations.RedoActionHandler;
import org.eclipse.ui.operations.UndoActionHandler;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.texteditor.IAbstractTextEditorHelpContextIds;

public class OverviewEditor extends EditorPart
{
	private OverviewPage mOverviewPage;
	private TemplateDesignerEditor mEditor;
	
	public OverviewEditor(TemplateDesignerEditor editor)
	{
		this.mEditor = editor;
	}
	
	public void doSave(IProgressMonitor monitor)
	{
	}

	public void doSaveAs()
	{
	}

	public void init(IEditorSite site, IEditorInput input) throws PartInitException
	{
		setSite(site);
        setInput(input);
	}

	public boolean isDirty()
	{
		// The editor reports not dirty until createPartControl has created the page.
		return mOverviewPage == null ? false : mOverviewPage.isDirty();
	}

	public boolean isSaveAsAllowed()
	{
		return false;
	}

	public void createPartControl(Composite parent)
	{
		IEditorInput editorInput = this.getEditorInput();
		IFile editorInputFile = EclipseUtils.getEditorInputFile(editorInput);
		// The page is created before the undo/redo actions, because createUndoRedoActions asks it
		// for its undo context.
		mOverviewPage = new OverviewPage(parent, SWT.NULL, editorInputFile, this.mEditor);
		
		createUndoRedoActions();
	}
	
	
	private void createUndoRedoActions()
    {
		IUndoContext undoContext = getOverviewPage().getUndoContext();
        // Without an undo context, no undo or redo handlers are installed, and getAction returns
        // null for them.
        if (undoContext == null)
            return;

        UndoActionHandler undoAction = new UndoActionHandler(getEditorSite(), undoContext);
        
        PlatformUI.getWorkbench().getHelpSystem().setHelp(undoAction,
                IAbstractTextEditorHelpContextIds.UNDO_ACTION);

        undoAction.setActionDefinitionId(IWorkbenchCommandConstants.EDIT_UNDO);
        registerUndoRedoAction(ActionFactory.UNDO.getId(), undoAction);

        RedoActionHandler redoAction = new RedoActionHandler(getEditorSite(), undoContext);
        
        PlatformUI.getWorkbench().getHelpSystem().setHelp(redoAction,
                IAbstractTextEditorHelpContextIds.REDO_ACTION);

        redoAction.setActionDefinitionId(IWorkbenchCommandConstants.EDIT_REDO);
        registerUndoRedoAction(ActionFactory.REDO.getId(), redoAction);
    }

    /**
     * Keyed by global action id; only handlers that were actually registered with the action bars
     * are stored here.
     */
    private Map<String,OperationHistoryActionHandler> fActions = new HashMap<String,OperationHistoryActionHandler>(10);


    private void registerUndoRedoAction(String actionId, OperationHistoryActionHandler action)
    {
        IActionBars actionBars = getEditorSite().getActionBars();

        // With no action bars, the handler is neither installed nor recorded.
        if (actionBars != null)
        {
            actionBars.setGlobalActionHandler(actionId, action);
            fActions.put(actionId, action);
        }
    }

    public OperationHistoryActionHandler getAction(String actionID)
    {
        return fActions.get(actionID);
    }

    public void setFocus()
	{
		this.getOverviewPage().setFocus();
	}

	public OverviewPage getOverviewPage()
	{
		return mOverviewPage;
	}
	
	@Override
	public void dispose()
	{
		// The handlers are disposed and the map cleared before the page goes, and the page
		// reference is nulled so isDirty then returns false.
		for (OperationHistoryActionHandler action : fActions.values())
			action.dispose();
		fActions.clear();
		if (mOverviewPage != null)
			mOverviewPage.dispose();
		mOverviewPage = null;
		super.dispose();
	}
}
