package com.teamdev.jxbrowser.engine;

import java.util.Locale;
import java.util.Optional;

/**
 * Stand-in for the JxBrowser UI language, which no registry serves (see shared/DEPENDENCIES.md).
 * Only the members the workbench calls. It holds the ISO language code of a locale; the stand-in
 * engine shows no UI text, so any locale with a language is accepted.
 */
public final class Language {

    private final String mCode;

    private Language(String code) {
        mCode = code;
    }

    /**
     * Returns the language of the locale, or empty if the locale is null or names no language.
     */
    public static Optional<Language> of(Locale locale) {
        if (locale == null || locale.getLanguage().isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new Language(locale.getLanguage()));
    }

    @Override
    public String toString() {
        return mCode;
    }
}
