/*
 * A not-found exception that also carries the folder name. The string constructor parses the path
 * and leaves the name null when the path is null or invalid, so getFolderName can return null.
 */
package de.dorrevia.mtext.docstore.storage;

import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;

/**
 * @see NotFoundException
 */
public class FolderNotFoundException extends NotFoundException {
  private final FolderName mFolderName;

  public FolderNotFoundException(String message, FolderName folderName) {
    super(message);
    mFolderName = folderName;
  }

  public FolderNotFoundException(String message, String folderName) {
    super(message);
    
    FolderName fldr = null;
    
    if (folderName != null) {
      try {
        fldr = FolderName.fromPath(folderName);
      } catch (InvalidFolderNameException e) {
        // an invalid folder name leaves the folder name unset
      }
    }
    
    mFolderName = fldr;
  }

  public FolderName getFolderName() {
    return mFolderName;
  }


}
