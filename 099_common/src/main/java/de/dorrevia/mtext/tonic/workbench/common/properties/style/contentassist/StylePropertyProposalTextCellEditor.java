/*
 * Text cell editor for editing style properties: it keeps the flag for a defined context and makes
 * a StylePropertyContentProposalFactory for the style it is initialised with.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.contentassist;

import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.workbench.common.editor.contentassist.IContentProposalProviderFactory;

import org.eclipse.swt.widgets.Composite;

public class StylePropertyProposalTextCellEditor
  extends AbstractStylePropertyProposalTextCellEditor<AbstractStyle>
{
  private boolean mDefinedContext;
  
  public StylePropertyProposalTextCellEditor( Composite parent,
                                             AbstractStyle content,
                                             boolean definedContext)
  {
    super( parent);
    // The flag is assigned before init(content), so that it is already set should init ask for the
    // proposal factory.
    mDefinedContext = definedContext;
    init( content);
  }

  /**
   * Called with the style given to init; a new factory is made on each call.
   */
  @Override
  protected IContentProposalProviderFactory createContentProposalProviderFactory(AbstractStyle content)
  {
    return new StylePropertyContentProposalFactory( content, mDefinedContext);
  }
}
