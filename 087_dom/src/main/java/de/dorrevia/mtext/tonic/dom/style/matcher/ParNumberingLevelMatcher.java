/*
 * Restricts paragraphs that have a numbering reference to a single numbering level, and lets every
 * other element through.
 */
package de.dorrevia.mtext.tonic.dom.style.matcher;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingRef;

import java.util.function.Function;

public class ParNumberingLevelMatcher
implements ElementMatcher
{
  private final int mNumberingLevel;
  
  public ParNumberingLevelMatcher(int numberingLevel)
  {
    mNumberingLevel = numberingLevel;
  }
  
  @Override
  public boolean matches(ContentElement element)
  {
    if (element instanceof Par)
    {
      NumberingRef numberingRef = ((Par) element).getNumberingRef();
      // Only a numbered paragraph is tested: with a required level of 2, a paragraph at level 2
      // matches and one at level 1 does not.
      if (numberingRef != null)
        return (mNumberingLevel == numberingRef.getLevel());
    }
    // elements without a numbering reference are not restricted
    return true;
  }
    
  @Override
  public int getPriority()
  {
    // The priority is fixed at 8, above the 0 that InlineFieldTypeMatcher returns.
    return 8;
  }

  public int getNumberingLevel()
  {
    return mNumberingLevel;
  }

  @Override
  public String asCssSelector(Function<String, String> elementName)
  {
    return null;
  }
  
}
