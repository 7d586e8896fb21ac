/*
 * Describes one folder in the favourites view: its name, whether it has subfolders and favourites,
 * and its access rights. The constructor unboxes the Boolean flags and treats null as false, so
 * both flag getters always return a plain boolean.
 */
package de.dorrevia.mtext.tonic.resource;

/**
 * A folder info with flags if the folder contains favourites.
 */
public class FavouriteFolderInfo {

  private String mName;
  private boolean mHasSubfolders;
  private boolean mHasFavourites;
  private DocumentFolderAccessRights mAccessRights;

  public FavouriteFolderInfo(String name, Boolean containsSubfolders, Boolean containsFavourites,
      DocumentFolderAccessRights accessRights) {
    mName = name;
    mHasSubfolders = containsSubfolders == null ? false : containsSubfolders;
    mHasFavourites = containsFavourites == null ? false : containsFavourites;
    mAccessRights = accessRights;
  }

  public String getName() {
    return mName;
  }

  public boolean isContainsFavourites() {
    return mHasFavourites;
  }

  public boolean isContainsSubfolders() {
    return mHasSubfolders;
  }

  public DocumentFolderAccessRights getAccessRights() {
    return mAccessRights;
  }
}
