package de.dorrevia.mtext.workbench.datamapping.editors.subtypes;

import de.dorrevia.mtext.format.datamapping.AbstractValueFormat;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValidation;
import de.dorrevia.mtext.format.datamapping.DataNodeSubtype;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.editor.NestedEditorSite;
import de.dorrevia.mtext.workbench.common.util.JavaScriptSupportUtils;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.script.NodeScriptEditorContributor;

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
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModelListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveRegistry;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextService;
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

/**
 * This is a helper class, that encapsulates the script part of the {@link DataNodeSubtypesEditor}.
 * 
 */
public class SubtypeScriptEditorHelper {
	
	private static final String DEFAULT_JAVASCRIPT_EXTENSION = ".js";
	private static final String SCRIPTS_FOLDER_NAME = ".#scripts";
	private final DataNodeSubtypesEditor mEditor;
	private SubtypeScriptEditor mScriptEditor;
	
	private NestedEditorSite mNestedEditorSite;
	private IEditorPart mParentEditor;
	private CompilationUnitEditorActionContributor mScriptEditorContributor;
	private DataNodeSubtypesEditorOperations mOperations;
	private ActionSwitcher mActionSwitcher = new ActionSwitcher();
	private boolean mLoading;
	protected boolean mScriptChanged;
	private HashSet<IPath> usedPath = new HashSet<IPath>();
	private DataModelNode.ScriptType mScriptType;
	private DataNodeSubtype mSubtype;
	static Workspace workspace = (Workspace) ResourcesPlugin.getWorkspace();

	
	/**
	 * Create a new script editor helper.
	 * 
	 * @param composite
	 */
	SubtypeScriptEditorHelper(DataNodeSubtypesEditor editor, Composite composite, DataModelNode.ScriptType scriptType) {
		mEditor = editor;
		mScriptType = scriptType;
		mOperations = new DataNodeSubtypesEditorOperations(editor);
		mParentEditor = mEditor.getEditorPart();

		editor.activatingNestedEditor();

		createControls(composite);
	}

	/**
	 * Return the nested script editor.
	 * 
	 * @return the nested script editor.
	 */
	public SubtypeScriptEditor getScriptEditor() {
		return mScriptEditor;
	}

