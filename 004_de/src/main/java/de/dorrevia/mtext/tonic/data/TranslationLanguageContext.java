/*
 * Keeps a translation language on the ContextRegistry and falls back to the LanguageContext
 * language when none is registered. set pushes a context only when none is found and otherwise
 * overwrites the language in place. A first set should therefore be matched by one clear, however
 * many sets follow it.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

public class TranslationLanguageContext implements Context {

  private Language mLanguage;

  public TranslationLanguageContext(Language language) {
    this.mLanguage = language;
  }

  private Language getLanguage() {
    return this.mLanguage;
  }

  private void setLanguage(Language language) {
    this.mLanguage = language;
  }

  public static void set(Language language) {
    TranslationLanguageContext translationContext = ContextRegistry.getInstance().get(TranslationLanguageContext.class);
    if (translationContext == null) {
      translationContext = new TranslationLanguageContext(language);
      ContextRegistry.getInstance().push(TranslationLanguageContext.class, translationContext);
    } else {
      translationContext.setLanguage(language);
    }
  }

  public static void clear() {
    ContextRegistry.getInstance().pop(TranslationLanguageContext.class);
  }

  public static Language get() {
    TranslationLanguageContext translationContext = ContextRegistry.getInstance().get(TranslationLanguageContext.class);
    // Only a missing context triggers the fallback; a registered context holding a null language
    // returns null.
    return translationContext == null ? LanguageContext.get() : translationContext.getLanguage();
  }

  public static boolean isSet() {
    return ContextRegistry.getInstance().get(TranslationLanguageContext.class) != null;
  }

}
