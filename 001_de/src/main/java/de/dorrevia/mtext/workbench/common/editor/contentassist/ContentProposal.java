/*
 * A content-assist proposal holding the inserted content, a description used as its hint, and a
 * type that drives icon choice and sort order; its label is always equal to its content.
 */
package de.dorrevia.mtext.workbench.common.editor.contentassist;

import de.dorrevia.mtext.workbench.common.editor.ISyntaxProposalExtension;

import org.eclipse.jface.fieldassist.IContentProposal;

public class ContentProposal implements IContentProposal {
	
	/**
	 * Declaration order matters: the metadata provider sorts proposals by type through compareTo,
	 * which follows this order.
	 */
	public enum ContentProposalType {
		VARIABLE,
		DATA_PROVIDER,
		MODEL,
		METADATA,
		GENERIC;
	}
	
	private String mContent;
	private String mLabel;
	private String mDescription;
	private ContentProposalType mType;
	
	public ContentProposal(String content, String description, ContentProposalType type) {
		mContent = content;
		mLabel = mContent;
		mDescription = description;
		mType = type;
	}
	
	/**
	 * Takes the syntax proposal's value as content and its hint as description.
	 */
	public ContentProposal(ISyntaxProposalExtension.Proposal proposal, ContentProposalType type) {
		this(proposal.getValue(), proposal.getHint(), type);
	}

	/**
	 * @see org.eclipse.jface.fieldassist.IContentProposal#getContent()
	 */
	@Override
	public String getContent() {
		return mContent;
	}
	
	/**
	 * @see org.eclipse.jface.fieldassist.IContentProposal#getLabel()
	 */
	@Override
	public String getLabel() {
		return mLabel;
	}
	
	/**
	 * @return The hint.
	 */
	public String getDescription() {
		return mDescription;
	}
	
	/**
	 * @see org.eclipse.jface.fieldassist.IContentProposal#getCursorPosition()
	 */
	public int getCursorPosition() {
		String content = getContent();
		return content == null ? 0: content.length();
	}
	
	public ContentProposalType getType() {
		return mType;
	}

}
