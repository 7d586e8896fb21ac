package de.dorrevia.mtext.workbench.controlcenter.handler;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.util.xml.SourceConverter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Helper class for searching the properties starting with custom. from a given XML file.
 * Public methods: {@link #findCustomProperties(InputStream)}
 *
 */
public class CustomAntPropertiesSearch
{
	/**
	 * Logger.
	 */
	private static final Log LOG = LogFactory.getLog(CustomAntPropertiesSearch.class);

	/**
	 * Private constructor to prevent creation of instances.
	 */
	private CustomAntPropertiesSearch()
	{
	}

	/**
	 * Extracts the properties.
	 * 
	 * @param content Stream with XML data.
	 * 
	 * @return Map with custom properties. If the custom propery is not defined of the XML file, then the
	 *         properties value will by <code>null</code>.
	 */
	public static Map<String, String> findCustomProperties(InputStream content)
	{
		try
		{
			// Create parser...
			SAXParser parser = SourceConverter.getParserFactory().newSAXParser();
			// ...and handler.
			Search handler = new Search();

			// Parse.
			parser.parse(content, handler);

			// and return result.
			return handler.mResult;
		}
		catch (ParserConfigurationException | SAXException | IOException e)
		{
			LOG.error("Error extracting custom properties from XML: " + e);
			// Any parse failure discards everything found so far and returns an empty map, which
			// cannot be modified. A successful parse returns a modifiable LinkedHashMap.
			return Collections.emptyMap();
		}
	}

	/**
	 * Parser handler searching the properties definition.
	 */
	private static class Search extends DefaultHandler
	{
		/**
		 * Constains the consumed characters.
		 */
		StringBuilder mContent = new StringBuilder();

		/**
		 * Contains the extracted properties. As long as the value of property is not known the map will contain
		 * a <code>null</code> at the properties position.
		 */
		Map<String, String> mResult = new LinkedHashMap<String, String>();

		/**
		 * Contains the active element hierarchy.
		 */
		ArrayDeque<String> mElements = new ArrayDeque<>();

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void characters(char[] chars, int start, int length) throws SAXException
		{
			// Append the characters to our buffer...
			mContent.append(chars, start, length);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException
		{
			// Computed before the push, so it describes the parent: true only when exactly the
			// root element is open and it is named "project" (any case).
			boolean isProjectsDirectChild = mElements.size() == 1 && mElements.peek().equalsIgnoreCase("project");
			// Ensure previous characters are processed and get current element root...
			mElements.push(localName);
			// Runs after the push, so text collected before this start tag is scanned before the
			// attributes.
			processContent();

			// Scan attributes for custom.xyz properties...
			for (int i = 0; i < attributes.getLength(); i++)
			{
				// Every attribute value is scanned for "${custom." references, whatever the
				// element is.
				String attributeValue = attributes.getValue(i);
				searchProperties(attributeValue);
			}

			// If the element is a property of the entire project, then add it to the properties.
			if (isProjectsDirectChild && localName.equalsIgnoreCase("property"))
			{
				String propertyName = null;
				String propertyValue = null;
				for (int i = 0; i < attributes.getLength(); i++)
				{
					String attributeName = attributes.getLocalName(i);
					if (attributeName.equalsIgnoreCase("name"))
					{
						propertyName = attributes.getValue(i);
					}
					else if (attributeName.equalsIgnoreCase("value"))
					{
						propertyValue = attributes.getValue(i);
					}
				}
				// The prefix test ignores case, but the key keeps the name as written. put
				// replaces any null placeholder for the same name, and the LinkedHashMap keeps its
				// first position.
				if (propertyName != null && propertyName.toLowerCase().startsWith("custom.") && propertyValue != null)
				{
					mResult.put(propertyName, propertyValue);
				}
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			// End of element: process all characters remaining in the buffer.
			processContent();
			// An end tag that does not match the open element is only logged; parsing continues.
			if (!mElements.isEmpty())
			{
				String poped = mElements.pop();
				if (!localName.equalsIgnoreCase(poped))
				{
					String msg = String.format("Error extracting custom properties from XML: "
							+ "expected element \"%s\" to end, instead got \"%s\"", poped, localName);
					LOG.error(msg);
				}
			}
		}

		/**
		 * Processes the {@link #mContent} for custom properties. Afterwards, it clears the {@link #mContent}.
		 */
		private void processContent()
		{
			if (mContent.length() > 0)
			{
				searchProperties(mContent);
				mContent.setLength(0);
			}
		}

		/**
		 * Checks the given character sequence for custom properties. Addes the found properties to the
		 * {@link #mResult}. As long as their value is not known, they will be mapped to <code>null</code>.
		 * 
		 * @param buffer Buffer to parse.
		 */
		private void searchProperties(CharSequence buffer)
		{
			// Search for "${custom."
			int state = -1;
			int start = -1;
			String search = "{custom.";
			for (int i = 0; i < buffer.length(); i++)
			{
				char c = buffer.charAt(i);
				// state equals the search length once "${custom." is matched completely. From then
				// on only '}' is looked at; a '$' does not restart the match.
				if (state == search.length())
				{
					if (c == '}')
					{
						state = -1;

						if (i > start + 2)
						{
							// start points at '$', so start + 2 skips "${" and the key keeps its
							// "custom." prefix. For "${custom.x}", start is 0, '}' is at 10, and
							// the key is "custom.x".
							String prop = buffer.subSequence(start + 2, i).toString();
							// A value already taken from a project property is never replaced by
							// null.
							if (!mResult.containsKey(prop))
							{
								mResult.put(prop, null);
							}
						}

					}
				}
				else if (c == '$')
				{
					state = 0;
					start = i;
				}
				else if (state > -1)
				{
					if (c == search.charAt(state))
					{
						state++;
					}
					else
					{
						state = -1;
					}
				}
			}
		}

	}

}
