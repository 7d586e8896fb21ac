package de.dorrevia.mtext.editor.model;

import java.io.UnsupportedEncodingException;

/**
 * Parser state used to insert special characters and to convert encoded characters.
 */
public interface SpecialCharsParserState {
    /**
     * Informs to parser, to insert a special character.
     * 
     * @param loc
     *            Unicode location of character.
     */
    void insertSpecialChar(char loc);

    /**
     * Converts an encoded byte array to characters.
     * 
     * @param encodedChar
     *            encoded character bytes.
     * @return character(s) represented by parameter character.
     * @throws UnsupportedEncodingException
     *             Failed to convert character.
     */
    char[] bytesToChars(byte[] encodedChar) throws UnsupportedEncodingException;
}
