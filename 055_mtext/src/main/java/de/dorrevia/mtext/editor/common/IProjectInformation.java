package de.dorrevia.mtext.editor.common;

/**
 * Entry of document template list.
 *
 * @dependencies none
 */
public interface IProjectInformation
{

    // ------------------------------------ public interface

    /**
     * Return the document template project name.
     * @return document template project name
     */
    String getName();
    
    /**
     * Returns the document template project description.
     * @return document template project description
     */
    String getDescription();
    
    /**
     * Return the icon to be used for displaying the document template project.
     * @return icon
     */
    String getIcon();
    
    /**
     * Return the first level of the document template project.
     * This includes any subfolders with all their children and documents.
     * @return document template root
     */
    IDocumentTemplateRoot getDocumentTemplateRoot();

}
