package de.dorrevia.mtext.afpbox.internal.common;

import java.util.Objects;

public class AFPSpecialValues
{
    private AFPSpecialValues()
    {
        // static members only
    }

    /**
     * Returns replacement if value equals whatToFind, value otherwise.
     */
    public static <T> T replace(T value, T whatToFind, T replacement)
    {
        // Objects.equals allows null as whatToFind, e.g. replace(null, null, "x") returns "x".
        return Objects.equals(value, whatToFind) ? replacement : value;
    }
}
