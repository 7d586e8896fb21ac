/*
 * Exposes a type name and a constant name for an enum code.
 */
package de.dorrevia.mtext.tonic.module;

public interface Code {
    String getSimpleClassName();

    String getEnumName();
}
