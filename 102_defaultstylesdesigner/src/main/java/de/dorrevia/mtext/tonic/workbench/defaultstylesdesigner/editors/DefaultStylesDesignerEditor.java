/*
 * Opens a style collection file in two tabs, a designer page and an XML source page, both over the
 * same editor input. On first load the file is connected to a shared text file buffer. The buffer
 * text is parsed into a StyleCollection with source tracking and passed to the designer page.
 * Designer edits go back through updateFileBuffer, which serializes the collection into the same
 * buffer document. The mEditing flag stops the document listener from re-parsing text this editor
 * wrote itself. Other Default.styleCollection resources of the project are loaded as defaults and
 * reached through a StyleRefResolver pushed on ContextRegistry while loading. Text edits trigger a
 * delayed reload, and the designer composites are rebuilt later, when the design tab is shown or
 * the part is activated.
 */
package de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.editors;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.dom.style.StyleRefResolver;
import de.dorrevia.mtext.tonic.resource.ResourceProviderResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.DeserializedSourceTrackContext;
import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SourceTrack;
import de.dorrevia.mtext.tonic.serialize.Writer;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamWriterOutput;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerEditorInput;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerSaveable;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerSaveableBuffer;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerSaveableManager;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.IContentDesignerSaveablesSource;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.TextFileBufferManager;
import de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.compiler.DefaultStylesDesignerExceptionHandler;
import de.dorrevia.mtext.util.PrettyPrintXMLStreamWriter;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.DelayedExecuteScheduler;
import de.dorrevia.mtext.workbench.common.provider.DefaultResourceProvider;
import de.dorrevia.mtext.workbench.common.provider.DocumentResourceProvider;
import de.dorrevia.mtext.workbench.common.provider.IReferencedDocumentChangeListener;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.IFileBuffer;
import org.eclipse.core.filebuffers.IFileBufferListener;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.ISaveablesLifecycleListener;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.Saveable;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.ide.IGotoMarker;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.wst.sse.ui.StructuredTextEditor;

/**
 * The editor registers itself as part listener on its workbench page through setSite, so the part
 * callbacks below only act when the part passed in is this editor.
 */
