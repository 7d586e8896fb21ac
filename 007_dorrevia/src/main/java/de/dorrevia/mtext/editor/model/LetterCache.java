package de.dorrevia.mtext.editor.model;

import java.util.HashMap;

/**
 * Central repository for letters and special characters.
 * 
 */
public class LetterCache {
    /**
     * Each instance is stored as both key and value, so a lookup with an equal probe returns the
     * shared instance.
     */
    private HashMap mLetters;
    private Letter[] mRecent;
    private HashMap mSpecialChar;
    private SpecialCharacter[] mRecentSpecialChar;


    /**
     * Constructor.
     */
    public LetterCache() {
        mLetters = new HashMap();
        // Holds one most-recent entry per low byte of the character.
        mRecent = new Letter[256];

        mSpecialChar = new HashMap();
        mRecentSpecialChar = new SpecialCharacter[256];
    }


    public Letter getElement(ElementType type, char c, FontData font) {
        switch (type.getIdent()) {
        // Ident 3 is served by getLetter and 4 by getSpecialCharacter; every other type throws.
        case 3:
            return getLetter(c, font);
        case 4:
            return getSpecialCharacter(c, font);
        default:
            throw new RuntimeException("Unexpected letter type " + type.getName());
        }
    }


    /**
     * Returns a letter for a character/font combination. If an existing letter is used again, it will be returned,
     * otherwise a new letter will be created.
     * 
     * @param c
     *            Character.
     * @param font
     *            Font for letter.
     * @return Letter object.
     */
    public Letter getLetter(char c, FontData font) {
        int idx;
        Letter recent, result, cached;

        /*
         * Compare against last letter. This optimization replaces the call to "this.equals(l)" in Letter.
         */
        idx = (byte) c;
        idx += 128;
        if (mRecent[idx] != null) {
            recent = mRecent[idx];
            if (recent.getCharacter() == c && recent.getFont().equals(font)) {
                return recent;
            }
        }
        // The new letter is only a lookup probe and is discarded on a hit.
        result = new Letter(c, font);
        cached = (Letter) mLetters.get(result);
        if (cached != null) {
            mRecent[idx] = cached;
            return cached;
        }
        // Stores the first use so that later equal requests get this same instance.
        mRecent[idx] = result;
        mLetters.put(result, result);
        return result;
    }


    /**
     * Returns a paragraph start marker for the given properties. An equal existing marker is reused, otherwise a new
     * one is created.
     */
    ParagraphStartMarker getParagraphStartMarker(FontData font, ParagraphAlign align, ParagraphStyle style,
            ParagraphPropertiesMap properties, ParagraphExtraIndents extraIndents) {
        ParagraphStartMarker recent, result, cached;
        int idx;
        char c;

        c = '\uf024';

        idx = (byte) c;
        idx += 128;
        if (mRecent[idx] instanceof ParagraphStartMarker) {
            recent = (ParagraphStartMarker) mRecent[idx];
            if (recent.equals(font, align, style, properties, extraIndents)) {
                return recent;
            }
        }
        result = new ParagraphStartMarker(font, align, style, properties, extraIndents);
        // Markers share mLetters with letters; equality keeps them apart.
        cached = (ParagraphStartMarker) mLetters.get(result);
        if (cached != null) {
            mRecent[idx] = cached;
            return cached;
        }
        mRecent[idx] = result;
        mLetters.put(result, result);
        return result;
    }


    /**
     * Returns a special character in the specific font. If an existing special character is used again, it will be
     * returned, otherwise a new one will be created.
     * 
     * @param c
     *            Character.
     * @param font
     *            Font.
     * @return Special character object.
     */
    public SpecialCharacter getSpecialCharacter(char c, FontData font) {
        int idx;
        SpecialCharacter recent, result, cached;

        // Special characters have their own map and array, so they never displace letters.
        idx = (byte) c;
        idx += 128;
        if (mRecentSpecialChar[idx] != null) {
            recent = mRecentSpecialChar[idx];
            if (recent.getCharacter() == c && recent.getFont().equals(font)) {
                return recent;
            }
        }
        result = new SpecialCharacter(c, font);
        cached = (SpecialCharacter) mSpecialChar.get(result);
        if (cached != null) {
            mRecentSpecialChar[idx] = cached;
            return cached;
        }
        mRecentSpecialChar[idx] = result;
        mSpecialChar.put(result, result);
        return result;
    }

}
