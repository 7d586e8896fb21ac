package de.dorrevia.mtext.api;

/**
 * Supplies information about an <b>mtext</b> project.
 *
 */
public interface ProjectInformation {
    /**
     * Returns the name of the project.
     *
     * @return name
     */
    public String getName();

    /**
     * Returns the description of the project.
     *
     * @return description
     */
    public String getDescription();

    /**
     * Returns the full resource name of the project icon.
     *
     * @return icon
     */
    public String getIcon();

    /**
     * Returns the project's document template root information.
     *
     * @return the project's document template root information
     */
    public DocumentTemplateRoot getTemplates();

    /**
     * Returns the root of the project's model search tree.
     *
     * @return root folder element of the search tree or <code>null</code> if a model search tree
     * does not exist
     * @see #getTemplates
     */
    public SearchTreeFolder getModelSearchTree();
}
