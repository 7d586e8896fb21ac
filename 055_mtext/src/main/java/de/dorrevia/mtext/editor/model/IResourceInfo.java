/*
 * Read-only view of a resource entry: its names, base folder, title, description, path, type and
 * reference and separator flags, plus updateData to copy values from another entry.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceType;

public interface IResourceInfo {
    public String getProjectRelativeName();

    public String getResourceName();

    public FolderName getBase();
    
    public String getTitle();

    public String getDescription();

    public boolean isFromReference();

    public void updateData(IResourceInfo resourceInfo);
    
    public boolean isSeparator();

    public String getPath();

    public ResourceType getResourceType();

    public String getFullName();
}
