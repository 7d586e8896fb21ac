/*
 * Proposes one fixed string, used as both the inserted content and the shown label, with no
 * description.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.contentassist;

import org.eclipse.jface.fieldassist.IContentProposal;

public class StyleChildProposal implements IContentProposal {

	private String mContent;
	
	public StyleChildProposal(String content) {
		mContent = content;
	}
	
	@Override
	public int getCursorPosition() {
		// Places the cursor right after the inserted text.
		return mContent.length();
	}

	@Override
	public String getContent() {
		return mContent;
	}

	@Override
	public String getLabel() {
		return mContent;
	}

	@Override
	public String getDescription() {
		return null;
	}

}
