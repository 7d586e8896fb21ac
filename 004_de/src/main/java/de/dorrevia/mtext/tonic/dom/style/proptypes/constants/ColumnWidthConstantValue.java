/*
 * Represents a column width by a constant name only, sitting in ColumnWidth slots until it is
 * resolved against a constant table with the converter returned here. Two instances are equal when
 * both carry the same name, and printing shows the constant reference through
 * Constants.constantToString.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes.constants;

import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnWidth;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnWidthConverter;
import de.dorrevia.mtext.tonic.serialize.Converter;

import java.util.Objects;

/**
 * Constant value for {@link ColumnWidth}.
 */
public class ColumnWidthConstantValue extends ColumnWidth implements Constants.ConverterBasedSupportsConstants<ColumnWidth>
{
   private String mName;

   public ColumnWidthConstantValue(String name)
   {
      mName = name;
   }

   public Converter<ColumnWidth> getValueConverter()
   {
      return new ColumnWidthConverter();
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
      if (obj instanceof ColumnWidthConstantValue)
      {
         if (mName != null && mName.equals(((ColumnWidthConstantValue)obj).getConstantName()))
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
      // For example, an inherited hash of 2 and a name hash of 5 yield 31 * 2 + 5 = 67.
      result = prime * result + Objects.hashCode(mName);
      return result;
   }
}
