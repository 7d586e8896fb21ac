/*
 * Rebuilds an AttachmentsExtension from SAX events in the attachments namespace. An attachments
 * start element creates a fresh extension, and each attachment element inside it adds its base64
 * data under its name. The attachments end element hands that same instance to the listener set
 * through setObjectBuiltListener, and getObject returns it too. Events in any other namespace are
 * ignored.
 */
package de.dorrevia.mtext.format.extensions.attachments;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.fop.util.ContentHandlerFactory;
import org.apache.xmlgraphics.util.io.Base64DecodeStream;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AttachmentsContentHandler extends DefaultHandler implements ContentHandlerFactory.ObjectSource
{
	
	final static String DATA = "data";

	final static String NAME = "name";
	
	final static String ATTACHMENT = "attachment";
	
	final static String ATTACHMENTS = "attachments";

    final static String NS = "urn:de:dorrevia:attachments";
	
	private ContentHandlerFactory.ObjectBuiltListener mListener;

    AttachmentsExtension mAttachments;
	
	public Object getObject()
	{
		return mAttachments;
	}

	public void setObjectBuiltListener(ContentHandlerFactory.ObjectBuiltListener listener)
	{
		mListener = listener;
	}
	
	/** {@inheritDoc} */
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		if (!NS.equals(uri))
		{
			return;
		}
		if (ATTACHMENTS.equals(localName))
		{
			// A second attachments element starts a new extension, dropping the entries gathered
			// so far.
			mAttachments = new AttachmentsExtension();
		}
		else if (ATTACHMENT.equals(localName))
		{
			// An attachment element is only accepted after an attachments start element.
			if (mAttachments == null)
			{
				throw new SAXException("No '" + ATTACHMENTS + "' element found.");
			}
			String name = attributes.getValue(NAME);
			String data = attributes.getValue(DATA);
			try
			{
				// addStream reads the decoding stream completely, so the decoding happens here and
				// any read failure surfaces as an IOException.
				mAttachments.addStream(
					name
					, new Base64DecodeStream(new ByteArrayInputStream(data.getBytes("UTF-8"))));
			}
			catch (UnsupportedEncodingException e)
			{
				// cannot happen
			}
			catch (IOException e)
			{
	            // Wrapping keeps the checked IOException within the SAX method signature.
	            throw new SAXException(e);
			}
		}
	}

	/** {@inheritDoc} */
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		if (!NS.equals(uri))
		{
			return;
		}
		if (ATTACHMENTS.equals(localName))
		{
			// report the built object
			if (mListener != null)
			{
				mListener.notifyObjectBuilt(mAttachments);
			}
		}
	}
}
