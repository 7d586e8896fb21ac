/*
 * Embeds a JavaScript editor inside a data model editor so that one script of a node can be edited
 * in place: the node script, the input or output format script, or the validation script. The
 * constructor builds the controls once. Each doLoad then writes the selected node's script to a
 * temporary .js file in a ".#scripts" folder beside the edited file and opens that file as the
 * editor input. doLoad also mirrors the node's debug breakpoints onto the file and watches
 * JavaScript error annotations to keep the node's error flag current. Document edits flow back
 * into the node through undoable operations, and focus changes swap the action bar contributions
 * and action sets between the parent editor and the nested editor through ActionSwitcher. dispose
 * deletes every temporary file path recorded during loads and releases the editor, the contributor
 * and the site.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.datamodel;

import de.dorrevia.mtext.format.datamapping.AbstractValueFormat;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.format.util.ScriptPathUtil;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.editor.NestedEditorSite;
import de.dorrevia.mtext.workbench.common.util.JavaScriptSupportUtils;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.datamapping.Messages;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.script.NodeScriptEditor;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.script.NodeScriptEditorContributor;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.script.NodeScriptEditorInput;
import de.dorrevia.mtext.workbench.debug.model.ScriptMarkerUtilities;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModelListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveRegistry;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.ide.IGotoMarker;
import org.eclipse.ui.internal.ActionSetManager;
import org.eclipse.ui.internal.EditorActionBars;
import org.eclipse.ui.internal.PartSite;
import org.eclipse.ui.internal.Perspective;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.internal.WorkbenchPage;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.internal.registry.IActionSetDescriptor;
import org.eclipse.ui.internal.registry.PerspectiveDescriptor;
import org.eclipse.ui.part.EditorActionBarContributor;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.wst.jsdt.internal.ui.javaeditor.CompilationUnitDocumentProvider;
import org.eclipse.wst.jsdt.internal.ui.javaeditor.CompilationUnitEditorActionContributor;

public class NodeScriptEditorHelper {
    /**
     * Appended to the node's script path to form the temporary file name, so a script path "n1"
     * becomes "n1.js".
     */
    private static final String DEFAULT_JAVASCRIPT_EXTENSION = ".js";
    /**
     * Folder, created next to the edited file, that holds the temporary script files.
     */
    private static final String SCRIPTS_FOLDER_NAME = ".#scripts";

    /**
     * The parent editor.
     */
    private final IDataModelEditor mEditor;

    /**
     * Null when construction failed with PartInitException or after dispose; doLoad and dispose
     * check for this before using it.
     */
    private NodeScriptEditor mScriptEditor;
    /**
     * Created only for NODE scripts, so it stays null for every other script type.
     */
    private Button mRequiresJvm;
    /**
     * Created lazily by getNestedEditorSite; it hosts the nested editor and carries the
     * contributor's action bars.
     */
    private NestedEditorSite mNestedEditorSite;
    private IEditorPart mParentEditor;
    /**
     * Pointed at the nested editor while it has focus and detached again when focus returns to the
     * parent.
     */
    private CompilationUnitEditorActionContributor mScriptEditorContributor;
    /**
     * Routes script changes into the node as undoable operations of the parent editor.
     */
    private DataModelEditorUndoRedoOperations mOperations;
    /**
     * Node whose script is shown; null before the first doLoad or after doLoad(null).
     */
    private DataModelNode mDataModelNode;

    /**
     * May return null if the nested editor could not be created or has been disposed.
     */
    public NodeScriptEditor getScriptEditor() {
        return mScriptEditor;
    }

    /**
     * Keeps track of the active part and the top editor so that action sets can be switched when
     * focus moves between the parent and nested editors.
     */
    private ActionSwitcher mActionSwitcher = new ActionSwitcher();
    /**
     * True only while doLoad swaps the input, so the document listener does not write the loaded
     * text back into the node as if it were a user edit.
     */
    private boolean mLoading;

    /**
     * Indicates that the script has been modified.
     */
    protected boolean mScriptChanged;

    /**
     * Collects every temporary script path computed by getScriptFilePath; being a set, repeated
     * loads of the same node keep one entry, and dispose deletes them all.
     */
    private HashSet<IPath> usedPath = new HashSet<>();
    /**
     * Fixed at construction; it selects which script of the node is read and written and which
     * change operation the document listener uses.
     */
    private DataModelNode.ScriptType mScriptType;

    /**
     * Creates the editor controls.
     */
    NodeScriptEditorHelper(IDataModelEditor editor, Composite parent, DataModelNode.ScriptType scriptType) {
        mEditor = editor;
        mScriptType = scriptType;
        // Fields are set before createControls because that method reads mParentEditor,
        // mScriptType and mOperations.
        mOperations = new DataModelEditorUndoRedoOperations(editor);
        mParentEditor = mEditor.getEditorPart();
        // Builds the nested editor immediately; mDataModelNode is still null here, so the first
        // input is built for an empty script.
        createControls(parent);
    }

    private void createControls(Composite parent) {
        // Bordered container holding the source viewer and, for node scripts, the requires-JVM
        // check box; it spans two columns of the parent's grid.
        Composite sourceViewerComposite = new Composite(parent, SWT.BORDER);
        GridLayout layout = new GridLayout();
        sourceViewerComposite.setLayout(layout);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        layoutData.horizontalSpan = 2;
        sourceViewerComposite.setLayoutData(layoutData);

        // Saves the current lock state so that the finally block restores it rather than always
        // unlocking, which keeps an outer lock intact.
        boolean isUpdateLocked = JavaScriptSupportUtils.getInstance().isUpdateLocked();
        // JavaScript support updates stay locked while the nested editor is being built.
        JavaScriptSupportUtils.getInstance().setUpdateLocked(true);
        try {
            // Create the nested script editor
            mScriptEditor = new NodeScriptEditor();
            try {
                // Create the contributor first, because it is necessary when the nested editor is initialized
                mScriptEditorContributor = new NodeScriptEditorContributor();
                // Create the nested editor site and the action bar contributor
                NestedEditorSite nestedEditorSite = getNestedEditorSite();
                // The site id is derived from the parent, for example "parent.id" becomes
                // "parent.id.NodeScriptEditor".
                nestedEditorSite
                        .setId(mParentEditor.getEditorSite().getId() + ".NodeScriptEditor");
                WorkbenchPage workbenchPage = (WorkbenchPage) mParentEditor.getSite().getPage();
                // Action bars for the nested site on the parent's page; the contributor is
                // initialized with them before the editor's init, which needs the contributor to
                // be in place.
                IActionBars actionBars = new EditorActionBars(workbenchPage, nestedEditorSite, "");
                mScriptEditorContributor.init(actionBars, workbenchPage);
                nestedEditorSite.setEditorContributor(mScriptEditorContributor);
                // With no node loaded yet, the input comes from an empty script stored as ".js" in
                // the scripts folder; the input is null when the edited input is not a file.
                mScriptEditor.init(nestedEditorSite, createEditorInput());
                mScriptEditor.createPartControl(sourceViewerComposite);
                layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
                // The container is still empty before createPartControl, so child 0 is the
                // editor's own control and the check box added later does not shift it.
                sourceViewerComposite.getChildren()[0].setLayoutData(layoutData);
                mScriptEditor.setDocumentListener(new IDocumentListener() {
                    public void documentChanged(final DocumentEvent event) {
                        // Edits only count when no doLoad is running; the whole document text is
                        // then pushed to the node on every change.
                        if (!mLoading) {
                            String content = mScriptEditor.getViewer().getDocument().get();
                            switch (mScriptType) {
                                case NODE:
                                    mOperations.changeScript(mDataModelNode, content);
                                    updateRequiresJvm();
                                    break;
                                case OUTPUT_FORMAT: {
                                    // The current format is not changed in place; a clone carrying
                                    // the new script is passed to the operation, and the node is
                                    // expected to already have an output format.
                                    AbstractValueFormat oldFormat = mDataModelNode.getOutputFormat();
                                    AbstractValueFormat clone = oldFormat.clone();
                                    clone.setScript(content);
                                    mOperations.changeOutputFormat(mDataModelNode, clone);
                                    break;
                                }
                                case INPUT_FORMAT: {
                                    // Same pattern as the output format: clone, set the script,
                                    // then hand the clone to the undoable change.
                                    AbstractValueFormat oldFormat = mDataModelNode.getInputFormat();
                                    AbstractValueFormat clone = oldFormat.clone();
                                    clone.setScript(content);
                                    mOperations.changeInputFormat(mDataModelNode, clone);
                                    break;
                                }
                                case DATANODE_VALIDATION: {
                                    mOperations.changeValidationScript(mDataModelNode, content);
                                    break;
                                }
                            }
                            // Only records that an edit happened; the single nodeChanged
                            // notification is sent when focus is lost rather than after each
                            // change.
                            mScriptChanged = true;
                        }
                    }

                    public void documentAboutToBeChanged(final DocumentEvent event) {
                    }
                });
                mScriptEditor.getViewer().getTextWidget().addFocusListener(new FocusListener() {
                    public void focusLost(FocusEvent e) {
                        // Hands focus and contributions back to the parent editor before reporting
                        // the edit.
                        deactivateScriptEditor();
                        if (mScriptChanged) {
                            mEditor.nodeChanged(IDataModelEditor.NodeChangeType.GENERAL);
                        }
                        mScriptChanged = false;
                    }

                    public void focusGained(FocusEvent e) {
                        // Reset on focus gain so that only edits made during this focus period
                        // trigger the notification on focus loss.
                        mScriptChanged = false;
                        activateScriptEditor();
                    }
                });
                // Saves triggered from inside the nested editor go through the parent's save
                // listener; dispose removes it again.
                mScriptEditor.addSaveListener(mEditor.getSaveListener());

                // Create the requires JVM check box (only for node scripts)
                if (mScriptType == DataModelNode.ScriptType.NODE) {
                    // The toolkit exists only to build the check box and is disposed together with
                    // it.
                    final FormToolkit toolkit = new FormToolkit(Display.getCurrent());
                    mRequiresJvm = toolkit.createButton(
                            sourceViewerComposite, Messages.getString("DataModelEditorComposite.RequiresJvm"), //$NON-NLS-1$
                            SWT.CHECK);
                    mRequiresJvm.addDisposeListener(new DisposeListener() {
                        public void widgetDisposed(DisposeEvent e) {
                            toolkit.dispose();
                        }
                    });
                    // Placed at the bottom left below the source viewer without grabbing extra
                    // space.
                    layoutData = new GridData(GridData.BEGINNING, GridData.END, false, false);
                    mRequiresJvm.setLayoutData(layoutData);
                    mRequiresJvm.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            // The box can be clicked before any node is loaded; in that case the
                            // click has no effect on any node.
                            if (mDataModelNode != null) {
                                // Written directly on the node instead of through mOperations,
                                // followed by a general change notification.
                                mDataModelNode.setRequiresJVM(mRequiresJvm.getSelection());
                                mEditor.nodeChanged(IDataModelEditor.NodeChangeType.GENERAL);
                            }
                        }
                    });
                }
            } catch (PartInitException e) {
                // A null editor marks the failure, so doLoad, dataModelStructureChanged and
                // dispose skip the editor.
                mScriptEditor = null;
                CommonPlugin.logError(getClass(), "Unable to create the nested script editor", e);
            }
        } finally {
            // Runs whether or not creation succeeded.
            JavaScriptSupportUtils.getInstance().setUpdateLocked(isUpdateLocked);
        }
    }

    /**
     * Hides the check box for metadata nodes and for empty scripts; for example an empty document
     * hides it and "x" on a plain node shows it.
     */
    private void updateRequiresJvm() {
        if (mScriptType == DataModelNode.ScriptType.NODE) {
            boolean visible = !(mDataModelNode instanceof MetadataNode) &&
                    !mScriptEditor.getViewer().getDocument().get().isEmpty();

            mRequiresJvm.setVisible(visible);
            ((GridData) mRequiresJvm.getLayoutData()).exclude = !visible;
            mRequiresJvm.getParent().layout();
        }
    }

    /**
     * @return the file edited by the editor.
     */
    protected IFile getEditedFile() {
        // Returns null for non-file inputs; getScriptFilePath then yields no path and
        // createEditorInput returns null, so doLoad changes nothing in the editor.
        if (mEditor != null && mEditor.getEditorInput() instanceof IFileEditorInput) {
            return ((IFileEditorInput) mEditor.getEditorInput()).getFile();
        }
        return null;
    }

    /**
     * Creates the editor input.
     *
     * @return the editor input
     */
    private NodeScriptEditorInput createEditorInput() {
        // Create the editor input
        String script = mDataModelNode == null ? "" : //$NON-NLS-1$
                mDataModelNode.getScript(mScriptType);
        if (script == null)
            script = "";

        // Also records the path in usedPath, so the file is deleted at dispose.
        IPath scriptFilePath = getScriptFilePath();
        if (scriptFilePath != null) {
            IFile workspaceFile = workspace.getRoot().getFile(scriptFilePath);
            try {
                // Encodes with the target file's charset so that the bytes match how the workspace
                // decodes the file.
                ByteArrayInputStream source = new ByteArrayInputStream(script.getBytes(workspaceFile
                        .getCharset()));
                // The same update flags are passed to both the overwrite and the create path.
                int updateFlags = 14337;
                // An existing accessible file is overwritten; otherwise the file is created, so
                // each load replaces the previous content.
                if (workspaceFile.exists() && workspaceFile.isAccessible()) {
                    workspaceFile.setContents(source, updateFlags, null);
                } else {
                    WorkspaceResourceUtils.createFile(workspaceFile, source, updateFlags, null);
                }
                // The input keeps the node and the parent editor together with the temporary file.
                return new NodeScriptEditorInput(workspaceFile, mDataModelNode, mEditor);
            } catch (CoreException e) {
                // Errors are logged and the method falls through to return null, which makes
                // doLoad leave the editor untouched.
                CommonPlugin.logError(getClass(), "Error creating temporary script file", e);
            } catch (UnsupportedEncodingException e) {
                CommonPlugin.logError(getClass(), "Error creating temporary script file", e);
            }
        }
        return null;
    }

    /**
     * Compute the path of the temporary javascript file next to the edited file.
     *
     * @return The path of the script file
     */
    private IPath getScriptFilePath() {
        // Example: edited file /p/m/model and node script path "n1" give /p/m/.#scripts/n1.js;
        // with no node, the name is ".js".
        IFile editedFile = getEditedFile();
        if (editedFile != null) {
            IPath fullPath = editedFile.getFullPath();
            String scriptFullName;
            if (mDataModelNode != null) {
                scriptFullName = mDataModelNode.getScriptPath(mScriptType);
            } else {
                scriptFullName = ""; //$NON-NLS-1$
            }
            scriptFullName += DEFAULT_JAVASCRIPT_EXTENSION;
            fullPath = fullPath.removeLastSegments(1).addTrailingSeparator().append(//
                    SCRIPTS_FOLDER_NAME).addTrailingSeparator().append(scriptFullName);
            // Every computed path is recorded, including paths computed from the constructor, so
            // dispose can clean them up.
            usedPath.add(fullPath);
            return fullPath;
        }
        return null;
    }

    /**
     * Gets the nested editor site. Creates it if necessary.
     *
     * @return the editor site
     */
    private NestedEditorSite getNestedEditorSite() {
        // mScriptEditor must already exist, because the site is built around it; createControls
        // creates it before calling this method.
        if (mNestedEditorSite == null) {
            mNestedEditorSite = new NestedEditorSite(mParentEditor, mScriptEditor);
        }
        return mNestedEditorSite;
    }

    /**
     * @return true if the script of the selected node is editable
     */
    public boolean isEditable() {
        // Editable only when the node has a parent whose tree is the owned root tree, so a null
        // node or a node without a parent gives false.
        DataModelNode parent = (mDataModelNode != null) ? mDataModelNode.getParentNode() : null;
        boolean result = (parent != null) && parent.isOwnedRootTree();

        // For metadata nodes, we check if the values are read-only
        if (mDataModelNode instanceof MetadataNode) {
            // A read-only metadata node turns the result to false even when its parent would allow
            // editing.
            if (((MetadataNode) mDataModelNode).isReadOnly()) {
                result = false;
            }
        }
        return result;
    }

    /**
     * A single workspace handle shared by all instances, cast to the internal workspace type.
     */
    static Workspace workspace = (Workspace) ResourcesPlugin.getWorkspace();

    /**
     * Defines the given node as input of the script editor.
     *
     * @param selectedNode the node to be edited
     */
    public void doLoad(DataModelNode selectedNode) {
        // Held for the whole load, including setInput, and cleared in finally even if an exception
        // escapes.
        mLoading = true;
        try {
            mDataModelNode = selectedNode;
            // Rewrites the temporary file from the node's current script on every load.
            NodeScriptEditorInput editorInput = createEditorInput();
            // When there is no file-backed input or no editor, only mDataModelNode is updated.
            if (editorInput != null && mScriptEditor != null) {
                boolean editable = isEditable();
                // Not editable means the nested editor is forced read-only; the check box is
                // enabled the same way.
                mScriptEditor.setForceReadOnly(!editable);

                mScriptEditor.setScriptType(mScriptType);
                mScriptEditor.setInput(editorInput);
                if (mDataModelNode != null && mRequiresJvm != null) {
                    mRequiresJvm.setSelection(mDataModelNode.isRequiresJVM());
                    mRequiresJvm.setEnabled(editable);
                }
                // Called explicitly because the document listener skips its own updateRequiresJvm
                // call while mLoading is set.
                updateRequiresJvm();

                IFile file = null;
                // Breakpoints are synchronized only when the parent edits a FileEditorInput.
                if (mEditor.getEditorInput() instanceof FileEditorInput) {
                    file = ((FileEditorInput) mEditor.getEditorInput()).getFile();
                }

                IFile wsFile = editorInput.getFile();
                if (file != null && mDataModelNode != null) {
                    try {
                        // Mirror the breakpoints of the edited file that belong to this node onto the script file
                        List<IMarker> markersToDelete = new ArrayList<>(Arrays.asList(wsFile.findMarkers(
                                "org.eclipse.wst.jsdt.debug.core.breakpoint.marker", false,
                                IResource.DEPTH_INFINITE)));

                        IBreakpointManager breakPointManager = DebugPlugin.getDefault()
                                .getBreakpointManager();
                        IBreakpoint[] breakpoints = breakPointManager.getBreakpoints();
                        for (IBreakpoint breakPoint : breakpoints) {
                            IMarker breakPointMarker = breakPoint.getMarker();
                            // The default "" makes breakpoints without a script path fall out at
                            // the next check.
                            String scriptPath = breakPointMarker.getAttribute(
                                    "org.eclipse.wst.jsdt.debug.core.script_path", ""); //$NON-NLS-1$

                            if (!scriptPath.isEmpty()) {
                                IResource markerResource = breakPointMarker.getResource();
                                // The node path is compared case-insensitively with the node path
                                // decoded from the breakpoint's script path.
                                if (mDataModelNode.getPath().equalsIgnoreCase(
                                        ScriptPathUtil.decodeNodePath(ScriptPathUtil
                                                .getNodePathFromScriptPath(scriptPath)))) {

                                    // Only breakpoints whose marker lies on the edited model file
                                    // are mirrored onto the script file.
                                    if (markerResource.equals(file)) {
                                        try {
                                            IMarker scriptMarker = ScriptMarkerUtilities.findScriptMarker(
                                                    wsFile, breakPointMarker);
                                            if (scriptMarker == null) {
                                                // A newly created marker was never in
                                                // markersToDelete, so it survives the cleanup below.
                                                ScriptMarkerUtilities.createMarker(wsFile,
                                                        breakPointMarker);
                                            } else {
                                                markersToDelete.remove(scriptMarker);
                                            }
                                        } catch (CoreException e) {
                                            // A failure for one breakpoint is logged and the loop
                                            // continues with the next one.
                                            CommonPlugin.logError(getClass(), "Error creating breakpoint marker", e); //$NON-NLS-1$
                                        }
                                    }
                                }
                            }
                        }

                        for (IMarker markerToDelete : markersToDelete) {
                            markerToDelete.delete();
                        }

                    } catch (CoreException e) {
                        // A failure while listing markers or deleting stale ones ends the
                        // synchronization for this load.
                        CommonPlugin.logError(getClass(), "Error updating breakpoint markers.", e);
                    }
                }

                IAnnotationModel model = mScriptEditor.getDocumentProvider()
                        .getAnnotationModel(editorInput);
                model.addAnnotationModelListener(new IAnnotationModelListener() {
                    public void modelChanged(IAnnotationModel model) {
                        // Scans every annotation for JavaScript error problems each time the model
                        // changes.
                        Iterator annotationIterator = model.getAnnotationIterator();
                        boolean hasErrors = false;
                        while (annotationIterator.hasNext()) {
                            Object annotation = annotationIterator.next();
                            if (annotation instanceof CompilationUnitDocumentProvider.ProblemAnnotation) {
                                CompilationUnitDocumentProvider.ProblemAnnotation problemAnnotation = (CompilationUnitDocumentProvider.ProblemAnnotation) annotation;
                                String anotationType = problemAnnotation.getType();
                                if ("org.eclipse.wst.jsdt.ui.error".equals(anotationType)) {
                                    hasErrors = true;
                                    // One runnable is posted per error annotation; only the first
                                    // run flips the flag from false and notifies, so several
                                    // errors give a single ERROR_STATE change.
                                    CommonPlugin.asyncExec(new Runnable() {
                                        public void run() {
                                            if (mDataModelNode != null) {
                                                boolean prev = mDataModelNode.hasErrors();
                                                mDataModelNode.setHasErrors(true);
                                                if (mEditor != null && !prev) {
                                                    mEditor.nodeChanged(IDataModelEditor.NodeChangeType.ERROR_STATE);
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }
                        // With no error annotation the flag is cleared, and the editor is notified
                        // only if the flag had been set.
                        if (!hasErrors) {
                            CommonPlugin.asyncExec(new Runnable() {
                                public void run() {
                                    // Runs later on the UI thread and reads mDataModelNode at that
                                    // time, so the update applies to whichever node is loaded
                                    // then.
                                    if (mDataModelNode != null) {
                                        boolean prev = mDataModelNode.hasErrors();
                                        mDataModelNode.setHasErrors(false);
                                        if (mEditor != null && prev) {
                                            mEditor.nodeChanged(IDataModelEditor.NodeChangeType.ERROR_STATE);
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
            }
        } finally {
            mLoading = false;
        }
    }

    public void dispose() {
        // Order: detach the save listener and dispose the editor, delete the temporary files, then
        // release the contributor and the site.
        if (mScriptEditor != null) {
            mScriptEditor.removeSaveListener(mEditor.getSaveListener());
            mScriptEditor.dispose();
            mScriptEditor = null;
        }

        // Each recorded temporary file is deleted with force; a failure is logged and the loop
        // goes on with the remaining paths.
        for (IPath wsPath : usedPath) {
            IFile wsResource = ResourcesPlugin.getWorkspace().getRoot().getFile(wsPath);
            try {
                wsResource.delete(true, null);
            } catch (CoreException e) {
                CommonPlugin.logError(getClass(), "Error deleting temporary script file", e);
            }
        }

        if (mScriptEditorContributor != null) {
            mScriptEditorContributor.dispose();
            mScriptEditorContributor = null;
        }
        if (mNestedEditorSite != null) {
            // The contributor is detached from the site before the site is disposed.
            mNestedEditorSite.setEditorContributor(null);
            mNestedEditorSite.dispose();
            mNestedEditorSite = null;
        }
    }

    /**
     * Updates the script after the data model structure has changed by a structure change
     * operation.
     */
    public void dataModelStructureChanged() {
        // Regenerates the code completion script from the current input so it reflects the new
        // structure.
        if (mScriptEditor != null) {
            mScriptEditor.generateCodeCompletionScript(mScriptEditor.getEditorInput());
        }
    }

    private void deactivateScriptEditor() {
        // Returns focus to the parent, clears the nested contributor, points the parent's
        // contributor back at the parent, and switches the action sets.
        mEditor.deactivatingNestedEditor();
        mParentEditor.setFocus();
        makeEditorContribution(mScriptEditorContributor, null);
        EditorActionBarContributor contributor = getParentEditorActionBarContributor();
        makeEditorContribution(contributor, mParentEditor);
        mActionSwitcher.updateTopEditor(mParentEditor);
    }

    @SuppressWarnings("restriction")
    private void activateScriptEditor() {
        // Mirror of deactivateScriptEditor: the parent's contributor is cleared first, then the
        // nested contributor takes over the script editor.
        mEditor.activatingNestedEditor();
        mScriptEditor.setFocus();
        makeEditorContribution(getParentEditorActionBarContributor(), null);
        makeEditorContribution(mScriptEditorContributor, mScriptEditor);
        mActionSwitcher.updateTopEditor(mScriptEditor);
        // Runs after focus and contributions have switched to the nested editor.
        mScriptEditor.validateEditorInputState();
    }

    /**
     * Passing a null editor detaches the contributor from any editor.
     */
    private void makeEditorContribution(EditorActionBarContributor contributor, IEditorPart editor) {
        contributor.setActiveEditor(editor);
    }

    /**
     * Updates the script (typically after the description of an editor node was changed) and other
     * artifacts depending on the description must be updated.
     */
    public void dataModelNodeDescriptionChanged() {
        // Only sets the regeneration flag on the nested editor; the script is regenerated later by
        // the editor.
        mScriptEditor.setGenerateScript(true);
    }

    private EditorActionBarContributor getParentEditorActionBarContributor() {
        // Assumes the parent's action bar contributor is an EditorActionBarContributor.
        EditorActionBarContributor contributor = (EditorActionBarContributor) mParentEditor.getEditorSite()
                .getActionBarContributor();
        return contributor;
    }

    /**
     * Switches action bar contributions and action sets between parts: the old site's bars are
     * deactivated, the new ones activated, and the sets looked up by site id in the registry are
     * shown or hidden in the active window.
     */
    private class ActionSwitcher {
        private IWorkbenchPart activePart;
        private IEditorPart topEditor;
        /**
         * Action sets currently shown; compared against each newly computed list so that unchanged
         * lists cause no update.
         */
        private List<IActionSetDescriptor> oldActionSets = new ArrayList<>();
        /**
         * Bound to the window that is active when this helper is constructed.
         */
        private ActionSetManager actionSets = new ActionSetManager(getWindow());

        /**
         * The part activation has changed. This may cause a change in the active editor.
         */
        public void updateActivePart(IWorkbenchPart newPart) {
            // Nothing to do if the part did not change.
            if (activePart == newPart) {
                // Repeated activation of the same part is ignored.
                return;
            }

            // Update contributions & actionsets
            boolean isNewPartAnEditor = newPart instanceof IEditorPart;
            if (isNewPartAnEditor) {
                String oldId = null;
                if (topEditor != null) {
                    oldId = topEditor.getSite().getId();
                }
                String newId = newPart.getSite().getId();

                // if the active editor is being reactivated, only update the part variables
                if (activePart == topEditor && newId.equals(oldId)) {
                    activePart = newPart;
                    topEditor = (IEditorPart) newPart;
                    return;
                }

                /*
                 * some changes need to be made to the contributions deactivate the old editor only
                 * if it is of another type (a different plugin) than the new editor
                 */
                if ((oldId != null) && (!oldId.equals(newId))) {
                    // The old top editor's contributions are removed only when its site id differs
                    // from the new one.
                    deactivateContributions(topEditor, true);
                }
                // If the old part was not the top editor then remove its contributions
                if (activePart != null && activePart != topEditor) {
                    deactivateContributions(activePart, true);
                }

                // If this is just an editor part change and not an overall part
                // change, then only modify contributions as appropriate
                if (!(newId.equals(oldId) && activePart == topEditor)) {
                    // activate the new contributions & show them
                    activateContributions(newPart, true);
                }

            } else if (newPart == null) {
                // Clearing the active part removes its contributions without activating anything.
                if (activePart != null) {
                    deactivateContributions(activePart, true);
                }
            } else {
                if (activePart != null) {
                    // A non-editor part replaces the active part; a previous view's bars are
                    // removed, while a previous editor's bars are only hidden.
                    deactivateContributions(activePart, activePart instanceof IViewPart);
                }
                activateContributions(newPart, true);
            }

            // Calculate the action sets.
            List<IActionSetDescriptor> newActionSets = null;
            // When an editor becomes active, or when the top editor loses activation to nothing,
            // the sets come from the new part alone; otherwise the top editor's sets are added.
            if (isNewPartAnEditor || (activePart == topEditor && newPart == null)) {
                newActionSets = calculateActionSets(newPart, null);
            } else {
                newActionSets = calculateActionSets(newPart, topEditor);
            }
            // If the sets did not change, or no perspective was found, the window's action bars
            // are still refreshed.
            if (!updateActionSets(newActionSets)) {
                getWindow().updateActionBars();
            }

            // Update the part variables
            if (isNewPartAnEditor) {
                // Fields are updated last because the branches above compare the old values.
                topEditor = (IEditorPart) newPart;
            } else if (activePart == topEditor && newPart == null) {
                topEditor = null;
            }
            activePart = newPart;
        }

        /**
         * The active editor may or may not have changed. Always hide the editor contributions from
         * the old editor and show the editor contributions for the new editor. Calculate based on
         * the active part everything else.
         */
        public void updateTopEditor(IEditorPart newEditor) {
            // No change if the same editor is already top.
            if (topEditor == newEditor) {
                return;
            }

            // If the top editor is also the active part then
            // use updateActivePart.
            if (activePart == topEditor) {
                // When the top editor is also the active part, the full part switch logic handles
                // the change.
                updateActivePart(newEditor);
                return;
            }

            // update contributions
            String oldId = null;
            if (topEditor != null) {
                oldId = topEditor.getSite().getId();
            }
            String newId = null;
            if (newEditor != null) {
                newId = newEditor.getSite().getId();
            }

            // Both ids null or equal: the contributions stay and only the field changes, for
            // example when switching between two editors with the same site id.
            if (oldId == null ? newId == null : oldId.equals(newId)) {
                // special case: same type of editor, so don't bother updating the contributions
                topEditor = newEditor;
                return;
            } else {
                // otherwise the contributions are being changed
                if (topEditor != null) {
                    deactivateContributions(topEditor, true);
                }
                // activate the new contributions
                if (newEditor != null) {
                    // The new editor's contributions are activated with false here, unlike
                    // updateActivePart, which passes true.
                    activateContributions(newEditor, false);
                }
            }

            // Calculate the action sets.
            List<IActionSetDescriptor> newActionSets = calculateActionSets(activePart, newEditor);

            if (!updateActionSets(newActionSets)) {
                getWindow().updateActionBars();
            }
            // Update the part variables
            topEditor = newEditor;
        }

        private void activateContributions(IWorkbenchPart part, boolean enable) {
            // Nested sites manage their own bars; any other site is cast to PartSite.
            if (part.getSite() instanceof NestedEditorSite) {
                ((NestedEditorSite) part.getSite()).activateActionBars(enable);
            } else {
                ((PartSite) part.getSite()).activateActionBars(enable);
            }
        }

        private void deactivateContributions(IWorkbenchPart part, boolean remove) {
            if (part.getSite() instanceof NestedEditorSite) {
                ((NestedEditorSite) part.getSite()).deactivateActionBars(remove);
            } else {
                ((PartSite) part.getSite()).deactivateActionBars(remove);
            }
        }

        /**
         * Retrieves the Action sets available for a part and an editor IDs of both parts part
         * should be non-null editor may be null.
         */
        private List<IActionSetDescriptor> calculateActionSets(IWorkbenchPart part, IEditorPart editor) {
            // The part's sets come first, then the editor's; the editor is skipped when it is the
            // same part, so its sets are not added twice.
            List<IActionSetDescriptor> newActionSets = new ArrayList<>();

            if (part != null) {
                IActionSetDescriptor[] partActionSets = WorkbenchPlugin.getDefault()
                        .getActionSetRegistry().getActionSetsFor(part.getSite().getId());
                for (int i = 0; i < partActionSets.length; i++) {
                    newActionSets.add(partActionSets[i]);
                }
            }
            if (editor != null && editor != part) {
                IActionSetDescriptor[] editorActionSets = WorkbenchPlugin.getDefault()
                        .getActionSetRegistry().getActionSetsFor(editor.getSite().getId());
                for (int i = 0; i < editorActionSets.length; i++) {
                    newActionSets.add(editorActionSets[i]);
                }
            }
            return newActionSets;
        }

        /**
         * Update the actionSets for the workbench window. <code>oldActionSets</code> will be
         * deactivated, <code>newActionSets</code> will be activated. Return true if the actions
         * have been changed. Return false if they are the same.
         */
        private boolean updateActionSets(List<IActionSetDescriptor> newActionSets) {
            // Do we need to change action sets?
            if (oldActionSets.equals(newActionSets)) {
                return false;
            }
            // Begin to update.
            // Defer updates until all additions and removals have been made.
            WorkbenchWindow legacyWindow = getWindow();
            IContextService service = (IContextService) legacyWindow.getService(IContextService.class);
            try {
                // Context updates are deferred while sets are shown and hidden and resumed in
                // finally; new sets are shown before old ones are hidden.
                service.deferUpdates(true);

                // Turn on the new action sets.
                for (int i = 0; i < newActionSets.size(); i++) {
                    actionSets.showAction(newActionSets.get(i));
                }

                // Turn off the old action sets.
                for (int i = 0; i < oldActionSets.size(); i++) {
                    actionSets.hideAction(oldActionSets.get(i));
                }
                // Recorded before the perspective check, so the next comparison uses these sets
                // even if this call returns false.
                oldActionSets = newActionSets;
            } finally {
                service.deferUpdates(false);
            }

            WorkbenchPage page = getWorkbenchPage();
            Perspective persp = getPerspective(page.getCurrentPerspective());
            // Without a current perspective the window is not refreshed here, and false makes the
            // caller update the action bars instead.
            if (persp == null) {
                return false; // Ignore. Just return.
            }

            // Update overall UI for currently active perspective.
            legacyWindow.updateActionSets();
            // Tells perspective listeners that the shown action sets changed.
            legacyWindow.firePerspectiveChanged(page, page.getPerspective(),
                    IWorkbenchPage.CHANGE_ACTION_SET_SHOW);
            return true;
        }

        private WorkbenchWindow getWindow() {
            return (WorkbenchWindow) Workbench.getInstance().getActiveWorkbenchWindow();
        }

        private WorkbenchPage getWorkbenchPage() {
            // Uses the active page of the currently active window, which may differ from the
            // window captured by actionSets.
            return (WorkbenchPage) (Workbench.getInstance().getActiveWorkbenchWindow().getActivePage());
        }

        /**
         * Created on first lookup of each model perspective, initialized once, and reused
         * afterwards; nothing in this class removes entries.
         */
        private HashMap<MPerspective, Perspective> modelToPerspectiveMapping = new HashMap<>();

        // Get or create a legacy Perspective corresponding to a given model MPerspective.
        private Perspective getPerspective(MPerspective mperspective) {
            if (mperspective == null) {
                return null;
            }

            if (!modelToPerspectiveMapping.containsKey(mperspective)) {
                Perspective p = new Perspective(
                        (PerspectiveDescriptor) getPerspectiveDesc(mperspective.getElementId()),
                        mperspective, getWorkbenchPage());
                modelToPerspectiveMapping.put(mperspective, p);
                p.initActionSets();
            }

            return modelToPerspectiveMapping.get(mperspective);
        }

        public IPerspectiveDescriptor getPerspectiveDesc(String id) {
            // Returns null when there is no registry or no perspective with that id;
            // getPerspective then passes null to the Perspective constructor.
            IPerspectiveRegistry perspectiveRegistry = PlatformUI.getWorkbench()
                    .getPerspectiveRegistry();
            if (perspectiveRegistry == null) {
                return null;
            }

            IPerspectiveDescriptor desc = perspectiveRegistry.findPerspectiveWithId(id);
            return desc;
        }
    }

    public void gotoMarker(IMarker marker) {
        // Delegates navigation to the nested editor's IGotoMarker adapter and does nothing if the
        // editor provides none.
        IGotoMarker adapter = (IGotoMarker) mScriptEditor.getAdapter(IGotoMarker.class);
        if (adapter != null)
            adapter.gotoMarker(marker);
    }
}
