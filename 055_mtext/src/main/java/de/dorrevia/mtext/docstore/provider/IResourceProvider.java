package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.docstore.model.ListFilter;
import de.dorrevia.mtext.docstore.model.VirtualTreeListFilter;
import de.dorrevia.mtext.docstore.resource.IResourceInfoCollection;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IDocumentResource;
import de.dorrevia.mtext.resource.IFacet;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.resource.ResourceVersion;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Interface to a resource/document provider.
 */
public interface IResourceProvider {

	/**
	 * Loads the resource with the given <code>name</code> relative to the
	 * given <code>base</code> folder name as {@link IDocumentResource}. If no
	 * <code>base</code> folder is specified, the <code>name</code> parameter
	 * must be given as global name.
	 * 
	 * @param base
	 *            base folder name of the document
	 * @param name
	 *            the name of the document
	 * @return the document resource
	 * @throws ProviderException
	 *             thrown in case of provider failure
	 */
	IDocumentResource loadResource(FolderName base, DocumentName name) throws ProviderException;

	/**
	 * Loads the resource with the given <code>name</code> relative to the given
	 * <code>base</code> folder name as object of type <code>resourceType</code>.
	 * 
	 * @param base
	 *            base folder name of the document
	 * @param name
	 *            the name of the document
	 * @param resourceType
	 *            the type of the resource
	 * @return the document resource
	 * @throws ProviderException
	 *             thrown in case of provider failure
	 */
	<T extends IResource> T loadResource(FolderName base, DocumentName name, ResourceType resourceType)
			throws ProviderException;

	/**
	 * Loads the resource with the given <code>name</code> relative to the given
	 * <code>base</code> folder name as object of type <code>resourceType</code>
	 * using the given password for protected resources.
	 * 
	 * @param base
	 *            base folder name of the document
	 * @param name
	 *            the name of the document
	 * @param resourceType
	 *            the type of the resource
	 * @param password
	 *            password of the resource
	 * @return the document resource
	 * @throws ProviderException
	 *             thrown in case of provider failure
	 */
	<T extends IResource> T loadResource(FolderName base, DocumentName name, ResourceType resourceType, String password)
			throws ProviderException;

	/**
	 * Loads a resource identified by a base folder, a relative or global name
	 * and a certain version.
	 * 
	 * @param base
	 *            base folder name of the document
	 * @param name
	 *            the name of the document
	 * @param resourceType
	 *            the type of the resource
	 * @param password
	 *            password of the resource
	 * @param versionDate
	 *            version date of the resource (use <code>null</code> for
	 *            latest version)
	 * @param versionHash
	 *            version label / hash of the resource (may be <code>null</code>
	 *            )
	 * @return the document resource
	 * @throws ProviderException
	 *             thrown in case of provider failure
	 * @see #findValidVersion(DocumentName, ResourceType, Date, String)
	 */
	<T extends IResource> T loadResource(FolderName base, DocumentName name, ResourceType resourceType, String password,
			Date versionDate, String versionHash) throws ProviderException;

	/**
	 * Finds a valid resource version for a given date.
	 * 
	 * @param name
	 *            name of the resource to find
	 * @param resourceType
	 *            the type of the resource
	 * @param date
	 *            the date at which the version must be valid
	 * @param password
	 *            password to find protected resources
	 * @return the valid version
	 * @throws ProviderException
	 *             thrown in case of a IO / provider error
	 */
	ResourceVersion findValidVersion(DocumentName name, ResourceType resourceType, Date date, String password)
			throws ProviderException;

	/**
	 * Returns the model as text stored together with the given resource.
	 * 
	 * @param base
	 *            base folder name of the document
	 * @param name
	 *            the name of the document
	 * @return reader for the model text
	 * @throws ProviderException
	 *             thrown in case of provider failure
	 */
	Reader loadModel(FolderName base, DocumentName name) throws ProviderException;

	/**
	 * Finds the given document in the given version.
	 * 
	 * @param name
	 *            the name of the document
	 * @param versionHash
	 *            version label / hash of the document
	 * @return the document
	 * @throws ProviderException
	 *             thrown in case of provider failure
	 */
	IDocumentResource loadDocument(DocumentName name, String versionHash) throws ProviderException;

