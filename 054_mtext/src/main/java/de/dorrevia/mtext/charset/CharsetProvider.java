/*
 * Maps a fixed set of custom charset names to class names and creates a charset by loading and
 * instantiating the class registered for a name; any other name goes to Charset.forName. Because
 * it extends the JDK charset provider SPI, charsets() returns one instance for each registered
 * name. CharsetHelper also calls it directly, through isDynamicCharset and charsetForName.
 */
package de.dorrevia.mtext.charset;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CharsetProvider extends java.nio.charset.spi.CharsetProvider
{
    /**
     * Keys are charset names and values are fully qualified class names; lookups are exact and
     * case-sensitive.
     */
    private final HashMap charsets;

    public CharsetProvider ()
    {
        charsets = new HashMap();
        charsets.put("ISO8859_1KW", "de.dorrevia.mtext.charset.ISO8859_1KWCharset");
        charsets.put("Cp852KW", "de.dorrevia.mtext.charset.Cp852KWCharset");
        charsets.put("Cp850KW", "de.dorrevia.mtext.charset.Cp850KWCharset");
        charsets.put("Cp85xKW", "de.dorrevia.mtext.charset.Cp85xKWCharset");
        charsets.put("Cp125xKW", "de.dorrevia.mtext.charset.Cp125xKWCharset");
    }

    /**
     * A new instance is made on every call; a registered name whose class fails to load or
     * instantiate returns null and does not fall through to the JDK lookup.
     */
    public Charset charsetForName (String charsetName)
    {
        try
        {
            String className = (String)charsets.get(charsetName);
            if (className != null)
            {
                Class charsetClass = Class.forName(className);
                Charset result = (Charset)charsetClass.newInstance();
                return result;
            }
        }
        catch (ClassNotFoundException e)
        {
            return null;
        }
        catch (InstantiationException e)
        {
            return null;
        }
        catch (NoClassDefFoundError e)
        {
            return null;
        }
        catch (IllegalAccessException e)
        {
            return null;
        }

        // Reached only for names that are not in the table.
        try
        {
            return Charset.forName(charsetName);
        }
        catch (UnsupportedCharsetException e)
        {
            return null;
        }
        
    }

    public Iterator<Charset> charsets ()
    {
        List<Charset> result = new ArrayList<Charset>();
        Iterator it = charsets.keySet().iterator();
        while (it.hasNext())
        {
            String charsetName = (String)it.next();
            // A registered name whose class cannot be created adds a null entry to the list.
            result.add(charsetForName(charsetName));
        }

        return result.iterator();
    }

    public boolean isDynamicCharset (String name)
    {
        // The match is exact, so "cp852kw" does not count as the registered "Cp852KW".
        return charsets.containsKey(name);
    }

}
