/*
 * Holds one document's entry in a document tree: its folder path and name combined into a
 * DocumentName, plus a description, creation, last-modification and print timestamps with their
 * users, and a metadata list. The constructor builds the DocumentName once, and every getter reads
 * from that object or from a field without changing it. The getters marked @Attribute return plain
 * strings and timestamps, while the unmarked getFolder, getBase, getFullName and getMetadata
 * return the structured name objects and the list.
 */
package de.dorrevia.mtext.tonic.resource;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.sql.Timestamp;
import java.util.List;

/**
 * Document info for document tree.
 */
public class DocumentTreeResourceInfo {

  private final DocumentName mName;
  private final String mDescription;
  private final Timestamp mCreationTime;
  private final String mCreationUser;
  private final Timestamp mLastModificationTime;
  private final String mLastModificationUser;
  private final Timestamp mPrintedTime;
  private final String mPrintedUser;
  private final List<String> mMetadata;

  public DocumentTreeResourceInfo(String path, String name, String description, Timestamp creationTime,
      String creationUser, Timestamp lastModificationTime, String lastModificationUser, Timestamp printedTime,
      String printedUser, List<String> metadata) {
    // The path string is parsed into a FolderName here, so getName, getPath, getFolder, getBase
    // and getFullName all derive from this single object.
    mName = new DocumentName(FolderName.fromPath(path), name);
    mDescription = description;
    mCreationTime = creationTime;
    mCreationUser = creationUser;
    mLastModificationTime = lastModificationTime;
    mLastModificationUser = lastModificationUser;
    mPrintedTime = printedTime;
    mPrintedUser = printedUser;
    // The list reference is stored as given, so later changes the caller makes to it show through
    // getMetadata.
    mMetadata = metadata;
  }

  @Attribute
  public String getName() {
    return mName.getName();
  }

  @Attribute
  public String getPath() {
    return mName.getFolder();
  }

  @Attribute
  public String getDescription() {
    return mDescription;
  }

  @Attribute
  public Timestamp getCreationTime() {
    return mCreationTime;
  }

  @Attribute
  public String getCreationUser() {
    return mCreationUser;
  }

  @Attribute
  public Timestamp getLastModificationTime() {
    return mLastModificationTime;
  }

  @Attribute
  public String getLastModificationUser() {
    return mLastModificationUser;
  }

  public FolderName getFolder() {
    return mName.getFolderName();
  }

  public FolderName getBase() {
    // This goes one step further than getFolder by asking the document's folder name for its
    // project folder.
    return mName.getFolderName().getProjectFolder();
  }

  public DocumentName getFullName() {
    return mName;
  }

  @Attribute
  public Timestamp getPrintedTime() {
    return mPrintedTime;
  }

  @Attribute
  public String getPrintedUser() {
    return mPrintedUser;
  }

  public List<String> getMetadata() {
    return mMetadata;
  }

  @Override
  public String toString() {
    // Only the name and description are printed; the timestamps, users and metadata are left out.
    return "DocumentTreeResourceInfo [mName=" + mName + ", mDescription=" + mDescription + "]";
  }
}
