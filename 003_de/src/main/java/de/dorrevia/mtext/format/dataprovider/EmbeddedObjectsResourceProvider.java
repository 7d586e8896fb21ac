/*
 * Decorates another resource provider so that documents whose folder is the embedded folder are
 * served from an EmbeddedObjects instance, and everything else goes to the decorated provider.
 * Loading and name resolution both go through getEntry, which maps the document name to an entry
 * key with EmbeddedObjects.toEntryName. Listing first asks the decorated provider, then appends
 * the embedded entries when the base is a project folder. A null EmbeddedObjects makes every
 * lookup fall through.
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.docstore.content.AbstractContentData;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceFactory;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.docstore.resource.IResourceInfoCollection;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;

import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * Resource provider that provides an {@link EmbeddedObjects} object.
 */
public class EmbeddedObjectsResourceProvider extends ResourceProviderDecorator {
	private EmbeddedObjects mEmbeddedObjects;

	/**
	 * Creates a new object with an initial embedded object from which the embedded objects shall be loaded.
	 */
	public EmbeddedObjectsResourceProvider(EmbeddedObjects embeddedObjects) {
		mEmbeddedObjects = embeddedObjects;
	}

	/**
	 * Returns the embedded objects.
	 */
	public EmbeddedObjects getEmbeddedObjects() {
		return mEmbeddedObjects;
	}

	public void setEmbeddedObjects(EmbeddedObjects embeddedObjects) {
		mEmbeddedObjects = embeddedObjects;
	}

	@Override
	public IResource loadResource(FolderName base, DocumentName name, ResourceType resourceType, String password,
			Date validAt, String versionHash) throws ProviderException {
		// Password, validAt and versionHash play no part for embedded entries; they are only
		// passed on in the fallback.
		AbstractContentData entry = getEntry(base, name);
		if (entry != null) {
			Content content = new Content(entry);
			try {
				// The entry data is wrapped in a Content and built into a resource of the
				// requested type; any failure here is rethrown as a ProviderException.
				IResource resource = new ResourceFactory(true).createResource(resourceType, name, -1L, "", content,
						"UTF-8");
				return resource;
			} catch (Exception e) {
				throw new ProviderException(e);
			}
		} else {
			return super.loadResource(base, name, resourceType, password, validAt, versionHash);
		}
	}

	/**
	 * The base folder is ignored; only the folder of the name decides whether the embedded objects
	 * are consulted.
	 */
	protected AbstractContentData getEntry(FolderName base, DocumentName name) {
		EmbeddedObjects embeddedObjects = mEmbeddedObjects;
		if (!name.getFolderName().isEmbeddedFolder()) {
			return null;
		}

		return getEntryData(name, embeddedObjects);
	}

	/**
	 * Returns the embedded object data of a resource.
	 */
	public static byte[] getEntry(DocumentName name, EmbeddedObjects embeddedObjects) {
		// Returns the raw bytes, or null when embeddedObjects is null or has no such entry.
		AbstractContentData entryData = getEntryData(name, embeddedObjects);
		return entryData != null ? entryData.getContent() : null;
	}

	/**
	 * Returns the embedded object data of a resource.
	 */
	private static AbstractContentData getEntryData(DocumentName name, EmbeddedObjects embeddedObjects) {
		if (embeddedObjects != null) {
			// For example, embedded folder path "\pics\" and name "a.png" give "/pics/a.png", and
			// an empty folder path gives "a.png", which getEntry normalizes to "/a.png".
			String entryName = EmbeddedObjects.toEntryName(name);
			return embeddedObjects.getEntry(entryName);
		} else
			return null;
	}

	@Override
	public DocumentName resolveResourceName(FolderName base, DocumentName name, ResourceType resourceType, Date validAt)
			throws ProviderException {
		AbstractContentData entry = getEntry(base, name);
		if (entry != null) {
			// An embedded hit keeps the name exactly as passed in.
			return name;
		} else {
			return super.resolveResourceName(base, name, resourceType, validAt);
		}
	}

	@Override
	public void listResources(IResourceInfoCollection collection, FolderName base, String namePrefix,
			ResourceType resourceType, Date validAt, boolean recurseSubdirectories, Locale locale)
			throws ProviderException {
		super.listResources(collection, base, namePrefix, resourceType, validAt, recurseSubdirectories, locale);

		if (mEmbeddedObjects != null && base != null && base.isProjectFolder()) {
			Iterator<String> names = mEmbeddedObjects.getEntryNames();
			String entryName;
			while (names.hasNext()) {
				entryName = names.next();
				// Entries are stored with slash - Translate to backslash
				entryName = entryName.replace('/', '\\');
				FolderName folder;
				String name;
				ResourceType loadedResourceType;

				// Example: "/pics/a.png" becomes "\pics\a.png", so idx is 5, the subfolder is
				// "\pics" and the name is "a.png"; a top-level entry gives idx 0 and an empty
				// subpath.
				int idx = entryName.lastIndexOf('\\');
				if (idx > -1) {
					folder = new FolderName(FolderName.EMBEDDED_FOLDER_NAME, entryName.substring(0, idx));
					name = entryName.substring(idx + 1);
				} else {
					folder = FolderName.EMBEDDED_FOLDER_NAME;
					name = entryName;
				}
				loadedResourceType = ResourceType.fromFilename(name);

				// The prefix is checked against the bare file name only; a null or GENERIC type
				// accepts every entry, and otherwise the type derived from the file name must be
				// the same object as the requested type.
				if ((namePrefix == null || name.startsWith(namePrefix))
						&& ((resourceType == null || ResourceType.GENERIC.equals(resourceType)) || loadedResourceType == resourceType)) {
					collection.add((new ResourceInfo(0L, base, new DocumentName(folder, name), null, "",
							loadedResourceType, 0L, null, null)));
				}
			}
		}
	}
}
