/*
 * Serves documents from the classpath: the outer provider hands the base provider a ResourceStore
 * whose encoding is either given or read from configuration. The store turns folder and document
 * names into slash-separated resource paths, trying each with and without a "/lib" prefix and
 * remembering the variant that last matched. It then reads the stream into Content and builds the
 * resource through a ResourceFactory. Listings come from an index filled once from every
 * "Meta-inf/content.xml" until dropCaches resets it. Resolved names, misses included, go to a
 * separate cache that dropCaches leaves alone.
 */
package de.dorrevia.mtext.format.resource;

import de.dorrevia.mtext.api.FilterField;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.model.Compression;
import de.dorrevia.mtext.docstore.model.ListFilter;
import de.dorrevia.mtext.docstore.model.StringListFilter;
import de.dorrevia.mtext.docstore.model.VirtualTreeListFilter;
import de.dorrevia.mtext.docstore.provider.AbstractResourceProvider;
import de.dorrevia.mtext.docstore.provider.BaseDefaultResourceProvider;
import de.dorrevia.mtext.docstore.provider.Cache;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourceProviderFactory;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceCaches;
import de.dorrevia.mtext.docstore.provider.ResourceFactory;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.docstore.resource.Facet;
import de.dorrevia.mtext.docstore.resource.FolderHashResource;
import de.dorrevia.mtext.docstore.resource.IResourceInfoCollection;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderInfo;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IFacet;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.util.context.Context;
import de.dorrevia.util.context.ContextException;
import de.dorrevia.util.seriem.SerieMContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Resource provider that loads resources from the classpath.
 */
public class ResourceLocatorResourceProvider extends BaseDefaultResourceProvider {

    public ResourceLocatorResourceProvider() {
        // The encoding is read once, when the provider is built; readEncodingConfiguration falls
        // back to "UTF-8".
        super(new ResourceStore(readEncodingConfiguration()));
    }

    /**
     * Constructor that allows to explicitely set the encoding to use when loading resources.
     * @param encoding the encoding to use
     */
    public ResourceLocatorResourceProvider(String encoding) {
        this(new ResourceStore(encoding));
    }

    protected ResourceLocatorResourceProvider(ResourceStore resourceStore) {
        super(resourceStore);
    }

    /**
     * Constructor that allows to use a custom ResourceCaches set.
     * @param resourceStore the resource store used to fetch/store/validate resource data
     * @param resourceCaches the caches to use
     */
    protected ResourceLocatorResourceProvider(ResourceStore resourceStore, ResourceCaches resourceCaches){
        super(resourceStore, resourceCaches, null);
    }

    /**
     * Determine what to use for encoding. Checks under "Encoding" in the sections
     * "MTextClient" and "LocalMText".
     * @return the configured encoding or "UTF-8" if none was found
     */
    private static String readEncodingConfiguration() {
        // get configuration
        Context context;
        try {
            // A missing configuration context does not stop construction; the default encoding is
            // used instead.
            context = SerieMContext.getInstance();
        } catch (ContextException e) {
            return "UTF-8";
        }

        return context.getString(new String[] { "MTextClient", "LocalMText" }, "Encoding", "UTF-8");
    }

    protected static class ResourceStore extends AbstractResourceProvider {
        protected final ResourceFactory mResourceFactory = new ResourceFactory(true);
        private final ResourceInfoCache mCache = new ResourceInfoCache();
        /**
         * Keyed by the requested name, or by the name plus an extension when that matched; a null
         * value records a name that was not found. dropCaches does not clear it.
         */
        private Cache<DocumentName, DocumentName> mResolvedNameCache = new Cache<DocumentName, DocumentName>(1024, .75f, 65536L, 1L) {
        };
        /**
         * Set before reading, so content.xml files are read at most once until caches are dropped,
         * even when reading fails.
         */
        private boolean mLoaded = false;
        protected String mEncoding;
        /**
         * Chooses which path variant getResourcePath tries first. It starts false, so the first
         * attempt is without "/lib", and flips only when the other variant is found.
         */
        protected boolean mPreferWithLib;

        protected ResourceStore(String encoding) {
            mEncoding = encoding;
        }

