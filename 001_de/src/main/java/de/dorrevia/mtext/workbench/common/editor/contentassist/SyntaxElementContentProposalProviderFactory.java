/*
 * Creates SyntaxElementContentProposalProvider instances and declares '*' and '$' as
 * auto-activation characters, the same prefixes the provider's comparator orders specially.
 */
package de.dorrevia.mtext.workbench.common.editor.contentassist;

public class SyntaxElementContentProposalProviderFactory 
	implements IContentProposalProviderFactory 
{
	public AbstractContentProposalProvider createContentProposalProvider(
		boolean filterProposals) 
	{
		return new SyntaxElementContentProposalProvider(filterProposals);
	}

	public char[] getAutoActivationCharacters() {
		return new char[] {
				'*', '$'
		};
	}
}
