/*
 * Search tree folder for templates that uses the template user roles filter and reports a resource
 * type derived from an optional document type. Its constructors match the base class's and only
 * add the document type.
 */
package de.dorrevia.mtext.clientserver.project;

import de.dorrevia.mtext.api.DocumentType;
import de.dorrevia.mtext.api.SearchTreeFolder;
import de.dorrevia.mtext.docstore.model.UserRolesFilterType;
import de.dorrevia.mtext.docstore.model.project.SearchTreeFactoryBase;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceType;

public class TemplateSearchTreeFolderImpl extends AbstractSearchTreeFolderImpl implements SearchTreeFolder
{
    /**
     * Fixed at construction; null stands for all template kinds.
     */
    private final DocumentType mDocumentType;
    
    public TemplateSearchTreeFolderImpl(SearchTreeFactoryBase factory, String projectName, String name, String sortOrder, DocumentName id,
            String[] roles, DocumentType documentType)
    {
        super(factory, projectName, name, sortOrder, id, roles);
        mDocumentType = documentType;
    }
    
    public TemplateSearchTreeFolderImpl(SearchTreeFactoryBase factory, String projectName, String name, String[] roles, DocumentType documentType)
    {
        super(factory, projectName, name, roles);
        mDocumentType = documentType;
    }

    public TemplateSearchTreeFolderImpl(SearchTreeFactoryBase factory, String projectName, String[] roles, DocumentType documentType)
    {
        super(factory, projectName, roles);
        mDocumentType = documentType;
    }

    /**
     * Redefines method from base class to return
     * {@link UserRolesFilterType#TEMPLATE} as user roles filter type.
     */
    protected UserRolesFilterType getUserRolesFilterType()
    {
        return UserRolesFilterType.TEMPLATE;
    }
    
    /**
     * Example: TONIC gives TONIC_TEMPLATE and CLASSIC gives DOCUMENT_DATA_BINDING, while null or
     * any other type gives ALL_TEMPLATES.
     */
    public ResourceType getResourceType()
    {
        if (mDocumentType != null)
        {
            switch (mDocumentType)
            {
                case TONIC :
                {
                    return ResourceType.TONIC_TEMPLATE;
                }
                case CLASSIC :
                {
                    return ResourceType.DOCUMENT_DATA_BINDING;
                }
                default :
                    break;
            }
        }
        return ResourceType.ALL_TEMPLATES;
    }   
}
