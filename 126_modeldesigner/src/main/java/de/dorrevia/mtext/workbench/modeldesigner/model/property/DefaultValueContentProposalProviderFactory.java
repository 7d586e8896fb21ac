package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.workbench.common.editor.contentassist.AbstractContentProposalProvider;
import de.dorrevia.mtext.workbench.common.editor.contentassist.SyntaxElementContentProposalProviderFactory;

/**
 * Supplies DefaultValueContentProposalProvider instances to the default value dialog and cell
 * editor, which cast the provider to that type.
 */
public class DefaultValueContentProposalProviderFactory extends SyntaxElementContentProposalProviderFactory {
  /**
   * Create a new content proposal provider.
   * @param filterProposals Filter proposals?
   * @return Proposal provider.
   */
  @Override
  public AbstractContentProposalProvider createContentProposalProvider(boolean filterProposals) {
    return new DefaultValueContentProposalProvider(filterProposals);
  }

  /**
   * Gets the auto activation characters.
   *
   * @return the auto activation characters
   */
  public char[] getAutoActivationCharacters() {
    // Returns an empty array, not null, so no typed character is listed as an activation trigger.
    return new char[0];
  }

}
