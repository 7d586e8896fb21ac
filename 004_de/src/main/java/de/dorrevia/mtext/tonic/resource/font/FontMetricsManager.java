package de.dorrevia.mtext.tonic.resource.font;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Font;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontFamily;
import de.dorrevia.mtext.tonic.format.exception.MissingFontException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The manager provides font metrics, retrieving missing ones from
 * the font service, if one is set.
 */
public class FontMetricsManager
{
    /**
     * Keys hold the real font name after alias resolution, so an alias and its real name share one
     * entry.
     */
    private final Map<FontMetricsKey, FontMetrics> mMetrics = new HashMap<>();
    private Set<FontMetricsKey> mMetricSet;
    private FontService mFontService;

    public void clearFonts()
    {
        mMetrics.clear();
        // Dropping the available set makes the next getAvailableFonts ask the service again.
        if (mMetricSet != null)
        {
            mMetricSet.clear();
            mMetricSet = null;
        }
    }

    public FontMetrics getFontMetrics(Font font, int unicodeRangeId) throws MissingFontException
    {
        FontMetricsKey fontKey = new FontMetricsKey(getFontName(font.getFamily()), font.getStyle(), unicodeRangeId);
        FontMetrics metrics = mMetrics.get(fontKey);

        if (metrics == null)
        {
            // Without a service this throws MissingFontException. A null result from the service
            // is not cached, so the next call asks again.
            metrics = missingFont(fontKey);
            if (metrics != null)
                addFontMetrics(fontKey, metrics);
        }

        return metrics;
    }

    public FontMetrics getFontMetrics(Font font) throws MissingFontException
    {
        return getFontMetrics(font, 0);
    }

    /**
     * @return the set of available fonts. Tries to update the list
     * of available fonts using the font service, if it exists
     */
    public FontMetricsKey[] getAvailableFonts()
    {
        if (mMetricSet == null)
        {
            if (mFontService != null)
                mFontService.retrieveAvailableFontMetrics();

            // Checked again because the service call may have set the available set via
            // setAvailableFonts. Otherwise the cached keys are returned.
            if (mMetricSet == null)
                return mMetrics.keySet().toArray(new FontMetricsKey[0]);
        }

        return mMetricSet.toArray(new FontMetricsKey[0]);
    }

    /**
     * Returns the real font name for the given family. The family
     * can be a font alias.
     */
    public String getFontName(String familyName)
    {
        if (familyName != null && mFontService != null)
        {
            Map<String, String> aliases = mFontService.getFontNameAliases();

            if (aliases != null)
            {
                String realName = aliases.get(familyName);
                return realName == null ? familyName : realName;
            }
        }

        return familyName;
    }

    /**
     * Returns the family alias for the given font name, preferring an
     * alias that is available in the font service's font set.
     */
    public String getFontAlias(String fontName)
    {
        if (fontName != null && mFontService != null)
        {
            Map<String, String> aliases = mFontService.getFontNameAliases();

            if (aliases != null)
            {
                // A name that is itself an alias key is returned unchanged. Otherwise the first
                // alias of the name that is in the service's available set wins, else the last
                // matching alias seen, or null if none matches.
                String r = aliases.get(fontName);
                if (r != null)
                    return fontName;

                String available = null;
                for (Map.Entry<String, String> ent : aliases.entrySet())
                {
                    String alias = ent.getKey();

                    if (fontName.equals(ent.getValue()))
                    {
                        available = alias;
                        if (mFontService.getFontSet().getAvailable().contains(alias))
                        {
                            return alias;
                        }
                    }
                }

                return available;
            }
        }

        return fontName;
    }

    /**
     * Returns the font with new family whose name might
     * have been modified/normalized if an alias name was given.
     * If the font is not modified, the input object is returned.
     */
    public Font getFontWithFamilyName(Font font)
    {
        final String oldName = font.getFamily();
        if (oldName != null)
        {
            String newName = getFontName(oldName);
            // A new Font is built only when the name changes, so an unchanged font comes back as
            // the same object.
            if (!oldName.equals(newName))
            {
                return new Font(font.getSizeType(), new FontFamily(newName), font.getStyleType(), font.getBaseSize());
            }
        }

        return font;
    }

    /**
     * Returns the font with new family whose name might
     * have been replaced by its alias.
     * If the font is not modified, the input object is returned.
     */
    public Font getFontWithAlias(Font font)
    {
        final String oldName = font.getFamily();
        if (oldName != null)
        {
            final String newName = getFontAlias(oldName);
            if (newName != null && !oldName.equals(newName))
            {
                return new Font(font.getSizeType(), new FontFamily(newName), font.getStyleType(), font.getBaseSize());
            }
        }

        return font;
    }

    public void resetMissingFonts()
    {
    }

    protected FontMetrics missingFont(FontMetricsKey key) throws MissingFontException
    {
        if (mFontService == null)
        {
            throw new MissingFontException(key);
        }

        return mFontService.getFontMetric(key);
    }

    /**
     * The first registration wins; updateFontMetrics replaces an entry instead.
     */
    public boolean addFontMetrics(FontMetricsKey key, FontMetrics metrics)
    {
        if (mMetrics.containsKey(key))
            return false;

        mMetrics.put(key, metrics);
        return true;
    }

    public void updateFontMetrics(FontMetricsKey key, FontMetrics metrics)
    {
        mMetrics.put(key, metrics);
    }

    protected void removeFontMetrics(FontMetricsKey metrics)
    {
        mMetrics.remove(metrics);
    }

    /**
     * Sets the set of available font metrics.
     */
    public void setAvailableFonts(Set<FontMetricsKey> availableSet)
    {
        mMetricSet = availableSet;
    }

    public void setFontService(FontService fontService)
    {
        this.mFontService = fontService;
    }

    public FontService getFontService()
    {
        return mFontService;
    }

    public boolean hasPendingRequests()
    {
        return mFontService != null && mFontService.hasPendingRequests();
    }
}
