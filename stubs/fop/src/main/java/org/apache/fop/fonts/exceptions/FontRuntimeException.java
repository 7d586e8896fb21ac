package org.apache.fop.fonts.exceptions;

/*
 * Stand-in for a type of the modified FOP build that this program was made with. No public FOP
 * release holds it; it carries only the members the program calls.
 */
public class FontRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FontRuntimeException(String message) {
        super(message);
    }

    public FontRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    /** A character that neither the font nor a replacement character can show. */
    public static FontRuntimeException missingCharacter(String fontName, char c, String text) {
        return new FontRuntimeException("Font '" + fontName + "' has no glyph for character '" + c
                + "' (U+" + String.format("%04X", (int) c) + ") in text '" + text
                + "', and no replacement character is available.");
    }

    /** A character that the font can't show, and no replacement is configured. */
    public static FontRuntimeException missingCharacterOnly(String fontName, char c, String text) {
        return new FontRuntimeException("Font '" + fontName + "' has no glyph for character '" + c
                + "' (U+" + String.format("%04X", (int) c) + ") in text '" + text + "'.");
    }

    /** Neither the character nor its replacement can be shown by the font. */
    public static FontRuntimeException missingReplacementCharacter(String fontName, char c, char replacement, String text) {
        return new FontRuntimeException("Font '" + fontName + "' has no glyph for character '" + c
                + "' (U+" + String.format("%04X", (int) c) + ") nor for its replacement '" + replacement
                + "' in text '" + text + "'.");
    }
}
