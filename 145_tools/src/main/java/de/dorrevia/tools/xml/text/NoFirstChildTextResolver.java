/*
 * Emits the nested expression's text only for an element node that has an earlier sibling element;
 * any other node gives an empty string.
 */
package de.dorrevia.tools.xml.text;

import de.dorrevia.mtext.util.dom.DOMUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class NoFirstChildTextResolver extends AbstractTextResolver
{
   public NoFirstChildTextResolver(TextResolverManager textResolverManager, ITextResolver subTextResolver)
   {
      super(textResolverManager, subTextResolver);
   }

   /**
    * Null nodes, non-element nodes and first child elements all give "", checked before the nested
    * expression is evaluated.
    */
   public String resolveText(String uri, Node node)
   {
      // show text only if the given node isn't the first child element
      if (node == null)
      {
         return "";
      }
      short nodeType = node.getNodeType();
      if (nodeType != Node.ELEMENT_NODE)
      {
         return "";
      }
      
      Element element = (Element)node;
      Element previousElement = DOMUtils.getPreviousElement(element);
      if (previousElement == null)
      {
         // node has no previous element
         return "";
      }
      
      return super.resolveText(uri, node);
   }
   
   /**
    * The nested text is returned unchanged; this resolver only filters by position.
    */
   protected String doResolveText(String uri, Node node, String expressionText)
   {
      return expressionText;
   }

   private static class NoFirstChildTextResolverFactory extends AbstractTextResolverFactory implements ITextResolverFactory
   {
      public ITextResolver getTextResolver(TextResolverManager textResolverManager, ITextResolver subTextResolver)
      {
         return new NoFirstChildTextResolver(textResolverManager, subTextResolver);
      }
   }
   
   /**
    * Each call creates a new factory; the parser keeps the one it registers.
    */
   public static ITextResolverFactory getFactory()
   {
      return new NoFirstChildTextResolverFactory();
   }

   public String toString()
   {
      return "NoFirstChild Text Resolver (" + getSubTextResolver() + ")";
   }
}
