/*
 * Decorates another resource provider so that resources open in editors are read from their live
 * text buffers, and so that edits and workspace changes are reported to an
 * IReferencedDocumentChangeListener. loadResource looks up the workspace file's text file buffer.
 * If one exists, it builds the resource from the buffer's current text as UTF-8 and registers the
 * document, so a shared document listener reports later edits. If none exists, the path is
 * remembered, and the buffer-manager listener registers the document once an editor opens it.
 * Types in the resource-change list get a single workspace resource change listener. Notifications
 * are queued through DelayedExecuteScheduler, and dispose or the static clear detaches everything.
 */
package de.dorrevia.mtext.workbench.common.provider;

import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.provider.AbstractResourceChangeListener;
import de.dorrevia.mtext.docstore.provider.IResourceChangeListener;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceChangeListenerUtil;
import de.dorrevia.mtext.docstore.provider.ResourceFactory;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.workbench.common.DelayedExecuteScheduler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.filebuffers.IFileBuffer;
import org.eclipse.core.filebuffers.IFileBufferListener;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.xml.sax.SAXException;

/**
 * Provider for resources used an an mtext editor.
 */
public class DocumentResourceProvider extends ResourceProviderDecorator {
	/**
	 * Listens on the global text file buffer manager and acts only on creation, disposal and
	 * moves, so tracking follows buffers as editors open and close them.
	 */
	private class TextFileBufferListener implements IFileBufferListener {
		@Override
		public void bufferContentAboutToBeReplaced(final IFileBuffer buffer) {
		}
		@Override
		public void bufferContentReplaced(final IFileBuffer buffer) {
		}
		@Override
		public void bufferCreated(final IFileBuffer buffer) {
			if (buffer instanceof ITextFileBuffer) {
				final ITextFileBuffer textBuffer = (ITextFileBuffer) buffer;
				final IPath location = textBuffer.getLocation();
				// Only paths that loadResource asked for earlier without finding a buffer are
				// registered here; buffers for unrelated files are ignored.
				if (mNotFoundDocuments.contains(location)) {
					mNotFoundDocuments.remove(location);
					
					final DocumentName name = PathUtil.toDocumentName(location);

					registerDocument(textBuffer, name);
				}
			}
		}
		@Override
		public void bufferDisposed(final IFileBuffer buffer) {
			if (buffer instanceof ITextFileBuffer) {
				ITextFileBuffer textBuffer = (ITextFileBuffer) buffer;
				final IPath location = textBuffer.getLocation();
				final IDocument document = textBuffer.getDocument();
				// Removing by document both stops tracking and tells whether this provider was
				// tracking it; a null name means the buffer was never registered.
				DocumentName name = mModelDocuments.remove(document);
				if (name != null) {
					// Returning the path to the not-found set lets bufferCreated register the
					// document again if the file is reopened.
					mNotFoundDocuments.add(location);
					document.removeDocumentListener(mDocumentListener);
				}
			}
		}
		@Override
		public void dirtyStateChanged(final IFileBuffer buffer, final boolean isDirty) {
		}
		@Override
		public void stateChangeFailed(final IFileBuffer buffer) {
		}
		@Override
		public void stateChanging(final IFileBuffer buffer) {
		}
		@Override
		public void stateValidationChanged(final IFileBuffer buffer, final boolean isStateValidated) {
		}
		@Override
		public void underlyingFileDeleted(final IFileBuffer buffer) {
		}
		@Override
		public void underlyingFileMoved(final IFileBuffer buffer, final IPath target) {
			// A move is handled as a disposal: the document is dropped and the buffer's path is
			// marked not found.
			bufferDisposed(buffer);
		}
	}

	/**
	 * Documents being listened to, mapped to the name reported on change; keyed by IDocument
	 * because the document listener receives only the document.
	 */
	private final Map<IDocument, DocumentName> mModelDocuments = new HashMap<IDocument, DocumentName>();
	/**
	 * Workspace paths requested by loadResource with no open buffer yet; entries are consumed by
	 * bufferCreated.
	 */
	private final Set<IPath> mNotFoundDocuments = new HashSet<IPath>();

	private IReferencedDocumentChangeListener mDocumentChangeListener;
	private IDocumentListener mDocumentListener;
	
