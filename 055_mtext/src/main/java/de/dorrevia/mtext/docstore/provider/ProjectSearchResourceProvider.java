package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.docstore.resource.IResourceInfoCollection;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.resource.ResourceVersion;
import de.dorrevia.util.context.ContextException;
import de.dorrevia.util.seriem.SerieMContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Extends a {@link IResourceProvider} implementation so that resource requests
 * in subfolder /project are solved in a list of referenced projects.
 */
public class ProjectSearchResourceProvider extends ResourceProviderDecorator
        implements IResolvingResourceProvider, IResourceChangeListener {

    static {
        // Sources are tried in order (the SerieM context, then the system property, then the
        // environment variable), and the first non-null value wins. A failing lookup is ignored,
        // and the next source is tried.
        String separators = null;
        try {
            separators = SerieMContext.getInstance().getString(
                new String[] {"MTEXT", "CS"}, "fragmentSeparators", null);
        }
        catch (ContextException ce) {}
        if (separators == null) {
            try {
                separators = System.getProperty("dorrevia.env.fragmentseparators");
            }
            catch (SecurityException se) {}
        }
        if (separators == null) {
            try {
                separators = System.getenv("FRAGMENTSEPARATORS");
            }
            catch (SecurityException se) {}
        }
        // The value must be exactly two characters: the left and right fragment bracket. Any other
        // length throws from this static initializer, so the class fails to initialize.
        if (separators != null) {
            if (separators.length() != 2) {
                throw new RuntimeException("Invalid value of fragment "
                    + "separators configured (" + separators + ")");
            }
            // These are static fields on FolderName, so the change affects every FolderName user
            // from the moment this class is initialized.
            FolderName.LEFT_FRAGMENT_BRACKET = separators.charAt(0);
            FolderName.RIGHT_FRAGMENT_BRACKET = separators.charAt(1);
        }
    }

    /**
     * Resolved names cache.
     */
    private final ResolvedNamesCache mResolvedNamesCache;

    /**
     * If <code>true</code>, we'll check for referenced projects in resolve
     * methods as well.
     */
    private boolean mCheckReferencesAtResolve;

    /**
     * Creates an instance for given resource provider (may not be
     * <code>null</code>).
     */
    public ProjectSearchResourceProvider(IResourceProvider decorated) {
        this(decorated, null);
    }

    /**
     * Creates an instance for given resource provider (may not be
     * <code>null</code>). A new resolved names cache is created if
     * <code>namesCache</code> is <code>null</code>.
     */
    public ProjectSearchResourceProvider(
            IResourceProvider decorated, ResolvedNamesCache namesCache) {
        // A null namesCache gets a private cache. Passing a shared one lets several providers
        // reuse the same resolved names.
        super(decorated);
        mResolvedNamesCache = namesCache == null ?
            new ResolvedNamesCache(4000L) : namesCache;
    }

    /**
     * Loads and returns given resource.
     *
     * @param base       The absolute folder path to load the resource from,
     *                   relative folders are not allowed.
     * @param resource   The name of the document to load, the document name
     *                   may have a prefix for a subfolder relative to
     *                   <code>base</code>.
     * @param type       Specifies the resource type to load. If the resource type
     *                   <code>null</code> is not allowed.
     * @param password   The password to decrypt an encrypted resource.
     * @param validAt    Specifies the date at which a resource must be valid.
     *                   If <code>null</code> is specified the most recent valid
     *                   version is used.
     * @param versionHash Specifies the hashCode of a version to load, if set to
     *                    <code>null</code> none is specified.
     *
     * @return Returns the loaded resource object, <code>null</code> is never
     *         returned. If the asked resource does not exist a
     *         {@link de.dorrevia.mtext.docstore.provider.ProviderException ProviderException} is thrown.
     *         A resource is exists only when the
     *         {@link de.dorrevia.mtext.resource.ResourceVersion ResourceVersion}
     *         specifies a valid version.</br>
     *
     * @throws ProviderException Thrown when resource does not exist or has
     *                           expired.
     * @see IResourceProvider
     */
    @Override
    public IResource loadResource(FolderName base, DocumentName resource,
            ResourceType type, String password, Date validAt,
            String versionHash) throws ProviderException {
        // base is normalized first, so the cache key and the project walk both see a base whose
        // fragments are held as fragments rather than in the project name.
        final FolderName folderName = resource.getFolderName();
        base = fixBaseFragments(base);
        // A relative name under a known base is searched through the base project and its
        // referenced projects.
        if (base != null && !folderName.isAbsolute()) {
            DocumentName resolvedName = null;

            /*
             * First check, if name has been resoved previously via resolve
             * name method.
             */
            final CacheKey cacheKey = new CacheKey(base, resource);
            // A cached name is checked again for a valid version before use, so a name whose
            // version is no longer valid falls back to a fresh walk.
            resolvedName = mResolvedNamesCache.find(cacheKey);
            if (resolvedName != null) {
                ResourceVersion version = findValidVersion(
                    resolvedName, type, validAt, versionHash);
                if (!version.isValid()) {
                    resolvedName = null;
                }
            }
            if (resolvedName == null) {
                final FolderVisitors.LoadResource visitor =
                    new FolderVisitors.LoadResource(
                        getDecorated(), resource, type, validAt, password);
                final ProjectWalker projectWalker = new ProjectWalker(
                    new ResourceProviderProjectReferencesProvider(getDecorated()));
                projectWalker.walk(base, validAt, visitor);
                final IResource result = checkResult(base, resource, type, validAt,
                    visitor.getResult());
                // The absolute name of what was found is cached under (base, resource) for later
                // loads and resolves.
                mResolvedNamesCache.add(cacheKey, result.getName());
                return result;
            }
            else {
                // Base is null here, so the cached name must be usable on its own.
                IResource result = super.loadResource(null, resolvedName, type,
                    password, validAt, versionHash);
                return result;
            }
        }
        IResource result = null;
        // For an absolute name inside a project subfolder, the project must be the base project or
        // one it references. Otherwise the load fails even if the resource exists.
        if (folderName.isProjectSubfolder()) {
            final FolderName projectFolder;
            try {
                projectFolder = folderName.getProjectFolder();
            }
            catch (RuntimeException rex) {
                // Parsing errors from the name are wrapped, so callers only see ProviderException.
                throw new ProviderException(rex);
            }
            if (base != null) {
                if (!existsProjectInReferenced(base, validAt, projectFolder)) {
                    throw newResourceNotInAnyReferencedProjectsException(
                        base, resource, type, validAt, null);
                }
                // Fragment variants are tried in the base's search order, and the first hit wins.
                // This is skipped when the name already points at a fragment project.
                if (base.hasFragments() && !FolderName.isProjectFragment(
                        projectFolder.getName())) {
                    for (String[] fragments : base.getFragmentSearchOrder()) {
                        final FolderName projectFragmentName =
                            folderName.getProjectFragmentName(fragments);
                        final DocumentName res = new DocumentName(
                            projectFragmentName, resource.getName());
                        result = super.tryLoadResource(null, res, type,
                            password, validAt);
                        if (result != null) {
                            break;
                        }
                    }
                }
            }
        }
        // This is reached when no base is given, when the name is not in a project subfolder, or
        // when no fragment variant matched. It loads the name as given.
        if (result == null) {
            result = super.loadResource(
                base, resource, type, password, validAt, versionHash);
        }

        return result;
    }

    /**
     * Lists all project resources below specified folder complying to
     * given filter conditions.
     *
     * @param collection The collection to write matching resource descriptions
     *                   to.
     * @param base       The absolute folder path to list resources from,
     *                   relative folders are not allowed.
     * @param prefix     An optional prefix.
     * @param resourceType   Specifies the type of resources to list. If the
     *                   resource type <code>null</code> all resources are listed.
     * @param validAt    Specifies the date at which a resource must be valid.
     *                   If <code>null</code> is specified the most recent valid
     *                   version is used.
     * @param recurseSubdirs Set to <code>true</code>, if subdirectories should
     *                       be listed as well.
     * @param locale     The locale for which public names should be read, if
     *                   <code>null</code> no public names are indicated.
     *
     * @see IResourceProvider
     */
    @Override
    public void listProjectResources(IResourceInfoCollection collection,
            FolderName base, String prefix, ResourceType resourceType,
            Date validAt, boolean recurseSubdirs, Locale locale) throws ProviderException {
        // This only delegates; unlike listResources, there is no walk over referenced projects
        // here.
        super.listProjectResources(collection, base, prefix, resourceType, validAt,
            recurseSubdirs, locale);
    }

    /**
     * Lists all resources below specified folder complying to given filter
     * conditions.
     *
     * @param collection The collection to write matching resource descriptions
     *                   to.
     * @param base       The absolute folder path to list resources from,
     *                   relative folders are not allowed.
     * @param prefix     An optional prefix.
     * @param resourceType   Specifies the type of resources to list. If the
     *                   resource type <code>null</code> all resources are listed.
     * @param validAt    Specifies the date at which a resource must be valid.
     *                   If <code>null</code> is specified the most recent valid
     *                   version is used.
     * @param recurseSubdirs Set to <code>true</code>, if subdirectories should
     *                       be listed as well.
     * @param locale     The locale for which public names should be read, if
     *                   <code>null</code> no public names are indicated.
     *
     * @see IResourceProvider
     */
    @Override
    public void listResources(IResourceInfoCollection collection,
            FolderName base, String prefix, ResourceType resourceType,
            Date validAt, boolean recurseSubdirs, Locale locale) throws ProviderException {
        // Only project subfolders are listed across referenced projects. Everything else,
        // including a null base, goes straight to the decorated provider.
        if (base == null || !base.isProjectSubfolder()) {
            super.listResources(collection, base, prefix, resourceType,
                validAt, recurseSubdirs, locale);
        }
        else {
            base = fixBaseFragments(base);
            final FolderVisitors.ListResources visitor =
                new FolderVisitors.ListResources(
                    getDecorated(), collection, prefix, resourceType,
                    validAt, recurseSubdirs, locale);
            final ProjectWalker projectWalker = new ProjectWalker(
                new ResourceProviderProjectReferencesProvider(getDecorated()));
            projectWalker.walk(base, validAt, visitor);
        }
    }

    /**
     * Tries to find resource matching given resource version and returns
     * absolute name of found resource or <code>null</code>.
     */
    @Override
    public DocumentName resolveResourceName(FolderName base,
            DocumentName resource, ResourceType resourceType,
            Date validAt) throws ProviderException {
        // This mirrors loadResource, but a cached name is returned without rechecking its version.
        final FolderName folderName = resource.getFolderName();
        base = fixBaseFragments(base);
        if (base != null && !folderName.isAbsolute()) {
            DocumentName resolvedName = null;
            final CacheKey cacheKey = new CacheKey(base, resource);
            resolvedName = mResolvedNamesCache.find(cacheKey);
            // A null from find always triggers a fresh walk. The walk result is then handed to the
            // cache even when nothing was found.
            if (resolvedName == null) {
                final FolderVisitors.ResolveResourceName visitor =
                    new FolderVisitors.ResolveResourceName(
                        getDecorated(), resource, resourceType, validAt);
                final ProjectWalker projectWalker = new ProjectWalker(
                    new ResourceProviderProjectReferencesProvider(getDecorated()));
                projectWalker.walk(base, validAt, visitor);
                resolvedName = visitor.getResult();
                mResolvedNamesCache.add(cacheKey, resolvedName);
            }
            return resolvedName;
        }
        else {
            // The reference check applies only when enabled via setCheckReferencesAtResolve.
            // loadResource always does it when a base is given.
            if (mCheckReferencesAtResolve && base != null
                    && folderName.isProjectSubfolder()) {
                final FolderName projectFolder;
                try {
                    projectFolder = folderName.getProjectFolder();
                }
                catch (RuntimeException rex) {
                    throw new ProviderException(rex);
                }
                if (!existsProjectInReferenced(base, validAt, projectFolder)) {
                    throw newResourceNotInAnyReferencedProjectsException(
                        base, resource, resourceType, validAt, null);
                }
            }

            // Unlike the loop in loadResource, each fragment variant is resolved with the original
            // base, and the first non-null name is returned.
            if (base != null && base.hasFragments() &&
                    !FolderName.isProjectFragment(folderName.getName())) {
                for (String[] fragments : base.getFragmentSearchOrder()) {
                    final FolderName projectFragmentName =
                        folderName.getProjectFragmentName(fragments);
                    final DocumentName res = new DocumentName(
                        projectFragmentName, resource.getName());
                    final DocumentName resourceName = super.resolveResourceName(
                        base, res, resourceType, validAt);
                    if (resourceName != null) {
                        return resourceName;
                    }
                }
            }

            return super.resolveResourceName(
                base, resource, resourceType, validAt);
        }
    }

    /**
     * base must not be null. The cheap equality checks come before the walk: first as given, then
     * with fragments stripped from both sides and the base taken at its project folder, so a
     * fragment project counts as its plain project and a subfolder base as its own project.
     */
    private boolean existsProjectInReferenced(FolderName base, Date validAt,
            FolderName project) throws ProviderException {
        if (base.equals(project)) {
            return true;
        }
        String projectName = project.getProjectName();
        String removeFrag = FolderName.removeProjectFragment(projectName, null);
        if (!removeFrag.equals(projectName)) {
            project = FolderName.fromProjectName(removeFrag);
        }
        base = base.getWithoutFragments();
        if (base.isProjectSubfolder() && base.getProjectFolder().equals(project)) {
            return true;
        }
        FolderVisitors.ProjectInReferenced visitor =
            new FolderVisitors.ProjectInReferenced(
                getDecorated(), project, ResourceType.PROJECT, null);
        ProjectWalker projectWalker = new ProjectWalker(
            new ResourceProviderProjectReferencesProvider(getDecorated()));
        // The walk starts at the fragment-free base and uses the current decorated provider for
        // references.
        projectWalker.walk(base, validAt, visitor);
        return visitor.getResult();
    }

    /**
     * This returns null for null and leaves non-project folders unchanged. A project name carrying
     * fragments is rebuilt as the plain project name with those fragments attached via
     * getWithFragments.
     */
    protected FolderName fixBaseFragments(FolderName base) {
        if (base == null) {
            return null;
        }
        if (!base.isProjectSubfolder()) {
            return base;
        }
        if (FolderName.isProjectFragment(base.getProjectName())) {
            final ArrayList<String> frags = new ArrayList<String>();
            String name = FolderName.removeProjectFragment(
                base.getProjectName(), frags);
            base = FolderName.fromProjectName(name);
            base = base.getWithFragments(frags);
        }
        return base;
    }

    /**
     * Loads and returns given resource list. Resources for names matching
     * specified pattern are loaded. The search is not stopped with the first
     * found resource, so project reference priority is respected.
     *
     * @param base       The absolute folder path to load the resources from,
     *                   relative folders are not allowed.
     * @param resourcePattern A resource pattern specifying which resources to
     *                        load. Either a document name or a document name
     *                        with a filter are allowed values.
     * @param type       Specifies the resource type to load. If the resource type
     *                   <code>null</code> is not allowed.
     * @param password   The password to decrypt an encrypted resource.
     * @param validAt    Specifies the date at which a resource must be valid.
     *                   If <code>null</code> is specified the most recent valid
     *                   version is used.
     * @param collection The collection to write loaded resources to. Resources
     *                   are not loaded, if all matching resources are encrypted
     *                   and <code>password</code> is <code>null</code>.
     *
     * @see IResourceProvider
     */
    @Override
    public <T extends IResource> void loadResources(FolderName base,
            DocumentName resourcePattern, ResourceType type,
            String password, Date validAt, Collection<T> collection) throws ProviderException {
        // Absolute patterns and a null base bypass the reference walk.
        if (base == null || resourcePattern.getFolderName().isAbsolute()) {
            super.loadResources(base, resourcePattern, type, password, validAt,
                collection);
            return;
        }
        final FolderVisitors.LoadResourceList<T> visitor =
            new FolderVisitors.LoadResourceList<T>(
                getDecorated(), resourcePattern, type, validAt, password);
        final ProjectWalker projectWalker = new ProjectWalker(
            new ResourceProviderProjectReferencesProvider(getDecorated()));
        // The walk collects matches from all referenced projects instead of stopping at the first,
        // so reference priority is kept in the result order.
        projectWalker.walk(base, validAt, visitor);
        final List<T> result = visitor.getResult();
        // The caller's collection is only touched on success; an empty result throws not-found
        // instead.
        if (result.size() > 0) {
            collection.addAll(result);
        }
        else {
            throw newResourceNotFoundException(
                base, resourcePattern, type, validAt, null);
        }
    }

    /**
     * Notification by resource change listener to indicate that a resource
     * has changed.
     */
    @Override
    public void resourceChanged(DocumentName resourceName) {
        super.resourceChanged(resourceName);
        // The decorated provider is notified first, then the resolved name tied to this resource
        // is dropped.
        removeFromResolvedNamesCache(resourceName);
    }

    /**
     * Notification by resource change listener to indicate that resources have
     * changed.
     */
    @Override
    public void resourceChanged(DocumentName[] resourceNames) {
        super.resourceChanged(resourceNames);
        for (DocumentName resourceName : resourceNames) {
            removeFromResolvedNamesCache(resourceName);
        }
    }

    /**
     * Drops all caches.
     *
     * @see IResourceProvider
     */
    @Override
    public void dropCaches() {
        // Both this cache and the decorated provider's caches are dropped.
        mResolvedNamesCache.clear();
        super.dropCaches();
    }

    private void removeFromResolvedNamesCache(DocumentName resourceName) {
        // References in .project decide where every relative name resolves, so any cached entry
        // may now be stale.
        if (resourceName.getName().equals(".project")) {
            // Project reference(s) have changed, we just remove everything
            // from cache
            mResolvedNamesCache.clear();
        }
        else {
            mResolvedNamesCache.removeEntry(resourceName);
        }
    }

    @Override
    protected void setDecorated(IResourceProvider decorated) {
        // The old provider must be read before super.setDecorated replaces it. Otherwise it would
        // keep notifying this instance after the switch.
        IResourceProvider currentDecorated = getDecorated();
        if (currentDecorated != null &&
                currentDecorated instanceof ResourceChanger) {
            ((ResourceChanger) currentDecorated).removeResourceChangeListener(this);
        }

        super.setDecorated(decorated);

        // Registering on the new provider keeps the resolved names cache in step with its changes.
        if (decorated instanceof ResourceChanger) {
            ((ResourceChanger) decorated).addResourceChangeListener(this);
        }
    }

    @Override
    public void setCheckReferencesAtResolve(boolean check) {
        // This only affects absolute names in resolveResourceName.
        mCheckReferencesAtResolve = check;
    }

    /**
     * Disposes resources allocated by this provider.
     */
    @Override
    public void dispose() {
        // Deregistering first stops change notifications from reaching a disposed provider.
        IResourceProvider currentDecorated = getDecorated();
        if (currentDecorated != null &&
                currentDecorated instanceof ResourceChanger) {
            ((ResourceChanger) currentDecorated).removeResourceChangeListener(this);
        }

        super.dispose();
    }
}
