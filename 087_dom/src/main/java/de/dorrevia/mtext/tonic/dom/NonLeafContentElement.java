/*
 * Base for content elements with children that can carry an optional ScriptableLanguage. The final
 * startVisit and endVisit push that language before the subclass hook doStartVisit and pop it
 * after doEndVisit, so it stays active while the element's children are visited. The language
 * changes either directly through the builder, the property setter and the undelete builder, or
 * through setLanguage, which returns a position-based property operation instead of changing the
 * element.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.DefaultElementList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

public abstract class NonLeafContentElement<P extends Element,
      C extends Element,
      E extends ContentElement,
      S extends Style<E>,
      PC extends ContentElementIfc>
      extends ContentElement<P, C, E, S, PC>
{
   /**
    * Null means no language is pushed during visits; written only by the builder and the property
    * setter.
    */
   ScriptableLanguage mLanguage;

   protected NonLeafContentElement(P parent)
   {
      // Each element starts with its own new DefaultElementList for its children.
      super(parent, new DefaultElementList());
   }

   public static abstract class Builder<T extends NonLeafContentElement,
         B extends NonLeafContentElement.Builder,
         P extends Element>
         extends ContentElement.Builder<T, B, P>
   {
      protected Builder(P parent)
      {
         super(parent);
      }

      @SuppressWarnings("unchecked")
      public B setLanguage(ScriptableLanguage language)
      {
         // Writes straight onto the instance being built and returns the builder for chaining.
         getBuiltInstance().mLanguage = language;
         return (B) this;
      }

      @SuppressWarnings("unchecked")
      @Override
      public B setElement(T element)
      {
         // Copies the template element's language before the superclass copies the rest, so a copy
         // keeps it.
         setLanguage(element.getLanguage());
         return super.setElement(element);
      }
   }

   public ScriptableLanguage getLanguage()
   {
      return this.mLanguage;
   }

   @Override
   public final DOMVisitorResult startVisit(DOMVisitor visitor, Map userData)
         throws DOMVisitorException
   {
      // Paired with the pop in endVisit, so each visit pushes and pops the language at most once.
      if (mLanguage != null)
         mLanguage.pushLanguage();
      return doStartVisit(visitor, userData);
   }

   public abstract DOMVisitorResult doStartVisit(DOMVisitor visitor, Map userData)
         throws DOMVisitorException;

   @Override
   public final DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult)
         throws DOMVisitorException
   {
      try
      {
         return doEndVisit(visitor, currentResult);
      }
      finally
      {
         // In a finally block, so the language is popped even when doEndVisit throws.
         if (mLanguage != null)
            mLanguage.popLanguage();
      }
   }

   public abstract DOMVisitorResult doEndVisit(DOMVisitor visitor, DOMVisitorResult currentResult)
         throws DOMVisitorException;

   public Operation setLanguage(ScriptableLanguage language)
   {
      // Leaves the element unchanged; the returned operation holds the element's tree position,
      // the current language as the original value and the new one.
      return new SetLanguageOperation(new TreePosition(this), mLanguage, language);
   }

   static class LanguagePropertySetter implements AbstractElement.PropertySetter<NonLeafContentElement, ScriptableLanguage>
   {
      @Override
      public void setProperty(NonLeafContentElement element, ScriptableLanguage value)
      {
         // Direct field write used when a property operation sets the language.
         element.mLanguage = value;
      }

      @Override
      public String getPropertyName()
      {
         // The key that identifies this property.
         return "NonLeafContentElement.Language";
      }
   }

   private static class SetLanguageOperation extends
         AbstractElement.SetPropertyOperation<NonLeafContentElement, ScriptableLanguage>
   {

      public SetLanguageOperation(TreePosition position, ScriptableLanguage originalValue, ScriptableLanguage value)
      {
         // The instantiate flag is set when either side needs script execution, so replacing a
         // scripting language with null still rebuilds instances.
         super(position, originalValue, value, new LanguagePropertySetter());
         // in case of execute script we have to rebuild element instances of document in order to adjust their content
         this.setInstantiate((originalValue != null && originalValue.needsExecuteScript()) ||
               (value != null && value.needsExecuteScript()));
      }
   }

   protected static abstract class NonLeafContentElementUndeleteImpl<T extends NonLeafContentElement, B extends NonLeafContentElement.Builder>
         extends ContentElement.ContentElementUndeleteImpl<T, B>
   {
      protected NonLeafContentElementUndeleteImpl(T element, Element parent)
      {
         super(element, parent);
      }

      @Override
      protected void initializeBuilder(T element, B builder)
      {
         super.initializeBuilder(element, builder);
         // The rebuilt element gets the deleted element's language back.
         builder.setLanguage(element.mLanguage);
      }
   }

}
