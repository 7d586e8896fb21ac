/*
 * Signals a corrupted document preview as a CorruptedException; each constructor passes its
 * message and cause unchanged to the superclass.
 */
package de.dorrevia.mtext.docstore.storage;

/**
 * Corrupted document preview
 */
public class PreviewCorruptedException extends CorruptedException {
  public PreviewCorruptedException(String message)
  {
    super(message);
  }

  public PreviewCorruptedException(String message, Exception reason)
  {
    super(message, reason);
  }

  public PreviewCorruptedException()
  {
    super();
  }

  public PreviewCorruptedException(Exception reason)
  {
    super(reason);
  }

}
