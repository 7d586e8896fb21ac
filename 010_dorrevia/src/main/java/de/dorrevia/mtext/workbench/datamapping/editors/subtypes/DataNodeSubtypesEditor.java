/*
 * Eclipse editor part for a data node subtypes document: it loads the model in init, builds the
 * form UI and the undo/redo handlers in createPartControl, and writes the model back in doSave. UI
 * components reach it through getOperations, getUndoContext and getOperationHistory. They report
 * edits by calling changed(), which sets the dirty flag and notifies the workbench. Undo and redo
 * handlers are kept in the fActions map under the workbench action ids, where the action bar
 * contributor fetches them with getAction. dispose releases the handlers, the editor composite and
 * the form toolkit this editor created.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.subtypes;

import de.dorrevia.mtext.format.datamapping.DataNodeSubtypes;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.editor.CommonEditorPart;
import de.dorrevia.mtext.workbench.common.editor.InvalidEditorInputException;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.DataModelLoader;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.DataModelEditorPage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.operations.OperationHistoryActionHandler;
import org.eclipse.ui.operations.RedoActionHandler;
import org.eclipse.ui.operations.UndoActionHandler;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.IAbstractTextEditorHelpContextIds;

public class DataNodeSubtypesEditor extends CommonEditorPart
{
    private IOperationHistory mHistory;
    private IUndoContext mUndoContext;
    /**
     * Maps workbench action ids to this editor's actions; within this class only the undo and redo
     * handlers are stored here.
     */
    private Map<String, IAction> fActions = new HashMap<String, IAction>(10);
    private DataNodeSubtypes mSubtypes;
    /**
     * Set by changed() and cleared only by a save that finishes without cancellation; isDirty
     * reports it directly.
     */
    private boolean mDirty;
    /**
     * Guards doSave against being entered again while a save is running; a nested call returns at
     * once without saving.
     */
    private boolean mSaving = false;
    private DataNodeSubtypesEditorOperations mOperations;
    private DataNodeSubtypesEditorComposite mEditorComposite;
    /** The toolkit of the page, disposed with the editor. */
    private FormToolkit mFormToolkit;

    /**
     * Called whenever the model is edited, including by the translation listener of the editor
     * composite; firing PROP_DIRTY lets the workbench refresh the save state of the editor.
     */
    public void changed()
    {
        mDirty = true;
        firePropertyChange(PROP_DIRTY);
    }

    public void doSave(IProgressMonitor monitor)
    {
        if (mSaving)
        {
            return;
        }
        mSaving = true;
        try
        {
            // The model is written before the composite is told about the save; if writing throws,
            // notifySaved is skipped and control goes straight to the matching catch.
            doSaveSubtypes(monitor);
            mEditorComposite.notifySaved(monitor);
            // The dirty flag is only cleared when both the save and the composite notification
            // complete. On an IOException or CoreException it is logged and the flag stays set.
            // It also stays set when the monitor was cancelled, as on a failed save.
            if (!monitor.isCanceled())
            {
                mDirty = false;
            }
        }
        catch (CoreException e)
        {
            CommonPlugin.logError(getClass(), "doSave failed", e);
        }
        catch (IOException e)
        {
            CommonPlugin.logError(getClass(), "doSave failed", e);
        }
        finally
        {
            mSaving = false;
            if (!monitor.isCanceled())
            {
                // Runs even after one of the exceptions above was caught, as long as the monitor
                // was not cancelled; a false result from the save cancels the monitor in
                // doSaveSubtypes and so skips this.
                mSubtypes.sync();
                firePropertyChange(PROP_DIRTY);
            }
        }
    }
    
    public void doSaveAs()
    {
        // Save as not supported
    }

    @Override
    public boolean isDirty()
    {
        return mDirty;
    }

    public boolean isSaveAsAllowed()
    {
        return false;
    }

    public DataNodeSubtypesEditorOperations getOperations()
    {
        return mOperations;
    }

    @Override
    public void createPartControl(Composite parent)
    {
        // Order matters here. mUndoContext must exist before createUndoRedoActions, which
        // registers no handlers when getUndoContext returns null, and mSubtypes, loaded in init,
        // is passed to the composite.
        mHistory = PlatformUI.getWorkbench().getOperationSupport().getOperationHistory();
        mUndoContext = new ObjectUndoContext(this, "Subtypes undo context");
        createUndoRedoActions();
        mOperations = new DataNodeSubtypesEditorOperations(this);
        // Kept in mFormToolkit because this editor created the toolkit and disposes it in dispose.
        FormToolkit formToolkit = getFormToolkit();
        mFormToolkit = formToolkit;
        DataModelEditorPage editorPage = new DataModelEditorPage(parent, "DataNodeSubtypesEditor.Title", "icons/datamodel.gif", formToolkit);
        mEditorComposite = new DataNodeSubtypesEditorComposite(editorPage.getClient(), formToolkit, this, mSubtypes);
        editorPage.layout();
    }

    public void setFocus()
    {
        mEditorComposite.setFocus();
    }

    private FormToolkit getFormToolkit()
    {
        // Each call creates a new toolkit on the calling thread's display, so it is called once,
        // from createPartControl on the UI thread.
        FormToolkit formToolkit = new FormToolkit(Display.getCurrent());
        formToolkit.setBorderStyle(SWT.BORDER);
        return formToolkit;
    }

    public IUndoContext getUndoContext()
    {
        return mUndoContext;
    }

    public IOperationHistory getOperationHistory()
    {
        return mHistory;
    }

    public IEditorPart getEditorPart()
    {
        return this;
    }

    private void doSaveSubtypes(IProgressMonitor monitor) throws IOException, CoreException
    {
        FileEditorInput input = (FileEditorInput)getEditorInput();
        IFile inputFile = input.getFile();
        // A false result marks the monitor as cancelled instead of throwing, and doSave reads that
        // to keep the editor dirty and skip the sync.
        if (DataModelLoader.saveDataNodeSubtypes(mSubtypes, inputFile, monitor))
        {
            monitor.done();
        }
        else
        {
            monitor.setCanceled(true);
        }
    }

    @Override
    public void dispose()
    {
        // Passing null disposes the old workbench action and returns before setAction, so the map
        // is not changed while its key set is iterated; the entries are removed afterwards by
        // clear.
        for (String actionId : fActions.keySet())
        {
            registerUndoRedoAction(actionId, null);
        }
        fActions.clear();
        if (mEditorComposite != null)
        {
            mEditorComposite.dispose();
            mEditorComposite = null;
        }
        if (mFormToolkit != null)
        {
            mFormToolkit.dispose();
            mFormToolkit = null;
        }
        super.dispose();
    }

    public SubtypeScriptEditor.IScriptSaveListener getSaveListener()
    {
    	return null;
    }

    public void activatingNestedEditor()
    {
    }

    public Object getCurrentLocale()
    {
        return null;
    }

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException
    {
        super.init(site, input);
        // Only file inputs are accepted, since doSaveSubtypes casts the input to FileEditorInput
        // and loadSubtypes needs an IFile.
        if (!(input instanceof FileEditorInput))
        {
            throw new PartInitException(new InvalidEditorInputException(input).getLocalizedMessage());
        }
        loadSubtypes();
    }

    private void loadSubtypes()
    {
        // The workspace path of the file is converted into the document name under which the
        // subtypes are loaded from the workbench resource provider.
        IFile file = (IFile)getEditorInput().getAdapter(IFile.class);
        DocumentName documentName = new DocumentName(PathUtil.toMTextPath(file.getFullPath()));
        mSubtypes = new DataNodeSubtypes(CommonPlugin.getWorkbenchResourceProvider(), true,
                documentName, true);
    }

    //
    // Undo/Redo actions
    //
    protected void createUndoRedoActions()
    {
    	// Registers an undo and a redo handler bound to this editor's own undo context, so only
    	// operations recorded in that context are offered; each is tagged with the standard
    	// command id and help context.
    	IUndoContext undoContext= getUndoContext();
    	if (undoContext != null)
    	{
    		{
    			OperationHistoryActionHandler action= new UndoActionHandler(getEditorSite(), undoContext);
    			PlatformUI.getWorkbench().getHelpSystem().setHelp(action, IAbstractTextEditorHelpContextIds.UNDO_ACTION);
    			action.setActionDefinitionId(ActionFactory.UNDO.getId());
    			registerUndoRedoAction(ActionFactory.UNDO.getId(), action);
    		}
    		{
    			OperationHistoryActionHandler action= new RedoActionHandler(getEditorSite(), undoContext);
    			PlatformUI.getWorkbench().getHelpSystem().setHelp(action, IAbstractTextEditorHelpContextIds.REDO_ACTION);
    			action.setActionDefinitionId(ActionFactory.REDO.getId());
    			registerUndoRedoAction(ActionFactory.REDO.getId(), action);
    		}
    	}
    }

    /**
     * Registers the passed action as <code>id</code> specific action.
     *
     * @param actionId the action id
     * @param action the action
     */
    private void registerUndoRedoAction(String actionId, OperationHistoryActionHandler action)
    {
        // An action already registered under the id is disposed first when it is a workbench
        // action; a null action only performs that release and leaves the map entry in place.
        IAction oldAction= getAction(actionId);
        if (oldAction instanceof ActionFactory.IWorkbenchAction)
        {
        	 ((ActionFactory.IWorkbenchAction) oldAction).dispose();
        }
        if (action == null)
        {
            return;

        }
        setAction(actionId, action);
    }
    
    /**
     * @param actionID the action id
     * @return the registered action for the given actionID
     */
    public IAction getAction(String actionID) {
        Assert.isNotNull(actionID);
        // Returns null when nothing is registered under the id.
        IAction action= fActions.get(actionID);
        return action;
    }

    /**
     * Registers an action of this editor under the given id.
     *
     * @param actionID the action id
     * @param action the action or <code>null</code> to clear an existing registration
     */
    public void setAction(String actionID, IAction action)
    {
        Assert.isNotNull(actionID);
        if (action == null)
        {
            action= fActions.remove(actionID);
        }
        else
        {
            // An action without an id takes the key it is registered under; an existing id is
            // kept.
            if (action.getId() == null)
            {
                action.setId(actionID);
            }
            fActions.put(actionID, action);
        }
    }
}
