/*
 * Factory that hands a style variant to a new StyleVariantPropertyContentProposalProvider; unlike
 * the style factory it takes no context flag.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.contentassist;

import de.dorrevia.mtext.tonic.dom.style.AbstractStyleVariant;
import de.dorrevia.mtext.workbench.common.editor.contentassist.AbstractContentProposalProvider;

public class StyleVariantPropertyContentProposalFactory
  extends AbstractStylePropertyContentProposalFactory<AbstractStyleVariant>
{
  public StyleVariantPropertyContentProposalFactory( AbstractStyleVariant content)
  {
    super(content);
  }

  /**
   * Each call builds a fresh provider around the variant that this factory holds.
   */
  public AbstractContentProposalProvider createContentProposalProvider( boolean filterProposals)
  {
    return new StyleVariantPropertyContentProposalProvider( getContent());
  }
}
