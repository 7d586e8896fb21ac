/*
 * Manages the current user's favourite Tonic templates. load keeps the stored favourites whose
 * template still exists and whose roles the user holds, then sorts them into a single search-tree
 * node. add and remove each reload the stored list, change it and write it back. The class holds
 * no state and is reached through one shared instance.
 */
package de.dorrevia.mtext.tonic.servlet.resource;

import de.dorrevia.mtext.api.DocumentType;
import de.dorrevia.mtext.api.MTextRuntimeException;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.client.impl.server.MTextImpl;
import de.dorrevia.mtext.client.impl.server.MTextServerImpl;
import de.dorrevia.mtext.clientserver.project.TemplateResource;
import de.dorrevia.mtext.clientserver.project.TemplateSearchTreeFactory;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.prefs.FavouriteResource;
import de.dorrevia.mtext.prefs.FavouriteResources;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.resource.SearchTreeNode;
import de.dorrevia.mtext.tonic.resource.SearchTreeResourceInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FavouriteTemplatesBuilder
{
    private static final FavouriteTemplatesBuilder INSTANCE = new FavouriteTemplatesBuilder();
    
    private FavouriteTemplatesBuilder()
    {
    }
    
    public static FavouriteTemplatesBuilder instance()
    {
        return INSTANCE;
    }
    
    /**
     * An orderBy of "description" sorts by description and any other value sorts by resource name;
     * both comparators use the principal's locale.
     */
    public SearchTreeNode load(MTextImpl mtext, String orderBy, boolean ascending)
    {
        FavouriteResources favourites = mtext.loadFavouriteTemplates();
        // The cast goes through Object, so it compiles for any MTextImpl but throws
        // ClassCastException at runtime unless mtext is an MTextServerImpl.
        IResourceProvider resourceProvider = ((MTextServerImpl) (Object) mtext).getInternalResourceProvider();
        ArrayList<SearchTreeResourceInfo> list = new ArrayList<SearchTreeResourceInfo>();
        
        TemplateSearchTreeFactory factory = new TemplateSearchTreeFactory(resourceProvider,
                                                                          mtext.getRolesArray(),
                                                                          mtext.getPrincipalLocale(),
                                                                          DocumentType.TONIC);
        
        // Favourites of other resource types are ignored.
        favourites.forEach(f -> {
            if (f.getType() == ResourceType.TONIC_TEMPLATE)
            {
                DocumentName name = f.getName();
                TemplateResource template = (TemplateResource) (Object) factory.createResource(null,
                                                                                               name.getFullName());
                
                try
                {
                    // A template is listed only if it exists and the user's roles satisfy its
                    // roles. An MTextRuntimeException from these checks drops just that favourite.
                    if (template.checkExists() &&
                        factory.validateUserRoles(template.getUserRoles()))
                    {
                        list.add(new SearchTreeResourceInfo(name.getFolder(), name.getName(),
                                                            template.getTitle(),
                                                            template.getDescription()));
                    }
                }
                catch (MTextRuntimeException e)
                {
                    // Skip favourites that cannot be checked
                }
            }
        });
        
        Comparator<SearchTreeResourceInfo> comparator;
        if ("description".equals(orderBy))
            comparator = new SearchTreeResourceInfo.DescriptionComparator(mtext.getPrincipalLocale(),
                                                                          ascending);
        else
            comparator = new SearchTreeResourceInfo.ResourceNameComparator(mtext.getPrincipalLocale(),
                                                                           ascending);
        Collections.sort(list, comparator);
        
        // The node has no subfolders, and its total equals the number of templates listed.
        SearchTreeNode folder = new SearchTreeNode("Favourites", Collections.EMPTY_LIST, list,
                                                   list.size());
        
        return folder;
    }
    
    /**
     * Reloads the stored favourites first, so the removal applies to the latest saved list rather
     * than to what load returned.
     */
    public void remove(MTextImpl mtext, DocumentName templateName) throws IOException
    {
        FavouriteResources favourites = mtext.loadFavouriteTemplates();
        
        favourites.remove(templateName);
        storeFavourites(mtext, favourites);
    }
    
    /**
     * The new entry is typed as a Tonic template, the only type that load lists.
     */
    public void add(MTextImpl mtext, DocumentName resourceName) throws IOException
    {
        FavouriteResources favourites = mtext.loadFavouriteTemplates();
        
        favourites.add(new FavouriteResource(resourceName, ResourceType.TONIC_TEMPLATE));
        storeFavourites(mtext, favourites);
    }
    
    /**
     * An IOException cause is rethrown unchanged; any other failure becomes an IOException
     * carrying the original message and cause.
     */
    private void storeFavourites(MTextImpl mtext, FavouriteResources favourites) throws IOException
    {
        try
        {
            mtext.storeFavouriteTemplates(favourites);
        }
        catch (OperationFailedException e)
        {
            if (e.getCause() instanceof IOException)
                throw (IOException) e.getCause();
            
            throw new IOException(e.getMessage(), e.getCause());
        }
    }
}
