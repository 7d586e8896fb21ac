/*
 * Maps the many overloads of IResourceProvider onto a few canonical methods: each convenience
 * loadResource, loadDocument, loadModel, listResources and listProjectResources variant fills in
 * defaults (null base, password, validAt, prefix and locale, recursion on) and wraps plain
 * collections in a ResourceInfoCollection before delegating to the full-parameter variant. It also
 * holds shared helpers for absolute-path checks, exception building, password checks and type
 * matching. Project references are read from each project's ".project" resource. The set of
 * projects a project transitively references feeds the facet and query methods, while the reverse
 * search rescans every project returned by listProjects.
 */
package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.docstore.Messages;
import de.dorrevia.mtext.docstore.model.ListFilter;
import de.dorrevia.mtext.docstore.model.VirtualTreeListFilter;
import de.dorrevia.mtext.docstore.resource.IResourceInfoCollection;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IDocumentResource;
import de.dorrevia.mtext.resource.IFacet;
import de.dorrevia.mtext.resource.IProjectResource;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.resource.ResourceVersion;

import java.io.Reader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Implements a base class for resource providers that adapts different interface types to the basic canonical interface
 * methods
 */
public abstract class AbstractResourceProvider implements IResourceProvider
{
    /**
     * The cast assumes a DOCUMENT load yields an IDocumentResource; any other result type would
     * fail here with a ClassCastException.
     */
    @Override
    public final IDocumentResource loadResource(FolderName base, DocumentName name) throws ProviderException
    {
        return (IDocumentResource) this.loadResource(base, name, ResourceType.DOCUMENT);
    }

    @Override
    public final <T extends IResource> T loadResource(FolderName base, DocumentName name, ResourceType resourceType)
        throws ProviderException
    {
        // Password, validAt and the last argument all default to null.
        return this.loadResource(base, name, resourceType, null, null, null);
    }

    @Override
    public final <T extends IResource> T loadResource(FolderName base, DocumentName name, ResourceType resourceType,
        String password) throws ProviderException
    {
        return this.loadResource(base, name, resourceType, password, null, null);
    }

    /**
     * Rejects the name when its folder part is null or relative; a null documentName itself fails
     * with a NullPointerException before the check.
     */
    protected void checkIsAbsolute(DocumentName documentName) throws ProviderException
    {
        FolderName folderName = documentName.getFolderName();
        this.checkIsAbsolute(folderName);
    }

    public void checkIsAbsolute(FolderName folderName) throws ProviderException
    {
        // A null folder is rejected just like a relative one, so only a non-null absolute folder
        // passes; the message names the runtime class of the provider.
        if (folderName != null && folderName.isRelative() == false)
        {
            return;
        }

        throw new ProviderException(Messages.getString("AbstractResourceProvider.0") + this.getClass() + " " //$NON-NLS-1$ //$NON-NLS-2$
            + Messages.getString("AbstractResourceProvider.1"), null); //$NON-NLS-1$
    }

    /**
     * A null name maps to null and a name whose string part is null is returned unchanged;
     * otherwise the resource type's default extension is applied and the result is normalized by
     * ResourceType.fixDocumentNameExtension.
     */
    protected DocumentName fixNameExtension(DocumentName documentName, ResourceType resourceType)
    {
        if (documentName == null)
        {
            return null;
        }

        String name = documentName.getName();
        if (name == null)
        {
            return documentName;
        }

        // A new DocumentName is built in the same folder, so the caller's instance is not altered.
        documentName = new DocumentName(documentName.getFolderName(),
            resourceType.appendDefaultExtension(name, false));

        return ResourceType.fixDocumentNameExtension(documentName);
    }

    /**
     * The first message is fixed English and the second is the localized text formatted with the
     * name; the name's string form is passed on, or null when the name is null.
     */
    protected static ResourceNotFoundException newResourceNotFoundException(FolderName base, DocumentName name,
        ResourceType resourceType, Date validAt, Throwable cause)
    {
        return new ResourceNotFoundException("Resource " + name + " has not been found.", MessageFormat.format( //$NON-NLS-1$ //$NON-NLS-2$
            Messages.getString("AbstractResourceProvider.RESOURCE_NOT_FOUND"), name), cause, //$NON-NLS-1$
            name == null ? null : name.toString());
    }

    /**
     * Same pattern as above, but used when the resource is absent from the current project and
     * from every referenced project; no name string is passed on.
     */
    protected static ResourceNotInAnyReferencedProjectsException newResourceNotInAnyReferencedProjectsException(
        FolderName base, DocumentName name, ResourceType resourceType, Date validAt, Throwable cause)
    {
        return new ResourceNotInAnyReferencedProjectsException("Resource " + name + //$NON-NLS-1$
            " has not been found in the current project and in any referenced projects.", MessageFormat.format( //$NON-NLS-1$
            Messages.getString("AbstractResourceProvider.RESOURCE_NOT_ACCESSIBLE"), name), cause); //$NON-NLS-1$
    }

