/*
 * Keeps the current Language in the ContextRegistry, either given directly or computed from a
 * supplier on first use. get looks up the registered context and falls back to Language.DEFAULT
 * when no context is registered or its language is null. set updates the registered context, or
 * pushes a new one when none exists.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import java.util.function.Supplier;

/**
 * {@link Context} for the {@link Language} in {@link ContextRegistry}
 */
public class LanguageContext implements Context {

	private Language mLanguage;
	private Supplier<Language> mLanguageSupplier;

	public LanguageContext(Supplier<Language> languageSupplier, Language mDefaultLanguage) {
		this.mLanguage = mDefaultLanguage;
		this.mLanguageSupplier = languageSupplier;
	}

	public LanguageContext(Language l) {
		mLanguage = l;
	}

	private Language getLanguage() {
		if (mLanguageSupplier != null) {
			Supplier<Language> loc = mLanguageSupplier;
			// The supplier is cleared before it runs, so it is called at most once. If it throws,
			// the constructor's default language stays in place for later calls.
			mLanguageSupplier = null;
			mLanguage = loc.get();
		}
		return mLanguage;
	}

	private void setLanguage(Language l) {
		mLanguageSupplier = null;
		mLanguage = l;
	}

	public static Language get() {
		LanguageContext lc = ContextRegistry.getInstance().get(LanguageContext.class);
		Language l = lc == null ? Language.DEFAULT : lc.getLanguage();
		return l == null ? Language.DEFAULT : l;
	}

	public static void set(Language l) {
		LanguageContext lc = ContextRegistry.getInstance().get(LanguageContext.class);
		if (lc == null) {
			lc = new LanguageContext(l);
			// A context is pushed only when none is registered, so repeated set calls update that
			// same context.
			ContextRegistry.getInstance().push(LanguageContext.class, lc);
		} else {
			lc.setLanguage(l);
		}
	}

	public static boolean isSet() {
		return ContextRegistry.getInstance().get(LanguageContext.class) != null;
	}

}
