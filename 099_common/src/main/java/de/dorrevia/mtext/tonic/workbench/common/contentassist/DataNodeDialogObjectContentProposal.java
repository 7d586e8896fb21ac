package de.dorrevia.mtext.tonic.workbench.common.contentassist;

import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.AbstractDataNodeDialogObject;

import org.eclipse.jface.fieldassist.IContentProposal;

/**
 * Implementation of a content assist proposal using a data node as object value.
 */
public class DataNodeDialogObjectContentProposal implements IContentProposal
{
	private String mContent;
	private AbstractDataNodeDialogObject mNode;

	/**
	 * Creates a new object for the given parameters.
	 * 
	 * @param content the text content of this proposal
	 * @param node the underlying data node representing this proposal, may be <b>null</b>
	 */
	public DataNodeDialogObjectContentProposal(String content, AbstractDataNodeDialogObject node)
	{
		mContent = content;
		mNode = node;
	}

	@Override
	public String getContent()
	{
		return mContent;
	}

	/**
	 * Leaves the cursor after the inserted text, e.g. 9 for "$Customer"; null content gives 0.
	 */
	@Override
	public int getCursorPosition()
	{
		String content = getContent();
		return content == null ? 0 : content.length();
	}

	@Override
	public String getLabel()
	{
		// The label is the same text that gets inserted.
		return mContent;
	}
	
	@Override
	public String getDescription()
	{
		return null;
	}	
	
	/**
	 * Determines if the data node of this proposal has a result computation specified.
	 * 
	 * @return <b>true</b> if the node has a computation specified
	 */
	public boolean isComputed()
	{
		// Function proposals carry no node, so they are never reported as computed.
		return mNode != null ? mNode.isComputed() : false;
	}	
}
