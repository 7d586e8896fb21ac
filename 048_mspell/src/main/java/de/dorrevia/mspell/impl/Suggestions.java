/*
 * Holds suggestion entries keyed by their exact wrong word, read from a binary stream or taken
 * from user data. The stream holds a count, then for each entry the wrong word, a flag and the
 * suggested words; merge folds the user entries into the dictionary's map.
 */
package de.dorrevia.mspell.impl;

import de.dorrevia.mspell.MSpellException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public final class Suggestions {

    private final Map<String, SuggestionEntry> exceptionsMap;

    private Suggestions(final Map<String,SuggestionEntry> exceptionsMap) {
        this.exceptionsMap = exceptionsMap;
    }

    SuggestionEntry get(String wrongWord) {
        return this.exceptionsMap.get(wrongWord);
    }

    static Suggestions get(final InputStream inputStream)
            throws MSpellException {
        try {
            Map<String, SuggestionEntry> exceptionsMap = readFromBin(inputStream);
            return new Suggestions(exceptionsMap);
        }
        catch (IOException ex) {
            throw new MSpellException(ex);
        }
    }

    static Suggestions merge(final Suggestions fromDictionary, final Map<String, SuggestionEntry> fromUser) {
        Suggestions result;
        // Without dictionary data, null stands for having no suggestions at all.
        if (fromDictionary == null) {
            if (fromUser.isEmpty()) {
                result = null;
            } else {
                result = new Suggestions(fromUser);
            }
        } else {
            // User entries replace dictionary entries with the same wrong word, and the dictionary
            // instance itself is changed and returned.
            fromDictionary.exceptionsMap.putAll(fromUser);
            result = fromDictionary;
        }
        return result;
    }

    /**
     * Reads a list of exceptions from a data input stream.
     * @param inputStream The input stream. Must not be null.
     * @return A Map containing the exceptions.
     * @throws IOException
     */
    private static Map<String, SuggestionEntry> readFromBin(final InputStream inputStream)
            throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(inputStream));
        // Counts are big-endian ints and strings use DataInputStream's modified UTF-8, so the data
        // must be written in DataOutputStream's matching format.
        int n = in.readInt();
        Map<String, SuggestionEntry> result = new HashMap<String, SuggestionEntry>(n);
        for (int i = 0; i < n; i++) {
            String wrongWord = in.readUTF();
            boolean additional = in.readBoolean();
            SuggestionEntry newEntry = new SuggestionEntry(wrongWord, additional);
            int m = in.readInt();
            for (int j = 0; j < m; j++) {
                newEntry.addSuggestedWord(in.readUTF());
            }
            result.put(wrongWord, newEntry);
        }
        return result;
    }
}
