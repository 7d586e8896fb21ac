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
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Resource provider for loading resources from JAR file.
 * 
 */
public class ResourceLocatorResourceProvider extends BaseDefaultResourceProvider {
    /**
     * Constructor using the encoding configured in the SerieMContext, or the default encoding UTF-8
     * if there is no corresponding configuration entry or the context is not available.
     */
    public ResourceLocatorResourceProvider() {
        // The encoding is read once per instance, at construction.
        super(new ResourceStore(readEncodingConfiguration()));
    }

    /**
     * Constructor using the given encoding.
     * 
     * @param encoding The encoding to use.
     */
    public ResourceLocatorResourceProvider(String encoding) {
        this(new ResourceStore(encoding));
    }

    /**
     * Constructor using the given resource store.
     * 
     * @param resourceStore The resource store.
     */
    protected ResourceLocatorResourceProvider(ResourceStore resourceStore) {
        super(resourceStore);
    }

    /**
     * Constructor using the given resource store and using the given caches.
     * 
     * @param resourceStore The resource store.
     * @param resourceCaches The resource caches
     */
    protected ResourceLocatorResourceProvider(ResourceStore resourceStore, ResourceCaches resourceCaches) {
        super(resourceStore, resourceCaches, null);
    }

    /**
     * Utility method for reading the configured encoding.
     */
    private static String readEncodingConfiguration() {
        Context context;
        try {
            context = SerieMContext.getInstance();
        } catch (ContextException e) {
            // no context available: fall back to the default encoding
            return "UTF-8";
        }
        // "UTF-8" is returned when no Encoding value is configured.
        return context.getString(new String[] { "MTextClient", "LocalMText" }, "Encoding", "UTF-8");
    }

    // ==========================================================================
    // INNER CLASSES
    // ==========================================================================

    /**
     * Resource store that reads the resource info from JAR resources and uses an underlying
     * ResourceFactory for creating the Resource objects.
     * 
     */
    protected static class ResourceStore extends AbstractResourceProvider {

        // -------------------------------------------------------------------------
        // MEMBER VARIABLES
        // -------------------------------------------------------------------------

        /**
         * Reference to the resource factory for creating the Resource objects from the content.
         */
        protected final ResourceFactory mResourceFactory = new ResourceFactory(true);

        /**
         * The caches used for keeping all relevant informations.
         */
        private final ResourceInfoCache mCache;

        /**
         * Cache of resolved resource names.
         */
        private Cache<DocumentName, DocumentName> mResolvedNameCache;

        private boolean mLoaded;

        /**
         * Encoding passed to the resource factory when creating resources.
         */
        protected String mEncoding;

        /**
         * If <code>true</code> resource names are first resolved with base path remnant "lib", if
         * necessary, and if resolution is successful a different mode is set for using "lib" if
         * necessary.
         */
        protected boolean mPreferWithLib;

        // ---------------------------------------------------------------------------
        // LIFECYCLE
        // ---------------------------------------------------------------------------

        // -------------------------------------------------------------------------
        // Instantiation
        // -------------------------------------------------------------------------

        /**
         * Constructor using the given encoding.
         * 
         * @param encoding the used encoding
         */
        protected ResourceStore(String encoding) {
            mCache = new ResourceInfoCache();
            // Maps a requested name to the name found in the archive, or to null for a name known
            // to be missing; see resolveResourceName.
            mResolvedNameCache = new Cache<DocumentName, DocumentName>(1024, 0.75f, 65536, 1) {
            };
            // The content.xml files are read lazily, by the first listResources call.
            mLoaded = false;
            mEncoding = encoding;
        }

        // ---------------------------------------------------------------------------
        // MAIN
        // ----------------------------------------------------------------------------------

        // -----------------------------------------------------------------------------
        // Implements IResourceProvider
        // -----------------------------------------------------------------------------

