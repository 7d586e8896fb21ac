package de.dorrevia.mtext.tonic.serialize.indented;

import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.Writer;
import de.dorrevia.mtext.tonic.utils.shared.StringAppender;

/**
 * Helper class for simple conversion of objects into XML or <i>tonic</i> format.
 */
public class ToStringHelper {

  /**
   * Creates the <i>tonic</i> representation of the element.
   */
  public static <T> String toString(final T element) {
    // The plain indented form: one element per line, with attributes and text appended to the
    // name.
    final StringAppender writer = new StringAppender();
    final Output output = new IndentedStringOutput(writer);
    return writeToOutput(element, output, writer);
  }

  /**
   * Creates the XML string representation of the element.
   */
  public static <T> String toXMLString(final T element) {
    final StringAppender writer = new StringAppender();
    // Attribute values and text are escaped and namespaces are declared in this form.
    final Output output = new IndentedXMLStringOutput(writer);
    return writeToOutput(element, output, writer);
  }

  private static <T> String writeToOutput(final T element, final Output output,
      final StringAppender writer) {
    try {
      // A SerializationException never reaches the caller; its stack trace goes into the same
      // appender after any partial output, and that text is returned.
      new Writer().write(element, output);
    }
    catch (final SerializationException e) {
      writer.printStackTrace(e);
    }
    return writer.toString();
  }

}
