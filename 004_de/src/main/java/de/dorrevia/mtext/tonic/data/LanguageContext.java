/*
 * Holds the current Language in a context object kept by ContextRegistry and exposes static get,
 * set and isSet over it. A context can start from a supplier that is read lazily on the first get,
 * after which the stored value is used. get falls back to Language.DEFAULT when no context is
 * registered or its language is null.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import java.util.function.Supplier;

public class LanguageContext implements Context{
	
	private Language mLanguage;
	private Supplier<Language> mLanguageSupplier;
	
	public LanguageContext(Supplier<Language> aLanguageSupplier, Language aDefaultLanguage) {
		mLanguage = aDefaultLanguage;
		mLanguageSupplier = aLanguageSupplier;
		
	}
	
	public LanguageContext(Language aLanguage) {
		mLanguage = aLanguage;
		
	}
	
	/**
	 * The supplier is cleared before it is called, so it runs at most once; if it throws, later
	 * calls return the default given to the constructor.
	 */
	private Language getLanguage() {
		if (mLanguageSupplier != null) {
		Supplier<Language> supplier = mLanguageSupplier;
		mLanguageSupplier = null;
		mLanguage = supplier.get();
		}
		return mLanguage;
	}

	private void setLanguage(Language aLanguage) {
		mLanguageSupplier = null;
		mLanguage = aLanguage;
	}

	public static Language get() {
		LanguageContext languageContext = ContextRegistry.getInstance().get(LanguageContext.class);
		Language language = (languageContext == null) ? Language.DEFAULT : languageContext.getLanguage();
		if(language == null) {
			language = Language.DEFAULT;
		}
		return language;
	}
	
	public static void set(Language aLanguage) {
		LanguageContext languageContext = ContextRegistry.getInstance().get(LanguageContext.class);
		if (languageContext == null) {
			languageContext = new LanguageContext(aLanguage);
			ContextRegistry.getInstance().push(LanguageContext.class, languageContext);

		}else {
			languageContext.setLanguage(aLanguage);
		}
	}
	
	public static boolean isSet() {
		if(ContextRegistry.getInstance().get(LanguageContext.class) != null) {
			return true;
		}
		return false;
		
	}

}
