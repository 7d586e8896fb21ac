package de.dorrevia.mtext.workbench.common.editor.script;

import org.eclipse.wst.jsdt.core.CompletionProposal;

/**
 * Interface that can be used to modify and/or suppress script completion
 * proposals before they are displayed on the screen.
 */
public interface ICompletionProposalValidator
{
/**
 * Checks if a given completion proposal should be shown to the user.
 * 
 * @param p See {@link CompletionProposal}
 * @return <b>true</b> if the specified completion proposal should be 
 * displayed, <b>false</b> otherwise.
 */
public boolean showCompletionProposal(CompletionProposal p);

/**
 * Generates a new display string for an existing completion proposal.
 * 
 * @param p The completion proposal whose display string may be replaced.
 * @return A new display string which replaces the given default string,
 * or null if the display string should remain unchanged.
 */
public String generateNewDisplayString(CompletionProposal p);

/**
 * Computes a new relevance for a specified completion proposal and returns
 * it.
 * 
 * @param defaultRelevance The default relevance of the proposal.
 * @param p See {@link CompletionProposal}.
 * @return A new relevance for the specified completion proposal.
 */
public int computeRelevance(int defaultRelevance, CompletionProposal p);

}
