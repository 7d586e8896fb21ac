/*
 * Builds the template search tree, creating folders, merged folders and resources that all share
 * the factory's roles and an optional document type. createResourceNode drops resources whose type
 * does not match that document type and fills in title and description from a provider listing.
 * setTemplateTypeFilter changes the type only for objects created after the call, because folders
 * and merged folders keep the type they were given.
 */
package de.dorrevia.mtext.clientserver.project;

import de.dorrevia.mtext.api.DocumentType;
import de.dorrevia.mtext.docstore.model.project.AbstractSearchTreeFolderBase;
import de.dorrevia.mtext.docstore.model.project.ResourceBase;
import de.dorrevia.mtext.docstore.model.project.SearchTreeFolderBase;
import de.dorrevia.mtext.docstore.model.project.TemplateSearchTreeFactoryBase;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;

import java.util.ArrayList;
import java.util.Locale;

import org.w3c.dom.Node;

public class TemplateSearchTreeFactory extends TemplateSearchTreeFactoryBase
{
    /**
     * null means resources of both template types are kept.
     */
    private DocumentType mTemplateType;
    
    public TemplateSearchTreeFactory(IResourceProvider provider, String[] roles, Locale locale, DocumentType documentType)
    {
        super(provider, roles, locale);
        mTemplateType = documentType;
    }

    public AbstractSearchTreeFolderBase createSearchTreeFolder(String project, String expression, String sortOrder,
            DocumentName id)
    {
        return new TemplateSearchTreeFolderImpl(this, project, expression, sortOrder, id, getRoles(), mTemplateType);
    }

    protected SearchTreeFolderBase createSearchTreeRoot(String project)
    {
        return new TemplateSearchTreeFolderImpl(this, project, getRoles(), mTemplateType);
    }

    public SearchTreeFolderBase createMergedFolder(String name, Object parent, SearchTreeFolderBase[] originals)
    {
        return new TemplateSearchTreeMergedFolder(name, this, parent, originals, getRoles(), mTemplateType);
    }

    public ResourceBase createResource(String project, String expression)
    {
        // Resources created here carry the factory's locale for their lazy lookups.
        return new TemplateResource(project, expression, getResourceProvider(), getLocale());
    }
    
    protected ResourceBase createResourceNode(Node node, String projectName) 
    {
        // The cast requires the base class to return a TemplateResource.
        TemplateResource result = (TemplateResource)super.createResourceNode(node, projectName);
        if (mTemplateType != null)
        {
            // skip resources that do not match the template type
            switch (mTemplateType)
            {
                case TONIC :
                {
                    if (result.getResourceType() != ResourceType.TONIC_TEMPLATE)
                    {
                        // Example: with filter TONIC, a resource of type DOCUMENT_DATA_BINDING
                        // returns null here.
                        return null;
                    }
                    break;
                }
                case CLASSIC :
                {
                    if (result.getResourceType() != ResourceType.DOCUMENT_DATA_BINDING)
                    {
                        return null;
                    }
                    break;
                }
                // Any other document type keeps every resource.
                default :
                {
                    break;
                }
            }
        }
        
        // Title and description are taken from the provider listing; a listing without a
        // description leaves the tree's ("dsc"). Folder-name and provider errors are ignored, and
        // the resource is then returned without them, to be loaded lazily later.
        ArrayList<ResourceInfo> infos = new ArrayList<>();
        try
        {
            // The listing is narrowed to the resource's own folder, name and type.
            getResourceProvider().listResources(infos, FolderName.fromPath(result.getPath()), result.getName(), 
                    result.getResourceType(), null, false, getLocale());
            DocumentName fullName = DocumentName.fromPath(result.getFullName());            
                        
            for (int i = 0; i < infos.size(); i++)
            {
                ResourceInfo info = infos.get(i);
                // If several entries match, each one overwrites the previous, so the last match
                // wins.
                if (info.getFullName().equals(fullName))
                {
                    if (info.getDescription() != null && info.getDescription().length() > 0)
                        result.setDescription(info.getDescription());
                    // The title is set even when it is null, and TemplateResource.setTitle then
                    // marks the description as loaded, so no lazy lookup follows.
                    result.setTitle(info.getTitle());
                }
            }
        }
        catch (InvalidFolderNameException e)
        {
        }
        catch (ProviderException e) 
        {
        }
        return result;
    }    
    
    public void setTemplateTypeFilter(DocumentType templateType)
    {
        // Affects only folders and resources created after this call.
        mTemplateType = templateType;
    }
    
    public DocumentType getTemplateTypeFilter()
    {
        return mTemplateType;
    }
}
