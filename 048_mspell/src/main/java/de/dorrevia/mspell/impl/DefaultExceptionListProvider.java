/*
 * Opens the exceptions XML that sits next to a dictionary file, or returns null when there is
 * none.
 */
package de.dorrevia.mspell.impl;

import de.dorrevia.mspell.MSpellException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the exception list from a file beside the dictionary: for
 * <code>dictionary_de_DE.dic</code> it is <code>dictionary_de_DE.exceptions.xml</code>.
 */
public class DefaultExceptionListProvider implements ExceptionListProvider {

    @Override
    public InputStream getExceptionsInputStream(final File dictionaryFile) throws MSpellException {
        String name = dictionaryFile.getName();
        // Only a dot after the first character strips an extension: for .dic the dot is at index
        // 0, the name stays whole and the file looked for is .dic.exceptions.xml.
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        File exceptionsFile = new File(dictionaryFile.getParentFile(), name + ".exceptions.xml");
        // A missing file, or a directory of that name, means no exception list, returned as null
        // as the interface allows.
        if (!exceptionsFile.isFile()) {
            return null;
        }
        try {
            return new FileInputStream(exceptionsFile);
        } catch (IOException ex) {
            throw new MSpellException(ex);
        }
    }
}
