/*
 * Presents the Eclipse workspace as a document store. It maps absolute document names to workspace
 * files or projects, loads them as resources, lists resources and subfolders, and hands model
 * listings, queries and facets to a shared metadata index. Lookups go through findMember, which
 * yields null for names outside a project folder. One Date, mTimestamp, is the provider's changing
 * state: it is stamped on loaded file resources, returned as checksum and store timestamp, and
 * replaced when the storage built in getStorage reports a change. getStorage creates that storage
 * and its listener on first call; dispose unregisters the listener and disposes the storage.
 */
package de.dorrevia.mtext.workbench.common.provider;

import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.model.Compression;
import de.dorrevia.mtext.docstore.model.ListFilter;
import de.dorrevia.mtext.docstore.model.VirtualTreeListFilter;
import de.dorrevia.mtext.docstore.provider.AbstractResourceProvider;
import de.dorrevia.mtext.docstore.provider.IDisposableResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourceChangeListener;
import de.dorrevia.mtext.docstore.provider.IResourceStorage;
import de.dorrevia.mtext.docstore.provider.IResourcesTimestampProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceFactory;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.docstore.resource.IResourceInfoCollection;
import de.dorrevia.mtext.docstore.resource.ProjectResource;
import de.dorrevia.mtext.docstore.resource.Resource;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IFacet;
import de.dorrevia.mtext.resource.IProjectResource;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.resource.ResourceTypeUtil;
import de.dorrevia.mtext.resource.ResourceVersion;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.QualifiedName;
import org.xml.sax.SAXException;

/**
 * Provider backed by the running workspace; every workspace access goes through ResourcesPlugin at
 * call time, so it always reflects the current workspace contents.
 */
