/*
 * Wraps another XMLStreamWriter and inserts line feeds plus one space per nesting level around
 * element tags and comments, forwarding each XMLStreamWriter call to the delegate. Each start,
 * empty or end element call first updates a depth counter and a per-depth bit set recording
 * whether an element got a child, then emits whitespace from that state before delegating. Header
 * and element flags decide whether the root element and top-level comments get line breaks, while
 * text, attributes and namespace calls pass through without changing this state.
 */
package de.dorrevia.mtext.util;

import java.util.BitSet;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

@GwtIncompatible("Not used in GWT")
public class PrettyPrintXMLStreamWriter implements XMLStreamWriter {
    private final XMLStreamWriter mDelegate;
    private int mDepth;
    /**
     * Bit n is set when the element open at depth n gets a child element, so its end tag goes on
     * its own line.
     */
    private final BitSet mHasChildElement = new BitSet();
    private static final String LINEFEED_CHAR = "\n";
    private boolean mHasXmlHeader;
    /**
     * Becomes true at the first element and is never reset, so later top-level comments count as
     * following content.
     */
    private boolean mStartElementPassed;

    private boolean mCanInsertLineFeed = true;

    public PrettyPrintXMLStreamWriter(XMLStreamWriter delegate) {
        this.mDelegate = delegate;
    }

    /**
     * Marks the parent as having a child and clears the new level's bit, since that bit can be
     * left over from an earlier sibling.
     */
    protected void startElement() throws XMLStreamException {
        mStartElementPassed = true;
        mHasChildElement.set(mDepth);
        mDepth++;
        mHasChildElement.clear(mDepth);
        // The root element is only preceded by a line feed if an XML declaration was written. For
        // example, after writeStartDocument, <a><b/></a> comes out as the declaration, "\n<a>",
        // "\n <b/>", "\n</a>".
        if (mDepth > 1 || mHasXmlHeader) {
            indent();
        }
    }

    private void indent() throws XMLStreamException {
        indent(mDepth - 1);
    }

    /**
     * Writes a line feed and then count spaces as character data through the delegate.
     */
    protected void indent(int count) throws XMLStreamException {
        lineFeed();
        for (int i = 0; i < count; i++) {
            mDelegate.writeCharacters(" ");
        }
    }

    protected void lineFeed() throws XMLStreamException {
        mDelegate.writeCharacters(LINEFEED_CHAR);
    }

    /**
     * Indents with depth minus one spaces before decrementing, so an end tag lines up with its
     * start tag, and an element without children closes on the same line.
     */
    private void endElement() throws XMLStreamException {
        if (mHasChildElement.get(mDepth)) {
            // add line feed and indentation, if element has child elements
            indent();
        }
        mDepth--;
    }

    @Override
    public void writeStartElement(String localName) throws XMLStreamException {
        startElement();
        mDelegate.writeStartElement(localName);
    }

    @Override
    public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException {
        startElement();
        mDelegate.writeStartElement(namespaceURI, localName);
    }

