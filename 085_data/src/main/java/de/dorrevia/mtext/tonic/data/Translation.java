/*
 * Immutable pairing of a language with the translated text for it.
 */
package de.dorrevia.mtext.tonic.data;

public class Translation
{
   private final Language mLanguage;

   private final String mValue;

   public Translation(Language language, String value)
   {
      mLanguage = language;
      mValue = value;
   }

   public Language getLanguage()
   {
      return mLanguage;
   }

   public String getValue()
   {
      return mValue;
   }
}
