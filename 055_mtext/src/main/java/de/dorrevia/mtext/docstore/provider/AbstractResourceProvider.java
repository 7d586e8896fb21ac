/*
 * Gives resource providers a base where many public entry points are final convenience overloads
 * that fill in defaults and funnel into a few core methods: the six-argument loadResource, the
 * seven-argument listResources that takes an IResourceInfoCollection, and the four-argument
 * resolveResourceName. Plain Collection and List arguments are wrapped in a ResourceInfoCollection
 * before listing. Project relationships are read from each project's ".project" resource and
 * expanded recursively into transitive sets. Those sets select the projects passed to the
 * array-based facet and query overloads. Storage, versioning and caching hooks default to null, a
 * single version, or no action.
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

abstract public class AbstractResourceProvider implements IResourceProvider
{
    /**
     * Requests ResourceType.DOCUMENT; the cast assumes the resource returned for that type is an
     * IDocumentResource.
     */
    final public IDocumentResource loadResource(FolderName folderName,
            DocumentName name) throws ProviderException
    {
        return (IDocumentResource) loadResource(folderName, name,
                ResourceType.DOCUMENT);
    }

    /**
     * Passes null for password, version and version hash to the six-argument overload.
     */
    @Override
    final public <T extends IResource> T loadResource(FolderName folderName,
            DocumentName name, ResourceType expectedResourceType)
            throws ProviderException
    {
        return this.<T> loadResource(folderName, name, expectedResourceType,
                null, null, null);
    }

    /**
     * Forwards the password to the six-argument overload; version and version hash stay null.
     */
    @Override
    final public <T extends IResource> T loadResource(FolderName folderName,
            DocumentName name, ResourceType expectedResourceType, String password)
            throws ProviderException
    {
        return this.<T> loadResource(folderName, name, expectedResourceType,
                password, null, null);
    }

    /**
     * Only the folder part of the name is checked, so a relative or missing folder fails even when
     * the name string itself is set.
     */
    protected void checkIsAbsolute(DocumentName documentName)
            throws ProviderException
    {
        FolderName folderName = documentName.getFolderName();
        checkIsAbsolute(folderName);
    }

    /**
     * Rejects a null or relative folder with a ProviderException whose message puts the concrete
     * provider class between two localized parts.
     */
    public void checkIsAbsolute(FolderName folderName) throws ProviderException
    {
        if ((folderName == null) || folderName.isRelative())
        {
            throw new ProviderException(Messages
                    .getString("AbstractResourceProvider.0") //$NON-NLS-1$
                    + getClass()
                    + " " //$NON-NLS-1$
                    + Messages.getString("AbstractResourceProvider.1"), null); //$NON-NLS-1$
        }
    }

    /**
     * Returns null for a null name, and the same object when its name string is null. Otherwise it
     * builds a new name in the same folder with the type's default extension appended, then passes
     * it through ResourceType.fixDocumentNameExtension.
     */
    protected DocumentName fixNameExtension(DocumentName documentName,
            ResourceType resourceType)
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
        documentName = new DocumentName(documentName.getFolderName(),
                resourceType.appendDefaultExtension(name, false));
        documentName = ResourceType.fixDocumentNameExtension(documentName);
        return documentName;
    }

    // Method intended for call when resource has not been found
    protected static ResourceNotFoundException newResourceNotFoundException(
            FolderName folderName, DocumentName name,
            ResourceType expectedResourceType, Date version, Throwable throwable)
    {
        // Carries a fixed English message, a localized message with the name filled in, the cause,
        // and the name as a string, or null when no name is given.
        return new ResourceNotFoundException("Resource " + name //$NON-NLS-1$
                        + " has not been found.", MessageFormat.format( //$NON-NLS-1$
                Messages.getString("AbstractResourceProvider.RESOURCE_NOT_FOUND"), //$NON-NLS-1$
                name), throwable, (name == null) ? null : name.toString());
    }
    
    /**
     * Same pattern as newResourceNotFoundException, but for a resource absent from the current and
     * all referenced projects; no name string is attached here.
     */
    protected static ResourceNotInAnyReferencedProjectsException newResourceNotInAnyReferencedProjectsException(
            FolderName folderName, DocumentName name,
            ResourceType expectedResourceType, Date version, Throwable throwable)
    {
        return new ResourceNotInAnyReferencedProjectsException("Resource " + name //$NON-NLS-1$
                        + " has not been found in the current project and in any referenced projects.", MessageFormat.format( //$NON-NLS-1$
                Messages.getString("AbstractResourceProvider.RESOURCE_NOT_ACCESSIBLE"), //$NON-NLS-1$
                name), 
                throwable);
    }
    
    /**
     * Turns a null lookup result into a ResourceNotFoundException with no cause; any non-null
     * resource passes through unchanged.
     */
    protected static IResource checkResult(FolderName folderName,
            DocumentName name,
            ResourceType expectedResourceType, Date version, IResource resource)
            throws ResourceNotFoundException
    {
        if (resource != null)
        {
            return resource;
        }
        throw newResourceNotFoundException(folderName, name,
                expectedResourceType, version, null);
    }

    @Override
    final public Reader loadModel(FolderName folderName, DocumentName name)
            throws ProviderException
    {
        // Loads as ResourceType.MODEL with no password, version or version hash, and returns the
        // Reader from the resource's text content.
        Reader reader = ((IDocumentResource) loadResource(folderName, name,
                ResourceType.MODEL, null, null, null)).getTextContent();
        return reader;
    }

    @Override
    final public IDocumentResource loadDocument(DocumentName name,
            String password) throws ProviderException
    {
        // Passes a null folder and the given password; version and version hash stay null.
        return (IDocumentResource) loadResource(null, name,
                ResourceType.DOCUMENT, password, null, null);
    }

    @Override
    final public boolean existsDocument(DocumentName name)
            throws ProviderException
    {
        // Counts the document as existing exactly when resolveResourceName returns a non-null name
        // for the DOCUMENT type.
        return resolveResourceName(null, name, ResourceType.DOCUMENT) != null;
    }

    @Override
    final public <T extends IResource> T tryLoadResource(FolderName folderName,
            DocumentName name, ResourceType expectedResourceType,
            String password, Date version) throws ProviderException
    {
        // Only ResourceNotFoundException is mapped to null; any other ProviderException from the
        // load still propagates.
        try
        {
            return this.<T> loadResource(folderName, name,
                    expectedResourceType, password, version, null);
        }
        catch (ResourceNotFoundException e)
        {
            return null;
        }
    }

    @Override
    final public void listResources(IResourceInfoCollection collection,
            FolderName folderName,
            ResourceType resourceType) throws ProviderException
    {
        // These listResources overloads differ only in the defaults they fill: no name pattern, no
        // version, subfolders included and no locale unless given. Plain collections are wrapped
        // in a ResourceInfoCollection, so every path ends in the seven-argument
        // IResourceInfoCollection overload.
        listResources(collection, folderName, null, resourceType, null, true,
                null);
    }

    @Override
    final public void listResources(Collection<ResourceInfo> collection,
            FolderName folderName,
            ResourceType resourceType) throws ProviderException
    {
        // The plain collection resolves to the seven-argument Collection overload, which does the
        // wrapping.
        listResources(collection, folderName, null, resourceType, null, true,
                null);
    }

    @Override
    final public void listResources(Collection<ResourceInfo> collection,
            FolderName folderName,
            ResourceType resourceType, Date version) throws ProviderException
    {
        listResources(new ResourceInfoCollection(collection), folderName, null,
                resourceType, version, true, null);
    }

    @Override
    final public void listResources(Collection<ResourceInfo> result,
            FolderName folderName,
            String namePattern,
            ResourceType resourceType) throws ProviderException
    {
        listResources(new ResourceInfoCollection(result), folderName,
                namePattern,
                resourceType, null, true, null);
    }

    @Override
    final public void listResources(Collection<ResourceInfo> result,
            FolderName folderName,
            String namePattern,
            ResourceType resourceType, Date version,
            boolean includeSubfolders,
            Locale locale) throws ProviderException
    {
        ResourceInfoCollection collection = new ResourceInfoCollection(result);
        listResources(collection, folderName, namePattern, resourceType,
                version, includeSubfolders, locale);
    }

    @Override
    final public void listResources(IResourceInfoCollection collection,
            FolderName folderName,
            ResourceType resourceType, Date version) throws ProviderException
    {
        listResources(collection, folderName, null, resourceType, version, true,
                null);
    }

    @Override
    final public void listResources(IResourceInfoCollection collection,
            FolderName folderName,
            String namePattern,
            ResourceType resourceType) throws ProviderException
    {
        listResources(collection, folderName, namePattern, resourceType, null,
                true, null);
    }

    /**
     * Not final, so subclasses can list projects differently. By default the subproject flag
     * simply becomes the includeSubfolders flag of listResources.
     */
    @Override
    public void listProjectResources(IResourceInfoCollection collection,
            FolderName projectName,
            String nameMask, ResourceType resourceType, Date version,
            boolean includeSubprojects,
            Locale userLocale) throws ProviderException
    {
        listResources(collection, projectName, nameMask, resourceType, version,
                includeSubprojects, userLocale);
    }

    @Override
    final public void listProjectResources(List<ResourceInfo> list, FolderName projectName,
            String nameMask,
            ResourceType resourceType, Date version, boolean includeSubprojects,
            Locale userLocale) throws ProviderException
    {
        // Goes through the overridable listProjectResources, so a subclass override also applies
        // to this list-based form.
        listProjectResources(new ResourceInfoCollection(list),
                projectName, nameMask, resourceType, version,
                includeSubprojects, userLocale);
    }

    @Override
    final public void listProjectResources(ArrayList<ResourceInfo> list,
            FolderName projectName,
            ResourceType resourceType) throws ProviderException
    {
        // Fills defaults: no name mask, no version, subprojects included, no locale.
        listProjectResources(new ResourceInfoCollection(list), projectName,
                null, resourceType, null, true, null);
    }

    @Override
    final public DocumentName resolveResourceName(FolderName folderName,
            DocumentName documentName, ResourceType requestedResourceType)
            throws ProviderException
    {
        return resolveResourceName(folderName, documentName,
                requestedResourceType, null);
    }

    /**
     * No storage by default. getSimpleStorage returns the same object, so it is also null unless
     * getStorage is overridden.
     */
    public IResourceStorage getStorage()
    {
        return null;
    }

    public ISimpleResourceStorage getSimpleStorage()
    {
        return getStorage();
    }

    @Override
    final public <T extends IResource> void loadResources(
            FolderName folderName,
            DocumentName fileNamePattern, ResourceType expectedResourceType,
            Collection<T> result) throws ProviderException
    {
        loadResources(folderName, fileNamePattern, expectedResourceType, null,
                null, result);
    }

    @Override
    final public <T extends IResource> void loadResources(
            FolderName folderName,
            DocumentName fileNamePattern, ResourceType expectedResourceType,
            String password, Collection<T> result) throws ProviderException
    {
        loadResources(folderName, fileNamePattern, expectedResourceType,
                password, null, result);
    }

    /**
     * Treats the pattern as a single name: it loads exactly one resource and adds it to result, so
     * a missing resource throws instead of leaving result empty. The unchecked cast lets the
     * IResource be stored in a collection typed for T.
     */
    @SuppressWarnings("unchecked")
    public <T extends IResource> void loadResources(FolderName folderName,
            DocumentName fileNamePattern,
            ResourceType expectedResourceType, String password, Date version,
            Collection<T> result) throws ProviderException
    {
        IResource resource = loadResource(folderName, fileNamePattern,
                expectedResourceType, password, version, null);
        ((Collection<IResource>) result).add(resource);
    }

    /**
     * A null expected password disables the check. A null or empty document password also passes;
     * otherwise the two strings must be equal. For example, document "abc" against expected "abd"
     * throws InvalidResoucePasswordException, while document "" against "abd" passes.
     */
    public static void checkPassword(String documentPassword,
            String expectedPassword) throws ProviderException
    {
        if (expectedPassword != null)
        {
            boolean matches = (documentPassword != null)
                    && (documentPassword.length() != 0) ? documentPassword
                    .equals(expectedPassword) : true;
            if (!matches)
            {
                throw new InvalidResoucePasswordException(
                        "Invalid password.", Messages //$NON-NLS-1$
                                .getString("AbstractResourceProvider.ERROR_INVALID_DOCUMENT_PASSWORD")); //$NON-NLS-1$
            }
        }
    }

    /**
     * A null or GENERIC expected type accepts any actual type. Otherwise the two must be the same
     * instance, so expected MODEL accepts only MODEL.
     */
    protected static boolean matchResourceType(ResourceType expectedType,
            ResourceType actualType)
    {
        return (expectedType == null) || ResourceType.GENERIC.equals(expectedType)
                || (actualType == expectedType);
    }

    @Override
    public ResourceVersion findValidVersion(DocumentName name,
            ResourceType resourceType, Date date, String projectName)
            throws ProviderException
    {
        // Returns a single version built from the name alone.
        return ResourceVersion.newSingleVersion(name);
    }

    public void dropCaches()
    {
        // default: no caches
    }

    @Override
    public FolderName[] listProjects() throws ProviderException,
            ResourceNotFoundException
    {
        // Projects are the direct results of listSubfolders on FolderName.LIB_FOLDER_NAME, called
        // with the flag set to false.
        return listSubfolders(FolderName.LIB_FOLDER_NAME, false);
    }

    @Override
    public Set<FolderName> getProjectReferences(FolderName projectName)
            throws ProviderException, ResourceNotFoundException
    {
        // Reads the project's ".project" resource as ResourceType.PROJECT. A
        // ResourceNotFoundException here is what the recursive helpers treat as a project that
        // does not exist.
        IProjectResource info = (IProjectResource) loadResource(null,
                new DocumentName(projectName, ".project"), ResourceType.PROJECT); //$NON-NLS-1$
        String[] references = info.getReferencedProjects();
        HashSet<FolderName> result = new HashSet<FolderName>();
        for (int i = 0; i < references.length; i++)
        {
            // Each referenced project string becomes a FolderName; duplicates collapse in the set.
            result.add(FolderName.fromProjectName(references[i]));
        }
        return result;
    }

    @Override
    public Set<FolderName> getReferencingProjects(FolderName projectName)
            throws ProviderException
    {
        // The result always contains projectName itself, plus every project that references it
        // directly or through a chain.
        Set<FolderName> result = new HashSet<>();
        computeReferencingProjects(projectName, result);
        return result;
    }
    
    private void computeReferencingProjects(FolderName projectName, Set<FolderName> result)
            throws ProviderException
    {
        // Adding the project before scanning marks it as visited, so a reference cycle such as A
        // to B to A stops instead of recursing forever.
        if (!result.contains(projectName)) 
        {
            result.add(projectName);
            // Each level rescans all projects. For example, if C references B and B references A,
            // asking for A adds A, finds B, recurses, then rescans and adds C.
            FolderName[] projects = listProjects();
            for (int i = 0; i < projects.length; i++)
            {
                Set<FolderName> references;
                try
                {
                    references = getProjectReferences(projects[i]);
                }
                catch (ResourceNotFoundException e)
                {
                    continue; // current project does not exist
                }
                if (references.contains(projectName))
                {
                    computeReferencingProjects(projects[i], result);
                }
            }
        }
    }
    
    /**
     * Collects projectName and everything it references transitively into result. A project
     * without a ".project" resource is still added but contributes no references.
     */
    void computeProjectReferences(FolderName projectName, Set<FolderName> result)
            throws ProviderException
    {
        if (result.contains(projectName)) { return; }
        result.add(projectName);
        Set<FolderName> references;
        try
        {
            references = getProjectReferences(projectName);
        }
        catch (ResourceNotFoundException e)
        {
            return; // Project does not exist
        }
        for (FolderName reference : references)
        {
            // Both this check and the one at method entry skip visited projects, which keeps
            // cyclic references finite.
            if (!result.contains(reference))
            {
                computeProjectReferences(reference, result);
            }
        }
    }

    @Override
    public IFacet[] getFacetValues(FolderName projectName,
            ResourceType resourceType,
            VirtualTreeListFilter filter, Locale userLocale) throws ProviderException
    {
        // Expands the project into itself plus its transitive references, then asks for facets
        // over all of them.
        FolderName[] projectNames = computeProjectNames(projectName);
        return getFacetValues(projectNames, true, resourceType, filter, userLocale);
    }
    
    private FolderName[] computeProjectNames(FolderName projectName)
            throws ProviderException
    {
        // A null project yields a null array, which the callers pass on unchanged to the
        // array-based overloads.
        if (projectName == null) { return null; }
        HashSet<FolderName> projects = new HashSet<>();
        computeProjectReferences(projectName, projects);
        // The order of the array follows the HashSet and is not defined.
        return projects.toArray(new FolderName[projects.size()]);
    }

    @Override
    public List<ResourceInfo> executeQuery(FolderName projectName, Locale userlocale, ResourceType resourceType,
            ListFilter filter) throws ProviderException
    {
        // Uses the same project expansion as getFacetValues, then calls the array-based
        // executeQuery.
        FolderName[] projectNames = computeProjectNames(projectName);
        return executeQuery(projectNames, true, userlocale, resourceType, filter);
    }
    
    @Override
    public IFolderVersioningProvider getFolderVersioningProvider()
    {
        // No folder versioning by default.
        return null;
    }
}
