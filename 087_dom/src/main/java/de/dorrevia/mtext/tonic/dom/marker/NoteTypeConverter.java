/*
 * Maps NoteType to and from its lowercase name for serialization.
 */
package de.dorrevia.mtext.tonic.dom.marker;

import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class NoteTypeConverter implements Converter<NoteType>
{
   /**
    * @see de.dorrevia.mtext.tonic.serialize.Converter#convert(java.lang.Object)
    */
   @Override
   public String convert(NoteType value) throws SerializationException
   {
      // For example, ENDNOTE becomes "endnote".
      return value.toString().toLowerCase(); 
   }

   /**
    * @see de.dorrevia.mtext.tonic.serialize.Converter#deconvert(java.lang.String)
    */
   @Override
   public NoteType deconvert(String convertedValue) throws SerializationException
   {
      NoteType scope = null;
      if (convertedValue != null)
      {
         // Uppercasing first accepts any case: "footnote" gives FOOTNOTE, an unknown name makes
         // valueOf throw IllegalArgumentException, and null input yields null.
         scope = NoteType.valueOf(convertedValue.toUpperCase());
      }
      return scope;
   }
}
