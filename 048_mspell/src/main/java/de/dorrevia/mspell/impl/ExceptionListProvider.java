package de.dorrevia.mspell.impl;

import de.dorrevia.mspell.MSpellException;

import java.io.File;
import java.io.InputStream;

/**
 * Provides the exception list of a dictionary. The implementation class is configured by
 * <code>mspell.exceptionlistprovider.implementation</code>; it needs a public constructor taking an
 * {@link de.dorrevia.mtext.docstore.provider.IResourceProvider} or a public default constructor.
 */
public interface ExceptionListProvider {

    /**
     * Opens the exception list that belongs to the given dictionary.
     *
     * @param dictionaryFile the dictionary file
     * @return a stream with the exception list in the M/SPELL exceptions XML format, or
     *         <code>null</code> if the dictionary has no exception list
     * @throws MSpellException if the exception list exists but cannot be opened
     */
    InputStream getExceptionsInputStream(File dictionaryFile) throws MSpellException;
}
