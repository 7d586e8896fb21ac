/*
 * Pairs a word with an optional byte payload and orders, compares and hashes entries by the word
 * alone, so two entries with the same word but different payloads are equal. A static helper gives
 * the longest word length in a collection.
 */
package de.dorrevia.mspell.impl;

import java.util.Collection;

public final class Entry implements Comparable<Entry> {
    private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
    private final String word;
    private final byte[] binaryData;

    public Entry(String word, byte[] binaryData) {
        this.word = word;
        // A null payload becomes one shared empty array, so binaryData is never null.
        this.binaryData = (binaryData == null ? EMPTY_BYTE_ARRAY : binaryData);
    }

    public String getWord() {
        return this.word;
    }

    public byte[] getBinaryData() {
        // Returns a copy, so callers cannot alter the stored bytes.
        return this.binaryData.clone();
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(word);
        result.append(": [");
        int n = binaryData.length;
        for (int i = 0; i < n; i++) {
            if (i > 0) result.append(", ");
            result.append(binaryData[i]);
        }
        result.append(']');
        return result.toString();
    }

    @Override
    public int compareTo(Entry other) {
        return this.word.compareTo(other.word);
    }

    @Override
    public int hashCode() {
        return word.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Entry)) {
            return false;
        }

        Entry other = (Entry) obj;

        // Payloads are ignored here, matching compareTo and hashCode.
        if (this.word == null ? other.word != null : !this.word.equals(other.word)) {
            return false;
        }

        return true;
    }

    public static int getMaxWordLength(Collection<Entry> entries) {
        // Stays 0 for an empty collection; lengths count UTF-16 chars.
        int result = 0;
        for (Entry entry : entries) {
            int len = entry.getWord().length();
            if (len > result) {
                result = len;
            }
        }
        return result;
    }
}