    /**
     * Lets a lookup that returned null surface as the ResourceNotFoundException that
     * tryLoadResource turns back into null.
     */
    protected static IResource checkResult(FolderName base, DocumentName name, ResourceType resourceType, Date validAt,
        IResource result) throws ResourceNotFoundException
    {
        if (result != null)
        {
            return result;
        }

        throw newResourceNotFoundException(base, name, resourceType, validAt, null);
    }

    /** {@inheritDoc} */
    public final Reader loadModel(FolderName base, DocumentName name) throws ProviderException
    {
        // Loads the resource as MODEL type and hands back its text as a Reader; like the DOCUMENT
        // case, the cast assumes an IDocumentResource result.
        return ((IDocumentResource) this.loadResource(base, name, ResourceType.MODEL, null, null, null)).getTextContent();
    }

    /** {@inheritDoc} */
    public final IDocumentResource loadDocument(DocumentName name, String password) throws ProviderException
    {
        // With a null base, the name is resolved without a base folder.
        return (IDocumentResource) this.loadResource(null, name, ResourceType.DOCUMENT, password, null, null);
    }

    public final boolean existsDocument(DocumentName name) throws ProviderException
    {
        // Existence is decided by name resolution alone, without loading the document content.
        return this.resolveResourceName(null, name, ResourceType.DOCUMENT) != null;
    }

    public final <T extends IResource> T tryLoadResource(FolderName base, DocumentName name,
        ResourceType resourceType, String password, Date validAt) throws ProviderException
    {
        // Only ResourceNotFoundException becomes null; any other ProviderException still
        // propagates to the caller.
        try
        {
            return this.loadResource(base, name, resourceType, password, validAt, null);
        }
        catch (ResourceNotFoundException e)
        {
            return null;
        }
    }

    /** {@inheritDoc} */
    public final void listResources(IResourceInfoCollection collection, FolderName base, ResourceType resourceType)
        throws ProviderException
    {
        // Defaults: no name prefix, no validAt date, recursion into subfolders, no locale.
        this.listResources(collection, base, null, resourceType, null, true, null);
    }

    /** {@inheritDoc} */
    public final void listResources(Collection<ResourceInfo> collection, FolderName base, ResourceType resourceType)
        throws ProviderException
    {
        // These arguments bind to the seven-argument Collection overload below, which does the
        // wrapping.
        this.listResources(collection, base, null, resourceType, null, true, null);
    }

    /** {@inheritDoc} */
    public final void listResources(Collection<ResourceInfo> collection, FolderName base, ResourceType resourceType,
        Date validAt) throws ProviderException
    {
        // The plain collection is wrapped so that the IResourceInfoCollection variant can fill it.
        this.listResources(new ResourceInfoCollection(collection), base, null, resourceType, validAt, true, null);
    }

    /** {@inheritDoc} */
    public final void listResources(Collection<ResourceInfo> collection, FolderName base, String namePrefix,
        ResourceType resourceType) throws ProviderException
    {
        this.listResources(new ResourceInfoCollection(collection), base, namePrefix, resourceType, null, true, null);
    }

    /** {@inheritDoc} */
    public final void listResources(Collection<ResourceInfo> collection, FolderName base, String namePrefix,
        ResourceType resourceType, Date validAt, boolean recurseSubdirectories, Locale locale)
        throws ProviderException
    {
        // The caller's collection reaches the canonical variant only inside this
        // ResourceInfoCollection.
        ResourceInfoCollection resourceInfoCollection = new ResourceInfoCollection(collection);
        this.listResources(resourceInfoCollection, base, namePrefix, resourceType, validAt, recurseSubdirectories,
            locale);
    }

    /** {@inheritDoc} */
    public final void listResources(IResourceInfoCollection collection, FolderName base, ResourceType resourceType,
        Date validAt) throws ProviderException
    {
        this.listResources(collection, base, null, resourceType, validAt, true, null);
    }

    /** {@inheritDoc} */
    public final void listResources(IResourceInfoCollection collection, FolderName base, String namePrefix,
        ResourceType resourceType) throws ProviderException
    {
        this.listResources(collection, base, namePrefix, resourceType, null, true, null);
    }

    /**
     * Default implementation of the interface IResourceProvider#listProjectResources()
     */
    public void listProjectResources(IResourceInfoCollection collection, FolderName base, String namePrefix,
        ResourceType resourceType, Date validAt, boolean recurseSubdirectories, Locale locale)
        throws ProviderException
    {
        // Not final, so subclasses can give project listing a different scope than listResources;
        // by default the two behave the same.
        this.listResources(collection, base, namePrefix, resourceType, validAt, recurseSubdirectories, locale);
    }

