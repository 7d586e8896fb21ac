/*
 * Supplies the variable-name content assist: proposals come from a
 * VariableNameContentProposalProvider built with the caller's filter flag.
 */
package de.dorrevia.mtext.workbench.templatedesigner.editor.contentassist;

import de.dorrevia.mtext.workbench.common.editor.contentassist.AbstractContentProposalProvider;
import de.dorrevia.mtext.workbench.common.editor.contentassist.IContentProposalProviderFactory;

/**
 * Factory that creates a VariableNameContentProposalProvider.
 */
public class VariableNameContentProposalProviderFactory implements IContentProposalProviderFactory {

	/**
	 * Typing '*' opens the proposal popup automatically.
	 */
	public char[] getAutoActivationCharacters() {
		return new char[] { '*' };
	}

	/**
	 * {@inheritDoc}
	 */
	public AbstractContentProposalProvider createContentProposalProvider(boolean filterCompletions) {
		return new VariableNameContentProposalProvider(filterCompletions);
	}

}
