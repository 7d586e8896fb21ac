package de.dorrevia.mtext.editor.common;

import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.MultiProperties;

/**
 * Interface that represents a document template.
 *
 * @dependencies none
 */
public interface IDocumentTemplate
{

    // ------------------------------------ public interface
    
	/**
	 * Returns the name of the project this document template is associated with.
	 * 
	 * @return The name of the project this template is associated with. 
	 */
	String getProjectName();

    /**
     * Returns the project relative name of the document template.
     *
     * @return project relative name of document template
     */
    String getProjectRelativeName();

    /**
     * Returns the full name of the document template.
     *
     * @return full name of document template
     */
    String getFullName();
    
    /**
     * Returns the document template name that is used by the user to call the document template from the design center.
     * @return document template title
     */
    String getTitle();
    
    /**
     * Returns the simple name of this template.
     * The simple name may not necessarily be the same (but should) as the name of the resource
     * that is implemented by this template.
     * @return simple name of this template
     */
    String getSimpleName();
    
    /**
     * Returns the description of the document template.
     *
     * @return the description of the document template
     */
    String getDescription();
    
    /**
     * Return the icon name.
     *
     * @return icon name (templates/sql.GIF)
     */
    String getIcon();
    
    /**
     * Return the image name.
     *
     * @return image name (templates/sql.GIF)
     */
    String getImage();

    /**
     * Returns the name and the description of the document template.
     * <br/>Format: <name> [ - <description>]
     *
     * @return name and description of document template
     */
    @Override
    String toString();

    /**
     * Returns the resource type.
     * @return resource type
     */
    ResourceType getResourceType();
	
    /**
     * @return the metadata tree of this template
     */
    MultiProperties getMetadataTree();

}
