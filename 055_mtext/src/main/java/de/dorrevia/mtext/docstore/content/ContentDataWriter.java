package de.dorrevia.mtext.docstore.content;

import java.util.UUID;

public abstract class ContentDataWriter
{
  
  public static class ContentDataOutputException extends Exception
  {
    public ContentDataOutputException(Throwable cause)
    {
      super(cause);
    }
  }
  
  protected AbstractContentData mContentData;
  
  protected ContentDataWriter(AbstractContentData data)
  {
    mContentData = data;
  }
  
  /**
   * <p>
   * Writes a new data element with a <code>name</code> attribute containing given string identifier
   * to the current referenced content data structure. Be aware that the current element changes
   * by invoking this method on this {@code ContentDataWriter}!
   * </p>
   * 
   * @param elementName
   *          name of the element to write.
   * @param dataIdentifier
   *          identifier to store as attribute.
   * @param nextSibling
   *          whether the element is written as a sibling of the current element.
   */
  public abstract void writeElement(String elementName, String dataIdentifier, boolean nextSibling)
      throws ContentDataOutputException;
  
  public abstract void writeChild(String elementName, String dataIdentifier)
      throws ContentDataOutputException;
  
  public abstract void writeAttribute(String attributeName, String attributeValue)
      throws ContentDataOutputException;
  
  public abstract void beginChildren() throws ContentDataOutputException;
  
  public abstract void endChildren() throws ContentDataOutputException;
  
  public abstract void writeBooleanAttribute(String witnessName, boolean witnessValue)
      throws ContentDataOutputException;
  
  public abstract void writeExtensionId(Integer extensionId) throws ContentDataOutputException;
  
  public abstract void writeUUIDAttribute(String attributeName, UUID uuid)
      throws ContentDataOutputException;
  
  public abstract void close() throws ContentDataOutputException;
  
}
