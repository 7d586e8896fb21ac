package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.RenderableLetter;

/**
 * This class contains a character of a letter sequence.
 * 
 */
public class Letter extends LeafElement implements ParagraphElement, Element, RenderableLetter {

    private final char mChar;
    private final String mAsString;


    /*
     * Package internal constructor: letters should be created via LetterCache.getLetter(char, FontData).
     */
    Letter(char c, FontData font) {
        super(font);
        // super(font) has already run; rejecting null here keeps equals and hashCode free of null
        // checks.
        if (font == null) {
            throw new RuntimeException("Trying to create Letter using null font");
        }
        mChar = c;
        // Built once, so getChars and toString allocate nothing per call.
        mAsString = new String(new char[] { c });
    }


    /**
     * Returns the character contained in the letter.
     * 
     * @return The character contained in the letter.
     */
    @Override
    public char getCharacter() {
        return mChar;
    }


    @Override
    public String getChars() {
        return mAsString;
    }


    @Override
    public ElementType getType() {
        // These three private-use characters report the table, row and cell element types instead
        // of LETTER.
        switch (mChar) {
        case '\ue800':
            return ElementType.TABLE;
        case '\ue801':
            return ElementType.TABLE_ROW;
        case '\ue802':
            return ElementType.TABLE_CELL;
        default:
            return ElementType.LETTER;
        }
    }


    /**
     * Two letters are equal when their character and font are the same.
     * 
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (other instanceof Letter) {
            Letter l = (Letter) other;
            // equals and hashCode must both rest on the character and the font, since LetterCache
            // uses letters as map keys.
            return l.getCharacter() == mChar && getFont().equals(l.getFont());
        }
        return false;
    }


    /**
     * The hash code of a Letter corresponds to its character and FontData.
     * 
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Example: 'A' (65) gives 513110 plus the font hash; overflow only wraps the hash.
        return 7894 * mChar + getFont().hashCode();
    }


    /**
     * Returns the character as a String, with tab, line feed and carriage return shown as escape sequences.
     * 
     * @see Object#toString()
     */
    @Override
    public String toString() {
        switch (mChar) {
        case '\t':
            return "\\t";
        case '\n':
            // Line feed and carriage return also emit a real newline so that dumped text breaks
            // lines.
            return "\\n\n";
        case '\r':
            return "\\r\n";
        default:
            return mAsString;
        }
    }


    /**
     * @see RenderableLetter#isVisible()
     */
    @Override
    public boolean isVisible() {
        switch (mChar) {
        case '\f':
        case '\ue800':
        case '\ue801':
        case '\ue802':
        case '\uf023':
        case '\uf024':
        case '\uf025':
            return false;
        default:
            return true;
        }
    }


    @Override
    public boolean isProtected() {
        return getFont().isProtected(); 
    }


    @Override
    public UndoRedoOperation newUndoDeleteOperation(int position) {
        // Undoing the deletion reinserts the same character in the same font at position.
        return new UndoInsertChar(true, position, getCharacter(), getFont());
    }


    @Override
    public boolean isPrintable() {
        return Constants.isPrintableCharacter(mChar);
    }

    
    public boolean isMarker() {
        return false;
    }

    /**
     * Letters should not be modified, so overwrite parent class method for preventing modification.
     * 
     * @throws IllegalArgumentException
     *             Method always throws this exception.
     * @param fontData
     *            The new font.
     */
    @Override
    void setFontData(FontData fontData) {
        // Letters are shared by LetterCache across the document, so changing one font would change
        // every occurrence.
        throw new IllegalArgumentException("Font of Letter objects must not be modified.");
    }
}
