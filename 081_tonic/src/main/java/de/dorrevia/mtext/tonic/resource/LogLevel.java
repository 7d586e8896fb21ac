package de.dorrevia.mtext.tonic.resource;

/**
 * Enum to define a logging level
 */
public enum LogLevel {
  /**
   * The constants are declared in rising severity. Reordering them changes ordinal() and compareTo
   * results.
   */
  DEBUG, INFO, WARN, ERROR, FATAL
}
