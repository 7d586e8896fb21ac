/*
 * Holds per-locale normalizer and hyphenizer class names, plus optional implementation class
 * names, chunk sizes, a cache size and a work directory, where null means the setting was not
 * given. loadFromContext fills a fresh instance from the M/Spell section of a Context. The copy
 * constructor lets a caller derive a variant without touching the source.
 */
package de.dorrevia.mspell;

import de.dorrevia.util.context.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The <code>MSpellConfiguration</code> provides configuration information
 * for a M/SPELL instance.
 */
public final class MSpellConfiguration
{
	/**
	 * Keys are the locale strings exactly as they follow the normalizer. prefix in the
	 * configuration, and HashMap lookups on them are case-sensitive.
	 */
	private final Map<String,String> normalizers;
	private final Map<String,String> hyphenizers;
	private String wordSetImplementationClass;
	private String fragmentSetImplementationClass;
	private String exceptionListProviderImplementationClass;
	/**
	 * Boxed so that null can mean unset rather than a size of zero.
	 */
	private Integer compressedWordSetChunkSize;
	private Integer fileChunkWordSetChunkSize;
	private Integer hyphenationCacheSize;
	private File workDirectory;

	public MSpellConfiguration()
	{
		normalizers=new HashMap<>();
		hyphenizers=new HashMap<>();
		wordSetImplementationClass=null;
		fragmentSetImplementationClass=null;
		exceptionListProviderImplementationClass=null;
		compressedWordSetChunkSize=null;
		fileChunkWordSetChunkSize=null;
		hyphenationCacheSize=null;
		workDirectory=null;
	}

	public MSpellConfiguration(MSpellConfiguration other)
	{
		// Only the two maps get new containers. The other fields hold immutable String, Integer
		// and File values, so sharing them keeps the copy independent.
		normalizers=new HashMap<>(other.normalizers);
		hyphenizers=new HashMap<>(other.hyphenizers);
		wordSetImplementationClass=other.wordSetImplementationClass;
		fragmentSetImplementationClass=other.fragmentSetImplementationClass;
		exceptionListProviderImplementationClass=other.exceptionListProviderImplementationClass;
		compressedWordSetChunkSize=other.compressedWordSetChunkSize;
		fileChunkWordSetChunkSize=other.fileChunkWordSetChunkSize;
		hyphenationCacheSize=other.hyphenationCacheSize;
		workDirectory=other.workDirectory;
	}

	public void setNormalizer(String locale,String className)
	{
		// A second call for the same locale replaces the earlier class name.
		normalizers.put(locale,className);
	}

	public String getNormalizer(String locale)
	{
		return normalizers.get(locale);
	}

	public void setHyphenizer(String locale,String className)
	{
		hyphenizers.put(locale,className);
	}

	public String getHyphenizer(String locale)
	{
		return hyphenizers.get(locale);
	}

	public void setWordSetImplementationClass(String className)
	{
		this.wordSetImplementationClass=className;
	}

	public String getWordSetImplementationClass()
	{
		return wordSetImplementationClass;
	}

	public void setFragmentSetImplementationClass(String className)
	{
		this.fragmentSetImplementationClass=className;
	}

	public String getFragmentSetImplementationClass()
	{
		return fragmentSetImplementationClass;
	}

	public void setExceptionListProviderImplementationClass(String className)
	{
		this.exceptionListProviderImplementationClass=className;
	}

	public String getExceptionListProviderImplementationClass()
	{
		return exceptionListProviderImplementationClass;
	}

	public void setCompressedWordSetChunkSize(Integer chunkSize)
	{
		this.compressedWordSetChunkSize=chunkSize;
	}

	public Integer getCompressedWordSetChunkSize()
	{
		return compressedWordSetChunkSize;
	}

	public void setFileChunkWordSetChunkSize(Integer chunkSize)
	{
		this.fileChunkWordSetChunkSize=chunkSize;
	}

	public Integer getFileChunkWordSetChunkSize()
	{
		return fileChunkWordSetChunkSize;
	}

	public void setHyphenationCacheSize(Integer cacheSize)
	{
		this.hyphenationCacheSize=cacheSize;
	}

	public Integer getHyphenationCacheSize()
	{
		return hyphenationCacheSize;
	}

	public void setWorkDirectory(File workDirectory)
	{
		this.workDirectory=workDirectory;
	}

	public File getWorkDirectory()
	{
		return workDirectory;
	}

	public static MSpellConfiguration loadFromContext(Context context)
	{
		final MSpellConfiguration result=new MSpellConfiguration();
		final String[] section=new String[] {"M/Spell"};
		String entry=context.getString(section,"wordset.implementation",null);
		if (entry!=null)
			result.setWordSetImplementationClass(entry);
		entry=context.getString(section,"fragmentset.implementation",null);
		if (entry!=null)
			result.setFragmentSetImplementationClass(entry);
		entry=context.getString(section,"exceptionlistprovider.implementation",null);
		if (entry!=null)
			result.setExceptionListProviderImplementationClass(entry);
		entry=context.getString(section,"wordset.compressed.chunksize",null);
		// Integer.valueOf throws NumberFormatException for non-numeric text. Nothing here catches
		// it, so it propagates out of loadFromContext.
		if (entry!=null)
			result.setCompressedWordSetChunkSize(Integer.valueOf(entry));
		entry=context.getString(section,"wordset.filechunk.chunksize",null);
		if (entry!=null)
			result.setFileChunkWordSetChunkSize(Integer.valueOf(entry));
		entry=context.getString(section,"hyphenation.cache.size",null);
		if (entry!=null)
			result.setHyphenationCacheSize(Integer.valueOf(entry));

		String prefix="normalizer.";
		String entryName;
		String localeName;
		Iterator entryIterator=context.getEntryNames(section);
		while (entryIterator.hasNext())
		{
			entryName=(String)entryIterator.next();
			// Matches the prefix case-insensitively and requires at least one character after it.
			// For example, Normalizer.de_DE yields the key de_DE, while an entry named just
			// normalizer. is skipped.
			if ((entryName.length()>prefix.length())&&entryName.substring(0,prefix.length()).equalsIgnoreCase(prefix))
			{
				localeName=entryName.substring(prefix.length());
				// The locale name is passed as the fallback argument of getString, in the position
				// where the scalar reads above pass null.
				result.setNormalizer(localeName,context.getString(section,entryName,localeName));
			}
		}

		prefix="hyphenizer.";
		// A fresh iterator is needed because the first loop exhausted the previous one. Both loops
		// scan every entry name of the section.
		entryIterator=context.getEntryNames(section);
		while (entryIterator.hasNext())
		{
			entryName=(String)entryIterator.next();
			if ((entryName.length()>prefix.length())&&entryName.substring(0,prefix.length()).equalsIgnoreCase(prefix))
			{
				localeName=entryName.substring(prefix.length());
				result.setHyphenizer(localeName,context.getString(section,entryName,localeName));
			}
		}

		// The string becomes a File without any check that the directory exists.
		entry=context.getString(section,"work",null);
		if (entry!=null)
			result.setWorkDirectory(new File(entry));

		return result;
	}

}
