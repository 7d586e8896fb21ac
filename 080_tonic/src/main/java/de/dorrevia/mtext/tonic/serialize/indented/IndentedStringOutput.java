package de.dorrevia.mtext.tonic.serialize.indented;

import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.utils.shared.StringAppender;

/**
 * Writes data elements into a printable stream for easy debugging.
 */
public class IndentedStringOutput implements Output {

  /**
   * Two spaces per level; a depth of 3 gives six spaces before the element name.
   */
  private static final String INDENT = "  ";

  protected final StringAppender mWriter;

  protected int mDepth;

  protected boolean mFirstElementPrinted;

  public IndentedStringOutput(final StringAppender writer) {
    mWriter = writer;
  }

  @Override
  public void setNamespace(final String namespace) {
    // we won't use namespaces
  }

  @Override
  public void writeStartDocument() {
    // nothing to do
  }

  @Override
  public void writeEndDocument() {
    // nothing to do
  }

  private String repeat(int count, final String with) {
    final StringBuilder result = new StringBuilder();
    // A count of zero or less gives an empty string, so an unbalanced depth prints no indent
    // instead of failing.
    while (count-- > 0) {
      result.append(with);
    }
    return result.toString();
  }

  protected void printIndent() {
    mWriter.print(repeat(mDepth, INDENT));
  }

  @Override
  public void writeStartElement(final String name) {
    // ensure previous line is terminated
    if (mFirstElementPrinted) {
      mWriter.println();
    }
    else {
      // The first element gets no leading line break, so the output never starts with an empty
      // line.
      mFirstElementPrinted = true;
    }
    printIndent();
    mWriter.print(name);
    // The depth is raised after printing, so children indent one level deeper than this name.
    mDepth++;
  }

  @Override
  public void writeAttribute(final String name, final String value) {
    // Attributes and text go on the current element's line, so they must be written before any
    // child starts.
    mWriter.print(" ");
    mWriter.print(name + "=\"" + value + "\"");
  }

  @Override
  public void writeCharacters(final String content) {
    mWriter.print(": ");
    mWriter.print(content);
  }

  @Override
  public void writeEndElement() {
    // no line termination required here
    mDepth--;
  }

  @Override
  public void flush() throws SerializationException {
    // nothing to do
  }

  @Override
  public void writeCData(final String text) throws SerializationException {
    // this output does not differentiate between CDATA and normal text
    mWriter.print(": ");
    mWriter.print(text);
  }

}
