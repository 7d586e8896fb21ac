/*
 * Keeps one CSS rule, its selector and its style declaration, together with a specificity number
 * that is computed once in the constructor. getSpecificityMap splits the selector into simple
 * parts and counts the ids, the classes and pseudo-classes, and the elements. computeSpecificity
 * then weights these counts together with the rule's index into one int, so rules can be compared
 * by a single value.
 */
package de.dorrevia.mtext.csstransformer;

import de.dorrevia.mtext.util.debug.Debug;

import org.w3c.dom.css.CSSStyleDeclaration;

public class CssTransformerRule {

    private String mSelector;

    private CSSStyleDeclaration mStyleDeclaration;

    private int mSpecificity;

    public CssTransformerRule(String selector, CSSStyleDeclaration styleDeclaration, int index) {
	    mSpecificity = computeSpecificity(getSpecificityMap(selector, index));
	    mSelector = selector;
	    mStyleDeclaration = styleDeclaration;
	}

    public int getSpecificity() {
	    return mSpecificity;
	}

    public String getSelector() {
	    return mSelector;
	}

    public CSSStyleDeclaration getStyleDeclaration() {
	    return mStyleDeclaration;
	}

    // weights ids, classes/pseudo classes, elements and the rule index into one comparable number
    private static int computeSpecificity(int[] specificityMap) {
	    // For "#a .b p" at index 3 the map is {1,1,1,3}, which gives 100000 + 10000 + 1000 + 3 =
	    // 111003.
	    return specificityMap[0] * 100000 + specificityMap[1] * 10000 + specificityMap[2] * 1000 + specificityMap[3];
	}

    private static boolean startsWithOneOf(String AInput, char[] AChars) {
	    for (int i = 0; i < AChars.length; i++) {
	      if (AInput.startsWith(Character.toString(AChars[i])))
	        return true;
	    }
	    return false;
	}

    private static int[] getSpecificityMap(String selector, int index) {
    	char[] controlChars = new char[]{ '#', '.', ':'};
    	char[] meaninglessChars = new char[]{ '>', '+', '~', '*'};
    	int[] specMap = new int[4];	
	    try {
	      for (int i = 0; i < controlChars.length; i++) {
	        // Puts a space before each '#', '.' and ':', so "div#a.b" becomes "div #a .b" and
	        // splits into one part per simple selector.
	        selector = selector.replace(Character.toString(controlChars[i]), " " + controlChars[i]);
	      }
	      for (int i = 0; i < meaninglessChars.length; i++) {
	        // Combinators and '*' turn into whitespace, so they split parts but count toward no
	        // category.
	        selector = selector.replace(Character.toString(meaninglessChars[i]), " ");
	      }
	      String[] selectorParts = selector.split("\\s");
	      for (int i = 0; i < selectorParts.length; i++) {
	    	String part = selectorParts[i];
	        // Splitting on single whitespace characters leaves empty strings where spaces are
	        // adjacent, and these parts are skipped.
	        if (!part.isEmpty()) {
	          if (part.startsWith("#"))
	            specMap[0]++;
	          if (part.startsWith(".") || part.startsWith(":"))
	            specMap[1]++;
	          // Any part that does not start with '#', '.' or ':' counts as an element, e.g. "div"
	          // or "p".
	          if (!startsWithOneOf(part, controlChars))
	            specMap[2]++;
	        }
	      }
	      specMap[3] = index;
	    } catch (Exception e) {
	      String errMsg = "Error in specificity calculation: " + e.getMessage();
	      Debug.message(errMsg, 2);
	      System.out.println(errMsg);
	    }
	    return specMap;
	}
}
