/*
 * Builds the content-assist list for a style: in a defined context it offers child-style and
 * variant proposals, then it offers the standard attributes that are still unset and the group
 * properties from StyleListPropertiesProvider that the style does not yet hold locally. The full
 * list is sorted by display label.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.contentassist;

import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.InlineFieldStyle;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleHelper;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleMaps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.fieldassist.IContentProposal;

public class StylePropertyContentProposalProvider
  extends AbstractStylePropertyProposalProvider
{
  private AbstractStyle mContent;
  private boolean mDefinedContext;
  
  public StylePropertyContentProposalProvider( AbstractStyle content, boolean definedContext)
  {
    mContent = content;
    mDefinedContext = definedContext;
  }

  /**
   * Everything is added to one list first and sorted only at the end, so the order of the add
   * calls does not affect what the user sees.
   */
  protected List<IContentProposal> createProposalList()
  {
    List<IContentProposal> result = new ArrayList<IContentProposal>();

    if( mDefinedContext)
    {
      // Add proposals for possible children, which might include styles and style variants
  
      List<Class<? extends AbstractStyle>> children = StyleMaps.getChildrenClasses( mContent.getClass());
  
      // A style class with no registered children returns null, which is skipped.
      if( children != null)
      {
        for( Class<? extends AbstractStyle> childClass: children)
        {
          result.add( new StyleChildProposal( childClass.getSimpleName()));
        }
      }
      
      // Proposes the variant by naming convention: for a ParStyle, say, the entry reads
      // "ParStyleVariant", and it is offered only when a variant builder exists for this style.
      if( StyleMaps.getStyleVariantBuilderByStyle( mContent) != null)
      {
        result.add( new StyleChildProposal( mContent.getClass().getSimpleName() + "Variant"));
      }
    }

    // Build list with all properties that can be defined

    // Add standard style properties

    if( mContent.getName() == null && mDefinedContext)
      result.add( new StylePropertyProposal( "Name"));

    // Title and Parent are offered only while still unset, so an attribute that is already set is
    // not proposed twice.
    if( mContent.getTitle() == null)
      result.add( new StylePropertyProposal( "Title"));

    if( mContent.getParentName() == null)
      result.add( new StylePropertyProposal( "Parent"));

    // With a matcher present, each matcher attribute is proposed only if not yet set on it;
    // NumberingLevel applies only to ParStyle and FieldType only to InlineFieldStyle.
    if(mContent.getElementMatcher() != null)
    {
      if( !StyleHelper.isIdMatcherSet( mContent))
        result.add( new StylePropertyProposal( "ID"));

      if( !StyleHelper.isIndexMatcherSet( mContent))
        result.add( new StylePropertyProposal( "Index"));
      
      if( !StyleHelper.isParNumberingMatcherSet( mContent) && mContent instanceof ParStyle)
        result.add( new StylePropertyProposal( "NumberingLevel"));

      if( mContent instanceof InlineFieldStyle && !StyleHelper.isInlineFieldTypeMatcherSet( mContent))
        result.add( new StylePropertyProposal( "FieldType"));
    }
    else
    {
      // Without a matcher nothing is set yet, so every matcher attribute valid for the style type
      // is offered.
      result.add( new StylePropertyProposal( "ID"));
      result.add( new StylePropertyProposal( "Index"));
      
      if( mContent instanceof ParStyle)
        result.add( new StylePropertyProposal( "NumberingLevel"));

      if( mContent instanceof InlineFieldStyle)
        result.add( new StylePropertyProposal( "FieldType"));
    }

    if(mContent.getHideInEditor()==null)
    {
      result.add( new StylePropertyProposal( "HideInEditor"));
    }

    // Group properties are filtered against the local values only, so a value that the style
    // merely inherits is still proposed.
    List<Property> possibleProperties = StyleListPropertiesProvider.getAllPossibleProperties( mContent);
    
    for(Property property: possibleProperties)
    {
      if(!mContent.getLocalPropertyValues().contains( property))
        result.add( new StylePropertyProposal( property.getName(), property.getSerializedName()));
    }
    
    // Sorts on the localized label, so the order follows the current language, not the property
    // names.
    Collections.sort(result, (o1,o2)-> o1.getLabel().compareTo( o2.getLabel()));
    
    return result;
  }
}
