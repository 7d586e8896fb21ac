package de.dorrevia.mtext.util.security;

import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.util.context.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * Builds JAAS login configurations from the "JAAS" section of the context. Each subsection name is
 * an application name; its own entries and those of its direct subsections each give one login
 * module.
 */
public class SerieMJAASConfiguration extends Configuration
{
	/**
	 * The name of the section that contains the jaas configuration entries.
	 */
	private static final String JAAS_SECTION_NAME = "JAAS";
	
	/**
	 * The name of the jaas configuration entry that keeps the class file name of the login module.
	 */
	private static final String JAAS_ENTRY_MODULE_CLASS		= "moduleClass";
	
	/**
	 * The name of the jaas configuration entry that keeps the control flag of the login module.
	 */
	private static final String JAAS_ENTRY_FLAG 			= "flag";
	
	/**
	 * The name of the jaas configuration entry that keeps the options for the login module.
	 */
	private static final String JAAS_ENTRY_MODULE_OPTIONS 	= "moduleOptions";
	
    private static final String FLAG_OPTIONAL		= "OPTIONAL";
    private static final String FLAG_SUFFICIENT		= "SUFFICIENT";
    private static final String FLAG_REQUISITE		= "REQUISITE";
    private static final String FLAG_REQUIRED		= "REQUIRED";
    
    /**
     * The context that contains the configuration data.
     */
	private Context mContext = null;
	
	/**
	 * Stores the login module configuration that was read from the ini file.
	 * 
	 * The key is the name of the configuration section.
	 * The value is null or a list of AppConfigurationEntry instances.
	 */
	private Map<String, List> mConfiguration = new HashMap<String, List>();
	
	/**
	 * Flag that is set to true when at least one JAAS section was found in the configuration.
	 */
	private boolean mJAASSectionFound = false;
	
	public SerieMJAASConfiguration(Context context)
	{
		mContext = context;
		readConfiguration();
	}
	
