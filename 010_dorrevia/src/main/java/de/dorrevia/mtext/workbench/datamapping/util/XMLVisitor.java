package de.dorrevia.mtext.workbench.datamapping.util;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * NOTE that comments and CData sections are ignored.
 */
public class XMLVisitor
{
	/**
	 * Starts the processing with the root element.
	 * 
	 * @param document the document to process
	 */
	public void visitDocument( Document document )
	{
		// Only the document element is visited. Nodes outside it are never seen.
		Element documentElement = document.getDocumentElement();
		visitElement( documentElement );
	}

	/**
	 * Start visiting the element can be used for processing isolated elements.
	 */
	public void visitElement( Element element )
	{
		// A null element ends silently, so a document without a root element produces no visits.
		if( element == null )
			return;

		// Attributes are visited before children, giving a depth-first walk in document order.
		NamedNodeMap attributes = element.getAttributes();
		int length = attributes.getLength();
		for( int i = 0; i < length; i++)
		{
			Attr item = ( Attr )attributes.item( i );
			visitAttribute( item );
		}

		// process all children
		Node childNode = element.getFirstChild();
		for( ; childNode != null; childNode = childNode.getNextSibling() )
		{
			short nodeType = childNode.getNodeType();
			// Only element children recurse. Text, comments, CDATA and processing instructions are
			// skipped.
			switch( nodeType )
			{
				case Node.ELEMENT_NODE :
					visitElement( ( Element )childNode );
					break;
			}
		}
	}

	/**
	 * Visits an attribute of an element.
	 * 
	 * @param attribute the attribute to visit
	 */
	public void visitAttribute( Attr attribute )
	{
	// do nothing here
	}
}
