/*
 * Creates proposal providers and names the characters that open the popup automatically.
 */
package de.dorrevia.mtext.workbench.common.editor.contentassist;

public interface IContentProposalProviderFactory {

	AbstractContentProposalProvider createContentProposalProvider(boolean filterProposals);
	
	char[] getAutoActivationCharacters();

}
