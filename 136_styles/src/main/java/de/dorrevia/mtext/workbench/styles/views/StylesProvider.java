/*
 * Supplies a JFace tree viewer with style or layout descriptions, collected from the workspace's
 * models, documents and templates. It tracks which descriptions have unsaved edits and writes new
 * or removed definition lines into their source documents. inputChanged reads the input set
 * through readInput, processProject and processResourceInfo into mCurrentElements. getElements and
 * getChildren then filter that snapshot by the kind chosen with setProcessingStyle. Syntax
 * property events, undo notifications and editor dirty-state callbacks update mDirtyStyles and
 * report through IStylesStateListener. Documents this provider connects itself are recorded in
 * mOwnedDocuments and released in editorClosed.
 */
package de.dorrevia.mtext.workbench.styles.views;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.model.ParagraphStyle;
import de.dorrevia.mtext.editor.model.SectionLayout;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.ISyntaxPropertyChangeListener;
import de.dorrevia.mtext.util.source.SingleLineSourceSnippet;
import de.dorrevia.mtext.util.source.SyntaxPropertyChangeEvent;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.editor.LoadingSourceContentEditorInput;
import de.dorrevia.mtext.workbench.common.editor.SourceContentProvider;
import de.dorrevia.mtext.workbench.common.editor.TestDocument;
import de.dorrevia.mtext.workbench.common.property.ModelProperties;
import de.dorrevia.mtext.workbench.common.property.TemplateProperties;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.syntax.AtomLayoutSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomMTextSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomStyleSyntax;
import de.dorrevia.mtext.workbench.common.syntax.DocumentSourceCode;
import de.dorrevia.mtext.workbench.common.syntax.ISourceEditorSupport;
import de.dorrevia.mtext.workbench.common.syntax.LayoutDesc;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.StyleDesc;
import de.dorrevia.mtext.workbench.common.syntax.SyntaxAnalysisHelper;
import de.dorrevia.mtext.workbench.common.syntax.SyntaxElementDesc;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.common.views.ISyntaxProviderListener;
import de.dorrevia.mtext.workbench.common.views.ISyntaxTreeProvider;
import de.dorrevia.mtext.workbench.common.views.SyntaxTreeProvider;
import de.dorrevia.mtext.workbench.styles.StyleUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.text.undo.DocumentUndoEvent;
import org.eclipse.text.undo.DocumentUndoManagerRegistry;
import org.eclipse.text.undo.IDocumentUndoListener;
import org.eclipse.text.undo.IDocumentUndoManager;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.DocumentProviderRegistry;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.IElementStateListener;

