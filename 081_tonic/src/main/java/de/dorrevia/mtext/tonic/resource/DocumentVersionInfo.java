/*
 * Holds one stored version of a document: a numeric id, a description, and when and by whom it was
 * created. All four values are set once by the constructor, and each is read through a getter
 * marked @Attribute.
 */
package de.dorrevia.mtext.tonic.resource;

import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.sql.Timestamp;

/**
 * Object for document version info.
 */
public class DocumentVersionInfo {
  private final long mId;
  private final String mDescription;
  private final Timestamp mCreationTime;
  private final String mCreationUser;

  public DocumentVersionInfo(long id, String description, Timestamp creationTime, String creationUser) {
    mId = id;
    mDescription = description;
    mCreationTime = creationTime;
    mCreationUser = creationUser;
  }

  @Attribute
  public long getId() {
    return mId;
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
}
