package de.dorrevia.mtext.afpbox.internal.common;

/**
 * Constant holder with a private constructor, never instantiated.
 */
public class AFPConstants
{
    private AFPConstants()
    {
        // static accessor
    }

    /** Preamble for an AFP structure */
    public static final int PREAMBLE = 0x5A;
}
