/*
 * Template search tree folder that is optionally limited to one document type. It filters by the
 * template user roles and reports the resource type that matches its document type: classic
 * templates map to data bindings, tonic templates to tonic templates, and any other value to all
 * templates.
 */
package de.dorrevia.mtext.clientserver.project;

import de.dorrevia.mtext.api.DocumentType;
import de.dorrevia.mtext.api.SearchTreeFolder;
import de.dorrevia.mtext.docstore.model.UserRolesFilterType;
import de.dorrevia.mtext.docstore.model.project.SearchTreeFactoryBase;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceType;

/**
 * Search tree folder for templates, optionally restricted to one document type.
 */
public class TemplateSearchTreeFolderImpl extends AbstractSearchTreeFolderImpl implements SearchTreeFolder
{
  /**
   * Null means no restriction, so the folder reports ALL_TEMPLATES.
   */
  private final DocumentType mDocumentType;

  public TemplateSearchTreeFolderImpl( SearchTreeFactoryBase searchTreeFactory, String project, String name, String path,
      DocumentName fullName, String[] roles, DocumentType documentType )
  {
    super(searchTreeFactory, project, name, path, fullName, roles);
    mDocumentType = documentType;
  }
  
  public TemplateSearchTreeFolderImpl(SearchTreeFactoryBase searchTreeFactory, String projectName, String name, String[] roles, DocumentType documentType)
  {
    super( searchTreeFactory, projectName, name, roles );
    mDocumentType = documentType;
  }

  public TemplateSearchTreeFolderImpl( SearchTreeFactoryBase searchTreeFactory, String project, String[] roles, DocumentType documentType )
  {
    super( searchTreeFactory, project, roles );
    mDocumentType = documentType;
  }
  
  /**
   * Selects the template roles filter when user roles are checked for this folder.
   */
  protected UserRolesFilterType getUserRolesFilterType()
  {
    return UserRolesFilterType.TEMPLATE;
  }

  public ResourceType getResourceType()
  {
    // Document types other than CLASSIC and TONIC fall through to ALL_TEMPLATES, the same result
    // as null.
    if( mDocumentType != null )
      switch( mDocumentType )
      {
        case CLASSIC:
          return ResourceType.DOCUMENT_DATA_BINDING;
        case TONIC:
          return ResourceType.TONIC_TEMPLATE;
        default:
          break;
      }
    return ResourceType.ALL_TEMPLATES;
  }

}
