/*
 * Reads a content.xml stream with a SAX parser and records each "document" element whose location
 * starts with "\lib" as a resource entry in the given ResourceInfoCache. readContentXml first
 * builds a namespace-aware parser with secure processing on and external entities off, then hands
 * the parse events to a ContentXmlDirector that holds the target cache. Parser setup failures and
 * parse errors both reach the caller as IOException.
 */
package de.dorrevia.mtext.format.resource;

import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class ContentXmlReader
	{
	/**
	 * Read the content.xml stream and put all content into the ResourceInfoCache.
	 *
	 * @param stream
	 * 			content.xml input
	 * @param result
	 * 			target to put resources into
	 * @throws IOException
	 * 			if processing error occurs.
	 */
	void readContentXml(InputStream stream, ResourceInfoCache result) throws IOException
		{
		SAXParser parser;
		try
			{
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser = factory.newSAXParser();
			}
		catch (ParserConfigurationException | SAXException e)
			{
			throw new IOException(e);
			}
		final ContentXmlDirector handler = new ContentXmlDirector(result);
		try
			{
			// The handler adds entries to the cache while parsing, so entries from elements before
			// a parse error are kept in the cache.
			parser.parse(new InputSource(stream), handler);
			}
		catch (SAXException e)
			{
			throw new IOException(e.getMessage(), e);
			}
		}

	/**
	 * SAX handler that puts all library documents listed in content.xml into
	 * the resource cache.
	 */
	private static class ContentXmlDirector extends DefaultHandler
		{
		/**
		 * Resource cache to read text resources into.
		 */
		private final ResourceInfoCache mCache;

		/**
		 * XML tag name
		 */
		private static final String TAG_DOCUMENT = "document";

		/**
		 * Create info holder.
		 */
		ContentXmlDirector(ResourceInfoCache cache)
			{
			mCache = cache;
			}

		@Override
		public void startElement(String nameSpaceURI, String localName, String qualifiedName, Attributes attribs) throws SAXException
			{
			if (localName.equals(TAG_DOCUMENT))
				{
				String location = attribs.getValue("location");
				// For location "\lib\proj\sub\doc.xml", name becomes "doc.xml" and folder
				// "\proj\sub", because the folder substring starts at index 4, just after "\lib".
				if (location.startsWith("\\lib"))
					{
					String description = attribs.getValue("title");
					String resourceTitle = attribs.getValue("resourceTitle");
					final int nameIdx = location.lastIndexOf("\\");
					final String name = location.substring(nameIdx + 1);
					final String folder = location.substring(4, nameIdx);
					FolderName folderName = null;
					try
						{
						folderName = new FolderName(folder);
						}
					catch (InvalidFolderNameException e)
						{
						// The error is only reported; folderName stays null and is still passed to
						// the cache below.
						Debug.reportException("Invalid folder name exception", e);
						}

					String resourceTypeName = attribs.getValue("resourceType");
					ResourceType resourceType = null;
					if (resourceTypeName != null)
						{
						// An explicit resourceType attribute wins and must match an enum constant
						// name exactly, or valueOf throws.
						resourceType = ResourceType.valueOf(resourceTypeName);
						}
					// Without a resourceType attribute, a name starting with "#" becomes MODEL,
					// ".project" in any case becomes PROJECT, and anything else DOCUMENT.
					if (resourceType == null)
						{
						resourceType = ResourceType.DOCUMENT;
						if (name.startsWith("#"))
							resourceType = ResourceType.MODEL;
						else if (name.equalsIgnoreCase(".project"))
							resourceType = ResourceType.PROJECT;
						}

					final String crc = attribs.getValue("crc");
					Date fakeChangeDate = null;
					try
						{
						// The crc is used as milliseconds since the epoch, so "12345" yields a
						// Date 12345 ms after 1970; a missing or non-numeric crc leaves the date
						// null.
						fakeChangeDate = new Date(Integer.parseInt(crc));
						}
					catch (NumberFormatException e)
						{
						// ignore
						}
					mCache.addResource(folderName, name, resourceTitle, description, resourceType, fakeChangeDate, null);
					}
				}
			}
		}
	}
