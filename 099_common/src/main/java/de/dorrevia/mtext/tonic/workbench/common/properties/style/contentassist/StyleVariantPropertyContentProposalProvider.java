/*
 * Builds the content-assist list for a style variant: only the group properties from
 * StyleListPropertiesProvider that the variant does not hold yet.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.contentassist;

import de.dorrevia.mtext.tonic.dom.style.AbstractStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.Property;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.fieldassist.IContentProposal;

public class StyleVariantPropertyContentProposalProvider
  extends AbstractStylePropertyProposalProvider
{
  private AbstractStyleVariant mContent;
  
  public StyleVariantPropertyContentProposalProvider(AbstractStyleVariant content)
  {
    mContent = content;
  }

  /**
   * No standard attributes or child entries are added, and nothing is sorted, so proposals keep
   * the group order of StyleListPropertiesProvider.
   */
  protected List<IContentProposal> createProposalList()
  {
    List<IContentProposal> result = new ArrayList<IContentProposal>();

    List<Property> possibleProperties = StyleListPropertiesProvider.getAllPossibleProperties( mContent);
    
    for(Property property: possibleProperties)
    {
      // Filters against getProperties of the variant, not against local values as the style
      // provider does.
      if(!mContent.getProperties().contains( property)) { result.add( new StylePropertyProposal( property.getName(), property.getSerializedName())); }
    }
    
    return result;
  }
  
}
