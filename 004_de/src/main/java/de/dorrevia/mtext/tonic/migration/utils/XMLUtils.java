/*
 * Creates, parses and writes DOM documents for the migration, and supplies small DOM helpers used
 * by the rest of this code. Reading goes file → parseFile → parseStream → a DocumentBuilder from
 * DOMUtils. Writing goes file → writeToFile → writeToStream → TonicMigrationXMLSerializer, which
 * walks the tree from the document element down. The serializer sends every StAX call through a
 * proxy backed by PrettyPrintXMLStreamHandler. The list helpers copy live NodeList and
 * NamedNodeMap contents into ArrayLists, so callers can iterate with streams or for-each while
 * they add or remove nodes.
 */
package de.dorrevia.mtext.tonic.migration.utils;

import de.dorrevia.mtext.tonic.migration.exceptions.TonicMigrationException;
import de.dorrevia.mtext.tonic.serialize.PrettyPrintXMLStreamHandler;
import de.dorrevia.mtext.util.dom.DOMUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class XMLUtils
{
    private XMLUtils()
    {
    }

    /**
     * Builds a new document whose only node is a root element with the given tag, and sets an
     * xmlns attribute holding the tonic URN on that root. A parser configuration failure is
     * rethrown unchecked as IllegalStateException.
     */
    public static Document makeEmptyTonicDocument(String rootTag) throws IOException
    {
        try
        {
            DocumentBuilder builder = DOMUtils.newDocumentBuilder();
            Document result = builder.newDocument();
            new XMLManipulator(result).addElement(rootTag).enterIt()
                                      .setAttribute("xmlns", "urn:dorrevia:mtext:tonic:dom");
            return result;
        }
        catch(ParserConfigurationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Same as makeEmptyTonicDocument, but the root gets no xmlns attribute.
     */
    public static Document makeEmptyDocumentWithNoNamespace(String rootTag) throws IOException
    {
        try
        {
            DocumentBuilder builder = DOMUtils.newDocumentBuilder();
            Document result = builder.newDocument();
            new XMLManipulator(result).addElement(rootTag);
            return result;
        }
        catch(ParserConfigurationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public static Document parseFile(File file) throws IOException
    {
        // Try-with-resources closes the file stream after parsing, also when parsing throws.
        try(InputStream in = new FileInputStream(file))
        {
            return parseStream(in);
        }
    }

    @SuppressFBWarnings("SECXXEDOC")
    public static Document parseStream(InputStream in) throws IOException
    {
        try
        {
            DocumentBuilder builder = DOMUtils.newDocumentBuilder(Boolean.TRUE);
            return builder.parse(in);
        }
        catch(ParserConfigurationException e)
        {
            throw new IllegalStateException(e);
        }
        catch(SAXException e)
        {
            // Malformed input surfaces as TonicMigrationException with the SAX error as its cause.
            throw new TonicMigrationException("Cannot parse input stream.", e);
        }
    }

    public static void writeToFile(Document document, File file) throws IOException
    {
        // FileOutputStream replaces any existing file contents, and the stream is closed even when
        // serialization fails.
        try(OutputStream out = new FileOutputStream(file))
        {
            writeToStream(document, out);
        }
    }

    /**
     * Leaves out open, because the caller owns it. XMLStreamException is wrapped in IOException,
     * so file and stream callers handle a single checked type.
     */
    public static void writeToStream(Document document, OutputStream out) throws IOException
    {
        try
        {
            TonicMigrationXMLSerializer migrationXMLSerializer = new TonicMigrationXMLSerializer(out);
            migrationXMLSerializer.serialize(document);
        }
        catch(XMLStreamException e)
        {
            throw new IOException(e);
        }
    }

    /**
     * Returns the zero-based position of node among its parent's children that have the same node
     * name, in document order. For example, with children <a/><b/><a/>, the second a yields 1. The
     * node must have a parent, because the parent's child list is read.
     */
    public static int calculateIndexWithinTag(Node node)
    {
        String tagName = node.getNodeName();
        List<Node> children = getChildNodes(node.getParentNode(), tagName);
        for(int i = 0; i < children.size(); i++)
        {
            if(children.get(i) == node)
            {
                return i;
            }
        }
        // Reached only if node is missing from its parent's same-named children.
        throw new IllegalStateException("This should never happen.");
    }

    public static List<Node> getAttributeNodes(Node node)
    {
        NamedNodeMap attributeNodes = node.getAttributes();
        return convertNamedNodeMapToList(attributeNodes);
    }

    private static List<Node> convertNamedNodeMapToList(NamedNodeMap namedNodeMap)
    {
        List<Node> result = new ArrayList<>();
        int length = namedNodeMap.getLength();
        for(int i = 0; i < length; i++)
        {
            result.add(namedNodeMap.item(i));
        }
        return result;
    }

    /**
     * Compares getNodeName, which is the qualified name, so "p:a" does not match a tagName of "a".
     * Passing "#text" selects the text children.
     */
    public static List<Node> getChildNodes(Node node, String tagName)
    {
        return getChildNodes(node).stream()
                                  .filter(n -> Objects.equals(n.getNodeName(), tagName))
                                  .collect(Collectors.toList());
    }

    public static List<Node> getChildNodes(Node node)
    {
        NodeList childNodes = node.getChildNodes();
        return convertNodeListToList(childNodes);
    }

    private static List<Node> convertNodeListToList(NodeList nodeList)
    {
        List<Node> result = new ArrayList<>();
        int length = nodeList.getLength();
        for(int i = 0; i < length; i++)
        {
            result.add(nodeList.item(i));
        }
        return result;
    }

    public static void removeIfEmpty(Element element)
    {
        // Any child counts, including whitespace-only text, so an element that contains only a
        // line break is kept. The element must have a parent for removeChild.
        if(!element.hasChildNodes() && !element.hasAttributes())
        {
            element.getParentNode().removeChild(element);
        }
    }

    /**
     * Writes a DOM tree as XML through StAX. Elements, text, CDATA and comments are written, and
     * other node types are skipped.
     */
    private static class TonicMigrationXMLSerializer
    {
        private XMLStreamWriter mStreamWriterProxy;

        public TonicMigrationXMLSerializer(OutputStream out) throws XMLStreamException
        {
            // The writer encodes its output as UTF-8 onto the caller's stream.
            XMLStreamWriter targetStreamWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(out,
                                                                                                      StandardCharsets.UTF_8.toString());
            PrettyPrintXMLStreamHandler handler = new PrettyPrintXMLStreamHandler(targetStreamWriter);
            // Every XMLStreamWriter call on the proxy is routed to the handler, which was given
            // the real writer.
            mStreamWriterProxy = (XMLStreamWriter) Proxy.newProxyInstance(XMLStreamWriter.class.getClassLoader(),
                                                                          new Class[]{XMLStreamWriter.class},
                                                                          handler);
        }

        public void serialize(Document document) throws XMLStreamException
        {
            mStreamWriterProxy.writeStartDocument();
            // Only the document element is walked, so comments or processing instructions outside
            // the root are not written.
            doSerializeElement(document.getDocumentElement());
            mStreamWriterProxy.writeEndDocument();
            // Flushes buffered output into out, because neither this class nor writeToStream
            // closes the stream.
            mStreamWriterProxy.flush();
        }

        private void doSerializeNode(Node node) throws XMLStreamException
        {
            if(node instanceof Element)
            {
                doSerializeElement((Element) node);
            }
            else if(node instanceof CDATASection)
            {
                doSerializeCDATASection((CDATASection) node);
            }
            else if(node instanceof Text)
            {
                doSerializeText((Text) node);
            }
            else if(node instanceof Comment)
            {
                doSerializeComment((Comment) node);
            }
        }

        private void doSerializeElement(Element element) throws XMLStreamException
        {
            // Tag and attribute names are written exactly as the DOM holds them, prefix included.
            // Namespace declarations such as the root's xmlns therefore leave as ordinary
            // attributes.
            mStreamWriterProxy.writeStartElement(element.getTagName());
            for(Node attributeNode : XMLUtils.getAttributeNodes(element))
            {
                mStreamWriterProxy.writeAttribute(attributeNode.getNodeName(), attributeNode.getNodeValue());
            }
            for(Node child : XMLUtils.getChildNodes(element))
            {
                doSerializeNode(child);
            }
            mStreamWriterProxy.writeEndElement();
        }

        private void doSerializeText(Text text) throws XMLStreamException
        {
            mStreamWriterProxy.writeCharacters(text.getTextContent());
        }

        private void doSerializeCDATASection(CDATASection cdataSection) throws XMLStreamException
        {
            mStreamWriterProxy.writeCData(cdataSection.getTextContent());
        }

        private void doSerializeComment(Comment comment) throws XMLStreamException
        {
            mStreamWriterProxy.writeComment(comment.getTextContent());
        }
    }
}
