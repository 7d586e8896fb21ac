/*
 * Editor for the JavaScript attached to a data model node, with content assist that knows the
 * node's data model. Before an input is set, a generated script describing the node's tree is
 * written to the library runtime path, and the project's common super type is switched to
 * DataNodeContext. Each content assist session attaches that file to the project's include path
 * and the element tree, and removes it when the session ends. In between, the JSDT processor calls
 * back into this editor to filter, describe and rank proposals. Save, save-as and dirty state go
 * to registered listeners, and breakpoint annotations are synchronised with markers on the data
 * model file.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.datamodel.script;

import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.workbench.common.editor.script.ICompletionProposalValidator;
import de.dorrevia.mtext.workbench.common.editor.script.JSContentAssistProcessor;
import de.dorrevia.mtext.tonic.module.HandlerRegistration;
import de.dorrevia.mtext.workbench.common.swt.SystemColor;
import de.dorrevia.mtext.workbench.common.util.JavaScriptSupportUtils;
import de.dorrevia.mtext.workbench.datamapping.DataMappingPlugin;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.IDataModelEditor;
import de.dorrevia.mtext.workbench.datamapping.util.TestUserScriptGenerator;
import de.dorrevia.mtext.workbench.debug.model.ScriptMarkerUtilities;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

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

/**
 * Acts as the completion validator for its own JS processor, so the three validator methods below
 * run for every JSDT proposal while a session is open.
 */
public class NodeScriptEditor extends AbstractScriptEditor implements ICompletionProposalValidator
{
	/**
	 * Completion strings that are always hidden by showCompletionProposal, before the per-session
	 * duplicate check.
	 */
	private static List<String> IGNORED_PROPOSALS = new ArrayList<String>();
	static
	{
		IGNORED_PROPOSALS.add("<init>()");
	}

	/**
	 * The one external listener kept on whatever document the viewer shows; the text input
	 * listener moves it to each new document.
	 */
	private IDocumentListener mDocumentListener;
	private DataModelScriptGenerator mGenerator;
	private IPackageFragmentRoot mDataModelTreeLibrary;
	/**
	 * Set from outside through setGenerateScript; the next assist session then rewrites the tree
	 * file and clears the flag.
	 */
	private boolean mGenerateScript;
	/**
	 * Starts at -1, so any other build id from the test user generator forces a rewrite at the
	 * first session.
	 */
	private int mTestUserBuildId = -1;
	/**
	 * Non-null only while doSetInput runs, so a processor created during that call sees the
	 * incoming input and not the old one.
	 */
	private IEditorInput mNewInput;
	private boolean mForceReadOnly;
	/**
	 * Prefixes the tree file name; INPUT_FORMAT selects the small stub script instead of the full
	 * generated tree.
	 */
	private DataModelNode.ScriptType mScriptType;
	private List<IScriptSaveListener> mSaveListeners = new ArrayList<IScriptSaveListener>();
	/**
	 * Guard against re-entrant saves while listeners run; reset in finally, so an exception does
	 * not leave saving blocked.
	 */
	private boolean mBlockSave;

	public static final String DATA_MODEL_TREE_FILE_NAME = "data_model_tree.js";

	/**
	 * Undo handle for the listener currently on a document; null means none is attached.
	 */
	private HandlerRegistration mAddDocumentListenerReagistration;

	@Override
	public Object getAdapter(Class required)
	{
		// Adapters registered with the platform take precedence over those of the superclass.
		Object result = Platform.getAdapterManager().getAdapter(this, required);
		if (result == null)
		{
			result = super.getAdapter(required);
		}
		return result;
	}

	@Override
	protected void doSetInput(IEditorInput input) throws CoreException
	{
		// The tree file must exist before super.doSetInput builds the model for the new input, so
		// it is written first.
		mNewInput = input;
		generateCodeCompletionScript(input);
		super.doSetInput(input);
		mNewInput = null;
	}

