/*
 * Turns one comma-free CSS selector into a single sortable weight and keeps it with its selector
 * text and style declaration. The constructor counts the selector's parts in getSpecificityMap and
 * folds them, with the rule's source-order index, into one number in computeSpecificity.
 * CssTransformer sorts rules by this weight in descending order, so the index only separates
 * selectors with equal counts.
 */
package de.dorrevia.mtext.csstransformer;

import de.dorrevia.mtext.util.debug.Debug;

import org.w3c.dom.css.CSSStyleDeclaration;

/**
 * CSS selector rule with specificity
 */
public class CssTransformerRule
{
  private String mSelector;
  private int mSpecificity;
  private CSSStyleDeclaration mStyleDeclaration;
  
  public CssTransformerRule(String selector, CSSStyleDeclaration styleDeclaration, int index)
  {
    mSpecificity = computeSpecificity(getSpecificityMap(selector, index));
    
    mSelector = selector;
    mStyleDeclaration = styleDeclaration;
  }
  
  public int getSpecificity()
  {
    return mSpecificity;
  }

  public String getSelector()
  {
    return mSelector;
  }
  
  public CSSStyleDeclaration getStyleDeclaration()
  {
    return mStyleDeclaration;
  }
  
  private static int computeSpecificity( int[] specificityMap )
  {
    // Example: "#a .b p" with index 4 gives 1*100000000 + 1*10000000 + 1*1000000 + 4 = 111000004.
    return specificityMap[0]*100000000+specificityMap[1]*10000000+specificityMap[2]*1000000+specificityMap[3]; 
  }
  
  private static boolean startsWithOneOf(String AInput, char[] AChars)
  {
    // Only the first character is compared, so an empty input yields false.
    for (int i=0; i<AChars.length; i++)
    {
      if (AInput.startsWith(Character.toString(AChars[i])))
      {
        return true;
      }
    }

    return false;
  }
  
  private static int[] getSpecificityMap(String selector, int index)
  {
    final int ID = 0;
    final int CLASS = 1;
    final int ELEMENT = 2;
    final int INDEX = 3;
    
    char[] controlChars = { '#','.',':' };			
    char[] meaninglessChars = { '>','+','~','*' };
    
    int[] specMap = { 0, 0, 0, 0 }; 

    try
    {
      // separate id, class and pseudo selectors by a leading space
      for (int i=0; i<controlChars.length; i++)
      {
        // Example: "div.a:hover" becomes "div .a :hover", which splits into div, .a and :hover.
        // That is one element and two class-level parts, so with index 3 the score is 21000003.
        selector = selector.replace(Character.toString(controlChars[i]), " "+controlChars[i]);
      }

      // replace character by space
      for (int i=0; i<meaninglessChars.length; i++)
      {
        // Combinators and the universal selector add no weight, so they only act as separators.
        selector = selector.replace(Character.toString(meaninglessChars[i]), " ");
      }

      String[] selectorParts = selector.split("\\s");

      for (int i=0; i<selectorParts.length; i++)
      {
        String part = selectorParts[i];
        // Adjacent separators leave empty parts, which are skipped so they are not counted as
        // elements.
        if (!part.isEmpty())
        {
          if (part.startsWith("#")) 
          {
            specMap[ID]++;
          }
        
          if (part.startsWith(".") || part.startsWith(":"))
          {
            specMap[CLASS]++;
          }
        
          if (!startsWithOneOf(part, controlChars))
          {
            specMap[ELEMENT]++;
          }
        }
      }
      
      specMap[INDEX] = index;
    } catch (Exception e) 
    {
      // On failure the counts gathered so far are returned with the index slot still zero, so the
      // constructor does not throw from here.
      String errMsg = "Error in specificity calculation: "+e.getMessage();
      Debug.message(errMsg, 2);
      System.out.println(errMsg);
    }
    
    return specMap;
  }
  
}
