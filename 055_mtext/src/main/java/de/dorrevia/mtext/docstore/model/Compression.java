/*
 * Closed set of two compression modes, each pairing an integer flag with a description that
 * toString returns.
 */
package de.dorrevia.mtext.docstore.model;

import de.dorrevia.mtext.docstore.storage.InvalidArgumentException;

public final class Compression
{
    protected static final int COMPRESSION_NONE = 0;
    protected static final int COMPRESSION_ZIP  = 1;

    protected int compressionFlag;
    protected String compressionDescription;

    public static final Compression NONE = new Compression(
        COMPRESSION_NONE, "not compressed");

    public static final Compression ZIP = new Compression(COMPRESSION_ZIP,
        "compressed by ZIP");

    /**
     * The private constructor makes NONE and ZIP the only instances, so they can be compared by
     * identity.
     */
    private Compression(int flag, String description)
    {
        compressionFlag        = flag;
        compressionDescription = description;
    }

    public int getFlag()
    {
        return compressionFlag;
    }

    /**
     * Maps a stored flag back to its constant: 0 gives NONE, 1 gives ZIP, and any other value
     * throws InvalidArgumentException.
     */
    public static Compression getCompression(int flag)
        throws InvalidArgumentException
    {
        switch (flag)
        {
            case COMPRESSION_NONE:
                return NONE;

            case COMPRESSION_ZIP:
                return ZIP;

            default:
                throw new InvalidArgumentException(flag +
                    " is not valid content type value.");
        }
    }

    @Override
    public String toString()
    {
        return compressionDescription;
    }
}