	@Override
	public void createPartControl(Composite parent)
	{
		super.createPartControl(parent);
		// Paints the text widget's container with the widget background colour.
		getViewer().getTextWidget().getParent().setBackground(SystemColor.WIDGET_BACKGROUND);

		// Detaches the listener before the viewer swaps documents and re-attaches it to the new
		// one, so it never stays on a stale document.
		getViewer().addTextInputListener(new ITextInputListener()
		{
			public void inputDocumentAboutToBeChanged(IDocument oldInput, IDocument newInput)
			{
				removeDocumentListener();
			}

			public void inputDocumentChanged(IDocument oldInput, IDocument newInput)
			{
				addDocumentListener();
			}
		});
	}

	/**
	 * Returns the data model editor's workspace file, not a file for the script itself; null when
	 * the input is not a node script input or the model editor is not file-based.
	 */
	protected IFile getEditedFile()
	{
		IEditorInput editorInput = getEditorInput();
		if (editorInput instanceof NodeScriptEditorInput)
		{
			IDataModelEditor dataModelEditor = ((NodeScriptEditorInput) editorInput).getDataModelEditor();
			if (dataModelEditor.getEditorInput() instanceof IFileEditorInput)
			{
				return ((IFileEditorInput) dataModelEditor.getEditorInput()).getFile();
			}
		}
		return null;
	}

	public void setDocumentListener(IDocumentListener documentListener)
	{
		// Detaching before swapping the field lets the old registration remove the old listener.
		removeDocumentListener();
		mDocumentListener = documentListener;
		addDocumentListener();
	}

	private void addDocumentListener()
	{
		// Clearing any earlier registration first keeps at most one attachment alive.
		removeDocumentListener();
		if (getViewer() != null && getViewer().getDocument() != null)
		{
			IDocument document = getViewer().getDocument();
			// Local copies make the undo handle remove exactly this listener from exactly this
			// document, even if the field or the viewer's document changes later.
			IDocumentListener documentListener = mDocumentListener;
			document.addDocumentListener(documentListener);
			mAddDocumentListenerReagistration = () -> document.removeDocumentListener(documentListener);
		}
	}

	@Override
	public void dispose()
	{
		// Detaches the listener before the viewer is disposed.
		removeDocumentListener();
		super.dispose();
	}
	
	private void removeDocumentListener()
	{
		if (mAddDocumentListenerReagistration != null)
		{
			mAddDocumentListenerReagistration.removeHandler();
			mAddDocumentListenerReagistration = null;
		}
	}

	public IPath getDataModelTreeScriptPath()
	{
		// A null script type gives plain data_model_tree.js; a type whose toString yields
		// INPUT_FORMAT gives INPUT_FORMATdata_model_tree.js, so each script type keeps its own
		// file.
		String dataModelTreeFileName = (mScriptType == null ? "" : mScriptType.toString()) + DATA_MODEL_TREE_FILE_NAME;
		return DataModelScriptGenerator.getLibraryRuntimePath().addTrailingSeparator().append(dataModelTreeFileName);
	}