        /**
         * Calculates and returns resource path from given folder name and document name.
         * 
         * @param folderName The folder name.
         * @param documentName The document name.
         * @param withLib If <code>true</code>, "lib" is set as base folder
         * @return resource path with a leading separator
         */
        protected static String makeResourcePath(FolderName folderName, String documentName, boolean withLib) {
            StringBuffer result = new StringBuffer();
            String folderNameText = (folderName == null ? "" : folderName.getName());
            if (withLib) {
                result.append("/lib");
            }
            // Only the leading characters are compared, not a whole path segment. Dropping the
            // prefix maps folders under \library to the archive root, or to "/lib" when withLib is
            // set.
            if (folderNameText.startsWith("\\library")) {
                folderNameText = folderNameText.substring("\\library".length());
            }
            if (!folderNameText.startsWith("\\")) {
                result.append("/");
            }
            result.append(folderNameText);
            // Backslashes become slashes only up to this point; the document name is appended
            // afterwards and keeps its characters as given. Example: folder \library\proj\sub,
            // document "a.mst" and withLib true give "/lib/proj/sub/a.mst". With withLib false
            // they give "/proj/sub/a.mst". A null folder gives "/a.mst".
            for (int i = 0; i < result.length(); i++) {
                if (result.charAt(i) == '\\') {
                    result.setCharAt(i, '/');
                }
            }
            // Adds the separator before the document name unless the folder text already ended
            // with a backslash, which is now a slash.
            if (result.length() == 0 || result.charAt(result.length() - 1) != '/') {
                result.append("/");
            }
            result.append(documentName);
            return result.toString();
        }

        /**
         * Returns JAR resource path for given document name and resource type.
         * 
         * @param resourceType The resource type.
         * @param folderName The folder name.
         * @param documentName The document name.
         * @return path
         */
        protected String getResourcePath(ResourceType resourceType, FolderName folderName, String documentName) {
            // The preferred layout is tried first. When only the other layout exists,
            // mPreferWithLib is flipped so later lookups start with the layout that worked. The
            // field starts false, so the very first attempt is without "/lib". When neither path
            // exists, the path of the non-preferred layout is returned and the preference stays
            // unchanged.
            boolean withLib = mPreferWithLib;
            String result = makeResourcePath(folderName, documentName, withLib);
            if (!resourceExists(resourceType, result)) {
                result = makeResourcePath(folderName, documentName, !withLib);
                if (resourceExists(resourceType, result)) {
                    // SUCCESS: set mode to !withLib
                    mPreferWithLib = !withLib;
                }
            }
            return result;
        }

        /**
         * Returns URL resource for given resource name. This is a wrapper for Class.getResource()
         * which can be overridden.
         */
        protected URL getResource(String resourceName) {
            // makeResourcePath always produces a leading "/", which makes Class.getResource
            // resolve from the class loader root rather than from this class's package.
            return getClass().getResource(resourceName);
        }

        /**
         * Returns <code>true</code> if a resource with the given name is found.
         * 
         * @param resourceType The resource type.
         * @param resourcePath The path of the resource to be checked for existence.
         * @return <code>true</code> if the name and resource type references a resource stored in this archive,
         *         <code>false</code> otherwise
         */
        protected boolean resourceExists(ResourceType resourceType, String resourcePath) {
            // The resource type is not consulted, so existence depends on the path alone. The
            // leading "/" makes the lookup start from the root of the runtime class's loader.
            return (getClass().getResource(resourcePath) != null);
        }

