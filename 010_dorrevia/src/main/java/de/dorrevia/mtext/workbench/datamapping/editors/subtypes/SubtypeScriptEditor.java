/*
 * Provides a JavaScript editor for subtype scripts that feeds content assist with a generated
 * helper script (the data model tree file) describing the globals available to the script.
 * doSetInput writes that file before the inherited setup runs. Each content-assist session then
 * attaches the file to the owning JavaScript project as a library root and include-path entry at
 * its start, and detaches it at its end. Proposals are filtered, labelled and ranked against the
 * types declared by a DataModelScriptGenerator. Saving and dirty state are delegated to registered
 * IScriptSaveListener objects, and saving also first syncs breakpoint annotations with the model
 * markers of the edited file.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.subtypes;

import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.workbench.common.editor.script.ICompletionProposalValidator;
import de.dorrevia.mtext.workbench.common.editor.script.JSContentAssistProcessor;
import de.dorrevia.mtext.tonic.module.HandlerRegistration;
import de.dorrevia.mtext.workbench.common.swt.SystemColor;
import de.dorrevia.mtext.workbench.common.util.JavaScriptSupportUtils;
import de.dorrevia.mtext.workbench.datamapping.DataMappingPlugin;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.script.AbstractScriptEditor;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.script.DataModelScriptGenerator;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.script.DatamodelMarkerUpdater;
import de.dorrevia.mtext.workbench.datamapping.util.TestUserScriptGenerator;
import de.dorrevia.mtext.workbench.debug.model.ScriptMarkerUtilities;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.ITextInputListener;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.contentassist.ContentAssistEvent;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.ICompletionListener;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.texteditor.AbstractMarkerAnnotationModel;
import org.eclipse.ui.texteditor.BasicMarkerUpdater;
import org.eclipse.ui.texteditor.IMarkerUpdater;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.MarkerAnnotation;
import org.eclipse.wst.jsdt.core.CompletionProposal;
import org.eclipse.wst.jsdt.core.IIncludePathEntry;
import org.eclipse.wst.jsdt.core.IJavaScriptElement;
import org.eclipse.wst.jsdt.core.IJavaScriptProject;
import org.eclipse.wst.jsdt.core.IPackageFragmentRoot;
import org.eclipse.wst.jsdt.core.ITypeRoot;
import org.eclipse.wst.jsdt.core.JavaScriptCore;
import org.eclipse.wst.jsdt.core.JavaScriptModelException;
import org.eclipse.wst.jsdt.core.LibrarySuperType;
import org.eclipse.wst.jsdt.debug.internal.ui.source.contentassist.ScriptContext;
import org.eclipse.wst.jsdt.internal.core.JavaModelManager;
import org.eclipse.wst.jsdt.internal.core.JavaProject;
import org.eclipse.wst.jsdt.internal.core.OpenableElementInfo;
import org.eclipse.wst.jsdt.internal.ui.JavaScriptPlugin;
import org.eclipse.wst.jsdt.internal.ui.text.ContentAssistPreference;
import org.eclipse.wst.jsdt.internal.ui.text.java.JavaCompletionProcessor;
import org.eclipse.wst.jsdt.internal.ui.text.javadoc.JavadocCompletionProcessor;
import org.eclipse.wst.jsdt.ui.JavaScriptUI;
import org.eclipse.wst.jsdt.ui.text.IColorManager;

public class SubtypeScriptEditor extends AbstractScriptEditor implements ICompletionProposalValidator
{
	/**
	 * Completion strings hidden from every proposal list; showCompletionProposal compares them by
	 * exact match against the proposal's completion text.
	 */
	private static List<String> IGNORED_PROPOSALS = new ArrayList<>();
	static
	{
		// ignore Object constructor
		IGNORED_PROPOSALS.add("<init>()");
	}

	/**
	 * Listener supplied through setDocumentListener; it is attached to whichever document the
	 * viewer currently shows and moved along when the viewer's input document changes.
	 */
	private IDocumentListener mDocumentListener;

	/**
	 * Created lazily by the first generateCodeCompletionScript call for a subtype input and kept
	 * afterwards; the proposal callbacks dereference it directly, so they depend on that
	 * generation having run first.
	 */
	private DataModelScriptGenerator mGenerator;

	/**
	 * Library root attached to the project for the running content-assist session; set in
	 * handleCodeCompletionStart and reset to null in handleCodeCompletionEnd.
	 */
	private IPackageFragmentRoot mDataModelTreeLibrary;

	/**
	 * When true, the next assist session regenerates the tree script even if the test-user build
	 * id is unchanged; the session then resets it to false.
	 */
	private boolean mGenerateScript;
	
	/**
	 * Adapters registered with the platform adapter manager take precedence; the inherited lookup
	 * is used only when the manager returns null.
	 */
	public Object getAdapter(Class required)
	{
		Object result = Platform.getAdapterManager().getAdapter(this, required);
		if (result != null)
			return result;
		
		return super.getAdapter(required);
	}
	/**
	 * Test-user build id recorded at the last regeneration; starting at -1 makes the first session
	 * regenerate unless the generator itself reports -1.
	 */
	private int mTestUserBuildId = -1;
	
	/**
	 * Non-null only while doSetInput runs, so code reached from super.doSetInput, such as
	 * createJSContentAssistProcessor, can prefer the incoming input over getEditorInput().
	 */
	private IEditorInput mNewInput;
	
	/**
	 * When true, it overrides the inherited answers of isEditorInputReadOnly, isEditable and
	 * isEditorInputModifiable.
	 */
	private boolean mForceReadOnly;
	
	/**
	 * Its toString() prefixes the tree file name, and it decides which globals the generated
	 * script declares.
	 */
	private DataModelNode.ScriptType mScriptType;
	
	private List<IScriptSaveListener> mSaveListeners = new ArrayList<>();
	
	/**
	 * Guard against re-entry: a save or save-as started while one is already running returns at
	 * once instead of notifying the listeners again.
	 */
	private boolean mBlockSave;
	
	public static final String DATA_MODEL_TREE_FILE_NAME = "data_model_tree.js";
	
	/**
	 * Handle that undoes the current document-listener attachment; null when nothing is attached.
	 */
	private HandlerRegistration mAddDocumentListenerReagistration;
	
	@Override
	protected void doSetInput(IEditorInput input) throws CoreException 
	{
	    // The tree script is written before super.doSetInput so the file already exists during the
	    // inherited setup; mNewInput is cleared afterwards so it does not outlive this call.
	    mNewInput = input;
	    generateCodeCompletionScript(input);
		super.doSetInput(input);
		mNewInput = null;
	}

	@Override
	public void createPartControl(Composite parent)
	{
		super.createPartControl(parent);
		
        getViewer().getTextWidget().getParent().setBackground(SystemColor.WIDGET_BACKGROUND);
		
		// Detaches the listener from the old document before the swap and re-attaches it to the
		// new one afterwards, so it always follows the document currently shown.
		getViewer().addTextInputListener(new ITextInputListener() {
			@Override
			public void inputDocumentAboutToBeChanged(IDocument oldInput, IDocument newInput)
			{
				removeDocumentListener();
			}
			
			@Override
			public void inputDocumentChanged(IDocument oldInput, IDocument newInput)
			{
				addDocumentListener();
			}
		});
	}
	
	/**
	 * Resolves the file behind the owning DataNodeSubtypesEditor, not this editor's own input;
	 * returns null when the input is not a SubtypeScriptEditorInput or the owner is not backed by
	 * a file.
	 */
	protected IFile getEditedFile()
	{
		IEditorInput editorInput = getEditorInput();
		if (editorInput instanceof SubtypeScriptEditorInput)
		{
			DataNodeSubtypesEditor editor = ((SubtypeScriptEditorInput) editorInput).getEditor();
			IEditorInput subtypesEditorInput = editor.getEditorInput();
			if (subtypesEditorInput instanceof IFileEditorInput)
			{
				return ((IFileEditorInput)subtypesEditorInput).getFile();
			}
		}
		
		return null;
	}
	
	public void setDocumentListener(IDocumentListener documentListener)
	{
		// Removing first means this editor never holds more than one attachment of its listener.
		removeDocumentListener();
		mDocumentListener = documentListener;
		addDocumentListener();
	}

	/**
	 * Attaches only when the viewer and its document exist; otherwise the text input listener
	 * attaches it once a document arrives.
	 */
	private void addDocumentListener()
	{
		removeDocumentListener();
		
		if (getViewer() != null && getViewer().getDocument() != null)
		{
			IDocument document = getViewer().getDocument();
			// Capturing the document and listener in locals lets the removal lambda target exactly
			// this pair, even if mDocumentListener or the viewer's document changes later.
			IDocumentListener documentListener = mDocumentListener;
			document.addDocumentListener(documentListener);
			mAddDocumentListenerReagistration = () -> document.removeDocumentListener(documentListener);
		}
	}

	public void dispose()
	{
		removeDocumentListener();
		super.dispose();
	}

	/**
	 * Idempotent: it does nothing when nothing is attached, so callers may invoke it freely before
	 * attaching.
	 */
	private void removeDocumentListener()
	{
		if (mAddDocumentListenerReagistration !=  null)
		{
			mAddDocumentListenerReagistration.removeHandler();
			mAddDocumentListenerReagistration = null;
		}
	}

	public IPath getDataModelTreeScriptPath()
	{
		// With mScriptType null the name is just data_model_tree.js; otherwise the enum's
		// toString() is put in front of it, so each script type gets its own file.
		String dataModelTreeFileName = (mScriptType == null ? "" : mScriptType.toString()) + DATA_MODEL_TREE_FILE_NAME;
		return DataModelScriptGenerator.getLibraryRuntimePath().addTrailingSeparator().append(dataModelTreeFileName);
	}
	
	/**
	 * Acts only for a SubtypeScriptEditorInput whose subtype is set, and rewrites the tree file
	 * from scratch. Non-input-format scripts get the test-user script plus $current; input-format
	 * scripts get $inputvalue; both get $regressionTest. An IOException is logged, and the method
	 * still goes on to adjust the project's common super type.
	 */
	public void generateCodeCompletionScript(IEditorInput input)
    {
        if (input instanceof SubtypeScriptEditorInput)
        {
            SubtypeScriptEditorInput scriptInput = (SubtypeScriptEditorInput) input;
            // getJavaScriptProject returns null when the owning editor is not backed by a file.
            JavaProject javaProject = (JavaProject) getJavaScriptProject(scriptInput);
            if (mGenerator == null)
            {
                mGenerator = new DataModelScriptGenerator(javaProject);
            }
            if (scriptInput.getSubtype() != null)
            {
                File treeFile = getDataModelTreeScriptPath().toFile();
                if (treeFile.exists())
                {
                    treeFile.delete();
                }
                try (FileWriter writer = new FileWriter(treeFile))
                {
                    if (mScriptType != DataModelNode.ScriptType.INPUT_FORMAT)
                    {
                        TestUserScriptGenerator testUserScriptGenerator = DataMappingPlugin.getDefault()
                                .getTestUserScriptGenerator();
                        // The current-user script is created before its writer is read, so the
                        // copied buffer is current; a null writer just leaves out the user part.
                        testUserScriptGenerator.ensureCurrentUserScriptCreated();
                        StringWriter currentUser = testUserScriptGenerator.getWriter();
                        if (currentUser != null)
                        {
                            writer.append(currentUser.getBuffer());
                        }
                        writer.append("var $current = new Object();\n");
                    }
                    else
                    {
                        writer.append("var $inputvalue = new String();\n");
                    }
                    writer.append("var $regressionTest = new Object();\n");
                    writer.flush();
                    writer.close();
                }
                catch (IOException e)
                {
                    Platform.getLog(Platform.getBundle("de.dorrevia.mtext.workbench.datamapping")).log(new Status(
                            IStatus.ERROR, "de.dorrevia.mtext.workbench.datamapping",
                            "Unable to create file " + treeFile, e));
                }
                LibrarySuperType commonSuperType = javaProject.getCommonSuperType();
                // Replaces an existing common super type only when its name differs from
                // DataNodeContext; a project without one is left unchanged.
                if (commonSuperType != null
                        && !commonSuperType.getSuperTypeName().equals("DataNodeContext"))
                {
                    javaProject.setCommonSuperType(new LibrarySuperType(
                            new Path("de.dorrevia.mtext.workbench.common.MTextBuiltInScriptLibrary"),
                            javaProject, "DataNodeContext"));
                }
            }
        }
    }

    /**
     * Finds the JavaScript project through the model manager, using the file of the owning
     * subtypes editor.
     */
    private IJavaScriptProject getJavaScriptProject(SubtypeScriptEditorInput input)
	{
		IEditorInput editorInput = input.getEditor().getEditorInput();
		if (editorInput instanceof IFileEditorInput)
		{
			return JavaModelManager.getJavaModelManager().getJavaModel().getJavaProject(((IFileEditorInput) editorInput).getFile());
		}
		
		return null;
	}
	
	private IJavaScriptProject getJavaScriptProject()
	{
		if (getEditorInput() instanceof SubtypeScriptEditorInput)
		{
			return getJavaScriptProject((SubtypeScriptEditorInput) getEditorInput());
		}
		
		return null;
	}
	
	/**
	 * Runs on every assist-session start. The library root is added to the element info and the
	 * raw include path under the update lock, and the project caches are reset so resolution sees
	 * the new root. The lock's previous state is restored in finally, which keeps an outer
	 * caller's lock intact. Regeneration follows attachment and happens only when requested or
	 * when the test-user build id has changed. If an exception occurs after mDataModelTreeLibrary
	 * is assigned, handleCodeCompletionEnd still detaches it.
	 */
	private void handleCodeCompletionStart()
	{
 		try
		{
 			JavaProject javaProject = (JavaProject) getJavaScriptProject();
			OpenableElementInfo elementInfo = (OpenableElementInfo)javaProject.getElementInfo();
			mDataModelTreeLibrary = javaProject.getPackageFragmentRoot0(getDataModelTreeScriptPath());
			
			boolean isUpdateLocked = JavaScriptSupportUtils.getInstance().isUpdateLocked();
    		try
    		{
    			JavaScriptSupportUtils.getInstance().setUpdateLocked(true);
    			elementInfo.addChild(mDataModelTreeLibrary);
    			addToProjectIncludePath(javaProject, mDataModelTreeLibrary);
    			
    			javaProject.resetCaches();
    		}
    		finally
    		{
    			JavaScriptSupportUtils.getInstance().setUpdateLocked(isUpdateLocked);
    		}

    		if (mGenerateScript || DataMappingPlugin.getDefault().getTestUserScriptGenerator().getBuildId() != mTestUserBuildId)
    		{
        		generateCodeCompletionScript(getEditorInput());
    			mTestUserBuildId = DataMappingPlugin.getDefault().getTestUserScriptGenerator().getBuildId();
    			mGenerateScript = false;
    		}
		}
		catch (JavaScriptModelException e)
		{
			Debug.reportException("Data model tree library not attached.", e);
		}
	}
	
	/**
	 * Reverses handleCodeCompletionStart under the same lock handling. The field is cleared even
	 * when detaching fails, so a second end without a start does nothing.
	 */
	private void handleCodeCompletionEnd()
	{
		if (mDataModelTreeLibrary != null)
		{
			try
			{
	 			JavaProject javaProject = (JavaProject) getJavaScriptProject();
				OpenableElementInfo elementInfo = (OpenableElementInfo)javaProject.getElementInfo();
           			
        		boolean isUpdateLocked = JavaScriptSupportUtils.getInstance().isUpdateLocked();
        		try
        		{
        			JavaScriptSupportUtils.getInstance().setUpdateLocked(true);
        			elementInfo.removeChild(mDataModelTreeLibrary);
        			removeFromProjectIncludePath(javaProject, mDataModelTreeLibrary);
        		}
        		finally
        		{
        			JavaScriptSupportUtils.getInstance().setUpdateLocked(isUpdateLocked);
        		}
			}
			catch (JavaScriptModelException e)
			{
				Debug.reportException("Data model tree library not detached.", e);
			}
			mDataModelTreeLibrary = null;
		}
	}

	private void removeFromProjectIncludePath(JavaProject javaProject, IPackageFragmentRoot library) throws JavaScriptModelException
	{
        // Removes only the first entry whose path equals the library's path; the break after
        // remove also stops iteration over a list that has just been modified, which would
        // otherwise throw ConcurrentModificationException.
        List<IIncludePathEntry> list = new ArrayList<IIncludePathEntry>(Arrays.asList(javaProject.getRawIncludepath()));
        for (IIncludePathEntry entry : list)
        {
        	if (entry.getPath().equals(library.getPath()))
        	{
	    		list.remove(entry);
	    		break;
        	}
        }
        IIncludePathEntry[] rawIncludePath = list.toArray(new IIncludePathEntry[list.size()]);
		javaProject.setRawIncludepath(rawIncludePath, null);
		// The per-project cached raw path is overwritten and the resolved path cleared, so the
		// next resolution is recomputed from the new list.
		JavaModelManager.PerProjectInfo perProjectInfo = javaProject.getPerProjectInfo();
    	perProjectInfo.resolvedClasspath = null;
    	perProjectInfo.rawClasspath = rawIncludePath;
		perProjectInfo.resetResolvedClasspath();
	}

	private void addToProjectIncludePath(JavaProject javaProject, IPackageFragmentRoot library) throws JavaScriptModelException
	{
        List<IIncludePathEntry> list = new ArrayList<IIncludePathEntry>(Arrays.asList(javaProject.getRawIncludepath()));
        // Appends without checking for an existing entry, so each call adds one entry; start and
        // end of a session must stay paired.
        list.add(JavaScriptCore.newLibraryEntry(library.getPath(), null, null));
        IIncludePathEntry[] rawIncludePath = list.toArray(new IIncludePathEntry[list.size()]);
		javaProject.setRawIncludepath(rawIncludePath, null);
		JavaModelManager.PerProjectInfo perProjectInfo = javaProject.getPerProjectInfo();
    	perProjectInfo.resolvedClasspath = null;
    	perProjectInfo.rawClasspath = rawIncludePath;
		perProjectInfo.resetResolvedClasspath();
	}
	
	@Override
	protected AbstractScriptSourceViewerConfiguration createJavaSourceViewerConfiguration(IColorManager colorManager, IPreferenceStore preferenceStore, ITextEditor editor, String partitioning)
	{
		return new NodeScriptEditorConfiguration(colorManager, preferenceStore, editor, partitioning) ;
	}
	
	/**
	 * Viewer configuration whose content assistant is wired to this editor's proposal validator
	 * and to the library attach/detach handlers.
	 */
	private class NodeScriptEditorConfiguration extends AbstractScriptSourceViewerConfiguration
	{
		public NodeScriptEditorConfiguration(IColorManager colorManager, IPreferenceStore preferenceStore, ITextEditor editor, String partitioning)
		{
			super(colorManager, preferenceStore, editor, partitioning);
		}

		/**
		 * Returns the owning subtypes editor adapted to IEditorPart; the cast requires the editor
		 * input to be a SubtypeScriptEditorInput.
		 */
		@Override
		public IEditorPart getInformationPressnterEditor()
		{
			SubtypeScriptEditorInput nodeScriptEditorInput = (SubtypeScriptEditorInput) SubtypeScriptEditor.this.getEditorInput();
			DataNodeSubtypesEditor editor = nodeScriptEditorInput.getEditor();
			IEditorPart editorPart = (IEditorPart) editor.getAdapter(IEditorPart.class);
			return editorPart;
		}
 		/**
 		 * Creates the dialog-settings section on first use, so the result is never null.
 		 */
 		private IDialogSettings getSettings(String sectionName)
		{
			IDialogSettings settings = JavaScriptPlugin.getDefault().getDialogSettings().getSection(sectionName);
			if (settings == null)
				settings= JavaScriptPlugin.getDefault().getDialogSettings().addNewSection(sectionName);
			return settings;
		}
 		/**
 		 * Returns null when there is no editor. The default content type uses the JS processor
 		 * that consults this editor's validator, while the comment, string, character and doc
 		 * partitions use the standard processors.
 		 */
 		public IContentAssistant getContentAssistant(ISourceViewer sourceViewer)
		{
			if (getEditor() != null)
			{
				ContentAssistant assistant= new ContentAssistant();
				assistant.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));
				assistant.setRestoreCompletionProposalSize(getSettings("completion_proposal_size")); 
	
				IContentAssistProcessor javaProcessor= createJSContentAssistProcessor();
				assistant.setContentAssistProcessor(javaProcessor, IDocument.DEFAULT_CONTENT_TYPE);
	
				assistant.setContentAssistProcessor(new JavaCompletionProcessor(getEditor(), assistant, "__java_singleline_comment"), "__java_singleline_comment");
				
				IContentAssistProcessor processor= new JavaCompletionProcessor(getEditor(), assistant, "__java_string");
				assistant.setContentAssistProcessor(processor, "__java_string");
				assistant.setContentAssistProcessor(processor, "__java_character");
				
				assistant.setContentAssistProcessor(new JavaCompletionProcessor(getEditor(), assistant, "__java_multiline_comment"), "__java_multiline_comment");
				assistant.setContentAssistProcessor(new JavadocCompletionProcessor(getEditor(), assistant), "__java_javadoc");
	
				ContentAssistPreference.configure(assistant, fPreferenceStore);
	
				assistant.setContextInformationPopupOrientation(IContentAssistant.CONTEXT_INFO_ABOVE);
				assistant.setInformationControlCreator(getInformationControlCreator(sourceViewer));
				
				assistant.enableAutoActivation(true);
				
				// Each assist session is bracketed by attaching the tree library at its start and
				// detaching it at its end.
				assistant.addCompletionListener(new ICompletionListener()
				{
					@Override
					public void selectionChanged(ICompletionProposal proposal, boolean smartToggle)
					{
					}
					
					@Override
					public void assistSessionStarted(ContentAssistEvent event)
					{
						handleCodeCompletionStart();
					}
					@Override
					public void assistSessionEnded(ContentAssistEvent event)
					{
						handleCodeCompletionEnd();
					}
				});
				return assistant;
			}
			return null;
		}
	}

	/**
	 * Callbacks to which the editor delegates save, save-as and dirty state.
	 */
	public interface IScriptSaveListener
	{
		public void fireSavePerformed(IProgressMonitor progressMonitor);
		public void fireSaveAsPerformed();
		
		public boolean isDirty();
	}
	
	private JSContentAssistProcessor createJSContentAssistProcessor()
	{
		// Prefers the input passed to doSetInput, because this can be reached while that call is
		// still in progress; falls back to a working copy when the input has no JavaScript
		// element.
		IEditorInput input = mNewInput == null ? getEditorInput() : mNewInput;
		IJavaScriptElement je= JavaScriptUI.getEditorInputJavaElement(input);
		if (je == null)
			je= JavaScriptPlugin.getDefault().getWorkingCopyManager().getWorkingCopy(input, false);
		
		ScriptContext context = new ScriptContext((ITypeRoot)je, 0);
		
		JSContentAssistProcessor processor = new JSContentAssistProcessor(context);
		processor.setCompletionProposalValidator(this);
		// Typing '.' opens proposals automatically.
		processor.setCompletionProposalAutoActivationCharacters(new char[] {'.'});
		return processor;
	}
	
	/**
	 * Hides proposals of kind 9 whose completion is a type declared by the generator, and any
	 * completion listed in IGNORED_PROPOSALS.
	 */
	@Override
	public boolean showCompletionProposal(CompletionProposal proposal)
	{
		String value = String.valueOf(proposal.getCompletion());
		if (proposal.getKind() == 9 && mGenerator.getDeclaredTypes().contains(value))
			return false;
		
		if (IGNORED_PROPOSALS.contains(value))
			return false;
		
		return true;
	}
	
	/**
	 * Looks up a description under the key completion plus declaring type, e.g. completion "name"
	 * declared in "Customer" gives "nameCustomer". It first asks this editor's generator, then the
	 * test-user generator. A blank description yields the bare completion. Without a description,
	 * a generator-declared type yields "completion - supertype". Otherwise the result is the bare
	 * completion if the declaring type contains the edited file's last path segment, and null if
	 * it does not.
	 */
	@Override
	public String generateNewDisplayString(CompletionProposal proposal)
	{
		List<String> declaredTypes = mGenerator.getDeclaredTypes();
		TestUserScriptGenerator testUserScriptGenerator = DataMappingPlugin.getDefault().getTestUserScriptGenerator();
		
		String value = (proposal.getDeclarationTypeName() == null) ? "" : String.valueOf(proposal.getDeclarationTypeName());
		String completion = String.valueOf(proposal.getCompletion());
		String description = mGenerator.getDescription(completion + value);
		if (description == null) 
		{
			DataModelScriptGenerator generator = testUserScriptGenerator.getGenerator();
			description = (generator != null) ? generator.getDescription(completion + value) : null;
		}
		if (description != null)
		{
			return (description.trim().length() > 0) ? completion + " - " + description.trim() : completion;
		}
		else
		{
			if (!StringUtilities.isEmpty(value))
			{
				for (String type : declaredTypes)
				{
					if (type.equals(value))
					{
						return completion + " - " + mGenerator.getSuperTypeName();
					}
				}
			}
			
			if (value.contains(getEditedFile().getFullPath().lastSegment()))
				return completion;
			else
				return null;
		}
	}

	/**
	 * Leaves the relevance unchanged unless the declaring type is generator-declared, DataNode or
	 * MutableDataNode (case-insensitive). Dollar globals rank $root +100, $current +200, named
	 * roots +300 and others +400; field references to named children get +200, everything else
	 * +100. For example, base 10 with $current declared on DataNode gives 210.
	 */
	@Override
	public int computeRelevance(int baseRelevance, CompletionProposal proposal)
	{
		int result = baseRelevance;
		if (proposal == null)
			return result;
		
		String value = (proposal.getDeclarationTypeName() == null) ? "" : String.valueOf(proposal.getDeclarationTypeName());
		String completion = String.valueOf(proposal.getCompletion());
		
		if (!mGenerator.getDeclaredTypes().contains(value)
			&& !"DataNode".equalsIgnoreCase(value)
			&& !"MutableDataNode".equalsIgnoreCase(value))
		{
			return result;
		}
		
		if (completion.startsWith("$"))
		{
			if ("$root".equals(completion))
			{
				result += 100;
			}
			else if ("$current".equals(completion))
			{
				result += 200;
			}
			else if (mGenerator.isNamedRoot(completion))
			{
				result += 300;
			}
			else
			{
				result += 400;
			}
		}
		else if (proposal.getKind() == CompletionProposal.FIELD_REF && mGenerator.isNamedChild(completion))
		{
			result += 200;
		}
		else
		{
			result += 100;
		}
		
		return result;
	}
	
	/**
	 * Makes the next assist session regenerate the tree script.
	 */
	public void setGenerateScript(boolean generateScript)
	{
		mGenerateScript = generateScript;
	}
	
	public boolean isEditorInputReadOnly()
	{
		if (mForceReadOnly)
			return true;
		
		return super.isEditorInputReadOnly();
		
	}
	
	@Override
	public boolean isEditable()
	{
		if (mForceReadOnly)
			return false;
		
		return super.isEditable();
	}
	
	@Override
	public boolean isEditorInputModifiable()
	{
		if (mForceReadOnly)
			return false;
		
		return super.isEditorInputModifiable();
	}

	/**
	 * Reports only the forced flag, not the inherited read-only state.
	 */
	public boolean isReadOnly()
	{
		return mForceReadOnly;
	}
	
	public void setForceReadOnly(boolean forceReadOnly)
	{
		mForceReadOnly = forceReadOnly;
	}

	public void setScriptType(DataModelNode.ScriptType scriptType)
	{
        mScriptType = scriptType;
	}

	public void addSaveListener(IScriptSaveListener saveListener)
	{
		if (saveListener != null)
			mSaveListeners.add(saveListener);
	}
	
	public void removeSaveListener(IScriptSaveListener saveListener)
	{
		if (saveListener != null)
			mSaveListeners.remove(saveListener);
	}
	
	/**
	 * The inherited save is not called: markers are synced first and then each listener performs
	 * the save.
	 */
	public void doSave(IProgressMonitor progressMonitor)
	{
		if (mBlockSave)
			return;

		mBlockSave = true;
		
		try
		{
			updateMarkers();
			
			for (IScriptSaveListener l : mSaveListeners)
			{
				l.fireSavePerformed(progressMonitor);
			}
		}
		finally
		{
			mBlockSave = false;
		}
	}

    /**
     * Reads the model's private fDeletedAnnotations list by reflection, falling back to an empty
     * list if that fails. Two updaters run in turn, and every annotation either one rejects is
     * collected in that list. For each collected annotation, the breakpoint of the matching model
     * marker is deleted and the annotation removed. The list is then cleared, which clears the
     * model's own list when reflection succeeded.
     */
    protected void updateMarkers() 
    {
        IAnnotationModel annotationModel = getDocumentProvider().getAnnotationModel(getEditorInput());

        List<Annotation> fDeletedAnnotations;
        try 
        {
            Field field = AbstractMarkerAnnotationModel.class.getDeclaredField("fDeletedAnnotations");
            field.setAccessible(true);
            fDeletedAnnotations = (List<Annotation>) field.get(annotationModel);
        }
        catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e1) 
        {
            fDeletedAnnotations = new ArrayList<>();
        }
        if (!(getEditorInput() instanceof SubtypeScriptEditorInput)) {
            return;
        }
        
        proceedBreakpointAnnotationsWithUpdater(annotationModel, fDeletedAnnotations, new BasicMarkerUpdater());
        proceedBreakpointAnnotationsWithUpdater(annotationModel, fDeletedAnnotations, new DatamodelMarkerUpdater(((SubtypeScriptEditorInput) getEditorInput()).getFile()));
        
        if (fDeletedAnnotations.isEmpty()) {
            return;
        }
        for (Annotation annotation : fDeletedAnnotations) {
            IMarker scriptMarker = ((MarkerAnnotation) annotation).getMarker();
            try {
                IMarker modelMarker = ScriptMarkerUtilities.findScriptMarker(getEditedFile(), scriptMarker);
                
                IBreakpointManager manager = DebugPlugin.getDefault().getBreakpointManager();
                IBreakpoint breakpoint = manager.getBreakpoint(modelMarker);
                if (breakpoint != null) {
                    breakpoint.delete();
                }
                annotationModel.removeAnnotation(annotation);
            } catch (CoreException e) {
                Debug.reportException("Breakpoint annotation not updated.", e);
            }
        }
        fDeletedAnnotations.clear();
    }

    /**
     * For each marker annotation, finds the matching marker in the edited file and skips
     * annotations without one. The updater moves that marker to the annotation's position in the
     * current document, and its attributes are copied back so both markers agree. When the updater
     * rejects it, the annotation is queued; the contains check keeps it from being queued twice
     * across the two passes.
     */
    private void proceedBreakpointAnnotationsWithUpdater(IAnnotationModel annotationModel, List<Annotation> fDeletedAnnotations, IMarkerUpdater updater) 
    {
        Iterator<Annotation> annotationIterator = annotationModel.getAnnotationIterator();
        while (annotationIterator.hasNext()) 
        {
            Annotation annotation = annotationIterator.next();
            if (annotation instanceof MarkerAnnotation) 
            {
                IMarker scriptMarker = ((MarkerAnnotation) annotation).getMarker();
                Position position = annotationModel.getPosition(annotation);

                try 
                {
                    IMarker modelMarker = ScriptMarkerUtilities.findScriptMarker(getEditedFile(), scriptMarker);
                    if (modelMarker == null) 
                    {
                        continue;
                    }
                    boolean updateMarker = updater.updateMarker(modelMarker, getDocumentProvider().getDocument(getEditorInput()), position);
                    scriptMarker.setAttributes(modelMarker.getAttributes());

                    if (!updateMarker && !fDeletedAnnotations.contains(annotation)) 
                    {
                        fDeletedAnnotations.add(annotation);
                    }
                }
                catch (CoreException e) 
                {
                    Debug.reportException("Breakpoint annotation not updated.", e);
                }
            }
        }
    }
	
	/**
	 * Uses the same re-entry guard as doSave, but only notifies listeners and does not update
	 * markers.
	 */
	public void doSaveAs()
	{
		if (mBlockSave)
			return;
		
		mBlockSave = true;
		
		try
		{
			for (IScriptSaveListener l : mSaveListeners)
			{
				l.fireSaveAsPerformed();
			}
		}
		finally
		{
			mBlockSave = false;
		}
	}

	/**
	 * True if any listener is dirty and false when none is registered; the inherited dirty state
	 * is not consulted.
	 */
	@Override
	public boolean isDirty()
	{
		boolean result = false;
		for (IScriptSaveListener l : mSaveListeners)
		{
			result |= l.isDirty();
		}
		
		return result;
	}
}
