package de.dorrevia.mtext.csstransformer;

import com.steadystate.css.parser.CSSOMParser;
import com.steadystate.css.parser.SACParserCSS3;

import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.w3c.css.sac.InputSource;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSStyleRule;
import org.w3c.dom.css.CSSStyleSheet;

/**
 * Class to transform CSS styling with help of selectors from a stylesheet into direct CSS styling (style attributes)
 * for each matching document element.<br>
 * This class helps to generate HTML documents for use in HTML mail clients.
 */
public class CssTransformer 
{
  /**
   * Immutable triple of one declaration's name, value and priority text.
   */
  private static class CssProperty
  {
    private final String mName;
    private final String mValue;
    private final String mPriority;
    
    public CssProperty(String name, String value, String priority)
    {
      mName = name;
      mValue = value;
      mPriority = priority;
    }
  }
    
  /**
   * Ordered property list that holds each name at most once; adding a name replaces its earlier
   * entry.
   */
  private static class CssPropertyList
  {
    private final ArrayList<CssProperty> mList;
    
    public CssPropertyList(int initialCapacity)
    {
      mList = new ArrayList<CssProperty>(initialCapacity);
    }
    
    public void add(int index, CssProperty value)
    { 
      // Every add passes through here, so at most one entry per name exists and stopping at the
      // first match is enough.
      removeExisting(value.mName);
      mList.add(index, value);
    }
    
    public void add(CssProperty value)
    {
      removeExisting(value.mName);
      mList.add(value);      
    }
    
    private void removeExisting(String name)
    {
      for (int i=0; i<mList.size(); i++)
      {
        CssProperty p = mList.get(i);
        if (p.mName.equals(name))
        {
          mList.remove(i);
          break;
        }
      }
    }
    
    public int size()
    {
      return mList.size();
    }
    
    public CssProperty get(int index)
    {
      return mList.get(index);
    }
  }
  
	/**
	 * Treats each element's existing style attribute as more specific than ANewStyle, so it only
	 * fills unset properties or overrides with !important. A missing attribute reads as "" and
	 * parses to an empty declaration.
	 */
	private void mergeStylesInElements(Elements AElements, CSSStyleDeclaration ANewStyle) throws IOException
	{
	  for (Element element : AElements)
	  {	  
	    // Get current style attribute from element
	    String style = element.attr("style");
	    
	    InputSource source = new InputSource(new StringReader(style));

	    // Parse style declaration
	    CSSOMParser parser = new CSSOMParser(new SACParserCSS3());
	    CSSStyleDeclaration currentStyle = parser.parseStyleDeclaration(source);
      CssPropertyList modifiedStyle = new CssPropertyList(currentStyle.getLength());
      
	    for (int i=0; i<currentStyle.getLength(); i++)
	    {
	      String name = currentStyle.item(i);
	      modifiedStyle.add( new CssProperty( name, currentStyle.getPropertyValue(name), currentStyle.getPropertyPriority(name) ) );
	    }

	    // modifiedStyle will contain the new css settings which will not be overwritten by 
	    // the styling in the current html element which had a higher specificity
	    for (int i=ANewStyle.getLength()-1; i>=0; i--)
	    {	      
	      // Walking backwards while inserting at position 0 keeps the new properties in stylesheet
	      // order, ahead of the element's own.
	      String property = ANewStyle.item(i);
	      String value = ANewStyle.getPropertyCSSValue(property).getCssText();
	      String priority = ANewStyle.getPropertyPriority(property);
	      
	      // An unset property reads as an empty string, not null.
	      boolean currentIsSet = currentStyle.getPropertyValue(property).length()>0;
	      boolean currentIsImportant = "important".equalsIgnoreCase(currentStyle.getPropertyPriority(property));
	      boolean newIsImportant = "important".equalsIgnoreCase(ANewStyle.getPropertyPriority(property));
	      
	      // Inserting drops the element's entry of the same name, so a winning !important value
	      // replaces it rather than sitting beside it.
	      if ((!currentIsSet) || (newIsImportant && !currentIsImportant))
	      {
	        // current property with higher specificity is not set
	        // or current property with higher specificity is not !important and new style has !important
	        modifiedStyle.add(0, new CssProperty(property, value, priority));
	      }
	    }
	    
      // Starts from an empty declaration so the output follows the list order exactly.
      CSSStyleDeclaration modified = parser.parseStyleDeclaration(new InputSource(new StringReader("")));
      for (int i=0; i<modifiedStyle.size(); i++)
      {
        CssProperty prop = modifiedStyle.get(i);
        
        modified.setProperty(prop.mName, prop.mValue, prop.mPriority);
      }
      
	    // write back the modified style attribute
	    element.attr("style", modified.getCssText());
	  }
	}

