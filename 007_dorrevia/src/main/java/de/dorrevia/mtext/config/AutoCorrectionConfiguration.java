/*
 * Keeps the auto-correction record parsed from configuration next to the inherited formatter
 * settings and answers lookups per locale, giving null when no record was set or the locale has no
 * entry.
 */
package de.dorrevia.mtext.config;

import de.dorrevia.mtext.format.config.FormatterConfiguration;

import java.util.Locale;

public class AutoCorrectionConfiguration extends FormatterConfiguration
{
    private AutoCorrectionRecord mCorrectionRecord;

    public void setCorrections(AutoCorrectionRecord corrections)
    {
        mCorrectionRecord = corrections;
    }

    public AutoCorrectionRecord.AutoCorrectionsRoot getCorrections(Locale locale)
    {
        if (mCorrectionRecord != null)
            return mCorrectionRecord.getCorrections(locale);
        return null;
    }
}