	/**
	 * Returns if a document resource with the given global name exists.
	 * 
	 * @param name
	 *            global name of the document resource
	 * @return <code>true</code>, if the resource exists, otherwise
	 *         <code>false</code>
	 * @throws ProviderException
	 *             thrown in case of a storage access error
	 */
	boolean existsDocument(DocumentName name) throws ProviderException;

	/**
	 * Same as
	 * {@link #loadResource(FolderName, DocumentName, ResourceType, String, Date, String)}
	 * but returns <code>null</code> if the resource can't be found.
	 * 
	 * @param base
	 * @param name
	 * @param resourceType
	 * @param password
	 * @param validAt
	 * @return <code>null</code>, if the resource can't be found
	 * @throws ProviderException
	 */
	<T extends IResource> T tryLoadResource(FolderName base, DocumentName name, ResourceType resourceType,
			String password, Date validAt) throws ProviderException;

	/**
	 * Lists the names of all resource entries within the specified
	 * <code>base</code> folder and the given <code>resourceType</code>.
	 * 
	 * @param listCollector
	 *            collector where to add the resources
	 * @param base
	 *            base folder to scan / list
	 * @param resourceType
	 *            the type of the listed documents
	 * @throws ProviderException
	 *             thrown in case of provider failure
	 */
	void listResources(IResourceInfoCollection listCollector, FolderName base, ResourceType resourceType)
			throws ProviderException;

	/**
	 * Utility method for {@link #listResources(IResourceInfoCollection, FolderName, ResourceType)}
	 */
	void listResources(Collection<ResourceInfo> resourceNames, FolderName base, ResourceType resourceType)
			throws ProviderException;

	/**
	 * Lists the names of all resources of the given <code>resourceType</code> in
	 * <code>base</code> that are valid at a given date.
	 * 
	 * @param listCollector
	 *            collector where to add the resources
	 * @param base
	 *            base folder to scan / list
	 * @param resourceType
	 *            the type of the listed documents
	 * @param validAt
	 *            the date at which the resources must be valid
	 * @throws ProviderException
	 *             thrown in case of provider failure
	 */
	void listResources(IResourceInfoCollection listCollector, FolderName base, ResourceType resourceType, Date validAt)
			throws ProviderException;

	/**
	 * Utility method for
	 * {@link #listResources(IResourceInfoCollection, FolderName, ResourceType, Date)}
	 */
	void listResources(Collection<ResourceInfo> resourceNames, FolderName base, ResourceType resourceType, Date validAt)
			throws ProviderException;

	/**
	 * Lists the names of all resources with the given <code>resourceType</code>
	 * that start with <code>namePrefix</code>.
	 * 
	 * @param listCollector
	 *            collector where to add the resources
	 * @param base
	 *            base folder to scan / list
	 * @param namePrefix
	 *            prefix for selecting names
	 * @param resourceType
	 *            the type of the listed documents
	 * @throws ProviderException
	 *             thrown in case of provider failure
	 */
	void listResources(IResourceInfoCollection listCollector, FolderName base, String namePrefix,
			ResourceType resourceType) throws ProviderException;

	/**
	 * Utility method for
	 * {@link #listResources(IResourceInfoCollection, FolderName, String, ResourceType)}
	 */
	void listResources(Collection<ResourceInfo> resourceNames, FolderName base, String namePrefix,
			ResourceType resourceType) throws ProviderException;

	/**
	 * Lists the names of all resources of the given <code>resourceType</code> in
	 * <code>base</code> that start with <code>namePrefix</code> and are valid
	 * at a given date.
	 * 
	 * @param listCollector
	 *            collector where to add the resources
	 * @param base
	 *            base folder to scan / list
	 * @param namePrefix
	 *            prefix for selecting names
	 * @param resourceType
	 *            the type of the listed documents
	 * @param validAt
	 *            the date at which the resources must be valid
	 * @param recurseSubdirectories
	 *            whether to list subdirectories
	 * @param language
	 *            the language to be used for translated texts
	 * @throws ProviderException
	 *             thrown in case of provider failure
	 */
	void listResources(IResourceInfoCollection listCollector, FolderName base, String namePrefix,
			ResourceType resourceType, Date validAt, boolean recurseSubdirectories, Locale language)
			throws ProviderException;

	/**
	 * Utility method for
	 * {@link #listResources(IResourceInfoCollection, FolderName, String, ResourceType, Date, boolean, Locale)}
	 */
	void listResources(Collection<ResourceInfo> resourceNames, FolderName base, String namePrefix,
			ResourceType resourceType, Date validAt, boolean recurseSubdirectories, Locale language)
			throws ProviderException;

