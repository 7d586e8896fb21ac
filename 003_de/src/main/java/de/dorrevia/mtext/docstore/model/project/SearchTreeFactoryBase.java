/*
 * Builds a search tree of folders, resource entries and query filters from an XML definition
 * loaded through a resource provider, and runs queries and facet lookups against that provider. A
 * read call resolves the definition's name, loads it as a DOM resource and walks its folder,
 * modellist and query elements, recursing into nested folders and into query combinators.
 * Subclasses supply the folder objects, the root container, merged folders and the definition's
 * resource and file names. Labels starting with "%" are resolved through a resource bundle that is
 * kept for the rest of a parse once read. Query results are sorted by title-or-name, then by
 * description, with a locale collator.
 */
package de.dorrevia.mtext.docstore.model.project;

import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.docstore.i18n.LocalizedStringResolver;
import de.dorrevia.mtext.docstore.model.AndListFilter;
import de.dorrevia.mtext.docstore.model.CombinedListFilter;
import de.dorrevia.mtext.docstore.model.ComplexListFilter;
import de.dorrevia.mtext.docstore.model.ListFilter;
import de.dorrevia.mtext.docstore.model.ListFilterComparison;
import de.dorrevia.mtext.docstore.model.OrListFilter;
import de.dorrevia.mtext.docstore.model.PropertySimpleListFilter;
import de.dorrevia.mtext.docstore.model.SimpleListFilter;
import de.dorrevia.mtext.docstore.model.VirtualTreeListFilter;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.docstore.resource.DOMResource;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IFacet;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;
import java.text.Collator;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class SearchTreeFactoryBase {
    /**
     * Element and attribute names of the definition. Top-level names are matched ignoring case,
     * nested folder and model names must match exactly, and query element names are lowercased
     * first, so those match in any case.
     */
    private static final String TAG_INHERIT = "inherit";
    private static final String TAG_MODELLIST = "modellist";
    private static final String TAG_MODEL = "model";
    private static final String ATTRIBUTE_NAME = "name";

    private static final String TAG_QUERYAND = "queryand";
    private static final String TAG_QUERYOR = "queryor";
    private static final String TAG_QUERY = "query";
    private static final String TAG_QUERYATOM = "queryatom";
    private static final String ATTRIBUTE_OPERATOR = "operator";
    private static final String ATTRIBUTE_VALUE = "value";
    
    private static final String TAG_FOLDER = "folder";
    private static final String ATTRIBUTE_ID = "id";
    private static final String ATTRIBUTE_SORTORDER = "sortorder";
    private static final String ATTRIBUTE_REFERENCE = "ref";
    private static final String ATTRIBUTE_DSC = "dsc";
    private static final String ATTRIBUTE_EMPTY = "empty";
    private static final String TAG_VIRTUAL_FOLDER = "virtualfolder";
    
    /**
     * Serves definition loading, localization bundles, queries, facet lookups and name resolution.
     */
    private IResourceProvider mResourceProvider;
    /**
     * Compared whole by checkEqualLocaleAndRoles and searched one by one in validateUserRoles.
     */
    private String[] mRoles;
    /**
     * May be null; executeQueryResources then sorts with the JVM default locale.
     */
    private final Locale mLocale;
    
    public SearchTreeFactoryBase(IResourceProvider provider, String[] roles, Locale locale) {
        mResourceProvider = provider;
        mRoles = roles;
        mLocale = locale;
    }
    
    public String[] getRoles() {
        return mRoles;
    }
    
    public Locale getLocale() {
        return mLocale;
    }
    
    public abstract AbstractSearchTreeFolderBase createSearchTreeFolder(String projectName, String name, String sortOrder, DocumentName resourceId);
    
    protected abstract SearchTreeFolderBase createSearchTreeRoot(String name);
    
    public abstract SearchTreeFolderBase createMergedFolder(String name, Object options, SearchTreeFolderBase[] folders);
    
    /**
     * Hook used both for model entries and for query results, so a subclass can return its own
     * resource type in either place.
     */
    protected ResourceBase createResource(String project, String expression) {
        return new ResourceBase(project, expression);
    }    
    
    protected ResourceType getSearchTreeDefinitionResourceType() {
        return ResourceType.MODEL_SEARCH_TREE;
    }
    
    protected abstract DocumentName getSearchTreeDefinitionResourceName(FolderName resourceProject, String id);

    /**
     * A null folderId selects the subclass's default definition for the project, asked for with a
     * null id. A missing or empty document name returns without loading anything, leaving the
     * folder as it was.
     */
    protected void read(AbstractSearchTreeFolderBase folder, String project, DocumentName folderId, boolean readDocuments) throws IOException {
        FolderName base = FolderName.fromProjectName(project);
        DocumentName documentName = (folderId == null) ? getSearchTreeDefinitionResourceName(base, null) : folderId;
        if (documentName == null || documentName.getName() == null || documentName.getName().length() <= 0) {
            return;
        }
        
        read(folder, base, documentName, readDocuments);
    }
    
    /**
     * A resource that is not a DOM resource, or that has no document, leaves the folder unchanged.
     * A missing resource is only logged at level 5. A ProviderException is logged and rethrown
     * from the finally block as an IOException carrying its message. Other exceptions pass through
     * unchanged.
     */
    protected void read(AbstractSearchTreeFolderBase folder, FolderName project, DocumentName documentName, boolean readDocuments) throws IOException {
        Exception error = null;
        try {
            ResourceType resourceType = getSearchTreeDefinitionResourceType();
            IResource resource = mResourceProvider.loadResource(project, documentName, resourceType);            
            if (!(resource instanceof DOMResource)) {
                return;
            }
            
            Document document = ((DOMResource) resource).getDocument();
            if (document != null) {
                // The requested project names the new folders, while the project folder that
                // actually holds the loaded resource is used to resolve child definitions, the
                // localization bundle and model names.
                parseRoot(document, project, resource.getName().getFolderName().getProjectFolder(), folder, readDocuments);
            }
        } catch (ResourceNotFoundException e) {
            Debug.message("Search tree " + documentName + " was not found. Base project is " + project, 5);
            Debug.message(e.getMessage(), 5);
            return;
        } catch (ProviderException e) {
            error = e;
        } finally {
            if (error != null) {
                String message = "Error reading search tree " + documentName + ". Base project is " + project + ". " + error.getMessage();
                Debug.reportException(message, error);
                throw new IOException(message);
            }
        }
    }
    
    /**
     * Walks the direct children of the given node. For a Document these are the document element
     * plus any top-level comments or processing instructions, so a root element named folder
     * becomes the single top folder.
     */
    private void parseRoot(Node parent, FolderName project, FolderName resourceProject, AbstractSearchTreeFolderBase stParent, boolean readDocuments) throws IOException {
        NodeList list = parent.getChildNodes();
        // One cache per parse, shared by every folder created in it, so the bundle is read again
        // only while it resolves to null.
        CachedLocalizator cachedLocalizator = new CachedLocalizator();
        for (int i = 0; i < list.getLength(); i++) {
            Node child = list.item(i);
            String childName = child.getNodeName();
            
            if (TAG_FOLDER.equalsIgnoreCase(childName)) {
                AbstractSearchTreeFolderBase stChild = createSearchTreeNode(child, project.getProjectName(), resourceProject, cachedLocalizator);
                // A child whose getId equals its parent's is dropped together with its whole
                // subtree, which keeps a folder from being added under itself.
                if (!stChild.getId().equals(stParent.getId())) {
                    stParent.addFolder(stChild, true);
                    parseFolder(child, stChild, resourceProject, cachedLocalizator);
                }
            } else if (readDocuments && TAG_MODELLIST.equalsIgnoreCase(childName)) {
                parseModelList(child, stParent, resourceProject);
            } else if (TAG_QUERY.equalsIgnoreCase(childName)) {
                // The query is attached to the parent before its children are parsed into the same
                // object. inherit must be exactly "true"; an absent attribute reads as "" and
                // gives false.
                VirtualTreeListFilter query = createVirtualTreeQuery(child);
                String inherit = getNamedAttribute(child.getAttributes(), TAG_INHERIT);
                query.setInherit("true".equals(inherit));
                stParent.setQuery(query);
                parseQueryList(child, query);
            } 
        }
    }
    
    private VirtualTreeListFilter createVirtualTreeQuery(Node child) {
        return new VirtualTreeListFilter();
    }
    
    /**
     * Only nested folder elements are read here, matched case-sensitively; model lists and queries
     * below the top level are not parsed.
     */
    private void parseFolder(Node parent, AbstractSearchTreeFolderBase stParent, FolderName resourceProject, CachedLocalizator cachedLocalizator) throws IOException {
        NodeList list = parent.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node child = list.item(i);
            String childName = child.getNodeName();
            
            if (TAG_FOLDER.equals(childName)) {
                AbstractSearchTreeFolderBase stChild = createSearchTreeNode(child, stParent.getProjectName(), resourceProject, cachedLocalizator);
                if (!stChild.getId().equals(stParent.getId())) {
                    stParent.addFolder(stChild, true);
                    parseFolder(child, stChild, resourceProject, cachedLocalizator);
                }
            }
        }
    }
    
    /**
     * Each model element becomes a resource named within the resource project. The null check only
     * matters when a subclass override of createResourceNode or createResource can return null.
     */
    private void parseModelList(Node parent, AbstractSearchTreeFolderBase stParent, FolderName resourceProject) throws IOException {
        NodeList list = parent.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node child = list.item(i);
            String childName = child.getNodeName();
            
            if (TAG_MODEL.equals(childName)) {
                ResourceBase resource = createResourceNode(child, resourceProject.getProjectName());
                if (resource != null) {
                    stParent.addResource(resource);
                }
            }
        }
    }
    
    /**
     * Builds the filter tree depth first. A queryand or queryor is added to its parent before its
     * own children are parsed into it.
     */
    private void parseQueryList(Node parent, ComplexListFilter parentQuery) throws IOException {
        NodeList list = parent.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node child = list.item(i);
            String childName = child.getNodeName().toLowerCase();
            
            if (TAG_QUERYATOM.equals(childName)) {
                addQuery(parentQuery, createQueryAtomNode(child));
            } else if (TAG_QUERYAND.equals(childName)) {
                CombinedListFilter query = createQueryAndNode(child);
                addQuery(parentQuery, query);
                parseQueryList(child, query);
            } else if (TAG_QUERYOR.equals(childName)) {
                CombinedListFilter query = createQueryOrNode(child);
                addQuery(parentQuery, query);
                parseQueryList(child, query);
            } else if (TAG_VIRTUAL_FOLDER.equals(childName)) {
                // A virtualfolder must sit directly under the query element; under queryand or
                // queryor the cast throws ClassCastException. Its facet is registered by name with
                // no second value.
                VirtualTreeListFilter vf = (VirtualTreeListFilter) parentQuery;
                vf.addFacet(getNamedAttribute(child.getAttributes(), ATTRIBUTE_NAME), null);
            }
        }
    }
    
    /**
     * Under a combinator every child is appended. Under the top query each call replaces the
     * custom filter, so with two sibling queryatom elements only the second remains.
     */
    private void addQuery(ComplexListFilter parent, ListFilter child) {
        if (parent instanceof CombinedListFilter) {
            ((CombinedListFilter) parent).add(child);
            return;
        }
        
        if (parent instanceof VirtualTreeListFilter) {
            ((VirtualTreeListFilter) parent).setCustomFilter(child);
            return;
        }
        
        throw new IllegalArgumentException(parent.getClass().getName() + " is not supported as parent.");
    }
    
    /**
     * A missing name or value becomes "". The operator must equal a ListFilterComparison constant
     * name exactly, since valueOf throws IllegalArgumentException for "" or any other unknown
     * text.
     */
    private SimpleListFilter createQueryAtomNode(Node node) throws IOException {
        NamedNodeMap nodes = node.getAttributes();
        String name = getNamedAttribute(nodes, ATTRIBUTE_NAME);
        String operator = getNamedAttribute(nodes, ATTRIBUTE_OPERATOR);
        String value = getNamedAttribute(nodes, ATTRIBUTE_VALUE);

        return new PropertySimpleListFilter(name, ListFilterComparison.valueOf(operator), value);
    }
    
    /**
     * Starts empty; parseQueryList fills it after it has been added to its parent.
     */
    private CombinedListFilter createQueryAndNode(Node node) throws IOException {
        return new AndListFilter(new ListFilter[0]);
    }
    
    private CombinedListFilter createQueryOrNode(Node node) throws IOException {
        return new OrListFilter(new ListFilter[0]);
    }
    
    /**
     * The bundle name joins the resource project and the subclass's file name with a backslash, so
     * project X and file Y give "X\Y". Only a non-null resolver is cached.
     */
    private LocalizedStringResolver getLocalizator(CachedLocalizator localizator, FolderName resourceProject) {
        LocalizedStringResolver result = localizator.getResolver();
        if (result  != null) {
            return result;
        }
        
        DocumentName docName = DocumentName.fromResourceName(resourceProject.toString() + "\\" + getSearchTreeFileName());
        result = LocalizedStringResolver.readResourceBundle(mResourceProvider, docName.toString(), mLocale);
        
        localizator.setResolver(result);
        
        return result;
    }
    
    private String localize(FolderName resourceProject, CachedLocalizator cachedLocalizator, String name) {
        LocalizedStringResolver localizator = getLocalizator(cachedLocalizator, resourceProject);
        // The label is passed with its leading "%" still in place.
        name = localizator.resolve(new InternationalLabel(name));
        return name;
    }
    
    /**
     * Mutable holder that lets the lazily read resolver be shared across the recursive parse
     * without a field on the factory.
     */
    private static class CachedLocalizator {
        private LocalizedStringResolver mResolver;
        
        public CachedLocalizator() {
        }
        
        public LocalizedStringResolver getResolver() {
            return mResolver;
        }

        public void setResolver(LocalizedStringResolver resolver) {
            mResolver = resolver;
        }
    }
    
    /**
     * getNamedAttribute never returns null, so missing attributes read as "" and the startsWith
     * checks are safe. For the same reason the subclass is asked for a definition name even when
     * id is absent, with an empty id.
     */
    private AbstractSearchTreeFolderBase createSearchTreeNode(Node node, String projectName, FolderName resourceProject, CachedLocalizator cachedLocalizator) {
        NamedNodeMap attributes = node.getAttributes();
        
        String name = getNamedAttribute(attributes, ATTRIBUTE_NAME);
        String id = getNamedAttribute(attributes, ATTRIBUTE_ID);
        String sortOrder = getNamedAttribute(attributes, ATTRIBUTE_SORTORDER);
        // parseBoolean is true only for "true" in any case; absent or other text gives false.
        boolean forceEmpty = Boolean.parseBoolean(getNamedAttribute(attributes, ATTRIBUTE_EMPTY));        
        
        DocumentName resourceId = null;
        if (id != null) {
            resourceId = getSearchTreeDefinitionResourceName(resourceProject, id);
        }
        
        if (name.startsWith("%")) {
            name = localize(resourceProject, cachedLocalizator, name);
        }
        
        String description = getNamedAttribute(attributes, ATTRIBUTE_DSC);
        if (description.startsWith("%")) {
            description = localize(resourceProject, cachedLocalizator, description);
        }
        
        // The folder is created first; reference, localized description and forceEmpty are set on
        // it afterwards.
        AbstractSearchTreeFolderBase result = createSearchTreeFolder(projectName, name, sortOrder, resourceId);
        result.setReference(getNamedAttribute(attributes, ATTRIBUTE_REFERENCE));
        result.setDescription(description);
        result.setForceEmpty(forceEmpty);

        return result;
    }

    /**
     * Unlike folder labels, model descriptions are stored as written, without "%" localization.
     */
    protected ResourceBase createResourceNode(Node node, String projectName) {
        NamedNodeMap nodes = node.getAttributes();
        
        String name = getNamedAttribute(nodes, ATTRIBUTE_NAME);
        ResourceBase result = createResource(projectName, name);
        result.setDescription(getNamedAttribute(nodes, ATTRIBUTE_DSC));
        return result;
    }
    
    /**
     * Returns "" for an absent attribute. nodes must be non-null, which holds for the element
     * nodes the callers pass.
     */
    private String getNamedAttribute(NamedNodeMap nodes, String attrName) {
        String result = "";
        Node attr = nodes.getNamedItem(attrName);
        if (attr != null) {
            result = attr.getNodeValue();
        }
        
        return result;
    }
    
    /**
     * The subclass's root is only a container; its first subfolder is detached with
     * setParent(null) and returned, and any further subfolders are ignored. Without subfolders the
     * result is null.
     */
    public AbstractSearchTreeFolderBase loadSearchTreeRoot(String name) throws IOException {
        SearchTreeFolderBase dummy = createSearchTreeRoot(name);
        if (dummy.hasSubFolders()) {
            AbstractSearchTreeFolderBase result = (AbstractSearchTreeFolderBase) dummy.getSubFolder(0);
            result.setParent(null);
            return result;
        } else {
            return null;
        }
    }
    
    /**
     * Results are appended to the caller's list and then the whole list is sorted, including
     * entries it held before. A null project queries with a null folder. Each entry's name joins
     * its base's project-relative path with the resource name.
     */
    public void executeQueryResources(String project, ResourceType resourceType, ListFilter query, List<ResourceBase> result) throws IOException {
        try {
            List<ResourceInfo> queryResult = mResourceProvider.executeQuery(project == null ? 
                    null : FolderName.fromProjectName(project), getLocale(), 
                    resourceType, query);
            for (int i = 0; i < queryResult.size(); i++) {
                ResourceInfo info = queryResult.get(i);
                DocumentName relativePath = new DocumentName(info.getBase().getProjectRelativePath(), info.getName().getName());
                ResourceBase resource = createResource(info.getBase().getProjectName(), relativePath.getFullName());
                resource.setDescription(info.getDescription());
                resource.setTitle(info.getTitle());
                result.add(resource);
            }
            
            // Invalid folder names and provider failures are both rewrapped as IOException with
            // the original as cause.
            Collections.sort(result, createComparator(mLocale == null ? Locale.getDefault() : mLocale));
            
        } catch (InvalidFolderNameException e) {
            IOException ex = new IOException(e.getMessage());
            ex.initCause(e);
            throw ex;
        } catch (ProviderException e) {
            IOException ex = new IOException(e.getMessage());
            ex.initCause(e);
            throw ex;
        }        
    }
    
    /**
     * Orders by collated title-or-name and breaks ties by description; two entries both titled
     * "Invoice" with descriptions "A" and "B" sort "A" first.
     */
    private Comparator<ResourceBase> createComparator(final Locale locale) {
        final Collator collator = Collator.getInstance(locale);
        return new Comparator<ResourceBase>() {
            @Override
            public int compare(ResourceBase o1, ResourceBase o2) {
                int res = collator.compare(o1.getTitleOrName(), o2.getTitleOrName());
                if (res == 0) {
                    res = collator.compare(o1.getDescription(), o2.getDescription());
                }
                return res;
            }
        };
    }
    
    /**
     * Uses the locale argument, not the factory's own locale, and wraps failures the same way as
     * executeQueryResources.
     */
    public IFacet[] getFacetValues(String project, ResourceType resourceType, VirtualTreeListFilter query, Locale locale) throws IOException {
        try {
            return mResourceProvider.getFacetValues(project == null ? 
                    null : FolderName.fromProjectName(project), 
                    resourceType, query, locale);
        } catch (InvalidFolderNameException e) {
            IOException ex = new IOException(e.getMessage());
            ex.initCause(e);
            throw ex;
        } catch (ProviderException e) {
            IOException ex = new IOException(e.getMessage());
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * Finds which folder supplies the default definition for a project. Returns null when the
     * provider fails or resolves no name.
     */
    public FolderName getSearchTreeProject(FolderName project) {
        DocumentName resource;
        try {
            resource = mResourceProvider.resolveResourceName(
                    project, getSearchTreeDefinitionResourceName(project, null), 
                    getSearchTreeDefinitionResourceType());
        } catch (ProviderException e) {
            return null;
        }
        
        return resource == null ? null : resource.getFolderName();
    }

    protected IResourceProvider getResourceProvider() {
        return mResourceProvider;
    }

    protected abstract String getSearchTreeFileName();
    
    /**
     * Two null locales count as equal. Arrays.equals is order-sensitive and treats two null arrays
     * as equal, so {"a","b"} and {"b","a"} differ.
     */
    public boolean checkEqualLocaleAndRoles(Locale locale, String[] roles) {
        if (mLocale == null) {
            if (locale != null) {
                return false;
            }
        } else if (!mLocale.equals(locale)) {
            return false;
        }
        
        if (!Arrays.equals(mRoles, roles)) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Grants on the first resource role that is "_everyone_" or exactly equals one of the user's
     * roles; an empty list gives false. With resource roles {"_everyone_"} the user's roles are
     * never consulted.
     */
    public boolean validateUserRoles(List<String> resourceRoles) {
        for (String role : resourceRoles) {
            if ("_everyone_".equals(role)) {
                return true;
            }
            for (String userRole : mRoles) {
                if (userRole.equals(role)) {
                    return true;
                }
            }
        }
        
        return false;
    }    
}
