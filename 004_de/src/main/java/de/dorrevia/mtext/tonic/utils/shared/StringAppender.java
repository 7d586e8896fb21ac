/*
 * Collects text in one StringBuilder that toString returns; the println variants end each line
 * with the line separator read once per instance, and printStackTrace writes a throwable and then
 * each cause in its chain with their stack frames.
 */
package de.dorrevia.mtext.tonic.utils.shared;

/**
 * Collects text in a buffer, offering print-like methods.
 */
public class StringAppender {
  private final StringBuilder mSb = new StringBuilder();

  /**
   * Falls back to "\n" when the system property is not set.
   */
  private final String mLineSeparator = System.getProperty("line.separator", "\n");

  public void append(final String theString) {
    this.mSb.append(theString);
  }

  public void println() {
    this.mSb.append(this.mLineSeparator);
  }

  public void println(final String theLine) {
    this.append(theLine);
    this.println();
  }

  public void print(final Object theObject) {
    // String.valueOf prints a null object as "null".
    this.append(String.valueOf(theObject));
  }

  public void println(final Object theObject) {
    this.print(theObject);
    this.println();
  }

  public void printStackTrace(final Throwable theThrowable) {
    Throwable throwable = theThrowable;
    while (throwable != null) {
      // Only causes get the "Caused by: " prefix, so the outermost throwable starts its own line
      // bare.
      if (throwable != theThrowable) {
        this.append("Caused by: ");
      }
      this.println(throwable);
      for (final StackTraceElement stackTraceElement : throwable.getStackTrace()) {
        this.println("\tat " + stackTraceElement);
      }
      throwable = throwable.getCause();
    }
  }

  @Override
  public String toString() {
    return this.mSb.toString();
  }

}