	/**
	 * Lists project resources of the given <code>resourceType</code> in
	 * <code>base</code> that start with <code>namePrefix</code> and that are
	 * valid at a given date.
	 * 
	 * @param listCollector
	 *            collector where to add the resources
	 * @param base
	 *            base folder to scan / list
	 * @param namePrefix
	 *            prefix for selecting names
	 * @param resourceType
	 *            the type of the listed documents
	 * @param validAt
	 *            the date at which the resources must be valid
	 * @param recurseSubdirectories
	 *            whether to list subdirectories
	 * @param language
	 *            the language to be used for translated texts
	 * @throws ProviderException
	 *             thrown in case of provider failure
	 */
	void listProjectResources(IResourceInfoCollection listCollector, FolderName base, String namePrefix,
			ResourceType resourceType, Date validAt, boolean recurseSubdirectories, Locale language)
			throws ProviderException;

	/**
	 * Same as
	 * {@link #listProjectResources(IResourceInfoCollection, FolderName, String, ResourceType, Date, boolean, Locale)}
	 */
	void listProjectResources(List<ResourceInfo> infos, FolderName base, String namePrefix,
			ResourceType resourceType, Date validAt, boolean recurseSubdirectories, Locale language)
			throws ProviderException;

	/**
	 * Lists the names of all project resources with the given
	 * <code>resourceType</code> within the specified <code>base</code> folder.
	 * 
	 * @param resourceNames
	 *            collection where to add the resources
	 * @param base
	 *            the base folder to scan / list
	 * @param resourceType
	 *            the type of the listed documents
	 * @throws ProviderException
	 *             thrown in case of provider failure
	 */
	void listProjectResources(ArrayList<ResourceInfo> resourceNames, FolderName base, ResourceType resourceType)
			throws ProviderException;

	/**
	 * Resolves the resource <code>name</code> relative to a given
	 * <code>base</code> path.
	 * 
	 * @param base
	 *            base folder name
	 * @param name
	 *            name of the resource
	 * @param resourceType
	 *            the type of the resource
	 * @return the global name of the resource
	 * @throws ProviderException
	 */
	DocumentName resolveResourceName(FolderName base, DocumentName name, ResourceType resourceType)
			throws ProviderException;

	/**
	 * Resolves a resource name relative to a <code>base</code> folder for the
	 * given <code>versionDate</code>.
	 * 
	 * @param base
	 *            base folder
	 * @param name
	 *            resource name
	 * @param resourceType
	 *            the type of the resource
	 * @param versionDate
	 *            version date to check
	 * @return the global name of the resource
	 * @throws ProviderException
	 */
	DocumentName resolveResourceName(FolderName base, DocumentName name, ResourceType resourceType, Date versionDate)
			throws ProviderException;

	/**
	 * Returns a resource storage to modify documents in the storage provided by
	 * this resource provider.
	 * 
	 * @return resource storage
	 */
	IResourceStorage getStorage();

	/**
	 * See {@link ISimpleResourceStorage}.
	 * 
	 * @return simple resource storage
	 */
	ISimpleResourceStorage getSimpleStorage();

	/**
	 * Loads all resources according to the same rules as
	 * {@link #loadResource(FolderName, DocumentName, ResourceType, String, Date, String)}
	 * into the given collection of resource {@link IResource}s.
	 * 
	 * @param base
	 * @param name
	 * @param resourceType
	 * @param password
	 * @param versionDate
	 * @param resources
	 * @throws ProviderException
	 */
	<T extends IResource> void loadResources(FolderName base, DocumentName name, ResourceType resourceType,
			String password, Date versionDate, Collection<T> resources) throws ProviderException;

	/**
	 * Loads all resources according to the same rules as
	 * {@link #loadResource(FolderName, DocumentName, ResourceType, String)}
	 * into the given collection of resource {@link IResource}s.
	 * 
	 * @param base
	 * @param name
	 * @param resourceType
	 * @param password
	 * @param resources
	 * @throws ProviderException
	 */
	<T extends IResource> void loadResources(FolderName base, DocumentName name, ResourceType resourceType,
			String password, Collection<T> resources) throws ProviderException;

