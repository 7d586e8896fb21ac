/*
 * Two fixed instances stand for complete and delta packages. The private constructor prevents any
 * others, so instances can be compared by identity. Each instance stores an integer code for
 * persistence and a human-readable description, which toString returns.
 */
package de.dorrevia.mtext.docstore.storage;

public final class PackageContentType {
  protected static final int CONTENT_TYPE_COMPLETE = 1;
  protected static final int CONTENT_TYPE_DELTA = 2;
  
  protected int typeValue;
  protected String typeDescription;
  
  public static final PackageContentType COMPLETE 
    = new PackageContentType(CONTENT_TYPE_COMPLETE, "complete package");
  public static final PackageContentType DELTA 
    = new PackageContentType(CONTENT_TYPE_DELTA, "delta package");
  
  private PackageContentType(int value, String description) {
    this.typeValue = value;
    this.typeDescription = description;
  }
  
  public int getTypeValue() {
    return this.typeValue;
  }
  
  /**
   * Maps a stored code back to its shared instance: 1 gives COMPLETE, 2 gives DELTA, and 3 throws
   * "3 is not valid content type value."
   */
  public static PackageContentType getContentType(int typeValue) throws InvalidArgumentException {
    switch(typeValue) {
    case CONTENT_TYPE_COMPLETE: return COMPLETE;
    case CONTENT_TYPE_DELTA: return DELTA;
    default:
      throw new InvalidArgumentException(typeValue + " is not valid content type value.");
    }
  }
  
  /*
   * Human readable presentation of this type
   * @see java.lang.Object#toString()
   */
  public String toString() {
    return this.typeDescription;
  }
}
