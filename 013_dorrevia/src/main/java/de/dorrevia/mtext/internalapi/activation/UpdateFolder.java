package de.dorrevia.mtext.internalapi.activation;

import java.util.List;
import java.util.ListIterator;

/**
 * The raw List and ListIterator returns mean callers must cast their elements.
 */
public interface UpdateFolder
{
  public String getName();
  
  public UpdateFolder getParent();
  
  /**
   * A slash-delimited path, which is the form findFolderByPath expects.
   */
  public String getQualifiedName();
  
  /**
   * @return all direct subfolders of the folder.
   */
  public ListIterator getSubFolders();
  
  /**
   * @return number of subfolders the folder has.
   */
  public int getSubFoldersCount();

  /**
   * @return the number all resources (recursively) in all folder of the folder tree.
   */
  public int getResourcesCount();
  
  /**
   * @return the resource contained in the folder.
   */
  public List getResources();
  
  /**
   * @return <code>true</code> if the folder (or subfolder) contain some resources.
   */
  public boolean hasResources();
  
  /**
   * Finds a folder specified by the path.
   * @param path - the qualified name of the folder delimited by a slash (/).
   * @return The found folder or <code>null</code>.
   */
  public UpdateFolder findFolderByPath(String path);
}