    /**
     * Default implementation of the interface IResourceProvider#listProjectResources()
     */
    public final void listProjectResources(List<ResourceInfo> collection, FolderName base, String namePrefix,
        ResourceType resourceType, Date validAt, boolean recurseSubdirectories, Locale locale)
        throws ProviderException
    {
        // Routes through the overridable IResourceInfoCollection variant, so an override there
        // also applies to this List form.
        this.listProjectResources(new ResourceInfoCollection(collection), base, namePrefix, resourceType, validAt,
            recurseSubdirectories, locale);
    }

    /** {@inheritDoc} */
    public final void listProjectResources(ArrayList<ResourceInfo> resources, FolderName projectRoot,
        ResourceType resourceType) throws ProviderException
    {
        // Same delegation, with defaults: no prefix, no date, recursion on, no locale.
        this.listProjectResources(new ResourceInfoCollection(resources), projectRoot, null, resourceType, null, true,
            null);
    }

    public final DocumentName resolveResourceName(FolderName base, DocumentName name, ResourceType resourceType)
        throws ProviderException
    {
        // The extra trailing argument defaults to null.
        return this.resolveResourceName(base, name, resourceType, null);
    }

    /** {@inheritDoc} */
    public IResourceStorage getStorage()
    {
        // Providers without storage keep this null; getSimpleStorage follows whatever this
        // returns.
        return null;
    }

    /** {@inheritDoc} */
    public ISimpleResourceStorage getSimpleStorage()
    {
        // Returning an IResourceStorage here compiles only because it is an
        // ISimpleResourceStorage, so overriding getStorage alone also changes this result.
        return this.getStorage();
    }

    public final <T extends IResource> void loadResources(FolderName base, DocumentName name,
        ResourceType resourceType, Collection<T> collection) throws ProviderException
    {
        this.loadResources(base, name, resourceType, null, null, collection);
    }

    public final <T extends IResource> void loadResources(FolderName base, DocumentName name,
        ResourceType resourceType, String password, Collection<T> collection) throws ProviderException
    {
        this.loadResources(base, name, resourceType, password, null, collection);
    }

    public <T extends IResource> void loadResources(FolderName base, DocumentName name, ResourceType resourceType,
        String password, Date validAt, Collection<T> collection) throws ProviderException
    {
        // By default a single resource is loaded and added; the raw Collection cast is needed
        // because the loaded IResource is not known to be a T.
        IResource resource = this.loadResource(base, name, resourceType, password, validAt, null);
        ((Collection) collection).add(resource);
    }

    /**
     * A null password always passes. A null or empty expected value accepts any password;
     * otherwise an exact, case-sensitive match is required, e.g. expected "abc" with password
     * "abd" throws.
     */
    public static void checkPassword(String expected, String password) throws ProviderException
    {
        if (password != null)
        {
            boolean passwordValid = expected != null && expected.length() != 0 ? expected.equals(password) : true;
            if (!passwordValid)
            {
                throw new InvalidResoucePasswordException("Invalid password.", //$NON-NLS-1$
                    Messages.getString("AbstractResourceProvider.ERROR_INVALID_DOCUMENT_PASSWORD")); //$NON-NLS-1$
            }
        }
    }

    /**
     * A utility function that returns whether the given actual resource type matches the requested resourceType.
     * This is the case, if the requested resourceType is either null, ResourceType.GENERIC or the actual type.
     */
    protected static boolean matchResourceType(ResourceType requested, ResourceType actual)
    {
        // Example: requested GENERIC and actual MODEL gives true; requested DOCUMENT and actual
        // MODEL gives false; a null requested type matches anything.
        if (requested == null || ResourceType.GENERIC.equals(requested) || actual == requested)
        {
            // if there is no requested resource type or the actual matches the request this implies compatibility
            return true;
        }

        // otherwise the type is different
        return false;
    }

    /** {@inheritDoc} */
    public ResourceVersion findValidVersion(DocumentName name, ResourceType resourceType, Date vailAt,
        String versionHash) throws ProviderException
    {
        // Every name has exactly one version by default; type, date and hash are not consulted.
        return ResourceVersion.newSingleVersion(name);
    }

    /**
     * Default resource Provider does not currently cache resources.
     */
    public void dropCaches()
    {
    }

    /**
     * The default implementation considers all projects found in the lib directory to be valid projects. Derived
     * implementations with more sophisticated mechanisms to determine that a subdirectory is a project should overwrite
     * this behavior.
     */
    public FolderName[] listProjects() throws ProviderException, ResourceNotFoundException
    {
        // Each direct subfolder of the lib folder counts as a project; false is passed as the
        // second argument.
        return listSubfolders(FolderName.LIB_FOLDER_NAME,false);
    }

