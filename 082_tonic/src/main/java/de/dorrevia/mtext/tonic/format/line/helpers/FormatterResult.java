package de.dorrevia.mtext.tonic.format.line.helpers;

/**
 * Defines a common interface for the type of results that are returned from line formatters.
 */
public interface FormatterResult {
}
