package de.dorrevia.mtext.tonic.format.intermediate;

import de.dorrevia.mtext.util.dom.DOMUtils;

import java.util.HashMap;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds a structure tree incrementally as DOM. Appended elements are created in the FO
 * namespace.
 */
public class StructureTreeBuilder
{
    /**
     * The current structure tree DOM document or <code>null</code> if currently disabled
     */
    private Document mDomDocument;
    
    /**
     * The structure tree root element or <code>null</code> if not yet started
     */
    private Element mTree;

    /**
     * The current DOM node receiving output
     */
    private Node mCurrentNode;
    
    /**
     * Stack of marker nodes pushed for a later "pop"
     */
    private final Stack<Node> mMarkers = new Stack<Node>();
    
    /**
     * The element map allowing fast access to subelements (key: anchor ID)
     */
    private HashMap<String, Element> mElementMap = new HashMap<String, Element>();
    
    /**
     * Stores the parent element maps for nested processed documents
     */
    private Stack<HashMap<String, Element>> mElementMapStack = new Stack<HashMap<String, Element>>();
    
    /**
     * Starts a job or document.
     * @return the root element
     * @throws ParserConfigurationException 
     */    
    public Element startDocument() throws ParserConfigurationException
    {
        // Create new DOM
        DocumentBuilder builder = DOMUtils.newDocumentBuilder();
        // Every call starts a new DOM, so anything from a previous document that was not taken via
        // endDocument is lost.
        mDomDocument = builder.newDocument();
        Element root = mDomDocument.createElement("root");
        mDomDocument.appendChild(root);
        mTree = mDomDocument.createElement("structure-tree");
        root.appendChild(mTree);
        setCurrentNode(mTree);
        return mTree;
    }
    
    /**
     * Finishes a job or document.
     * @return the child nodes of the finished tree
     */
    public NodeList endDocument()
    {
        // The returned NodeList is live and still belongs to the old DOM. Appending again requires
        // startDocument, because the document is null.
        setCurrentNode(null);
        NodeList result = mTree.getChildNodes();
        mDomDocument = null;
        mTree = null;
        return result;
    }
    
    /**
     * Sets the current node
     * @param node the curremt node
     * @return the node to have been changed
     */
    public Node setCurrentNode(Node node)
    {
        mCurrentNode = node;
        return node;
    }
    
    /**
     * Returns the current node
     * @return the node
     */
    public Node getCurrentNode()
    {
        return mCurrentNode;
    }
    
    /**
     * Returns the element for the specified id
     * @param id the id of the element (null is allowed and will return <code>null</code>)
     * @return the element or <code>null</code>
     */
    public Element getElementById(String id)
    {
        // Only ids registered in the current element map are found. Ids from enclosing documents
        // are hidden after pushElementMap.
        return (id == null) ? null : mElementMap.get(id);
    }
    
    /**
     * Appends a new node and sets it optionally current
     * @param name the node name (without "fo:" prefix)
     * @param id the optional id attribute (e.g. anchor id) of the node
     * @param ptr the optional pointer attribute value
     * @param makeCurrent <code>true</code> to make the node current, otherwise <code>false</code>
     * @return the new element
     */
    public Element appendChild(String name, String id, String ptr, boolean makeCurrent)
    {
        // Create element
        Element result = mDomDocument
                .createElementNS("http://www.w3.org/1999/XSL/Format", "fo:" + name);
        // Register id
        if (id != null)
        {
            // A duplicate id replaces the earlier map entry. The earlier element stays in the
            // tree.
            mElementMap.put(id, result);
        }
        // Add pointer attribute if required
        if (ptr != null)
        {
          // Pointer attribute in the FOP internal namespace.
          String ptrAttributeName = "foi:ptr";
          result.setAttributeNS("http://xmlgraphics.apache.org/fop/internal", ptrAttributeName, ptr);
        }
        // Requires a current node. It is null before startDocument and after endDocument.
        mCurrentNode.appendChild(result);
        if (makeCurrent)
        {
            setCurrentNode(result);
        }
        return result;
    }
    
