package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.resource.DocumentName;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Reads insertion point rules files (XML, read by InsertionPointRulesHandler).
 */
public class InsertionPointRulesFactory
{
	/**
	 * Reads the rules from the stream; the stream is not closed.
	 *
	 * @param resourceName the name of the rules file
	 * @param in the content of the rules file
	 * @return the rules
	 * @throws IllegalArgumentException if the file can't be read
	 */
	public InsertionPointRules read(DocumentName resourceName, InputStream in)
	{
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			InsertionPointRulesHandler handler = new InsertionPointRulesHandler(resourceName);
			factory.newSAXParser().parse(in, handler);
			return handler.getResult();
		}
		catch (ParserConfigurationException | SAXException | IOException e)
		{
			throw new IllegalArgumentException("Cannot read the insertion point rules " + resourceName + ": " + e.getMessage(), e);
		}
	}
}