	/*
	 * Create the controls inside the given parent composite.
	 * 
	 * @param composite - the parent composite.
	 */
	private void createControls(Composite composite) {
		Composite sourceViewerComposite = new Composite(composite, SWT.BORDER);
		GridLayout layout = new GridLayout();
		sourceViewerComposite.setLayout(layout);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		layoutData.horizontalSpan = 2;
		sourceViewerComposite.setLayoutData(layoutData);

		// The lock state found here is put back in the finally block, so an outer caller that
		// already held the lock keeps it even if creating the editor fails.
		boolean isUpdateLocked = JavaScriptSupportUtils.getInstance()
				.isUpdateLocked();
		JavaScriptSupportUtils.getInstance().setUpdateLocked(true);
		try {
			mScriptEditor = new SubtypeScriptEditor();

			// Create the editor part.
			try {
				mScriptEditorContributor = new NodeScriptEditorContributor();
				NestedEditorSite nestedSite = getNestedEditorSite();
				// This id also selects the action sets the ActionSwitcher shows for the nested
				// editor. Example: a parent site id "x.Editor" gives "x.Editor.NodeScriptEditor".
				nestedSite.setId(mParentEditor.getEditorSite().getId() + ".NodeScriptEditor");
				
				WorkbenchPage workbenchPage = (WorkbenchPage) mParentEditor.getSite().getPage();
				IActionBars actionBars = new EditorActionBars(workbenchPage, nestedSite, "");
				mScriptEditorContributor.init(actionBars, workbenchPage);
				// The contributor is attached to the site before init, so the editor already sees
				// its contributor while it initializes.
				nestedSite.setEditorContributor(mScriptEditorContributor);
				
				mScriptEditor.init(nestedSite, createEditorInput());
				mScriptEditor.createPartControl(sourceViewerComposite);
				
				layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
				// This relies on createPartControl having added at least one child to the
				// composite. The first child is stretched to fill it.
				sourceViewerComposite.getChildren()[0].setLayoutData(layoutData);

				mScriptEditor.setDocumentListener(new IDocumentListener() {
					public void documentChanged(DocumentEvent event) {
						// doLoad sets mLoading while it replaces the input, so filling the
						// document with the stored script is not recorded as a user edit.
						if (!mLoading) {
							String content = mScriptEditor.getViewer()
									.getDocument().get();
							switch (mScriptType) {
							case OUTPUT_FORMAT:
								AbstractValueFormat outputFormat = mSubtype
										.getOutputFormat();
								// The script goes into a clone and is handed to mOperations, so
								// the subtype's format object is never changed in place and the
								// change goes through the editor operations.
								AbstractValueFormat clonedOutputFormat = (AbstractValueFormat) outputFormat
										.clone();
								clonedOutputFormat.setScript(content);
								mOperations.changeOutputFormat(mSubtype,
										clonedOutputFormat);
								break;
							case INPUT_FORMAT:
								AbstractValueFormat inputFormat = mSubtype
										.getInputFormat();
								AbstractValueFormat clonedInputFormat = (AbstractValueFormat) inputFormat
										.clone();
								clonedInputFormat.setScript(content);
								mOperations.changeInputFormat(mSubtype,
										clonedInputFormat);
								break;
							case DATANODE_VALIDATION:
								mOperations.changeValidationScript(mSubtype, content);
								break;
							default:
								break;
							}
							// This only marks that an edit happened. focusLost reports it to the
							// parent editor once and then clears the flag.
							mScriptChanged = true;
						}
					}

					public void documentAboutToBeChanged(DocumentEvent event) {
						// do nothing
					}
				});
				mScriptEditor.getViewer().getTextWidget().addFocusListener(new FocusListener() {
					public void focusLost(FocusEvent e) {
						deactivateScriptEditor();
						if (mScriptChanged)
							mEditor.changed();
						mScriptChanged = false;
					}

					public void focusGained(FocusEvent e) {
						// Clearing here limits the flag to edits made during this focus period.
						mScriptChanged = false;
						activateScriptEditor();
					}
				});
				mScriptEditor.addSaveListener(mEditor.getSaveListener());
			} catch (PartInitException e) {
				// After a failed init the helper holds no script editor. dispose and
				// dataModelStructureChanged check for null.
				mScriptEditor = null;
				CommonPlugin.logError(getClass(),
						"Unable to create the nested script editor", e);
			}
		} finally {
			JavaScriptSupportUtils.getInstance().setUpdateLocked(
					isUpdateLocked);
		}
	}

	/**
	 * Get the {@link IFile} that is being edited.
	 * 
	 * @return IFile
	 */
	protected IFile getEditedFile() {
		IFile result = null;
		if (mEditor != null && mEditor.getEditorInput() instanceof IFileEditorInput) {
			result = ((IFileEditorInput) mEditor.getEditorInput()).getFile();
		}
		return result;
	}
	
	private String getScript() {
		if(mSubtype == null){
			return null;
		}
		DataModelNodeValidation validation = mSubtype.getValidation();
		AbstractValueFormat inputFormat = mSubtype.getInputFormat();
		AbstractValueFormat outputFormat = mSubtype.getOutputFormat();
		switch (mScriptType) {
		case OUTPUT_FORMAT:
			return outputFormat != null ? outputFormat.getScript() : null;
		case INPUT_FORMAT:
			return inputFormat != null ? inputFormat.getScript() : null;
		case DATANODE_VALIDATION:
			return validation != null ? validation.getScript() : null;
		default:
			return null;
		}
	}


