/*
 * Builds the search tree for template selection. Folders, merged folders and resources are all
 * created with the user's roles and an optional template type. Resource nodes of the other
 * template family are dropped, which is how only the chosen kind of template appears. Each kept
 * resource gets its title and description from the resource provider. Because those are set on the
 * resource, TemplateResource will not run its own lazy lookup later.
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

/**
 * Factory to create a dynamic search tree for template selection dialogs. This
 * factory makes sure, the created data contains only resources the current user
 * can select as template for document creation.
 */

public class TemplateSearchTreeFactory extends TemplateSearchTreeFactoryBase
{
  /**
   * A null value means no type filter, so both classic and tonic templates are kept.
   */
  private DocumentType mTemplateType; 
  
  /**
   * Constructs a new factory instance initialized with the role of the logged on user.
   */
  public TemplateSearchTreeFactory( IResourceProvider resourceProvider, String[] roles, Locale locale, DocumentType templateType )
  {
    super(resourceProvider, roles, locale);
    mTemplateType = templateType;
  }

  /**
   * Every folder gets the type that is current at its creation; changing the filter later does not
   * affect folders already created.
   */
  public AbstractSearchTreeFolderBase createSearchTreeFolder(String project, String name, String path, DocumentName fullName)
  {
    return new TemplateSearchTreeFolderImpl( this, project, name, path, fullName, getRoles(), mTemplateType );
  }

  protected SearchTreeFolderBase createSearchTreeRoot( String project )
  {
    return new TemplateSearchTreeFolderImpl( this, project, getRoles(), mTemplateType );
  }

  public SearchTreeFolderBase createMergedFolder( String project, Object original, SearchTreeFolderBase[] subfolders )
  {
    return new TemplateSearchTreeMergedFolder( project, this, original,
        subfolders, getRoles(), mTemplateType );
  }
  
  public ResourceBase createResource( String project, String name )
  {
    return new TemplateResource( project, name, getResourceProvider(), getLocale() );
  }
  
  /**
   * A null return removes the node from the tree: CLASSIC keeps only DOCUMENT_DATA_BINDING
   * resources and TONIC keeps only TONIC_TEMPLATE resources.
   */
  protected ResourceBase createResourceNode( Node node, String projectName )
  {
    TemplateResource result = (TemplateResource) super.createResourceNode( node, projectName );
    if( mTemplateType != null )
    {
      switch( mTemplateType )
      {
        case CLASSIC:
          if( result.getResourceType() != ResourceType.DOCUMENT_DATA_BINDING )
            return null;
          break;
        case TONIC:
          if( result.getResourceType() != ResourceType.TONIC_TEMPLATE )
            return null;
          break;
        default:
          break;
      }  
    }  
    
    ArrayList<ResourceInfo> infos = new ArrayList<ResourceInfo>();
    try  // fill in title and description from the resource provider
    {
      // The listing covers the resource's folder and name for its own type. If several entries
      // match the full name, the last one wins.
      getResourceProvider().listResources( infos, 
          FolderName.fromPath( result.getPath() ), result.getName(), result.getResourceType(), null, false, getLocale() );
      DocumentName fullName = DocumentName.fromPath( result.getFullName() );
      for( int i=0; i < infos.size(); i++ )
      {
        ResourceInfo info = infos.get( i );
        if( info.getFullName().equals( fullName ) )
        {
          result.setDescription( info.getDescription() );
          result.setTitle(info.getTitle());
        }
      }  
      
    }
    catch( InvalidFolderNameException e )
    {
    }
    catch ( ProviderException e )
    {
    }
    return result;
  }
  
  /**
   * Affects only folders and resource nodes created after this call.
   */
  public void setTemplateTypeFilter( DocumentType templateType )
  {
    mTemplateType = templateType;
  }
  
  public DocumentType getTemplateTypeFilter()
  {
    return mTemplateType;
  }
}