        /**
         * Create a resource path for a document in a folder.
         * <p/>
         * Only uses "/" as directory separator.
         *
         * @param folder         given folder, may be null
         * @param documentName   given name of the document
         * @param withLib prepend "/lib"
         * @return resource path
         */
        protected static String makeResourcePath(FolderName folder, String documentName, boolean withLib) {
            // Example: folder "\library\proj", document "a.mtt", withLib true gives "/lib", then
            // "\proj", so "/lib\proj", then "/lib/proj/", and finally "/lib/proj/a.mtt". A null
            // folder without lib gives "/a.mtt".
            StringBuffer result = new StringBuffer();
            String name = (folder == null) ? "" : folder.getName();

            if (withLib) {
                result.append("/lib");
            }
            // The "\library" prefix is removed so the library folder maps onto the classpath root
            // or onto "/lib".
            if (name.startsWith("\\library")) {
                name = name.substring("\\library".length());
            }
            // A leading slash is added only when the name doesn't already begin with a backslash,
            // which the loop below turns into '/'.
            if (!name.startsWith("\\")) {
                result.append("/");
            }
            result.append(name);
            for (int i = 0; i < result.length(); i++) {
                if (result.charAt(i) == '\\') {
                    result.setCharAt(i, '/');
                }
            }
            // Ensures the document name is separated from the folder part by a slash.
            if (result.length() == 0 || result.charAt(result.length() - 1) != '/') {
                result.append("/");
            }

            result.append(documentName);

            return result.toString();
        }

        /**
         * Return the possible path of the resource, trying paths with and without "/lib" inserted and
         * remembering which variant was found.
         *
         * @param resourceType     given resource type
         * @param folder           given folder name
         * @param documentName     given document name
         * @return resource path
         */
        protected String getResourcePath(ResourceType resourceType, FolderName folder, String documentName) {
            boolean withLib = mPreferWithLib;

            String result = makeResourcePath(folder, documentName, withLib);
            // If the preferred variant is missing, the other variant is returned even when it is
            // missing too. Example: with the preference false and the resource only at "/lib/x",
            // "/lib/x" is returned and later lookups try "/lib" first.
            if (!resourceExists(resourceType, result)) {
                result = makeResourcePath(folder, documentName, !withLib);
                if (resourceExists(resourceType, result)) {
                    mPreferWithLib = !withLib;
                }
            }

            return result;
        }

        /**
         * Get the URL of a resource.
         *
         * @param resource given resource
         * @return the URL of the resource
         */
        protected URL getResource(String resource) {
            return getClass().getResource(resource);
        }

        /**
         * Check whether a resource exists.
         *
         * @param resourceType     given resource type
         * @param resourcePath     given resource path
         * @return <code>true</code> if it exists
         */
        protected boolean resourceExists(ResourceType resourceType, String resourcePath) {
            // resourceType plays no part here. The lookup goes through the runtime class, so a
            // path beginning with "/" is resolved from the classpath root by that class's loader.
            if (getClass().getResource(resourcePath) != null) {
                return true;
            }
            return false;
        }

        @Override
        public IResource loadResource(FolderName base, DocumentName name, ResourceType resourceType, String password,
                Date validAt, String versionHash) throws ProviderException {
            // The name is adjusted for the type and must be absolute before any path is built from
            // it.
            name = fixNameExtension(name, resourceType);
            checkIsAbsolute(name);

            // An empty document name yields null instead of an exception.
            if (name.getName().length() == 0) {
                return null;
            }

            String path = getResourcePath(resourceType, name.getFolderName(), name.getName());
            InputStream in = getResourceAsStream(path);
            // If the exact name has no stream, each default extension of the type is appended in
            // turn, or the generic mtext extensions if the type lists none; the first stream found
            // wins.
            if (in == null) {
                String[] extensions = resourceType.getDefaultExtensions();
                if (extensions.length == 0) {
                    extensions = ResourceType.DEFAULT_MTEXT_EXTENSIONS;
                }
                for (int i = 0; i < extensions.length; i++) {

                    path = getResourcePath(resourceType, name.getFolderName(), name.getName() + extensions[i]);
                    in = getResourceAsStream(path);
                    if (in != null) {
                        break;
                    }
                }
            }
            if (in == null) {
                throw newResourceNotFoundException(base, name, resourceType, validAt, null);
            }

            // The stream is closed whether or not building succeeds. An IOException on close is
            // rethrown as a ProviderException, which replaces the returned resource or any earlier
            // exception.
            try {
                Content content;
                try {
                    // Compressed types are read as ZIP content; all others are read as they are.
                    content = resourceType.isCompressed() ? new Content(in, Compression.ZIP) : new Content(in);
                } catch (IOException e) {
                    throw new ProviderException(e);
                }

                return createResource(name, resourceType, content);
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    throw new ProviderException(e);
                }
            }
        }

