/*
 * Registers the attachments namespace with FOP's content handler lookup and returns a new
 * AttachmentsContentHandler for each request, so parse state never carries over between documents.
 */
package de.dorrevia.mtext.format.extensions.attachments;

import org.apache.fop.util.ContentHandlerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class AttachmentsContentHandlerFactory implements ContentHandlerFactory
{

	/** {@inheritDoc} */
	public String[] getSupportedNamespaces()
	{
		return new String[] { AttachmentsContentHandler.NS };
		
	}

	/** {@inheritDoc} */
	public ContentHandler createContentHandler() throws SAXException
	{
		return new AttachmentsContentHandler();
	}

}
