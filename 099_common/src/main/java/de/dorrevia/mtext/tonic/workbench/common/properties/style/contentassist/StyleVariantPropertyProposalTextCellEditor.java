/*
 * Text cell editor for style variant properties, whose content assist comes from
 * StyleVariantPropertyContentProposalFactory.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.contentassist;

import de.dorrevia.mtext.tonic.dom.style.AbstractStyleVariant;
import de.dorrevia.mtext.workbench.common.editor.contentassist.IContentProposalProviderFactory;

import org.eclipse.swt.widgets.Composite;

public class StyleVariantPropertyProposalTextCellEditor
  extends AbstractStylePropertyProposalTextCellEditor<AbstractStyleVariant>
{
  public StyleVariantPropertyProposalTextCellEditor( Composite parent,
                                             AbstractStyleVariant content)
  {
    // The parent widget is set up by the superclass before init(content) supplies the variant that
    // the factory method will receive.
    super( parent);
    init( content);
  }

  @Override
  protected IContentProposalProviderFactory createContentProposalProviderFactory(AbstractStyleVariant content)
  {
    return new StyleVariantPropertyContentProposalFactory( content);
  }
}
