/*
 * Reads the XML written by ResourceNotificationSerializer through an identity transform into a SAX
 * handler. Each "r" element adds its "n" attribute to the list, and any "i" element sets the
 * invalidate flag. parse resets both first, so results reflect only the latest message.
 */
package de.dorrevia.notifications.client.resource;

import de.dorrevia.mtext.util.dom.DOMUtils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ResourceNotificationParser
{
	private final List<String> mChangedResources = new ArrayList<String>();
	public boolean mInvalidateCaches;

	public boolean getInvalidateCaches()
	{
		return mInvalidateCaches;
	}

	private class Handler extends DefaultHandler
	{

		public Handler()
        {
        }

		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
        {
			if ("r".equals(localName))
			{
				// Looked up with an empty namespace URI; an "r" element lacking the attribute adds
				// null.
				mChangedResources.add(attributes.getValue("", "n"));
			}
			if ("i".equals(localName))
			{
				mInvalidateCaches = true;
			}
        }
		
	}
	
	
	public void parse(byte[] data) throws TransformerException
	{
		mChangedResources.clear();
		mInvalidateCaches = false;
		Transformer transformer = DOMUtils.newTransformer();
		transformer.transform(new StreamSource(new ByteArrayInputStream(data)), new SAXResult(new Handler()));
	}
	
	/**
	 * Returns the live list, which the next parse clears, so copy it to keep the names.
	 */
	public List<String> getChangedResources()
	{
		return mChangedResources;
	}
}
