/*
 * Converts between an array of CommandDefaultValue objects and an XML document. The document's
 * default-values root holds one default-value element per entry, each with name, class-name, type,
 * value and default attributes. read parses a character stream with a DOM parser and rebuilds the
 * entries. save builds the DOM tree and serializes it as UTF-8 XML through a Transformer. The type
 * attribute holds the Command.Encoding constant name, so read can parse back what save writes;
 * both methods turn parser or serializer failures into IOException where the cause allows.
 */
package de.dorrevia.mtext.workbench.markingdesigner.preferences;

import de.dorrevia.moms.configuration.extension.stack.marking.model.Command;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.dom.DOMUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.Assert;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CommandValuesReaderWriter
{
    private static final String VALUES_ROOT = "default-values";
    private static final String VALUE_ELEMENT = "default-value";
    private static final String NAME_ATTRIBUTE = "name";
    private static final String CLASS_ATTRIBUTE = "class-name";
    private static final String TYPE_ATTRIBUTE = "type";
    private static final String VALUE_ATTRIBUTE = "value";
    private static final String DEFAULT_ATTRIBUTE = "default";

    public CommandDefaultValue[] read(Reader input) throws IOException
    {
        try
        {
            Collection defaultValues = new ArrayList();
            DocumentBuilder parser = DOMUtils.newDocumentBuilder();
            // DefaultHandler ignores warnings and recoverable errors and rethrows fatal errors, so
            // only malformed XML ends the parse, as a SAXException handled below.
            parser.setErrorHandler(new DefaultHandler());
            InputSource source = new InputSource(input);
            Document document = parser.parse(source);

            // Matches default-value elements at any depth in document order, not only direct
            // children of the root; the returned array keeps that order.
            NodeList elements = document.getElementsByTagName(VALUE_ELEMENT);
            int count = elements.getLength();
            for (int i = 0; i != count; i++)
            {
                Node node = elements.item(i);
                NamedNodeMap attributes = node.getAttributes();
                if (attributes != null)
                {
                    String name = getStringValue(attributes, NAME_ATTRIBUTE);
                    String className = getStringValue(attributes, CLASS_ATTRIBUTE);
                    String value = getStringValue(attributes, VALUE_ATTRIBUTE);
                    String typeStr = getStringValue(attributes, TYPE_ATTRIBUTE);
                    // A missing default attribute becomes an empty string, so only the exact text
                    // "1" gives true; "0", "true" or an absent attribute all give false.
                    boolean isDefault = getStringValue(attributes, DEFAULT_ATTRIBUTE).equals("1");
                    // An absent or empty type falls back to STRING. Any other text must exactly
                    // match a Command.Encoding constant name, or valueOf throws an unchecked
                    // IllegalArgumentException that is not turned into an IOException.
                    Command.Encoding type = StringUtilities.isEmpty(typeStr) ? Command.Encoding.STRING : Command.Encoding.valueOf(typeStr);

                    // name may be empty, but class-name and value are required. One bad element
                    // fails the whole read and discards the entries gathered so far.
                    if (StringUtilities.isEmpty(className) || StringUtilities.isEmpty(value))
                        throw new IOException("Error reading default command values. Missing attribute '" + CLASS_ATTRIBUTE + "' or '" + VALUE_ATTRIBUTE + "'");

                    CommandDefaultValue defaultValue = new CommandDefaultValue(name, className, value, type, isDefault);
                    defaultValues.add(defaultValue);
                }
            }

            return (CommandDefaultValue[]) defaultValues.toArray(new CommandDefaultValue[defaultValues.size()]);
        }
        catch (ParserConfigurationException e)
        {
            // Eclipse's Assert.isTrue(false) throws an AssertionFailedException, so the return
            // below only satisfies the compiler.
            Assert.isTrue(false);
            return null;
        }
        catch (SAXException e)
        {
            // Unwraps the cause so callers see IOException. An IOException from the reader is
            // rethrown unchanged, any other cause keeps only its message, and without a cause the
            // SAX message itself is used.
            Throwable t = e.getCause();
            if (t instanceof IOException)
                throw (IOException) t;
            else if (t != null)
                throw new IOException(t.getMessage());
            else
                throw new IOException(e.getMessage());
        }
    }

    /**
     * Writes the entries in array order; an empty array yields only the root element. Attributes
     * are added as name, class-name, type, value, then default.
     */
    public void save(CommandDefaultValue defaultValues[], Writer writer) throws IOException
    {
        try
        {
            DocumentBuilder builder = DOMUtils.newDocumentBuilder();
            Document document = builder.newDocument();
            Node root = document.createElementNS("", VALUES_ROOT);
            document.appendChild(root);

            for (int i = 0; i < defaultValues.length; i++)
            {
                CommandDefaultValue defaultValue = defaultValues[i];
                Node node = document.createElementNS("", VALUE_ELEMENT);
                root.appendChild(node);

                NamedNodeMap attributes = node.getAttributes();
                Attr name = document.createAttribute(NAME_ATTRIBUTE);
                name.setValue(defaultValue.getName());
                attributes.setNamedItem(name);

                Attr className = document.createAttribute(CLASS_ATTRIBUTE);
                className.setValue(defaultValue.getClassName());
                attributes.setNamedItem(className);

                Attr type = document.createAttribute(TYPE_ATTRIBUTE);
                // name() writes the constant's identifier, which read turns back into the constant
                // with Command.Encoding.valueOf.
                type.setValue(defaultValue.getValueType().name());
                attributes.setNamedItem(type);

                Attr value = document.createAttribute(VALUE_ATTRIBUTE);
                value.setValue(defaultValue.getValue());
                attributes.setNamedItem(value);

                Attr isDefault = document.createAttribute(DEFAULT_ATTRIBUTE);
                // Written as "1" or "0" because read treats only "1" as true.
                isDefault.setValue(defaultValue.isLocked() ? "1" : "0");
                attributes.setNamedItem(isDefault);
            }

            Transformer transformer = DOMUtils.newTransformer();
            transformer.setOutputProperty("method", "xml");  //$NON-NLS-1$  //$NON-NLS-2$
            transformer.setOutputProperty("encoding", "UTF-8");  //$NON-NLS-1$  //$NON-NLS-2$

            DOMSource source = new DOMSource(document);
            transformer.transform(source, new StreamResult(writer));
        }
        catch (ParserConfigurationException e)
        {
            Assert.isTrue(false);
        }
        catch (TransformerException e)
        {
            // An IOException raised by the writer during transform is passed on unchanged; any
            // other transform failure ends in an AssertionFailedException.
            if (e.getException() instanceof IOException)
                throw (IOException) e.getException();
            Assert.isTrue(false);
        }
    }

    private String getStringValue(NamedNodeMap attributes, String name)
    {
          // Returns "" rather than null for an absent attribute, so read can test with isEmpty and
          // call equals without a null check.
          Node node = attributes.getNamedItem(name);
          return node == null ? "" : node.getNodeValue();
    }
}
