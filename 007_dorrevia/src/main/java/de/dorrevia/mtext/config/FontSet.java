package de.dorrevia.mtext.config;

import java.util.HashMap;
import java.util.Map;

/**
 * A named set of fonts of the destination configuration, with the aliases that map font names to
 * the names used instead.
 */
public class FontSet
{
    private String mName;
    private final Map<String, String> mFontNameAliases = new HashMap<String, String>();

    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        mName = name;
    }

    /**
     * Returns the aliases, by font name; the map is the set's own and may be filled.
     */
    public Map<String, String> getFontNameAliases()
    {
        return mFontNameAliases;
    }
}
