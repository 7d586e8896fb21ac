package de.dorrevia.mtext.editor.common;

/**
 * Interface that represents a document template folder.
 */
public interface IDocumentTemplateFolder extends IDocumentTemplateRoot
{

    // ------------------------------------ public interface

    /**
     * Returns the name of the document template folder.
     *
     * @return name of document template folder.
     */
    public String getName();
    
    /**
     * Returns the description of the document template folder.
     *
     * @return the description of the document template folder
     */
    public String getDescription();
    
    /**
     * Return the icon name.
     *
     * @return icon name (templates/sql.GIF)
     */
    public String getIcon();
    
    /**
     * Return the image name.
     *
     * @return image name (templates/sql.GIF)
     */
    public String getImage();
    
    /**
     * Returns the name and the description of the document template folder.
     * <br/>Format: <name> [ - <description>]
     *
     * @return name and description of document template folder
     */
    @Override
    public String toString();

}
