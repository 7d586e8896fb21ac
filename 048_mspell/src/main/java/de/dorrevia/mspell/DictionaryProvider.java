package de.dorrevia.mspell;

import java.io.File;
import java.util.Locale;
import java.util.Set;

/**
 * The <code>DictionaryProvider</code> provides the dictionary for a requested
 * locale. The implementation may need to perform a mapping between the
 * requested locale and the available dictionary, like mapping <code>en</code>to
 * <code>en_US</code>.
 */
public interface DictionaryProvider
{
	/**
	 * Returns the dictionary file for the given <code>Locale</code>.
	 *
	 * @param locale the requested <code>Locale</code>
	 *
	 * @return the dictionary file for the given <code>Locale</code>.
	 *
	 * @throws DictionaryNotFoundException if no dictionary can be found for the
	 *								requested <code>Locale</code>
	 * @throws MSpellException if any other exception occurs
	 */
	public File getDictionary(Locale locale) throws MSpellException;

	/**
	 * Returns all <code>Locale</code>s for which a dictionary is installed.
	 *
	 * @return all <code>Locale</code>s for which a dictionary is installed
	 * @throws MSpellException if an exception occurs
	 */
	public Set<Locale> getInstalledDictionaries() throws MSpellException;

}
