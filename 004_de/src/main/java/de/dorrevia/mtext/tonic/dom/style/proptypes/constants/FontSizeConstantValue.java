/*
 * Stands for a font size given by a named constant. Level detects it with instanceof and replaces
 * it by calling resolve with a map of constants. Instances with the same name are equal and hash
 * alike, and toString yields the constant reference rather than a size.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes.constants;

import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSizeConverter;
import de.dorrevia.mtext.tonic.serialize.Converter;

import java.util.Objects;

/**
 * Constant value for {@link FontSize}.
 */
public class FontSizeConstantValue extends FontSize implements Constants.ConverterBasedSupportsConstants<FontSize>
{
   private String mName;

   public FontSizeConstantValue(String name)
   {
      mName = name;
   }

   public Converter<FontSize> getValueConverter()
   {      
      // Each call returns a new converter instance.
      return new FontSizeConverter();   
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
      if (obj instanceof FontSizeConstantValue)
      {
         if (mName != null && mName.equals(((FontSizeConstantValue)obj).getConstantName()))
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
