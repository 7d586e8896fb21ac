/*
 * Static helpers for a resource-loading servlet. They read a template's first element to pick a
 * language-specific preview image attribute, and turn request strings into numeric sort codes and
 * ascending flags. They also bind XML data sources named in a comma-separated string, scan
 * template content for a base attribute, and compare document paths after trimming a leading root
 * folder. The methods share no state, and each findPreviewUri call builds a fresh StAX factory.
 */
package de.dorrevia.mtext.tonic.servlet.resource;

import de.dorrevia.mtext.api.databinding.DocumentDataBinding;
import de.dorrevia.mtext.api.databinding.XMLDataSource;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.ui.common.DocumentListColumnType;
import de.dorrevia.mtext.util.StringUtilities;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class ResourceLoaderServletUtil
{


	ResourceLoaderServletUtil()
	{

	}

	/**
	 * Search and return the preview uri for the given language.
	 *
	 * <pre>
	 * &lt;tonic previewImageUri="/da/ioeb/xmlDsp/svgImage.png" &gt;
	 * </pre>
	 *
	 *
	 * <pre>
	 * &lt;tonic previewImageUri="/da/ioeb/xmlDsp/svgImage.png" previewImageUri-de="/da/ioeb/xmlDsp/svgImage_de.png" &gt;
	 * </pre>
	 *
	 * returns /da/ioeb/xmlDsp/svgImage_de.png
	 */
	@SuppressFBWarnings("XXE_XMLSTREAMREADER")
	static String findPreviewUri(Reader template, Language language) throws XMLStreamException
	{
		String attribute = "previewImageUri";
		String result = null;
		// The factory comes from getXMLInputFactory, which turns off DTD and external entity
		// support where the implementation allows it.
		XMLStreamReader xmlReader = getXMLInputFactory().createXMLStreamReader(template);
		while (xmlReader.hasNext())
		{
			int event = xmlReader.next();
			// Only the first element is looked at, so attributes on nested elements are never
			// read. If no element is found, the result stays null.
			if (event == XMLStreamReader.START_ELEMENT)
			{
				result = getAttributeWithLanguage(xmlReader, attribute, language);
				break;
			}
			else if (event == XMLStreamReader.END_ELEMENT)
			{
				break;
			}
		}
		xmlReader.close();
		return result;
	}

	private static String getAttributeWithLanguage(XMLStreamReader xmlReader, String attribute,
			Language language)
	{
		// Walks from the given language up through its parents and returns the first match. For a
		// language printing as de, previewImageUri-de is tried first, then each parent's suffix,
		// and finally the plain attribute.
		for (; language != null; language = language.getParent())
		{
			String search = attribute + "-" + language.toString();
			String result = getAttribute(xmlReader, search);
			if (result != null)
				return result;
		}
		return getAttribute(xmlReader, attribute);
	}


	private static String getAttribute(XMLStreamReader xmlReader, String attribute)
	{
		for (int i = 0; i < xmlReader.getAttributeCount(); i++)
		{
			// Only the local name is compared, so a namespace prefix on the attribute does not
			// matter.
			if (attribute.equals(xmlReader.getAttributeLocalName(i)))
			{
				return xmlReader.getAttributeValue(i);
			}
		}
		return null;
	}

	private static XMLInputFactory getXMLInputFactory()
	{
		XMLInputFactory factory = XMLInputFactory.newInstance();
		try
		{
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		}
		catch (IllegalArgumentException ex)
		{
			// Keep silent
		}
		return factory;
	}

	static int parseOrderBy(String orderBy)
	{
		// Null or empty input gives 1, the same code as NAME. Unknown names also give 1 through
		// the catch below.
		if (orderBy == null || orderBy.isEmpty())
			return 1;
		try
		{
			// Upper-casing lets "printed_on" match PRINTED_ON, which returns 5.
			DocumentListColumnType col = DocumentListColumnType.valueOf(orderBy.toUpperCase());
			switch (col)
			{
				case PRINTED_ON:
					return 5;
				case PRINTED_BY:
					return 6;
				case MODIFIED_ON:
					return 7;
				case MODIFIED_BY:
					return 8;
				case CREATED_ON:
					return 3;
				case CREATED_BY:
					return 4;
				case DESCRIPTION:
					return 2;
				case NAME:
					return 1;
				case METADATA_ASSIGNEE:
					return 15;
				case METADATA_STATE:
					return 16;
				default:
					return 1;
			}
		}
		catch (IllegalArgumentException ex)
		{
			return 1;
		}
	}

	static boolean parseAscending(String value)
	{
		if (value == null || value.isEmpty())
			return true;
		// Boolean.valueOf is true only for "true" in any case, so a value such as "yes" gives
		// false.
		return Boolean.valueOf(value).booleanValue();
	}

	static void setupDataSourcesFromResourceStore(DocumentDataBinding dataBinding, IResourceProvider provider,
			String dataSourceResources) throws InvalidFolderNameException, ProviderException
	{
		// Tokens alternate between a name and a resource path. For example,
		// "customers,/data/c.xml" binds the name customers to that resource. With an odd token
		// count, the second nextToken throws NoSuchElementException.
		StringTokenizer tok = new StringTokenizer(dataSourceResources, ",");
		while (tok.hasMoreTokens())
		{
			String name = tok.nextToken();
			String resource = tok.nextToken();
			IResource data = provider.loadResource(null, DocumentName.fromPath(resource), ResourceType.GENERIC);
			XMLDataSource ds = new XMLDataSource(data.getSource());
			dataBinding.setDataSource(name, ds);
		}
	}

	static String findBaseProject(Content content) throws IOException
	{
		// The content is read line by line as UTF-8. The text between the first base=" and the
		// next quote on that same line is returned.
		try (BufferedReader in = new BufferedReader(new InputStreamReader(content.getTonicContent(), StandardCharsets.UTF_8)))
		{
			String line;
			String basepref = "base=\"";
			while ((line = in.readLine()) != null)
			{
				int idx;
				if ((idx = line.indexOf(basepref)) > -1)
				{
					int end = line.indexOf('\"', idx + basepref.length());
					return line.substring(idx + basepref.length(), end);
				}
			}
		}
		// Reached only when no line contains the base=" prefix.
		throw new IOException("Base not found");
	}


	/**
	 * Cut off the root folder of the passed path.
	 * @param path The path.
	 * @return The path without root folder
	 */
	public static String trimRoot(String path)
	{
		if (StringUtilities.isEmpty(path))
		{
			return path;
		}
		// Paths that already start with a slash are returned unchanged.
		if (path.startsWith("/"))
		{
			return path;
		}
		else if (path.startsWith("root/") || path.startsWith("root\\"))
		{
			// Only the word root is cut, so the separator stays: "root/a/b" becomes "/a/b".
			return path.substring("root".length());
		}
		else if (path.startsWith("_"))
		{
			// "_a" becomes "a", while a lone "_" is kept as it is.
			return path.length() == 1 ? path : path.substring("_".length());
		}
		else
		{
			return path;
		}
	}

	public static boolean isMatchingDocumentPath(String path, String otherPath)
	{
		// Two nulls count as matching, and one null against a non-null does not.
		if (path == null)
		{
			return otherPath == null;
		}
		else if (otherPath == null)
		{
			return false;
		}
		path = trimRoot(path);
		otherPath = trimRoot(otherPath);
		// Separators are normalized after trimming, so "root\a\b" becomes "\a\b" and then "/a/b",
		// which matches "/a/b".
		path = path.replace('\\', '/');
		otherPath = otherPath.replace('\\', '/');
		return path.equals(otherPath);
	}
}
