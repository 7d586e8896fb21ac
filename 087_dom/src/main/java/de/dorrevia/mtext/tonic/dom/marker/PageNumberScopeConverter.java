/*
 * Converts PageNumberScope to and from its lowercase name for serialization, e.g. LOGICALDOCUMENT
 * and "logicaldocument".
 */
package de.dorrevia.mtext.tonic.dom.marker;

import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Locale;

public class PageNumberScopeConverter implements Converter<PageNumberScope>
{

   /**
    * @see de.dorrevia.mtext.tonic.serialize.Converter#convert(java.lang.Object)
    */
   @Override
   public String convert(PageNumberScope value) throws SerializationException
   {
      // Locale.ROOT makes the case mapping independent of the default locale, matching deconvert.
      return value.toString().toLowerCase(Locale.ROOT); 
   }
   /**
    * @see de.dorrevia.mtext.tonic.serialize.Converter#deconvert(java.lang.String)
    */
   @Override
   public PageNumberScope deconvert(String convertedValue) throws SerializationException
   {
      if (convertedValue != null)
      {
         // Any case is accepted; an unknown name makes valueOf throw IllegalArgumentException, and
         // null input gives null.
         return PageNumberScope.valueOf(convertedValue.toUpperCase(Locale.ROOT));
      }
      return null;
   }
}
