/*
 * Holds the content of one favourites folder at a path: its subfolder entries and its favourite
 * entries. The constructor copies both iterables into its own lists in iteration order. Either
 * iterable may be null, which leaves the matching list empty. The getters return those lists
 * themselves, so changes made through them alter this object.
 */
package de.dorrevia.mtext.tonic.resource;

import java.util.ArrayList;
import java.util.List;

/**
 * A document favourite folder consisting of a list of subfolders and a list of favourites.
 */
public class FavouriteFolderResource {
  private List<FavouriteFolderInfo> mSubfolders = new ArrayList<FavouriteFolderInfo>();
  private List<FavouriteInfo> mFavourites = new ArrayList<FavouriteInfo>();
  private String mPath;

  public FavouriteFolderResource(String path, Iterable<FavouriteFolderInfo> subfolders,
      Iterable<FavouriteInfo> favourites) {
    mPath = path;
    if (subfolders != null) {
      for (FavouriteFolderInfo folderInfo : subfolders) {
        mSubfolders.add(folderInfo);
      }
    }
    if (favourites != null) {
      for (FavouriteInfo favouriteInfo : favourites) {
        mFavourites.add(favouriteInfo);
      }
    }
  }

  public String getPath() {
    return mPath;
  }

  public List<FavouriteFolderInfo> getSubfolders() {
    return mSubfolders;
  }

  public List<FavouriteInfo> getFavourites() {
    return mFavourites;
  }
}