	/**
	 * Matching ignores case; an unknown or null name gives null, which later makes the
	 * AppConfigurationEntry constructor fail.
	 */
	private AppConfigurationEntry.LoginModuleControlFlag getFlagFromString(String flagName)
	{
		if(FLAG_OPTIONAL.equalsIgnoreCase(flagName))
		{
			return AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL;
		}
		else if(FLAG_REQUIRED.equalsIgnoreCase(flagName))
		{
			return AppConfigurationEntry.LoginModuleControlFlag.REQUIRED;			
		}
		else if(FLAG_REQUISITE.equalsIgnoreCase(flagName))
		{
			return AppConfigurationEntry.LoginModuleControlFlag.REQUISITE;
		}
		else if(FLAG_SUFFICIENT.equalsIgnoreCase(flagName))
		{
			return AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Parses "key=value" pairs split by ';'. For example "a=1;b=2" gives {a=1, b=2}. Pairs without
	 * '=', with an empty value ("a=") or with a second '=' ("a=b=c") are dropped. A later
	 * duplicate key replaces an earlier one. Null gives an empty map.
	 */
	private Map prepareOptions(String moduleOptions)
	{
		Map result = new HashMap();
		if(moduleOptions != null)
		{
			String[] options = moduleOptions.split(";");
			for(int i=0; i<options.length; i++)
			{
				String[] keyValuePair = options[i].split("=");
				if(keyValuePair.length == 2)
				{
					result.put(keyValuePair[0], keyValuePair[1]);
				}
			}
			return result;
		}
		else
		{
			return result;
		}
	}
	
	/**
	 * Reads the jaas configuration entry from the ini section that has the path specified.
	 * 
	 * @param sectionPath Contains the path of the section.
	 */
	private AppConfigurationEntry readConfigurationEntry(String[] sectionPath)
	{
		Iterator      entryNames = null;
		String 		  entryName = null;
		String        entryValue = null;
		String        flag = null;
		String        moduleClass = null;
		String        moduleOptions = null;
		
		entryNames = mContext.getEntryNames(sectionPath);
		if(!entryNames.hasNext())
	    {
	        return null;
	    }
	    else
	    {
		    while(entryNames.hasNext())
		    {
		        // Entry names are matched ignoring case and unknown names are ignored. If a name
		        // appears twice, the value read last wins.
		        entryName = (String) entryNames.next();
		        entryValue = mContext.getString(sectionPath, entryName, "");
		        if(JAAS_ENTRY_MODULE_CLASS.equalsIgnoreCase(entryName))
		        {
		            moduleClass = entryValue;
		        }
		        else if(JAAS_ENTRY_FLAG.equalsIgnoreCase(entryName))
		        {
		            flag = entryValue;
		        }
		        else if(JAAS_ENTRY_MODULE_OPTIONS.equalsIgnoreCase(entryName))
		        {
		            moduleOptions = entryValue;
		        }
		    }
		}
	    
	    AppConfigurationEntry appConfigurationEntry = null;
	    try
	    {
	        // A missing module class or an unknown flag makes this constructor throw
	        // IllegalArgumentException, so the section is logged and skipped instead of stopping
	        // the whole read.
	        appConfigurationEntry = new AppConfigurationEntry(moduleClass, getFlagFromString(flag), prepareOptions(moduleOptions));
	    }
	    catch(IllegalArgumentException e)
	    {
	        StringBuffer message = null;
	        
	        /*
	         * Something is wrong with the jaas entry contents.
	         */
	        message = new StringBuffer("Invalid configuration entry. Check ini file for correct JAAS entries.\n");
	        message.append("    moduleClass: " + moduleClass + "\n");
	        message.append("    flag: " + flag + "\n");
	        message.append("    moduleOptions: " + moduleOptions + "\n");
	        
	        Debug.message(message.toString(), 2);
		}
	    return appConfigurationEntry;
	}
	
	/**
	 * 
	 * @param sectionPath Contains the path of the section.
	 */
	private void readEntries(String sectionName, String[] sectionPath)
	{
		AppConfigurationEntry appConfigurationEntry = null;
		List                  appConfigurationEntries = null;
		
		appConfigurationEntry = readConfigurationEntry(sectionPath);
	    if(appConfigurationEntry != null)
	    {
	    	/*
	    	 * Find the list of entries stored for the section name.
	    	 */
	        appConfigurationEntries = mConfiguration.get(sectionName);
	        if(appConfigurationEntries == null)
	        {
	            appConfigurationEntries = new ArrayList();
	            mConfiguration.put(sectionName, appConfigurationEntries);
	        }
	        appConfigurationEntries.add(appConfigurationEntry);
	    }
	}
	
	private void readConfiguration()
	{
		Iterator      subsections = null;
		Iterator      subsectionsSub = null;
		
		/*
		 * Loop over the sections of the JAAS section.
		 */
		subsections = mContext.getSectionNames(new String[] {JAAS_SECTION_NAME});
	    while(subsections.hasNext())
	    {
	    	String  subsectionName = null;
	    	String[] sectionPath = null ;
			
	    	// Set as soon as any subsection exists, even if none of its entries turn out to be
	    	// valid.
	    	mJAASSectionFound = true;
	    	
	    	/*
	    	 * Store the configuration entries of each section in a list.
	    	 */
	        subsectionName = (String) subsections.next();
	        // The context takes the nested path as one '|'-joined string, for example
	        // "JAAS|Login".
	        sectionPath = new String[] {JAAS_SECTION_NAME + "|" + subsectionName};
	        readEntries(subsectionName, sectionPath);
	        
	        /*
	         * Loop over the subsections of each JAAS section.
	         */
	        subsectionsSub = mContext.getSectionNames(sectionPath);
	        while(subsectionsSub.hasNext())
	        {
	        	String  subsectionNameSub = null;
	        	String[] sectionPathSub = null;
	        	
	        	subsectionNameSub = (String) subsectionsSub.next();
	            sectionPathSub = new String[] {JAAS_SECTION_NAME + "|" + subsectionName + "|" + subsectionNameSub};
	            // Stored under the parent name, so "JAAS|Login|Ldap" adds a second module to
	            // "Login" after the one from "JAAS|Login".
	            readEntries(subsectionName, sectionPathSub);
	        }
	    }
	}
	
	/**
	 * @return Returns true when at least one JAAS section was found in the configuration.
	 */
	public boolean isJAASSectionFound()
	{
		return mJAASSectionFound;
	}
	
	public AppConfigurationEntry[] getAppConfigurationEntry(String name)
	{
	    List entries = null;
	    
	    entries = mConfiguration.get(name);
	    if(entries != null)
	    {
	    	// Returns a new array on each call, so callers cannot change the stored list. Unknown
	    	// names give null.
	    	AppConfigurationEntry[] appConfigurationEntries = new AppConfigurationEntry[entries.size()];
	        entries.toArray(appConfigurationEntries);
	        return appConfigurationEntries;
	    }
	    else
	    {
	        return null;
	    }
	}
	
	/**
	 * Reloads the configuration entries.
	 */
	@Override
	public void refresh()
	{
		// Cleared first, because readEntries appends to existing lists and would otherwise
		// duplicate every module.
		mConfiguration.clear();
		readConfiguration();
	}
	
	/**
	 * Returns the current configuration entries formatted as a string.
	 */
	@Override
	public String toString()
	{
		if(mConfiguration != null)
		{
			StringBuffer result = new StringBuffer("JAAS Configuration\n");
			for(Map.Entry e : mConfiguration.entrySet())
			{
				String name = (String) e.getKey();
		    	List   configurationEntries =  (List) e.getValue();
		    	if(configurationEntries != null)
			    {
		    		result.append("  name: " + name + "\n");
		    		for(int i=0; i<configurationEntries.size(); i++)
		        	{
		        		AppConfigurationEntry entry = (AppConfigurationEntry) configurationEntries.get(i);
		        		result.append("    " + entry.getLoginModuleName() + "\n");
		        		result.append("    " + entry.getControlFlag() + "\n");
		        		result.append("    " + entry.getOptions() + "\n");
		        	}
			    }
			}
			return result.toString();
		}
		else
		{
			return null;
		}
	}
}
