/*
 * Holds the header fields of one document and moves them through a StreamParser. The fields are
 * name, base, ids, title, description, resource type, version, folder, change date and content
 * hash. writeToStreamParser and readFromStreamParser must handle the fields in the same order,
 * because the stream carries no field names. getStreamParseableId supplies the type id 3059.
 * toString gives a multi-line dump of some of the fields.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.resource.ResourceType;

import java.util.Date;

public class TaskResultSimpleDocHeader implements StreamParseable {

  private String mName;
  private String mBase;
  private long mDocumentId;
  private String mTitle;
  private String mDescription;

  public String getContentHash() {
    return mContentHash;
  }

  public void setContentHash(String contentHash) {
    this.mContentHash = contentHash;
  }

  public Date getChanged() {
    return mChanged;
  }

  public void setChanged(Date changeDate) {
    mChanged = changeDate;
  }

  /**
   * Defaults to the name of ResourceType.DOCUMENT, so a header that is never set or read reports
   * that type.
   */
  private String mResourceType = ResourceType.DOCUMENT.name();
  private long mVersionNumber;
  private long mFolderId;
  private Date mChanged;
  private String mContentHash;
  /**
   * toString uses this as its line separator on every platform.
   */
  public final static String NEW_LINE = "\n";

  public TaskResultSimpleDocHeader() {
  }

  public String getName() {
    return mName;
  }

  public void setName(String value) {
    mName = value;
  }

  public String getBase() {
    return mBase;
  }

  public void setBase(String value) {
    mBase = value;
  }

  public long getDocumentId() {
    return mDocumentId;
  }

  public void setDocumentId(long value) {
    mDocumentId = value;
  }

  public String getDescription() {
    return mDescription;
  }

  public void setDescription(String value) {
    mDescription = value;
  }

  public String getTitle() {
    return mTitle;
  }

  public void setTitle(String value) {
    mTitle = value;
  }

  public String getResourceType() {
    return mResourceType;
  }

  public void setResourceType(String resourceType) {
    this.mResourceType = resourceType;
  }

  public long getVersionNumber() {
    return mVersionNumber;
  }

  public void setVersionNumber(long versionNumber) {
    this.mVersionNumber = versionNumber;
  }

  public long getFolderId() {
    return mFolderId;
  }

  public void setFolderId(long folderId) {
    this.mFolderId = folderId;
  }

  /**
   * The order here is the wire format: ten values, made of strings, longs and the change date
   * written as an object. A new field must take the same position in both this method and
   * readFromStreamParser.
   */
  public void writeToStreamParser(StreamParser parser) throws StreamParserException {
    parser.writeStringData( mName );
    parser.writeStringData( mBase );
    parser.writeLongData( mDocumentId );
    parser.writeStringData( mTitle );
    parser.writeStringData( mDescription );
    parser.writeStringData( mResourceType );
    parser.writeLongData( mVersionNumber );
    parser.writeLongData( mFolderId );
    parser.writeObjectData( mChanged );
    parser.writeStringData( mContentHash );
  }

  public void readFromStreamParser(StreamParser parser) throws StreamParserException {
    mName         = parser.readStringData();
    mBase         = parser.readStringData();
    mDocumentId   = parser.readLongData();
    mTitle        = parser.readStringData();
    mDescription  = parser.readStringData();
    mResourceType = parser.readStringData();
    mVersionNumber= parser.readLongData();
    mFolderId     = parser.readLongData();
    // The date comes back as a generic object and is cast, so the stream must hold a Date or null
    // at this position, or a ClassCastException is thrown.
    mChanged      = (Date)parser.readObjectData();
    mContentHash  = parser.readStringData();
  }

  public int getStreamParseableId() {
    return 3059;
  }

  @Override
  public String toString() {
    // The output starts with a newline and puts each field on its own line. Title, change date and
    // content hash are not included.
    StringBuffer buf = new StringBuffer();
    buf.append( NEW_LINE );
    buf.append( "name: "         );
    buf.append( mName            );
    buf.append( NEW_LINE );
    buf.append( "base: "         );
    buf.append( mBase            );
    buf.append( NEW_LINE );
    buf.append( "mFolderId: "    );
    buf.append( mFolderId        );
    buf.append( NEW_LINE );
    buf.append( "id: "           );
    buf.append( mDocumentId      );
    buf.append( NEW_LINE );
    buf.append( "description: "  );
    buf.append( mDescription     );
    buf.append( NEW_LINE );
    buf.append( "resource type: " );
    buf.append( mResourceType    );
    buf.append( NEW_LINE );
    buf.append( "version number: " );
    buf.append( mVersionNumber    );
    buf.append( NEW_LINE );
    return buf.toString();
  }
}