public class DefaultStylesDesignerEditor extends MultiPageEditorPart implements IPartListener,
		IContentDesignerSaveablesSource {

	private StructuredTextEditor mSourcePage;
	private DefaultStylesDesignerPage mDefaultStylesPage;
	/**
	 * Shared text file buffer of the current file; null until connectFileBuffer succeeds and again
	 * after disconnectFileBuffer.
	 */
	private ITextFileBuffer mBuffer;
	/**
	 * File the buffer was connected for, kept so the same path is disconnected even after the
	 * editor input has changed.
	 */
	private IFile mBufferFile;
	private IFileBufferListener mFileBufferListener;
	private ContentDesignerSaveable mSaveable;
	private ContentDesignerSaveableBuffer.SaveListener mSaveListener;
	private IDocumentListener mDocumentListener;
	/**
	 * True only while updateFileBuffer writes into the buffer document, so documentChanged does
	 * not schedule a reload of text this editor produced.
	 */
	private boolean mEditing;
	/**
	 * Created anew by every updateContents and reused by updateFileBuffer, so serialized output is
	 * tracked against the last parsed source.
	 */
	private SourceTrack mSourceTrack;
	private IResourceProvider mResourceProvider;
	private DefaultStylesDesignerExceptionHandler mLoadExceptionHandler;
	private DefaultStylesDesignerExceptionHandler mContentExceptionHandler;
	/**
	 * Set after a reload caused by a text edit; cleared by updateDesignerPage once the composites
	 * are rebuilt.
	 */
	private boolean mNeedUpdateComposites = false;
	/**
	 * Index returned by addPage for the designer tab, compared with getActivePage to tell whether
	 * the designer is showing.
	 */
	private int mDesignPageIndex;
	/**
	 * Guards doSetInput: buffer reconnect and reload only happen once both pages exist.
	 */
	private boolean mPagesCreated;
	private IContextActivation mDesignerContext;
	/**
	 * Set when a referenced default style collection changes elsewhere; the reload then runs on
	 * the next activation of this part.
	 */
	private boolean mDoUpdateContentsOnActivate = false;

	public DefaultStylesDesignerEditor() {
		super();
		// Both handlers exist from construction on, before init, createPages or any callback can
		// use them.
		initExceptionHandlers();
	}

	private void initExceptionHandlers() {
		mLoadExceptionHandler = new DefaultStylesDesignerExceptionHandler(
				DefaultStylesDesignerExceptionHandler.ExceptionHandlerType.LOAD);
		mContentExceptionHandler = new DefaultStylesDesignerExceptionHandler(
				DefaultStylesDesignerExceptionHandler.ExceptionHandlerType.CONTENT);
	}

	protected void createPages() {
		IContextService contextService = (IContextService) getSite().getService(IContextService.class);
		// Activated key binding context, kept so dispose can deactivate the same activation.
		mDesignerContext = contextService.activateContext("de.dorrevia.mtext.tonic.workbench.defaultStylesDesigner.context");

		// Designer page is added before the source page, which sets the tab order; its index is
		// stored in mDesignPageIndex.
		createDesignerPage();

		createSourcePage();
		mPagesCreated = true;

		// Composites are rebuilt only when switching to the designer tab while a text-triggered
		// reload is still pending.
		addPageChangedListener(new IPageChangedListener() {

			@Override
			public void pageChanged(PageChangedEvent event) {
				Object selectedPage = event.getSelectedPage();
				if (selectedPage instanceof DefaultStylesDesignerPage)
					if (mNeedUpdateComposites) {
						updateDesignerPage();
					}
			}

		});

		// First load runs after both pages exist, because updateContents hands the parsed
		// collection to the designer page.
		updateContents();
	}

	/**
	 * updates the designer page
	 * 
	 */
	private void updateDesignerPage() {
		try {
			// The dialog runs this runnable on a background thread, and the runnable only posts
			// the real work to the UI thread with asyncExec. The composites are therefore rebuilt
			// on the UI thread, possibly after the dialog has closed.
			IRunnableWithProgress runnable = new IRunnableWithProgress() {

				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					Display.getDefault().asyncExec(new Runnable() {

						@Override
						public void run() {
							getDesignerPage().updateComposites();
							getDesignerPage().getDefaultStylesManager().layoutAll();
						}
					});
				}
			};

			new ProgressMonitorDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()).run(true, true,
					runnable);
		} catch (InvocationTargetException ex) {
			ex.printStackTrace();
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		} finally {
			// Cleared in every outcome, so a failed refresh is not retried on each page change.
			mNeedUpdateComposites = false;
		}
	}

	/**
	 * creates the designer page
	 */
	private void createDesignerPage() {
		mDefaultStylesPage = new DefaultStylesDesignerPage(this);

		try {
			mDesignPageIndex = addPage(mDefaultStylesPage, getEditorInput());
			// Tab titles come from the plugin's message bundle.
			setPageText(mDesignPageIndex, Messages.getString("DefaultStylesDesigner.DesignerPageName"));
		} catch (PartInitException e) {
			CommonPlugin.logError(getClass(), "Error creating code page editor", e);
			CommonPlugin.errorMessage(getClass(), Messages.getString("DefaultStylesDesigner.ErrorMsgTitle"),
					Messages.getString("DefaultStylesDesigner.CreateSourceEditorFailed") + e.getLocalizedMessage());
		}
	}

	private void createSourcePage() {
		mSourcePage = new StructuredTextEditor();
		try {
			int idx = addPage(mSourcePage, getEditorInput());
			setPageText(idx, Messages.getString("DefaultStylesDesigner.SourcePageName"));
		} catch (PartInitException e) {
			CommonPlugin.logError(getClass(), "Error creating code page editor", e);
			CommonPlugin.errorMessage(getClass(), Messages.getString("DefaultStylesDesigner.ErrorMsgTitle"),
					Messages.getString("DefaultStylesDesigner.CreateSourceEditorFailed") + e.getLocalizedMessage());
		}

		// Forwards input, title and dirty changes of the embedded source editor to this multi-page
		// editor. A new input goes through setInputWithNotify into doSetInput, which returns at
		// once if it equals the current input.
		mSourcePage.addPropertyListener(new IPropertyListener() {

			@Override
			public void propertyChanged(Object source, int propId) {
				if (propId == IEditorPart.PROP_INPUT) {
					setInputWithNotify(mSourcePage.getEditorInput());
				} else if (propId == IEditorPart.PROP_TITLE) {
					String sourcePartName = mSourcePage.getPartName();
					setPartName(sourcePartName);
				} else if (propId == IEditorPart.PROP_DIRTY) {
					firePropertyChange(IEditorPart.PROP_DIRTY);
				}
			}
		});
	}

	/**
	 * updates the pages
	 */
	private void updateContents() {
		try {
			// Errors reported through ContextExceptionHandler during loading go to the load
			// handler until the pop in the outermost finally.
			ContextRegistry.getInstance().push(ContextExceptionHandler.class, mLoadExceptionHandler);

			IFile currentFile = getCurrentFile();

			// Prepares the load handler for this file before any error can be reported.
			mLoadExceptionHandler.init(currentFile);

			// For a file input this call also connects the file buffer on first use, so later
			// loads read unsaved buffer text.
			InputStream inputContents = getInputContents();

			// Default collections are looked up from the project's root folder.
			FolderName baseFolder = FolderName.fromProjectName(currentFile.getProject().getName());
			ResourceProviderResourceLoader resourceProvider = new ResourceProviderResourceLoader(getResourceProvider());

			// get default styles' style collections
			DocumentName[] styleCollections = resourceProvider.listResources(baseFolder,
					DocumentName.fromPath("Default.styleCollection"));

			// create a list with the default style collections
			List<StyleCollection> defaultStyleCollections = new ArrayList<StyleCollection>();

			// The page receives the list while it is still empty. The loop below fills this same
			// list, and StyleReferenceResolver reads it back from the page.
			mDefaultStylesPage.setDefaultStyleCollections(defaultStyleCollections);

			XMLStreamReader streamReader = null;
			try {
				// set default styles resolver
				ContextRegistry.getInstance().push(StyleRefResolver.class, new StyleReferenceResolver());

				// Walks the listed names from the last down to index 1 and inserts each at the
				// front, so the list keeps the array order. With three names it loads [2], then
				// [1] in front, giving [1, 2]; index 0 is not loaded.
				for (int i = styleCollections.length - 1; i > 0; i--) {
					DocumentName docName = styleCollections[i];

					Resource styleCollectionResource = resourceProvider.loadResource(docName.getFolderName(),
							docName);
					StyleCollection defaultStyleCollection = (StyleCollection) styleCollectionResource
							.getRepresentation(StyleCollection.STYLE_COLLECTION);

					// Parents are resolved while the resolver is pushed, so references can reach
					// collections already in the list.
					defaultStyleCollection.resolveParentStyles(false);

					defaultStyleCollections.add(0, defaultStyleCollection);
				}

				XMLInputFactory inputFactory = XMLInputFactory.newInstance();
				// External entities are switched off for the XML parser.
				inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
				// Decoded with the file charset, the same charset getInputContents used to turn
				// buffer text into bytes.
				streamReader = inputFactory.createXMLStreamReader(inputContents,
						currentFile.getCharset());

				// create the deserializer reader
				Reader reader = new Reader();
				XMLStreamReaderInput readerInput = new XMLStreamReaderInput(streamReader);

				mSourceTrack = new SourceTrack();
				// Reading records source positions into the fresh track, which updateFileBuffer
				// later reuses for output.
				readerInput.enableSourceTracking(mSourceTrack);

				StyleCollection styleCollection = null;
				try {
					styleCollection = (StyleCollection) reader.read(readerInput, StyleCollection.class);

					styleCollection.resolveParentStyles(false);

					try {
						// The designer page can reach the source track through ContextRegistry
						// while it builds its content; the context is popped again even if the
						// update throws.
						ContextRegistry.getInstance().push(DeserializedSourceTrackContext.class,
								new DeserializedSourceTrackContext() {

									@Override
									public SourceTrack getSourceTrack() {
										return mSourceTrack;
									}
								});

						getDesignerPage().updateContents(styleCollection);
					} finally {
						ContextRegistry.getInstance().pop(DeserializedSourceTrackContext.class);
					}
				} catch (SerializationException serializationException) {
					// Location and resource name are attached so the load handler can place an
					// error marker. styleCollection is null if the read itself failed, and the
					// page is still refreshed with it.
					serializationException.setLocation(readerInput.getLocation());
					serializationException.setResourceName(getResourceName(currentFile));

					// refresh the tree even when an exception occures
					getDesignerPage().updateContents(styleCollection);

					// The rethrown exception reaches the outer catch and is handed to the load
					// handler.
					throw serializationException;
				}
				
				// The loop reference check runs only while the page's update-composites flag is
				// false, which the delayed reload in init sets before it calls this method.
				if(!getDesignerPage().isUpdateCompositesFlag())
					getDesignerPage().checkLoopReference();
			} finally {
				// Resolver is popped and both streams are closed whether or not parsing succeeded.
				ContextRegistry.getInstance().pop(StyleRefResolver.class);
				if (streamReader != null)
					streamReader.close();
				if (inputContents != null)
					inputContents.close();
			}
		} catch (Exception e) {
			// Any exception that escapes, including the rethrown SerializationException, is
			// recorded by the load handler instead of propagating.
			mLoadExceptionHandler.handleUncategorizedException(e);
		} finally {
			// Markers are refreshed in every outcome, so errors of an earlier load are replaced.
			mLoadExceptionHandler.updateErrorMarkers();
			ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
		}
	}

	/**
	 * get resource name
	 * 
	 * @param file
	 * @return document name
	 */
	private DocumentName getResourceName(IResource file) {
		// Builds the name from the project folder plus the parent's project-relative path. For
		// example, file styles/a.styleCollection in project P gives folder P with subfolder styles
		// and name a.styleCollection.
		FolderName fldr = FolderName.fromProjectName(file.getProject().getName());
		fldr = new FolderName(fldr, file.getParent().getProjectRelativePath().toString());
		return new DocumentName(fldr, file.getName());
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		// Listeners are created before super.init so they exist when connectFileBuffer first
		// registers them.
		mDocumentListener = new IDocumentListener() {

			@Override
			public void documentChanged(DocumentEvent event) {
				// Edits typed into the buffer schedule a delayed reload keyed by this listener.
				// Writes made by updateFileBuffer set mEditing and are skipped.
				if (!mEditing) {
					DelayedExecuteScheduler.getInstance().add(this, new Runnable() {

						@Override
						public void run() {
							try {
								// The flag is false during the reload, which lets updateContents
								// run its loop reference check. mNeedUpdateComposites defers the
								// costly composite rebuild until the designer is shown, and the
								// finally restores the flag even if reloading fails.
								getDesignerPage().setUpdateCompositesFlag(false);
								updateContents();
								mNeedUpdateComposites = true;
							} finally {
								getDesignerPage().setUpdateCompositesFlag(true);
							}
						}
					});
				}
				// Dirty state is refreshed for every document change, including this editor's own
				// writes.
				fireDirtyPropertyChange();
			}

			@Override
			public void documentAboutToBeChanged(DocumentEvent event) {
			}
		};
		mFileBufferListener = new IFileBufferListener() {

			@Override
			public void underlyingFileMoved(IFileBuffer buffer, IPath path) {
			}

			@Override
			public void underlyingFileDeleted(IFileBuffer buffer) {
				// Reacts only to the buffer of this editor; the editor is closed first. A reload
				// is scheduled only if the buffer manager's disconnect returns true and no write
				// of this editor is in progress.
				if (buffer == mBuffer) {
					EclipseUtils.closeEditor(DefaultStylesDesignerEditor.this, true);
					if (TextFileBufferManager.getInstance().disconnectDeletedFileBuffer(buffer,
							DefaultStylesDesignerEditor.this, getClass()) && !mEditing)
						DelayedExecuteScheduler.getInstance().add(this, new Runnable() {

							@Override
							public void run() {
								updateContents();
							}
						});
				}
			}

			@Override
			public void stateValidationChanged(IFileBuffer buffer, boolean isStateValidated) {
			}

			@Override
			public void stateChanging(IFileBuffer buffer) {
			}

			@Override
			public void stateChangeFailed(IFileBuffer buffer) {
			}

			@Override
			public void dirtyStateChanged(IFileBuffer buffer, boolean isDirty) {
				// Dirty notifications from other files' buffers are ignored.
				if (buffer.equals(mBuffer))
					fireDirtyPropertyChange();
			}

			@Override
			public void bufferDisposed(IFileBuffer buffer) {
			}

			@Override
			public void bufferCreated(IFileBuffer buffer) {
			}

			@Override
			public void bufferContentReplaced(IFileBuffer buffer) {
			}

			@Override
			public void bufferContentAboutToBeReplaced(IFileBuffer buffer) {
			}
		};

		super.init(site, input);
		// The tab title starts as the input's name; the source page may later replace it through
		// PROP_TITLE.
		setPartName(input.getName());
	}

	/**
	 * get current file
	 * 
	 * @return current file
	 */
	public IFile getCurrentFile() {
		IEditorInput input = getEditorInput();
		if (input != null) {
			// An adapter to IFile is preferred; otherwise a storage input's full path is mapped to
			// a workspace file. Any other input, a missing path or a CoreException gives null.
			final IFile file = (IFile) input.getAdapter(IFile.class);
			if (file != null)
				return file;
		}

		if (input instanceof IStorageEditorInput) {
			try {
				IPath path = ((IStorageEditorInput) input).getStorage().getFullPath();
				if (path == null)
					return null;
				return ResourcesPlugin.getWorkspace().getRoot().getFile(path);
			} catch (CoreException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * get current project
	 * 
	 * @return current project
	 */
	public IProject getCurrentProject() {
		// Assumes getCurrentFile returns a file.
		return getCurrentFile().getProject();
	}

	/**
	 * get current document name
	 * 
	 * @return document name
	 */
	public DocumentName getCurrentDocumentName() {
		IFile file = getCurrentFile();

		// The workspace full path is converted to the document store path form and parsed into a
		// DocumentName.
		return DocumentName.fromPath(PathUtil.toMTextPath(file.getFullPath(), false));
	}

	/**
	 * get contents from input
	 * 
	 * @return InputStream of input contents
	 * @throws UnsupportedEncodingException
	 * @throws CoreException
	 */
	private InputStream getInputContents() throws UnsupportedEncodingException, CoreException {
		IFile file = getCurrentFile();

		IEditorInput editorInput = getEditorInput();

		// A file input is read from the shared buffer, so unsaved edits are parsed, encoded with
		// the file's charset. It falls back to the file on disk when no buffer or document is
		// there, and to null when the file does not exist. A storage input is read directly, and
		// any other input gives null.
		if (editorInput instanceof FileEditorInput) {
			connectFileBuffer(file);
			if (mBuffer != null && mBuffer.getDocument() != null) {
				String documentContent = mBuffer.getDocument().get();

				return new ByteArrayInputStream(documentContent.getBytes(file.getCharset()));
			} else {
				return (file != null && file.exists() ? file.getContents() : null);
			}
		} else if (editorInput instanceof IStorageEditorInput) {
			return ((IStorageEditorInput) editorInput).getStorage().getContents();
		}

		return null;
	}

	/**
	 * connects the file buffer
	 * 
	 * @param file
	 */
	private void connectFileBuffer(IFile file) {
		// Does nothing when a buffer is already connected, so repeated loads keep one connection.
		if (mBuffer == null) {
			ITextFileBufferManager manager = FileBuffers.getTextFileBufferManager();
			// Listener is added before connecting so it also sees events of this connection.
			manager.addFileBufferListener(mFileBufferListener);

			IPath path = file.getFullPath();
			try {
				// A failed connect is only logged; getTextFileBuffer then yields null and the
				// editor falls back to reading the file.
				manager.connect(path, LocationKind.IFILE, null);
			} catch (CoreException e) {
				CommonPlugin.logError(getClass(), "Error connecting file buffer: " + path.toString(), e);
			}

			mBuffer = manager.getTextFileBuffer(FileBuffers.normalizeLocation(path), LocationKind.IFILE);

			if (mBuffer != null) {
				mBufferFile = file;
				// On success the document listener drives reloads, and the buffer is registered as
				// this editor's saveable, which getSaveables then reports.
				mBuffer.getDocument().addDocumentListener(mDocumentListener);
				ISaveablesLifecycleListener lifecycleListener = ContentDesignerSaveableManager
						.getLifecycleListener(this);
				mSaveable = ContentDesignerSaveableManager.INSTANCE.connectSaveable(mBuffer, this, lifecycleListener,
						mSaveListener);
			}
		}
	}

	/**
	 * Undoes connectFileBuffer in reverse order: saveable first, then document listener, buffer
	 * listener and connection.
	 */
	private void disconnectFileBuffer() {
		// disconnect saveable
		if (mSaveable != null) {
			ISaveablesLifecycleListener lifecycleListener = ContentDesignerSaveableManager
					.getLifecycleListener(this);
			ContentDesignerSaveableManager.INSTANCE.disconnectSaveable(mBufferFile, this, lifecycleListener,
					new ContentDesignerSaveableBuffer.SaveListener[] { mSaveListener });
			mSaveable = null;
		}

		if (mBuffer != null) {
			IDocument document = mBuffer.getDocument();
			if (document != null)
				document.removeDocumentListener(mDocumentListener);

			// Unsaved changes are discarded only when no other client shares the buffer, so
			// another editor on the same file keeps its edits.
			if (mBuffer.isDirty()) {
				if (!mBuffer.isShared()) {
					try {
						mBuffer.revert(null);
					} catch (CoreException e) {
						CommonPlugin.logError(getClass(), "Error reverting file buffer.", e);
					}
				}
			}

			if (mBuffer.isSynchronizationContextRequested())
				mBuffer.releaseSynchronizationContext();

			ITextFileBufferManager manager = FileBuffers.getTextFileBufferManager();
			manager.removeFileBufferListener(mFileBufferListener);

			// The stored mBufferFile is used because the editor input may already point elsewhere.
			IPath path = mBufferFile.getFullPath();
			try {
				manager.disconnect(path, LocationKind.IFILE, null);
			} catch (CoreException e) {
				CommonPlugin.logError(getClass(), "Error disconnecting file buffer: " + path.toString(), e);
			}

			// Both fields are cleared so the next connectFileBuffer connects again.
			mBuffer = null;
			mBufferFile = null;
		}
	}

	@Override
	public void dispose() {
		// Teardown order: saveable manager notified, buffer disconnected, part listener removed,
		// provider cleared, context deactivated, then the part and both pages disposed.
		ContentDesignerSaveableManager.INSTANCE.partClosing(this);
		disconnectFileBuffer();
		removePartListener();
		disposeResourceProvider();

		IContextService contextService = (IContextService) getSite().getService(IContextService.class);
		contextService.deactivateContext(mDesignerContext);
		super.dispose();

		mSourcePage.dispose();
		mDefaultStylesPage.dispose();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// The source page saves the shared buffer, which also holds every change written by the
		// designer page.
		mSourcePage.doSave(monitor);
		fireDirtyPropertyChange();
	}

	@Override
	public void doSaveAs() {
		mSourcePage.doSaveAs();
		// Save As may give the source page a new input, which is then taken over here.
		setInput(mSourcePage.getEditorInput());
		fireDirtyPropertyChange();
	}

	@Override
	public boolean isSaveAsAllowed() {
		return true;
	}

	/**
	 * fires a dirty property change
	 */
	public void fireDirtyPropertyChange() {
		firePropertyChange(IEditorPart.PROP_DIRTY);
	}

	/**
	 * updates the file buffer
	 * 
	 * @param toSerialize
	 * @param buffer
	 * @throws FactoryConfigurationError
	 */
	private void updateFileBuffer(Object toSerialize, ITextFileBuffer buffer) throws FactoryConfigurationError {
		// Serializes the object as pretty-printed XML, tracked against the last parsed source. Any
		// serialization error is logged and leaves content null, so the document is left
		// unchanged.
		if (buffer != null && buffer.getDocument() != null) {
			String content = null;
			try {
				StringWriter out = new StringWriter();
				XMLStreamWriter streamWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
				PrettyPrintXMLStreamWriter prettyPrintWrapper = new PrettyPrintXMLStreamWriter(streamWriter);
				XMLStreamWriterOutput output = new XMLStreamWriterOutput(prettyPrintWrapper);
				output.enableSourceTracking(mSourceTrack);
				new Writer().write(toSerialize, output);
				streamWriter.close();
				content = out.toString();
				out.close();
			} catch (XMLStreamException exc) {
				CommonPlugin.logError(getClass(), "Error updating file buffer.", exc);
			} catch (SerializationException exc) {
				CommonPlugin.logError(getClass(), "Error updating file buffer.", exc);
			} catch (IOException exc) {
				CommonPlugin.logError(getClass(), "Error updating file buffer.", exc);
			}

			if (!Utils.isEmpty(content)) {
				// mEditing is true while the document text is replaced, so the document listener
				// does not schedule a reload; the finally resets it and fires a dirty change even
				// if set throws.
				mEditing = true;
				try {
					buffer.getDocument().set(content);
				} finally {
					mEditing = false;
					firePropertyChange(IEditorPart.PROP_DIRTY);
				}
			}
		}
	}

	/**
	 * get designer page
	 * 
	 * @return {@link DefaultStylesDesignerPage}
	 */
	public DefaultStylesDesignerPage getDesignerPage() {
		return mDefaultStylesPage;
	}

	/**
	 * updates the file buffer with data from the default style collection
	 * 
	 * @param defaultStyleCollection
	 */
	public void updateFileBuffer(StyleCollection defaultStyleCollection) {
		// Writes into this editor's own buffer; nothing happens while no buffer is connected.
		updateFileBuffer(defaultStyleCollection, mBuffer);
	}

	@Override
	public void partActivated(IWorkbenchPart part) {
		if (this == part) {
			// A pending reload caused by a changed default collection runs once here, then the
			// flag is cleared.
			if (mDoUpdateContentsOnActivate) {
				updateContents();
				mDoUpdateContentsOnActivate = false;
			}

			mDefaultStylesPage.activate();
			// A text-triggered reload that is still pending is applied if the designer tab is the
			// active one.
			if (isDesignPageActive() && mNeedUpdateComposites)
				updateDesignerPage();
		}
	}

	/**
	 * @return <b>true</b> if page is active
	 */
	private boolean isDesignPageActive() {
		if (getActivePage() == mDesignPageIndex)
			return true;

		return false;
	}

	@Override
	public void partBroughtToTop(IWorkbenchPart part) {
	}

	@Override
	public void partClosed(IWorkbenchPart part) {
		if (this == part) {
			// The saveable manager is told first, then markers and recorded exceptions of the
			// load, content and loop reference handlers are removed.
			ContentDesignerSaveableManager.INSTANCE.partClosing(this);

			// delete error markers and clear all exceptions from editor
			mLoadExceptionHandler.deleteErrorMarkers();
			mLoadExceptionHandler.clearExceptions();

			mContentExceptionHandler.deleteErrorMarkers();
			mContentExceptionHandler.clearExceptions();

			mDefaultStylesPage.getDefaultStylesManager().getLoopReferenceExceptionHandler().deleteErrorMarkers();
			mDefaultStylesPage.getDefaultStylesManager().getLoopReferenceExceptionHandler().clearExceptions();
		}
	}

	@Override
	public void partDeactivated(IWorkbenchPart part) {
		if (this == part) {
			mDefaultStylesPage.deactivate();
		}
	}

	@Override
	public void partOpened(IWorkbenchPart part) {
		if (this == part) {
			// Registers this part with the saveable manager when it opens.
			ContentDesignerSaveableManager.INSTANCE.partOpened(this);
		}
	}

	/**
	 * removes the editor part listener
	 */
	private void removePartListener() {
		IEditorSite editorSite = getEditorSite();
		if (editorSite != null) {
			IWorkbenchPage page = editorSite.getPage();
			if (page != null)
				page.removePartListener(this);
		}
	}

	/**
	 * adds the editor part listener
	 */
	private void addPartListener() {
		IEditorSite editorSite = getEditorSite();
		if (editorSite != null) {
			IWorkbenchPage page = editorSite.getPage();
			if (page != null)
				page.addPartListener(this);
		}
	}

	@Override
	protected void setSite(IWorkbenchPartSite site) {
		// Unregistering from the old site's page before switching prevents a second registration
		// on the same page.
		removePartListener();
		super.setSite(site);
		addPartListener();
	}

	/**
	 * get the resource provider
	 * 
	 * @return {@link IResourceProvider}
	 */
	public IResourceProvider getResourceProvider() {
		// Created lazily and cached until dispose. Style collections are served first by a
		// document-based provider that reports changes through createDocumentChangeListener, then
		// by the repository provider backed by the plugin's resource caches.
		if (mResourceProvider == null) {
			DocumentResourceProvider documentResourceProvider = new DocumentResourceProvider(createDocumentChangeListener(),
					Arrays.asList(new ResourceType[] { ResourceType.STYLE_COLLECTION }),
					Arrays.asList(new ResourceType[] { ResourceType.STYLE_COLLECTION }));
			IResourceProvider repositoryResourceProvider = new DefaultResourceProvider(CommonPlugin.getInstance()
					.getResourceCaches());
			mResourceProvider = ResourceProviderDecorator.decorate(documentResourceProvider,
					repositoryResourceProvider, ResourceProviderDecorator.DecorateMode.FIRST_NONRESOLVING);
		}
		return mResourceProvider;
	}

	/**
	 * create default styles document change listener
	 * 
	 * @return {@link IReferencedDocumentChangeListener}
	 */
	protected IReferencedDocumentChangeListener createDocumentChangeListener() {
		return new IReferencedDocumentChangeListener() {

			@Override
			public void resourceChanged(DocumentName name) {
				// Wenn ein relevantes Dokument hier geändert wird, wird es nur
				// beim nächsten Aktivieren neu geladen.
				if (isAffectedResource(name)) {
					mDoUpdateContentsOnActivate = true;
				}
			}

			private boolean isAffectedResource(DocumentName name) {
				// Ignores null and the document edited here. Any other name counts only if it
				// equals one of the project's listed Default.styleCollection names; a listing
				// error also gives false.
				if (name != null && !name.equals(getCurrentDocumentName())) {
					FolderName baseFolder = FolderName.fromProjectName(getCurrentFile().getProject().getName());
					ResourceProviderResourceLoader resourceProvider = new ResourceProviderResourceLoader(getResourceProvider());

					try {
						// get default styles' style collections
						DocumentName[] styleCollections = resourceProvider.listResources(baseFolder,
								DocumentName.fromPath("Default.styleCollection"));
						
						if(styleCollections != null) {
							for(int i = 0; i < styleCollections.length; i++) {
								if(styleCollections[i].equals(name)) {
									return true;
								}
							}
							return false;
						} else {
							return false;
						}
					} catch (InvalidFolderNameException e) {
						return false;
					} catch (ResourceLoaderException e) {
						return false;
					}
				} else {
					return false;
				}
			}
		};
	}

	/**
	 * disposes the resource provider
	 */
	private void disposeResourceProvider() {
		// Hands the cached provider to DocumentResourceProvider.clear on dispose.
		DocumentResourceProvider.clear(mResourceProvider);
	}

	public DefaultStylesDesignerExceptionHandler getContentExceptionHandler() {
		return mContentExceptionHandler;
	}

	/**
	 * style reference resolver
	 * 
	 */
	private class StyleReferenceResolver implements StyleRefResolver {

		@SuppressWarnings({ "rawtypes", "unchecked" })
		@Override
		public <E extends ContentElement> Style<E> resolveStyleReference(String name, Class styleType) {
			List<StyleCollection> defaultStyleCollections = mDefaultStylesPage.getDefaultStyleCollections();

			// Collections are searched in list order and the first match by type and name wins. An
			// empty list or no match gives null.
			if (Utils.isNotEmpty(defaultStyleCollections)) {
				for (StyleCollection styleCollection : defaultStyleCollections) {
					Style<E> result = styleCollection.get(styleType, name);
					if (result != null) {
						return result;
					}
				}
			}

			return null;
		}
	}

	private Saveable getSaveable() {
		return mSaveable;
	}

	public Saveable[] getSaveables() {
		Saveable saveable = getSaveable();
		// Returns an array with either zero or one saveable, depending on whether a buffer is
		// connected.
		return (saveable != null ? new Saveable[] { saveable } : new Saveable[0]);
	}

	public Saveable[] getActiveSaveables() {
		return getSaveables();
	}

	@Override
	protected void setInputWithNotify(IEditorInput input) {
		doSetInput(input, true);
	}

	@Override
	protected void setInput(IEditorInput input) {
		doSetInput(input, false);
	}

	/**
	 * An equal input is ignored. Before the pages exist only the input is stored, as during init;
	 * afterwards the old buffer is disconnected first, then the new file is connected and
	 * reloaded.
	 */
	private void doSetInput(IEditorInput input, boolean withNotify) {
		IEditorInput previousInput = getEditorInput();
		if (previousInput != null && previousInput.equals(input))
			return;

		if (mPagesCreated)
			disconnectFileBuffer();
		if (withNotify)
			super.setInputWithNotify(input);
		else
			super.setInput(input);
		if (mPagesCreated) {
			IFile file = getCurrentFile();
			connectFileBuffer(file);
			updateContents();
		}
	}

	/**
	 * collapse all component and style elements
	 */
	public void collapseAll() {
		mDefaultStylesPage.collapseAll();
	}

	/**
	 * expand all component and style elements
	 */
	public void expandAll() {
		mDefaultStylesPage.expandAll();
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		if (adapter == IGotoMarker.class) {
			// A new navigator bound to this editor is returned on each request.
			return (T) new DefaultStylesDesignerGoToMarker(this);
		}
		return super.getAdapter(adapter);
	}

	/**
	 * Goto marker
	 * 
	 * 
	 */
	public class DefaultStylesDesignerGoToMarker implements IGotoMarker {

		private DefaultStylesDesignerEditor mDesigner;

		public DefaultStylesDesignerGoToMarker(DefaultStylesDesignerEditor designer) {
			mDesigner = designer;
		}

		@Override
		public void gotoMarker(IMarker marker) {
			try {
				ContentDesignerEditorInput.TargetEditorType targetEditorType = null;
				// Search markers go to the source page; every other marker type goes to the
				// designer page.
				String markerType = marker.getType();

				if (markerType.equals("org.eclipse.search.searchmarker")) {
					targetEditorType = ContentDesignerEditorInput.TargetEditorType.SOURCE;
				}

				EditorPart editor = getEditorByEditorType(targetEditorType);
				// The target tab is made active before the marker is passed to that page's own
				// IGotoMarker adapter, if it has one.
				mDesigner.setActiveEditor(editor);
				Object adapter = editor.getAdapter(IGotoMarker.class);
				if (adapter != null) {
					((IGotoMarker) adapter).gotoMarker(marker);
				}
			} catch (CoreException e) {
				// marker.getType throws CoreException if the marker no longer exists; that is only
				// logged.
				CommonPlugin.logError(getClass(), "Error by selecting marker.", e);
			}
		}

		/**
		 * get editor by editor type; any type other than SOURCE, including none, selects the designer page
		 * 
		 * @param targetEditorType
		 * @return {@link EditorPart} of the searched editor type
		 */
		private EditorPart getEditorByEditorType(ContentDesignerEditorInput.TargetEditorType targetEditorType) {
			EditorPart editor = null;
			// The target type is null for every marker that is not a search marker.
			editor = (EditorPart) (targetEditorType == ContentDesignerEditorInput.TargetEditorType.SOURCE
					? mSourcePage : mDefaultStylesPage);
			return editor;
		}
	}
}