        protected InputStream getResourceAsStream(String path) {
            return getClass().getResourceAsStream(path);
        }

        protected IResource createResource(DocumentName name, ResourceType resourceType, Content content) throws ProviderException {
            try {
                // Checked I/O and XML parsing failures from the factory all surface as
                // ProviderException.
                return mResourceFactory.createResource(resourceType, name, -1, "", content, mEncoding);
            } catch (IOException e) {
                throw new ProviderException(e);
            } catch (SAXException e) {
                throw new ProviderException(e);
            } catch (ParserConfigurationException e) {
                throw new ProviderException(e);
            }
        }

        private void readContentXml(URL url) throws IOException {
            InputStream stream = url.openStream();
            try {
                ContentXmlReader reader = new ContentXmlReader();
                reader.readContentXml(stream, mCache);
            } finally {
                stream.close();
            }
        }

        private void loadCache() throws ProviderException {
            if (!mLoaded) {
                // Because the flag is set first, entries read before a failure stay in mCache and
                // no further reading happens until dropCaches.
                mLoaded = true;
                try {
                    // Every classpath entry holding this resource is read into the one shared
                    // index, in the order the class loader returns them.
                    Enumeration result = getClass().getClassLoader().getResources("Meta-inf/content.xml");
                    while (result.hasMoreElements()) {
                        URL entry = (URL) result.nextElement();
                        readContentXml(entry);
                    }
                } catch (IOException e) {
                    throw new ProviderException(e);
                }
            }
        }

        public void listResources(IResourceInfoCollection collection, FolderName base, String prefix,
                ResourceType resourceType, Date validAt, boolean recurseSubdirectories, Locale locale)
            throws ProviderException {
            loadCache();
            listFolder(collection, prefix, resourceType, base, recurseSubdirectories);
        }

        private void listFolder(IResourceInfoCollection collection, String prefix, ResourceType resourceType,
                                FolderName currentFolder, boolean recurseSubdirectories) {
            // Keeps only entries of exactly the requested type. A null prefix admits all of them;
            // otherwise the prefix is matched against the document name without its folder.
            for (ResourceInfo resourceInfo : mCache.getResources(currentFolder)) {
                if (resourceInfo.getResourceType() == resourceType) {
                    if (prefix == null) {
                        collection.add(resourceInfo);
                    } else {
                        if (resourceInfo.getName().getName().startsWith(prefix)) {
                            collection.add(resourceInfo);
                        }
                    }
                }
            }
            // Recurses depth-first through the subfolders known to the index, not through the
            // classpath itself.
            if (recurseSubdirectories) {
                for (FolderName subfolder : mCache.getSubfolders(currentFolder)) {
                    listFolder(collection, prefix, resourceType, subfolder, recurseSubdirectories);
                }
            }
        }