	/**
	 * <p>
	 * Create a {@link SubtypeScriptEditorInput}. The input has a java script
	 * {@link IFile} referenced which is temporarily created inside the same
	 * folder as the edited {@link IFile}. If the temporary {@link IFile}
	 * exist, then it is overwritten.
	 * </p>
	 * 
	 * @return the created {@link SubtypeScriptEditorInput}.
	 */
	private SubtypeScriptEditorInput createEditorInput() {
		// A missing script becomes an empty file, so the editor always has a file to open.
		String script = getScript();
		if(script == null){
			script = "";
		}
		IPath scriptFilePath = getScriptFilePath();
		if (scriptFilePath != null) {

			IFile scriptFile = workspace.getRoot().getFile(scriptFilePath);

			ByteArrayInputStream source;
			try {
				// The text is encoded with the script file's own charset, so the editor reads back
				// the same characters. An unknown charset is logged and no input is returned.
				source = new ByteArrayInputStream(script.getBytes(scriptFile.getCharset()));
				int updateFlags = 14337;
				// An existing file is overwritten. Otherwise the file is created. The same update
				// flags are used in both cases.
				if (scriptFile.exists() && scriptFile.isAccessible()) {
					scriptFile.setContents(source, updateFlags, null);
				} else {
					WorkspaceResourceUtils.createFile(scriptFile, source, updateFlags, null);
				}
				return new SubtypeScriptEditorInput(scriptFile, mEditor, mSubtype);
			} catch (CoreException e) {
				CommonPlugin.logError(getClass(),
						"Error creating temporary script file", e);
			} catch (UnsupportedEncodingException e) {
				CommonPlugin.logError(getClass(),
						"Error creating temporary script file", e);
			}
		}
		return null;
	}
	
	/**
	 * Each script type gets its own suffix, so helpers for different script types on the same
	 * edited file write to different temporary files. An unknown type adds no suffix.
	 */
	private String getPath(){
		StringBuilder result = new StringBuilder("DataNodeSubtypesScripts");
		switch (mScriptType) {
		case OUTPUT_FORMAT:
			result.append("@");
			break;
		case INPUT_FORMAT:
			result.append("§");
			break;
		case DATANODE_VALIDATION:
			result.append("#");
			break;
		default:
			break;
		}
		return result.toString();
	}

	/**
	 * <p>
	 * Get a path for a temporary script file.
	 * </p>
	 * <p>
	 * The script is located in the same folder as the edited file.
	 * If a subtype is loaded then the path of the script file looks like this:
     * "folder of edited file"/.#scripts/DataNodeSubtypesScripts"scriptType".js
     * 
     * else it looks like this:
     * "folder of edited file"/.#scripts/.js
     * 
     * where "scriptType" is <code>@</code> for output format, <code>§</code> for input format, <code>#</code> for validation script.
	 * </p>
	 * @return IPath to the script file or <code>null</code> if no edited file found.
	 */
	private IPath getScriptFilePath() {
		IFile editedFile = getEditedFile();
		if (editedFile != null) {
			IPath path = editedFile.getFullPath();
			String scriptFullName;
			if (mSubtype != null) {
				scriptFullName = getPath();
			} else {
				scriptFullName = "";
			}
			scriptFullName += DEFAULT_JAVASCRIPT_EXTENSION;
			// Example: for an edited file /p/m/a.xml and an output format script, the path is
			// /p/m/.#scripts/DataNodeSubtypesScripts@.js. With no subtype loaded it is
			// /p/m/.#scripts/.js.
			path = path.removeLastSegments(1).addTrailingSeparator()
					.append(SCRIPTS_FOLDER_NAME).addTrailingSeparator()
					.append(scriptFullName);
			// Every path handed out is recorded so dispose can delete all temporary files,
			// including the one used while no subtype was loaded. The set keeps repeated loads
			// from adding the same path twice.
			usedPath.add(path);
			return path;
		} else {
			return null;
		}
	}

	private NestedEditorSite getNestedEditorSite() {

		if (mNestedEditorSite == null) {
			mNestedEditorSite = new NestedEditorSite(mParentEditor, mScriptEditor);
		}
		return mNestedEditorSite;
	}

	/**
	 * @return true if the loaded subtype is not <code>null</code>.
	 */
	public boolean isEditable() {
		if (mSubtype != null) {
			return true;
		}
		return false;
	}

