/*
 * Sets up the search-tree factory for templates. It locates the tree definition documents, builds
 * folder and root nodes that filter roles as TEMPLATE and report DOCUMENT_DATA_BINDING as their
 * type, and creates SearchTreeMergedFolderBase nodes when same-named folders of several projects
 * are combined. Facet and resource queries go to the base factory with a null project, so they are
 * not limited to the project passed in.
 */
package de.dorrevia.mtext.docstore.model.project;

import de.dorrevia.mtext.docstore.model.ListFilter;
import de.dorrevia.mtext.docstore.model.UserRolesFilterType;
import de.dorrevia.mtext.docstore.model.VirtualTreeListFilter;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IFacet;
import de.dorrevia.mtext.resource.ResourceType;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class TemplateSearchTreeFactoryBase
        extends SearchTreeFactoryBase
{
    /**
     * Subfolder of the project folder that holds definitions named by an id.
     */
    protected static String FOLDER_CONTENT_PATH = ".templatetree";
    protected static String SEARCH_TREE_FILENAME = "templatetree";
    protected static String SEARCH_TREE_SUFFIX = ".mst";

    /**
     * Name des Standard-Dokumentes für die Suchbaumbeschreibung
     */
    public static final String SEARCH_TREE_FULL_FILENAME = SEARCH_TREE_FILENAME + SEARCH_TREE_SUFFIX;

    public TemplateSearchTreeFactoryBase(IResourceProvider provider,
                                         String[] roles, Locale locale)
    {

        super(provider, roles, locale);
    }

    /**
     * A null id selects the default definition, templatetree.mst, directly in the project folder.
     * An empty id gives null, so no document is used. Any other id, for example x, maps to x.mst
     * inside .templatetree under the project folder.
     */
    protected DocumentName getSearchTreeDefinitionResourceName(FolderName projectPath,
                                                               String id)
    {
        FolderName folder = projectPath;
        String docName = "";
        if (id == null)
        {
            docName = SEARCH_TREE_FULL_FILENAME;
        }
        else if (id.length() == 0)
        {
            return null;
        }
        else
        {
            folder = new FolderName(projectPath, FOLDER_CONTENT_PATH);
            docName = id + SEARCH_TREE_SUFFIX;
        }

        return new DocumentName(folder, docName);
    }

    /**
     * The returned node is an anonymous subclass that fixes role filtering to TEMPLATE and the
     * type to DOCUMENT_DATA_BINDING.
     */
    public AbstractSearchTreeFolderBase createSearchTreeFolder(String project,
                                                               String expression,
                                                               String sortOrder,
                                                               DocumentName id)
    {
        return new AbstractSearchTreeFolderBase(this,
                project,
                expression,
                sortOrder,
                id,
                getRoles())
        {
            protected UserRolesFilterType getUserRolesFilterType()
            {
                return UserRolesFilterType.TEMPLATE;
            }

            public ResourceType getResourceType()
            {
                return ResourceType.DOCUMENT_DATA_BINDING;
            }
        };
    }

    /**
     * Project root node with the same template overrides as createSearchTreeFolder.
     */
    protected SearchTreeFolderBase createSearchTreeRoot(String project)
    {
        return new AbstractSearchTreeFolderBase(this, project, getRoles())
        {
            protected UserRolesFilterType getUserRolesFilterType()
            {
                return UserRolesFilterType.TEMPLATE;
            }

            public ResourceType getResourceType()
            {
                return ResourceType.DOCUMENT_DATA_BINDING;
            }
        };
    }

    /**
     * Called by SearchTreeMergedFolderBase when it combines same-named folders; the new node gets
     * this factory's roles.
     */
    public SearchTreeFolderBase createMergedFolder(String name,
                                                   Object parent,
                                                   SearchTreeFolderBase[] originals)
    {
        return new SearchTreeMergedFolderBase(name,
                this,
                parent,
                originals,
                getRoles());
    }

    /**
     * The project argument is dropped and null is passed, so facet values are not limited to one
     * project.
     */
    public IFacet[] getFacetValues(String project,
                                   ResourceType resourceType,
                                   VirtualTreeListFilter query,
                                   Locale locale)
            throws IOException
    {
        return super.getFacetValues(null, resourceType, query, locale);
    }

    /**
     * As with facets, null replaces the project, so the query results are not limited to one
     * project.
     */
    public void executeQueryResources(String project,
                                      ResourceType resourceType,
                                      ListFilter query,
                                      List<ResourceBase> result)
            throws IOException
    {
        super.executeQueryResources(null, resourceType, query, result);
    }

    /**
     * The same default name that getSearchTreeDefinitionResourceName uses for a null id.
     */
    protected String getSearchTreeFileName()
    {
        return SEARCH_TREE_FULL_FILENAME;
    }
}
