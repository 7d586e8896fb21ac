/*
 * Keeps an element size as the name of a constant, so style data can refer to a shared definition.
 * It extends ElementSize to fit typed slots and offers an ElementSizeConverter for resolving the
 * constant into a concrete size. Comparison, hashing and printing all rely on the name.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes.constants;

import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ElementSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ElementSizeConverter;
import de.dorrevia.mtext.tonic.serialize.Converter;

import java.util.Objects;

/**
 * Constant value for {@link ElementSize}.
 */
public class ElementSizeConstantValue extends ElementSize implements Constants.ConverterBasedSupportsConstants<ElementSize>
{
   private String mName;

   public ElementSizeConstantValue(String name)
   {
      mName = name;
   }

   public Converter<ElementSize> getValueConverter()
   {
      return new ElementSizeConverter();
   }

   public String getConstantName()
   {
      return mName;
   }

   @Override
   public String toString()
   {
      return Constants.constantToString(mName);
   }

   @Override
   public boolean equals(Object obj)
   {
      if (obj instanceof ElementSizeConstantValue)
      {
         // A subclass instance also passes the instanceof test; only the names then decide.
         if (mName != null && mName.equals(((ElementSizeConstantValue)obj).getConstantName()))
            return true;
            
         return false;
      }

      return false;
   }

   @Override
   public int hashCode()
   {
      final int prime = 31;
      int result = super.hashCode();
      result = prime * result + Objects.hashCode(mName);
      return result;
   }
}