    @Override
    public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
        startElement();
        mDelegate.writeStartElement(prefix, localName, namespaceURI);
    }

    /**
     * Empty elements open and close a level at once, and their just-cleared bit means no line feed
     * follows them.
     */
    @Override
    public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException {
        startElement();
        mDelegate.writeEmptyElement(namespaceURI, localName);
        endElement();
    }

    @Override
    public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
        startElement();
        mDelegate.writeEmptyElement(prefix, localName, namespaceURI);
        endElement();
    }

    @Override
    public void writeEmptyElement(String localName) throws XMLStreamException {
        startElement();
        mDelegate.writeEmptyElement(localName);
        endElement();
    }

    @Override
    public void writeEndElement() throws XMLStreamException {
        // Whitespace must be written before the delegate emits the end tag, so the order of these
        // two calls matters.
        endElement();
        mDelegate.writeEndElement();
    }

    @Override
    public void writeEndDocument() throws XMLStreamException {
        mDelegate.writeEndDocument();
    }

    @Override
    public void close() throws XMLStreamException {
        mDelegate.close();
    }

    @Override
    public void flush() throws XMLStreamException {
        mDelegate.flush();
    }

    @Override
    public void writeAttribute(String localName, String value) throws XMLStreamException {
        mDelegate.writeAttribute(localName, value);
    }

    @Override
    public void writeAttribute(String prefix, String namespaceURI, String localName, String value)
            throws XMLStreamException {
        mDelegate.writeAttribute(prefix, namespaceURI, localName, value);
    }

    @Override
    public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException {
        mDelegate.writeAttribute(namespaceURI, localName, value);
    }

    @Override
    public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException {
        mDelegate.writeNamespace(prefix, namespaceURI);
    }

    @Override
    public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException {
        mDelegate.writeDefaultNamespace(namespaceURI);
    }

    @Override
    public void writeComment(String data) throws XMLStreamException {
        // A comment goes on a new line, indented by the current depth, only when something was
        // written before it and line feeds are allowed.
        if (mCanInsertLineFeed && (mDepth > 0 || mStartElementPassed)) {
            /*
             * line feed and indent, if there was anything previously written in the output, to add the comment in a new
             * line
             */
            indent(mDepth);
        }
        mDelegate.writeComment(data);
        // A comment before the root element is followed by a line feed so the root starts on its
        // own line.
        if (mDepth == 0 && !mStartElementPassed) {
            lineFeed();
        }
    }

    @Override
    public void writeProcessingInstruction(String target) throws XMLStreamException {
        mDelegate.writeProcessingInstruction(target);
    }

    @Override
    public void writeProcessingInstruction(String target, String data) throws XMLStreamException {
        mDelegate.writeProcessingInstruction(target, data);
    }

    @Override
    public void writeCData(String data) throws XMLStreamException {
        mDelegate.writeCData(data);
    }

    @Override
    public void writeDTD(String dtd) throws XMLStreamException {
        mDelegate.writeDTD(dtd);
    }

    @Override
    public void writeEntityRef(String name) throws XMLStreamException {
        mDelegate.writeEntityRef(name);
    }

    @Override
    public void writeStartDocument() throws XMLStreamException {
        // Records the declaration so that startElement also puts a line feed before the root
        // element.
        mHasXmlHeader = true;
        mDelegate.writeStartDocument();
    }

    @Override
    public void writeStartDocument(String version) throws XMLStreamException {
        mHasXmlHeader = true;
        mDelegate.writeStartDocument(version);
    }

    @Override
    public void writeStartDocument(String encoding, String version) throws XMLStreamException {
        mHasXmlHeader = true;
        mDelegate.writeStartDocument(encoding, version);
    }

    @Override
    public void writeCharacters(String text) throws XMLStreamException {
        // Text does not change depth tracking, so the whitespace inserted around tags also
        // surrounds any text content.
        mDelegate.writeCharacters(text);
    }

    @Override
    public void writeCharacters(char[] text, int start, int len) throws XMLStreamException {
        mDelegate.writeCharacters(text, start, len);
    }

    @Override
    public String getPrefix(String uri) throws XMLStreamException {
        return mDelegate.getPrefix(uri);
    }

    @Override
    public void setPrefix(String prefix, String uri) throws XMLStreamException {
        mDelegate.setPrefix(prefix, uri);
    }

    @Override
    public void setDefaultNamespace(String uri) throws XMLStreamException {
        mDelegate.setDefaultNamespace(uri);
    }

    @Override
    public void setNamespaceContext(NamespaceContext context) throws XMLStreamException {
        mDelegate.setNamespaceContext(context);
    }

    @Override
    public NamespaceContext getNamespaceContext() {
        return mDelegate.getNamespaceContext();
    }

    @Override
    public Object getProperty(String name) throws IllegalArgumentException {
        return mDelegate.getProperty(name);
    }

    /**
     * Defines whether a line feed can be added to the output before a comment. Default value is <b>true</b>.
     * 
     * @param canInsertLineFeed
     *            indicator
     */
    public void setCanInsertLineFeed(boolean canInsertLineFeed) {
        this.mCanInsertLineFeed = canInsertLineFeed;
    }
}
