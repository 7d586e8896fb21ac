/*
 * Holds one CSV row as CSV.decode reads it or CSV.encode writes it: resource path, default text
 * and per-language translations. Each translation is a TranslationPair of locale string, text and
 * outdated flag. Both types are set only through their constructors.
 */
package de.dorrevia.mtext.tonic.multilingual;

import java.util.Collections;
import java.util.List;

public class CSVTranslationEntry {

    private final String mResourceKey;
    private final String mDefaultContent;
    private final List<TranslationPair> mTranslations;

    public CSVTranslationEntry(String resourceKey, String defaultContent, List<TranslationPair> translations)
    {
        mResourceKey = resourceKey;
        mDefaultContent = defaultContent;
        // The list is kept by reference; getTranslations returns a read-only view, so later
        // changes to the caller's list still show through it.
        mTranslations = translations;
    }

    public String getResourceKey() {
        return mResourceKey;
    }

    public String getDefaultContent() {
        return mDefaultContent;
    }

    public List<TranslationPair> getTranslations() {
        return Collections.unmodifiableList(mTranslations);
    }

    static class TranslationPair {

        private final String mLang;
        private final String mContent;
        private final boolean mOutdated;

        public TranslationPair(String lang, String content, boolean outdated)
        {
            mLang = lang;
            mContent = content;
            mOutdated = outdated;
        }

        public String getLang() {
            return mLang;
        }

        public String getContent() {
            return mContent;
        }

        public boolean isOutdated() {
            return mOutdated;
        }

        @Override
        public String toString()
        {
            // The outdated flag is not included.
            return "TranslationPair{" +
                    "mLang='" + mLang + '\'' +
                    ", mContent='" + mContent + '\'' +
                    '}';
        }
    }
}
