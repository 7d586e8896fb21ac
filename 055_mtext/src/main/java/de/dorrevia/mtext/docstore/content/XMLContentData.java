/*
 * Holds content as a DOM element and serializes it to bytes on demand. Both constructors switch on
 * thread-safe mode, in which getXMLContent gives each calling thread its own deep clone of the
 * stored element. The clones are kept in a cache keyed weakly by thread, and reading and
 * serialization go through the caller's clone. setXMLContent discards all clones, so later calls
 * clone the new element. createWriter starts a fresh root element for an XMLContentDataWriter to
 * fill, and createReader wraps the content for an XMLContentDataReader.
 */
package de.dorrevia.mtext.docstore.content;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import de.dorrevia.mtext.util.dom.DOMUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLContentData extends AbstractContentData
{
  // ------------------------------------------------------------------------
  // Constants
  // ------------------------------------------------------------------------
  
  public static final String ATTRIBUTE_NAME = "name";
  public static final String ELEM_CHILDREN = "Children";
  
  // ------------------------------------------------------------------------
  // Instance data
  // ------------------------------------------------------------------------
  private Element mXMLContent;
  private Cache<Thread, Element> mThreadElements;
  
  // ------------------------------------------------------------------------
  // Property access
  // ------------------------------------------------------------------------
  public Element getXMLContent()
  {
	if (mThreadElements != null && mXMLContent != null)
	{
	  // thread-safe mode: each thread works on its own clone of the mXMLContent element.
	  final Thread currentThread = Thread.currentThread();
	  // Null here means this thread has no clone yet, or its entry was dropped by setXMLContent.
	  Element element = mThreadElements.getIfPresent(currentThread);
	  if (element == null)
	  {
	    // Clones of one source element are made one at a time, because DOM nodes are not required
	    // to be thread-safe even for reads.
	    synchronized (mXMLContent)
	    {
	      element = (Element) mXMLContent.cloneNode(true);
		}
	    mThreadElements.put(currentThread, element);
	  }
	  return element;
	}
	// Without thread-safe mode, or when no element is set, the shared element itself is returned,
	// possibly null.
	return mXMLContent;
  }
  
  public void makeThreadSafe() 
  {
    
	mThreadElements = CacheBuilder.newBuilder().weakKeys().build();
  }
  
  public InputStream toStream()
  {
    // Every call serializes the element again; no bytes are kept between calls.
    return new ByteArrayInputStream(this.getContent());
  }
  
  public byte[] getContent()
  {
    ByteArrayOutputStream mByteStream = new java.io.ByteArrayOutputStream();
    try
    {
      writeTo(mByteStream);
    }
    catch (IOException e)
    {
      // ignored, returns what has been written so far
    }
    return mByteStream.toByteArray();
  }
  
  public void writeTo(OutputStream output) throws IOException
  {
    try
    {
      DOMUtils.serializeDocument(getXMLContent(), output, null);
    }
    catch (TransformerException e)
    {
      // Wrapped so callers deal with a single exception type; getContent then swallows it.
      throw new IOException(e);
    }
  }
  
  public long size()
  {
    throw new UnsupportedOperationException();
  }
  
  public void setXMLContent(Element xmlContent)
  {
    this.mXMLContent = xmlContent;
    // Clearing the clones makes each thread copy the new element on its next getXMLContent.
    if (mThreadElements != null)
      mThreadElements.invalidateAll();
  }
  
  public XMLContentData(Element xmlContent)
  {
    this.mXMLContent = xmlContent;
    makeThreadSafe();
  }
  
  public XMLContentData()
  {
    // With a null element, getXMLContent returns null until setXMLContent is called.
    this(null);
  }
  
  /**
   * Creates a writer on a new root element with the given name.
   */
  public ContentDataWriter createWriter(String rootNodeName)
  {
	Document document = DOMUtils.createNewDocument();
    setXMLContent(document.createElement(rootNodeName));
    // The writer edits the element that getXMLContent returns for this thread, which in
    // thread-safe mode is this thread's clone of the new root.
    return new XMLContentDataWriter(this);
  }
  
  /**
   * Creates a reader on the XML content.
   */
  public ContentDataReader createReader()
  {
    return new XMLContentDataReader(this);
  }
}
