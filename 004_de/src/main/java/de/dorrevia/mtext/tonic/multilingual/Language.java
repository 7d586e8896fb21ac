/*
 * Column positions of one locale's text and outdated cells, -1 until found.
 */
package de.dorrevia.mtext.tonic.multilingual;

class Language
{
    final String mLocale;
    int mContentIndex = -1;
    int mOutdatedFlagIndex = -1;

    public Language(String locale) {
        mLocale = locale;
    }
}