	/**
	 * Highest specificity first. Because merging only fills unset properties, the first rule
	 * merged into an element wins, as in the CSS cascade.
	 */
	private void sortRules(List<CssTransformerRule> ARuleList)
	{
    Collections.sort(ARuleList, new Comparator<CssTransformerRule>()
    {
      @Override
      public int compare(CssTransformerRule ARule1, CssTransformerRule ARule2)
      {
        // Reversed operands give descending order.
        return ARule2 .getSpecificity() - ARule1.getSpecificity();
      }
    });
	}
	
	private void addRulesIntoList(List<CssTransformerRule> ARuleList, CSSRuleList ARules)
	{  
	  int ruleIdx = 0;
	  for (int i = 0; i< ARules.getLength(); i++)
    {    
      CSSRule rule = ARules.item(i);
      
      // Only top-level style rules are used; @media and other at-rules, with any rules inside
      // them, are ignored.
      if (rule instanceof CSSStyleRule) 
      {
        CSSStyleRule styleRule = (CSSStyleRule) rule;
        
        String selectors = styleRule.getSelectorText();
        
        // "h1 , h2" becomes ["h1", "h2"].
        List<String> selectorList = Arrays.asList(selectors.split("\\s*,\\s*"));
        for (int j=0; j<selectorList.size(); j++)
        {
          // Each selector of a group gets its own index but shares the same declaration object.
          CssTransformerRule cssRule = new CssTransformerRule(selectorList.get(j), styleRule.getStyle(), ruleIdx);
          ARuleList.add(cssRule);
          ruleIdx++;
        }
      }
    }
	}
	
  /**
   * Apply CSS stylesheet to HTML document (adds style attributes to the elements matched by the stylesheet's selectors)
   * @param ACss CSS stylesheet source
   * @param AHtml HTML document source
   * @return Transformed html document source with inline styling
   * @throws Exception  Transformation error
   */	
  public String transformToInlineStyling(Reader ACss, String AHtml) throws Exception
  {
    Debug.message("Parsing html document.", 5);
    Document doc = Jsoup.parse(AHtml);
    
    try
    {      
      // Errors are logged with both sources and then rethrown unchanged.
      return transformToInlineStyling(ACss, doc);
    } catch (Exception e)
    {
      Debug.message(e.toString(), 2);
      Debug.message("CSS source: \n"+ACss, 5);
      Debug.message("HTML source: \n"+AHtml, 5);
      
      throw e;
    }
  }
  
  /**
   * Apply CSS stylesheet to HTML document (adds style attributes to the elements matched by the stylesheet's selectors)
   * @param ACss CSS stylesheet source
   * @param doc Jsoup html document
   * @return Transformed html document source with inline styling
   * @throws IOException  Transformation error
   */ 
  public String transformToInlineStyling(Reader ACss, Document doc) throws IOException
  {  
    Debug.message("Loading CSS stylesheet.", 5);
    InputSource source = new InputSource(ACss);

    // parse stylesheet
    CSSOMParser parser = new CSSOMParser(new SACParserCSS3());
    
    Debug.message("Parsing CSS stylesheet.", 5);
    CSSStyleSheet sheet = parser.parseStyleSheet(source, null, null);

    // read style rules
    Debug.message("Getting CSS rules.", 5);
    CSSRuleList rules = sheet.getCssRules();

    List<CssTransformerRule> ruleList = new ArrayList<CssTransformerRule>();

    // copy all rules to a list with explicit selectors
    Debug.message("Adding "+Integer.toString(rules.getLength())+" (general) rules into list.", 5);
    addRulesIntoList(ruleList, rules);

    Debug.message("There is "+Integer.toString(ruleList.size())+" (selector oriented) rules in the list.", 5);
    
    // sort rules (descending)
    Debug.message("Sorting rules.", 5);
    sortRules(ruleList);
    
    Debug.message("Merging rules into style attributes.", 5);
    for (int i=0; i<ruleList.size(); i++)
    {
      CssTransformerRule cssRule = ruleList.get(i);
      String selector = cssRule.getSelector();
      
      Elements elements;
      // Only "html" is matched against the whole document. All other selectors are searched within
      // the body, so head elements never receive styles.
      if (selector.equalsIgnoreCase("html"))  
      {
        elements = doc.select(selector);
      } else
      {
        elements = doc.body().select(selector);
      }

      // Runs in sorted order, so earlier, more specific rules claim properties before less
      // specific ones.
      mergeStylesInElements(elements, cssRule.getStyleDeclaration());
    }
    
    Debug.message("Transformation complete.", 5);
    
    return doc.html();
  }
}