class WorkspaceResourceProvider extends AbstractResourceProvider implements IDisposableResourceProvider,
        IResourcesTimestampProvider {

    /**
     * Created on the first getStorage call and set back to null by dispose, so a later getStorage
     * builds a fresh instance.
     */
    private WorkspaceResourceProviderStorage mWorkspaceResourceProviderStorage;

    /** The metadata index for the MTextWorkbench. */
    private final WorkspaceMetadataIndex mMetadataIndex = WorkspaceMetadataIndex.getInstance();

    /**
     * The timestamp is the internal state of the provider. If it changes all previously created documents become invalid.
     */
    private Date mTimestamp = new Date();

    /**
     * One factory shared by every file load in loadResource.
     */
    private final ResourceFactory mResourceFactory = new ResourceFactory(true);

    /**
     * Kept so that dispose can remove exactly the instance that getStorage registered.
     */
    private IResourceChangeListener mResourceChangeListener;

    /**
     * Resolves a document name plus type to a workspace member. It returns null when the name lies
     * outside a project folder or nothing exists at the mapped path, and callers treat null as not
     * found.
     */
    private IResource findMember(DocumentName name, ResourceType resourceType) throws ProviderException {
        // The name must be absolute before its folder part is inspected.
        checkIsAbsolute(name);

        // Library root and other non-project folders have no workspace member, so they resolve to
        // nothing here.
        if (!name.getFolderName().isProjectSubfolder()) {
            // also workspace root?
            return null;
        }
        String fullName = name.getFullName();
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        return root.findMember(PathUtil.fromDocumentName(fullName, resourceType));
    }

    /*
     * @see IResourceProvider#loadResource(FolderName, DocumentName, ResourceType, String, Date, String)
     */
    public de.dorrevia.mtext.resource.IResource loadResource(FolderName base, DocumentName name, ResourceType resourceType, String password, Date validAt, String versionHash)
            throws ProviderException {
        // Missing members fail at once with a not-found exception; later branches can still leave
        // result null, which checkResult then handles.
        IResource resource = findMember(name, resourceType);
        if (resource == null) {
            throw newResourceNotFoundException(base, name, resourceType, validAt, null);
        }

        de.dorrevia.mtext.resource.IResource result = null;
        Class<? extends de.dorrevia.mtext.resource.IResource> resourceClass = ResourceTypeUtil.getResourceClass(resourceType);
        // Project-typed requests are answered from the Eclipse project description rather than
        // from file contents.
        if (resourceClass == IProjectResource.class) {
            IProject project = resource.getProject();
            // A closed or missing project leaves result null instead of throwing here.
            if (project != null && project.exists() && project.isOpen()) {
                try {
                    // The project description's comment is passed in, and the stamp is a fresh
                    // Date instead of mTimestamp.
                    ProjectResource projectResource = new ProjectResource(name, -1L, project.getDescription().getComment(),
                            -1L, new Date(), null);

                    // Copies the referenced projects' names in order, so a project that references
                    // A and B yields the array {"A", "B"}.
                    IProject[] referencedProjects = project.getDescription().getReferencedProjects();
                    String[] referencedProjectNames = new String[referencedProjects.length];

                    for (int i = 0; i < referencedProjects.length; i++) {
                        referencedProjectNames[i] = referencedProjects[i].getName();
                    }

                    projectResource.setReferencedProjects(referencedProjectNames);
                    result = projectResource;
                } catch (CoreException e) {
                    throw new ProviderException(e);
                }
            }
        } else {
            // Folders and other non-file members fall through with a null result.
            if (resource instanceof IFile) {
                IFile file = (IFile) resource;
                try {
                    InputStream in = file.getContents();
                    try {
                        Content content;
                        // The check is case-sensitive and uses the real file name: "x.metadata"
                        // and "x.mtxz" are read as ZIP data, while "x.MTXZ" is read as plain
                        // content.
                        if (file.getName().endsWith(".metadata") || file.getName().endsWith(".mtxz")) {
                            content = new Content(in, Compression.ZIP);
                        } else {
                            content = new Content(in);
                        }
                        // Adjusts the extension to the type before the resource is built; GENERIC
                        // names stay unchanged because of the override below.
                        name = fixNameExtension(name, resourceType);

                        String contentHash = null;  // not used in these embeded resources

                        // Stamping with mTimestamp lets callers tell that the resource is stale
                        // once the listener replaces the timestamp.
                        result = mResourceFactory.createResource(resourceType, name, -1L, null,
                                getResourceDescription(file), content, file.getCharset(), -1L, mTimestamp, contentHash);
                    } finally {
                        // Runs even when Content or the factory throws, so the workspace file
                        // stream is always released.
                        in.close();
                    }
                } catch (UnsupportedEncodingException e) {
                    throw new ProviderException(e);
                } catch (CoreException e) {
                    throw new ProviderException(e);
                } catch (IOException e) {
                    throw new ProviderException(e);
                } catch (SAXException e) {
                    throw new ProviderException(e);
                } catch (ParserConfigurationException e) {
                    throw new ProviderException(e);
                }
            }
        }
        // All branches meet here; a null result goes to checkResult together with the request
        // data.
        return checkResult(base, name, resourceType, validAt, result);
    }

    /**
     * Hashes the compressed stream when the content has one, otherwise the main stream; both
     * failure types give null instead of an exception.
     */
    public static String getContentHash(ResourceType resourceType, Content content) {
        InputStream contentStream = content.hasCompressedContent() ? content.getCompressedDataStream() : content.getMainContentStream();
        String result;
        try {
            // Byte-array streams are rewound before hashing so the whole content is covered, and
            // rewound again afterwards so the content can be read again; other stream types are
            // left consumed.
            if (contentStream instanceof ByteArrayInputStream) {
                contentStream.reset();
            }
            result = Resource.computeContentHash(contentStream);
            if (contentStream instanceof ByteArrayInputStream) {
                contentStream.reset();
            }
        } catch (NoSuchAlgorithmException e) {
            result = null;
        } catch (IOException e) {
            result = null;
        }
        return result;
    }

    /**
     * Reads the description from the persistent description property of the resource.
     * @param resource the resource
     * @return the resource description; not {@code null}
     */
    public static String getResourceDescription(IResource resource) {
        QualifiedName key = CommonPlugin.DESCRIPTION_QUALIFIED_NAME;
        return getResourceProperty(resource, key);
    }

    /**
     * Never returns null: a missing property and a read failure both become "", and the failure is
     * also logged with the resource path.
     */
    private static String getResourceProperty(IResource resource, QualifiedName key) {
        String description;
        try {
            description = resource.getPersistentProperty(key);
        } catch (CoreException e) {
            CommonPlugin.logError(WorkspaceResourceProvider.class, "Cannot read description property of " + resource.getFullPath(), e);
            return "";
        }

        if (description != null) {
            return description;
        }

        return "";
    }

    /*
     * @see IResourceProvider#listResources(...)
     */
    @Override
    public void listResources(IResourceInfoCollection collection, FolderName base, String namePrefix, ResourceType resourceType, Date validAt,
            boolean recurseSubdirectories, Locale locale) throws ProviderException {
        // A base outside a project folder lists nothing, not even an error.
        if (base != null && !base.isProjectSubfolder()) {
            return;
        }

        FolderName[] listProjects;
        // A null base means every workspace project is scanned.
        if (base == null) {
            listProjects = listProjects();
        } else {
            listProjects = new FolderName[] { base };
        }

        // Connected model listings come wholly from the index, which receives the base as given,
        // null included.
        if (ResourceType.MODEL.equals(resourceType) && mMetadataIndex.isConnected()) {
            // Dokumente mit Metadaten aus dem Cache
            mMetadataIndex.listResources(collection, base, namePrefix, resourceType, validAt, recurseSubdirectories, locale);
        } else {
            // Otherwise each project folder is scanned directly in the workspace.
            IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();

            for (FolderName folderName : listProjects) {
                IPath folderPath = PathUtil.fromFolderName(folderName.getName());
                IResource member = root.findMember(folderPath);
                // Paths that don't resolve to a container are skipped silently.
                if (member instanceof IContainer) {
                    listFolder(collection, folderName, namePrefix, resourceType, root, (IContainer) member, recurseSubdirectories);
                }
            }
        }
    }

    /**
     * Yields one library folder per workspace project, in the order getProjects returns them,
     * closed projects included.
     */
    public FolderName[] listProjects() throws ProviderException, ResourceNotFoundException {
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        IProject[] projects = root.getProjects();
        FolderName[] result = new FolderName[projects.length];
        int i = 0;
        for (IProject project : projects) {
            result[i++] = FolderName.fromProjectName(project.getName());
        }
        return result;
    }

    /**
     * List a single directory, optionally incl. its subdirectories.
     * @param collection where to write the names
     * @param base the base folder name
     * @param namePrefix the name prefix to match; may be {@code null}
     * @param resourceType the resource type
     * @param root the workspace root
     * @param container the container to scan;  may be a nested package to list if a whole project should be listed
     * @param recurseSubdirectories true to also list sub-packages
     */
    private void listFolder(IResourceInfoCollection collection, FolderName base, String namePrefix, ResourceType resourceType,
            IWorkspaceRoot root, IContainer container, boolean recurseSubdirectories) throws ProviderException {
        // Inaccessible containers, for example closed projects, add nothing.
        try {
            if (container.isAccessible()) {
                for (IResource member : container.members()) {
                    if (member instanceof IContainer) {
                        if (recurseSubdirectories) {
                            // The same base is passed down, so entries from nested folders still
                            // report that base's project folder.
                            listFolder(collection, base, namePrefix, resourceType, root, (IContainer) member, recurseSubdirectories);
                        }
                    } else {
                        addMember(collection, base, namePrefix, resourceType, member);
                    }
                }
            }
        } catch (CoreException e) {
            throw new ProviderException(e);
        }
    }

    /**
     * Adds a single non-container member when both its type and its name prefix match.
     */
    private void addMember(IResourceInfoCollection collection, FolderName base, String namePrefix, ResourceType resourceType, IResource member)
            throws ProviderException {
        try {
            if (equalsResourceType(member, resourceType) && equalsNamePrefix(member, namePrefix)) {
                // The document name comes from the project-relative path, so it stays the same
                // whatever base the listing started from.
                DocumentName name = DocumentName.fromPath(PathUtil.toMTextPath(member.getProjectRelativePath()));

                String contentHash = null;
                // The local timestamp is used twice, once as a number and once as a Date, and no
                // content hash is computed for listings.
                collection.add(new ResourceInfo(0L, base.getProjectFolder(), name, null, getResourceDescription(member), resourceType,
                        member.getLocalTimeStamp(), new Date(member
                                .getLocalTimeStamp()), contentHash));
            }
        } catch (InvalidFolderNameException e) {
            throw new ProviderException(e);
        }
    }

    /**
     * Matches on the simple name and is case-sensitive: prefix "inv" matches "invoice.mtx" but not
     * "Invoice.mtx". A null prefix matches everything.
     */
    private boolean equalsNamePrefix(IResource member, String namePrefix) {
        if (namePrefix != null) {
            if (!member.getName().startsWith(namePrefix)) {
                return false;
            }
        }
        return true;
    }

    /*
     * @see IResourceProvider#resolveResourceName(FolderName, DocumentName, ResourceType, Date)
     */
    public DocumentName resolveResourceName(FolderName base, DocumentName name, ResourceType resourceType, Date validAt) throws ProviderException {
        // Existence is the only check, and base and validAt play no part; an existing name comes
        // back unchanged and any other gives null.
        if (findMember(name, resourceType) != null) {
            return name;
        }
        return null;
    }

    /**
     * Checks if the given name ends with any of the specified suffixes (without the dot).
     * @param name the name to check
     * @param suffixes the suffixes to test for
     * @return true iff the name ends with any of the specified suffixes
     */
    private boolean stringEndsWith(String name, String[] suffixes) {
        // Lowercasing makes this check case-insensitive, so "Logo.PNG" matches suffix "png"; the
        // suffixes must therefore be lowercase and written without the dot.
        name = name.toLowerCase();
        for (String suffix : suffixes) {
            if (name.endsWith("." + suffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides by file name ending; unlike the image check, these endings are compared
     * case-sensitively.
     */
    private boolean equalsResourceType(IResource resource, ResourceType resourceType) {
        String resourceName = resource.getName();
        switch (resourceType) {
        case DOCUMENT:
        case INCLUDE_DOCUMENT:
            return resourceName.endsWith(".mtx");
        case MODEL:
            return resourceName.endsWith(".mtxm");
        case PROCEDURE:
            return resourceName.endsWith(".proc");
        case PROJECT:
            return resource instanceof IProject;
        case IMAGE:
            return stringEndsWith(resourceName, ResourceType.IMAGE_FILE_SUFFIXES);
        case GENERIC:
            // accept any resource...
            return true;
        case METADATA_CONTAINER:
            return resourceName.endsWith(".metadata");
        case JAR:
            return resourceName.endsWith(".jar");
        // Types not listed above are matched by asking ResourceType which type the file name
        // implies.
        default:
            return resourceType.equals(ResourceType.fromFilename(resourceName));
        }
    }

    @Override
    public IResourceStorage getStorage() {
        // The listener is registered inside this null check, so each storage instance gets exactly
        // one listener.
        if (mWorkspaceResourceProviderStorage == null) {
            mWorkspaceResourceProviderStorage = new WorkspaceResourceProviderStorage();

            // Either change callback swaps in a new Date, which changes getContentChecksum and
            // getCurrentResourceStoreTimestamp and leaves earlier resources with an older stamp;
            // cache invalidation keeps the timestamp.
            mResourceChangeListener = new IResourceChangeListener() {

                /* (non-Javadoc)
                 * @see de.dorrevia.mtext.docstore.provider.IResourceChangeListener#resourceChanged(de.dorrevia.mtext.resource.DocumentName[])
                 */
                public void resourceChanged(DocumentName[] resourceNames) {
                    mTimestamp = new Date();
                }

                /* (non-Javadoc)
                 * @see de.dorrevia.mtext.docstore.provider.IResourceChangeListener#resourceChanged(de.dorrevia.mtext.resource.DocumentName)
                 */
                @Override
                public void resourceChanged(DocumentName resourceName) {
                    mTimestamp = new Date();
                }

                /* (non-Javadoc)
                 * @see de.dorrevia.mtext.docstore.provider.IResourceChangeListener#resourceCacheInvalidated()
                 */
                public void resourceCacheInvalidated() {
                    // ignore
                }
            };
            
            mWorkspaceResourceProviderStorage.addResourceChangeListener(mResourceChangeListener);
        }
        return mWorkspaceResourceProviderStorage;
    }

    /*
     * @see de.dorrevia.mtext.docstore.provider.IVersionableResourceProvider#findValidVersion(DocumentName, ResourceType, Date, String)
     */
    public ResourceVersion findValidVersion(DocumentName name, ResourceType resourceType, Date validAt, String versionHash) throws ProviderException {
        // Errors in findMember, such as a relative name, become an invalid version instead of
        // being thrown.
        IResource resource;
        try {
            resource = findMember(name, resourceType);
        } catch (ProviderException e) {
            return ResourceVersion.newInvalidVersion(name);
        }
        if (resource == null) {
            return ResourceVersion.newInvalidVersion(name);
        }
        // Only a member that exists gives a version; the workspace keeps a single version, so
        // validAt and versionHash are not consulted.
        if (resource.exists()) {
            return ResourceVersion.newSingleVersion(name);
        }
        return ResourceVersion.newInvalidVersion(name);
    }

    /*
     * @see IQuerySupport#executeQuery(FolderName[], boolean, Locale, ResourceType, ListFilter)
     */
    @Override
    public List<ResourceInfo> executeQuery(FolderName[] folders, boolean includeProjectSubfolders, Locale language, ResourceType resourceType, ListFilter query)
            throws ProviderException {
        // The index takes its arguments in a different order, with includeProjectSubfolders last.
        return mMetadataIndex.executeQuery(folders, language, resourceType, query, includeProjectSubfolders);
    }

    /*
     * @see IVirtualFolderSupport#getFacetValues(FolderName[], boolean, ResourceType, VirtualTreeListFilter, Locale)
     */
    @Override
    public IFacet[] getFacetValues(FolderName[] folders, boolean includeProjectSubfolders, ResourceType resourceType, VirtualTreeListFilter filter,
            Locale locale) throws ProviderException {
        // Same delegation as executeQuery, again with includeProjectSubfolders moved last.
        return mMetadataIndex.getFacetValues(folders, resourceType, filter, locale, includeProjectSubfolders);
    }

    /*
     * @see IResourceProvider#listSubfolders
     */
    public FolderName[] listSubfolders(FolderName folder, boolean recursive) throws ProviderException,
            ResourceNotFoundException {
        final ArrayList<FolderName> result = new ArrayList<FolderName>();

        // A non-recursive request on the library root is just the project list; a recursive one
        // goes on to walk the whole workspace.
        if (folder.isLibraryRootFolder()) {
            // Library root folder -> list all projects
            if (!recursive) {
                return listProjects();
            } else {
                // continue below
            }
        } else if (!folder.isProjectSubfolder()) {
            // Pseudo folder
            return new FolderName[] {};
        }

        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        IContainer projectFolder;
        // Fails only for the recursive library root, since every other non-project folder has
        // already returned, and then the visit starts at the workspace root.
        if (folder.isProjectSubfolder()) {
            // Both calls return handles even for paths that don't exist; the isAccessible check
            // below decides whether anything is listed.
            projectFolder = root.getProject(folder.getProjectName());
            if (!folder.isProjectFolder()) {
                FolderName subfolder = folder.getProjectRelativePath();
                projectFolder = projectFolder.getFolder(PathUtil.fromFolderName(subfolder.getName()));
            }
        } else {
            // scan workspace root
            projectFolder = root;
        }

        final IContainer visitFolder = projectFolder;
        try {
            if (visitFolder.isAccessible()) {
                visitFolder.accept(new IResourceVisitor() {

                    @Override
                    public boolean visit(IResource resource) throws CoreException {
                        // Skips the start folder and hidden containers. The name is
                        // "\library\<project>\<project-relative path>" with backslashes: folder
                        // "forms/letters" in project "Demo" gives "\library\Demo\forms\letters",
                        // and a project reached from the root gives "\library\Demo\".
                        if (resource instanceof IContainer && !resource.isHidden() && !resource.equals(visitFolder)) {
                            StringBuilder folderName = new StringBuilder();
                            folderName.append("\\library");
                            // assume for now all projects are MTextProjects
                            folderName.append("\\");
                            folderName.append(resource.getProject().getName());
                            folderName.append("\\");
                            String path = resource.getProjectRelativePath().toString();
                            path = path.replace('/', '\\');
                            folderName.append(path);
                            result.add(FolderName.fromPath(folderName.toString()));
                        }
                        // in non-recursive mode only the start folder's direct children are visited
                        if (!recursive && !resource.equals(visitFolder)) {
                            return false;
                        }

                        return true;
                    }
                });
            }
        } catch (CoreException e) {
            // The error is logged with its cause and reported to the caller.
            CommonPlugin.logError(getClass(), "Failed to list subfolders of " + folder, e);
            // The failure is logged with the folder name and then passed on to the caller.
            throw new ProviderException(e);
        }
        return result.toArray(new FolderName[result.size()]);
    }

    /**
     * The workspace root's file-system location serves as the provider's identifier.
     */
    public String getGUID() {
        return ResourcesPlugin.getWorkspace().getRoot().getLocation().toString();
    }

    /**
     * Ignores validAt; the checksum is the timestamp in milliseconds and changes only when the
     * change listener replaces mTimestamp.
     */
    public String getContentChecksum(Date validAt) {
        return Long.toString(mTimestamp.getTime());
    }

    /**
     * The listener is removed before the storage is disposed; calling dispose without a prior
     * getStorage changes nothing.
     */
    public void dispose() {
        if (mWorkspaceResourceProviderStorage != null) {
            mWorkspaceResourceProviderStorage.removeResourceChangeListener(mResourceChangeListener);
            mResourceChangeListener = null;
            mWorkspaceResourceProviderStorage.dispose();
        }
        mWorkspaceResourceProviderStorage = null;
    }

    public Date getCurrentResourceStoreTimestamp() {
        return mTimestamp;
    }
    
    /*
     * @see de.dorrevia.mtext.docstore.provider.AbstractResourceProvider#fixNameExtension(de.dorrevia.mtext.resource.DocumentName, de.dorrevia.mtext.resource.ResourceType)
     */
    @Override
    protected DocumentName fixNameExtension(DocumentName documentName, ResourceType resourceType) {
        // GENERIC accepts any file, so forcing an extension would rename resources that exist
        // under other endings.
        if (resourceType == ResourceType.GENERIC) {
            // ignore it as all names are allowed
            return documentName;
        }
        return super.fixNameExtension(documentName, resourceType);
    }
}
