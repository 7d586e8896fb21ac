/*
 * Builds a PagelessExtension from SAX events for the pageless element in the extension namespace.
 * The object is created when that element ends, then passed to the listener if one is set, and
 * getObject returns it; before that, getObject returns null. Between the element's start and end,
 * character data is gathered in a buffer, and the buffer is discarded afterwards.
 */
package de.dorrevia.mtext.format.extensions.pagecounting;

import org.apache.fop.util.ContentHandlerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PagelessContentHandler extends DefaultHandler implements ContentHandlerFactory.ObjectSource
{
	private PagelessExtension mPagelessExtension;
	private ContentHandlerFactory.ObjectBuiltListener mListener;
	/**
	 * Non-null only between the start and end of a pageless element, so it also acts as the flag
	 * that tells characters() whether to collect text.
	 */
	private StringBuilder mPagelessStringBuilder;
	
	/**
	 * @return Returns the build object
	 * @see ContentHandlerFactory.ObjectSource#getObject()
	 */
	@Override
	public Object getObject()
	{
		return mPagelessExtension;
	}

	/**
	 * @see ContentHandlerFactory.ObjectSource#setObjectBuiltListener(ContentHandlerFactory.ObjectBuiltListener)
	 */
	@Override
	public void setObjectBuiltListener(ContentHandlerFactory.ObjectBuiltListener aListener)
	{
		mListener = aListener;
	}

	@Override
	public void startElement(String aNamespaceURI, String aLocalName, String aQName, Attributes aAttributes)
			throws SAXException
	{
		if (PagelessExtension.NS.equals(aNamespaceURI) && PagelessExtension.IS_PAGELESS.equals(aLocalName))
		{
			mPagelessStringBuilder = new StringBuilder();
		}
	}
	
	@Override
	public void characters(char[] aCharArray, int aStart, int aLength) throws SAXException
	{
		// Text outside a pageless element is dropped because the buffer is null there.
		if (mPagelessStringBuilder != null)
		{
			mPagelessStringBuilder.append(aCharArray, aStart, aLength);
		}
	}

	@Override
	public void endElement(String aNamespaceURI, String aLocalName, String aQName) throws SAXException
	{
		if (PagelessExtension.NS.equals(aNamespaceURI) && PagelessExtension.IS_PAGELESS.equals(aLocalName))
		{
			// the content collected since startElement() is not evaluated
			mPagelessExtension = new PagelessExtension();
			

			// notify listener
			if (mListener != null)
			{
				mListener.notifyObjectBuilt(mPagelessExtension);
			}
			
			// Resetting to null makes characters() ignore any text that follows the element.
			mPagelessStringBuilder = null;
		}
	}
}
