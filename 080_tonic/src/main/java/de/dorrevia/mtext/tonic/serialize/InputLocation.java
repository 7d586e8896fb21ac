/*
 * Immutable position in the input: line, column and character offset, plus public and system
 * identifiers, as returned by Input.getLocation.
 */
package de.dorrevia.mtext.tonic.serialize;

@SuppressWarnings("WeakerAccess")
public class InputLocation
{
    /**
     * Shared placeholder whose line, column and character offset are all -1 and whose identifiers
     * are empty.
     */
    public static final InputLocation UNKWNON = new InputLocation(-1, -1, -1, "", "");

    private final int mLineNumber;
    private final int mColumnNumber;
    private final int mCharacterOffset;
    private final String mPublicId;
    private final String mSystemId;

    public InputLocation(final int lineNumber, final int columnNumber, final int characterOffset,
            final String publicId, final String systemId)
    {
        this.mLineNumber = lineNumber;
        this.mColumnNumber = columnNumber;
        this.mCharacterOffset = characterOffset;
        this.mPublicId = publicId;
        this.mSystemId = systemId;
    }

    public int getLineNumber()
    {
        return mLineNumber;
    }

    public int getColumnNumber()
    {
        return mColumnNumber;
    }

    public int getCharacterOffset()
    {
        return mCharacterOffset;
    }

    public String getPublicId()
    {
        return mPublicId;
    }

    public String getSystemId()
    {
        return mSystemId;
    }
}
