package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.options.ConfigurationOption;
import de.dorrevia.mtext.util.options.OptionStorage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Printer configuration for all available printers.
 * <br>
 * Format of printer names used for option file names:<br>
 * - optionally: the parts of the printer name matched by the search pattern
 *             are replaced by the replace string (if the result is not empty)<br>
 * - all invalid file name characters are replaced by '_'
 */
public class PrinterListConfigurationOptions implements
        ConfigurationOption
{
    /**
     * Hash printers using the formatted name
     */
    private final HashMap<String,PrinterConfigurationOptions> mPrinters = new HashMap<>();
    private OptionStorage mLoadStorage;
    
    private String mLocalizedDescription;
    
    /**
     * pattern used for mapping printer names to file names
     * search string
     */
    private final Pattern mSearchPattern;

    /**
     * pattern used for mapping printer names to file names
     * replace string
     */
    private final String mReplaceString;
    
    /**
     * 
     * @param searchPattern search pattern (used like in Pattern.compile). Cannot be null.
     * @param replaceString replace pattern (used like in Matcher.appendReplacement).
     */
    public PrinterListConfigurationOptions(String searchPattern, String replaceString)
    {
        // An empty pattern leaves mSearchPattern null, which turns the search/replace step off. A
        // null pattern string throws a NullPointerException here.
        Pattern compiledPattern = null;
        if (searchPattern.length() > 0)
        {
            try
            {
                // Matching ignores case.
                compiledPattern = Pattern.compile(searchPattern, Pattern.CASE_INSENSITIVE);
            }
            catch (PatternSyntaxException patternExc)
            {
                // An invalid pattern is only logged; the list then behaves as if no pattern was
                // given.
                Debug.message("Failed to compile printer configuration search pattern: " + patternExc.getDescription(), 3);
            }
        }
        mSearchPattern = compiledPattern;
        mReplaceString = replaceString;
    }
    
    /**
     * Constructor with an already compiled search pattern.
     * @param searchPattern
     * @param replaceString
     */
    public PrinterListConfigurationOptions(Pattern searchPattern, String replaceString)
    {
        mSearchPattern = searchPattern;
        mReplaceString = replaceString;
    }
    
    public void store(OptionStorage storage)
    {
        for (final Map.Entry<String,PrinterConfigurationOptions> e : mPrinters.entrySet())
        {
            final String key = e.getKey();
            final PrinterConfigurationOptions opt = e.getValue();
            
            // Only printers asked for through getPrinter or copied in are in the map and get
            // written.
            opt.store(storage.getSubStorage(key));
        }
    }
    
    public void load(OptionStorage storage)
    {
        // Only remembers the storage; printers are read from it one at a time in getPrinter.
        // Entries already in the map keep their values.
        mLoadStorage = storage;
    }
    
    /**
     * Maps a printer name to the key used both in mPrinters and as the sub storage name. The
     * optional search/replace step runs first, then each of \ / ? * . ; : becomes '_'. Example
     * with no pattern: "\\srv\HP.Laser" gives "__srv_HP_Laser". Distinct names can share one key,
     * e.g. "a.b" and "a:b" both give "a_b", and then share one configuration.
     */
    private String makeFilesystemName(String pPrintername)
    {
        String printername = pPrintername;
        
        if (mSearchPattern != null)
        {
            final Matcher match = mSearchPattern.matcher(printername);
            if (match.find())
            {
                // replace the printer name parts matched by the search pattern
                String replace = match.replaceAll(mReplaceString);
                // If the replacement leaves nothing, the unmapped name is kept, so a pattern
                // matching the whole name with an empty replace string changes nothing here.
                if (replace.length() > 0)
                {
                    printername = replace;
                }
            }
        }
        
        // ensure name will not become longer, so a "for" loop is ok
        final StringBuffer result = new StringBuffer(printername.length());
        for (int i = 0; i < printername.length(); ++i)
        {
            final char c = printername.charAt(i);
            if ("\\/?*.;:".indexOf(c) > -1)
            {
                result.append('_');
            }
            else
            {
                result.append(c);
            }
        }
        
        return result.toString();
    }
    
    /**
     * Return a new or existing printer configuration for the given printer name.
     * The configuration is looked up by a key derived from the printer name.
     * @param printerName the printer queue name, see setPrinterName()
     * 
     * @return options for the given printer.
     */
    public PrinterConfigurationOptions getPrinter(String printerName)
    {
        // Null or empty names get a fresh instance that is neither loaded nor kept in the map.
        if (printerName != null && printerName.length() != 0)
        {
            // The map key is the mapped name, not the printer name, so names mapping to one key
            // get the same instance.
            final String hashKey = makeFilesystemName(printerName);
            PrinterConfigurationOptions result = mPrinters.get(hashKey);
            if (result == null)
            {
                result = new PrinterConfigurationOptions();
                // mLoadStorage is only set by load() or by copying; a new name asked for before
                // that fails here with a NullPointerException.
                result.load(mLoadStorage.getSubStorage(hashKey));
                
                // Set after loading, so the queue name given here is the last one written into the
                // options.
                result.setPrinterName(printerName);
                
                addPrinter(hashKey,result);
            }
            
            return result;
        } 
        else
        {
            // no printer => return a dummy printer, that does absolutely nothing.
            return new PrinterConfigurationOptions();
        }
    }
    
    private void addPrinter(String printerName, PrinterConfigurationOptions printer)
    {
        mPrinters.put(printerName,printer);
    }
    
    @Override
    public String getDescription()
    {
        return "Configuration of local printers";
    }

    @Override
    public String getLocalizedDescription()
    {
        return mLocalizedDescription == null 
                ? getDescription()
                : mLocalizedDescription;
    }

    @Override
    public String getName()
    {
        return "printers";
    }

    @Override
    public Object getValueAsObject()
    {
        return this;
    }

    @Override
    public void setLocalizedDescription(String localizedDescription)
    {
        mLocalizedDescription = localizedDescription;
    }

    @Override
    public void setValue(Object value)
    {
        if(value instanceof PrinterListConfigurationOptions)
        {
            PrinterListConfigurationOptions other = (PrinterListConfigurationOptions)value;
            // Only printers already in this list are updated, and only their tray options;
            // printers known only to value are not added. A value of another type is ignored.
            for(String printerName : mPrinters.keySet())
            {
                PrinterConfigurationOptions newOptions = other.getPrinter(printerName);
                PrinterConfigurationOptions currentOptions = mPrinters.get(printerName);
                for(String optionName : newOptions.getTrayOptionNames())
                {
                    String val = newOptions.getStringOption(optionName);
                    currentOptions.setStringOption(optionName,val);
                }
            }
        }
    }
    
    /**
     * Create a set of options based upon the default printer names
     * in "this", but with the default options for each printer.
     * @return the options.
     */
    public PrinterListConfigurationOptions createDefaults()
    {
        // The result starts with an empty map. Its mLoadStorage must be set before the loop,
        // because result.getPrinter reads each new printer from it.
        final PrinterListConfigurationOptions result
        = new PrinterListConfigurationOptions(mSearchPattern,mReplaceString);
        
        // set loadStorage, so that later new printers may be added
        // with defaults from the registry
        result.mLoadStorage = mLoadStorage;
        result.mLocalizedDescription = mLocalizedDescription;
        
        final Iterator<String> printerNames = getPrinterNames();
        while (printerNames.hasNext())
        {
            final String name = printerNames.next();
            final PrinterConfigurationOptions printer = result.getPrinter(name);
            
            final PrinterConfigurationOptions ori = mPrinters.get(name);
            // Each printer keeps what the load storage gives, then takes the service of this
            // list's printer.
            printer.assign(ori.getService(),true);
        }
        
        return result;
    }
    
    /**
     * Create a deep copy of this object.
     * @return the options.
     */
    public PrinterListConfigurationOptions createCopy()
    {
        final PrinterListConfigurationOptions result = new PrinterListConfigurationOptions(mSearchPattern,mReplaceString);
        
        for (final Map.Entry<String,PrinterConfigurationOptions> e : mPrinters.entrySet())
        {
            final String key = e.getKey();
            final PrinterConfigurationOptions opt = e.getValue();
            
            // Entries are added directly by key, so nothing is read from the load storage for
            // them.
            result.addPrinter(key, opt.createCopy());
        }
        
        // set loadStorage, from which missing printers can be loaded
        result.mLoadStorage = mLoadStorage;
        
        result.mLocalizedDescription = mLocalizedDescription;
        
        return result;
    }

    
    /**
     * The unique names of all printer.
     * @return the unique names of all printer.
     */
    public Iterator<String> getPrinterNames()
    {
        return mPrinters.keySet().iterator();
    }


}
