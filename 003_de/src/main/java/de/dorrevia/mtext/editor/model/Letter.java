/*
 * Represents one character of text together with the font it is set in, as an immutable leaf of
 * the document model. The character alone decides the element type, visibility and printability.
 * Equality and hashing combine character and font, so the font stays fixed for the object's whole
 * life.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.RenderableLetter;

public class Letter extends LeafElement implements ParagraphElement, Element, RenderableLetter {
    private final char mChar;

    private final String mAsString;

    /**
     * Package-private; the font must not be null. The check can only run after super(font),
     * because the superclass call must come first, so the superclass constructor has already
     * received the null.
     */
    Letter(char c, FontData font) {
        super(font);
        if (font == null) {
            throw new RuntimeException("Trying to create Letter using null font");
        }
        mChar = c;
        // Cached once so that getChars returns the same one-character string on every call.
        mAsString = new String(new char[] { c });
    }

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
        // private-use characters mark table structure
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

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (other instanceof Letter) {
            Letter l = (Letter) other;
            if (l.getCharacter() == mChar) {
                if (getFont().equals(l.getFont())) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same two inputs as equals, so equal letters always hash equally.
        return 7894 * mChar + getFont().hashCode();
    }

    @Override
    public String toString() {
        switch (mChar) {
        // Tab, carriage return and line feed print as escape sequences; the last two also add a
        // real newline so that dumped text breaks where the document does.
        case '\t':
            return "\\t";
        case '\r':
            return "\\r\n";
        case '\n':
            return "\\n\n";
        default:
            return mAsString;
        }
    }

    @Override
    public boolean isVisible() {
        switch (mChar) {
        // Form feed and these private-use characters, the table markers included, are reported as
        // not visible.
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
        // Undoing the deletion of this letter is an insert-character operation built from the
        // position, this character and its font.
        return new UndoInsertChar(true, position, getCharacter(), getFont());
    }

    @Override
    public boolean isPrintable() {
        return Constants.isPrintableCharacter(mChar);
    }

    public boolean isMarker() {
        return false;
    }

    @Override
    void setFontData(FontData fontData) {
        // Always throws, because a new font would change the results of equals and hashCode after
        // creation.
        throw new IllegalArgumentException("Font of Letter objects must not be modified.");
    }

}