	/**
	 * Loads all resources according to the same rules as
	 * {@link #loadResource(FolderName, DocumentName, ResourceType)} into the
	 * given collection of resource {@link IResource}s.
	 * 
	 * @param base
	 * @param name
	 * @param resourceType
	 * @param resources
	 * @throws ProviderException
	 */
	<T extends IResource> void loadResources(FolderName base, DocumentName name, ResourceType resourceType,
			Collection<T> resources) throws ProviderException;

	/**
	 * Drops all cached resources.
	 */
	void dropCaches();

	/**
	 * Executes a query to select resource info entries.
	 * 
	 * @param project
	 *            base folder / project to list
	 * @param language
	 *            language for translations
	 * @param resourceType
	 *            the type of the listed resources
	 * @param filter
	 *            listFilter to apply
	 * @return list of found resource informations
	 */
	List<ResourceInfo> executeQuery(FolderName project, Locale language, ResourceType resourceType, ListFilter filter)
			throws ProviderException;

	/**
	 * Executes a query to select a list of resource infos in the given
	 * folders.
	 * 
	 * @param folders
	 * @param includeProjectSubfolders
	 *            if <code>true</code>, subfolders of the given
	 *            <code>folders</code> are included.
	 * @param language
	 * @param resourceType
	 * @param query
	 * @return list of found resource informations
	 * @throws ProviderException
	 */
	List<ResourceInfo> executeQuery(FolderName[] folders, boolean includeProjectSubfolders, Locale language,
			ResourceType resourceType, ListFilter query) throws ProviderException;

	/**
	 * Returns the facet values available for resource informations.
	 * 
	 * @param project
	 *            base project path in the provider
	 * @param resourceType
	 *            the type of the resources
	 * @param filter
	 *            filter to apply
	 * @param language
	 *            the language to use for the localized texts
	 * @return list of facets
	 * @throws ProviderException
	 *             thrown in case of a provider error
	 */
	IFacet[] getFacetValues(FolderName project, ResourceType resourceType, VirtualTreeListFilter filter,
			Locale language) throws ProviderException;

	/**
	 * Same method as {@link #getFacetValues(FolderName, ResourceType, VirtualTreeListFilter, Locale)}
	 * but for several folders.
	 * 
	 * @param projects
	 * @param includeProjectSubfolders
	 *            if <code>true</code>, subfolders of the given
	 *            <code>projects</code> are included.
	 * @param resourceType
	 *            the type of the resources
	 * @param filter
	 * @param language
	 * @return list of facets
	 * @throws ProviderException
	 */
	IFacet[] getFacetValues(FolderName[] projects, boolean includeProjectSubfolders, ResourceType resourceType,
			VirtualTreeListFilter filter, Locale language) throws ProviderException;

	/**
	 * Lists the subfolders of <code>folder</code>, directly or recursively.
	 * 
	 * @param folder root folder to list
	 * @param recurse
	 * @return folder paths
	 * @throws ProviderException
	 * @throws ResourceNotFoundException 
	 */
	FolderName[] listSubfolders(FolderName folder, boolean recurse) throws ProviderException, ResourceNotFoundException;

	/**
	 * Lists all projects.
	 * 
	 * @return folder paths
	 * @throws ProviderException
	 * @throws ResourceNotFoundException 
	 */
	FolderName[] listProjects() throws ProviderException, ResourceNotFoundException;

	/**
	 * Lists all referenced project root folders from a given <code>project</code>.
	 * 
	 * @param project
	 * @return project root folders
	 * @throws ProviderException
	 * @throws ResourceNotFoundException 
	 */
	Set<FolderName> getProjectReferences(FolderName project) throws ProviderException, ResourceNotFoundException;

	/**
	 * Returns all projects referencing the given project.
	 * 
	 * @param project
	 * @return abs. project folders
	 * @throws ProviderException
	 */
	Set<FolderName> getReferencingProjects(FolderName project) throws ProviderException;

	/**
	 * Returns a provider to fetch historic versions of folders.
	 * 
	 * @return folder versioning provider
	 */
	IFolderVersioningProvider getFolderVersioningProvider();

	/**
	 * Returns the GUID of this resource provider.
	 * 
	 * @return the resource provider's GUID
	 */
	String getGUID();

	/**
	 * Returns a checksum over the content of all resources.
	 * 
	 * @param uptoTime
	 *            timestamp to specify a snapshot of all resources
	 * @return checksum
	 */
	String getContentChecksum(Date uptoTime);
}
