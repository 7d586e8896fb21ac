package de.dorrevia.xmlutil;

import java.io.Writer;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * XML helpers shared by the serializers.
 */
public class XMLUtils
{
	private XMLUtils()
	{
	}

	/**
	 * The writer is not closed by the returned stream writer's users; the caller owns it.
	 */
	public static XMLStreamWriter createXMLStreamWriter(Writer out) throws XMLStreamException
	{
		return XMLOutputFactory.newInstance().createXMLStreamWriter(out);
	}
}
