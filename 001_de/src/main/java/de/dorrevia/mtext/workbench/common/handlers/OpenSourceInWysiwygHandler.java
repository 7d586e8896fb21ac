/*
 * Command handler that, for a model file open in the active editor, opens the model's test
 * document and then opens the model in place inside that document's editor. setEnabled recomputes
 * enablement from the evaluation context and caches it in mEnabled. Both setEnabled and execute
 * use getTestDocumentFile, which reads the model's properties and falls back to a default test
 * document when none is configured.
 */
package de.dorrevia.mtext.workbench.common.handlers;

import de.dorrevia.mtext.editor.model.MTextModelType;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.editor.IAbstractDocumentEditor;
import de.dorrevia.mtext.workbench.common.editor.MTextDesignerEditor;
import de.dorrevia.mtext.workbench.common.property.ModelProperties;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.text.MessageFormat;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens a model source file in the WYSIWYG editor
 * Currently this just iterates through the tabs of a open test document...
 *
 */
public class OpenSourceInWysiwygHandler
    extends AbstractModelDesignerHandler
{
    /**
     * Set only by setEnabled; true when the active editor edits a model file that has a test
     * document.
     */
    private boolean mEnabled;

    @Override
    public boolean isEnabled()
    {
        return mEnabled;
    }

    @Override
    public void setEnabled(Object evaluationContext)
    {
        // Reset first, so any check below that fails leaves the handler disabled.
        mEnabled = false;
        if(evaluationContext instanceof IEvaluationContext)
        {
            Object activeEditor = ((IEvaluationContext)evaluationContext).getVariable("activeEditor");
            IFile editedFile = getEditedFile(activeEditor);
            if(editedFile != null &&
               WorkbenchResourceType.MODEL.equals(WorkbenchResourceType.getResourceType(editedFile)))
            {
                try {
                    IFile testDocument = getTestDocumentFile(editedFile);
                    if(testDocument != null)
                    {
                        mEnabled = true;
                    }
                }
                catch(ExecutionException e) {
                    // A settings error only disables the command here, whereas execute lets the
                    // same error propagate.
                    CommonPlugin.logError(getClass(), "Failed to read test document settings for " + editedFile, e);
                }
            }
        }
    }

    /**
     * Returns the workspace file behind an editor, or null for anything that is not an editor part
     * with file input.
     */
    private IFile getEditedFile(Object activeEditor)
    {
        if(activeEditor instanceof IEditorPart)
        {
            IEditorPart editor = (IEditorPart)activeEditor;
            IEditorInput input = editor.getEditorInput();
            if(input instanceof IFileEditorInput) {
                return ((IFileEditorInput)input).getFile();
            }
        }
        return null;
    }

    /**
     * Loads the model's properties and prefers the configured test document over the default one;
     * any load failure becomes an ExecutionException naming the property file, and the properties
     * are released in every case. May return null, which callers treat as no test document.
     */
    private IFile getTestDocumentFile(IFile modelFile)
    throws ExecutionException
    {
        ModelProperties props = ModelProperties.getModelProperties(modelFile);
        try {
            try {
                props.load(new NullProgressMonitor());
                IFile testDocument = props.getTestDocumentFile();
                if(testDocument == null) {
                    testDocument = props.getDefaultTestDocumentFile();
                }
                return testDocument;
            }
            catch(Exception e) {
                throw new ExecutionException(MessageFormat.format("Error reading configuration from {0}.", props.getPropertyFile()));
            }
        }
        finally {
            props.release();
        }
    }

    @Override
    public Object execute(ExecutionEvent event)
    throws ExecutionException
    {
        // Checks the editor from the event again instead of relying on mEnabled.
        IFile modelFile = getEditedFile(HandlerUtil.getActiveEditor(event));
        if(modelFile != null &&
           WorkbenchResourceType.MODEL.equals(WorkbenchResourceType.getResourceType(modelFile)))
        {
            IFile testDocument = getTestDocumentFile(modelFile);
            if(testDocument != null)
            {
                IEditorPart editor = WorkspaceResourceUtils.openFileInDefaultEditor(testDocument);
                // check if we need to switch the editors
                if(editor instanceof MTextDesignerEditor) {
                    MTextDesignerEditor me = (MTextDesignerEditor)editor;
                    for(int i=0; i<me.getPageCount(); i++) {
                        IEditorPart next = me.getEditor(i);
                        if(next instanceof IAbstractDocumentEditor) {
                            me.setActiveEditor(next);
                            editor = next;
                            break;
                        }
                    }
                }
                // If no document editor was found, the test document stays open without the model.
                if(editor instanceof IAbstractDocumentEditor) {
                    IAbstractDocumentEditor documentEditor = (IAbstractDocumentEditor)editor;
                    // The model is opened inside the test document's editor, not as a separate
                    // editor; posted to the display, so that it runs after the runnable in which
                    // a just opened editor loads its document.
                    CommonPlugin.asyncExec(() -> documentEditor.performOpenInplaceEditor(modelFile, MTextModelType.NORMAL));
                }
            }
        }
        return null;
    }
}
