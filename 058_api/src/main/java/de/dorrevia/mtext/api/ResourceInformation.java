package de.dorrevia.mtext.api;

/**
 * Exposes common properties that apply to resources of all types.
 *
 */
public interface ResourceInformation {

    /**
     * No return contract is stated here. Do not assume the result is non-null or matches the
     * projectName used by ResourceProvider.
     */
    String getProjectName();

    /**
     * No format is stated here. Do not assume it relates to getName or getFullName in any
     * particular way.
     */
    String getProjectRelativeName();

    /**
     * Returns the base name of this resource, without any folder path information.
     *
     * @return base name
     */
    String getName();

    /**
     * Returns the fully qualified name of this resource.
     *
     * @return fully qualified resource name
     */
    String getFullName();

    /**
     * Returns a description of the resource.
     *
     * @return textual description or null
     */
    String getDescription();

    /**
     * Returns the title of this resource.
     *
     * @return resource title or null
     */
    String getTitle();

    /**
     * Returns the resource name of an icon for this resource.
     *
     * @return resource name of an icon
     */
    String getIcon();

    /**
     * Returns the resource name of an image associated with this resource, or
     * <code>null</code> if no image has been defined for this resource.
     *
     * @return resource name of an image
     */
    String getImage();

    /**
     * Returns metadata registered for this resource.
     *
     * @return the resource's metadata
     */
    ResourceMetadata getMetadata();

    /**
     * Returns metadata registered for this resource.
     * <p/>
     * If <code>followAlias</code> is set, target resource properties are returned for an alias
     * resource rather than the alias resource properties.
     *
     * @param followAlias Flag whether alias target resource properties (if applicable) are returned
     * @return the resource's metadata
     */
    ResourceMetadata getMetadata(boolean followAlias);
}
