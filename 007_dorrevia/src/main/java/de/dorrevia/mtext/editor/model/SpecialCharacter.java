/*
 * A Letter that keeps its parent's character and font handling but reports SPECIAL_CHARACTER as
 * its element type.
 */
package de.dorrevia.mtext.editor.model;

/**
 * Represents a special character.
 */
public class SpecialCharacter extends Letter {
    public SpecialCharacter(char value, FontData font) {
        super(value, font);
    }

    @Override
    public ElementType getType() {
        return ElementType.SPECIAL_CHARACTER;
    }
}