        @Override
        public DocumentName resolveResourceName(FolderName base, DocumentName name, ResourceType resourceType, Date validAt)
                throws ProviderException {
            checkIsAbsolute(name);
            // Also returns names earlier recorded with a null value, so a known miss is not
            // searched again.
            if (mResolvedNameCache.containsKey(name)) {
                return mResolvedNameCache.find(name);
            }

            String[] extensions = resourceType.getDefaultExtensions();
            // A bare name that earlier resolved with an extension was cached only under the
            // extended name. This loop finds it: "x" resolved as "x.ext" is found again when "x"
            // is requested. Unlike loadResource, there is no fallback when the type lists no
            // extensions.
            for (String extension : extensions) {
                DocumentName resolved = new DocumentName(name.getFolderName(), name.getName() + extension);
                if (mResolvedNameCache.containsKey(resolved)) {
                    return mResolvedNameCache.find(resolved);
                }
            }

            // The exact name is tried before any extension, and a hit is cached under the name
            // that matched.
            String path = getResourcePath(resourceType, name.getFolderName(), name.getName());
            if (resourceExists(resourceType, path)) {
                mResolvedNameCache.add(name, name);
                return name;
            }
            for (String extension : extensions) {
                path = getResourcePath(resourceType, name.getFolderName(), name.getName() + extension);
                if (resourceExists(resourceType, path)) {
                    DocumentName resolved = new DocumentName(name.getFolderName(), name.getName() + extension);
                    mResolvedNameCache.add(resolved, resolved);
                    return resolved;
                }
            }
            // A later classpath addition stays unresolved for this name while the entry remains,
            // because dropCaches does not clear this cache.
            mResolvedNameCache.add(name, null);
            return null;
        }

        @Override
        public void dropCaches() {
            // Clearing the index and the flag makes the next listResources reread every
            // content.xml.
            mCache.clear();
            mLoaded = false;
        }

        @Override
        public List<ResourceInfo> executeQuery(FolderName[] folders, boolean includeProjectSubfolders, Locale language,
                ResourceType resourceType, ListFilter query) {
            // Only a NAME filter for "templatetree.mst" on MODEL_SEARCH_TREE is handled; every
            // other query gets an empty list.
            if (ResourceType.MODEL_SEARCH_TREE.equals(resourceType) && query instanceof StringListFilter) {
                StringListFilter filter = (StringListFilter) query;
                if (FilterField.NAME.equals(filter.getField()) && "templatetree.mst".equals(filter.getValue())) {
                    try {
                        // Loads the library folder's ".list" folder hash, then each subfolder's
                        // own ".list", and collects the "templatetree.mst" entry from each. A
                        // project whose list fails to load is skipped, while a failure on the root
                        // list yields an empty result.
                        FolderHashResource rootList = (FolderHashResource) loadResource(FolderName.LIB_FOLDER_NAME, new DocumentName(
                                FolderName.LIB_FOLDER_NAME, ".list"), ResourceType.FOLDER_HASH, null, null, null);
                        ArrayList<ResourceInfo> result = new ArrayList<ResourceInfo>();
                        for (FolderInfo folder : rootList.getSubfolders()) {
                            FolderHashResource project;
                            try {
                                project = (FolderHashResource) loadResource(folder.getFolderName(), new DocumentName(folder
                                        .getFolderName(), ".list"), ResourceType.FOLDER_HASH, null, null, null);
                            } catch (ProviderException x) {
                                continue;
                            }
                            ResourceInfo mst = project.get(new DocumentName(FolderName.EMPTY, "templatetree.mst"));
                            if (mst != null) {
                                result.add(mst);
                            }
                        }
                        return result;
                    } catch (ProviderException e) {
                        return Collections.emptyList();
                    }
                }
            }
            return Collections.emptyList();
        }

        @Override
        public IFacet[] getFacetValues(FolderName[] folders, boolean includeProjectSubfolders, ResourceType resourceType,
                VirtualTreeListFilter filter, Locale locale) throws ProviderException {
            return new Facet[0];
        }

        @Override
        public FolderName[] listSubfolders(FolderName folder, boolean recursive) throws ProviderException,
                ResourceNotFoundException {
            throw new ProviderException(getClass().getName() + " does not support listing subfolders.", getClass().getName()
                    + " does not support listing subfolders.");
        }

        @Override
        public String getGUID() {
            return getClass().getSimpleName() + "_" + hashCode();
        }

        @Override
        public String getContentChecksum(Date validAt) {
            // validAt is ignored, and the result is null when the system property is unset.
            return System.getProperty("dorrevia.env.resourcestorechecksum");
        }
    }

    public static class Factory implements IResourceProviderFactory {
        /**
         * Each call builds a separate provider with its encoding from configuration and its own
         * store and caches.
         */
        public IResourceProvider newResourceProvider() {
            return new ResourceLocatorResourceProvider();
        }
    }
}
