/*
 * Caches one MSpell per dictionary file. A locale is resolved to its file through the given
 * provider, and every locale resolving to the same file shares the instance created by
 * MSpellDefault.get.
 */
package de.dorrevia.mspell;

import de.dorrevia.mspell.impl.MSpellDefault;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The <code>MSpellFactory</code> provides one shared <code>MSpell</code>
 * instance per dictionary file.
 */
public final class MSpellFactory
{
	private static final Map<File,MSpell> INSTANCES=new HashMap<>();

	private MSpellFactory()
	{
	}

	public static MSpell get(Locale locale,DictionaryProvider dictionaryProvider,MSpellConfiguration configuration) throws MSpellException
	{
		return get(locale,dictionaryProvider,null,configuration);
	}

	public static MSpell get(Locale locale,DictionaryProvider dictionaryProvider,IResourceProvider resourceProvider,MSpellConfiguration configuration) throws MSpellException
	{
		File file=dictionaryProvider.getDictionary(locale);
		// The file is resolved before taking the class lock. The lock covers the check-then-create
		// step, so two threads cannot build two instances for one file.
		synchronized (MSpellFactory.class)
		{
			MSpell result=INSTANCES.get(file);
			if (result==null)
			{
				result=MSpellDefault.get(file,resourceProvider,configuration);
				INSTANCES.put(file,result);
			}
			return result;
		}
	}

	public static void release(Locale locale,DictionaryProvider dictionaryProvider) throws MSpellException
	{
		File file=dictionaryProvider.getDictionary(locale);
		synchronized (MSpellFactory.class)
		{
			// Only removes the cache entry, so a later get creates a new instance.
			INSTANCES.remove(file);
		}
	}

}
