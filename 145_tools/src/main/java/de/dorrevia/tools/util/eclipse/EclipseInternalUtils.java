/*
 * Works on Eclipse WST structured XML models. It resolves schema locations through the URI
 * resolver plugin and inserts DOM nodes into a parent at a child index, then reformats them. It
 * also marks elements whose content-model declaration is EMPTY and turns selected nodes or regions
 * into a TextPosition. Reformatting uses the package's own FormatProcessorXML subclass; the model
 * variant wraps it in the model's change notifications.
 */
package de.dorrevia.tools.util.eclipse;

import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.tools.util.TextPosition;
import de.dorrevia.tools.xml.config.ui.editors.XMLEditorUtils;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.wst.common.uriresolver.internal.provisional.URIResolver;
import org.eclipse.wst.common.uriresolver.internal.provisional.URIResolverPlugin;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.sse.core.internal.provisional.IndexedRegion;
import org.eclipse.wst.sse.core.internal.provisional.text.ITextRegion;
import org.eclipse.wst.xml.core.internal.contentmodel.CMElementDeclaration;
import org.eclipse.wst.xml.core.internal.document.ElementImpl;
import org.eclipse.wst.xml.core.internal.provisional.format.FormatProcessorXML;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class EclipseInternalUtils
{

    private EclipseInternalUtils()
    {
    }

    /**
     * Asks a resolver created by URIResolverPlugin to map the public id to a location, passing
     * empty strings as base location and system id.
     */
    public static String resolveXMLSchemaURI( String publicId )
    {
        URIResolver uriResolver = URIResolverPlugin.createResolver();

        String resolve = uriResolver.resolve( "", publicId, "" );
        return resolve;
    }

    public static void reformatXML( IStructuredModel model,
                                    Node node,
                                    boolean deep )
    {
        // changedModel sits in the finally block so it pairs with aboutToChangeModel even when
        // formatting throws, leaving no change open on the model.
        try
        {
            model.aboutToChangeModel();

            reformatXML( node );

        }
        finally
        {
            model.changedModel();
        }
    }

    public static void insertNodesAtIndex( Node parent,
                                           List<Node> list,
                                           int index )
    {
        insertNodesAtIndex( parent, list, index, true );
    }

    /**
     * Inserts every node of list at child position index of parent, and index -1 appends. List
     * order is kept because each node goes before the same reference child. Attribute nodes are
     * set on parent, which must then be an Element; every other node must itself be an Element.
     */
    public static void insertNodesAtIndex( Node parent,
                                           List<Node> list,
                                           int index,
                                           boolean format )
    {
        NodeList nodeList = parent.getChildNodes();

        if (index == -1)
        {
            index = nodeList.getLength();
        }

        // With three children and index 1, refChild is child 1 and prevChild is child 0. When
        // index equals the child count, refChild is null and insertBefore appends; for index 0,
        // item(-1) returns null.
        Node refChild = index < nodeList.getLength() ? nodeList.item( index ) : null;
        Node prevChild = (index - 1) < nodeList.getLength() ? nodeList.item( index - 1 ) : null;
        // When DOMUtils.isEmptyTextNode accepts the preceding child, the new nodes go before it,
        // so it stays after them.
        if (DOMUtils.isEmptyTextNode( prevChild ))
        {
            refChild = prevChild;
        }

        for (Node newNode : list)
        {
            if (newNode.getNodeType() == Node.ATTRIBUTE_NODE)
            {
                Element parentElement = ( (Element) parent );
                parentElement.setAttributeNode( (Attr) newNode );
                continue;
            }

            setEmptyState( (Element) newNode );

            parent.insertBefore( newNode, refChild );
        }

        // Formatting runs only after all nodes are inserted, so each node is formatted in its
        // final position.
        for (Node newNode : list)
        {
            if (format)
            {
                reformatXML( newNode );
            }
        }
    }

    /**
     * Only WST ElementImpl nodes carry the empty-tag flag; other Element implementations are left
     * untouched.
     */
    private static void setEmptyState( Element element )
    {
        if (element instanceof ElementImpl)
        {
            setEmptyState( (ElementImpl) element );
        }
    }

    /**
     * Marks the element for the empty-tag form when its content-model declaration says EMPTY, then
     * repeats the check for every child element down the subtree. Without a declaration the flag
     * is left as it is.
     */
    private static void setEmptyState( ElementImpl element )
    {
        CMElementDeclaration decl = ContentModelUtils.getCMElementDeclaration( element );
        if (decl != null)
        {
            int contentType = decl.getContentType();
            if (contentType == CMElementDeclaration.EMPTY)
            {
                element.setEmptyTag( true );
            }
        }

        NodeList childNodes = element.getChildNodes();
        int size = childNodes.getLength();

        for (int i = 0; i < size; i++)
        {
            Node node = childNodes.item( i );
            if (node instanceof ElementImpl)
            {
                setEmptyState( (ElementImpl) node );
            }
        }
    }

    /**
     * The range spans from the start of the first selected node to the end of the last; with one
     * selected element, that node gives both ends. If the nodes are not both IndexedRegion or both
     * ITextRegion, offset and length stay -1.
     */
    public static TextPosition getTextPosition( IStructuredSelection structuredSelection )
    {
        TextPosition result = new TextPosition();

        XMLEditorUtils.getSelectionInTree( structuredSelection );

        Node firstNode = XMLEditorUtils.getFirstSelectionNode( structuredSelection );
        Node lastNode = null;
        if (structuredSelection.size() > 1)
        {
            lastNode = XMLEditorUtils.getLastSelectionNode( structuredSelection );
        }
        else
        {
            lastNode = firstNode;
        }

        if (firstNode instanceof IndexedRegion && lastNode instanceof IndexedRegion)
        {
            result.offset = ((IndexedRegion) firstNode).getStartOffset();
            result.length = ((IndexedRegion) lastNode).getEndOffset() - result.offset;
        }
        else if (firstNode instanceof ITextRegion && lastNode instanceof ITextRegion)
        {
            result.offset = ((ITextRegion) firstNode).getStart();
            result.length = ((ITextRegion) lastNode).getEnd() - result.offset;
        }

        return result;
    }

    /**
     * Applies the same range logic to a single element: IndexedRegion or ITextRegion start and
     * end, otherwise -1 for both fields.
     */
    public static TextPosition getTextPosition( Object structuredSelectionElement )
    {
        TextPosition result = new TextPosition();

        Object element = structuredSelectionElement;

        if (element instanceof IndexedRegion)
        {
            result.offset = ((IndexedRegion) element).getStartOffset();
            result.length = ((IndexedRegion) element).getEndOffset() - result.offset;
        }
        else if (element instanceof ITextRegion)
        {
            result.offset = ((ITextRegion) element).getStart();
            result.length = ((ITextRegion) element).getEnd() - result.offset;
        }

        return result;
    }

    public static void reformatXML( Node node )
    {
        // Uses the format processor subclass from de.dorrevia.tools.util.xml.
        FormatProcessorXML formatProcessor = new de.dorrevia.tools.util.xml.FormatProcessorXML();
        formatProcessor.formatNode( node );
    }
}