    /**
     * Appends a existing node and sets it optionally current
     * @param child the (existing) child to append. Is not allowed to be <code>null</code>
     * @param makeCurrent <code>true</code> to make the node current, otherwise <code>false</code>
     */
    public void appendChild(Element child, boolean makeCurrent)
    {
        // Append child
        mCurrentNode.appendChild(child);
        if (makeCurrent)
        {
            setCurrentNode(child);
        }
    }

    /**
     * Appends a new child if it not exists (but sets it optionally as current node). If it does
     * exit, it is retrieved by the id.
     * @param name the node name (without "fo:" prefix)
     * @param id the optional id attribute (e.g. anchor id) of the node
     * @return the new or retrieved element
     */
    public Element ensureChildExists(String name, String id, String ptr, boolean makeCurrent)
    {
        // Lookup child in map
        Element result = mElementMap.get(id);
        // A null id is never registered, so a lookup with null always appends a new element.
        if (result == null)
        {
            result = appendChild(name, id, ptr, makeCurrent);
        } else
        {
            if (makeCurrent)
            {
                setCurrentNode(result);
            }
        }
        return result;
    }
    
    /**
     * Set the current node to its parent node
     */
    public void popToParent()
    {
        // Moving up from the structure-tree element reaches the wrapping root element.
        setCurrentNode(mCurrentNode.getParentNode());
    }
    
    /**
     * Sets the node with the specified id as as current node
     * @param id the node (anchor) id
     */
    public void popToNode(String id)
    {
        Element element = mElementMap.get(id);
        if (element == null)
        {
            // Unknown ids fail immediately instead of leaving a null current node.
            throw new NullPointerException("Element with the id '" + id + "' could not be found");
        }
        setCurrentNode(element);
    }
    
    /**
     * Pushes the current node as marker allowing for a later "pop". The node is not changed
     * @return the marker pushed into the stack
     */
    public Node pushMarker()
    {
        // Pops must match pushes. Markers are not cleared by startDocument or endDocument.
        mMarkers.push(mCurrentNode);
        return mCurrentNode;
    }
    
    /**
     * Sets the last pushed marker node as current node (if such a marker exists). When no marker
     * exists, the current node is not changed and <code>null</code> is returned
     * @return the marker node set as new current node or <code>null</code>
     */
    public Node popToMarker()
    {
        if (mMarkers.isEmpty() == false)
        {
            // Change current node to marker
            return setCurrentNode(mMarkers.pop());
        }
        return null;
    }

    
    /**
     * Sets an attribute on the specified node
     * @param node the node to set the attribute on (must not be <code>null</code>)
     * @param name the name whose value is set
     * @param value the value to set
     */
    public void setNodeAttribute(Element node, String name, String value)
    {
        setNodeAttribute(node, null, name, value);
    }
    
    /**
     * Sets an attribute on the specified node
     * @param node the node to set the attribute on (must not be <code>null</code>)
     * @param uri the node name space
     * @param name the name whose value is set
     * @param value the value to set
     */
    public void setNodeAttribute(Element node, String uri, String name, String value)
    {
        // A null uri sets an attribute without a namespace.
        node.setAttributeNS(uri, name, value);
    }

    /**
     * Pushes the element map of the current document view being processed
     */
    public void pushElementMap()
    {
        // Ids registered in a nested document are kept apart from the outer map and are discarded
        // by popElementMap.
        mElementMapStack.push(mElementMap);
        mElementMap = new HashMap<String, Element>();
    }
    
    /**
     * Pops the element map of the current document view being processed
     */
    public void popElementMap()
    {
        // Must pair with pushElementMap. An unbalanced call throws EmptyStackException.
        mElementMap = mElementMapStack.pop();
    }
}