	/**
	 * Writes the tree script for the input's node and points the project's common super type at
	 * DataNodeContext; it does nothing for other input types or when the node is null.
	 */
	public void generateCodeCompletionScript(IEditorInput input)
	{
		if (input instanceof NodeScriptEditorInput)
		{
			NodeScriptEditorInput scriptInput = ((NodeScriptEditorInput) input);
			JavaProject javaProject = (JavaProject) getJavaScriptProject(scriptInput);
			// Created once per editor and then reused, so it stays bound to the project of the
			// first input.
			if (mGenerator == null)
			{
				mGenerator = new DataModelScriptGenerator(javaProject);
			}
			if (scriptInput.getNode() != null)
			{
				// Any old file is removed so that the writer starts from an empty file.
				File treeFile = getDataModelTreeScriptPath().toFile();
				if (treeFile.exists())
				{
					treeFile.delete();
				}

				try (FileWriter writer = new FileWriter(treeFile))
				{
					if (mScriptType != DataModelNode.ScriptType.INPUT_FORMAT)
					{
						// Full tree script for the node, followed by the current test user script
						// when one is available.
						mGenerator.generateScript(scriptInput.getNode(), writer, true);
						TestUserScriptGenerator testUserScriptGenerator = DataMappingPlugin.getDefault().getTestUserScriptGenerator();
						// Ensures the test user script exists before its writer is read; a null
						// writer simply adds nothing.
						testUserScriptGenerator.ensureCurrentUserScriptCreated();
						StringWriter currentUser = testUserScriptGenerator.getWriter();
						if (currentUser != null)
						{
							writer.append(currentUser.getBuffer());
						}
					}
					else
					{
						// Input-format scripts only see a DataNodeContext type that has an
						// $inputvalue string.
						writer.append("function DataNodeContext(){};\n");
						writer.append("DataNodeContext.prototype = new Object();\n");
						writer.append("DataNodeContext.prototype.$inputvalue = new String();\n");
					}
					writer.flush();
					writer.close();
				}
				catch (IOException e)
				{
					// A write failure is only logged; the super type is still set below, and
					// content assist works with whatever file is left.
					Platform.getLog(Platform.getBundle("de.dorrevia.mtext.workbench.datamapping")).log(
						new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.datamapping", "Unable to create file " + treeFile, e));
				}

				LibrarySuperType commonSuperType = javaProject.getCommonSuperType();
				// The super type is replaced only when one is set and its name differs; a null
				// super type is left unchanged.
				if (commonSuperType != null && !commonSuperType.getSuperTypeName().equals("DataNodeContext"))
				{
					javaProject.setCommonSuperType(new LibrarySuperType(
						new Path("de.dorrevia.mtext.workbench.common.MTextBuiltInScriptLibrary"), javaProject, "DataNodeContext"));
				}
			}
		}
	}

	private IJavaScriptProject getJavaScriptProject(NodeScriptEditorInput input)
	{
		IEditorInput editorInput = input.getDataModelEditor().getEditorInput();
		if (editorInput instanceof IFileEditorInput)
		{
			// Looks up the JSDT project that owns the data model file.
			return JavaModelManager.getJavaModelManager().getJavaModel().getJavaProject(((IFileEditorInput) editorInput).getFile());
		}
		return null;
	}

	private IJavaScriptProject getJavaScriptProject()
	{
		if (getEditorInput() instanceof NodeScriptEditorInput)
		{
			return getJavaScriptProject((NodeScriptEditorInput) getEditorInput());
		}
		return null;
	}

	/**
	 * Runs at the start of each assist session: clears the duplicate filter, attaches the tree
	 * file as a library, and rewrites it when asked to or when the test user build changed.
	 */
	private void handleCodeCompletionStart()
	{
		mApprovedCompletions.clear();
		try
		{
			JavaProject javaProject = (JavaProject) getJavaScriptProject();
			OpenableElementInfo elementInfo = (OpenableElementInfo) javaProject.getElementInfo();

			// The root is resolved from the current path, so a script type change between sessions
			// attaches the matching file.
			mDataModelTreeLibrary = javaProject.getPackageFragmentRoot0(getDataModelTreeScriptPath());
			{
				// The previous lock state is restored in finally, so a caller that already held
				// the lock keeps it.
				boolean isUpdateLocked = JavaScriptSupportUtils.getInstance().isUpdateLocked();
				try
				{
					JavaScriptSupportUtils.getInstance().setUpdateLocked(true);

					elementInfo.addChild(mDataModelTreeLibrary);
					addToProjectIncludePath(javaProject, mDataModelTreeLibrary);
					// Caches are reset so that the new include path entry is seen by the
					// completion that follows.
					javaProject.resetCaches();
				}
				finally
				{
					JavaScriptSupportUtils.getInstance().setUpdateLocked(isUpdateLocked);
				}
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
	 * Reverses handleCodeCompletionStart for the root attached there; the cache reset is not
	 * repeated here.
	 */
	private void handleCodeCompletionEnd()
	{
		if (mDataModelTreeLibrary != null)
		{
			try
			{
				JavaProject javaProject = (JavaProject) getJavaScriptProject();
				OpenableElementInfo elementInfo = (OpenableElementInfo) javaProject.getElementInfo();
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
			// Cleared even on failure, so a later session end does not try to detach it again.
			mDataModelTreeLibrary = null;
		}
	}

	private void removeFromProjectIncludePath(JavaProject javaProject, IPackageFragmentRoot library) throws JavaScriptModelException
	{
		List<IIncludePathEntry> list = new ArrayList<IIncludePathEntry>(Arrays.asList(javaProject.getRawIncludepath()));
		// Only the first entry whose path matches is removed; the break also ends the loop before
		// the modified list is iterated again, which would throw ConcurrentModificationException.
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
		// The per-project caches are overwritten directly, so the next resolution uses the new raw
		// path and not a cached result.
		JavaModelManager.PerProjectInfo perProjectInfo = javaProject.getPerProjectInfo();
		perProjectInfo.resolvedClasspath = null;
		perProjectInfo.rawClasspath = rawIncludePath;
		perProjectInfo.resetResolvedClasspath();
	}

	private void addToProjectIncludePath(JavaProject javaProject, IPackageFragmentRoot library) throws JavaScriptModelException
	{
		List<IIncludePathEntry> list = new ArrayList<IIncludePathEntry>(Arrays.asList(javaProject.getRawIncludepath()));
		// The library entry goes to the end of the raw include path, with no source attachment.
		list.add(JavaScriptCore.newLibraryEntry(library.getPath(), null, null));
		IIncludePathEntry[] rawIncludePath = list.toArray(new IIncludePathEntry[list.size()]);
		javaProject.setRawIncludepath(rawIncludePath, null);
		JavaModelManager.PerProjectInfo perProjectInfo = javaProject.getPerProjectInfo();
		perProjectInfo.resolvedClasspath = null;
		perProjectInfo.rawClasspath = rawIncludePath;
		perProjectInfo.resetResolvedClasspath();
	}

	@Override
	protected AbstractScriptSourceViewerConfiguration createJavaSourceViewerConfiguration(IColorManager colorManager,
			IPreferenceStore preferenceStore, ITextEditor editor, String partitioning)
	{
		return new NodeScriptEditorConfiguration(colorManager, preferenceStore, editor, partitioning);
	}

	/**
	 * Builds the content assistant whose sessions drive the attach/detach cycle of the tree
	 * library.
	 */
	private class NodeScriptEditorConfiguration extends AbstractScriptSourceViewerConfiguration
	{
		public NodeScriptEditorConfiguration(IColorManager colorManager, IPreferenceStore preferenceStore, ITextEditor editor,
				String partitioning)
		{
			super(colorManager, preferenceStore, editor, partitioning);
		}

		@Override
		public IEditorPart getInformationPressnterEditor()
		{
			IEditorInput editorInput = NodeScriptEditor.this.getEditorInput();
			if (editorInput instanceof NodeScriptEditorInput)
			{
				NodeScriptEditorInput nodeScriptEditorInput = (NodeScriptEditorInput) editorInput;
				IDataModelEditor dataModelEditor = nodeScriptEditorInput.getDataModelEditor();
				IEditorPart editorPart = ((IEditorPart) dataModelEditor).getAdapter(IEditorPart.class);
				return editorPart;
			}
			return null;
		}

		private IDialogSettings getSettings(String sectionName)
		{
			// Section is created on first use, so the assistant always gets settings in which to
			// store the popup size.
			IDialogSettings settings = JavaScriptPlugin.getDefault().getDialogSettings().getSection(sectionName);
			if (settings == null)
				settings = JavaScriptPlugin.getDefault().getDialogSettings().addNewSection(sectionName);
			return settings;
		}

		public IContentAssistant getContentAssistant(ISourceViewer sourceViewer)
		{
			// No editor means no content assist; null is returned.
			if (getEditor() != null)
			{
				ContentAssistant assistant = new ContentAssistant();
				assistant.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));
				assistant.setRestoreCompletionProposalSize(getSettings("completion_proposal_size"));

				// The default partition uses the JS processor that calls back into this editor for
				// filtering and ranking.
				IContentAssistProcessor javaProcessor = createJSContentAssistProcessor();
				assistant.setContentAssistProcessor(javaProcessor, "__dftl_partition_content_type");

				assistant.setContentAssistProcessor(
					new JavaCompletionProcessor(getEditor(), assistant, "__java_singleline_comment"),
					"__java_singleline_comment");
				JavaCompletionProcessor processor = new JavaCompletionProcessor(getEditor(), assistant, "__java_string");
				assistant.setContentAssistProcessor(processor, "__java_string");
				// The string and character partitions share one processor instance.
				assistant.setContentAssistProcessor(processor, "__java_character");
				assistant.setContentAssistProcessor(
					new JavaCompletionProcessor(getEditor(), assistant, "__java_multiline_comment"),
					"__java_multiline_comment");
				assistant.setContentAssistProcessor(new JavadocCompletionProcessor(getEditor(), assistant), "__java_javadoc");

				ContentAssistPreference.configure(assistant, fPreferenceStore);

				assistant.setContextInformationPopupOrientation(20);
				assistant.setInformationControlCreator(getInformationControlCreator(sourceViewer));
				assistant.enableAutoActivation(true);
				// Session start and end bracket every completion run, so the tree library is
				// attached only while proposals are computed.
				assistant.addCompletionListener(new ICompletionListener()
				{
					public void selectionChanged(ICompletionProposal proposal, boolean smartToggle)
					{
					}

					public void assistSessionStarted(ContentAssistEvent event)
					{
						handleCodeCompletionStart();
					}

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
	 * Save, save-as and dirty state are not handled by the editor itself but delegated to these
	 * listeners.
	 */
	public interface IScriptSaveListener
	{
		void fireSavePerformed(IProgressMonitor progressMonitor);

		void fireSaveAsPerformed();

		boolean isDirty();
	};

	private JSContentAssistProcessor createJSContentAssistProcessor()
	{
		// Prefers the input still being set, because during doSetInput getEditorInput returns the
		// previous one.
		IEditorInput input = mNewInput == null ? getEditorInput() : mNewInput;
		IJavaScriptElement je = JavaScriptUI.getEditorInputJavaElement(input);
		if (je == null)
		{
			// Falls back to the working copy when the input maps to no JavaScript element.
			je = JavaScriptPlugin.getDefault().getWorkingCopyManager().getWorkingCopy(input, false);
		}
		// The context is created at offset 0 of the type root.
		ScriptContext context = new ScriptContext((ITypeRoot) je, 0);
		JSContentAssistProcessor processor = new JSContentAssistProcessor(context);
		processor.setCompletionProposalValidator(this);
		// Typing a dot opens content assist automatically.
		processor.setCompletionProposalAutoActivationCharacters(new char[] { '.' });
		return processor;
	}

	/**
	 * Completion strings already shown in the current session; cleared in
	 * handleCodeCompletionStart.
	 */
	private Set<String> mApprovedCompletions = new HashSet<String>();

	/**
	 * Rejects kind 9 proposals that name a generator-declared type, ignored strings, and repeats;
	 * e.g. a second "$root" in one session returns false because the first was recorded.
	 */
	public boolean showCompletionProposal(CompletionProposal proposal)
	{
		String value = String.valueOf(proposal.getCompletion());
		if (proposal.getKind() == 9)
		{
			if (mGenerator.getDeclaredTypes().contains(value))
			{
				return false;
			}
		}
		if (IGNORED_PROPOSALS.contains(value))
		{
			return false;
		}

		if (mApprovedCompletions.contains(value))
		{
			return false;
		}

		mApprovedCompletions.add(value);
		return true;
	}

	public String generateNewDisplayString(CompletionProposal proposal)
	{
		List<String> declaredTypes = mGenerator.getDeclaredTypes();

		TestUserScriptGenerator testUserScriptGenerator = DataMappingPlugin.getDefault().getTestUserScriptGenerator();
		// A missing declaring type becomes an empty string, so the lookup key below is the
		// completion alone.
		String declarationTypeName = proposal.getDeclarationTypeName() == null ? "" : String.valueOf(proposal.getDeclarationTypeName());
		String completion = String.valueOf(proposal.getCompletion());
		// The lookup key is completion plus declaring type, e.g. completion "name" declared by
		// "Customer" looks up "nameCustomer"; the test user generator is asked only when the node
		// generator has no entry.
		String description = mGenerator.getDescription(completion + declarationTypeName);
		if (description == null)
		{
			DataModelScriptGenerator generator = testUserScriptGenerator.getGenerator();
			description = generator != null ? generator.getDescription(completion + declarationTypeName) : null;
		}
		if (description != null)
		{
			// A blank description shows the bare completion, without a dash.
			return description.trim().length() > 0 ? completion + " - " + description.trim() : completion;
		}

		if (!StringUtilities.isEmpty(declarationTypeName))
		{
			// Members of generated types without their own description are labelled with the
			// generator's super type name.
			for (String type : declaredTypes)
			{
				if (type.equals(declarationTypeName))
				{
					return completion + " - " + mGenerator.getSuperTypeName();
				}
			}
		}

		// Members declared in a type named after the data model file show their bare completion.
		if (declarationTypeName.contains(getEditedFile().getFullPath().lastSegment()))
		{
			return completion;
		}

		// Null leaves the display string to the caller.
		return null;
	}

	/**
	 * Adds a tier bonus only for members of generated types, DataNode or MutableDataNode (names
	 * compared ignoring case); e.g. base 10 gives 110 for $root, 210 for $current, 310 for another
	 * named root, 410 for other $ names.
	 */
	public int computeRelevance(int baseRelevance, CompletionProposal proposal)
	{
		int result = baseRelevance;

		if (proposal == null)
		{
			return result;
		}

		String declarationTypeName = proposal.getDeclarationTypeName() == null ? "" : String.valueOf(proposal.getDeclarationTypeName());
		String completion = String.valueOf(proposal.getCompletion());

		if (mGenerator.getDeclaredTypes().contains(declarationTypeName)
			|| "DataNode".equalsIgnoreCase(declarationTypeName)
			|| "MutableDataNode".equalsIgnoreCase(declarationTypeName))
		{
			if (completion.startsWith("$"))
			{
				if ("$root".equals(completion))
				{
					result += 100; // $root will be level 1...
				}
				else if ("$current".equals(completion))
				{
					result += 200; // $current will be level 2...
				}
				else if (mGenerator.isNamedRoot(completion))
				{
					result += 300; // other named roots will be level 3...
				}
				else
				{
					result += 400; // other dollar variables will be level 4...
				}
			}
			else
			{
				// Kind 2 proposals naming a generator child get 200, all others 100.
				if (proposal.getKind() == 2 && mGenerator.isNamedChild(completion))
				{
					result += 200;
				}
				else
				{
					result += 100; // other stuff will be first level...
				}
			}
		}

		return result;
	}

	/**
	 * Takes effect at the next assist session, not immediately.
	 */
	public void setGenerateScript(boolean generateScript)
	{
		mGenerateScript = generateScript;
	}

	@Override
	public boolean isEditorInputReadOnly()
	{
		// A forced read-only state overrides the superclass answer in all three queries below.
		if (mForceReadOnly)
		{
			return true;
		}
		return super.isEditorInputReadOnly();
	}

	@Override
	public boolean isEditable()
	{
		if (mForceReadOnly)
		{
			return false;
		}
		return super.isEditable();
	}

	@Override
	public boolean isEditorInputModifiable()
	{
		if (mForceReadOnly)
		{
			return false;
		}
		return super.isEditorInputModifiable();
	}

	/**
	 * Reports only the forced flag, not the superclass read-only state.
	 */
	public boolean isReadOnly()
	{
		return mForceReadOnly;
	}

	public void setForceReadOnly(boolean readOnly)
	{
		mForceReadOnly = readOnly;
	}

	public void setScriptType(DataModelNode.ScriptType scriptType)
	{
		mScriptType = scriptType;
	}

	public void addSaveListener(IScriptSaveListener saveListener)
	{
		if (saveListener != null)
		{
			mSaveListeners.add(saveListener);
		}
	}

	public void removeSaveListener(IScriptSaveListener saveListener)
	{
		if (saveListener != null)
		{
			mSaveListeners.remove(saveListener);
		}
	}

	/**
	 * Updates breakpoint markers first, then lets each listener save; a call made while a save is
	 * running returns at once.
	 */
	public void doSave(IProgressMonitor progressMonitor)
	{
		if (mBlockSave)
		{
			return;
		}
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
	 * Copies annotation positions to the matching markers on the data model file and removes the
	 * annotations (and their breakpoints) whose markers could not be updated.
	 */
	@SuppressWarnings("unchecked")
	protected void updateMarkers() 
	{
			IAnnotationModel annotationModel = getDocumentProvider().getAnnotationModel(getEditorInput());
			List<Annotation> deletedAnnotations = null;
			try
			{
				// Reads the annotation model's private deleted-annotations list through
				// reflection; if that fails, an empty list is used and only annotations collected
				// here are processed.
				Field field = AbstractMarkerAnnotationModel.class.getDeclaredField("fDeletedAnnotations");
				field.setAccessible(true);
				deletedAnnotations = (List<Annotation>) field.get(annotationModel);
			}
			catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e)
			{
				deletedAnnotations = new ArrayList<Annotation>();
			}
			if (getEditorInput() instanceof NodeScriptEditorInput)
			{
				// Two passes: the basic updater, then one bound to the input's file; an annotation
				// is collected when either pass rejects its marker.
				proceedBreakpointAnnotationsWithUpdater(annotationModel, deletedAnnotations, new BasicMarkerUpdater());
				proceedBreakpointAnnotationsWithUpdater(annotationModel, deletedAnnotations, 
					new DatamodelMarkerUpdater(((NodeScriptEditorInput)getEditorInput()).getFile()));
				if (!deletedAnnotations.isEmpty())
				{
					for (Annotation annotation: deletedAnnotations)
					{
						IMarker scriptMarker = ((MarkerAnnotation)annotation).getMarker();
						try
						{
							// Maps the script marker to the matching marker on the data model
							// file, whose breakpoint, if any, is deleted together with the
							// annotation.
							IMarker modelMarker = ScriptMarkerUtilities.findScriptMarker(getEditedFile(), scriptMarker);
							IBreakpointManager manager = DebugPlugin.getDefault().getBreakpointManager();
							IBreakpoint breakpoint = manager.getBreakpoint(modelMarker);
							if (breakpoint != null)
							{
								breakpoint.delete();
							}
							annotationModel.removeAnnotation(annotation);
						}
						catch (CoreException e)
						{
							Debug.reportException("Breakpoint annotation not updated.", e);
						}
					}
					// Emptied after processing, so the same annotations are not handled again on
					// the next save.
					deletedAnnotations.clear();
				}
			}
	}

	private void proceedBreakpointAnnotationsWithUpdater(IAnnotationModel annotationModel, 
			List<Annotation> deletedAnnotations, IMarkerUpdater updater)
	{
		// Only marker annotations whose script marker maps to a marker on the data model file are
		// handled; all others are skipped.
		Iterator<Annotation> annotationIterator = annotationModel.getAnnotationIterator();
		while (annotationIterator.hasNext())
		{
			Annotation annotation = annotationIterator.next();
			if (annotation instanceof MarkerAnnotation)
			{
				IMarker scriptMarker = ((MarkerAnnotation)annotation).getMarker();
				Position position = annotationModel.getPosition(annotation);
				try
				{
					IMarker modelMarker = ScriptMarkerUtilities.findScriptMarker(getEditedFile(), scriptMarker);
					if (modelMarker != null)
					{
						// The model marker is updated from the annotation's current position in
						// the document, and its attributes are copied back to the script marker.
						boolean updateMarker = updater.updateMarker(modelMarker, getDocumentProvider().getDocument(getEditorInput()), position);
						scriptMarker.setAttributes(modelMarker.getAttributes());
						// The contains check keeps the first pass and the second pass from adding
						// the same annotation twice.
						if (!updateMarker && !deletedAnnotations.contains(annotation))
						{
							deletedAnnotations.add(annotation);
						}
					}
				}
				catch(CoreException e)
				{
					Debug.reportException("Breakpoint annotation not updated.", e);
				}
			}
		}
	}

	/**
	 * Same re-entrancy guard as doSave, but no marker update comes first.
	 */
	public void doSaveAs()
	{
		if (mBlockSave)
		{
			return;
		}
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

	@Override
	public boolean isDirty()
	{
		// Dirty when any listener is dirty; with no listeners the editor is never dirty.
		boolean result = false;
		for (IScriptSaveListener l : mSaveListeners)
		{
			result |= l.isDirty();
		}
		return result;
	}
}
