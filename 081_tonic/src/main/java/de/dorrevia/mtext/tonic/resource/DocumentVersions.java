/*
 * Groups the version records of one path, copying the given versions into its own list in
 * iteration order.
 */
package de.dorrevia.mtext.tonic.resource;

import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.util.ArrayList;
import java.util.List;

/**
 * Versions container for a path.
 */
public class DocumentVersions {
  private final String mPath;
  private final List<DocumentVersionInfo> mVersions = new ArrayList<DocumentVersionInfo>();

  public DocumentVersions(String path, Iterable<DocumentVersionInfo> versions) {
    mPath = path;
    // A null iterable leaves the list empty, so getVersions never returns null.
    if (versions != null) {
      versions.forEach(mVersions::add);
    }
  }

  @Attribute
  public String getPath() {
    return mPath;
  }

  public Iterable<DocumentVersionInfo> getVersions() {
    return mVersions;
  }
}
