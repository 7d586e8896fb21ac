/*
 * Holds only a constant name in place of a real base font size. Because it is a BaseFontSize, it
 * fits any slot typed for one, and through the Constants interface the name can later be resolved
 * with the converter supplied here. Equality and hashing follow the name, and printing goes
 * through Constants.constantToString.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes.constants;

import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BaseFontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BaseFontSizeConverter;
import de.dorrevia.mtext.tonic.serialize.Converter;

import java.util.Objects;

/**
 * Constant value for {@link BaseFontSize}.
 */
public class BaseFontSizeConstantValue extends BaseFontSize implements Constants.ConverterBasedSupportsConstants<BaseFontSize>
{
   private String mName;

   public BaseFontSizeConstantValue(String name)
   {
      mName = name;
   }

   public Converter<BaseFontSize> getValueConverter()
   {	      
      // A new converter is built on every call; none is cached.
      return new BaseFontSizeConverter();   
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
      if (obj instanceof BaseFontSizeConstantValue)
      {
         // Only the constant name is compared; inherited BaseFontSize state is ignored.
         if (mName != null && mName.equals(((BaseFontSizeConstantValue)obj).getConstantName()))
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