        /*
         * (non-Javadoc)
         * @see
         * de.dorrevia.mtext.docstore.provider.IResourceProvider#loadResource(de.dorrevia.mtext.resource
         * .FolderName, de.dorrevia.mtext.resource.DocumentName,
         * de.dorrevia.mtext.resource.ResourceType, java.lang.String, java.util.Date, java.lang.String)
         */
        @Override
        public IResource loadResource(FolderName base, DocumentName name, final ResourceType resourceType, String password,
                Date validAt, String versionHash) throws ProviderException {

            name = fixNameExtension(name, resourceType);

            checkIsAbsolute(name);

            // An empty document name yields null instead of a not-found exception.
            if (name.getName().length() == 0) {
                return null;
            }

            String path = getResourcePath(resourceType, name.getFolderName(), name.getName());
            // Lookup order is the name as given, then the name with each default extension
            // appended. The first stream found wins, so the order of the extension array decides
            // between several matching entries.
            InputStream in = getResourceAsStream(path);
            if (in == null) {
                /*
                 * If not found with full name try to lookup resource with possible extensions. E.g.
                 * datamodel: if "name.dmr" not found and name has additional "." ('.') then proceed
                 * searching for... potentially "name.dmr.xdmr" or "name.dmr.csv".
                 */
                String[] extensions = resourceType.getDefaultExtensions();
                // Types without their own default extensions fall back to the general list.
                if (extensions.length == 0) { // In case resource type e.g. T_OR_M
                    extensions = ResourceType.DEFAULT_MTEXT_EXTENSIONS;
                }
                for (int i = 0; i < extensions.length; ++i) {
                    // Each getResourcePath call here may also switch mPreferWithLib for all later
                    // lookups.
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
            try {

                Content content;
                try {
                    // Compressed types are read through ZIP decompression.
                    content = resourceType.isCompressed() ? new Content(in, Compression.ZIP) : new Content(in);
                } catch (IOException e) {
                    throw new ProviderException(e);
                }
                // The resource keeps the requested name even when the entry was found with an
                // appended extension.
                return createResource(name, resourceType, content);
            } finally {
                // The stream is closed whether or not creation succeeded. An IOException on close
                // is thrown as ProviderException and replaces any exception already leaving the
                // try block.
                try {
                    in.close();
                } catch (IOException e) {
                    throw new ProviderException(e);
                }
            }
        }

        /**
         * Wrapper for Class.getResourceAsStream() which can be overridden.
         */
        protected InputStream getResourceAsStream(String resourceName) {
            return getClass().getResourceAsStream(resourceName);
        }

        /**
         * Helper method for creating a resource from the given parameters.
         * 
         * @param name The resource name.
         * @param resourceType The resource type.
         * @param content The resource content.
         * @return The resource created from the given parameters.
         * @throws ProviderException If the resource could not be created.
         */
        protected IResource createResource(DocumentName name, ResourceType resourceType, Content content)
                throws ProviderException {
            try {
                // Archive entries are created with revision -1 and an empty version hash. Parser
                // and I/O failures are all wrapped, so callers see only ProviderException.
                return mResourceFactory.createResource(resourceType, name, -1/*revision*/,
                        ""/*versionHash*/, content, mEncoding);
            } catch (IOException e) {
                throw new ProviderException(e);
            } catch (SAXException e) {
                throw new ProviderException(e);
            } catch (ParserConfigurationException e) {
                throw new ProviderException(e);
            }
        }

        /**
         * Reads a content.xml file into the cache.
         * 
         * @param url The URL of the resource containing the XML content.
         * @throws java.io.IOException If the content could not be read.
         */
        private void readContentXml(URL url) throws IOException {
            InputStream stream = url.openStream();
            try {
                ContentXmlReader reader = new ContentXmlReader();
                reader.readContentXml(stream, mCache);
            } finally {
                stream.close();
            }
        }

        /**
         * Loads content.xml files for all providers on first call.
         * 
         * @throws ProviderException if loading fails
         */
        private void loadCache() throws ProviderException {
            if (!mLoaded) {
                // The flag is set before reading. A failure while reading is therefore thrown
                // once, and until caches are dropped later calls neither retry nor discard what
                // was already read.
                mLoaded = true;
                try {
                    // Every matching entry visible to the class loader is merged into the same
                    // mCache.
                    Enumeration<?> result = getClass().getClassLoader().getResources("Meta-inf/content.xml");
                    while (result.hasMoreElements()) {
                        URL entry = (URL) result.nextElement();
                        readContentXml(entry);
                    }
                } catch (IOException e) {
                    throw new ProviderException(e);
                }
            }
        }

        /*
         * (non-Javadoc)
         * @see
         * de.dorrevia.mtext.docstore.provider.IResourceProvider#listResources(de.dorrevia.mtext.docstore
         * .resource.IResourceInfoCollection, de.dorrevia.mtext.resource.FolderName, java.lang.String,
         * de.dorrevia.mtext.resource.ResourceType, java.util.Date, boolean, java.util.Locale)
         */
        public void listResources(IResourceInfoCollection resourceInfoCollection, FolderName base, String prefix,
                ResourceType resourceType, Date validAt, boolean recurseSubdirectories, Locale language) throws ProviderException {

            loadCache();
            listFolder(resourceInfoCollection, prefix, resourceType, base, recurseSubdirectories);
        }

        /**
         * Utility method called by {@link #listResources(IResourceInfoCollection,FolderName,String,ResourceType,Date,boolean,Locale)} for collecting the resource information
         * elements recursively from the cache.
         * 
         * @param resourceInfoCollection The collection to be filled.
         * @param prefix The optional document name prefix.
         * @param resourceType The resource type.
         * @param currentFolder The current folder.
         * @param recurseSubdirectories If <code>true</code>, subdirectories are recursed.
         */
        private void listFolder(IResourceInfoCollection resourceInfoCollection, String prefix, ResourceType resourceType,
                FolderName currentFolder, boolean recurseSubdirectories) {
            // Types are matched by identity. When prefix is not null, the plain document name must
            // start with it; a null prefix accepts every name of the type.
            for (ResourceInfo resourceInfo : mCache.getResources(currentFolder)) {
                if (resourceInfo.getResourceType() == resourceType
                        && (prefix == null || resourceInfo.getName().getName().startsWith(prefix))) {
                    resourceInfoCollection.add(resourceInfo);
                }
            }
            // Recursion follows the folder tree held in mCache.
            if (recurseSubdirectories) {
                for (FolderName subfolder : mCache.getSubfolders(currentFolder)) {
                    listFolder(resourceInfoCollection, prefix, resourceType, subfolder, recurseSubdirectories);
                }
            }
        }

        /*
         * (non-Javadoc)
         * @see
         * de.dorrevia.mtext.docstore.provider.IResourceProvider#resolveResourceName(de.dorrevia.mtext
         * .resource.FolderName, de.dorrevia.mtext.resource.DocumentName,
         * de.dorrevia.mtext.resource.ResourceType, java.util.Date)
         */
        public DocumentName resolveResourceName(FolderName base, DocumentName name, final ResourceType resourceType, Date validAt)
                throws ProviderException {
            checkIsAbsolute(name);
            // containsKey is checked before find because a name may be cached with a null value,
            // which records that an earlier lookup found nothing. Such a name returns null again
            // without another classpath lookup.
            if (mResolvedNameCache.containsKey(name)) {
                return mResolvedNameCache.find(name);
            }
            // Unlike loadResource, a type with no default extensions gets no fallback list here,
            // so only the plain name is tried.
            String[] extensions = resourceType.getDefaultExtensions();
            // A successful extension match is cached under the extended name only. Example: for
            // "a" with default extension ".dmr" and "/a.dmr" present, the first call caches
            // "a.dmr". A later call for "a" finds it in this loop.
            for (String extension : extensions) {
                DocumentName resolved = new DocumentName(name.getFolderName(), name.getName() + extension);
                if (mResolvedNameCache.containsKey(resolved)) {
                    return mResolvedNameCache.find(resolved);
                }
            }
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
            mResolvedNameCache.add(name, null);
            return null;
        }

        /*
         * (non-Javadoc)
         * @see de.dorrevia.mtext.docstore.provider.IResourceProvider#dropCaches()
         */
        public void dropCaches() {
            // mCache is cleared and reloaded on the next listing; mResolvedNameCache keeps its
            // state.
            mCache.clear();
            mLoaded = false;
        }

        /*
         * (non-Javadoc)
         * @see
         * de.dorrevia.mtext.docstore.provider.IResourceProvider#executeQuery(de.dorrevia.mtext.resource
         * .FolderName[], boolean, java.util.Locale, de.dorrevia.mtext.resource.ResourceType,
         * de.dorrevia.mtext.docstore.model.ListFilter)
         */
        public List<ResourceInfo> executeQuery(FolderName[] base, boolean includeSubfolders, Locale language,
                ResourceType resourceType, ListFilter query) {
            /*
             * Only a name query for "templatetree.mst" is supported: it returns the template tree
             * mst files of all projects listed in the library.
             */
            if (ResourceType.MODEL_SEARCH_TREE.equals(resourceType) && (query instanceof StringListFilter)) {
                // Only this exact name filter on MODEL_SEARCH_TREE is answered; every other query
                // returns an empty list.
                StringListFilter filter = (StringListFilter) query;
                if (FilterField.NAME.equals(filter.getField()) && "templatetree.mst".equals(filter.getValue())) {
                    try {
                        /* 
                         * - load .list of the library folder
                         * - load .list for each subfolder
                         * - return entries with file name="templatetree.mst"
                         */
                        FolderHashResource rootList = (FolderHashResource)loadResource(FolderName.LIB_FOLDER_NAME, 
                                new DocumentName(FolderName.LIB_FOLDER_NAME, ".list"), ResourceType.FOLDER_HASH, null, null, null);
                        ArrayList<ResourceInfo> result = new ArrayList<ResourceInfo>();
                        // A project whose .list cannot be loaded is skipped. Only a failure on the
                        // library .list makes the whole result empty.
                        for (FolderInfo folder : rootList.getSubfolders()) {
                            FolderHashResource project;
                            try {
                                project = (FolderHashResource)loadResource(folder.getFolderName(),
                                        new DocumentName(folder.getFolderName(), ".list"), ResourceType.FOLDER_HASH, null, null, null);
                            } catch (ProviderException e) {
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

        /*
         * (non-Javadoc)
         * @see
         * de.dorrevia.mtext.docstore.provider.IResourceProvider#getFacetValues(de.dorrevia.mtext.resource
         * .FolderName[], boolean, de.dorrevia.mtext.resource.ResourceType,
         * de.dorrevia.mtext.docstore.model.VirtualTreeListFilter, java.util.Locale)
         */
        public IFacet[] getFacetValues(FolderName[] base, boolean includeSubfolders, ResourceType resourceType, VirtualTreeListFilter query,
                Locale language) throws ProviderException {
            // No facets are supported, so the result is always empty.
            return new Facet[0];
        }

        /*
         * (non-Javadoc)
         * @see
         * de.dorrevia.mtext.docstore.provider.IResourceProvider#listSubfolders(de.dorrevia.mtext.resource
         * .FolderName, boolean)
         */
        public FolderName[] listSubfolders(FolderName rootFolder, boolean recurse) throws ProviderException, ResourceNotFoundException {
            // Always thrown, whatever the arguments.
            throw new ProviderException(getClass().getName() + " does not support listing subfolders.",
                    getClass().getName() + " does not support listing subfolders.");
        }

        /*
         * (non-Javadoc)
         * @see de.dorrevia.mtext.docstore.provider.IResourceProvider#getGUID()
         */
        public String getGUID() {
            // Distinct per instance only as far as hashCode() differs.
            return getClass().getSimpleName() + "_" + hashCode();
        }

        /*
         * (non-Javadoc)
         * @see de.dorrevia.mtext.docstore.provider.IResourceProvider#getContentChecksum(java.util.Date)
         */
        @Override
        public String getContentChecksum(Date validAt) {
            // Returns null when the system property is not set.
            return System.getProperty("dorrevia.env.resourcestorechecksum");
        }
    }

    /**
     * Factory for creating providers for content from special archive files that contain a
     * META-INF/content.xml file.
     * 
     */
    public static class Factory implements IResourceProviderFactory {

        // -------------------------------------------------------------------------
        // CONSTRUCTION METHODS
        // -------------------------------------------------------------------------

        /*
         * (non-Javadoc)
         * @see de.dorrevia.mtext.docstore.provider.IResourceProviderFactory#newResourceProvider()
         */
        public IResourceProvider newResourceProvider() {
            // Each call builds a new provider with its own caches and reads the encoding again.
            return new ResourceLocatorResourceProvider();
        }
    }
}
