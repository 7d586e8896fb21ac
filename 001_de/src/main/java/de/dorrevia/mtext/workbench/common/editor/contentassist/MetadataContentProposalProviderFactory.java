/*
 * Builds filtering metadata proposal providers with no auto-activation characters.
 */
package de.dorrevia.mtext.workbench.common.editor.contentassist;

public class MetadataContentProposalProviderFactory implements IContentProposalProviderFactory {
	
	public AbstractContentProposalProvider createContentProposalProvider(boolean filterProposals) {
		return new MetadataContentProposalProvider(filterProposals);
	}
	
	/**
	 * An empty array means only Ctrl+Space or the button opens the popup.
	 */
	public char[] getAutoActivationCharacters() {
		return new char[0];
	}

}
