/*
 * Maps locales to dictionary files in one data directory, for files named dictionary_<locale>.dic.
 * The constructor scans that directory once into a locale-to-file map and loads a classpath
 * properties file that maps locales without a country to an installed locale name. getDictionary
 * first looks a locale up directly, then falls back to that mapping, and caches each mapped hit in
 * the same map, so both public methods lock on the instance.
 */
package de.dorrevia.mspell;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mspell.impl.Helper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The <code>DictionaryProvider</code> for the default directory layout, i.e. a
 * directory containing files named <code>dictionary_&lt;locale&gt;.dic</code>.
 */
public class DefaultDictionaryProvider implements DictionaryProvider
{
	private static final Log LOGGER=LogFactory.getLog(DefaultDictionaryProvider.class);

	/**
	 * Filled at construction and later extended by getDictionary with mapped locales, so every
	 * access is guarded by the instance lock.
	 */
	private final Map<Locale,File> dictionaries;
	private final Properties mappings;

	/**
	 * Creates the dictionary provider for the given directory.
	 * <p>
	 * The given directory must be the directory M/SPELL is delivered with.
	 * </p>
	 * @param mSpellData the directory with the M/SPELL data
	 *
	 * @throws MSpellException if the locale mappings cannot be loaded
	 */
	public DefaultDictionaryProvider(File mSpellData) throws MSpellException
	{
		if (LOGGER.isInfoEnabled())
		{
			String version=null;
			Package mSpellPackage=DefaultDictionaryProvider.class.getPackage();
			if (mSpellPackage!=null)
				version=mSpellPackage.getImplementationVersion();
			StringBuilder message=new StringBuilder("Data directory for M/SPELL ");
			if (version!=null)
				message.append(version);
			message.append(" is ").append(mSpellData.getAbsolutePath()).append('\'');
			LOGGER.info(message.toString());
		}
		// A null directory yields an empty map instead of a scan.
		this.dictionaries=createMap(mSpellData);
		this.mappings=loadMappings();
		if (LOGGER.isInfoEnabled())
		{
			StringBuilder message=new StringBuilder("Installed dictionaries: ");
			message.append(dictionaries.keySet());
			LOGGER.info(message.toString());
		}
	}

	@Override
	public File getDictionary(Locale locale) throws DictionaryNotFoundException
	{
		if (LOGGER.isInfoEnabled())
		{
			StringBuilder message=new StringBuilder("Requested dictionary for locale '");
			message.append(locale).append('\'');
			LOGGER.info(message.toString());
		}
		synchronized (this)
		{
			File result=dictionaries.get(locale);
			if (result==null)
			{
				// a locale without country may be mapped to an installed dictionary
				if (locale.getCountry().length()==0)
				{
					// The key is the locale's string form, such as en. The value must equal the
					// toString of an installed locale, such as en_US, for the loop to pick that
					// file.
					String mappedEntry=mappings.getProperty(locale.toString());
					if (mappedEntry!=null)
					{
						for (Locale currentLocale : dictionaries.keySet())
						{
							if (currentLocale.toString().equals(mappedEntry))
							{
								result=dictionaries.get(currentLocale);
								break;
							}
						}
					}
				}
				// Caching the mapped hit under the requested locale turns the next call into a
				// direct hit. It also makes that locale appear in getInstalledDictionaries.
				if (result!=null)
					dictionaries.put(locale,result);
				else
				{
					DictionaryNotFoundException ex=new DictionaryNotFoundException("No dictionary found for locale '"+locale+"'.");
					LOGGER.error("Dictionary not found",ex);
					throw ex;
				}
			}
			return result;
		}
	}

	@Override
	public Set<Locale> getInstalledDictionaries() throws MSpellException
	{
		final Set<Locale> result;
		synchronized (this)
		{
			// Copied under the lock, so callers iterate a snapshot that later cache additions
			// cannot change.
			result=new HashSet<>(dictionaries.keySet());
		}
		return Collections.unmodifiableSet(result);
	}

	private static Map<Locale,File> createMap(File mSpellData) throws MSpellException
	{
		final Map<Locale,File> result=new HashMap<>();
		if (mSpellData!=null)
			fillMap(result,mSpellData);
		return result;
	}

	private static void fillMap(Map<Locale,File> map, File directory) throws MSpellException
	{
		File[] files=directory.listFiles();
		// listFiles returns null when the path is not a readable directory, and the provider then
		// has no dictionaries.
		if (files==null)
			return;

		File currentFile;
		String name;
		int n=files.length;
		for (int i=0; i<n; i++)
		{
			currentFile=files[i];
			if (!currentFile.isFile())
				continue;

			name=currentFile.getName();
			if (!name.startsWith("dictionary_")||!name.endsWith(".dic"))
				continue;

			// Strips the 11-character prefix dictionary_ and the 4-character suffix .dic. For
			// example, dictionary_en_US.dic has length 20, so substring(11,16) gives en_US. Files
			// that yield the same locale overwrite one another in listing order.
			String localeName=name.substring(11,name.length()-4);
			map.put(Helper.getLocale(localeName),currentFile);
		}
	}

	private static Properties loadMappings() throws MSpellException
	{
		final Properties mappings=new Properties();
		ClassLoader loader=DefaultDictionaryProvider.class.getClassLoader();
		InputStream in=null;
		try
		{
			// The path is resolved through the class loader, so it is relative to the classpath
			// root, not to the data directory.
			in=loader.getResourceAsStream("resource/Mappings.properties");
			mappings.load(in);
		}
		catch (IOException ex)
		{
			throw new MSpellException(ex);
		}
		finally
		{
			if (in!=null)
			{
				try
				{
					in.close();
				}
				catch (IOException ex)
				{
					throw new MSpellException(ex);
				}
			}
		}

		return mappings;
	}

}
