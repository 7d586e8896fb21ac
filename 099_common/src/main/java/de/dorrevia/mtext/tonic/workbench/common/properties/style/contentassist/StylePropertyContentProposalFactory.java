/*
 * Factory that links a style cell editor to its proposal provider, passing on the flag for a
 * defined context so that each provider it creates knows whether child and variant proposals
 * apply.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.contentassist;

import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.workbench.common.editor.contentassist.AbstractContentProposalProvider;

public class StylePropertyContentProposalFactory
  extends AbstractStylePropertyContentProposalFactory<AbstractStyle>
{
  /**
   * Runs once when the class loads, so the auto-activation characters are set before any factory
   * is used.
   */
  static
  {
    initAutoActivationCharacters();
  }

  /**
   * Whether proposals are made for a style defined in its own context; stored here and handed on
   * unchanged.
   */
  private boolean mDefinedContext;

  public StylePropertyContentProposalFactory( AbstractStyle content,
                                             boolean definedContext)
  {
    super(content);
    mDefinedContext = definedContext;
  }

  /**
   * Makes a new provider on each call, built from the current content and the stored flag.
   */
  public AbstractContentProposalProvider createContentProposalProvider( boolean filterProposals)
  {
    return new StylePropertyContentProposalProvider( getContent(), mDefinedContext);
  }
}
