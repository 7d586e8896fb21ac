/*
 * Converts PageNumberPosition to and from its lowercase name for serialization, e.g. PREVIOUS and
 * "previous".
 */
package de.dorrevia.mtext.tonic.dom.marker;

import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Locale;

public class PageNumberPositionConverter implements Converter<PageNumberPosition>
{
   /**
    * @see de.dorrevia.mtext.tonic.serialize.Converter#convert(java.lang.Object)
    */
   @Override
   public String convert(PageNumberPosition value) throws SerializationException
   {
      // Locale.ROOT keeps the case mapping independent of the default locale; deconvert uses the
      // same locale.
      return value.toString().toLowerCase(Locale.ROOT); 
   }

   /**
    * @see de.dorrevia.mtext.tonic.serialize.Converter#deconvert(java.lang.String)
    */
   @Override
   public PageNumberPosition deconvert(String convertedValue) throws SerializationException
   {
      if (convertedValue != null)
      {
         // Uppercasing makes the match case-insensitive; a name outside the enum makes valueOf
         // throw IllegalArgumentException, while null input gives null.
         return PageNumberPosition.valueOf(convertedValue.toUpperCase(Locale.ROOT));
      }
      
      return null;
   }
}