	public void doLoad(DataNodeSubtype subtype) {
		mLoading = true;
		// The try/finally block resets mLoading even if loading throws, so later edits are still
		// recorded.
		try {
			mSubtype = subtype;
			SubtypeScriptEditorInput editorInput = createEditorInput();
			// When no file input or temporary file exists, the editor keeps its previous input.
			if (editorInput != null && mScriptEditor != null) {
				// The script is read-only while no subtype is loaded.
				mScriptEditor.setForceReadOnly(!isEditable());
				mScriptEditor.setScriptType(mScriptType);
				mScriptEditor.setInput(editorInput);

				IFile editedDataModelFile = null;
				if (mEditor.getEditorInput() instanceof FileEditorInput) {
					editedDataModelFile = ((FileEditorInput) mEditor.getEditorInput()).getFile();
				} 
				IFile scriptFile = editorInput.getFile();
				if(editedDataModelFile != null && mSubtype != null){
					try {
						// JSDT breakpoint markers on the reused temporary file are collected and
						// deleted, so they are not carried over to the next subtype's script.
						List<IMarker> toDelete = new ArrayList<IMarker>(Arrays.asList(scriptFile.findMarkers("org.eclipse.wst.jsdt.debug.core.breakpoint.marker", false, IFile.DEPTH_INFINITE)));
						for(IBreakpoint breakPoint: DebugPlugin.getDefault().getBreakpointManager().getBreakpoints()) {
							IMarker marker = breakPoint.getMarker();
							String source = marker.getAttribute("org.eclipse.wst.jsdt.debug.core.script_path", "");
							if(source.isEmpty()){
								continue;
								
							}
						}
						for(IMarker mark: toDelete){
							mark.delete();
						}
					} catch (CoreException e1) {
						CommonPlugin.logError(getClass(),
								"Error updating breakpoint markers.", e1);
					}
				}
				// Add a CompilationUnit Annotation Listener to know if the
				// CompilationUnit
				// are OK
				IAnnotationModel annotationModel = mScriptEditor.getDocumentProvider().getAnnotationModel(editorInput);

				annotationModel.addAnnotationModelListener(new IAnnotationModelListener() {
					public void modelChanged(IAnnotationModel aModel) {

						boolean errorSet = false;
						Iterator<?> iter = aModel.getAnnotationIterator();
						while (iter.hasNext()) {
							Object elem = iter.next();
							if (elem instanceof CompilationUnitDocumentProvider.ProblemAnnotation) {
								String type = (String) ((CompilationUnitDocumentProvider.ProblemAnnotation) elem).getType();
								if ("org.eclipse.wst.jsdt.ui.error".equals(type)) {
									errorSet = true;
									CommonPlugin.asyncExec(new Runnable() {
										public void run() {
										}
									});
								}
							}
						}
						if (!errorSet)
							CommonPlugin.asyncExec(new Runnable() {
								public void run() {
								}
							});
					}
				});
			}
		} finally {
			mLoading = false;
		}
	}

