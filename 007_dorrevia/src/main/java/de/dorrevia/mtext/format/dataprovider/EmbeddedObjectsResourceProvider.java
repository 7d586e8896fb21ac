/*
 * Serves resources from an EmbeddedObjects collection ahead of the decorated provider.
 * loadResource and resolveResourceName both ask getEntry, which looks up only names whose folder
 * is the embedded folder, turning the DocumentName into an entry key through
 * EmbeddedObjects.toEntryName. On a hit the entry is wrapped in a Content and built into a
 * resource; otherwise the call goes to super. listResources adds the embedded entries to the
 * decorated listing when the base is a project folder. The collection can be swapped with
 * setEmbeddedObjects, and while it is null no embedded lookup finds anything.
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
 * Decorator um einen Standard-ResourceProvider, welcher gebundene Resourcen berücksichtigt.
 */
public class EmbeddedObjectsResourceProvider extends ResourceProviderDecorator {

    /**
     * May be null; every lookup reads this field at call time, so a later setEmbeddedObjects
     * affects all following calls.
     */
    private EmbeddedObjects mEmbeddedObjects;

    /**
     * Erzeugen eines EmbeddedObjectsResourceProvider.
     * 
     * @param embeddedObjects Liste der gebunden Ressourcen.
     */
    public EmbeddedObjectsResourceProvider(EmbeddedObjects embeddedObjects) {
        super();
        mEmbeddedObjects = embeddedObjects;
    }

    /**
     * Rückgabe der Liste der gebunden Ressourcen.
     * 
     * @return Liste der gebunden Ressourcen.
     */
    public EmbeddedObjects getEmbeddedObjects() {
        return mEmbeddedObjects;
    }

    /**
     * Setzen der Liste der gebunden Ressourcen.
     * 
     * @param embeddedObjects Liste der gebunden Ressourcen.
     */
    public void setEmbeddedObjects(EmbeddedObjects embeddedObjects) {
        mEmbeddedObjects = embeddedObjects;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IResource loadResource(FolderName base, DocumentName name, ResourceType resourceType,
            String password, Date validAt, String versionHash) throws ProviderException {
        AbstractContentData entry = getEntry(base, name);
        if (entry != null) {
            Content content = new Content(entry);
            // Any exception from building the resource, checked or unchecked, leaves as a
            // ProviderException.
            try {
                IResource resource = new ResourceFactory(true).createResource(resourceType, name,
                        -1L, "", content, "UTF-8");
                return resource;
            }
            catch (Exception e) {
                throw new ProviderException(e);
            }
        }
        // Reached for names outside the embedded folder and for embedded-folder names that have no
        // entry.
        return super.loadResource(base, name, resourceType, password, validAt, versionHash);
    }

    /**
     * The base folder is ignored; only the document's own folder decides whether the collection is
     * consulted.
     */
    protected AbstractContentData getEntry(FolderName base, DocumentName name) {
        EmbeddedObjects embeddedObjects = mEmbeddedObjects;
        // Names outside the embedded folder never reach the collection, so an entry cannot shadow
        // an ordinary resource of the same name.
        if (!name.getFolderName().isEmbeddedFolder()) {
            return null;
        }
        return getEntryData(name, embeddedObjects);
    }

    /**
     * Unlike the instance lookup, this static variant skips the embedded-folder check and returns
     * the raw bytes, or null if there is no collection or no entry.
     */
    public static byte[] getEntry(DocumentName name, EmbeddedObjects embeddedObjects) {
        AbstractContentData entryData = getEntryData(name, embeddedObjects);
        return entryData!=null ? entryData.getContent() : null;
    }

    
    /**
     * Example: if the embedded-relative folder path is "\sub\" and the name is "logo.png",
     * toEntryName gives "/sub/logo.png", the form setEntry stores keys in.
     */
    private static AbstractContentData getEntryData(DocumentName name, EmbeddedObjects embeddedObjects) {
        if (embeddedObjects != null) {
            String entryName = EmbeddedObjects.toEntryName(name);
            return embeddedObjects.getEntry(entryName);
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DocumentName resolveResourceName(FolderName base, DocumentName name,
            ResourceType resourceType, Date validAt) throws ProviderException {
        AbstractContentData entry = getEntry(base, name);
        if (entry != null) {
            // The name is returned unchanged, so resolution stops at the embedded entry.
            return name;
        }
        return super.resolveResourceName(base, name, resourceType, validAt);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void listResources(IResourceInfoCollection collection, FolderName base,
            String namePrefix, ResourceType resourceType, Date validAt,
            boolean recurseSubdirectories, Locale locale) throws ProviderException {
        // The decorated listing comes first; embedded entries are appended afterwards without
        // checking for duplicates.
        super.listResources(collection, base, namePrefix, resourceType, validAt,
                recurseSubdirectories, locale);
        if (mEmbeddedObjects != null && base != null && base.isProjectFolder()) {
            for(Iterator<String> names = mEmbeddedObjects.getEntryNames() ; names.hasNext() ; ) {
                String entryName = names.next();
                // Keys use forward slashes; converting them lets the last backslash split folder
                // from name. Example: "/sub/logo.png" gives idx 4, folder sub-path "\sub" and name
                // "logo.png".
                entryName = entryName.replace('/','\\');
                FolderName folder;
                String name;
                int idx = entryName.lastIndexOf('\\');
                if (idx>-1) {
                    folder = new FolderName(FolderName.EMBEDDED_FOLDER_NAME,entryName.substring(0,idx));
                    name = entryName.substring(idx+1);
                }
                else {
                    folder = FolderName.EMBEDDED_FOLDER_NAME;
                    name = entryName;
                }
                ResourceType loadedResourceType = ResourceType.fromFilename(name);
                // The prefix is matched against the file name only, not the folder; a null or
                // GENERIC type accepts every entry.
                if ((namePrefix!=null && !name.startsWith(namePrefix)) ||
                    (resourceType!=null && !ResourceType.GENERIC.equals(resourceType) &&
                            loadedResourceType!=resourceType)) {
                    continue;
                }
                // Each entry is reported under the embedded folder, so passing this DocumentName
                // back to loadResource reaches getEntry.
                collection.add(new ResourceInfo(0L, base, new DocumentName(folder, name), null, "",
                        loadedResourceType, 0L, null, null));
            }
        }
    }

}
