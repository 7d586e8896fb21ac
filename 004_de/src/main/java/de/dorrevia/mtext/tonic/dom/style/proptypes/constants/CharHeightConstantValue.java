/*
 * Marks a character height that is given by a named constant rather than a measured value. It can
 * be stored wherever a CharHeight is accepted until the constant is resolved, and this class hands
 * out a CharHeightConverter for that work. Instances compare and hash by name, and print as a
 * constant reference.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes.constants;

import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.proptypes.CharHeight;
import de.dorrevia.mtext.tonic.dom.style.proptypes.CharHeightConverter;
import de.dorrevia.mtext.tonic.serialize.Converter;

import java.util.Objects;

/**
 * Constant value for {@link CharHeight}.
 */
public class CharHeightConstantValue extends CharHeight implements Constants.ConverterBasedSupportsConstants<CharHeight>
{
   private String mName;

   public CharHeightConstantValue(String name)
   {
      mName = name;
   }

   public Converter<CharHeight> getValueConverter()
   {
      return new CharHeightConverter();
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
      if (obj instanceof CharHeightConstantValue)
      {
         if (mName != null && mName.equals(((CharHeightConstantValue)obj).getConstantName()))
            return true;
            
         return false;
      }

      return false;
   }

   @Override
   public int hashCode()
   {
      final int prime = 31;
      // Starts from the inherited hash and adds the name as 31 * h + hash(name), with a null name
      // contributing 0.
      int result = super.hashCode();
      result = prime * result + Objects.hashCode(mName);
      return result;
   }
}