    /**
     * The default implementation collects project references by loading the .project information document from the
     * according project.
     */
    public Set<FolderName> getProjectReferences(FolderName project) throws ProviderException,
        ResourceNotFoundException
    {
        // A missing ".project" resource raises ResourceNotFoundException here, which both
        // recursive helpers below catch so that such a project is skipped.
        IProjectResource projectResource = (IProjectResource) this.loadResource(null, new DocumentName(project,
            ".project"), ResourceType.PROJECT); //$NON-NLS-1$
        String[] projects = projectResource.getReferencedProjects();
        HashSet<FolderName> result = new HashSet<FolderName>();
        for (int i = 0; i < projects.length; i++)
        {
            // Each referenced project name becomes a folder name; duplicates collapse in the set.
            result.add(FolderName.fromProjectName(projects[i]));
        }
        return result;
    }

    /** {@inheritDoc} */
    public Set<FolderName> getReferencingProjects(FolderName project) throws ProviderException
    {
        // The result also contains the given project, because the recursion adds it before
        // searching.
        Set<FolderName> found = new HashSet<FolderName>();
        this.computeReferencingProjects(project, found);
        return found;
    }

    /**
     * Recursively searches for all projects of this repository that directly or indirectly reference the current
     * project.
     * 
     * @param project
     *            the project for which references should be found
     * @param found
     *            the found projects, is extended by this method
     */
    private void computeReferencingProjects(FolderName project, Set<FolderName> found) throws ProviderException
    {
        // found doubles as the visited set, so cycles in project references still terminate.
        if (found.contains(project) == true)
        {
            // already processed!
            return;
        }
        found.add(project);

        // now try to compute all projects that have the current project as reference
        FolderName[] projects = this.listProjects();
        for (int i = 0; i < projects.length; i++)
        {
            Set<FolderName> refs;
            try
            {
                refs = this.getProjectReferences(projects[i]);
            }
            catch (ResourceNotFoundException e)
            {
                // projects without project information are skipped
                continue;
            }

            // Example: with C referencing B and B referencing A, a search from A adds B here and
            // then C in the nested call, giving {A, B, C}.
            if (refs.contains(project) == true)
            {
                // this project references current project -> process recursively
                this.computeReferencingProjects(projects[i], found);
            }
        }
    }

    /**
     * Computes the forward transitive closure of references, including the start project; e.g. A
     * references B and B references C and A, giving {A, B, C}.
     */
    void computeProjectReferences(FolderName project, Set<FolderName> result) throws ProviderException
    {
        if (result.contains(project) == true)
        {
            // already processed!
            return;
        }
        result.add(project);

        // now try to compute all referenced projects
        Set<FolderName> refs;
        try
        {
            refs = this.getProjectReferences(project);
        }
        catch (ResourceNotFoundException e)
        {
            // projects without project information have no references
            return;
        }

        for (FolderName folderName : refs)
        {
            // Skips projects already visited before recursing; the check at the top of the method
            // would also stop them.
            if (result.contains(folderName) == false)
            {
                // referenced project not processed yet -> process recursively
                this.computeProjectReferences(folderName, result);
            }
        }
    }

    /** {@inheritDoc} */
    public IFacet[] getFacetValues(FolderName project, ResourceType resourceType, VirtualTreeListFilter filter,
        Locale locale) throws ProviderException
    {
        // The project and everything it transitively references are passed on as one folder array.
        FolderName[] folderNames = this.computeProjectNames(project);
        return this.getFacetValues(folderNames, true, resourceType, filter, locale);
    }

    private FolderName[] computeProjectNames(FolderName project) throws ProviderException
    {
        // A null project yields a null array, which the array-taking overloads receive as is.
        if (project == null)
        {
            return null;
        }

        HashSet<FolderName> projects = new HashSet<FolderName>();
        this.computeProjectReferences(project, projects);
        // HashSet iteration gives the array no defined order.
        return projects.toArray(new FolderName[projects.size()]);
    }

    /** {@inheritDoc} */
    public List<ResourceInfo> executeQuery(FolderName project, Locale language, ResourceType resourceType,
        ListFilter query) throws ProviderException
    {
        FolderName[] folderNames = this.computeProjectNames(project);
        // Queries run over the same transitive project set as getFacetValues.
        return this.executeQuery(folderNames, true, language, resourceType, query);
    }

    /** {@inheritDoc} */
    public IFolderVersioningProvider getFolderVersioningProvider()
    {
        // No folder versioning by default; subclasses override this to provide one.
        return null;
    }
}
