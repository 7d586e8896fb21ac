/*
 * Presents an existing source model node as a recursion point by forwarding name, multiplicity,
 * type, child access and sibling navigation to the wrapped node while reporting itself as a
 * recursion node. Because the getters read the wrapped node on every call, later changes to that
 * node show through the wrapper.
 */
package de.dorrevia.mtext.workbench.datamapping.model;

import java.util.List;

/**
 * {@code SourceModelNodeRecursiveDecorator} decorates instances of {@link SourceModelNode} that will produce
 * recursive nodes.
 */
public class SourceModelNodeRecursiveDecorator extends SourceModelNode
{
	/** The referenced node. */
	private SourceModelNode mReferencedNode;
	
	/**
	 * Create a new {@code SourceModelNodeRecursiveDecorator}.
	 * @param referencedNode The node referenced by this one. 
	 */
	public SourceModelNodeRecursiveDecorator(SourceModelNode referencedNode)
	{
		// The superclass receives the wrapped node's values once, but the overridden getters below
		// ignore them and query mReferencedNode live.
		super(referencedNode.getName(), referencedNode.isMultiple(), referencedNode.getType());
		mReferencedNode = referencedNode;
	}

	@Override
	public List<SourceModelNode> getChildren()
	{
		// Children come from the wrapped node, so a subtree can reappear under the wrapper without
		// being rebuilt.
		return mReferencedNode.getChildren();
	}

	@Override
	public boolean appendChild(SourceModelNode insertedNode)
	{
		throw new UnsupportedOperationException("Not yet implemented method");
	}

	@Override
	public int getChildLength()
	{
		return mReferencedNode.getChildLength();
	}

	@Override
	public SourceModelNode getChild(int index)
	{
		return mReferencedNode.getChild(index);
	}

	@Override
	public SourceModelNode getChild(String name)
	{
		return mReferencedNode.getChild(name);
	}

	@Override
	public SourceModelNode[] childrenToArray()
	{
		return mReferencedNode.childrenToArray();
	}

	@Override
	public String getName()
	{
		return mReferencedNode.getName();
	}
	
	@Override
	public boolean isMultiple()
	{
		return mReferencedNode.isMultiple();
	}

	@Override
	public void setMultiple(boolean multiple)
	{
		// Writes through to the wrapped node, so the node itself and every wrapper of it see the
		// new multiplicity.
		mReferencedNode.setMultiple(multiple);
	}
	
	@Override
	public SourceModelNode getNextNode()
	{
		return mReferencedNode.getNextNode();
	}
	
	@Override
	public SourceModelNode getPreviousNode()
	{
		return mReferencedNode.getPreviousNode();
	}
 
	@Override
	public SourceModelNodeType getType()
	{
		return mReferencedNode.getType();
	}
	
	@Override
	public boolean isRecursionNode()
	{
		// Always true, whatever the wrapped node reports.
		return true;
	}
}
