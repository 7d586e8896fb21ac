/*
 * Keeps the translation language in the ContextRegistry under this class and falls back to
 * LanguageContext when none is registered. set pushes a new context only when none is found, and
 * otherwise overwrites the language of the one it finds; clear pops the entry for this class.
 * isSet tells an explicitly set translation language apart from the fallback that get returns.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

public class TranslationLanguageContext implements Context
{
   private Language mLanguage;

   public TranslationLanguageContext(Language language)
   {
      mLanguage = language;
   }

   private Language getLanguage()
   {
      return mLanguage;
   }

   private void setLanguage(Language language)
   {
      mLanguage = language;
   }

   public static void set(Language language)
   {
      TranslationLanguageContext translationContext =
            ContextRegistry.getInstance().get(TranslationLanguageContext.class);

      if (translationContext == null)
      {
         translationContext = new TranslationLanguageContext(language);
         ContextRegistry.getInstance().push(TranslationLanguageContext.class, translationContext);
      }
      else
      {
         // Updating in place avoids pushing a second entry for the same class when set is called
         // repeatedly.
         translationContext.setLanguage(language);
      }
   }

   public static void clear()
   {
      ContextRegistry.getInstance().pop(TranslationLanguageContext.class);
   }

   public static Language get()
   {
      TranslationLanguageContext translationContext =
            ContextRegistry.getInstance().get(TranslationLanguageContext.class);

      // With nothing registered this returns the general language, so the result alone does not
      // show whether a translation language was set; isSet does.
      return translationContext == null ? LanguageContext.get() : translationContext.getLanguage();
   }

   public static boolean isSet()
   {
      return ContextRegistry.getInstance().get(TranslationLanguageContext.class) != null;
   }
}
