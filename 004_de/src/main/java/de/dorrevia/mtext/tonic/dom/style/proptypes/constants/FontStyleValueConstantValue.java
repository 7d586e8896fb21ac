/*
 * Carries a font style as a constant name, so a property such as the font style of a Level can
 * point at a shared constant until resolve swaps in the concrete FontStyleValue. The converter
 * handed out for that is a FontStyleConverter. Equality and hashing rely on the name alone.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes.constants;

import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;
import de.dorrevia.mtext.tonic.serialize.Converter;

import java.util.Objects;

/**
 * Constant value for {@link FontStyleValue}.
 */
public class FontStyleValueConstantValue extends FontStyleValue implements Constants.ConverterBasedSupportsConstants<FontStyleValue>
{
   private String mName;

   public FontStyleValueConstantValue(String name)
   {
      mName = name;
   }

   public Converter<FontStyleValue> getValueConverter()
   {
      return new FontStyleConverter();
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
      if (obj instanceof FontStyleValueConstantValue)
      {
         // Inherited FontStyleValue fields are not compared; the name alone decides.
         if (mName != null && mName.equals(((FontStyleValueConstantValue)obj).getConstantName()))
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
