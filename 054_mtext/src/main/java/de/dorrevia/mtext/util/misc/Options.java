package de.dorrevia.mtext.util.misc;

import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.util.context.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * The base class for all options classes. The class provides functionality
 * to deal with needed local options and sub options. At the highest level
 * the needed System options as well as the application options are implemented
 * in separate classes which are derived from this class.
 */
public abstract class Options extends AbstractOptions
{
    /** The prefix of the properties used in this class(tree). */
    private String mPropertyPrefix = "";
    
    /** The sub options useded by the current options object. */
    private final ArrayList mSubOptions = new ArrayList();
    
    /** The parent options object for this options object. */
    private Options mParentOptions = null;
    
    protected static final String DELIM = ".";

    // ==========================================================================

    public Options(String propertyPrefix)
    {
        super();
        mPropertyPrefix = propertyPrefix;
    }

    protected String getPropertyPrefix()
    {
        if (mParentOptions == null)
        {
            return mPropertyPrefix;
        }
        else
        {
            // Vorsicht, hier ist eine Rekursion drinnen!!!
            return mParentOptions.getPropertyPrefix() + mPropertyPrefix;
        }
    }

    public void addSubOptions(Options suboptions)
    {
        mSubOptions.add(suboptions);
        suboptions.setParent(this);
    }


    public void setParent(Options parent)
    {
        mParentOptions = parent;
    }

    /**
     * Load the options from a given context.
     * @param sectionPath the section path to look at for the entries.
     * @param resourceLocator the locator for the context of interest.
     * @param defaultContext the default context which should be
     *        used if no explicit context is given.
     */
    protected void loadFromContext(String[] sectionPath,
                                   String resourceLocator, 
                                   Context defaultContext)
    {
        Context context = null;

        context = locateContext(resourceLocator, defaultContext);
        
        if (context != null)
        {
            setFromContext(sectionPath, context);
        }
    }

    /**
     * This method is to be implemented by client code with some code which
     * actually loads the entries from the properties into the local options.
     * For nested or hierachical options the method is expected to be called
     * down the hierarchy.
     * @param prop the properties which serve as a data source for the options.
     */
    protected abstract void setLocalFromProperties(Properties prop);

    protected Properties lowercasePropertyKeys(Properties prop)
    {
        if (prop == null) return null;
        Properties result = new Properties();
        for (Iterator it = prop.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry)it.next();
            Object key = entry.getKey();
            Object value = entry.getValue();
            result.put(key.toString().toLowerCase(), value);
        }
        return result;
    }
    
    protected void setFromProperties(Properties prop)
    {
        setLocalFromProperties(prop);
        
        for(Iterator it = mSubOptions.iterator(); it.hasNext();)
        {
            Options suboptions = (Options)it.next();
            suboptions.setFromProperties(prop);
        }
    }
    
    public static void addPropertiesFromSection(Context context,
            Properties prop, String prefix, String[] sectionPath)
    {
        if (context == null) throw new IllegalArgumentException("context is null");
        
        if(sectionPath == null) throw new IllegalArgumentException("sectionPath is null");
        
        // get the entries from the section...
        for(Iterator it = context.getEntryNames(sectionPath); it.hasNext();)
        {
            String name = (String)it.next();
            
            prop.setProperty(prefix + name, 
                             context.getString(sectionPath, name, ""));
        }
        
        // now apply a recursive call for the next level below our section
        int len = sectionPath.length;
        String[] secPath = new String[len + 1];
        for(int i = 0; i < len; i++)
        {
            secPath[i] = sectionPath[i].toUpperCase();
        }
        
        for(Iterator it = context.getSectionNames(sectionPath); it.hasNext();)
        {
            String nextSection = (String)it.next();
            secPath[len] =  nextSection.toUpperCase();
            addPropertiesFromSection(context, prop, 
                    prefix + nextSection.toLowerCase() + DELIM, secPath);
        }        
    }

    protected Properties getPropertiesFromContext(String[] sectionPath,
                                                  Context context)
    {
        return getPropertiesFromContext(sectionPath, getPropertyPrefix(),
                context);
    }
    
    public static Properties getPropertiesFromContext(String[] sectionPath,
            String propertyPrefix, Context context)
        {
            Properties prop = new Properties();

            addPropertiesFromSection(context, prop, propertyPrefix.toLowerCase(),
                                  sectionPath);        

            return prop;
        }

    protected void setFromContext(String[] sectionPath, Context context)
    {
        Properties prop = getPropertiesFromContext(sectionPath, context);
        prop = lowercasePropertyKeys(prop);
        setFromProperties(prop);
    }

    /**
     * Sets the options by the values set in a {@link Properties} object.
     * @param prop the Properties object which serves as data source.
     */
    public void setProperties(Properties prop)
    {
        prop = lowercasePropertyKeys(prop);
        setFromProperties(prop);
    }
    
    protected String getProperty(Properties prop, String name, String defaultValue)
    {
        return prop.getProperty(name.toLowerCase(), defaultValue);
    }

    protected String getProperty(Properties prop, String name)
    {
        return prop.getProperty(name.toLowerCase());
    }

    private void intCleanup()
    {
        // all sub options of this one:
        for(Iterator it = mSubOptions.iterator(); it.hasNext();)
        {
            Options opt = (Options)it.next();
            opt.intCleanup();
        }
        
        mSubOptions.clear();
        mParentOptions = null;
    }

    /**
     * Clean up the options object to give garbage collection a
     * chance to free the resources.
     */
    public void cleanup()
    {
        Options root = this;
        // find the root:
        while (root.mParentOptions != null)
        {
            root = root.mParentOptions;
        }
        root.intCleanup();
    }

    public String toString()
    {
        if (mParentOptions != null)
        {
            return toString(mParentOptions.getPropertyPrefix());
        }
        else
        {
            return toString("");
        }
    }
    
    public static String decryptPasswordEntry(String key, String value)
    {
        if ("java.naming.security.credentials".equals(key))
        {
            try
            {
                value = PasswordEncryptor.decode(value);
            }
            catch(RuntimeException e)
            {
                Debug.message("Encountered an exception when decrypting java." +
                        "naming.security.credentials. Assuming the value is not " +
                        "encrypted and using it as is.", 5);
            }
        }
        return value;
    }

}