	private TextFileBufferListener mFileBufferListener;
	/**
	 * Types whose open-buffer contents are used and whose edits are reported; stays empty when the
	 * constructor gets null, so nothing is tracked this way.
	 */
	private List<ResourceType> mEnabledDocumentChangeTypes = Collections.emptyList();
	private List<ResourceType> mEnabledResourceChangeTypes = Collections.emptyList();

	private IResourceChangeListener mResourceChangeListener;
	
	public DocumentResourceProvider(IReferencedDocumentChangeListener documentChangeListener,
			List<ResourceType> enabledDocumentChangeTypes,
			List<ResourceType> enabledResourceChangeTypes) {
		mDocumentChangeListener = documentChangeListener;
		mFileBufferListener = new TextFileBufferListener();
		// The buffer listener stays attached from construction until clear runs, so an instance
		// that is never disposed keeps receiving buffer events.
		ITextFileBufferManager.DEFAULT.addFileBufferListener(mFileBufferListener);
		if (enabledDocumentChangeTypes != null) {
			mEnabledDocumentChangeTypes = enabledDocumentChangeTypes;
		}
		if (enabledResourceChangeTypes != null) {
			mEnabledResourceChangeTypes = enabledResourceChangeTypes;
		}
	}

	/**
	 * By default, model, data binding, template and include documents are tracked through editor
	 * buffers, and data models and JavaScript through resource change events.
	 */
	public DocumentResourceProvider(IReferencedDocumentChangeListener editor) {
		this(editor, Arrays.asList(ResourceType.MODEL, ResourceType.DOCUMENT_DATA_BINDING,
				    ResourceType.TEMPLATE, ResourceType.INCLUDE_DOCUMENT),
			Arrays.asList(ResourceType.DATA_MODEL, ResourceType.JAVASCRIPT));
	}

	@Override
	public IResource loadResource(FolderName base, DocumentName resourceName, ResourceType resourceType, String password,
			Date validAt, String versionId) throws ProviderException {
		checkIsAbsolute(resourceName);

		// resources must be within a workspace
		if (resourceName.getFolderName().isProjectSubfolder()) {
			// get resource type
			ResourceType actualResourceType = resourceType;
			// A GENERIC request is classified by its file name so it can match the enabled-type
			// lists.
			if (ResourceType.GENERIC.equals(resourceType)) {
				actualResourceType = ResourceType.fromFilename(resourceName.getName());
			}
			boolean documentChangesEnabled = mEnabledDocumentChangeTypes.contains(actualResourceType);
			if (documentChangesEnabled) {
				String fullResourceName = resourceName.getFullName();
				String workspaceResourceName = PathUtil.toWorkspacePath(fullResourceName);
				// A name with no workspace member is delegated straight to the decorated provider.
				org.eclipse.core.resources.IResource wsResource = ResourcesPlugin.getWorkspace().getRoot().findMember(PathUtil.fromDocumentName(workspaceResourceName, resourceType));
				if (wsResource != null) {
					IPath location = wsResource.getFullPath();
					// A null result means no editor currently holds a buffer for the file.
					ITextFileBuffer cachedEntry = ITextFileBufferManager.DEFAULT.getTextFileBuffer(location,
							LocationKind.NORMALIZE);
					if (cachedEntry != null) {
						IDocument document = cachedEntry.getDocument();
						// The buffer text is used instead of the stored file so unsaved edits are
						// visible to the caller.
						String documentContent = document.get();
						byte[] data;
						try {
							// UTF-8 is a charset every Java platform must support, so the empty
							// fallback is not expected to run.
							data = documentContent.getBytes("UTF-8");
						} catch (UnsupportedEncodingException e) {
							data = new byte[0];
						}
						IResource result;
						try {
							ResourceFactory factory = new ResourceFactory(true);
							resourceName = fixNameExtension(resourceName, resourceType);
							result = factory.createResource(resourceType, resourceName, -1, WorkspaceResourceProvider.getResourceDescription(wsResource), new Content(data), "UTF-8");
						} catch (IOException e) {
							throw new ProviderException(e);
						} catch (SAXException e) {
							throw new ProviderException(e);
						} catch (ParserConfigurationException e) {
							throw new ProviderException(e);
						}
						// Registration happens only after the resource was built, so a parse
						// failure leaves the document untracked.
						registerDocument(cachedEntry, resourceName);
						return result;
					}
					// The resource itself then comes from the decorated provider below; the path
					// waits for bufferCreated.
					mNotFoundDocuments.add(location);
				} else {
					return super.loadResource(base, resourceName, resourceType, password, validAt, versionId);
				}
			}
			// Reached for types not tracked through buffers and for tracked types without an open
			// buffer.
			if (mEnabledResourceChangeTypes.contains(actualResourceType)) {
				addResourceChangeListener();
			}
		} else {
			// Names outside a project subfolder are reported as not found instead of being
			// delegated.
			throw newResourceNotFoundException(base, resourceName, resourceType, validAt, null);

		}
		return super.loadResource(base, resourceName, resourceType, password, validAt, versionId);
	}

