/*
 * Builds a DOM tree from SAX parse events. mCurrentNode is the insertion point: startElement
 * appends a new element there and descends into it, and endElement climbs back to the parent.
 * Text, whitespace and processing instructions are appended to the current node. Optionally each
 * element gets its line and column from the SAX Locator as DOM user data. Parse errors and
 * warnings are printed to standard error instead of being thrown.
 */
package de.dorrevia.mtext.util.dom;

import java.text.MessageFormat;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML to DOM SAX document handler.
 */
public class SaxToDomHandler extends DefaultHandler
    {
    /**
     * User-data keys under which startElement stores the Integer line and column of each element
     * when position location is on.
     */
    public final static String LINE_NUMBER_KEY_NAME = "lineNumber";
    public final static String COLUMN_NUMBER_KEY_NAME = "columnNumber";

    private Document mDocument;
    // Current node to build
    private Node mCurrentNode;
    /**
     * Off by default; turned on through setPositionLocation.
     */
    private boolean mPositionLocation;

    /**
     * Set by the parser through setDocumentLocator and read only when position location is on.
     */
    private Locator locator;

    /**
     * Construct a DocumentHandler from a Document
     */
    public SaxToDomHandler(Document doc)
        {
        this.mDocument = doc;
        mCurrentNode = mDocument;
        }

    /**
     * @param node
     *            new document node or the child of the new document.
     * @throws NullPointerException
     *             if node is null
     */
    public SaxToDomHandler(Node node)
        {
        if(node instanceof Document)
            {
            this.mDocument = (Document) node;
            mCurrentNode = mDocument;
            }
        else
            {
            // Parsed content is appended below the given node, and new nodes are created by its
            // owner document.
            mCurrentNode = node;
            mDocument = node.getOwnerDocument();
            }
        }

    // SAX DocumentHandler methods

    /**
     * Start element
     */
    public void startElement(String uri, String name, String qName, Attributes attrs)
        {
        // The qualified name, prefix included, goes with the element's namespace URI; the SAX
        // local name is not used.
        Element elem = mDocument.createElementNS(uri, qName);

        // Add attributes to element
        for(int i = 0; i < attrs.getLength(); i++)
            {
            String ns_uri = attrs.getURI(i);
            String qname = attrs.getQName(i);
            String value = attrs.getValue(i);

            // Attributes keep their namespace URI and qualified name; setAttributeNodeNS replaces
            // an earlier attribute with the same URI and local name.
            Attr attr = mDocument.createAttributeNS(ns_uri, qname);
            attr.setValue(value);
            elem.setAttributeNodeNS(attr);
            }

        // Append to existing node
        mCurrentNode.appendChild(elem);

        // This is now the current node
        mCurrentNode = elem;

        if(mPositionLocation)
            {
            // Values are read at the start-tag event, so setDocumentLocator must have been called
            // before the first element.
            int lineNumber = locator.getLineNumber();
            int columnNumber = locator.getColumnNumber();
            // With a null handler, no callback runs when the node is later cloned, imported or
            // renamed.
            mCurrentNode.setUserData(LINE_NUMBER_KEY_NAME, lineNumber, null);
            mCurrentNode.setUserData(COLUMN_NUMBER_KEY_NAME, columnNumber, null);
            }

        }

    /**
     * End element
     */
    public void endElement(String uri, String name, String qName)
        {
        // There is no check: each endElement must pair with an earlier startElement, or the
        // insertion point climbs above the starting node.
        mCurrentNode = mCurrentNode.getParentNode();
        }

    /**
     * Characters
     */
    public void characters(char ch[], int start, int length)
        {
        // Each call adds a separate Text node; a parser may split one run of text over several
        // calls, so adjacent text nodes can result.
        String data = new String(ch, start, length);

        Text text = mDocument.createTextNode(data);
        mCurrentNode.appendChild(text);
        }

    /**
     * Ignoreable whitespace
     */
    public void ignorableWhitespace(char ch[], int start, int length)
        {
        // Whitespace the parser marks as ignorable is kept as text, so the DOM preserves it.
        String data = new String(ch, start, length);

        Text text = mDocument.createTextNode(data);
        mCurrentNode.appendChild(text);
        }

    /**
     * Processing instruction
     */
    public void processingInstruction(String target, String data)
        {
        ProcessingInstruction pi = mDocument.createProcessingInstruction(target, data);
        mCurrentNode.appendChild(pi);
        }

    // Error Handler methods

    /**
     * Error
     */
    public void error(SAXParseException e)
        {
        // Recoverable errors are only reported, not thrown, so the parser may go on.
        String message = MessageFormat.format("Error (line {0}, column {1}) : {2}", Integer.valueOf(e
            .getLineNumber()), Integer.valueOf(e.getColumnNumber()), e.getMessage());

        System.err.println(message);
        }

    /**
     * Fatal error
     */
    public void fatalError(SAXParseException e)
        {
        // Also only printed; no exception is thrown from here.
        System.err.println("Fatal Error : " + e.getMessage());
        }

    /**
     * Warning
     */
    public void warning(SAXParseException e)
        {
        System.err.println("Warning : " + e.getMessage());
        }

    /**
     * Get the current node
     */
    public Node getCurrentNode()
        {
        // Once all start and end events have been balanced, this is back at the node given to the
        // constructor.
        return mCurrentNode;
        }

    @Override
    public void setDocumentLocator(Locator locator)
        {
        this.locator = locator;
        }

    public boolean isPositionLocation()
        {
        return mPositionLocation;
        }

    /**
     *
     * @param positionLocation
     *            true: add line and column location to every DOM element
     */
    public void setPositionLocation(boolean positionLocation)
        {
        mPositionLocation = positionLocation;
        }

    public Document getDocument()
        {
        return mDocument;
        }
    }
