/*
 * Policies read by DataUri.needThrowError; only OMIT and USE_ALTERNATIVE make it true.
 */
package de.dorrevia.mtext.tonic.dom.part.ref;

public enum IfNotExist {

    ERROR,
    OMIT,
    USE_ALTERNATIVE

}