	public void dispose() {

		// The save listener is removed before the editor is disposed. The temporary files are
		// deleted only after the editor no longer uses them.
		if (mScriptEditor != null) {
			mScriptEditor.removeSaveListener(mEditor.getSaveListener());
			mScriptEditor.dispose();
			mScriptEditor = null;
		}
		for (IPath path : usedPath) {
			IFile scriptFile = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
			// A failed delete is logged and the loop continues with the remaining paths.
			try {
				scriptFile.delete(true, null);
			} catch (CoreException ce) {
				CommonPlugin.logError(getClass(), "Error deleting temporary script file", ce);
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

	public void dataModelStructureChanged() {
		if (mScriptEditor != null) {
			mScriptEditor.generateCodeCompletionScript(mScriptEditor.getEditorInput());
		}
	}

	private void deactivateScriptEditor() {
		// Focus returns to the parent before contributions are switched. The script contributor is
		// detached before the parent's contributor is reattached. activateScriptEditor does the
		// reverse.
		mParentEditor.setFocus();
		makeEditorContribution(mScriptEditorContributor, null);
		makeEditorContribution(getParentEditorActionBarContributor(), mParentEditor);
		mActionSwitcher.updateTopEditor(mParentEditor);
	}

	private void activateScriptEditor() {
		mEditor.activatingNestedEditor();
		mScriptEditor.setFocus();
		makeEditorContribution(getParentEditorActionBarContributor(), null);
		makeEditorContribution(mScriptEditorContributor, mScriptEditor);
		mActionSwitcher.updateTopEditor(mScriptEditor);
		mScriptEditor.validateEditorInputState();
	}

	/*
	 * Gets the action bar contributor for the parent editor.
	 * @return an action bar contributor or null if not found
	 */
	private EditorActionBarContributor getParentEditorActionBarContributor() {
		return (EditorActionBarContributor) mParentEditor.getEditorSite()
				.getActionBarContributor();
	}

	/**
	 * Set the active editor of the given contributor (<code>null</code> for no editor)
	 * and update the action bars.
	 */
	private void makeEditorContribution(EditorActionBarContributor contributor,
			IEditorPart nestedEditor) {
		// A missing contributor is allowed. The page action bars are updated either way.
		if (contributor != null)
			contributor.setActiveEditor(nestedEditor);
		
		WorkbenchPage workbenchPage = (WorkbenchPage) mParentEditor.getSite().getPage();
		workbenchPage.updateActionBars();
	}

	public void dataModelNodeDescriptionChanged() {

		mScriptEditor.setGenerateScript(true);

	}

	public void gotoMarker(IMarker marker) {

		IGotoMarker adapter = (IGotoMarker) mScriptEditor.getAdapter(IGotoMarker.class);
		if (adapter != null)
			adapter.gotoMarker(marker);
	}

	/**
	 * Keeps track of the active part and the top editor, and swaps part contributions and window
	 * action sets when focus moves between the parent editor and the nested script editor.
	 */
	private class ActionSwitcher {

		// The part activated
		private IWorkbenchPart activePart;

		// The top editor. This may be different from active part.
		private IEditorPart topEditor;

		// Action set management
		private List<IActionSetDescriptor> oldActionSets = new ArrayList<IActionSetDescriptor>();

		/**
		 * The manager is bound to the window that is active when the helper is constructed.
		 */
		private ActionSetManager actionSets = new ActionSetManager(getWindow());

		/**
		 * Update the active part.
		 */
		public void updateActivePart(IWorkbenchPart newPart) {
			// Some situations to consider:
			//
			// 1. Simple case. Open perspective and activate a view.
			// 2. Close perspective with active view. Open new perspective and
			// activate same view. Verify that you get correct cool bar items.
			// 3. Open editor and then restore a trimmed view. Verify that
			// restored
			// view has correct cool bar items.

			if (activePart == newPart)
				return;

			// Get the IDs for each part.
			boolean isNewPartAnEditor = (newPart instanceof IEditorPart);

			if (isNewPartAnEditor) {
				String oldTopEditorID = null;
				if (topEditor != null) {
					oldTopEditorID = topEditor.getSite().getId();
				}
				String newTopEditorID = newPart.getSite().getId();

				// Same id and the active part is the top editor: only the references change, and
				// no contributions are toggled.
				if (activePart == topEditor && newTopEditorID.equals(oldTopEditorID)) {
					// Two cases
					// - This is an initial open situation.
					// - The current active part is the top editor.
					// In both cases there is no need to take any
					// updates.
					activePart = newPart;
					topEditor = (IEditorPart) newPart;
					return;
				}

				// Deactivate top editor within current window.
				if (oldTopEditorID != null && !oldTopEditorID.equals(newTopEditorID)) {
					deactivateContributions(topEditor, true);
				}

				// Deactivate active view within current window (if any).
				if (activePart != null && activePart != topEditor) {
					deactivateContributions(activePart, true);
				}

				// Activate new top editor within current window.
				// + actions/menus/toolbars/status have already been updated
				// by updateTopEditor if top editor is the same
				if (!newTopEditorID.equals(oldTopEditorID) || activePart != topEditor)
					activateContributions(newPart, true);
			} else {
				if (newPart == null) {
					if (activePart != null) {
						deactivateContributions(activePart, true);
					}
				} else {
					// If the active part is an editor, then we have already
					// taken down
					// the old contributions back in updateTopEditor().
					if (activePart != null) {
						deactivateContributions(activePart, activePart instanceof IViewPart);
					}
					activateContributions(newPart, true);
				}

			}

			// If the active part is an editor, then we have already calculated the
			// new actions in updateTopEditor(). There is only a need to recalculate
			// if the active part is not an editor. There is also a need to
			// recalculate if the new top editor is being activated.
			List<IActionSetDescriptor> newActionSets = null;
			if (!isNewPartAnEditor && (activePart != topEditor || newPart != null)) {
				newActionSets = calculateActionSets(newPart, topEditor);
			} else {
				newActionSets = calculateActionSets(newPart, null);
			}

			if (!updateActionSets(newActionSets))
				getWindow().updateActionBars();

			// Update the active part.
			if (isNewPartAnEditor) {
				topEditor = (IEditorPart) newPart;
			} else {
				// The top editor is cleared only when it was also the active part and no new part
				// is given.
				if (activePart == topEditor && newPart == null)
					topEditor = null;
			}
			activePart = newPart;
		}

		/**
		 * Update the top editor.
		 */
		public void updateTopEditor(IEditorPart editor) {
			// Nothing to do if the editor hasn't changed
			if (topEditor == editor)
				return;

			// If the active part is the active editor, then updateActivePart()
			// will 
			// handle the deactivation and activation of contributions.
			if (activePart == topEditor) {
				// When the top editor is also the active part, updateActivePart does the whole
				// switch.
				updateActivePart(editor);
				return;
			}

			// Compare the workbench ids of the old and new top editors
			String oldTopEditorID = null;
			if (topEditor != null) {
				oldTopEditorID = topEditor.getSite().getId();
			}

			String newTopEditorID = null;
			if (editor != null) {
				newTopEditorID = editor.getSite().getId();
			}

			// If they are the same then don't do any enable/disable
			// processing. Note that editors may be open on different inputs.
			if (oldTopEditorID == null ? newTopEditorID == null : oldTopEditorID.equals(newTopEditorID)) {
				topEditor = editor;
				return;
			}

			// Deactivate top editor and active part contributions.
			if (topEditor != null) {
				deactivateContributions(topEditor, true);
			}

			// we do not have to deactivate currently active part
			// because either the active part is the old editor
			// or it is something that was active previously but
			// will get deactivated when updateActivePart is called

			// Activate the new editor contributions. This may happen again when
			// editor actually gets activated
			if (editor != null)
				activateContributions(editor, false);

			// Cache the new actions.
			// We only use these actions if the active part is the editor.
			List<IActionSetDescriptor> newActionSets = calculateActionSets(activePart, editor);

			// Update action sets
			if (!updateActionSets(newActionSets))
				getWindow().updateActionBars();

			// Update the active part.
			topEditor = editor;
		}

		/**
		 * Activate the contributions of a part.
		 */
		private void activateContributions(IWorkbenchPart part, boolean includeActionBars) {
			if (part.getSite() instanceof NestedEditorSite)
				((NestedEditorSite) part.getSite())
						.activateActionBars(includeActionBars);
			else
				((PartSite) part.getSite()).activateActionBars(includeActionBars);
		}

		/**
		 * Deactivate the contributions of a part.
		 */
		private void deactivateContributions(IWorkbenchPart part, boolean includeActionBars) {
			if (part.getSite() instanceof NestedEditorSite)
				((NestedEditorSite) part.getSite())
						.deactivateActionBars(includeActionBars);
			else
				((PartSite) part.getSite()).deactivateActionBars(includeActionBars);
		}

		/**
		 * Calculate the action sets to show for a part and editor.
		 */
		private List<IActionSetDescriptor> calculateActionSets(IWorkbenchPart part, IEditorPart editor) {
			// The part's action sets come first, then the editor's. The editor's are skipped when
			// it is the part itself, so nothing is added twice.
			List<IActionSetDescriptor> newActionSets = new ArrayList<IActionSetDescriptor>();

			if (part != null) {
				IActionSetDescriptor[] partActionSets = WorkbenchPlugin
						.getDefault().getActionSetRegistry()
						.getActionSetsFor(part.getSite().getId());
				for (int i = 0; i < partActionSets.length; i++)
					newActionSets.add(partActionSets[i]);
			}

			if (editor != null && editor != part) {
				IActionSetDescriptor[] editorActionSets = WorkbenchPlugin
						.getDefault().getActionSetRegistry()
						.getActionSetsFor(editor.getSite().getId());
				for (int i = 0; i < editorActionSets.length; i++)
					newActionSets.add(editorActionSets[i]);
			}
			return newActionSets;
		}

		/**
		 * Update the window's action sets.
		 * 
		 * @param newActionSets the new action set descriptors.
		 * @return <code>false</code> if the caller still needs to call
		 * <code>updateActionBars</code>.
		 */
		private boolean updateActionSets(List<IActionSetDescriptor> newActionSets) {
			// If actions unchanged do nothing.
			if (oldActionSets.equals(newActionSets))
				return false;

			WorkbenchWindow legacyWindow = getWindow();
			IContextService contextService = (IContextService) legacyWindow.getService(IContextService.class);
			try {
				// Context updates are held back while sets are shown and hidden. The finally block
				// releases them, so they run once even if showing fails.
				contextService.deferUpdates(true);

				// Turn on the new in the administrator.
				for (int i = 0; i < newActionSets.size(); i++) {
					IActionSetDescriptor descriptor = newActionSets.get(i);
					actionSets.showAction(descriptor);
				}

				// Turn off the old in the administrator.
				for (int i = 0; i < oldActionSets.size(); i++) {
					IActionSetDescriptor descriptor = oldActionSets.get(i);
					actionSets.hideAction(descriptor);
				}
				oldActionSets = newActionSets;
			} finally {
				// Restart the updates and update the actions
				// only once.					
				contextService.deferUpdates(false);
			}

			// Force an update.
			// This is how we "hide" some menu items and show others.
			WorkbenchPage page = getWorkbenchPage();
			Perspective persp = getPerspective(page.getCurrentPerspective());
			// With no current perspective the caller gets false and falls back to
			// updateActionBars.
			if (persp == null) {
				return false;
			}

			// Update the window.
			legacyWindow.updateActionSets();
			legacyWindow.firePerspectiveChanged(page, page.getPerspective(), "actionSetShow");
			return true;
		}

		private WorkbenchWindow getWindow() {
			return (WorkbenchWindow) Workbench.getInstance()
					.getActiveWorkbenchWindow();
		}
		
		private WorkbenchPage getWorkbenchPage() {
			return (WorkbenchPage) Workbench.getInstance()
					.getActiveWorkbenchWindow().getActivePage();
		}
		
		/**
		 * A Perspective is built once per model perspective, and initActionSets runs only on that
		 * first creation. Entries are never removed.
		 */
		private HashMap<MPerspective, Perspective> modelToPerspectiveMapping = new HashMap<MPerspective, Perspective>();
		private Perspective getPerspective(MPerspective mperspective) {
			if (mperspective == null) {
				return null;
			}
			if (!modelToPerspectiveMapping.containsKey(mperspective)) {
				Perspective p = new Perspective((PerspectiveDescriptor) getPerspectiveDesc(mperspective.getElementId()), mperspective,
						getWorkbenchPage());
				modelToPerspectiveMapping.put(mperspective, p);
				p.initActionSets();
			}

			return modelToPerspectiveMapping.get(mperspective);
		}
		
		public IPerspectiveDescriptor getPerspectiveDesc(String id) {
			IPerspectiveRegistry perspectiveRegistry = PlatformUI.getWorkbench().getPerspectiveRegistry();
			if (perspectiveRegistry == null) {
				return null;
			}
			IPerspectiveDescriptor desc = perspectiveRegistry
					.findPerspectiveWithId(id);
			return desc;
		}
	}
}
