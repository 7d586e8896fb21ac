/*
 * Keeps folder-hash resources in a caller-supplied in-memory map instead of writing them to a
 * store, and relays workspace resource changes to this object's own subscribers. The constructor
 * registers an inner listener with the Eclipse workspace and dispose removes it, so dispose must
 * be called to stop the events. Every storeResource overload ends in the nine-argument one, which
 * caches content only for the FOLDER_HASH type and returns a fixed handle. Any other type stores
 * nothing and gets null back.
 */
package de.dorrevia.mtext.workbench.common.provider;

import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.i18n.LocalizedStringResolver;
import de.dorrevia.mtext.docstore.provider.IResourceStorage;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceChanger;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.MultiProperties;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.resources.ResourcesPlugin;

public class WorkspaceListResourceProviderStorage extends ResourceChanger implements IResourceStorage {

	/**
	 * Held by reference, so the caller sees every entry stored here; entries are keyed by document
	 * name, and storing the same name again replaces the earlier content.
	 */
	private Map<DocumentName, Content> mListResourcesCache;

	/**
	 * Created once at construction so that dispose removes the very instance the constructor
	 * registered.
	 */
	private ResourceChangeListener mListener = new ResourceChangeListener();

	public WorkspaceListResourceProviderStorage(Map<DocumentName, Content> hashesCache) {
		mListResourcesCache = hashesCache;

		// The listener is live from the moment this object exists, until dispose is called.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(mListener);
	}

	public void dispose() {
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(mListener);
	}

	public DocumentName[] listResources(FolderName folder) throws ProviderException {
		throw new UnsupportedOperationException("Not yet implemented method");
	}

	public void deleteResource(DocumentName name) throws ProviderException {
		throw new UnsupportedOperationException("Not yet implemented method");
	}

	public IVersionInfo getVersionInfo() throws ProviderException {
		throw new UnsupportedOperationException("Not yet implemented method");
	}

	/**
	 * Does nothing, matching isVersioning returning false.
	 */
	public void storeVersionInfo() throws ProviderException {
	}

	public IResourceHandle storeResource(DocumentName name, String title, String description,
		ResourceType resourceType, InputStream content, InputStream info, Date activationDate)
		throws ProviderException {
		// The nine-argument overload never reads versionId or remoteHash, so -1 and null only fill
		// the signature.
		return storeResource(name, title, description, resourceType, content, info, activationDate, -1, null);
	}

	public void storeResource(DocumentName name, String title, String description, ResourceType resourceType,
		Content content) throws ProviderException {
		try {
			// Passes the compressed byte stream with no info or activation date and drops the
			// returned handle; for any type but FOLDER_HASH nothing is kept.
			storeResource(name, title, description, resourceType, content.getCompressedDataStream(), null, null);
		} catch (Content.ContentCompressionException e) {
			throw new ProviderException(e);
		}
	}

	/**
	 * Does nothing, since storeResource puts content straight into the map and stages nothing to
	 * commit.
	 */
	public void commitResourceChanges(IResourceHandle[] modifiedResources, Date activationDate,
		boolean updateLastActivationTimestamp) throws ProviderException {
	}

	public void updateResource(IResourceHandle handle, String title, String description) throws ProviderException {
		throw new UnsupportedOperationException("Not yet implemented method");
	}

	private class ResourceChangeListener extends CommonResourceChangeListener {
		@Override
		protected void resourceChanged(DocumentName resourceName) {
			// Goes through the outer instance so that subscribers of this storage receive each
			// name the workspace listener reports, via the inherited ResourceChanger.
			WorkspaceListResourceProviderStorage.this.fireResourceChanged(resourceName);
		}
	}

	public IResourceHandle storeResourceRemoval(DocumentName name, ResourceType resourceType, Date activationDate)
		throws ProviderException {
		throw new UnsupportedOperationException("Not yet implemented method");
	}

	public boolean isVersioning() {
		return false;
	}

	public void storeMetadata(DocumentName resourceName, MultiProperties values) throws ProviderException {
		throw new UnsupportedOperationException("Not yet implemented method");
	}

	public void storeMetadataDescriptions(String name, String[] values, String[] descriptions, Locale locale)
		throws ProviderException {
		throw new UnsupportedOperationException("Not yet implemented method");
	}

	public IResourceHandle storeResource(DocumentName name, String title, String description,
		ResourceType resourceType, InputStream content, InputStream info, Date activationDate, long versionId,
		String remoteHash) throws ProviderException {
		// only folder hashes are kept, in the in-memory cache
		if (ResourceType.FOLDER_HASH.equals(resourceType)) {
			try {
				// An IOException while building Content from the stream leaves the map unchanged
				// and surfaces as ProviderException.
				mListResourcesCache.put(name, new Content(content));
			} catch (IOException e) {
				throw new ProviderException(e);
			}

			// The handle reports not new, document id -1 and version 0 for every cached folder
			// hash, as no ids or versions are assigned here.
			return new IResourceHandle() {
				public boolean isNew() {
					return false;
				}

				public DocumentName getFullName() {
					return name;
				}

				public long getDocumentId() {
					return -1;
				}

				public long getVersionNumber() {
					return 0;
				}
			};
		}
		// The content stream is never read for these types.
		return null;
	}

	public void removeFolder(FolderName folderName) throws ProviderException {
		throw new UnsupportedOperationException("Not yet implemented method");
	}

	public void createFolder(FolderName folderName) throws ProviderException {
		throw new UnsupportedOperationException("Not yet implemented method");
	}

	public void createFolder(FolderName folder, String name) throws ProviderException {
		// Builds the child folder name, so it behaves exactly as the one-argument createFolder.
		createFolder(new FolderName(folder, name));
	}

	public void storeDescription(DocumentName documentName, ResourceType resourceType, String description)
		throws ProviderException {
		throw new UnsupportedOperationException("Not yet implemented method");
	}

	@Override
	public void updateResourceTitleTranslation(DocumentName name, LocalizedStringResolver bundle, Locale locale)
		throws ProviderException {
		throw new UnsupportedOperationException("Not yet implemented method");
	}

	public String computeDocumentHash(DocumentName name, ResourceType resourceType) throws ProviderException {
		// Always null; no hash is computed for any resource.
		return null;
	}

	public void updateResourceTitleTranslation(DocumentName name, String localeID, String title, String description)
		throws ProviderException {
		throw new UnsupportedOperationException("Not yet implemented method");
	}

	public void updateResourceTitleTranslation(IResourceHandle handle, String localeID, String title,
		String description) throws ProviderException {
		throw new UnsupportedOperationException("Not yet implemented method");
	}

}
