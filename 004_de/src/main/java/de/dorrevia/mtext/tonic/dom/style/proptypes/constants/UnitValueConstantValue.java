/*
 * Represents a unit value, such as an indent, by a constant name until the constant is resolved;
 * Level checks both of its indents for this type. A caller may install a special converter, which
 * getValueConverter then prefers over a freshly built UnitValueConverter. Equality, hashing and
 * toString use only the name, so two constants with different special converters still compare
 * equal.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes.constants;

import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.serialize.Converter;

import java.util.Objects;

/**
 * Constant value for units ({@link UnitValue}).
 */
public class UnitValueConstantValue extends UnitValue implements Constants.ConverterBasedSupportsConstants<UnitValue>
{
   private String mName;
   
   /**
    * Stays null until setSpecialConverter is called, and passing null later brings back the
    * default converter.
    */
   private Converter<UnitValue> mSpecialConverter = null;
   
   public UnitValueConstantValue(String name)
   {
      mName = name;
   }   
   
   @Override
   public void setSpecialConverter(Converter<UnitValue> specialConverter)
   {
      mSpecialConverter = specialConverter;
   }

   @Override
   public Converter<UnitValue> getValueConverter()
   {
      return mSpecialConverter != null ? mSpecialConverter : new UnitValueConverter();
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
      if (obj instanceof UnitValueConstantValue)
      {
         if (mName != null && mName.equals(((UnitValueConstantValue)obj).getConstantName()))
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