public class StylesProvider implements ITreeContentProvider, ISyntaxPropertyChangeListener, ISyntaxProviderListener, IDirtySyntaxElementProvider,
    ISourceEditorSupport, IDocumentUndoListener {
	
	/**
	 * Model resources are stored with ".mtxm" appended to their full name, so a model named "a/b"
	 * maps to "a/b.mtxm"; every other resource type uses its full name unchanged.
	 */
	static public IFile getResourceFile(ResourceInfo resourceInfo) {
		String  fullName = resourceInfo.getFullName().getFullName();

		if (ResourceType.MODEL.equals(resourceInfo.getResourceType())) {
			fullName += ".mtxm";
		}
			
		IFile  result = WorkspaceResourceUtils.getFile(fullName);
		return result;
	}
	
    /**
     * Set by the first inputChanged with a non-null input and refreshed after each change; while
     * it is null, syntaxPropertiesChanged returns at once.
     */
    protected Viewer                mViewer;
		
	/**
	 * Last accepted input set; the edit paths pass it back to inputChanged with a null old input
	 * to rebuild mCurrentElements from disk and buffers.
	 */
	protected Object                mInput;

	/**
	 * Set to true whenever this provider opens a buffer or edits a document; only
	 * setPendingOperation clears it.
	 */
	protected boolean               mPendingOperation;
	
	protected final IStylesStateListener mStylesStateListener;
	
    /**
     * Name of the document just reported clean by elementDirtyStateChanged;
     * syntaxPropertiesChanged uses it to skip one matching description of that document and then
     * clears it.
     */
    protected DocumentName			mSavedDoc;

    protected final IElementStateListener    	mElementListener;
    
	/**
	 * Fixed-size snapshot holding both style and layout descriptions; filtering by kind happens
	 * when the viewer reads it, not here.
	 */
	protected List<SyntaxElementDesc>   		mCurrentElements;
		
    /**
     * True only while modifyStyle or deleteStyle edit a document, so that syntaxPropertiesChanged
     * ignores the notifications caused by that edit.
     */
    protected boolean					mInsertingLine;
    
    /**
     * The input is cast to HashSet; passing null as old input forces a rebuild, because equals
     * against null is false. mCurrentStyle is reset, so isElementModified reports false until the
     * next mapParagraphStyle2StyleDesc.
     */
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		if (newInput != null) {
			if (!((HashSet)newInput).equals(oldInput)) {
		        mInput = newInput;
				mCurrentStyle = null;
				
				// readInput returns a HashSet, so the order of the snapshot follows that set's
				// unspecified iteration order.
				mCurrentElements = Arrays.asList(readInput(newInput).toArray(new SyntaxElementDesc[0]));
				mViewer = viewer;
			}
		}
	}

	/**
	 * Builds the full child list just to test emptiness, so each call scans all of
	 * mCurrentElements.
	 */
	public boolean hasChildren(Object element) {
		Object[]  children = getChildren(element);

		if (children.length > 0) {
			return true;
		}
		
		return false;
	}

	/**
	 * Returns null for every element; the tree is only navigated downward from getElements.
	 */
	public Object getParent(Object element) {
		return null;
	}

	
	/**
	 * Keeps descriptions of the current kind; with rootOnly set, only those without a parent.
	 * Yields an empty list before any input has been read.
	 */
	public List<SyntaxElementDesc> getAllElements(boolean rootOnly) {
		ArrayList<SyntaxElementDesc> result = new ArrayList<SyntaxElementDesc>();

		if (mCurrentElements != null) {
			for (SyntaxElementDesc desc : mCurrentElements) {
				if (getCurrentDescClass().isInstance(desc)) {
		            if (rootOnly == false || desc.getParent() == null) {
		            	result.add(desc);
		            }
				}
			}
			
			return result;
		}
		return result;
	}

    
    /**
     * The argument is ignored; the roots always come from the current snapshot.
     */
    @SuppressWarnings("all")
	public Object[] getElements(Object inputElement) {
		return getAllElements(true).toArray();
	}

	/**
	 * The shared set stops endless recursion when related projects refer to each other. Related
	 * projects are processed before this project's own files. Files are gathered by extension and
	 * resolved as models, then documents, then templates; that order decides which template first
	 * creates mSyntaxTreeProvider.
	 */
	void processProject(IProject project, HashSet<SyntaxElementDesc> result, final HashSet<IProject> mProcessedProjects) throws ProviderException, IOException, InvalidFolderNameException, CoreException {
		if (mProcessedProjects.contains(project)) {
			return;
		}

		// Marking the project before recursing ends any cycle that leads back to it.
		mProcessedProjects.add(project);
		
		final ArrayList<IFile> models = new ArrayList<IFile>();
		final ArrayList<IFile> docs = new ArrayList<IFile>();
		final ArrayList<IFile> templates = new ArrayList<IFile>();
	
		List<IProject> relatedProjects = WorkspaceResourceUtils.getRelatedProjects(project);

		// Walks the related list from its last entry down to index 1; index 0 is not recursed into
		// here.
		for (int i = relatedProjects.size() - 1; i >= 1; i--) {
			IProject iProject =  relatedProjects.get(i);
			processProject(iProject, result, mProcessedProjects);			
		};
		
		try {
			// The visitor returns true so that every folder is descended; only files with the
			// three extensions are kept.
			project.accept(new IResourceVisitor() {

				public boolean visit(IResource resource) throws CoreException {
					if (resource instanceof IFile) {
						if (resource.getName().endsWith(".mtxm")) {
							models.add((IFile)resource);			
						} else if (resource.getName().endsWith(".mtx")) {
							docs.add((IFile)resource);			
						} else if (resource.getName().endsWith(".mtxt")) {
							templates.add((IFile)resource);
						}
					}
					return true;
				}
				
			});
		} catch (CoreException e) {
			// A failed walk is logged, and the files collected before the failure are still
			// processed below.
			CommonPlugin.logError(this.getClass(), "Error resolving " + project.getName(), e);
		}
		
		for (IFile iResource : models) {
            processResourceInfo(result, project, iResource);
		}

        for (IFile iResource : docs) {
        	processResourceInfo(result, project, iResource);
		}
        
        for (IFile iResource : templates) {
        	processResourceInfo(result, project, iResource);
		}
        
 	}
	
	/**
	 * Takes a {@link HashSet} of editor inputs and projects and collects the
	 * style and layout descriptions of the related source documents.
	 */
	private HashSet<SyntaxElementDesc> readInput(Object inputElement) {
		// Any input other than a HashSet yields null.
		if (inputElement instanceof HashSet) {
			
			// Shared across all project entries of this input, so a project reachable from several
			// entries is read once.
			HashSet<IProject> processedProjects = new HashSet<IProject>();
			
			Iterator iterator = ((HashSet)inputElement).iterator();
			
			HashSet<SyntaxElementDesc>  result    = new HashSet<SyntaxElementDesc>();
			
			while (iterator.hasNext()) {
				Object inputElem = iterator.next();
				
				if (inputElem instanceof IFileEditorInput) {
					IFile  file = null;
					
					// For a loading input, the file resolved is the template named by the
					// content's "template_name" property. That content is the initial content, or
					// else the content from the input's provider; plain file inputs use their own
					// file.
					if (inputElem instanceof LoadingSourceContentEditorInput) {
						SourceContent sourceContent = ((LoadingSourceContentEditorInput)inputElem).getInitialContent();
						if (sourceContent == null) {
							SourceContentProvider sourceContentProvider = ((LoadingSourceContentEditorInput)inputElem).getSourceContentProvider();
							
							if (sourceContentProvider != null) {
								sourceContent = sourceContentProvider.getSourceContent();
							}
						}
						
						if (sourceContent != null) {
							HashMap<String, String> properties = sourceContent.getProperties();
							String  templateName = properties.get("template_name");
							file = WorkspaceResourceUtils.getFile(templateName);
						}
					} else {
						file = ((IFileEditorInput)inputElem).getFile();
					}
					
					if (file != null) {
						try {
							// Each failure is logged per file, so one bad entry does not stop the
							// remaining entries.
							processResourceInfo(result, file.getProject(), file);
						} catch (InvalidFolderNameException e) {
							CommonPlugin.logError(this.getClass(), "Error resolving " + file.getFullPath(), e);
						} catch (IOException e) {
							CommonPlugin.logError(this.getClass(), "Error resolving " + file.getFullPath(), e);
						} catch (CoreException e) {
							CommonPlugin.logError(this.getClass(), "Error resolving " + file.getFullPath(), e);
						} catch (ProviderException e) {
							CommonPlugin.logError(this.getClass(), "Error resolving " + file.getFullPath(), e);
						}
					}
				} 
				
				// Checked separately from the editor-input branch, so an element matching both
				// types is processed both ways.
				if (inputElem instanceof IProject) {
					try {
						processProject((IProject)inputElem, result, processedProjects);
					} catch (InvalidFolderNameException e) {
						CommonPlugin.logError(this.getClass(), "Error resolving " + ((IProject)inputElem).getName(), e);
					} catch (ProviderException e) {
						CommonPlugin.logError(this.getClass(), "Error resolving " + ((IProject)inputElem).getName(), e);
					} catch (IOException e) {
						CommonPlugin.logError(this.getClass(), "Error resolving " + ((IProject)inputElem).getName(), e);
					} catch (CoreException e) {
						CommonPlugin.logError(this.getClass(), "Error resolving " + ((IProject)inputElem).getName(), e);
					}
				}
			}			
			
			return result;
		}
		return null;
	}
	
	/**
	 * Descriptions with unsaved edits, returned live by getDirtyElements. Being a List, it can
	 * hold the same description more than once.
	 */
	ArrayList<SyntaxElementDesc>   mDirtyStyles = new ArrayList<SyntaxElementDesc>();
		
	/**
	 * Chooses styles (true) or layouts (false) for filtering in getCurrentDescClass and for the
	 * keyword in parseElementName.
	 */
	private boolean       mProcessingStyle;
	
	public StylesProvider(IStylesStateListener stylesStateListener, IElementStateListener elementListener) {
		mProcessingStyle = true;
		mStylesStateListener = stylesStateListener;
		mElementListener = elementListener;
		
		// These static fields point to the most recently constructed provider, which StyleDesc and
		// LayoutDesc then use for editor support.
		StyleDesc.SOURCE_EDITOR_SUPPORT = this;
		LayoutDesc.SOURCE_EDITOR_SUPPORT = this;
	}
	
	static public IFile getDescFile(SyntaxElementDesc syntaxElementDesc) {
		return getDescFile(syntaxElementDesc.getDocName());
	}
	
	/**
	 * A null name yields null, which getUsedDocuments skips. Model names get ".mtxm" appended, as
	 * in getResourceFile.
	 */
	static public IFile getDescFile(DocumentName docName) {
		if (docName == null) {
			return null;
		}
		
		String fullName  = docName.getFullName();
		
		if (docName.isModelName()) {
			fullName += ".mtxm";
		} 
		
		IFile result = WorkspaceResourceUtils.getFile(fullName);
		return result;
	}

	/**
	 * Resolves one file to an MText document syntax and lets the syntax helper add that document's
	 * descriptions into result, where equal descriptions collapse. A model uses its configured
	 * test document file if one is set, or else a test document syntax built from its model
	 * properties.
	 */
	private void processResourceInfo(HashSet<SyntaxElementDesc> result, IProject project, IFile iResource) throws ProviderException, IOException, InvalidFolderNameException, CoreException {
		SyntaxAnalysisHelper syntaxAnalysisHelper = CommonPlugin.getInstance().getSyntaxAnalysisHelper();
		
		MTextDocumentSyntax  mtextSyntax = null;
		
		if (iResource.getName().endsWith(".mtxm")) {
			IFile testDocumentFile = ModelProperties.getModelProperties(iResource).getTestDocumentFile();

			if (testDocumentFile == null) {
				mtextSyntax = ModelProperties.getModelProperties(iResource).getTestDocumentSyntax(syntaxAnalysisHelper, true);
			} else {
				mtextSyntax = new TestDocument(testDocumentFile).getDocument(true);
			}				
		} else {
			mtextSyntax = syntaxAnalysisHelper.getSyntaxFactory().resolveSyntax(iResource, CommonPlugin.getWorkbenchResourceProvider(), true);
			
			// processProject collects only .mtxm, .mtx and .mtxt files, so a ".mtxz" container can
			// only arrive here from an editor input.
			boolean isDocContainer = iResource.getName().endsWith(".mtxz");
			// Only the first template or container resolved while the field is null creates the
			// tree provider; its selection and adapter methods do nothing. Containers get a null
			// properties argument, templates their template properties.
			if (mSyntaxTreeProvider == null && (iResource.getName().endsWith(".mtxt") || isDocContainer)) {
				mSyntaxTreeProvider = new SyntaxTreeProvider(null, null, false) {

					public void selectNodes(ISyntaxElement[] selectedElements) {
						
					}

					public Object getAdapter(Class adapter) {
						return null;
					}

					public IAdaptable getElementPart(ISyntaxElement element) {
						return null;
					}
				};
				mSyntaxTreeProvider.setRootElement(mtextSyntax.getRoot(), isDocContainer ? null : TemplateProperties.getTemplateProperties(iResource));
			}
		}
		
		if (mtextSyntax != null) {
			CommonPlugin.getInstance().getSyntaxAnalysisHelper().getStyles(project, mtextSyntax.getRoot(), null, result);
		}
	}
	
	
	Class<? extends SyntaxElementDesc> getCurrentDescClass() {
		return mProcessingStyle ? StyleDesc.class : LayoutDesc.class;
	}
	
	/**
	 * Accepts both atom kinds regardless of the current mode.
	 */
	boolean isMatchingSyntax(Object   obj) {
		if (obj instanceof AtomStyleSyntax || obj instanceof AtomLayoutSyntax) {
			return true;
		}
		return false;
	}
	
	/**
	 * For a description of the current kind, returns every snapshot entry whose parent equals it;
	 * any other element has no children.
	 */
	public Object[] getChildren(Object parentElement) {
		ArrayList<SyntaxElementDesc>   result = new ArrayList<SyntaxElementDesc>();
		
		if (getCurrentDescClass().isInstance(parentElement)) {
			
			
			SyntaxElementDesc  style = (SyntaxElementDesc)parentElement;
			
			for (SyntaxElementDesc desc : mCurrentElements) {
				if (style.equals(desc.getParent())) {
					result.add(desc);
				}
			}
			
		} 
		
		return result.toArray();
	}
	
	/**
	 * Fired by the root listeners registered in openEditorBuffer. Only the first snapshot entry
	 * matching the source is marked. The dirty callback fires only when the list grows from empty
	 * to one entry. The viewer is refreshed for every event, matching or not.
	 */
	public void propertyChanged(SyntaxPropertyChangeEvent event) {
		Object  source = event.getSource();
		
		if (isMatchingSyntax(source)) {
			for (SyntaxElementDesc desc : mCurrentElements) {
				if (desc.match((ISyntaxElement)source)) {
					mDirtyStyles.add(desc);				
					
					if (mDirtyStyles.size() == 1) {
						mStylesStateListener.dirtyStateChanged(true);
					}
					break;
				}
			}
		}
		mViewer.refresh();		
	}

	/**
	 * Root changes need no handling here; elements are rebuilt on property changes.
	 */
	public void syntaxTreeRootChanged(ISyntaxTreeProvider provider, ISyntaxElement syntaxRoot) {
	}

	public void syntaxPropertiesChanged(ISyntaxTreeProvider provider, ISyntaxElement modifiedElement) {
		syntaxPropertiesChanged(provider, new ISyntaxElement[] {modifiedElement});
	}
	
	/**
	 * Ignored before a viewer exists and during this provider's own insert or delete. Modified
	 * style and layout atoms are matched against a freshly rebuilt snapshot and the matches are
	 * marked dirty. The dirty state is then recomputed from the document providers.
	 */
	public void syntaxPropertiesChanged(ISyntaxTreeProvider provider, ISyntaxElement[] modifiedElements) {
		if (mViewer == null || mInsertingLine) {
			return;
		}
		
		ArrayList<AtomMTextSyntax>  modifiedStyles = new ArrayList<AtomMTextSyntax>();
		
		for (ISyntaxElement iSyntaxElement : modifiedElements) {
			if (isMatchingSyntax(iSyntaxElement)) {
				modifiedStyles.add((AtomMTextSyntax) iSyntaxElement);
			}
		}
		
		if (!modifiedStyles.isEmpty()) {
			
			// Rebuilding first makes desc.match compare against descriptions read from the current
			// buffers.
			inputChanged(mViewer, null, mInput);
			
			for (SyntaxElementDesc desc : mCurrentElements) {
				// i is the position in modifiedStyles. A description is added only when its match
				// is against the first modified atom: with [A, B], a description matching only B
				// is seen at i = 1 and not added.
				int i = 0; 
				for (AtomMTextSyntax iSyntaxElement : modifiedStyles) {
					if (desc.match(iSyntaxElement)) {
						// The first matching description of the just-saved document clears
						// mSavedDoc, so later matches from that document in this same loop are no
						// longer skipped.
						if (mSavedDoc != null && desc.getDocName().equals(mSavedDoc)) {
							// Saving case from an editor:
							// propertyChanged-method is called to early from the viewer.
							// Document is dirty although it is saved before.
							mSavedDoc = null;
						} else {
							if (i < 1) {
								mDirtyStyles.add(desc);
							}
						}
						
					} 
					i++;
				}
			}
			
			// Cleared in every case, so the saved-document skip covers only the first notification
			// after a save.
			mSavedDoc = null;
			checkDirty();
			mViewer.refresh();
			mStylesStateListener.refreshProperties();
		}
	}

	public void syntaxElementLocated(ISyntaxTreeProvider provider, ISyntaxElement locatedElement) {
	}

	public void syntaxElementsSelected(ISyntaxTreeProvider provider, ISyntaxElement[] selectedElements) {
	}
	
    /**
     * Checks, if the source code of the given element is an editor document ({@link DocumentSourceCode}).
     * If not, the element's file is connected to a document and the element's snippet is replaced by
     * the matching line of that document. Otherwise the undo manager of the document is connected, if
     * forceConnectUndo is set. At the end, this provider is added as {@link ISyntaxPropertyChangeListener}
     * to the element's root. If the file cannot be connected, the method returns without any change.
     */
    public void openEditorBuffer(SyntaxElementDesc syntaxElemDesc, boolean forceConnectUndo) {
		
		ISourceCode sourceCode = syntaxElemDesc.getAtomMTextSyntax().getSourceCode();
		
		if (! (sourceCode instanceof DocumentSourceCode)) {
			IDocument document = connectDocument(syntaxElemDesc.getDocName());
			if (document == null) {
				return;
			}
			DocumentSourceCode documentSourceCode = new DocumentSourceCode(document);
			
			// The snippet's first line is found by identity among the old source lines. Its index
			// selects the same line in the editor document, and its tag is carried over. If no
			// identical line is found, the snippet stays unchanged.
			ISourceCodeLine   currentLine = syntaxElemDesc.getAtomMTextSyntax().getSnippet().get(0);
			
			int i = 0;
			for (ISourceCodeLine curr : sourceCode.getLines()) {
				if (currentLine == curr) {
					ISourceCodeLine newLine = documentSourceCode.get(i);
					newLine.setTag(currentLine.getTag());
					syntaxElemDesc.getAtomMTextSyntax().setSnippet(new SingleLineSourceSnippet(documentSourceCode, newLine));
 					break;
				}
				i++;
			}
 			
		} else if (forceConnectUndo) {
			IDocument document = (IDocument) ((DocumentSourceCode)sourceCode).getDocument();
 			// The registry connection must exist before the registry can return the undo manager
 			// for the document.
 			DocumentUndoManagerRegistry.connect(document);
			IDocumentUndoManager documentUndoManager = DocumentUndoManagerRegistry.
					getDocumentUndoManager(document);
			documentUndoManager.connect(documentUndoManager);
			documentUndoManager.addDocumentUndoListener(this);
		}

		// Registered in both branches, so later edits of this element's tree reach
		// propertyChanged.
		syntaxElemDesc.getAtomMTextSyntax().getRoot().addPropertyChangeListener((ISyntaxPropertyChangeListener) this);			
		mPendingOperation = true;
    }

	/**
	 * Files connected by connectDocument itself, as opposed to documents already held by a
	 * provider; editorClosed releases and forgets them.
	 */
	private HashSet<IFile>           		mOwnedDocuments = new HashSet<IFile>();
	
    /**
     * If the provider already has a document for the file, it is returned without connecting,
     * recording ownership or adding listeners. Otherwise the file is connected and recorded as
     * owned, the element listener is attached, and this provider joins the undo manager. A connect
     * failure is logged and returns null, which every caller treats as abort.
     */
    protected IDocument connectDocument(DocumentName docName) {
    	IFile file = getDescFile(docName);
    	
   	    FileEditorInput       fileEditorInput = new FileEditorInput(file);
    	IDocumentProvider     documentProvider = DocumentProviderRegistry.getDefault().getDocumentProvider(fileEditorInput);

    	try {
    		// Avoids a second connect on a document that is already open, which would not be
    		// matched by a disconnect in editorClosed.
    		if (documentProvider.getDocument(fileEditorInput) != null) {
    			return documentProvider.getDocument(fileEditorInput);
    		} 
    		
    		documentProvider.connect(fileEditorInput);
		} catch (CoreException e) {
			CommonPlugin.logError(this.getClass(), "Error by connecting to " + file.getName(), e);
			return null;
		}
		
		mOwnedDocuments.add(file);
		
   	    IDocument  document = documentProvider.getDocument(fileEditorInput);

   	    documentProvider.addElementStateListener(mElementListener);
   	    
    	DocumentUndoManagerRegistry.connect(document);

    	IDocumentUndoManager documentUndoManager = DocumentUndoManagerRegistry.
    			getDocumentUndoManager(document);

		documentUndoManager.connect(documentUndoManager);
		documentUndoManager.addDocumentUndoListener(this);

   	    return document;
    }
    
    /**
     * Nothing is released here; owned documents are disconnected only through editorClosed.
     */
    public void dispose() {
    }

	@Override
	public ArrayList<SyntaxElementDesc> getDirtyElements() {
		return mDirtyStyles;
	}

	/**
	 * As soon as a style is recognized to be changed it is added to the {@link #mDirtyStyles} collection.
	 * When a style becomes clean (reverting modification), it is removed from the collection and the
	 * dirty state is updated in {@link #checkDirty()}. 
	 */
	public void documentUndoNotification(DocumentUndoEvent event) {
		
		// Only undo events of types 8 and 4 are handled; all others return before any change.
		if (event.getEventType() != 8 &&
				event.getEventType() != 4) {
			return;
		}
	
		boolean        	setDirty = false;
		
		boolean   		styleCompletelyDeleted; 
		
		String    		changedText = event.getText().trim();
		
		// Counts as a full deletion when a type 4 event preserved no text, or a type 8 event has
		// empty trimmed text; && binds tighter than ||.
		styleCompletelyDeleted = event.getPreservedText().isEmpty() && event.getEventType() == 4 ||
				changedText.isEmpty() && event.getEventType() == 8;
		
		// The snapshot is rebuilt so that names are looked up in the document's current
		// definitions.
		inputChanged(mViewer, null, mInput);
		
		// Only text beginning with the current kind's keyword yields a name; otherwise the dirty
		// state is just recomputed below.
		String    name = parseElementName(changedText);
		
		if (name != null) {
	        
	        for (SyntaxElementDesc elem : mCurrentElements) {
	            if (elem.getName().equals(name)) {
	            
	            	IFile   file = getDescFile(elem);
	    	   	    FileEditorInput       fileEditorInput = new FileEditorInput(file);
	    	   			IDocumentProvider documentProvider = DocumentProviderRegistry.getDefault()
	    	   					.getDocumentProvider(fileEditorInput);
	    	    	
				    // Elements with this name whose file cannot be saved, that is, is not dirty,
				    // are skipped. Only a dirty file whose document is the event's document
				    // updates mDirtyStyles.
				    if (documentProvider.canSaveDocument(fileEditorInput) == false) {
				    	continue;
				    }
				    
				    IDocument document = documentProvider.getDocument(fileEditorInput);
				    if (event.getDocument() == document) {
			            // A full deletion removes one occurrence of the entry; any other change
			            // adds it and notifies the listener directly.
			            if (styleCompletelyDeleted) {
			            	mDirtyStyles.remove(elem);
			            } else {
				           	mDirtyStyles.add(elem);
				           	setDirty = true;
			            }
			            break;
				    }
	            }
	        }
		}
		
		// When nothing was added, the state is recomputed from the document providers instead.
		if (setDirty) {
			mStylesStateListener.dirtyStateChanged(true);
		} else {
			checkDirty();
		}
		
		mViewer.refresh();
		mStylesStateListener.refreshProperties();
	}
	
	private String parseElementName(String changedText) {
		// For ".STYLE 'Body' style=Base", cutting 7 characters gives "'Body' style=Base". Trimming
		// and cutting at the first space give "'Body'", and removing quotes gives "Body";
		// ".LAYOUT" lines cut 8 characters. A name containing a space is cut at that space.
		if (changedText.startsWith(isProcessingStyle() ? ".STYLE" : ".LAYOUT")) {
			String  name = changedText.substring(isProcessingStyle() ? 7 : 8);
			
			name = name.trim();
			int end = name.indexOf(" ");
			if (end >= 0) {
				name = name.substring(0, end);
			}
			name = name.replace("'", "");
			return name;
		}
			
		return null;
	}

	public boolean isPendingOperation() {
		return mPendingOperation;
	}

	public void setPendingOperation(boolean state) {
		mPendingOperation = state;
	}
	
	/**
	 * Decided by whether any file of the snapshot can be saved, not by the contents of
	 * mDirtyStyles.
	 */
	public boolean isDirty() {
		return !getUsedDocuments(true).isEmpty();
	}
	
	void checkDirty() {
		mStylesStateListener.dirtyStateChanged(isDirty());
	}

	/**
	 * When a FileEditorInput turns clean, every dirty entry from that file is removed. Its
	 * document name is kept in mSavedDoc for the next syntaxPropertiesChanged; any other
	 * notification clears that name. Refresh and recompute happen only when something was removed.
	 */
	public void elementDirtyStateChanged(Object element, boolean isDirty) {
		if (isDirty == false && element instanceof FileEditorInput) {
			
			HashSet<SyntaxElementDesc>   toRemove = new HashSet<SyntaxElementDesc>();
			
			for (SyntaxElementDesc style : mDirtyStyles) {
				if (((FileEditorInput)element).getFile().equals(StylesProvider.getDescFile(style))) {
					toRemove.add(style);
					mSavedDoc = style.getDocName();
				}
			}
			
			mDirtyStyles.removeAll(toRemove);
				
			if (toRemove.isEmpty() == false) {
				mViewer.refresh();
				
				checkDirty();
			}
		} else {
			mSavedDoc = null;
		}
	}

	/**
	 * A file counts as dirty exactly when its document provider reports that the document can be
	 * saved.
	 */
	boolean isDirty(IFile descFile) {
	    FileEditorInput       fileEditorInput = new FileEditorInput(descFile);
		IDocumentProvider documentProvider = DocumentProviderRegistry.getDefault().getDocumentProvider(fileEditorInput);
		
		return documentProvider.canSaveDocument(fileEditorInput);
	}

	
	/**
	 * Covers the files of both kinds in the snapshot, not only the current kind; a set, so each
	 * file appears once.
	 */
	public HashSet<IFile> getUsedDocuments(boolean onlyDirty) {
		HashSet<IFile>  result = new HashSet<IFile>();
		
		if (mCurrentElements != null) {
			
			for (SyntaxElementDesc elem : mCurrentElements) {
				IFile  descFile = getDescFile(elem);
				
				if (descFile != null && (!onlyDirty || isDirty(descFile))) {
					result.add(descFile);
				}
			}
			
			return result;
		}
		
		return result;
	}

	public boolean isProcessingStyle() {
		return mProcessingStyle;
	}
	
	public void setProcessingStyle(boolean processingStyle) {
		mProcessingStyle = processingStyle;		
	}
	
	/**
	 * A root definition is just keyword and name. A child adds its parent: name "Note" under
	 * "Body" as a style gives ".STYLE Note style=Body". After inserting it, the snapshot is
	 * rebuilt and the new description, found by document and name, is marked dirty.
	 */
	public void addNewStyle(SyntaxElementDesc parent,  String name, String fileName, boolean isStyle) {
		String		newLine;
		
		if (parent == null) {
			newLine = (isStyle ? ".STYLE " : ".LAYOUT ") + name;
		} else {
			newLine = String.format(isStyle ? ".STYLE %s style=%s" : ".LAYOUT %s layout=%s", name, parent.getName());
		}
		
		DocumentName docName = modifyStyle(parent, fileName, newLine);
		
		inputChanged(mViewer, null, mInput);

		for (SyntaxElementDesc desc : mCurrentElements) {
            if (desc.getDocName().equals(docName) && desc.getName().equals(name)) {
				mDirtyStyles.add(desc);				
				break;
            }
		}
		
		checkDirty();
		mViewer.refresh();
	}

	/**
	 * Connects the document named by fileName. When the given description belongs to that same
	 * document, the new line goes right after the first line whose text equals the description's
	 * first snippet line; if none is equal, nothing is inserted. Otherwise the line is appended.
	 * The name is returned even when connecting fails.
	 */
	public DocumentName modifyStyle(SyntaxElementDesc styleDesc,  String fileName, String newLine) {
		DocumentName docName = PathUtil.toDocumentName(new Path(fileName));
		
		IDocument  document = connectDocument(docName);
		if (document == null) {
			return docName;
		}
		
		DocumentSourceCode documentSourceCode = new DocumentSourceCode(document);

		// Set before editing and reset in finally, so a failing edit cannot leave syntax
		// notifications suppressed; mPendingOperation stays set.
		mInsertingLine = true;
		mPendingOperation = true;		
		try {
			if (styleDesc != null && styleDesc.getDocName() != null && styleDesc.getDocName().equals(docName)) {
				int   i = 0;
				ISourceCodeLine   currentLine = styleDesc.getAtomMTextSyntax().getSnippet().get(0);
				for (ISourceCodeLine line : documentSourceCode.getLines()) {
					if (line.getText().equals(currentLine.getText())) {
						documentSourceCode.insert(i + 1, newLine, "");
						break;
					} 
					i++;
				}
				
			} else {
				documentSourceCode.add(newLine, "");
			}
		} finally {
			mInsertingLine = false;
		}
		
		return docName;
	}

	/**
	 * Removes only the first document line whose text equals the first line of the description's
	 * snippet, then rebuilds the snapshot and dirty state. Returns without change if the document
	 * cannot be connected.
	 */
	public void deleteStyle(SyntaxElementDesc selectedStyle) {
		
		IDocument  document = connectDocument(selectedStyle.getDocName());
		if (document == null) {
			return;
		}
		DocumentSourceCode               documentSourceCode = new DocumentSourceCode(document);
		
		mInsertingLine = true;
		mPendingOperation = true;		
		
		try {
			ISourceCodeLine   currentLine = selectedStyle.getAtomMTextSyntax().getSnippet().get(0);
			
			for (ISourceCodeLine line : documentSourceCode.getLines()) {
				if (line.getText().equals(currentLine.getText())) {
					documentSourceCode.remove(line);
					break;
				}
			}
		} finally {
			mInsertingLine = false;
		}

		inputChanged(mViewer, null, mInput);
		checkDirty();
		mViewer.refresh();
	}

    /**
     * Result of the last successful mapParagraphStyle2StyleDesc; a failed mapping leaves it
     * unchanged.
     */
    private      SyntaxElementDesc   			mCurrentDesc;
    /**
     * Argument of the last successful mapping; inputChanged resets it to null.
     */
    private      Comparable                   mCurrentStyle;
    
    /**
     * The && operands bind before the conditional, so StyleUtils is asked only for the mapped
     * description while a style is held; otherwise false.
     */
    @Override
    public boolean isElementModified(SyntaxElementDesc element) {
        return element != null && element.equals(mCurrentDesc) && mCurrentStyle != null ? StyleUtils.isStyleOrLayoutChanged(mCurrentStyle) : false;
    }

    
    /**
     * Pushes the ancestor chain starting at the given style, so the topmost ancestor is popped
     * first. Each popped name is then looked up case-insensitively among the current candidates,
     * starting at the roots and moving to the children of each match. The last equal candidate
     * wins, and a missing level returns null.
     */
    public SyntaxElementDesc mapParagraphStyle2StyleDesc(Comparable parentStyle) {
        Stack<Comparable>  stack = new Stack();
        
        if (parentStyle instanceof ParagraphStyle) {
            ParagraphStyle current = (ParagraphStyle)parentStyle;
            
            boolean rootAdded = false;
            
            while (current != null) {
            	// Automatic styles are never pushed. Once "default" has been visited, its built-in
            	// ancestors are left out: for Note, Body, default, built-in Base, the stack holds
            	// Note, Body and default.
            	if (!current.isAutomatic() && (!rootAdded || !current.isBuiltIn())) {
            	    stack.push(current);
            	}
            	
            	if ("default".equalsIgnoreCase(current.getName())) {
            		rootAdded = true;
            	}
                current = current.getParent();
                
            }
            
        } else {
            // Any argument that is not a ParagraphStyle is cast to SectionLayout, and all of its
            // parent layouts are pushed.
            SectionLayout  parentLayout = (SectionLayout)parentStyle;
            
            while (parentLayout != null) {
            	stack.push(parentLayout);
                parentLayout = parentLayout.getParentLayout();
            }
        }
        
        SyntaxElementDesc    rootDesc = null;
        // Starts from the roots of the current kind, so the mode must match the kind of style
        // passed in.
        Object[]  elements = getElements(null);
        
        while (!stack.isEmpty()) {
            Comparable  style = stack.pop();
            
            rootDesc = null;
            
            String name = style instanceof ParagraphStyle ? ((ParagraphStyle)style).getName() : ((SectionLayout)style).getName();
            
            for (Object candidate : elements) {
                if (((SyntaxElementDesc)candidate).getName().equalsIgnoreCase(name)) {
                    rootDesc = (SyntaxElementDesc)candidate;
                }
            }
            
            if (rootDesc == null) {
                return null;
            }
            
            elements = getChildren(rootDesc);
        }
        
        mCurrentDesc = rootDesc;
        mCurrentStyle = parentStyle;
        
        return rootDesc;
    }

    
    public SyntaxElementDesc getCurrentDesc() {
    	return mCurrentDesc;
    }
    
    
    public Comparable getCurrentStyle() {
        return mCurrentStyle;
    }

    
    /**
     * Created lazily by processResourceInfo for the first template or container, unless set from
     * outside first.
     */
    private SyntaxTreeProvider          mSyntaxTreeProvider;

    
	public SyntaxTreeProvider getSyntaxTreeProvider() {
		return mSyntaxTreeProvider;
	}

	public void setSyntaxTreeProvider(SyntaxTreeProvider syntaxTreeProvider) {
		mSyntaxTreeProvider = syntaxTreeProvider;
	}


	/**
	 * Adds the owned files whose provider reports them saveable; files held by other editors are
	 * not included.
	 */
	public void addOwnDirtyDocuments(HashSet<IFile> dirtyDocuments) {
		for (IFile iFile : mOwnedDocuments) {
			if (isDirty(iFile)) {
				dirtyDocuments.add(iFile);
			}
						
		}
	}

	
	/**
	 * Drops the closed file's entry from the model cache in every case. For a file this provider
	 * connected itself, it detaches the listeners and undo manager. It then resets the document to
	 * its stored content, disconnects it and stops owning it. Finally the file is treated as
	 * clean, which clears its dirty descriptions.
	 */
	public void editorClosed(IEditorInput editorInput) throws CoreException  {
		
		if (editorInput instanceof FileEditorInput) {
			FileEditorInput fileEditorInput = (FileEditorInput) editorInput;
			
			IFile       file = (IFile)fileEditorInput.getFile();
			
			SyntaxAnalysisHelper syntaxFactory = CommonPlugin.getInstance().getSyntaxAnalysisHelper();
			
			syntaxFactory.getSyntaxFactory().dropFromModelCache(PathUtil.toDocumentName(file.getFullPath()));
			
			if (mOwnedDocuments.contains(file)) {
			
				IDocumentProvider documentProvider = DocumentProviderRegistry.getDefault()
						.getDocumentProvider(fileEditorInput);

				documentProvider.removeElementStateListener(mElementListener);
				
				IDocument document = documentProvider.getDocument(fileEditorInput);
				
				if (document != null) {
					IDocumentUndoManager undoManager = DocumentUndoManagerRegistry.getDocumentUndoManager(document);
					if (undoManager != null) {
						undoManager.disconnect(undoManager);							
						undoManager.removeDocumentUndoListener(this);							
						DocumentUndoManagerRegistry.disconnect(document);
					}
					documentProvider.resetDocument(fileEditorInput);
					documentProvider.disconnect(fileEditorInput);
				}
				
				mOwnedDocuments.remove(file);
			}
			
			elementDirtyStateChanged(editorInput, false);		
		}
	}

	
}
