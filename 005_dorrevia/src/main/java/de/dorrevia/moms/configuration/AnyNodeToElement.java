/*
 * Converts a Castor AnyNode tree into a W3C DOM Element by copying attributes, child elements,
 * comments and text into a new document. getElement checks the input, then
 * createElementNodeFromAnyNode and createNodeFromAnyNode call each other recursively down the
 * tree. The returned element is owned by the new document but is not appended to it.
 */
package de.dorrevia.moms.configuration;

import de.dorrevia.xmlutil.XMLUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.exolab.castor.types.AnyNode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AnyNodeToElement {
    /**
     * Copies attributes by local name only, so an attribute's namespace is not carried over.
     */
    private static Element createElementNodeFromAnyNode(AnyNode anyNode, Document document) {
        Element element = document.createElement(anyNode.getLocalName());

        for (AnyNode attributeNode = anyNode.getFirstAttribute(); attributeNode != null; attributeNode =
            attributeNode.getNextSibling()) {
            element.setAttribute(attributeNode.getLocalName(), attributeNode.getStringValue());
        }

        for (AnyNode childNode = anyNode.getFirstChild(); childNode != null; childNode =
            childNode.getNextSibling()) {
            Node childElement = createNodeFromAnyNode(childNode, document);
            element.appendChild(childElement);
        }

        return element;
    }

    private static Node createNodeFromAnyNode(AnyNode anyNode, Document document) {
        // AnyNode node types: 1 = element, 5 = comment, 6 = text
        switch (anyNode.getNodeType()) {
        case 1:
            return createElementNodeFromAnyNode(anyNode, document);
        case 5:
            return document.createComment(anyNode.getStringValue());
        case 6:
            return document.createTextNode(anyNode.getStringValue());
        default:
            // Any other node type stops the whole conversion, and getElement rethrows it as a
            // ConfigurationException.
            throw new UnsupportedOperationException("Node of type " + anyNode.getNodeType() + " not supported");
        }
    }

    /**
     * Converts AnyNode to Element
     * 
     * @throws ConfigurationException
     */
    @SuppressFBWarnings("SECXXEDOC")
    public static Element getElement(Object anyNode) throws ConfigurationException {
        try {
            // A null input returns null instead of an exception.
            if (anyNode == null) {
                return null;
            }

            // This exception is caught just below, so callers only ever see a
            // ConfigurationException.
            if (!(anyNode instanceof AnyNode)) {
                throw new IllegalArgumentException("Object is not of type AnyNode.");
            }

            Document document = XMLUtils.createNewDocument();

            return createElementNodeFromAnyNode((AnyNode) anyNode, document);
        }
        catch (Exception e) {
            // Every failure becomes a ConfigurationException whose message includes the input's
            // toString, or "null".
            throw new ConfigurationException("Error getting Element from AnyNode " +
                (anyNode == null ? "null" : anyNode.toString()) + ".");
        }
    }
}
