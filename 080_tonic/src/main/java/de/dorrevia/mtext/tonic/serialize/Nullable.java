/*
 * Implemented by values that can report themselves as null through isNull.
 */
package de.dorrevia.mtext.tonic.serialize;

public interface Nullable
{
    boolean isNull();
}
