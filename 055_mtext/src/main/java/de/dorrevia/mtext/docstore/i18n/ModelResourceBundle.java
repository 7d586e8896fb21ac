package de.dorrevia.mtext.docstore.i18n;

import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * A resource bundle read from a translation file in properties format. Unlike a bundle loaded by
 * ResourceBundle.getBundle, its parent can be set by the caller and entries can be changed.
 */
public class ModelResourceBundle extends ResourceBundle
{
    private final Properties mProperties = new Properties();
    private final Locale mLocale;

    public ModelResourceBundle(Reader reader, Locale locale) throws IOException
    {
        mProperties.load(reader);
        mLocale = locale;
    }

    @Override
    protected Object handleGetObject(String key)
    {
        return mProperties.getProperty(key);
    }

    /**
     * The keys of this bundle followed by the keys of its parents.
     */
    @Override
    public Enumeration<String> getKeys()
    {
        LinkedHashSet<String> keys = new LinkedHashSet<String>(mProperties.stringPropertyNames());
        if (parent != null)
            keys.addAll(Collections.list(parent.getKeys()));
        return Collections.enumeration(keys);
    }

    @Override
    public Locale getLocale()
    {
        return mLocale;
    }

    @Override
    public void setParent(ResourceBundle parent)
    {
        super.setParent(parent);
    }

    /**
     * Sets the value of a key in this bundle; the file it was read from is not changed.
     */
    public void put(String key, String value)
    {
        mProperties.setProperty(key, value);
    }
}
