package de.dorrevia.mtext.docstore.content;

import java.io.IOException;
import java.util.UUID;

public abstract class ContentDataReader
{
  
  public static class AttributeValue
  {
    final boolean mIsSet;
    final String mValue;
    
    /**
     * <p>
     * Creates a new <code>AttributeValue</code> with given string value and set status.
     * </p>
     * 
     * @param val
     *          The contained value.
     * @param isSet
     *          status of the attribute.
     */
    public AttributeValue(String val, boolean isSet)
    {
      mIsSet = isSet;
      mValue = val;
    }
    
    /**
     * <p>
     * Indicates if the attribute is empty. That means if no value is stored.
     * </p>
     * 
     * @return flag indicating emptiness.
     */
    public boolean isEmpty()
    {
      return !mIsSet || mValue == null;
    }
    
    /**
     * <p>
     * Indicates if attribute has been set.
     * </p>
     * 
     * @return flag indicating set status.
     */
    public boolean isSet()
    {
      return mIsSet;
    }
    
    /**
     * <p>
     * Returns the attribute's value.
     * </p>
     * 
     * @return the value.
     */
    public String getValue()
    {
      return mValue;
    }
    
  }
  
  public static class ContentDataReaderException extends Exception
  {
    public ContentDataReaderException(Throwable cause)
    {
      super(cause);
    }
    
    public ContentDataReaderException(String msg)
    {
      super(msg);
    }
  }
  
  protected AbstractContentData mContentData;
  
  protected ContentDataReader(AbstractContentData data)
  {
    mContentData = data;
  }
  
  public abstract void mark();
  
  public abstract void reset() throws IOException;
  
  /**
   * <p>
   * Reads a new data element with the specified name from this {@code ContentDataReader}, which
   * becomes the current element.
   * </p>
   * 
   * @param nodeName
   *          name of the element to read.
   * @param nextSibling
   *          whether the element is a sibling of the current element instead of a child.
   * @return the identifier stored with the element.
   */
  public abstract String readElement(String nodeName, boolean nextSibling)
      throws ContentDataReaderException;
  
  /**
   * <p>
   * Reads a value from the current element. Be aware that the current element (and its
   * values) may change by invoking another method on this {@code ContentDataReader}!
   * </p>
   * 
   * @param nodeName
   *          name of the attribute to read.
   * @return an {@code AttributeValue} for the specified name.
   */
  public abstract AttributeValue readAttribute(String nodeName);
  
  /**
   * <p>
   * Reads the next child of the current element. Be aware that the current element (and
   * its values) may change by invoking this method on this {@code ContentDataReader}!
   * </p>
   * 
   * @param nodeName
   *          name of the child to read.
   * @return the identifier stored with the child.
   */
  public abstract String readChild(String nodeName) throws ContentDataReaderException;
  
  /**
   * <p>
   * Indicates the start of the children data section read by {@link #readChild(String)}.
   * </p>
   */
  public abstract void beginChildren() throws ContentDataReaderException;
  
  public abstract Boolean readBooleanAttr(String nodeName);
  
  public abstract UUID getUUIDAttribute(String string);
  
  public abstract Integer readExtensionId();
  
}
