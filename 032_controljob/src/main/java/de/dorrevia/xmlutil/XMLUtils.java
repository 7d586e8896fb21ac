package de.dorrevia.xmlutil;

import java.io.InputStream;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;

import org.w3c.dom.Document;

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

	/**
	 * Parses the stream into a namespace-aware DOM document. The stream is not closed.
	 */
	public static Document readDocument(InputStream in) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(in);
	}

	/**
	 * An empty namespace-aware DOM document.
	 */
	public static Document createNewDocument() throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().newDocument();
	}

	/**
	 * Copies the source to the result with an identity transformer.
	 */
	public static void transform(Source source, Result result) throws Exception
	{
		TransformerFactory.newInstance().newTransformer().transform(source, result);
	}
}
