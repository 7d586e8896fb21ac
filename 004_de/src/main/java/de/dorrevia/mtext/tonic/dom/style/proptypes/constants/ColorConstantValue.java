/*
 * Lets a color property name a constant instead of holding color components. It extends Color so
 * it can be passed wherever a Color is expected, and the ColorConverter returned below serves when
 * the constant is resolved. Both toString variants print the constant reference, and equality and
 * hashing use the name.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes.constants;

import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.serialize.Converter;

import java.util.Objects;

/**
 * Constant value for {@link Color}.
 */
public class ColorConstantValue extends Color implements Constants.ConverterBasedSupportsConstants<Color>
{
   private String mName;

   public ColorConstantValue(String name)
   {
      mName = name;
   }

   public Converter<Color> getValueConverter()
   {
      return new ColorConverter();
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
   public String toString(boolean useAlpha)
   {
      // The alpha flag is ignored because a constant has no components to format, so the output is
      // the same as toString().
      return Constants.constantToString(mName);
   }

   @Override
   public boolean equals(Object obj)
   {
      if (obj instanceof ColorConstantValue)
      {
         if (mName != null && mName.equals(((ColorConstantValue)obj).getConstantName()))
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