	/**
	 * Created once and shared by all registered documents; each change is mapped back to the
	 * document's name.
	 */
	private IDocumentListener getDocumentListener() {
		if (mDocumentListener == null) {
			mDocumentListener = new IDocumentListener() {
				public void documentAboutToBeChanged(DocumentEvent event) {
				}

				public void documentChanged(DocumentEvent event) {
					DocumentName name = mModelDocuments.get(event.getDocument());
					if (name != null) {
						fireReferencedResourceChanged(name);
					}
				}
			};
		}
		return mDocumentListener;
	}

	private void clear() {
		for (IDocument document : mModelDocuments.keySet()) {
			// This must run before mDocumentListener is nulled below, or the registered listener
			// instance could not be removed.
			document.removeDocumentListener(mDocumentListener);
		}
		mModelDocuments.clear();
		mNotFoundDocuments.clear();
		ITextFileBufferManager.DEFAULT.removeFileBufferListener(mFileBufferListener);
		if (mResourceChangeListener != null) {
			ResourceChangeListenerUtil.removeResourceChangeListener(this, mResourceChangeListener);
		}
		mDocumentListener = null;
		// With the callback gone, already queued notifications do nothing when they run.
		mDocumentChangeListener = null;
	}

	@Override
	public void dispose() {
		clear();
		super.dispose();
	}

	private void registerDocument(ITextFileBuffer textBuffer, DocumentName name) {
		IDocument document = textBuffer.getDocument();
		// The first name registered for a document is kept. Adding the listener again has no
		// effect, because IDocument ignores a listener that is already registered.
		if (!mModelDocuments.containsKey(document)) {
			mModelDocuments.put(document, name);
		}
		document.addDocumentListener(getDocumentListener());
	}

	/**
	 * Created at most once per provider, and changes are forwarded only for file names whose type
	 * is in the resource-change list.
	 */
	private void addResourceChangeListener() {
		if (mResourceChangeListener == null) {
			mResourceChangeListener = new AbstractResourceChangeListener() {
				public void resourceCacheInvalidated() {
				}
				@Override
				public void resourceChanged(DocumentName resourceName) {
					ResourceType resourceType = ResourceType.fromFilename(resourceName.getName());
					if (mEnabledResourceChangeTypes.contains(resourceType)) {
						fireReferencedResourceChanged(resourceName);
					}
				}
			};
			ResourceChangeListenerUtil.addResourceChangeListener(this, mResourceChangeListener);
		}
	}

	/**
	 * The notification is queued on the scheduler under this provider instead of being called
	 * directly. The callback is checked again at run time because clear may have nulled it in
	 * between.
	 */
	private void fireReferencedResourceChanged(final DocumentName documentName) {
		if (mDocumentChangeListener != null) {
			DelayedExecuteScheduler.getInstance().add(this, new Runnable() {
					@Override
					public void run() {
						if (mDocumentChangeListener != null) {
							mDocumentChangeListener.resourceChanged(documentName);
						}
					}
				});
		}
	}

	public IReferencedDocumentChangeListener getDocumentChangeListener() {
		return mDocumentChangeListener;
	}

	public void setDocumentChangeListener(IReferencedDocumentChangeListener documentChangeListener) {
		mDocumentChangeListener = documentChangeListener;
	}

	/**
	 * Walks a decorator chain from the outside inward and clears only the first
	 * DocumentResourceProvider found; a provider that is not a decorator is left untouched.
	 */
	public static void clear(IResourceProvider resourceProvider) {
		if (resourceProvider instanceof ResourceProviderDecorator) {
			do {
				if (resourceProvider instanceof DocumentResourceProvider) {
					((DocumentResourceProvider) resourceProvider).clear();
					break;
				}
				resourceProvider = (resourceProvider instanceof ResourceProviderDecorator) ? 
						((ResourceProviderDecorator) resourceProvider).getDecorated() : null;
			} while (resourceProvider != null);
		}
	}
}
