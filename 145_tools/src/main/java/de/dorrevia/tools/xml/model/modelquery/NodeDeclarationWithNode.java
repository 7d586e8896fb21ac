/*
 * Bundles a node and its declaration with the parent element and that parent's declaration, so the
 * four travel together as one value. The fields are public and mutable next to their getters, and
 * no argument is checked for null.
 */
package de.dorrevia.tools.xml.model.modelquery;

import de.dorrevia.tools.xml.model.INodeDeclaration;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class NodeDeclarationWithNode
{
	public Element mParent;

	public INodeDeclaration mParentDeclaration;

	public INodeDeclaration mNodeDeclaration;

	public Node mNode;

	public NodeDeclarationWithNode( Element aParent,
			INodeDeclaration aParentDeclaration,
			INodeDeclaration aNodeDeclaration,
			Node aNode )
	{
		super();

		mParent = aParent;
		mParentDeclaration = aParentDeclaration;
		mNodeDeclaration = aNodeDeclaration;
		mNode = aNode;
	}

	public Element getParent()
	{
		return mParent;
	}

	public INodeDeclaration getParentDeclaration()
	{
		return mParentDeclaration;
	}

	public INodeDeclaration getNodeDeclaration()
	{
		return mNodeDeclaration;
	}

	public Node getNode()
	{
		return mNode;
	}
}
