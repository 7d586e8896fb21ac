package org.apache.pdfbox.util;

/**
 * A character code as a shown string holds it: one or more bytes that a font maps to a glyph.
 */
public final class CharacterCode
{
    /**
     * The single-byte code of the space, 32.
     */
    public static final CharacterCode SPACE = new CharacterCode( new byte[] { 0x20 } );

    private final byte[] bytes;

    /**
     * Constructor.
     *
     * @param codeBytes The bytes of the code.
     */
    public CharacterCode( byte[] codeBytes )
    {
        bytes = codeBytes.clone();
    }

    /**
     * Get the bytes of this code.
     *
     * @return A copy of the bytes of the code.
     */
    public byte[] getBytes()
    {
        return bytes.clone();
    }
}
