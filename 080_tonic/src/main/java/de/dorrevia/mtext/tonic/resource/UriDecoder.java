/*
 * Declares a string decoding step that reports undecodable input with IllegalArgumentException.
 */
package de.dorrevia.mtext.tonic.resource;

public interface UriDecoder {

    String decode(String value) throws IllegalArgumentException;
}
